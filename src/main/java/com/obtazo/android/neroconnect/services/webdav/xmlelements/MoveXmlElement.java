/*
 * Models a root DAV: element whose checkValues requires a target child and allows at most one
 * propertybehaviour child.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;

import java.util.Vector;

public class MoveXmlElement extends WebDAVRootXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(MoveXmlElement.class);
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
	@Override
	protected void checkValues() throws WebDAVSerializerException {
		// The target is checked first, so a document that lacks a target and holds two
		// propertybehaviour children fails with "Missing value".
		TargetXmlElement target = getChild(TargetXmlElement.class);
		Vector<PropertybehaviourXmlElement> propertybehaviours = 
			getChilds(PropertybehaviourXmlElement.class);

		if (target == null) {
			throw new WebDAVSerializerException ("Missing value");			
		}

		// A null vector counts as having no propertybehaviour children and passes; only a count of
		// two or more fails.
		if (propertybehaviours != null && propertybehaviours.size() > 1) {
			throw new WebDAVSerializerException ("Unexpected value");
		}
		
	}
}
