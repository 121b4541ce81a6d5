/*
 * Holds the columns of the raw contact row itself: its ids, contact counters and flags, ringtone
 * and voicemail settings, version and dirty markers, four sync strings and the account. It is not
 * an Entity, and RawContact holds one instance of it. Numbers are boxed Long and Integer, so null
 * can mark a column that was not set, as distinct from zero.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;

/**
 * The raw contact row: ids, account, sync columns, version and flags.
 */
public class RawContactMetaData
{
	@XmlElement(nillable=true)
	public Long lID = null;

	@XmlElement(nillable=true)
	public Long lContactID = null;

	@XmlElement(nillable=true)
	public String sAggregationMode = null;

	@XmlElement(nillable=true)
	public Integer iDeleted = null;

	@XmlElement(nillable=true)
	public Integer iTimesContacted = null;

	@XmlElement(nillable=true)
	public Long lLastTimeContacted = null;

	@XmlElement(nillable=true)
	public Integer iStarred = null;

	@XmlElement(nillable=true)
	public String sCustomRingtone = null;

	@XmlElement(nillable=true)
	public Integer iSendToVoiceMail = null;

	@XmlElement(nillable=true)
	public Integer iVersion = null;

	@XmlElement(nillable=true)
	public Integer iDirty = null;

	@XmlElement(nillable=true)
	public String sSourceID = null;

	@XmlElement(nillable=true)
	public String sSync1 = null;

	@XmlElement(nillable=true)
	public String sSync2 = null;

	@XmlElement(nillable=true)
	public String sSync3 = null;

	@XmlElement(nillable=true)
	public String sSync4 = null;

	@XmlElement(nillable=true)
	public String sAccountName = null;

	@XmlElement(nillable=true)
	public String sAccountType = null;
}
