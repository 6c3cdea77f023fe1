/*
 * Converts CMS object properties to dom4j child elements and back. parseCMSObjToElement writes one
 * child per non-null property, and each child carries a TYPE attribute holding the value's class
 * name. parseElementToCMSObj reads those children back and uses TYPE to choose how each text is
 * converted before it is set on the object. parseNULLObjPropertyToElement adds one Integer-typed
 * "0" element, which the reading side restores like any other Integer field.
 */
package com.calbedor.components.wcm.version.parser;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.version.ObjectVersionMgr;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.database.CDBText;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 对象Element版本解析器
 * 完成CMS对象与Element表示的相互转换
 */
public class ObjectForElementConverter {
	private static Logger s_logger = Logger.getLogger(ObjectForElementConverter.class.getName());
	
	/**
	 * Case-insensitive, dot-matches-newline pattern that matches any value containing "<![CDATA["
	 * or "]]>". Such values cannot be wrapped in a CDATA section, so they are written as escaped
	 * text instead.
	 */
	private static final String PATTERN_CDATA = "(?ism).*<!\\[CDATA\\[.*|.*\\]\\]>.*";  //含有特殊字符的表达式
	
	public ObjectForElementConverter() {
		
	}
	
	/**
	 * 按照CMSObj实例的字段拼装xml字符串
	 * 
	 * @param _rootElement
	 * @param _CMSObj
	 * @param _sExcludeFields
	 */
	public static void parseCMSObjToElement(Element _rootElement, CMSObj _CMSObj, String[] _sExcludeFields) throws WCMException{
		// Names in _sExcludeFields are trimmed and upper-cased before removal, so " docId "
		// removes the key "DOCID" but not a key stored as "docId".
		Hashtable m_hProperties = _CMSObj.getAllProperty();
		// 去除不需要解析的字段(一般为主键和一些自动生成的字段)
		if(_sExcludeFields != null)
		{
			for (int i=0; i<_sExcludeFields.length; i++) {
				if(_sExcludeFields[i]!=null)
					m_hProperties.remove(_sExcludeFields[i].trim().toUpperCase());
			}
		}
		Enumeration enKeys = m_hProperties.keys();
		String sKey = null;
		Object objValue = null;
		while(enKeys.hasMoreElements())
		{
			sKey = (String) enKeys.nextElement();
			// Values that are null or NullValue get no element at all, so on restore that field
			// keeps whatever the fresh object holds.
			objValue = m_hProperties.get(sKey);
			// 仅仅记录非null的数据
			if(objValue != null && !(objValue instanceof NullValue))
				parseObjPropertyToElement(sKey, objValue, _rootElement);
		}
	}
	
	/**
	 * 当回收功能中的对象为NullValue时的类型
	 * 
	 * @param _rootElement
	 * @param _sIDFieldName
	 */
	public static void parseNULLObjPropertyToElement(Element _rootElement, String _sIDFieldName)
	{		
		// The element is named after the id field and holds "0" typed as Integer, so
		// parseElementToObjProperty restores it into that field through Integer.parseInt.
		Element eleItem = _rootElement.addElement(_sIDFieldName);
		eleItem.setText("0");
		eleItem.addAttribute("TYPE",Integer.class.getName());
	}
	
	/**
	 * 解析成操作的xml
	 * 
	 * @param _sKey
	 * @param _objValue
	 */
	private static void parseObjPropertyToElement(String _sKey, Object _objValue, Element _rootElement)
	{
		Element eleItem = null;
		// 普通的字段
		if(_objValue instanceof String)
		{
			String strValue = (String)_objValue;
			//解析字符串字段
			eleItem = _rootElement.addElement(_sKey);
			// A string containing a CDATA delimiter goes through setText, which escapes markup;
			// any other string is wrapped in a CDATA section.
			if(strValue.matches(PATTERN_CDATA))
				//含有特殊字符的表达式使用setText方法
				eleItem.setText(strValue);
			else
				// 使用addCDATA方法专门保存含有特殊字符的正常表达式
				eleItem.addCDATA(strValue);

			// 记录类型，以用于解析
			eleItem.addAttribute("TYPE",_objValue.getClass().getName());
		}
		else if(_objValue instanceof CDBText)
		{
			// 如果为字符串大字段，若字符串的有效值为为null，则忽略该字段
			String textValue = ((CDBText) _objValue).getText();
			if(textValue == null)
				return;
			
			// 解析CDBText字段
			eleItem = _rootElement.addElement(_sKey);

			if(textValue.matches(PATTERN_CDATA))
				//含有特殊字符的表达式使用setText方法
				eleItem.setText(textValue);
			else
				// 使用addCDATA方法专门保存含有特殊字符的正常表达式
				eleItem.addCDATA(textValue);

			// 记录类型，以用于解析
			eleItem.addAttribute("TYPE",_objValue.getClass().getName());
		}
		else if(_objValue instanceof CMyDateTime)
		{
			// 如果为时间对象，判断日期是否为空，若为空则忽略该字段。
			CMyDateTime dtTemp = (CMyDateTime)_objValue;
			// A null date is skipped; otherwise its toString form is written, and
			// setDateTimeWithString must be able to parse it back on restore.
			if(!dtTemp.isNull())
			{
				eleItem = _rootElement.addElement(_sKey);
				eleItem.setText(dtTemp.toString()); //时间以跨库的toString输出
				eleItem.addAttribute("TYPE",_objValue.getClass().getName());
			}
		}
		else // 除以上三种之外的字段不需要特殊处理,全部使用toString方式输出即可
		{
			// Long, Integer and every other type are written with toString; on restore only the
			// five named types get typed conversion, and the rest are set back as strings.
			eleItem = _rootElement.addElement(_sKey);
			eleItem.setText(_objValue.toString());
			eleItem.addAttribute("TYPE",_objValue.getClass().getName());	
		}
	}

