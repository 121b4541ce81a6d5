/*
 * Models a root DAV: element whose checkValues enforces child counts: it rejects more than one
 * propertybehaviour child and requires at least one target child.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;

import java.util.Vector;

public class CopyXmlElement extends WebDAVRootXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(CopyXmlElement.class);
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
		// A null vector is treated the same as having no children of that type, in both checks
		// below.
		Vector<PropertybehaviourXmlElement> propertyBehaviours = getChilds(PropertybehaviourXmlElement.class);
		if (propertyBehaviours != null && propertyBehaviours.size() > 1) {
			throw new WebDAVSerializerException("Duplicate Value");
		}
		// This runs after the duplicate check, so a document with two propertybehaviour children
		// and no target reports "Duplicate Value" rather than "Missing Value".
		Vector<TargetXmlElement> targets = getChilds(TargetXmlElement.class);
		if (targets == null || targets.size() < 1) {
			throw new WebDAVSerializerException("Missing Value");
		}
	}
	
}
