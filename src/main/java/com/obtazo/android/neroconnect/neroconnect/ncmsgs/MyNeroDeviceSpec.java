/*
 * Describes one device in a device list: its id, status, type, node type and name, plus lists of
 * service specs and routes read from item children. Equality uses every field except the name, so
 * two specs that differ only in name compare equal.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "item", namespace = "")
public class MyNeroDeviceSpec {
	/**
	 * Known values for deviceType.
	 */
	public static final String DEVICETYPE_UNKNOWN = "unknown";
	public static final String DEVICETYPE_PC = "pc";
	public static final String DEVICETYPE_MAC = "mac";
	public static final String DEVICETYPE_ANDROIDPHONE = "androidphone";
	public static final String DEVICETYPE_CLOUDSERVICE = "cloudservice";
	
	/**
	 * deviceid is the only element marked required.
	 */
	@XmlElement(name="deviceid", required=true)
	public String id;
	
	@XmlElement(name="status")
	public String status;
	
	@XmlElement(name="devicetype")
	public String deviceType;
	
	@XmlElement(name="nodetype")
	public String nodeType;
	
	@XmlElement(name="devicename")
	public String name;
	
	@XmlElement(name="servicelist")
	@XmlElements(@XmlElement(name="item", type=MyNeroServiceSpec.class))
	public List<MyNeroServiceSpec> services;
			
	@XmlElement(name="routelist")
	@XmlElements(@XmlElement(name="item", type=MyNeroRoute.class))
	public List<MyNeroRoute> routes;
	
	/**
	 * A null argument or another type fails the instanceof check. The fields are then compared
	 * through NCUtils helpers in a fixed order, and the first mismatch returns false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MyNeroDeviceSpec)) {
			return false;
		}
		MyNeroDeviceSpec ds = (MyNeroDeviceSpec)o;
		
		if (!NCUtils.areObjectsEqual(this.id, ds.id)) {
			return false;
		}
		
		if (!NCUtils.areObjectsEqual(this.deviceType, ds.deviceType)) {
			return false;
		}

		if (!NCUtils.areObjectsEqual(this.nodeType, ds.nodeType)) {
			return false;
		}

		if (!NCUtils.areObjectsEqual(this.status, ds.status)) {
			return false;
		}

		if (!NCUtils.areCollectionEquals(this.services, ds.services)) {
			return false;
		}

		if (!NCUtils.areCollectionEquals(this.routes, ds.routes)) {
			return false;
		}
		
		return true;
	}
}
