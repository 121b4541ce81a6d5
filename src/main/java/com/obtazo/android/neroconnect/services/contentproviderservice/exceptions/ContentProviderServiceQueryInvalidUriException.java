/*
 * Narrows query failures to those tied to an invalid URI, with the same message and cause.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.exceptions;

public class ContentProviderServiceQueryInvalidUriException extends
		ContentProviderServiceQueryException {

	public ContentProviderServiceQueryInvalidUriException(String message, Exception cause) {
		super(message, cause);
	}
}
