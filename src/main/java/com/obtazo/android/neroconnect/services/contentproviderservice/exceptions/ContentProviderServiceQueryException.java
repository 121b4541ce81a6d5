/*
 * Marks failures while querying a content provider; the cause is narrowed to Exception.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.exceptions;

public class ContentProviderServiceQueryException extends
		ContentProviderServiceException {

	public ContentProviderServiceQueryException(String message, Exception cause) {
		super(message, cause);
	}
}
