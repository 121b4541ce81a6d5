/*
 * Declines UNLOCK requests. An optional TransactioninfoXmlElement body and the path are declared
 * through WebParam, only the path is logged, and a 501 Not implemented status is thrown.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.TransactioninfoXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class Unlock {
	public static void httpMethod(@WebParam(mode = WebParam.Mode.IN, optional = true, type = WebParam.Type.BODY, name = "body") TransactioninfoXmlElement doc, @WebParam(type = WebParam.Type.PATH, name = "*") String path) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled UNLOCK method called for " + path);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
