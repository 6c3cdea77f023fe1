/*
 * Fills a CMSObj's properties from XML as a SAX parser walks it. An element named WCMOBJ or the
 * object's table name, compared upper-cased, opens the object; a PROPERTIES element inside it
 * turns on text capture. Each child of PROPERTIES then has its collected text stored as the
 * property named by its upper-cased tag. The three callbacks share the two flags and the text
 * buffer, so they depend on the parser's start, characters, end order.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WCMHandler extends DefaultHandler{
	private static Logger s_logger = Logger.getLogger(WCMHandler.class);
	
	private CMSObj m_oWCMObj;
	private StringBuffer m_sbValue;
	private boolean m_bParseObjProp;
	private String m_sWCMObjTagName = "WCMOBJ";
	private boolean m_bParasingObj = false;

	public WCMHandler(CMSObj wcmObj) {
		m_oWCMObj = wcmObj;
		m_bParseObjProp = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String sObjTagName = qName.toUpperCase();
		// Only the qualified name is compared; the namespace URI and local name are ignored.
		if (sObjTagName.equals(m_sWCMObjTagName) || sObjTagName.equals(m_oWCMObj.getDbTableName())) {
			m_bParasingObj = true;
			return;
		} 
		
		if (m_bParasingObj && sObjTagName.equals("PROPERTIES")) {
			m_bParseObjProp = true;
			m_sbValue = new StringBuffer();
			return;
		}		
		// Each property element starts with an empty buffer, so whitespace between sibling tags is
		// dropped.
		if (m_bParseObjProp && m_sbValue != null) {
			m_sbValue.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may deliver one element's text in several chunks, so the text is appended
		// rather than replaced.
		if (m_bParseObjProp && m_sbValue != null)
			m_sbValue.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String sObjTagName = qName.toUpperCase();
		// PROPERTIES is checked before the object tags, so closing it only stops capture.
		if (sObjTagName.equals("PROPERTIES")) {
			m_bParseObjProp = false;
			return;
		}
		if (sObjTagName.equals(m_sWCMObjTagName) || sObjTagName.equals(m_oWCMObj.getDbTableName())) {
			m_bParasingObj = false;
		} else if (m_bParseObjProp) {
			try {
				String sValue = m_sbValue.toString();
				// RIGHTVALUE text is passed through CMyBitsValue, and its value is stored instead
				// of the raw string.
				if (sObjTagName.equalsIgnoreCase("RIGHTVALUE")) {	
					CMyBitsValue cMyBitsValue = new CMyBitsValue(sValue);						
					m_oWCMObj.setProperty(sObjTagName, cMyBitsValue.getValue());						
				} else
					m_oWCMObj.setPropertyWithString(sObjTagName, checkPropertyValue(sValue));					
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(WCMHandler.class, "WCMHandler.label1", "\u8bbe\u7f6e[") 
						+ sObjTagName.toUpperCase() + I18NMessage.get(WCMHandler.class, "WCMHandler.label2", "]\u5c5e\u6027\u5931\u8d25\uff01"), e);
				// Rethrowing as SAXException aborts the parse, so one property that cannot be set
				// stops the whole load.
				throw new SAXException(I18NMessage.get(WCMHandler.class, "WCMHandler.label1", "\u8bbe\u7f6e[")
						+ sObjTagName.toUpperCase() + I18NMessage.get(WCMHandler.class, "WCMHandler.label2", "]\u5c5e\u6027\u5931\u8d25\uff01"), e);
			} finally {
				// Cleared even on failure so the next property does not inherit this text.
				m_sbValue.delete(0, m_sbValue.length());
			}
		}
	}

	public CMSObj getWCMObj() {
		return m_oWCMObj;
	}

	// values wrapped in backticks are CDATA-encoded
	private String checkPropertyValue(String value){
		if(value==null) return value;
		if(value.length()<1)return value;
		// The backticks are stripped before decoding, e.g. a value written as `abc` passes abc to
		// decodeForCDATA.
		if(value.charAt(0) == '`' && value.charAt(value.length()-1) == '`'){
			return CMyString.decodeForCDATA(value.substring(1,value.length()-1));
		}
		return value;
	}
}
