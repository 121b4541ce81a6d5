/*
 * Data holder for one calendar's properties and its events, marked for XML serialization; every
 * string and boxed field starts as null.
 */
package com.obtazo.android.neroconnect.services.pimservice.calendardefines;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;

import java.util.Vector;

public class Calendar
{
	@XmlElement(nillable=true)
	public String sDisplayName = null;

	@XmlElement(nillable=true)
	public String sLocation = null;

	@XmlElement(nillable=true)
	public Boolean bHidden = null;

	@XmlElement(nillable=true)
	public String sName = null;

	@XmlElement(nillable=true)
	public Boolean bReadOnly = null;

	@XmlElement(nillable=true)
	public String sOwnerAccount = null;

	/**
	 * Defaults to -1, while every other field here defaults to null.
	 */
	@XmlElement(required=true)
	public long lID=-1;

	/**
	 * Has no initializer, so it stays null until a caller assigns a Vector.
	 */
	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=CalEvent.class))
	public Vector<CalEvent> events;
}
