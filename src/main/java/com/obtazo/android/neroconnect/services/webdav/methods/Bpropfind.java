/*
 * Answers a batched property lookup by forwarding the request to Propfind.propfind, adding an
 * empty string and a true flag to the caller's arguments; all the work and the returned
 * multistatus come from that call.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropfindXmlElement;
import com.obtazo.android.webservice.exception.ServiceException;

/*
 * return properties of many resources
 */
public class Bpropfind {

	/**
	 * Get the WebDAV properties of {@code root}.
	 */
	public static MultistatusXmlElement httpMethod(
			PropfindXmlElement propfind, String serverUrl, String root, String depth,
			String translate) throws ServiceException {

		return Propfind.propfind(propfind, serverUrl, root, "", depth,
					translate, true);
	}
}
