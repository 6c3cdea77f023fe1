package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of an XML list of objects (the counterpart of BaseObjHandler for several objects):
 * every WCMOBJ element, or element named as the object's table, becomes a new object of the
 * given object's class, its PROPERTIES children set as properties.
 */
public class BaseObjsHandler extends DefaultHandler {
	private BaseObj m_oSample;

	private List m_arWCMObjList = new ArrayList();

	private BaseObj m_oCurrObj = null;

	private StringBuffer m_sbValue = null;

	private boolean m_bParseObjProp = false;

	private String m_sWCMObjTagName = "WCMOBJ";

	public BaseObjsHandler(BaseObj _obj) {
		super();
		m_oSample = _obj;
	}

	private boolean isObjTag(String _sName) {
		// Callers pass an upper-cased name, and the table name is upper-cased too, so tag matching
		// ignores case.
		return _sName.equals(m_sWCMObjTagName) || _sName.equals(m_oSample.getDbTableName().toUpperCase());
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		qName = qName.toUpperCase();
		if (isObjTag(qName)) {
			try {
				m_oCurrObj = BaseObj.createNewInstance(m_oSample.getClass());
			} catch (Exception e) {
				throw new SAXException(I18NMessage.get(BaseObjsHandler.class, "BaseObjsHandler.label1", "创建对象失败：")
						+ m_oSample.getClass().getName(), e);
			}
		} else if (m_oCurrObj != null && qName.equals("PROPERTIES")) {
			m_bParseObjProp = true;
			m_sbValue = new StringBuffer();
		}
	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split text into several calls, so text is appended. Text is gathered only inside
		// PROPERTIES.
		if (m_bParseObjProp && m_sbValue != null) {
			m_sbValue.append(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		qName = qName.toUpperCase();
		if (qName.equals("PROPERTIES")) {
			m_bParseObjProp = false;
			return;
		}
		if (isObjTag(qName)) {
			// The object is kept only if it was created at its start tag.
			if (m_oCurrObj != null)
				m_arWCMObjList.add(m_oCurrObj);
			m_oCurrObj = null;
			return;
		}
		// Inside PROPERTIES, every closing element is a property. The whitespace gathered before
		// it is removed by trim.
		if (m_bParseObjProp) {
			try {
				m_oCurrObj.setPropertyWithString(qName, m_sbValue.toString().trim());
			} catch (Exception e) {
				throw new SAXException(I18NMessage.get(BaseObjsHandler.class, "BaseObjsHandler.label2", "设置[") + qName
						+ I18NMessage.get(BaseObjsHandler.class, "BaseObjsHandler.label3", "]属性失败！"), e);
			} finally {
				// Emptied even when setting fails, so the next property starts from no text.
				m_sbValue.delete(0, m_sbValue.length());
			}
		}
	}

	/** The objects read, in document order. */
	public List getWCMObjList() {
		return m_arWCMObjList;
	}
}
