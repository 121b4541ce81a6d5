package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropfindXmlElement;
import com.obtazo.android.webservice.exception.ServiceException;

/*
 * return properties of many resources
 */
public class Bpropfind {

	/**
	 * Get the WebDAV properties of {@code name}.
	 */
	public static MultistatusXmlElement httpMethod(
			PropfindXmlElement propfind, String name, String appName, String depth,
			String userName) throws ServiceException {

		return Propfind.propfind(propfind, name, appName, "", depth,
					userName, true);
	}
}
