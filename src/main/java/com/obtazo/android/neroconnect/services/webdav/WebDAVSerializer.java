/*
 * Writes a tree of WebDAVXmlElement nodes as XML text. serialize first checks the tree's values,
 * then writes the XML declaration and recurses through serializeWebDAVNode. Each node gets a
 * single-letter namespace prefix, an xmlns declaration when its namespace is first seen in scope,
 * then its escaped text value or its children, and finally a closing tag. A Namespaces map and a
 * name-to-tag cache are created per serialize call and shared by the whole recursion. Helpers
 * escape strings, classify and write simple Java values, and Base64-encode byte arrays.
 */
package com.obtazo.android.neroconnect.services.webdav;

import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;

import com.obtazo.android.serializer.exception.SerializerException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class is a simple WEBDAV XML Serializer.
 */
public class WebDAVSerializer
{
	private static final String	LOG_TAG	= WebDAVSerializer.class.getSimpleName();

	public static class Namespaces
	{
		/**
		 * Maps each namespace URI to its prefix letter.
		 */
		final HashMap<String, String>	mNamespaces	= new HashMap<String, String>();

		String addNamespace(String namespace) throws WebDAVSerializerException
		{
			// serializeWebDAVNode calls this only after its own lookup returned null, so the
			// duplicate check guards other callers.
			if (mNamespaces.get(namespace) != null)
				throw new WebDAVSerializerException("Duplicate namespace definition.");

			int size = mNamespaces.size();
			// The limit is 'z' - 'a' = 25, so at most 26 namespaces can be in scope at once.
			// Prefixes are uppercase letters: the first namespace gets "A", the second "B".
			if (size > ('z' - 'a'))
				throw new WebDAVSerializerException("To many namespaces.");

			final String prefix = Character.toString((char) (size + 'A'));
			mNamespaces.put(namespace, prefix);
			return prefix;
		}
	}

	/**
	 * Serialize the given element tree to the supplied writer
	 * 
	 * @param writer the writer to use
	 * @param rootNode the root element to serialize
	 * @return indicator for successful operation
	 * @throws SerializerException
	 * @throws WebDAVSerializerException 
	 */
	public static boolean serialize(Writer writer, WebDAVXmlElement rootNode) throws SerializerException, WebDAVSerializerException
	{
		final Namespaces namespaces = new Namespaces();
		final HashMap<String, String> modifiedTags = new HashMap<String, String>();

		// Values are checked before anything is written, so a failure here leaves the writer
		// untouched.
		rootNode.checkValues();

		try
		{
			Log.v(LOG_TAG, "Start serialization: " + rootNode.getClass().getSimpleName());

			writer.append("<?xml version='1.0' standalone='yes' ?>\n");
			return serializeWebDAVNode(writer, rootNode, namespaces, modifiedTags);
		}
		catch (IOException e)
		{
			throw new SerializerException(e.getMessage(), e);
		}
		finally
		{
			Log.v(LOG_TAG, "Finish serialization: " + rootNode.getClass().getSimpleName());
		}
	}

	protected static boolean writeEscapedXmlString(Writer writer, CharSequence s) throws IOException
	{
		final int len = s.length();
		// The first loop measures the leading run that needs no escaping. lastMatch follows i
		// while every char is plain, and the first char needing escape breaks with i pointing at
		// it. For "ab<c", lastMatch reaches 1 and the loop breaks at i = 2.
		int lastMatch = -1;
		int i = 0;
		for (; i < len; ++i)
		{
			char ch = s.charAt(i);

			if (ch < ' ' || ch > '\177' || ch == '"' || ch == '&' || ch == '<' || ch == '>')
			{
				// escaping
			}
			else
			{
				lastMatch++;
			}

			if (lastMatch != i)
				break;
		}
		// Turns the last plain index into a count. If it equals len, the whole string is written
		// at once; for "ab<c" it is 2, so "ab" is written and the second loop continues from '<'.
		lastMatch++;
		if (lastMatch == len)
		{
			writer.append(s);
			return true;
		}

		if (lastMatch > 0)
			writer.append(s.subSequence(0, lastMatch));

		for (; i < len; ++i)
		{
			char ch = s.charAt(i);

			// Control characters and anything above 0x7F become decimal character references of
			// the full code point, so a newline becomes "&#10;". A surrogate pair is emitted as
			// one reference, and i skips the low surrogate.
			if (ch < ' ' || ch > '\177')
			{
				int cp = Character.codePointAt(s, i);
				writer.append("&#").append(Integer.toString(cp)).append(";");
				i += Character.charCount(cp) - 1;
				continue;
			}

			switch (ch)
			{
				case '"':
					writer.append("&quot;");
					break;
				case '&':
					writer.append("&amp;");
					break;
				case '<':
					writer.append("&lt;");
					break;
				case '>':
					writer.append("&gt;");
					break;
				default:
					writer.append(ch);
					break;
			}
		}
		return true;
	}

