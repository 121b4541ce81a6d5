/*
 * Rejects every LOCK request: httpMethod logs the requested path and always throws a 501 response,
 * never reading the lockinfo body.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.LockinfoXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

/**
 * Lock is currently not supported
 */
public class Lock {

	/**
	 * The WebParam annotations bind the optional request body and the wildcard path.
	 */
	public static void httpMethod(
			@WebParam(mode = WebParam.Mode.IN, name = "body", optional = true, type = WebParam.Type.BODY) LockinfoXmlElement lockinfo,
			@WebParam(name = "*", type = WebParam.Type.PATH) String path)
			throws ServiceStatusResponseException {

		WebDAVService.log.info("Unhandled LOCK method called for " + path);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}

}
