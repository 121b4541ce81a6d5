/*
 * Declines SEARCH requests. An optional SearchrequestXmlElement body and the path are declared
 * through WebParam, only the path is logged, and a 501 Not implemented status is thrown, so no
 * MultistatusXmlElement is ever returned.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.SearchrequestXmlElement;
import com.obtazo.android.webservice.annotation.WebParam;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

public class Search {
	public static MultistatusXmlElement httpMethod(@WebParam(mode = WebParam.Mode.IN, optional = true, type = WebParam.Type.BODY, name = "body") SearchrequestXmlElement doc, @WebParam(type = WebParam.Type.PATH, name = "*") String path) throws ServiceStatusResponseException {
		WebDAVService.log.info("Unhandled SEARCH method called for " + path);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
