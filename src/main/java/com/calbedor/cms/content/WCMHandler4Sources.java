/*
 * Fills one existing CMSObj from the SAX events of its import XML. Parsing turns on at an element
 * named WCMOBJ or the object's table name, compared after upper-casing. A PROPERTIES element
 * inside it opens a text buffer, and the end tag of each child of PROPERTIES writes the collected
 * text as a property named after that child. A SITEID child is kept aside for getSiteIds instead
 * of being set on the object.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Description: XML解析器,用于根据导入的对象XML解析生成待增加或修改的WCMObj。
 * 
 */
public class WCMHandler4Sources extends DefaultHandler {
	private static Logger s_logger = Logger.getLogger(WCMHandler4Sources.class);

	private CMSObj m_oWCMObj; // 指定当前数据库类

	private StringBuffer m_sbValue; // StringBuffer的目的是为了解析CDATA节点

	private boolean m_bParseObjProp; // 表示是否正在解析属性

	private String m_sWCMObjTagName = "WCMOBJ"; // WCMObj对象节点名称

	private boolean m_bParasingObj = false; // 表示当前对象是否正在被解析

	// 解析站点XML需要跟新的，站点关联属性
	private String sSiteIds = null;

	public WCMHandler4Sources(CMSObj _obj) {
		m_oWCMObj = _obj;
		m_bParseObjProp = false;
	}
	
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
    	qName = qName.toUpperCase();
        if (qName.equals(m_sWCMObjTagName) || qName.equals(m_oWCMObj.getDbTableName())) {
            m_bParasingObj = true;
            return;
        }
        if (m_bParasingObj && qName.equals("PROPERTIES")) {
            m_bParseObjProp = true;
            m_sbValue = new StringBuffer();
            return;
        }
    }

    public void characters(char[] ch, int start, int length) {
        if (m_bParseObjProp && m_sbValue != null) {
            m_sbValue.append(ch, start, length);
       }
    }

    /**
     * The checks run in this order, so PROPERTIES and the object tag only toggle flags, and every
     * other end tag met while the properties flag is on is taken as one property.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	qName = qName.toUpperCase();
		if (qName.equals("PROPERTIES")) {
			m_bParseObjProp = false;
			return;
		}
		if (qName.equals(m_sWCMObjTagName) || qName.equals(m_oWCMObj.getDbTableName())) {
			m_bParasingObj = false;
			return;
		}
        if (m_bParseObjProp) {
            try {
                String sValue = m_sbValue.toString();
                if (qName.equalsIgnoreCase("RIGHTVALUE")) {
					// RIGHTVALUE text is read through CMyBitsValue and stored as its value with
					// setProperty, not as a string.
					CMyBitsValue aValue = new CMyBitsValue(sValue);
					m_oWCMObj.setProperty(qName, aValue.getValue());
				} else if (qName.equalsIgnoreCase("SITEID")) {
					// 特殊处理 , 站点ID
					sSiteIds = sValue;
				} else {
					m_oWCMObj.setPropertyWithString(qName, checkPropertyValue(sValue));
				}
                
            } catch (Exception e) {
                s_logger.error(I18NMessage.get(WCMHandler4Sources.class,"WCMHandler.label1","设置[") + qName.toUpperCase() + I18NMessage.get(WCMHandler4Sources.class,"WCMHandler.label2","]属性失败！"), e);
                throw new SAXException(I18NMessage.get(WCMHandler4Sources.class,"WCMHandler.label1","设置[") + qName.toUpperCase() + I18NMessage.get(WCMHandler4Sources.class,"WCMHandler.label2","]属性失败！"), e);
            } finally {
                // Clearing the buffer here, on success or failure, keeps one property's text out
                // of the next one. Text between child tags is still appended and is not trimmed in
                // this handler.
                m_sbValue.delete(0, m_sbValue.length());
            }
            return;
        }
    }
    
    public CMSObj getWCMObj() {
        return m_oWCMObj;
    }
    
	public String getSiteIds() {
		return sSiteIds;
	}
    
    /**
     * A value wrapped in backticks, such as `abc`, has them stripped and the inner text abc passed
     * through CMyString.decodeForCDATA; null, empty and other values come back unchanged.
     */
    private String checkPropertyValue(String _sValue) {
        if (_sValue == null)
            return _sValue;
        if (_sValue.length() < 1)
            return _sValue;
        if (_sValue.charAt(0) == '`' && _sValue.charAt(_sValue.length() - 1) == '`')
            return CMyString.decodeForCDATA(_sValue.substring(1, _sValue.length() - 1));
        return _sValue;
    }
}
