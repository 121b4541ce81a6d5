/*
 * Declines PROPPATCH requests. An optional PropertyupdateXmlElement body and the path are declared
 * through WebParam, only the path is logged, and a 501 Not implemented status is thrown, so no
 * MultistatusXmlElement is ever returned.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropertyupdateXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class Proppatch {
	public static MultistatusXmlElement httpMethod(@WebParam(mode = WebParam.Mode.IN, optional = true, type = WebParam.Type.BODY, name = "body") PropertyupdateXmlElement doc, @WebParam(type = WebParam.Type.PATH, name = "*") String path) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled PROPPATCH method called for " + path);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
