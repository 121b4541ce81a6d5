/*
 * Models the multistatus element, also marked as a serializer root through @XmlRootElement;
 * checkValues requires at least one response child and allows at most one responsedescription
 * child.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVRootXmlElement;
import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

@XmlRootElement(name = "multistatus", namespace = "DAV")
public class MultistatusXmlElement extends WebDAVRootXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(MultistatusXmlElement.class);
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
		Vector<ResponseXmlElement> responses = getChilds(ResponseXmlElement.class);
		Vector<ResponsedescriptionXmlElement> responsesDescription = 
			        getChilds(ResponsedescriptionXmlElement.class);
		
		// This is checked before the description count, so an empty multistatus always reports
		// "Missing value", even when descriptions are duplicated.
		if (responses == null || responses.size()==0) {
			throw new WebDAVSerializerException("Missing value");
		}
		
		// Example: one description or none passes; two fail with "Unexpected value".
		if (responsesDescription!= null && responsesDescription.size() > 1) {
			throw new WebDAVSerializerException("Unexpected value");
		}
		
	}
}
