package com.calbedor.infra.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes persistent objects as XML in the form the XML-to-object converters read back: an element
 * per object (named by getElementTag, the table name by default) holding a PROPERTIES element with
 * one element per property (upper-case name, value as text), followed by the child elements the
 * subclass adds in getChildElement. A list is an element (table name + "S") of such elements.
 */
public abstract class BaseObjToXmlConverter {
	/**
	 * BaseObjsHandler upper-cases element names, so it finds this tag whatever its case.
	 */
	public static final String TAG_PROPERTIES = "PROPERTIES";

	private String m_sXmlEncoding = "UTF-8";

	/**
	 * Elements the subclass adds under an object's element (attachments, children...); null for
	 * none.
	 */
	protected abstract Element[] getChildElement(BaseObj obj) throws WCMException;

	/** The properties written when the caller names none; null writes all of them. */
	protected String getFieldList(BaseObj obj) {
		// A subclass may narrow the default, e.g. "DOCID,DOCTITLE".
		return null;
	}

	public String getElementTag(BaseObj obj) {
		return obj.getDbTableName();
	}

	public String getElementTag(BaseObjs objs) {
		// For example, table WCMDOCUMENT gives the list element WCMDOCUMENTS.
		return objs.getDbTableName() + "S";
	}

	public Element toXmlElement(BaseObj obj) throws WCMException {
		return toXmlElement(obj, getFieldList(obj));
	}

