/*
 * Exception with four constructors covering no argument, message, cause, and both; each forwards
 * unchanged to ServiceException.
 */
package com.obtazo.android.webservice.exception;

/**
 * Service expected to be found wasn't found.
 */
public class ServiceNotFoundException extends ServiceException {

	public ServiceNotFoundException() {
		super();
	}

	public ServiceNotFoundException(String message) {
		super(message);
	}

	public ServiceNotFoundException(Throwable e) {
		super(e);
	}

	public ServiceNotFoundException(String message, Throwable e) {
		super(message, e);
	}
}
