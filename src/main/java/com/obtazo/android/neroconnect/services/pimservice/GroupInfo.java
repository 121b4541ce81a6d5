package com.obtazo.android.neroconnect.services.pimservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;

/**
 * A group mapping: its name, id and id pairs.
 */
public class GroupInfo {
	@XmlElement(nillable = true)
	public String name;
	@XmlElement
	public long id;
	@XmlElement(nillable = true)
	@XmlElements(@XmlElement(name = "groupIDPair", type = GroupIDPair.class))
	public GroupIDPair[] pairs;
}
