package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML helpers for the payloads exchanged between the central server and the probes. A message is a
 * document whose root carries the message tag and whose first child element holds the attributes.
 */
public class XmlParseUtil
{
	public static Document createNewDocument()
	{
		try
		{
			return XmlUtil.getSafeDocumentBuilder().newDocument();
		}
		catch(Exception e)
		{
			// The checked exception is wrapped so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates an element named tag with the properties as attributes, in the given document (not appended).
	 */
	public static Element createNode(Document doc, Properties props, String tag)
	{
		Element elt = doc.createElement(tag);
		// propertyNames also lists keys that come from the Properties' defaults.
		for(Enumeration en = props.propertyNames(); en.hasMoreElements();)
		{
			String key = (String) en.nextElement();
			elt.setAttribute(key, props.getProperty(key));
		}
		return elt;
	}

	public static Element createNodeFromProperties(Properties props, String tag)
	{
		Document doc = createNewDocument();
		Element elt = createNode(doc, props, tag);
		// The element becomes the new document's root, so each call gives a separate document.
		doc.appendChild(elt);
		return elt;
	}

	/**
	 * Wraps the element as the first child of a new document root that has the element's tag and
	 * attributes, so a receiver may read the root or its first child alike.
	 */
	public static Element createDocElement(Element elt)
	{
		Document doc = createNewDocument();
		Element root = doc.createElement(elt.getTagName());
		NamedNodeMap attrs = elt.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			root.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		// importNode is needed because elt belongs to another document. It copies elt deeply and
		// leaves elt where it was.
		root.appendChild(doc.importNode(elt, true));
		doc.appendChild(root);
		return root;
	}

	public static Element getFirstChild(Element elt)
	{
		// Text and comment nodes, such as whitespace between tags, are skipped.
		for(Node node = elt.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element) node;
			}
		}
		// null when the element has no element child.
		return null;
	}

	/**
	 * The attributes of the element's own tag.
	 */
	public static Properties loadAttributes(Element elt)
	{
		Properties props = new Properties();
		NamedNodeMap attrs = elt.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			props.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return props;
	}

	/**
	 * The attributes of the root's first child element, which carries a message's data.
	 */
	public static Properties getProperties(Element root)
	{
		Element child = getFirstChild(root);
		// A root with no child element gives empty properties, not the root's own attributes.
		return child == null ? new Properties() : loadAttributes(child);
	}

	public static Element getXmlDocument(File file) throws Exception
	{
		return getXmlDocument(file, false);
	}

	public static Element getXmlDocument(File file, boolean validate) throws Exception
	{
		return XmlUtil.getSafeDocumentBuilder().parse(file).getDocumentElement();
	}

	public static String getDTDName(File file) throws Exception
	{
		DocumentType type = XmlUtil.getSafeDocumentBuilder().parse(file).getDoctype();
		// null when the file has no DOCTYPE.
		return type == null ? null : type.getSystemId();
	}

	public static void saveDocument(Document doc, File file, String encoding, String dtdName) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		if(encoding != null)
		{
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		}
		if(dtdName != null)
		{
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdName);
		}
		transformer.transform(new DOMSource(doc), new StreamResult(file));
	}

	public static byte[] getBytes(Element elt) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No encoding is set, so the transformer's default (UTF-8) applies.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(elt), new StreamResult(out));
		return out.toByteArray();
	}
}
