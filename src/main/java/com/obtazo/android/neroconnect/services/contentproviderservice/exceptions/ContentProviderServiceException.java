/*
 * Base checked exception of the content-provider service: a ServiceException that keeps a message
 * and its cause.
 */
package com.obtazo.android.neroconnect.services.contentproviderservice.exceptions;

import com.obtazo.android.webservice.exception.ServiceException;

public class ContentProviderServiceException extends ServiceException {

	public ContentProviderServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
