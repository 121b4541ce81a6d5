package com.obtazo.android.neroconnect.services.webdav;

import com.obtazo.android.webservice.exception.ServiceException;

public class WebDAVSerializerException extends ServiceException
{
	/**
	 * Constructor.
	 */
	public WebDAVSerializerException()
	{
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param message the message to use
	 */
	public WebDAVSerializerException(String message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param error the underlying error
	 */
	public WebDAVSerializerException(Throwable error)
	{
		super(error);
	}

	/**
	 * Constructor.
	 * 
	 * @param message the message to use
	 * @param error the underlying error
	 */
	WebDAVSerializerException(String message, Throwable error)
	{
		super(message, error);
	}
}
