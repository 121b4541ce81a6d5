/*
 * Carries a numeric status, a name and a status-line hint as public final fields, set once in the
 * constructor; the second constructor also records a cause.
 */
package com.obtazo.android.webservice.exception;

public class ServiceStatusResponseException extends ServiceException {

	public final int status;
	public final String name;
	public final String hint;

	public ServiceStatusResponseException(int i_iStatus,
	                                      String i_zName,
	                                      String i_zStatusLine) {
		// No message is given to the superclass, so the status details live only in these fields.
		status = i_iStatus;
		name = i_zName;
		hint = i_zStatusLine;
	}

	public ServiceStatusResponseException(int i_iStatus,
	                                      String i_zName,
	                                      String i_zStatusLine,
	                                      Throwable e) {

		super(e);
		status = i_iStatus;
		name = i_zName;
		hint = i_zStatusLine;
	}
}
