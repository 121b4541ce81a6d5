/*
 * Exception that keeps its own detail text and cause instead of passing them to Exception.
 * getMessage puts a fixed label in front of that text.
 */
package com.obtazo.android.webservice.xmlhelper;

public class XmlException extends Exception {
	private static final long serialVersionUID = -8619969140806288383L;
	private String detailErrorMessage;
	private Exception exception;

	public XmlException(String error) {
		super();
		detailErrorMessage = error;
	}

	public XmlException(String error,
			Exception exception) {
		super();
		detailErrorMessage = error;
		this.exception = exception;
	}

	public String getMessage() {
		return ("XML handling failed:" + detailErrorMessage);
	}

	public Exception originalException() {
		return (exception);
	}
}
