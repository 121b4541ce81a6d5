package com.obtazo.android.neroconnect.services.pimservice;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * One row of an account's sync-control table: the local and remote ids of an entry and the
 * versions read and written on each side.
 */
public class SyncControlItem {
	@XmlElement(nillable = false)
	public String localEntryID;
	@XmlElement(nillable = false)
	public String remoteEntryID;
	@XmlElement
	public long localVersionR;
	@XmlElement
	public long remoteVersionR;
	@XmlElement
	public long localVersionW;
	@XmlElement
	public long remoteVersionW;
}