	/**
	 * The element of one object with the listed properties (comma-separated, case ignored; null
	 * for all).
	 */
	protected Element toXmlElement(BaseObj obj, String theProperties) throws WCMException {
		Element element = DocumentHelper.createElement(getElementTag(obj));
		Element properties = element.addElement(TAG_PROPERTIES);
		List names = getPropertyNames(obj, theProperties);
		for (int i = 0; i < names.size(); i++) {
			String sName = (String) names.get(i);
			addProperty(properties, obj, sName, obj.getProperty(sName));
		}
		// Child elements come after PROPERTIES. A null array or null entries add nothing.
		Element[] children = getChildElement(obj);
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] != null)
				element.add(children[i]);
		}
		return element;
	}

	/** The element of a list of objects, each with the listed properties. */
	public Element toXmlElement(BaseObjs objs, String theProperties) throws WCMException {
		Element element = DocumentHelper.createElement(getElementTag(objs));
		// Null entries of the list are skipped.
		for (int i = 0; i < objs.size(); i++) {
			BaseObj obj = objs.getAt(i);
			if (obj != null)
				element.add(toXmlElement(obj, theProperties));
		}
		return element;
	}

	/**
	 * The element of a java.util.List of objects (non-BaseObj entries skipped), named like a
	 * BaseObjs element after the first object's table (table name + "S"); null for an empty list.
	 */
	public Element toXmlElement(List objs, String theProperties) throws WCMException {
		if (objs == null)
			return null;
		// Created at the first BaseObj, so a list holding none gives null, as a null list does.
		// The name uses getElementTag(BaseObj) + "S", not getElementTag(BaseObjs).
		Element element = null;
		for (int i = 0; i < objs.size(); i++) {
			Object obj = objs.get(i);
			if (!(obj instanceof BaseObj))
				continue;
			if (element == null)
				element = DocumentHelper.createElement(getElementTag((BaseObj) obj) + "S");
			element.add(toXmlElement((BaseObj) obj, theProperties));
		}
		return element;
	}

	/** The XML text of an object (BaseObj) or a list (BaseObjs). */
	public String toXMLString(Object _obj) throws WCMException {
		// Anything other than a BaseObj or BaseObjs throws WCMException 10.
		return toElement(_obj).asXML();
	}

	/** Writes the XML document of an object (BaseObj) or a list (BaseObjs) to the file. */
	public void toXMLFile(Object _obj, String sFileName) throws WCMException {
		// The overload is chosen by the argument's static type; only an Object-typed argument
		// comes here.
		writeXMLFile(toElement(_obj), sFileName, null);
	}

	/** Writes the XML document of a list to the file (in the encoding set by setXmlEncoding, UTF-8 by default). */
	public void toXMLFile(BaseObjs objs, String sFileName) throws WCMException {
		writeXMLFile(toXmlElement(objs, null), sFileName, null);
	}

	/** Writes the XML document of one object to the file. */
	public void toXMLFile(BaseObj obj, String sFileName) throws WCMException {
		writeXMLFile(toXmlElement(obj), sFileName, null);
	}

	/**
	 * Writes the XML document of a list to the file in the given encoding (null: the one set by
	 * setXmlEncoding), each object with the listed properties (comma-separated; null for all).
	 */
	public void toXMLFile(BaseObjs objs, String sFileName, String sEncoding, String theProperties)
			throws WCMException {
		writeXMLFile(toXmlElement(objs, theProperties), sFileName, sEncoding);
	}

	/** The encoding of the XML files written (declaration and bytes). */
	public void setXmlEncoding(String _sXmlEncoding) {
		// Null or empty resets the encoding to UTF-8.
		m_sXmlEncoding = CMyString.isEmpty(_sXmlEncoding) ? "UTF-8" : _sXmlEncoding;
	}

	public String getXmlEncoding() {
		return m_sXmlEncoding;
	}

	/** Adds the elements (null ones skipped) under the parent element. */
	public void addChildElements(Element _parent, Element[] _children) {
		for (int i = 0; _parent != null && _children != null && i < _children.length; i++) {
			if (_children[i] == null)
				continue;
			// dom4j refuses a node that already has a parent or document, so it is detached first.
			// This moves the element out of its old place.
			if (_children[i].getParent() != null || _children[i].getDocument() != null)
				_children[i].detach();
			_parent.add(_children[i]);
		}
	}

	private void writeXMLFile(Element _root, String sFileName, String sEncoding) throws WCMException {
		// The same encoding is declared in the XML header and used for the bytes, so the two
		// always agree.
		String sXmlEncoding = CMyString.isEmpty(sEncoding) ? m_sXmlEncoding : sEncoding;
		Document doc = DocumentHelper.createDocument(_root);
		doc.setXMLEncoding(sXmlEncoding);
		try {
			CMyFile.writeFile(sFileName, doc.asXML(), sXmlEncoding);
		} catch (CMyException e) {
			throw new WCMException(e.getErrNo(), e.getMessage(), e);
		}
	}

	private Element toElement(Object _obj) throws WCMException {
		if (_obj instanceof BaseObjs)
			return toXmlElement((BaseObjs) _obj, null);
		if (_obj instanceof BaseObj)
			return toXmlElement((BaseObj) _obj);
		throw new WCMException(10, "Not a persistent object: " + _obj);
	}

	/** Writes one property; subclasses may write some properties otherwise. */
	protected void addProperty(Element properties, BaseObj obj, String sName, Object value) throws WCMException {
		// Names are upper-cased, as BaseObjsHandler matches them.
		properties.addElement(sName.toUpperCase()).setText(valueToString(value));
	}

	protected static String valueToString(Object value) {
		// Null and NullValue both become empty text, the same as an empty string.
		if (value == null || value instanceof NullValue)
			return "";
		// CDBText is written as its text, not as its toString().
		if (value instanceof com.calbedor.infra.util.database.CDBText)
			return CMyString.showNull(((com.calbedor.infra.util.database.CDBText) value).getText());
		return value.toString();
	}

	private static List getPropertyNames(BaseObj obj, String theProperties) {
		List names = new ArrayList();
		// With no list, all properties are written, sorted by name so element order does not
		// depend on the map's order.
		if (theProperties == null || theProperties.trim().length() == 0) {
			names.addAll(obj.getAllProperty().keySet());
			Collections.sort(names);
			return names;
		}
		String[] fields = CMyString.split(theProperties, ",");
		for (int i = 0; i < fields.length; i++) {
			// Listed names are trimmed and upper-cased, and empty entries are dropped; order and
			// duplicates are kept. For example, " docid, ,title" gives [DOCID, TITLE].
			String sName = fields[i].trim().toUpperCase();
			if (sName.length() > 0)
				names.add(sName);
		}
		return names;
	}
}
