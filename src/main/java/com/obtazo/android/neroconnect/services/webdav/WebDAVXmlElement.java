/*
 * Turns a DOM element tree into a tree of WebDAVXmlElement objects, each holding either child
 * elements or a text value. deserialize looks up a subclass by namespace and local name in
 * WebDAVXmlElements, falling back to UnspecifiedXmlElement. It then recurses into child elements,
 * hands the results to onFinalizeDeserialize and lets the subclass validate itself in checkValues.
 * Subclasses can use checkAlternatives and checkList inside checkValues to test how many of their
 * parts are filled.
 */
package com.obtazo.android.neroconnect.services.webdav;

import android.text.TextUtils;

import com.obtazo.android.neroconnect.services.webdav.xmlelements.basic.UnspecifiedXmlElement;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class WebDAVXmlElement {
	/**
	 * Suffix stripped by getDefaultName so that class names turn into tag names.
	 */
	private static final String ELEMENT_CLASSNAME_EXTENSION = "XmlElement";

	/**
	 * Converts a DOM-Element into its local WebDAVXmlElement-Type
	 * 
	 * @throws WebDAVSerializerException
	 */
	protected static WebDAVXmlElement deserialize(Element rootNode)
			throws WebDAVSerializerException {
		// getLocalName is null for nodes built without namespace support, so such input fails the
		// check below.
		String localName = rootNode.getLocalName();
		String namespaceURI = rootNode.getNamespaceURI();

		// detect class to be used
		if (TextUtils.isEmpty(localName)) {
			throw new WebDAVSerializerException("Missing root node name.");

		} else {
			// Falls back to a default-namespace attribute when the parser did not resolve one,
			// e.g. <propfind xmlns="DAV:"> yields "DAV:".
			if (TextUtils.isEmpty(namespaceURI) && rootNode.hasAttribute("xmlns")) {
				namespaceURI = rootNode.getAttribute("xmlns");
			}
			// An empty namespace is normalised to null so the registry lookup sees a single form
			// for "no namespace".
			if (TextUtils.isEmpty(namespaceURI)) {
				namespaceURI = null;
			}

			// get Type (class) to be used
			Class<WebDAVXmlElement> cls = WebDAVXmlElements.getClass(
					namespaceURI, localName);
			WebDAVXmlElement result;
			try {
				if (cls != null) {
					// Needs an accessible no-argument constructor; without one the call ends in
					// the catch blocks below.
					result = cls.newInstance();
				} else {
					// Tags with no registered class are kept by namespace and name rather than
					// rejected.
					result = new UnspecifiedXmlElement(namespaceURI, localName);
				}

			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
				throw new WebDAVSerializerException("Could not create instance of "
						+ cls.getSimpleName(), e1);

			} catch (InstantiationException e1) {
				e1.printStackTrace();
				throw new WebDAVSerializerException("Could not create instance of "
						+ cls.getSimpleName(), e1);
			}
			Vector<WebDAVXmlElement> data = new Vector<WebDAVXmlElement>();

			// process child elements
			NodeList children = rootNode.getChildNodes();
			if (children != null) {
				int len = children.getLength();
				// check for further XML-Elements
				for (int i = 0; i < len; i++) {
					Node child = children.item(i);
					if (child instanceof Element) {
						Element child_element = (Element) child;
						// Each child element becomes a fully checked subtree before its parent is
						// finalized.
						WebDAVXmlElement child_elem = deserialize(child_element);
						if (child_elem != null) {
							data.add(child_elem);
						} else {
							child_elem = deserialize(child_element);
							throw new WebDAVSerializerException("Missing data - found "
									+ child_elem != null ? child_elem.getName() : null);
						}
					}

				}
				// Element children win over text: for <a>\n<b/></a> only b is kept and the
				// whitespace text is dropped.
				if (data.size() > 0) {
					result.onFinalizeDeserialize(data);
				} else {
					// check for Text-Content
					for (int i = 0; i < len; i++) {
						// Only the first Text node is used, untrimmed: <a> x </a> gives the value
						// " x ". An element with no child nodes keeps a null value.
						if (children.item(i) instanceof Text) {
							Text txt_element = (Text) children.item(i);
							result.onFinalizeDeserialize(txt_element.getNodeValue());
							break;
						}
					}
				}
			}
			// Runs after children or text are attached, so subclass checks see the complete
			// content.
			result.checkValues();
			return result;
		}
	}

	/**
	 * gets the default element name for the passed XmlElement-class (e.g.
	 * BasicXmlElement becomes "basic")
	 * 
	 * @param cls
	 *            class (must extend WebDAVXmlElement)
	 * @return default name
	 */
	public static <T extends WebDAVXmlElement> String getDefaultName(Class<T> cls) {
		// PropfindXmlElement gives "propfind"; a class named without the suffix, such as Foo,
		// gives "foo".
		String simpleName = cls.getSimpleName();
		String result = null;
		if (simpleName.endsWith(ELEMENT_CLASSNAME_EXTENSION)) {
			result = simpleName.substring(0, simpleName.length()
					- ELEMENT_CLASSNAME_EXTENSION.length());
		} else {
			result = simpleName;
		}

		return result.toLowerCase();
	}

	/**
	 * Counts the non-empty (not null or empty Vector) elements of objs
	 */
	private int countNonemptyElements(Object[] objs) {
		int count = 0;
		for (Object o : objs) {
			if (o != null) {
				// Only an object whose class is exactly Vector is tested for emptiness; any other
				// non-null object counts once.
				if (o.getClass().isInstance(Vector.class)
						|| o.getClass().equals(Vector.class)) {
					if (!((Vector<WebDAVXmlElement>) o).isEmpty()) {
						count++;
					}
				} else {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Check for alternate values
	 */
	protected boolean checkAlternatives(Object[] objs) {
		// True when exactly one entry is set, e.g. {null, href} passes but {href, prop} fails.
		return (countNonemptyElements(objs) == 1);
	}

	/**
	 * Check for none empty values
	 */
	protected boolean checkList(Object[] objs) {
		// True when every entry is set; an empty Vector counts as unset, so {href, emptyVector}
		// fails.
		return (countNonemptyElements(objs) == objs.length);
	}

	protected final Vector<WebDAVXmlElement> mChilds = new Vector<WebDAVXmlElement>();
	protected String mValue;

	/**
	 * Verify data consistency
	 * 
	 * @throws WebDAVSerializerException
	 */
	protected abstract void checkValues() throws WebDAVSerializerException;

	/**
	 * Appends a WebDAVXmlElement
	 */
	public WebDAVXmlElement append(WebDAVXmlElement o)
			throws WebDAVSerializerException {
		// Unlike addChild, null is rejected; returning this lets calls be chained.
		if (o != null) {
			mChilds.add(o);
		} else {
			throw new WebDAVSerializerException("Invalid value.");
		}
		return this;
	}

	public abstract String getName();

	public abstract String getNamespace();

	public Vector<WebDAVXmlElement> getChilds() {
		return mChilds;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public void addChild(WebDAVXmlElement value) {
		mChilds.add(value);
	}

	public <T extends WebDAVXmlElement> void addChilds(Vector<T> value) {
		mChilds.addAll(value);
	}

	public <T extends WebDAVXmlElement> Vector<T> getChilds(Class<T> type) {
		Vector<T> result = new Vector<T>();
		for (WebDAVXmlElement elem : mChilds) {
			if (type.isInstance(elem)) {
				result.add((T) elem);
			}
		}
		return result;
	}

	/**
	 * First match in insertion order, or null when none matches.
	 */
	public <T extends WebDAVXmlElement> T getChild(Class<T> type) {
		for (WebDAVXmlElement elem : mChilds) {
			if (type.isInstance(elem)) {
				return ((T) elem);
			}
		}
		return null;
	}

	protected void onFinalizeDeserialize(Vector<WebDAVXmlElement> data)
			throws WebDAVSerializerException {
		// A null list is ignored; otherwise, content already present means the element would be
		// filled twice.
		if (data != null) {
			if ((mValue != null) || (mChilds.size() > 0)) {
				throw new WebDAVSerializerException("Unexpected value");
			}
			mChilds.addAll(data);
		}
	}

	protected void onFinalizeDeserialize(String text)
			throws WebDAVSerializerException {
		if (mValue != null) {
			throw new WebDAVSerializerException("Unexpected value");
		}
		if (mChilds.size() > 0) {
			throw new WebDAVSerializerException("Unexpected value");
		}
		mValue = text;
	}
}
