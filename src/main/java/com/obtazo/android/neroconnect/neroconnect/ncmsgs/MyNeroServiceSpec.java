/*
 * Describes one service a device offers: its protocol, its URI (bound to the uri element but held
 * in url) and its type. Two specs are equal only when all three fields match.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.neroconnect.neroconnect.NCUtils;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "service", namespace = "")
public class MyNeroServiceSpec {
/**
 * Known values for serviceType, as read from the type element.
 */
public static final String SERVICETYPE_DAV = "dav.svc";
public static final String SERVICETYPE_INFO = "info.svc";
public static final String SERVICETYPE_NOTIFICATION = "notification.svc";
public static final String SERVICETYPE_STREAMING = "streaming.svc";
public static final String SERVICETYPE_REGISTRAR = "registrar.svc";
	
	public MyNeroServiceSpec() {		
	}
	
	@XmlElement (name="protocol")
	public String protocol;
	
	@XmlElement (name="uri")
	public String url;
	
	@XmlElement (name="type")
	public String serviceType;

	/**
	 * A null argument or another type is unequal. url, protocol and serviceType are checked in
	 * that order, and the first difference returns false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MyNeroServiceSpec)) {
			return false;
		}
		MyNeroServiceSpec ss = (MyNeroServiceSpec)o;
		
		if (!NCUtils.areObjectsEqual(this.url, ss.url)) {
			return false;
		}

		if (!NCUtils.areObjectsEqual(this.protocol, ss.protocol)) {
			return false;
		}

		if (!NCUtils.areObjectsEqual(this.serviceType, ss.serviceType)) {
			return false;
		}
		
		return true;
	}
}
