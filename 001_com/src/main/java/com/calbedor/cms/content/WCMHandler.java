/*
 * SAX handler that fills a CMSObj's properties from XML. An element named WCMOBJ, or named after
 * the object's table, opens the object scope. Inside that scope, PROPERTIES starts collecting
 * text, and the end of each child element stores the collected text as the property named by the
 * upper-cased tag, then clears the buffer. RIGHTVALUE is converted through CMyBitsValue; other
 * values go through checkPropertyValue.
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
 * Faceless表单文件处理器
 * 
 */
public class WCMHandler extends DefaultHandler {
	private static Logger s_logger = Logger
			.getLogger(WCMHandler.class);
	private CMSObj m_oWCMObj;
	private StringBuffer m_sbValue;
	private boolean m_bParseObjProp;
	private String m_sWCMObjTagName= "WCMOBJ";
	private boolean m_bParasingObj=false;
	
	public WCMHandler(CMSObj _obj) {
		m_oWCMObj = _obj;
		m_bParseObjProp = false;
	}

	/**
	 * XML解析方法重载
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Tags are compared after upper-casing, so a table name matches only if getDbTableName
		// returns upper case.
		qName = qName.toUpperCase();
		if(qName.equals(m_sWCMObjTagName) ||qName.equals(m_oWCMObj.getDbTableName())){
			m_bParasingObj = true;
			return;
		}
		
		if(!m_bParasingObj)
			return;
		if (qName.equals("PROPERTIES")) {//属性
			m_bParseObjProp = true;
			// A fresh buffer for each PROPERTIES block; endElement relies on it being non-null
			// while m_bParseObjProp is set.
			m_sbValue = new StringBuffer();
		} else {
			return;
		}
	}

	/**
	 * 读取XML标记中的文件内容
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (m_bParseObjProp) {
			if (m_sbValue != null)
				m_sbValue.append(ch, start, length);
		}
	}

	/**
	 * 读取XML标记尾部
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		qName = qName.toUpperCase();
		// Checked first, so closing PROPERTIES stops collection before any property assignment.
		if (qName.equals("PROPERTIES")) {
			m_bParseObjProp = false;
			return;
		}
		
		if(qName.equals(m_sWCMObjTagName) ||qName.equals(m_oWCMObj.getDbTableName())){
			m_bParasingObj = false;
			return;
		}
		
		if (m_bParseObjProp) {
			try {
				// The text collected since the previous property ended becomes this property's
				// value.
				String sValue = m_sbValue.toString();
				if(qName.equalsIgnoreCase("RIGHTVALUE")){//处理RightValue属性：保存与数据保存时雷同，在读取时要相应的进行处理。因为在进行保存时对rightValue使用了BitsValue来进行可读性的处理
					CMyBitsValue aValue = new CMyBitsValue(sValue);
					m_oWCMObj.setProperty(qName, aValue.getValue());
				}else{
					m_oWCMObj.setPropertyWithString(qName,checkPropertyValue(sValue));
				}
				
			} catch (Exception e) {
				s_logger.error(I18NMessage.get(WCMHandler.class,"WCMHandler.label1","设置[")+qName.toUpperCase()+ I18NMessage.get(WCMHandler.class,"WCMHandler.label2","]属性失败！"), e);
				throw new SAXException( I18NMessage.get(WCMHandler.class,"WCMHandler.label1","设置[")+qName.toUpperCase()+ I18NMessage.get(WCMHandler.class,"WCMHandler.label2","]属性失败！"),e);
			}finally{
				// Runs even when setting fails, so the next property starts from an empty buffer.
				m_sbValue.delete(0, m_sbValue.length());
			}
		} else {
			return;
		}
	}

	/**
	 * 获取表单对象
	 * 
	 * @return 表单对象
	 */
	public CMSObj getWCMObj() {
		return m_oWCMObj;
	}
	
	/**
	 * 以反引号包围的值按CDATA编码解码
	 */
	private String checkPropertyValue(String _sValue){
		if(_sValue == null )
			return _sValue;
		
		if(_sValue.length() < 1)
			return _sValue;
		
		// Example: "`a&b`" is stripped to "a&b" and passed to CMyString.decodeForCDATA; values
		// without backticks at both ends are returned unchanged.
		if(_sValue.charAt(0) == '`' && 
				_sValue.charAt(_sValue.length() - 1) == '`'){
			return CMyString.decodeForCDATA(_sValue.substring(1,_sValue.length()-1));
		}
		
		return _sValue;
	}
	

}
