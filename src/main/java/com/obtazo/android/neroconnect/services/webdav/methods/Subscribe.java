/*
 * Declines SUBSCRIBE requests: the path, declared as the WebParam PATH parameter named "*", is
 * logged, and a 501 Not implemented status is thrown instead of a result.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class Subscribe {
	public static MultistatusXmlElement httpMethod(@WebParam(type = WebParam.Type.PATH, name = "*") String path) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled SUBSCRIBE method called for " + path);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
