/*
 * Exception with the usual four constructors (none, message, cause, and message plus cause), each
 * handing its arguments unchanged to ServiceException.
 */
package com.obtazo.android.webservice.exception;

/**
 * Service refused to execute invalid request.
 */
public class ServiceBadRequestException extends ServiceException {

	public ServiceBadRequestException() {
		super();
	}

	public ServiceBadRequestException(String message) {
		super(message);
	}

	public ServiceBadRequestException(Throwable e) {
		super(e);
	}

	public ServiceBadRequestException(String message, Throwable e) {
		super(message, e);
	}
}