	/**
	 * Determines if the given instance is a simple type
	 * 
	 * @param o the object to check
	 * @param type the type to check
	 * @return boolean indicating if simple or not.
	 */
	protected static boolean isSimpleType(Object o, Class<?> type)
	{
		if (type.equals(String.class))
			return true;
		if (type.equals(StringBuffer.class))
			return true;
		if (type.equals(char[].class))
			return true;
		if (type.equals(byte[].class))
			return true;
		if (type.isPrimitive())
			return true;
		if (type.equals(Boolean.class))
			return true;
		if (type.equals(Integer.class))
			return true;
		if (type.equals(Long.class))
			return true;
		if (type.equals(Double.class))
			return true;
		if (type.equals(Float.class))
			return true;
		if (type.equals(Enum.class))
			return true;
		return o instanceof Enum<?>;
	}

	/**
	 * Writes simple data types to the supplied writer.
	 * 
	 * @param writer the writer to use
	 * @param o the object to process
	 * @param type the type of the value to process
	 * @return indicator for successful operation
	 * @throws IOException
	 */
	protected static boolean writeSimpleType(Writer writer, Object o, Class<?> type) throws IOException
	{
		if (type.equals(String.class))
			return writeEscapedXmlString(writer, (String) o);

		if (type.equals(StringBuffer.class))
			return writeEscapedXmlString(writer, o.toString());

		if (type.equals(char[].class))
			return writeEscapedXmlString(writer, new String((char[]) o));

		if (type.equals(byte[].class))
			return writeBase64(writer, (byte[]) o);

		if (type.isPrimitive())
		{
			// Primitives arrive boxed, so toString gives their plain text form, for example "42"
			// or "true".
			writer.write(o.toString());
			return true;
		}

		if (type.equals(Boolean.class))
		{
			writer.write(o.toString());
			return true;
		}
		else if (type.equals(Integer.class))
		{
			writer.write(o.toString());
			return true;
		}
		else if (type.equals(Long.class))
		{
			writer.write(o.toString());
			return true;
		}
		else if (type.equals(Double.class))
		{
			writer.write(o.toString());
			return true;
		}
		else if (type.equals(Float.class))
		{
			writer.write(o.toString());
			return true;
		}

		if (type.equals(Enum.class) || o instanceof Enum<?>)
			return writeEscapedXmlString(writer, o.toString());

		return false;
	}

	private static boolean writeBase64(Writer writer, byte value[]) throws IOException
	{
		try
		{
			writer.write(Base64Coder.encode(value));
			return true;
		}
		catch(Exception ex)
		{
			// Any encoding failure is reported as false instead of being thrown.
			return false;
		}
	}

	protected static boolean serializeWebDAVNode(Writer writer, WebDAVXmlElement node, Namespaces namespaces, HashMap<String, String> modifiedTags)
			throws SerializerException, IOException
	{
		final String name = node.getName();
		final String ns = node.getNamespace();

		String tagName = null;
		// Only elements in "DAV:" reuse a tag name cached by element name, so a repeated DAV
		// element keeps its earlier prefix without declaring it again.
		if (ns.equals("DAV:"))
			tagName = modifiedTags.get(name);

		String nsAttribute = null;
		if (tagName == null)
		{
			String namespacePrefix = namespaces.mNamespaces.get(ns);
			// The first time a namespace is met in scope, it gets a new prefix and this element
			// carries the xmlns declaration for it.
			if (namespacePrefix == null)
			{
				try
				{
					namespacePrefix = namespaces.addNamespace(ns);
					nsAttribute = new StringBuffer(" ").append("xmlns").append(":").append(namespacePrefix).append("=\"").append(ns)
							.append("\"").toString();
				}
				catch (WebDAVSerializerException e)
				{
					throw new SerializerException(e);
				}
			}

			// Example: namespace "DAV:" and name "href", as the first namespace, give tag "A:href"
			// with the attribute ' xmlns:A="DAV:"'.
			tagName = (ns == null) ? name : new StringBuffer(namespacePrefix).append(":").append(name).toString();
			// The tag is cached for every namespace, but the cache is read only for "DAV:".
			modifiedTags.put(name, tagName);
		}

		writer.append("<").append(tagName);
		if (nsAttribute != null)
			writer.append(nsAttribute);
		writer.append(">");

		try
		{
			final String value = node.getValue();
			// A non-null value takes precedence, and the children are then ignored.
			if (value != null)
			{
				writeEscapedXmlString(writer, value);
			}
			else
			{
				final Vector<WebDAVXmlElement> children = node.getChilds();
				// A node without children becomes an empty element; the return still runs the
				// finally block, which writes the closing tag.
				if (children == null)
					return true;

				for (final WebDAVXmlElement child : children)
				{
					if (!serializeWebDAVNode(writer, child, namespaces, modifiedTags))
						return false;
				}
			}
		}
		finally
		{
			// The closing tag, followed by a newline, is written even when a child fails or
			// throws.
			writer.append("</").append(tagName).append(">\n");
			// The namespace leaves the map when its declaring element closes. Its letter can then
			// be reused, and elements outside this scope declare the namespace again.
			if (nsAttribute != null)
				namespaces.mNamespaces.remove(ns);
		}
		return true;
	}
}
