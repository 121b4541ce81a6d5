package com.obtazo.android.webservice.exception;

/**
 * Base of the service exceptions: a service call failed. The handler answers it with an error
 * status that depends on the subclass (500 for this class itself).
 */
public class ServiceException extends Exception {

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable e) {
		super(e);
	}

	public ServiceException(String message, Throwable e) {
		super(message, e);
	}
}
