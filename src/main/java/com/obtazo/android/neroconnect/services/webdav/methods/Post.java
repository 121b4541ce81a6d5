/*
 * Only logs the POST path; nothing is thrown, so the call returns normally.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.webservice.annotation.WebParam;

public class Post {
	public void httpMethod(@WebParam(type = WebParam.Type.PATH, name = "*") String path) {
		WebDAVService.log.info("Unhandled POST method called for " + path);
	}	
}
