/*
 * Declares the BPROPPATCH entry point without implementing it: httpMethod logs the target name and
 * always throws a 501 response.
 */
package com.obtazo.android.neroconnect.services.webdav.methods;

import com.obtazo.android.neroconnect.services.webdav.WebDAVService;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.MultistatusXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.PropertyupdateXmlElement;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlValue;
import com.obtazo.android.webservice.exception.ServiceStatusResponseException;

import java.util.Vector;

/*
 * set properties of many resources
 */
public class Bproppatch {
	
	/**
	 * Holds the prop children of a set element, which the serializer annotations bind into
	 * mProperties.
	 */
	public static class SetXmlElement {
		
		@XmlValue
		@XmlElements({@XmlElement(name = "prop", type = PropXmlElement.class)})
		public Vector<PropXmlElement> mProperties;
	}

	/**
	 * The propertyupdate body is accepted but never examined, and every call ends in 501.
	 */
	public static MultistatusXmlElement httpMethod(PropertyupdateXmlElement propertyupdate, String name)
			throws ServiceStatusResponseException {
		
		WebDAVService.log.info("Unhandled BPROPPATCH method called for " + name);
		throw new ServiceStatusResponseException(501, "Not implemented", "Not implemented");
	}
}
