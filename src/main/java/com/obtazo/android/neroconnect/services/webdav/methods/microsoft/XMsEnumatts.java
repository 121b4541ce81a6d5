/*
 * Rejects every X-MS-ENUMATTS request: the handler logs the requested path and throws a status
 * exception carrying HTTP 501, so it never returns a multistatus body.
 */
package com.obtazo.android.neroconnect.services.webdav.methods.microsoft;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class XMsEnumatts {
	/**
	 * The path parameter named "*" receives the request sub-path, which is used only in the log
	 * line.
	 */
	public static MultistatusXmlElement httpMethod (@WebParam (name="*", type = WebParam.Type.PATH) String subPath) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled X-MS-ENUMATTS method called for "+subPath);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
