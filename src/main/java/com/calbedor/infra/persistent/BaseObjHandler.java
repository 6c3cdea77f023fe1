package com.calbedor.infra.persistent;

import com.calbedor.infra.I18NMessage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DCIA用于解析XML文档的SAX2.0 Handler
 * 用于对象克隆的序列化与反序列化
 * 
 */
public class BaseObjHandler extends DefaultHandler 
{
	/**
	 * 保存解析得到的Temp DCIA
	 */
	private BaseObj m_oWCMObj = null;
	/**
	 * 累积的属性值
	 */
	private StringBuffer m_sbValue = null;
	/**
	 * 是否正在解析Properties节点
	 */
	private boolean m_bParseObjProp = false;
	private String m_sWCMObjTagName	 = "WCMOBJ";
	private boolean m_bParasingObj = false;
	
	/**
	 * 基本构造函数
	 */
	public BaseObjHandler(BaseObj _obj) {
		super();
		m_oWCMObj = _obj;
		m_bParseObjProp = false;
	}
	
	//---SAX2----Processing Event---------------------------------------
	/**
	 * 该方法在元素开始时调用，这里只需要知道元素的类型就可以了。
	 * 元素的直接内容将作为该当前对象的属性值.
	 * @param uri 名字空间的URI
	 * @param localName 去除前缀的元素名字
	 * @param qName 元素名字(可能含有修饰前缀的名字)
	 * @param attributes 元素的属性列表
	 */
	public void startElement(java.lang.String uri,
							 java.lang.String localName,
							 java.lang.String qName,
							 Attributes attributes)	{
		//以大写为基准
		qName = qName.toUpperCase();
		
		// Tags are matched in upper case, so the object tag may be WCMOBJ or the table name of the
		// object, in any case.
		if (qName.equals(m_sWCMObjTagName) 
			|| qName.equals(m_oWCMObj.getDbTableName())){			
			m_bParasingObj	 = true;
		} else if(m_bParasingObj && qName.equals("PROPERTIES")){
			m_bParseObjProp = true;
			m_sbValue = new StringBuffer();
		}
		return;
	}
	/** 
	 * 该方法用于处理字符数据
	 * @param ch 接受使用的字符
	 * @param start 可以使用字符数据的开点
	 * @param length 可以使用的字符数
	 */
	public void characters(char[] ch, int start, int length){		
		//如果正在解析Properties节点，则累积字符串作为对象的属性值
		if(m_bParseObjProp && m_sbValue != null) {
			// Text of every field inside PROPERTIES is gathered into one buffer, cleared after
			// each field ends.
			m_sbValue.append(ch, start, length);
		}
	}
	/**
	 * 该方法用于处理元素的结束标记
	 * 处理WCMObj或Properties元素
	 * @param uri 名字空间的URI
	 * @param localName 去除前缀的元素名字
	 * @param qName 元素名字(可能含有修饰前缀的名字)
	 * @exception SAXException 该方法可能抛出的异常
	 */
	public void endElement(java.lang.String uri,
						   java.lang.String localName,
						   java.lang.String qName)
						   throws SAXException	{
		//以大写为准
		qName = qName.toUpperCase();
		
		if(qName.equals("PROPERTIES")){
			m_bParseObjProp = false;
			return;
		}
		if (qName.equals(m_sWCMObjTagName) 
			|| qName.equals(m_oWCMObj.getDbTableName())){
			m_bParasingObj	 = false;
			return;
		}
		
		//处理Properties子节点	
		if(m_bParseObjProp) {
			try	{
				// Each field's value is its text trimmed, set under the upper-cased tag name; any
				// failure aborts parsing as a SAXException.
				m_oWCMObj.setPropertyWithString(qName, m_sbValue.toString().trim());
			} catch(Exception e){
				throw new SAXException(I18NMessage.get(BaseObjHandler.class,"BaseObjHandler.label1","设置[")+qName.toUpperCase()+ I18NMessage.get(BaseObjHandler.class,"BaseObjHandler.label2","]属性失败！"),e);
			}finally{
				// Clearing in finally keeps the text of one field from leaking into the next, even
				// after a failure.
				m_sbValue.delete(0,m_sbValue.length());
			}
		}
		return;
	}
	
	/**
	 * 返回生成的WCMObj,该方法应该在XML文档解析完成后调用。
	 * @return 生成的WCMObj
	 */
	public BaseObj getWCMObj(){
		return m_oWCMObj;
	}
}
