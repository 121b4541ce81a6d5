/*
 * Holds one audio entry of a playlist for serialisation: its id, its play order within the
 * playlist, and the album, artist, flag, file and time values of the audio.
 */
package com.obtazo.android.neroconnect.services.mediaservice;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;

/**
 * An audio of a playlist: its play order in the playlist and the MediaStore audio columns.
 */
@XmlRootElement(name = "Audio",
namespace = "urn:android.obtazo.com:xsd")
public class Audio {
	@XmlElement
	public long id;
	@XmlElement
	public long playOrder;
	/**
	 * The String fields are marked nillable and start as null until set.
	 */
	@XmlElement(nillable = true)
	public String album;
	@XmlElement
	public long albumId;
	@XmlElement(nillable = true)
	public String artist;
	@XmlElement
	public long artistId;
	@XmlElement(nillable = true)
	public String bookMark;
	@XmlElement(nillable = true)
	public String composer;
	@XmlElement
	public long duration;
	/**
	 * isAlarm and the other is-fields are ints, not booleans. Like every long and int field here,
	 * they are not marked nillable and read 0 when never set.
	 */
	@XmlElement
	public int isAlarm;
	@XmlElement
	public int isMusic;
	@XmlElement
	public int isNotification;
	@XmlElement
	public int isPodcast;
	@XmlElement
	public int isRingtone;
	@XmlElement(nillable = true)
	public String track;
	@XmlElement(nillable = true)
	public String year;
	@XmlElement(nillable = true)
	public String data;
	@XmlElement
	public long createdDate;
	@XmlElement
	public long modifiedDate;
	@XmlElement(nillable = true)
	public String displayName;
	@XmlElement(nillable = true)
	public String mimeType;
	@XmlElement
	public long size;
	@XmlElement(nillable = true)
	public String title;
}
