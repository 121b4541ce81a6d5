/*
 * Defines the DAV: property elements as static nested classes, each fixing its namespace to "DAV:"
 * and its name to what getDefaultName returns for its own class. Text-valued properties extend
 * PcdataXmlElement and pass null to its constructor. Resourcetype extends AnyXmlElement.
 * Lockdiscovery, supportedlock and source extend ElementListXmlElement, typed to a child element
 * class and given a child pattern string. Every class overrides getName and getNamespace to return
 * its static constants, so those two values come from the constants and not from any base-class
 * state.
 */
package com.obtazo.android.neroconnect.services.webdav.xmlelements;

import com.obtazo.android.neroconnect.services.webdav.WebDAVSerializerException;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.AnyXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.ElementListXmlElement;
import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.PcdataXmlElement;

/**
 * Predefined XML elements used in WebDAV protocol.
 * WebDAV properties.
 */
public class Properties {
	/**
	 * DAV:resourcetype property.
	 */
	public static class ResourcetypeXmlElement extends AnyXmlElement {
		public static final String NAMESPACE = "DAV:";

		/**
		 * Computed once, when the class is initialized, so every instance reports the same name
		 * without calling getDefaultName again.
		 */
		public static final String NAME = getDefaultName(ResourcetypeXmlElement.class);

		public ResourcetypeXmlElement() {
			// Unlike the text properties below, this one also hands the namespace and name to the
			// base constructor. The name comes from the same getDefaultName call that fills NAME,
			// so the two agree.
			super(NAMESPACE, getDefaultName(ResourcetypeXmlElement.class));
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:displayname property.
	 */
	public static class DisplaynameXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(DisplaynameXmlElement.class);

		/**
		 * No text is supplied at construction. StatusXmlElement in this package shows the set call
		 * that supplies text afterwards.
		 */
		public DisplaynameXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:getcontentlanguage property.
	 */
	public static class GetcontentlanguageXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(GetcontentlanguageXmlElement.class);

		public GetcontentlanguageXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:getcontentlength property.
	 */
	public static class GetcontentlengthXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(GetcontentlengthXmlElement.class);

		public GetcontentlengthXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:getcontenttype property.
	 */
	public static class GetcontenttypeXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(GetcontenttypeXmlElement.class);

		public GetcontenttypeXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:getetag property.
	 */
	public static class GetetagXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(GetetagXmlElement.class);

		public GetetagXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:getlastmodified property.
	 */
	public static class GetlastmodifiedXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(GetlastmodifiedXmlElement.class);

		public GetlastmodifiedXmlElement() {
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:lockdiscovery property.
	 */
	public static class LockdiscoveryXmlElement extends ElementListXmlElement<ActivelockXmlElement> {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(LockdiscoveryXmlElement.class);

		/**
		 * The base constructor receives the child pattern "activelock*" and may throw
		 * WebDAVSerializerException, so creating this element needs a try block or a throws
		 * clause. The generic type ties the list to ActivelockXmlElement children.
		 */
		public LockdiscoveryXmlElement() throws WebDAVSerializerException {
			super("activelock*");
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:creationdate property.
	 */
	public static class CreationdateXmlElement extends PcdataXmlElement {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(CreationdateXmlElement.class);

		public CreationdateXmlElement() {
			// Like displayname, this is a plain text property, and this class does no date
			// parsing.
			super(null);
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:supportedlock property.
	 */
	public static class SupportedlockXmlElement extends ElementListXmlElement<LockentryXmlElement> {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(SupportedlockXmlElement.class);

		public SupportedlockXmlElement() throws WebDAVSerializerException {
			// Same shape as lockdiscovery: the pattern is "lockentry*", the element type is
			// LockentryXmlElement, and a checked exception can escape construction.
			super("lockentry*"); 
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

	/**
	 * DAV:source property.
	 */
	public static class SourceXmlElement extends ElementListXmlElement<LinkXmlElement> {
		public static final String NAMESPACE = "DAV:";

		public static final String NAME = getDefaultName(SourceXmlElement.class);

		public SourceXmlElement() throws WebDAVSerializerException {
			// Pattern "link*" with LinkXmlElement as the child type. Like the other list
			// properties, construction can throw.
			super("link*"); 
		}

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}
	}

}
