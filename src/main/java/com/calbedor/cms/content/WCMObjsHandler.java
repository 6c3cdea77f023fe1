/*
 * Builds a list of CMSObj copies from import XML that holds several objects. Each start of an
 * element named WCMOBJ, a custom tag or the template's table name clones the template as the
 * current object. A PROPERTIES element inside it opens a text buffer, and each child end tag
 * within it sets a property on the current object. The object's end tag appends that object to the
 * list returned by getWCMObjList.
 */
package com.calbedor.cms.content;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyBitsValue;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Description: XML解析器,用于根据导入的对象XML解析生成待增加或修改的WCMObj列表。
 * 
 */
public class WCMObjsHandler extends DefaultHandler {
	private CMSObj m_oSrcWCMObj; // 指定当前数据库类

	private StringBuffer m_sbValue; // StringBuffer的目的是为了解析CDATA节点

	private boolean m_bParseObjProp; // 表示是否正在解析属性

	private String m_sWCMObjTagName = "WCMOBJ"; // WCMObj对象节点名称

	private boolean m_bParasingObj = false; // 表示当前对象是否正在被解析

	private CMSObj m_currWCMObj = null; // 当前正在解析的WCMObj

	private ArrayList m_arList = null; // 结果对象列表

	public WCMObjsHandler(CMSObj _obj) {
		m_oSrcWCMObj = _obj;
		m_bParseObjProp = false;
		m_arList = new ArrayList();
	}

	/**
	 * 
	 * @param _obj
	 *            WCMObj对象(CMSObj)
	 * @param _sTagName
	 *            待解析的节点名称
	 *  
	 */
	public WCMObjsHandler(CMSObj _obj, String _sTagName) {
		m_oSrcWCMObj = _obj;
		m_bParseObjProp = false;
		// Element names are upper-cased before comparison, so only an upper-case _sTagName can
		// match.
		m_sWCMObjTagName = _sTagName;
		m_arList = new ArrayList();
	}
	
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
    	qName = qName.toUpperCase();
        if (qName.equals(m_sWCMObjTagName) || qName.equals(m_oSrcWCMObj.getDbTableName())) {
            m_bParasingObj = true;
            // Each object starts as a fresh clone of the template; the template itself is only
            // read here, never changed.
            m_currWCMObj = (CMSObj) m_oSrcWCMObj.clone();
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

    public void endElement(String uri, String localName, String qName) throws SAXException {
    	qName = qName.toUpperCase();
	    if (qName.equals("PROPERTIES")) {
			m_bParseObjProp = false;
			return;
		}
		if (qName.equals(m_sWCMObjTagName) || qName.equals(m_oSrcWCMObj.getDbTableName())) {
			m_bParasingObj = false;
			saveWCMObj(); // 把当前解析成功的WCMObj保存到数组
	        return;
		}
        if (m_bParseObjProp) {
            try {
                // Trimming drops whitespace picked up between child tags and around the text.
                String sValue = m_sbValue.toString().trim();

                // RIGHTVALUE text is run through CMyBitsValue and stored as the string form of its
                // value.
                if (qName.equals("RIGHTVALUE")) {
                    CMyBitsValue currValue = new CMyBitsValue(sValue);
                    currValue.setValue(sValue);
                    sValue = String.valueOf(currValue.getValue());
                }
                m_currWCMObj.setPropertyWithString(qName, sValue);
            } catch (Exception e) {
                // Errors become a SAXException naming the property, which ends the parse. The
                // buffer is still cleared in the finally block.
                throw new SAXException(I18NMessage.get(WCMObjsHandler.class,"WCMObjsHandler.label1","设置[") + qName.toUpperCase()
                        + I18NMessage.get(WCMObjsHandler.class,"WCMObjsHandler.label2","]属性失败！"), e);
            } finally {
                m_sbValue.delete(0, m_sbValue.length());
            }
            return;
        }
    }

    private void saveWCMObj() {
        m_arList.add(m_currWCMObj);
    }

    public List getWCMObjList() {
        return m_arList;
    }
}
