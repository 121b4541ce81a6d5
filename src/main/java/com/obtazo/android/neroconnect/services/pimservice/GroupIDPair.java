package com.obtazo.android.neroconnect.services.pimservice;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * A group mapping entry: the id on the PC side and the id on the device.
 */
public class GroupIDPair {
	@XmlElement(nillable = true)
	public String pcId;
	@XmlElement(nillable = true)
	public String deviceId;
}
