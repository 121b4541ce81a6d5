/*
 * Declares a DAV: element whose content is one of the alternatives "omit" or "keepalive", as
 * listed to the ElementAlternativeXmlElement constructor; name and namespace come from static
 * constants.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementAlternativeXmlElement;

public class PropertybehaviourXmlElement extends ElementAlternativeXmlElement {
	public static final String NAMESPACE = "DAV:";
	public static final String NAME = getDefaultName(PropertybehaviourXmlElement.class);
	
	@Override
	public String getName() {
		return NAME;
	}

	public PropertybehaviourXmlElement() {
		super(new String[] {
			"omit",
			"keepalive"
		});
	}
	
	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
}
