/*
 * Declares a DAV: ElementCollectionXmlElement whose constructor lists its children prop, status
 * and responsedescription, the last with a "?" suffix; name and namespace are static constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementCollectionXmlElement;

public class PropstatXmlElement extends ElementCollectionXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(PropstatXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public PropstatXmlElement() {
		super(new String[] {
			"prop",
			"status",
			"responsedescription?"
		});
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