	/**
	 * 将Element的子节点填充到对应的CMSObj的实例字段
	 * 
	 * @param _oEleItem 包含CMSObj所有字段的Element
	 * @param _CMSObj 待填充的CMSObj
	 * @throws WCMException
	 */
	public static void parseElementToCMSObj(Element _oEleItem,CMSObj _CMSObj) throws WCMException{
		// TYPE must name exactly the target's runtime class; a subclass or superclass name fails
		// with error code 2 before any field is set.
		if(!_oEleItem.attributeValue("TYPE").equals(_CMSObj.getClass().getName()))
			throw new WCMException(2, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.label10","xml数据与要转换的对象不符"));
		
		//遍历Element下属性，并写入到__CMSObj中
		Iterator it = _oEleItem.elementIterator();
		while(it.hasNext()) {
			Element eleItem = (Element)it.next();

			String sKey=eleItem.getName();
			// RELATION-OBJECTS holds related objects, not fields, so it is skipped here and read
			// by the caller.
			if(!sKey.equals("RELATION-OBJECTS"))
				parseElementToObjProperty(eleItem,_CMSObj);
		}
	}
	
	/**
	 * Element节点的解析
	 */
	private static void parseElementToObjProperty(Element _oEleItem,CMSObj _CMSObj) throws WCMException{
		String sKey=_oEleItem.getName();
		String sType=_oEleItem.attributeValue("TYPE");
		String sValue=_oEleItem.getText();
		boolean bFlag = false;
		
		// TYPE is compared with fully qualified class names, e.g. "java.lang.Long" leads to
		// Long.parseLong of the text; non-numeric text there throws NumberFormatException, not
		// WCMException.
		if (sType.equals(String.class.getName())) {
			// 一般为普通的字符串字段
			if (_CMSObj.setProperty(sKey, sValue)) bFlag = true;
		} else if (sType.equals(CDBText.class.getName())) {
			// 一般为字符串的大字段
			if (_CMSObj.setTextProperty(sKey, sValue)) bFlag = true;
		} else if (sType.equals(CMyDateTime.class.getName())) {
			// 一般为时间型字段
			CMyDateTime dtTemp=new CMyDateTime();
			try {
				dtTemp.setDateTimeWithString(sValue);
			} catch (CMyException e) {
				throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.lable12","版本恢复时对象字段"+sKey+"解析出错"));
			}
			if (_CMSObj.setProperty(sKey, dtTemp)) bFlag = true;
		} else if (sType.equals(Long.class.getName())) {
			// 一般为长整型字段
			if (_CMSObj.setProperty(sKey, Long.parseLong(sValue))) bFlag = true;
		} else if (sType.equals(Integer.class.getName())) {
			// 一般为整型字段
			if (_CMSObj.setProperty(sKey, Integer.parseInt(sValue))) bFlag = true;
		} else {
			// 其它字段
			if (_CMSObj.setProperty(sKey, sValue)) bFlag = true;
		}
		
		// When setProperty or setTextProperty returns false, the result is error 150 naming the
		// field.
		if (!bFlag)
			throw new WCMException(150, I18NMessage.get(ObjectVersionMgr.class,"ObjectVersionMgr.lable12","版本恢复时对象字段"+sKey+"解析出错"));
	}
	
	public User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
}
