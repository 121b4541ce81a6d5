package com.obtazo.android.neroconnect.services.browserdataservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * A browser bookmark or history row, with the columns as the provider gives them.
 */
@XmlRootElement(name = "BrowserBookmark", namespace = "urn:android.obtazo.com:xsd")
public class BrowserBookmark {
	@XmlElement(nillable = true)
	public String bookmark;
	@XmlElement(nillable = true)
	public String created;
	@XmlElement(nillable = true)
	public String date;
	@XmlElement(nillable = true)
	public String favicon;
	@XmlElement(nillable = true)
	public String title;
	@XmlElement(nillable = true)
	public String url;
	@XmlElement(nillable = true)
	public String visits;
}
