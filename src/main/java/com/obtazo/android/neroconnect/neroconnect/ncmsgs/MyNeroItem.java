/*
 * A label/value pair read from an item element, used by item requests and responses.
 */
package com.obtazo.android.neroconnect.neroconnect.ncmsgs;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

@XmlRootElement(name = "item", namespace = "")
public class MyNeroItem {
	@XmlElement(name="label")
	public String label;
	
	@XmlElement(name="value")
	public String value;
}
