/*
 * Gathers everything about one raw contact under the root element PSRawContact in the
 * urn:android.obtazo.com:xsd namespace. It holds one metadata record, at most one name, nickname
 * and photo, and a Vector for each kind of repeatable row. Every field starts null rather than
 * empty, so a reader must null-check each one before use.
 */
package com.obtazo.android.neroconnect.services.pimservice.contactdefines;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

/**
 * A raw contact with its metadata and data rows, grouped by kind.
 */
@XmlRootElement(name = "PSRawContact", namespace = "urn:android.obtazo.com:xsd")
public class RawContact
{
	/**
	 * Unlike StructuredName and the other Entity-based rows, RawContactMetaData does not extend
	 * Entity; it carries the raw contact row itself.
	 */
	@XmlElement(nillable=true)
	public RawContactMetaData metadata = null;

	@XmlElement(nillable=true)
	public StructuredName structuredName = null;

	@XmlElement(nillable=true)
	public Nickname nickname = null;

	@XmlElement(nillable=true)
	public Photo photo = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Email.class))
	public Vector<Email> emails = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Event.class))
	public Vector<Event> events = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=GroupMembership.class))
	public Vector<GroupMembership> groupMemberships = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Im.class))
	public Vector<Im> ims = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Note.class))
	public Vector<Note> notes = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Organization.class))
	public Vector<Organization> organizations = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Phone.class))
	public Vector<Phone> phones = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Relation.class))
	public Vector<Relation> relations = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=StructuredPostal.class))
	public Vector<StructuredPostal> structuredPostals = null;

	@XmlElement(nillable=true)
	@XmlElements(@XmlElement(type=Website.class))
	public Vector<Website> websites = null;
}
