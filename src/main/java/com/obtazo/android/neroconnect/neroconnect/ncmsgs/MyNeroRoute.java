/*
 * A route to a device, made of a URI and a hop count, with equality defined over both fields.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "route", namespace = "")
public class MyNeroRoute {

	@XmlElement(name = "uri")
	public String uri;
	
	@XmlElement(name = "hopcount")
	public Integer hopCount;

	/**
	 * A null argument or another type is unequal because instanceof fails. Otherwise uri is
	 * compared and then hopCount, and the first mismatch returns false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MyNeroRoute)) {
			return false;
		}
		MyNeroRoute route = (MyNeroRoute)o;
		if (!NCUtils.areObjectsEqual(this.uri, route.uri)) {
			return false;
		}
		if (!NCUtils.areObjectsEqual(this.hopCount, route.hopCount)) {
			return false;
		}
		return true;
	}
}
