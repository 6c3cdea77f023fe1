package com.calbedor.idm.client.authorization.processor;

import com.calbedor.idm.client.actor.ActorException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the request XML and writes the answer XML of the authorization commands.
 */
class AuthorizationXml {

	private String name;

	private String[] items;

	AuthorizationXml(String data) throws ActorException {
		if (data == null || data.trim().length() == 0) {
			throw new ActorException("authorization request without data");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes the parse fail, so entity declarations in the request data are
			// never processed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DefaultHandler ignores warnings and non-fatal errors; only fatal errors abort the
			// parse.
			builder.setErrorHandler(new DefaultHandler() {
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			Document doc = builder.parse(new InputSource(new StringReader(data)));
			// getElementsByTagName searches the whole document, so name and item count at any
			// depth. Only the first name is used.
			NodeList names = doc.getElementsByTagName("name");
			if (names.getLength() == 0 || names.item(0).getTextContent().trim().length() == 0) {
				throw new ActorException("authorization request without name: " + data);
			}
			name = names.item(0).getTextContent().trim();
			NodeList itemNodes = doc.getElementsByTagName("item");
			List list = new ArrayList();
			for (int i = 0; i < itemNodes.getLength(); i++) {
				// Items are trimmed, and empty items stay as empty strings. No item elements give
				// an empty array.
				list.add(itemNodes.item(i).getTextContent().trim());
			}
			items = (String[]) list.toArray(new String[list.size()]);
		} catch (ActorException e) {
			// Rethrown as is, so the missing-name message is not wrapped as "invalid authorization
			// request".
			throw e;
		} catch (Exception e) {
			throw new ActorException("invalid authorization request: " + data, e);
		}
	}

	String getName() {
		return name;
	}

	String[] getItems() {
		return items;
	}

	static String result(boolean success, String name, String[] items) {
		StringBuffer sb = new StringBuffer(128);
		// The code is 1 for success and 0 for failure.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result code=\"").append(success ? 1 : 0).append("\"><name>")
				.append(escape(name)).append("</name>");
		// A null items array writes no item elements.
		for (int i = 0; items != null && i < items.length; i++) {
			sb.append("<item>").append(escape(items[i])).append("</item>");
		}
		return sb.append("</result>").toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// '&' is replaced first, so the entities made by the later replacements are not escaped
		// twice. For example "<a&b>" becomes "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
