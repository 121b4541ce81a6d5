/*
 * Builds, parses and writes DOM trees on Android. New documents come from the JAXP builder, and
 * createChild grows a tree or starts a new root when no parent is given. getElementValue reads an
 * element's text while skipping blank text nodes. write sends every top-level node of the owning
 * document through Android's XmlPull serializer and wraps serializer failures in XmlException.
 */
package com.obtazo.android.webservice.xmlhelper;

import android.util.Xml;

import com.obtazo.android.serializer.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlDocument {

	/**
	 * The root name also becomes the document type name. Returns null if no builder can be
	 * configured.
	 */
	public static Document createDocument(
	        String i_zName,
	        String i_zNamespace) {

		try {
			DocumentBuilderFactory t_oFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder t_oBuilder = t_oFactory.newDocumentBuilder();
			DOMImplementation t_oImplementation = t_oBuilder.getDOMImplementation();
			DocumentType t_oDocumentType = t_oImplementation.createDocumentType(i_zName,
			                                                                    null,
			                                                                    null);
			if (i_zNamespace == null || i_zNamespace.length() == 0) {
				Document t_oDocument = t_oImplementation.createDocument(i_zNamespace,
				                                                        i_zName,
				                                                        t_oDocumentType);

				return t_oDocument;
			} else {
				Document t_oDocument = t_oImplementation.createDocument(i_zNamespace,
				                                                        i_zName,
				                                                        t_oDocumentType);

				// write serializes tags with a null namespace, so the URI reaches the output only
				// through this explicit attribute.
				t_oDocument.getDocumentElement().setAttribute("xmlns",
				                                              i_zNamespace);
				return t_oDocument;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the root element, not the document; callers reach the document through
	 * getOwnerDocument. The root is put in a fixed namespace but gets no xmlns attribute, so write
	 * does not emit that URI. Returns null on builder configuration failure.
	 */
	public static Element createDocumentRoot(
	        String i_zName,
	        String i_zValue) {

		try {
			String t_zNamespace = "urn:android.obtazo.com:xsd";
			DocumentBuilderFactory t_oFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder t_oBuilder = t_oFactory.newDocumentBuilder();
			DOMImplementation t_oImplementation = t_oBuilder.getDOMImplementation();

			DocumentType t_oDocumentType = t_oImplementation.createDocumentType(i_zName,
			                                                                    null,
			                                                                    null);

			Document t_oResultDocument = t_oImplementation.createDocument(t_zNamespace,
			                                                              i_zName,
			                                                              t_oDocumentType);

			Element t_oRoot = t_oResultDocument.getDocumentElement();

			if (i_zValue != null)
				t_oRoot.appendChild(t_oResultDocument.createTextNode(i_zValue));

			return t_oRoot;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses a default factory, so parsing is not namespace-aware. Parse and I/O errors propagate to
	 * the caller.
	 */
	public static Element createRootFromDocument(InputStream i_oInputStream) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory t_oFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder t_oBuilder = t_oFactory.newDocumentBuilder();

		Document t_oResultDocument = t_oBuilder.parse(i_oInputStream);

		Element t_oRoot = t_oResultDocument.getDocumentElement();

		return t_oRoot;
	}

	/**
	 * With a null parent this starts a new tree whose root is in createDocumentRoot's namespace.
	 * Otherwise the child is created without a namespace and appended after any existing children.
	 */
	public static Element createChild(
	        Element i_oParentElement,
	        String i_zName,
	        String i_zValue) {

		if (i_oParentElement == null)
			return createDocumentRoot(i_zName,
			                          i_zValue);

		Document t_oDocument = i_oParentElement.getOwnerDocument();
		Element t_oCField = t_oDocument.createElement(i_zName);

		i_oParentElement.appendChild(t_oCField);

		if (i_zValue != null) {
			setElementValue(t_oCField,
			                i_zValue);
		}

		return t_oCField;
	}

	/**
	 * Appends rather than replaces, so a second call leaves two text nodes.
	 */
	public static void setElementValue(Element i_oElement, String i_zValue) {
		Document t_oDocument = i_oElement.getOwnerDocument();
		Text t_oValue = t_oDocument.createTextNode(i_zValue);
		i_oElement.appendChild(t_oValue);
	}

	/**
	 * Walks children from last to first, so each non-blank text overwrites the one found before.
	 * The result is therefore the earliest text, e.g. children "a", "b" give "a". Blank text is
	 * skipped, and an element or comment child throws. Returns null when there are no children or
	 * only blank text.
	 */
	public static String getElementValue(Element i_oElement) throws XmlException {

		String t_zValue = null;
		NodeList t_oChildNodes = i_oElement.getChildNodes();
		int t_iNodeCount = t_oChildNodes.getLength();

		for (int t_iIndex = t_iNodeCount; t_iIndex > 0; t_iIndex--) {
			Node t_oNode = t_oChildNodes.item(t_iIndex - 1);

			if (isIgnorableTextNode(t_oNode))
				continue;

			if (t_oNode instanceof Text) {
				t_zValue = t_oNode.getNodeValue();
			} else {
				throw new XmlException("Parsing XML: Expected Text node for Element value.");
			}
		}
		return t_zValue;
	}

	/**
	 * Non-Text nodes are never ignorable. A null value is ignorable; otherwise the value is split
	 * on newlines and each piece is trimmed, and the node counts as ignorable only if every piece
	 * is empty.
	 */
	static public boolean isIgnorableTextNode(Node i_oNode) {
		if (i_oNode instanceof Text) {
			String tLine = i_oNode.getNodeValue();
			if (tLine == null)
				return true;

			String[] tLines = StringUtils.splitString(tLine,
			                                          "\n");
			boolean t_bIsEmpty = true;

			for (String tS : tLines) {
				tS = tS.trim();
				if (tS.equals("") || tS.equals("\n")) {

				} else {
					t_bIsEmpty = false;
				}
			}

			return (t_bIsEmpty);
		}
		return false;
	}

	/**
	 * Writes the whole owner document, so passing a child element still outputs the entire tree. A
	 * null element throws before any output is written.
	 */
	public static void write(
	        Element i_oDomElement,
	        Writer oWriter)
	        throws XmlException {

		if (i_oDomElement == null)
			throw new XmlException("domElement is null");

		try {
			Document tDocument = i_oDomElement.getOwnerDocument();
			XmlSerializer tSerializer = Xml.newSerializer();

			tSerializer.setOutput(oWriter);

			tSerializer.startDocument(null,
			                          true);

			// This includes the DocumentType made by createDocument; serializeNode has no case for
			// it, so no DOCTYPE is written.
			NodeList tChildren = tDocument.getChildNodes();

			for (int tIndex = 0; tIndex < tChildren.getLength(); tIndex++) {
				serializeNode(tSerializer,
				              null,
				              tChildren.item(tIndex));
			}
			tSerializer.endDocument();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new XmlException(e.getMessage(),
			                       e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new XmlException(e.getMessage(),
			                       e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new XmlException(e.getMessage(),
			                       e);
		}

	}

	public static String write(Element i_oDomElement) throws XmlException {

		StringWriter tStrWriter = new StringWriter();
		write(i_oDomElement,
		      tStrWriter);
		return tStrWriter.toString();

	}

	/**
	 * Writes one node and recurses into element children. CDATA is written as ordinary escaped
	 * text. Node types without a case are dropped. Names are the DOM node names, including any
	 * xmlns attributes.
	 */
	private static void serializeNode(
	        XmlSerializer serializer,
	        String namespace,
	        Node node)
	        throws IllegalArgumentException,
	        IllegalStateException,
	        IOException {

		switch (node.getNodeType()) {
		case Node.CDATA_SECTION_NODE:
			CDATASection cds = (CDATASection) node;
			serializer.text(cds.getData());
			break;
		case Node.COMMENT_NODE:
			Comment com = (Comment) node;
			serializer.comment(com.getData());
			break;
		case Node.ELEMENT_NODE:
			serializer.startTag(namespace,
			                    node.getNodeName());

			if (node.hasAttributes()) {
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Node attribute = attributes.item(i);
					final String attNodeName = attribute.getNodeName();
					final String attnodeValue = attribute.getNodeValue();
					if ((attNodeName != null) && (attnodeValue != null)) {
						serializer.attribute(namespace,
						                     attribute.getNodeName(),
						                     attribute.getNodeValue());
					}
				}
			}

			Node child = node.getFirstChild();

			while (child != null) {
				serializeNode(serializer,
				              namespace,
				              child);
				try {
					child = child.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					child = null;
				}
			}

			serializer.endTag(namespace,
			                  node.getNodeName());
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction) node;
			// The serializer takes the whole instruction as one string, so the target and data are
			// joined with a space.
			serializer.processingInstruction(new StringBuffer().append(pi.getNodeName()).append(" ").append(pi.getData()).toString());
			break;
		case Node.TEXT_NODE:
			Text t = (Text) node;
			serializer.text(t.getNodeValue());
			break;
		}
	}
}
