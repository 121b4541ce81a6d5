/*
 * Base for WebDAV element types that can be the root of a request document. It parses an XML
 * stream into a DOM using one shared namespace-aware builder, converts the document element
 * through the single-argument deserialize, and checks the resulting class against the type the
 * caller expects. The factory and the builder are created once during static initialisation,
 * factory first because the builder is made from it.
 */
package com.obtazo.android.neroconnect.services.webdav;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class WebDAVRootXmlElement extends WebDAVXmlElement
{
	private static final DocumentBuilderFactory	mXmlDocFactory	= setupDocumentBuilderFactory();
	/**
	 * Declared after the factory so that mXmlDocFactory is already initialised when this
	 * initialiser runs; holds null if the factory cannot create a builder.
	 */
	private static final DocumentBuilder		mXmlDocBuilder	= setupDocumentBuilder(mXmlDocFactory);

	public static DocumentBuilderFactory setupDocumentBuilderFactory()
	{
		final DocumentBuilderFactory xmlDocFactory = DocumentBuilderFactory.newInstance();
		xmlDocFactory.setNamespaceAware(true);
		xmlDocFactory.setIgnoringComments(true);
		xmlDocFactory.setIgnoringElementContentWhitespace(true);
		xmlDocFactory.setValidating(false);
		// Refuse DOCTYPE and external entities in request bodies
		try
		{
			// All three features are set inside one try, so if the parser rejects the first, the
			// remaining two are skipped as well.
			xmlDocFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			xmlDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (final ParserConfigurationException e)
		{
			// not supported by this parser
		}
		xmlDocFactory.setExpandEntityReferences(false);
		return xmlDocFactory;
	}

	private static DocumentBuilder setupDocumentBuilder(DocumentBuilderFactory xmlDocFactory)
	{
		try
		{
			return xmlDocFactory.newDocumentBuilder();
		}
		catch (final ParserConfigurationException e)
		{
			return null;
		}
	}

	public static <T extends WebDAVRootXmlElement> T deserialize(InputStream is, Class<T> ref) throws WebDAVSerializerException
	{
		// A null stream yields null instead of an exception.
		if (is == null)
			return null;

		Document doc;
		try
		{
			// IOException and SAXException are both wrapped in WebDAVSerializerException with the
			// original message and cause.
			doc = mXmlDocBuilder.parse(is);
		}
		catch (final IOException e)
		{
			throw new WebDAVSerializerException(e.getMessage(), e);
		}
		catch (final SAXException e)
		{
			throw new WebDAVSerializerException(e.getMessage(), e);
		}

		return deserialize(doc, ref);
	}

	@SuppressWarnings("unchecked")
	private static <T extends WebDAVRootXmlElement> T deserialize(Document doc, Class<T> ref) throws WebDAVSerializerException
	{
		final WebDAVXmlElement result = deserialize(doc.getDocumentElement());
		// isAssignableFrom also accepts subclasses of ref. A root of any other type raises an
		// exception naming both the found class and the expected class.
		if (!ref.isAssignableFrom(result.getClass()))
			throw new WebDAVSerializerException("Deserialize " + result.getClass().getSimpleName() + " while " + ref.getSimpleName() + " was expected.");

		// The isAssignableFrom check just above guarantees that this unchecked cast holds.
		return (T) result;
	}


}
