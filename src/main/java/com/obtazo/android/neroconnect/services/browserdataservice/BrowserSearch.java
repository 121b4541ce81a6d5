/*
 * Carries one browser search row as three nullable string fields, written as the BrowserSearch
 * element.
 */
package com.obtazo.android.neroconnect.services.browserdataservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * A browser search or visited url row.
 */
@XmlRootElement(name = "BrowserSearch", namespace = "urn:android.obtazo.com:xsd")
public class BrowserSearch {
	/**
	 * Every field is a plain String, so values travel as unparsed text.
	 */
	@XmlElement(nillable = true)
	public String date;
	@XmlElement(nillable = true)
	public String search;
	@XmlElement(nillable = true)
	public String url;
}
