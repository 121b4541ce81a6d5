package com.obtazo.android.webservice.exception;

/**
 * Service execution failed due to an internal service error.
 */
public class ServiceInternalErrorException extends ServiceException {

	public ServiceInternalErrorException() {
		super();
	}

	public ServiceInternalErrorException(String message) {
		super(message);
	}

	public ServiceInternalErrorException(Throwable e) {
		super(e);
	}

	public ServiceInternalErrorException(String message,
			Throwable e) {
		super(message, e);
	}
}
