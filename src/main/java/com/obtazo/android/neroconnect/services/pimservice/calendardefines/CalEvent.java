/*
 * Data holder for one calendar event, marked for XML serialization; its boxed fields stay null
 * until set.
 */
package com.obtazo.android.neroconnect.services.pimservice.calendardefines;

import com.obtazo.android.serializer.annotation.XmlElement;

public class CalEvent
{
	@XmlElement
	public long lID = 0;

	@XmlElement(nillable=true)
	Boolean bDeleted = null;

	@XmlElement
	public long lCalendarID = 0;

	@XmlElement(nillable=true)
	Long lLastDate = null;

	@XmlElement(nillable=true)
	Long lRDate = null;
}
