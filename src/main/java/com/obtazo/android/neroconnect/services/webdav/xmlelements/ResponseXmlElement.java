/*
 * Validates a DAV: response element in checkValues by counting its href, status, location,
 * propstat and responsedescription children. At least one href is always required, and at most one
 * responsedescription is allowed.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.WebDAVXmlElement;

import java.util.Vector;

public class ResponseXmlElement extends WebDAVXmlElement {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(ResponseXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {
		//	1 	with a propstat there must be a single href and no status or location
		//	2 	without a propstat there must be one or more hrefs and exactly one status
		Vector hrefs = getChilds(HrefXmlElement.class);
		Vector statuses = getChilds(StatusXmlElement.class);
		Vector locations = getChilds(LocationXmlElement.class);
		// Only one propstat is fetched, through getChild, so the checks below test whether it is
		// present and never count several.
		PropstatXmlElement propstat = getChild(PropstatXmlElement.class);
		Vector descriptions = getChilds(ResponsedescriptionXmlElement.class);
		if(hrefs == null || hrefs.size() == 0)
			throw new WebDAVSerializerException("Missing value");
		// With a propstat, two hrefs or any status or location fails. One href with one propstat
		// passes.
		if(propstat != null && (hrefs.size() > 1 || (statuses != null && statuses.size() > 0) ||
				(locations != null && locations.size() > 0)))
			throw new WebDAVSerializerException("Unexpected value");
		// Without a propstat, exactly one status and at most one location are required. For
		// example, two hrefs with one status pass, while two statuses fail.
		if(propstat == null && (hrefs.size() < 1 || statuses == null || statuses.size() != 1 ||
				(locations != null && locations.size() > 1)))
			throw new WebDAVSerializerException("Unexpected value");
		if(descriptions != null && descriptions.size() > 1)
			throw new WebDAVSerializerException("Unexpected value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
