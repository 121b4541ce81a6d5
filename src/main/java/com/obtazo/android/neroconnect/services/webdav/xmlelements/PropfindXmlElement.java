/*
 * Validates a PROPFIND body: exactly one kind of allprop, propname or prop must be present,
 * allprop may appear at most once, and target children are accepted only alongside prop.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;

import java.util.Vector;

/**
 * Request body of a PROPFIND request.
 *
 */
public class PropfindXmlElement extends WebDAVRootXmlElement {

	public static final String NAMESPACE = "DAV:";

	public static final String NAME = getDefaultName(PropfindXmlElement.class);

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected void checkValues() throws WebDAVSerializerException {
		// n counts the kinds present. For example, one allprop plus one prop gives n = 2 and
		// fails, while two props give n = 1 and pass.
		int n = 0;
		Vector allprops = getChilds(AllpropXmlElement.class);
		Vector propnames = getChilds(PropnameXmlElement.class);
		Vector props = getChilds(PropXmlElement.class);
		Vector targets = getChilds(TargetXmlElement.class);
		// This runs before counting, since two allprops would otherwise count as one kind and
		// pass.
		if(allprops != null && allprops.size() > 1)
			throw new WebDAVSerializerException("Duplicate value");
		if(allprops != null && allprops.size() > 0)
			n++;
		if(propnames != null && propnames.size() > 0)
			n++;
		if(props != null && props.size() > 0)
			n++;
		if(n != 1)
			throw new WebDAVSerializerException("Unexpected value");
		if((props == null || props.size() == 0) && targets != null && targets.size() != 0)
			throw new WebDAVSerializerException("Missing value");
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
