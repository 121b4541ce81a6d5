/*
 * Checked failure type with no extra state; its four constructors (none, message, cause, and
 * message plus cause) each pass their arguments straight to ServiceException.
 */
package com.obtazo.android.webservice.exception;

/**
 * Service refused calling method because of invalid parameters.
 */
public class ServiceInvalidParametersException extends ServiceException {

	public ServiceInvalidParametersException() {
		super();
	}

	public ServiceInvalidParametersException(String message) {
		super(message);
	}

	public ServiceInvalidParametersException(Throwable e) {
		super(e);
	}

	public ServiceInvalidParametersException(String message, Throwable e) {
		super(message, e);
	}
}
