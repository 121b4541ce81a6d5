package com.obtazo.android.neroconnect.services.contentproviderservice.definitions.definitions;

import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlElements;
import com.obtazo.android.serializer.annotation.XmlRootElement;

import java.util.Vector;

/**
 * The part of the definitions that ContentProviderService.description() hands out.
 */
@XmlRootElement(name = "Definitions", namespace = "urn:android.obtazo.com:xsd")
public interface DefinitionsSerializable {
	/** The names of all databases, e.g. "Sms.Messages". */
	@XmlElement(name = "databases")
	@XmlElements(@XmlElement(name = "database", type = String.class))
	Vector<String> getNames();
}
