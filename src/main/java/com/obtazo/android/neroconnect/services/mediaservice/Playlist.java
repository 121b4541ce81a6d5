package com.obtazo.android.neroconnect.services.mediaservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * A MediaStore audio playlist: id, name and the times it was created and last modified.
 */
@XmlRootElement(name = "Playlist",
namespace = "urn:android.obtazo.com:xsd")
public class Playlist {
	@XmlElement(required = false)
	public long id;
	@XmlElement(nillable = true)
	public String name;
	@XmlElement(required = false)
	public long creationTime;
	@XmlElement(required = false)
	public long lastModifiedTime;
}
