/*
 * Serializes a single persistent object or a collection into dom4j XML text. A collection either
 * collapses to a comma-separated id list, or becomes a root named after its class with paging
 * attributes and one child per object on the current page. Each property becomes an upper-cased
 * child element whose content depends on its type. Subclasses register named special properties
 * whose integer ids route the raw value through getSpecialProperty, turning it into attributes or
 * replacement text. Registration runs lazily on the first property lookup.
 */
package com.calbedor.ajaxservice.xmlconvertors;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.util.AttributesString;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.xmlserver.ConvertException;
import com.calbedor.webframework.xmlserver.IXMLConvertor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 将BaseObj或BaseObjs对象转换为XML格式文本串时的基类。
 * 
 * 本类是一个抽象类，不能直接使用。从本类派生的子类应实现以下三个方法：
 * <ul>
 * <li>registerHostSpecialProperties()方法，用于向NamesRegister添加标题话名称，
 * 每个标题化名称应直接打给特定的整数编号。比如：registerHostSpecialProperty
 * ("ChannelId", 1);</li>
 *  
 * <li>getSpecialProperty()方法。用于将特定的标题号转换为特定的名字（Name）和属性值（Value）。
 * 比如：将ChannelID转换为ChannelName和ChannelId等。</li>
 * 
 * <li>getSpecialRootAttributes()方法。用于将特定的BaseObj/BaseObjs转化为Element的特定属性。</li>
 * 
 * <p>比如CPager就是一种特殊的属性，
 */
public abstract class BaseWCMObjectToXML implements IXMLConvertor {
	
	/**
	 * Prefix from the runtime subclass name; it keys every special-property entry and, registered
	 * alone, marks that registration has run.
	 */
	private String m_sPrefix = (getClass().getName() + ".");
	private NamesRegister m_oSpecialPropertiesRegister = new NamesRegister();
	/**
	 * Maps an upper-cased property name to the tag name its element is renamed to when a special
	 * conversion returns a result.
	 */
	private HashMap m_hmNewTagNames = new HashMap(1);
	/**
	 * A subclass can clear this so every property is written even when SelectFields is set.
	 */
	protected boolean m_bToXMLDependsOnSelectFields = true;

	public BaseWCMObjectToXML() {
		
	}
	
	/**
	 * BaseObjs is checked before BaseObj; any other type raises ConvertException naming the class.
	 */
	public String toXmlString(MethodContext mtx, Object object) throws ConvertException {
		if(object instanceof BaseObjs)
			return toXMLString(mtx, (BaseObjs)object);
		else if(object instanceof BaseObj)
			return toXMLString(mtx, (BaseObj)object);
		else
			throw new ConvertException(I18NMessage.get(BaseWCMObjectToXML.class, "BaseWCMObjectToXML.label1","类型[")  
							+ object.getClass().getName() + I18NMessage.get(BaseWCMObjectToXML.class, "BaseWCMObjectToXML.label2","]不匹配！"));
	}

	private String toXMLString(MethodContext mtx, BaseObjs bcs) throws ConvertException {
		// Id-only mode: IdsValueType 0 returns the bare list as HTML, 1 a JSON-style object, and 2
		// or any other value an Ids element. For example, ids 3 and 5 with type 1 give
		// {Ids:"3,5"}.
		if(mtx != null && mtx.getValue("OnlyReturnIds", false)){
			int iIdsType = mtx.getValue("IdsValueType", 0);
			
			switch (iIdsType) {
			case 0:
				mtx.setReturnHTML(true);
				
				return bcs.getIdListAsString(',');
				
			case 1:
				mtx.setReturnJSON(true);
					
				return "{Ids:\"" + bcs.getIdListAsString(',') + "\"}";
				
			case 2:
				return "<Ids>" + bcs.getIdListAsString(',') + "</Ids>";
				
			default:
				return "<Ids>" + bcs.getIdListAsString(',') + "</Ids>";
			}
			
		}else{
			String sTagName = makeTagName(bcs.getClass());
			String my_elementName = makeTagName(bcs.getElementClass());
			// Without a context, CPager gets page size -1 and index 1.
			int iPageSize = -1, iPageIndex = 1;
			if(mtx != null){
				iPageSize = mtx.getPageSize();
				iPageIndex = mtx.getPageIndex();
			}				
			
			CPager oPager = new CPager(iPageSize);
			oPager.setCurrentPageIndex(iPageIndex);
			oPager.setItemCount(bcs.size());
			
			Element rtnXML = DocumentHelper.createElement(sTagName);
			setPageAttributes(oPager, rtnXML);
			setRootAttributes(mtx, bcs, rtnXML);
	
			String[] columns = makeSelectFields(mtx);
			// When the only selected field is the id field, each item is written from the id list
			// alone, without fetching objects.
			if(columns != null && columns.length == 1
					&& columns[0].equalsIgnoreCase(bcs.getIdFieldName())){
				String idFieldName = bcs.getIdFieldName();
				// Pager item indices start at 1, hence i - 1 when reading the list.
				for(int i = oPager.getFirstItemIndex(); i <= oPager.getLastItemIndex(); i++)
					rtnXML.addElement(my_elementName).addElement(idFieldName).addText(String.valueOf(bcs.getIdAt(i - 1)));
			}else{
				// Long text is loaded for list items only when the request sets _loadtext_.
				boolean bLoadDBText = (mtx != null) && mtx.getValue("_loadtext_", false);
				for(int i = oPager.getFirstItemIndex(); i <= oPager.getLastItemIndex(); i++){
					BaseObj bo = bcs.getAt(i - 1);
					// Null entries are skipped, so a page can have fewer children than its index
					// range.
					if(bo == null)
						continue;
					rtnXML.add(makeElementFromBaseObj(mtx, my_elementName, bo, bLoadDBText, columns));
				}
			}		
			return rtnXML.asXML();
		}
	}

	private String[] makeSelectFields(MethodContext mtx) {
		// Null, empty or "*" give null, meaning all properties are written.
		if(mtx == null) return null;
		String[] columns = null;
		String columnStr = mtx.getValue("SelectFields");
		if(columnStr != null
				&& columnStr.length() > 0
				&& !columnStr.equals("*"))
			columns = CMyString.split(columnStr, ",");
		return columns;
	}

	private void setRootAttributes(MethodContext mtx, BaseObjs bcs, Element rtnXML)
		throws ConvertException {
		String[][] specialRootAttrs = getSpecialRootAttributes(mtx, bcs);
		setElementAttributes(rtnXML, specialRootAttrs);
	}
	
	private void setElementAttributes(Element rtnXML, String[][] specialRootAttrs)
		throws ConvertException {
		// Null rows are skipped; a row with fewer than two entries aborts the conversion, and
		// entries past the second are ignored.
		if(specialRootAttrs == null)
			return;
		for(int i = 0; i < specialRootAttrs.length; i++)
			if(specialRootAttrs[i] != null){
				if(specialRootAttrs[i].length < 2)
					throw new ConvertException(I18NMessage.get(BaseWCMObjectToXML.class, "BaseWCMObjectToXML.label3","getSpecialRootAttributes的返回值不符合规范！"));
				rtnXML.addAttribute(specialRootAttrs[i][0], specialRootAttrs[i][1]);
			}
	}
	
	protected abstract String[][] getSpecialElementAttributes(MethodContext mtx, BaseObj bo) throws ConvertException;
	
	protected abstract String[][] getSpecialRootAttributes(MethodContext mctx, BaseObjs bos) throws ConvertException;
	
	protected abstract String[][] getSpecialRootAttributes(MethodContext mctx, BaseObj bo) throws ConvertException;

	private String toXMLString(MethodContext mtx, BaseObj bo) throws ConvertException {
		String[] columns = makeSelectFields(mtx);
		// A single object always gets its full property set including long text, unlike list
		// items.
		Element rootXML = makeElementFromBaseObj(mtx, makeTagName(bo.getClass()), bo, true, columns);
		String[][] specialRootAttrs = getSpecialRootAttributes(mtx, bo);
		setElementAttributes(rootXML, specialRootAttrs);
		return rootXML.asXML();
	}
	
	private void setPageAttributes(CPager oPager, Element e){
		//将分页信息注入到根Element
		e.addAttribute("Num", String.valueOf(oPager.getItemCount()));
		// Only Num is written when the page size is not positive.
		if(oPager.getPageSize() <= 0)
			return;
		e.addAttribute("PageSize", String.valueOf(oPager.getPageSize()));
		e.addAttribute("PageCount", String.valueOf(oPager.getPageCount()));
		e.addAttribute("CurrPageIndex", String.valueOf(oPager.getCurrentPageIndex()));
	}
	
	protected boolean isToHTML(MethodContext mctx, String sPropName){
		if(mctx == null)
			return false;
		
		String sPropNames = mctx.getValue("FieldsToHTML");
		if(sPropNames == null || sPropNames.length() == 0)
			return false;
		
		// Matches whole comma-separated names, ignoring case. For example, FieldsToHTML
		// "DocTitle,Name" with name gives ",DOCTITLE,NAME,", which contains ",NAME,".
		return ("," + sPropNames + ",").toUpperCase().indexOf("," + sPropName.toUpperCase() + ",") >= 0;
	}

	/**
	 * A special-property result shapes the element by its size. One cell replaces the text. One
	 * pair adds an attribute, and the value is still written as text. Any other shape adds every
	 * row as an attribute and leaves the text empty.
	 */
	protected Element makeElementFromBaseObj(MethodContext mtx, String sTagName, BaseObj bo, boolean bLoadDBText, String[] columnArrays) throws ConvertException {
		Hashtable[] hts = getPropertiesArray(bo, bLoadDBText);
		Element rtnXML = DocumentHelper.createElement(sTagName);
		for(int i = 0; i< hts.length; i++){
			Hashtable ht = hts[i];
			if(ht == null)
				continue;
			Object[] propNames = null;
			// Selected fields drive the element list even when the object lacks them, which
			// produces empty elements.
			if(m_bToXMLDependsOnSelectFields 
				&& columnArrays != null && columnArrays.length > 0)
				propNames = columnArrays;
			else
				propNames = ht.keySet().toArray();
			
			for(int j = 0; j < propNames.length; j++){
				String sPropName = ((String)propNames[j]).toUpperCase();
				Element itemXML = rtnXML.addElement(sPropName);
				// Values are looked up by the upper-cased name, so only upper-case keys are found.
				Object oPropVal = ht.get(sPropName);
				// The ATTRIBUTE property is parsed as a name-value list, and each pair becomes an
				// XML attribute.
				if(sPropName.equals("ATTRIBUTE") && oPropVal != null){
					AttributesString oAtts = new AttributesString(oPropVal.toString());
					List keys = oAtts.getNameList();
					int iKeys = keys.size();
					for(int k = 0; k < iKeys; k++){
						String sKey = (String)keys.get(k);
						itemXML.addAttribute(sKey, oAtts.getAttributeValue(sKey));
					}
				}else{
					String sRetVal = null;
					int iPropId = lookupHostSpecialPropertyId(sPropName);
					// -1 means unregistered; ids must be positive because 0 is used by the
					// registration sentinel.
					if(iPropId > 0){
						String[][] newPropVals = getSpecialProperty(mtx, bo, iPropId, oPropVal);
						if(newPropVals != null){
							String newTagName = (String)m_hmNewTagNames.get(sPropName);
							if(newTagName != null)
								itemXML.setName(newTagName);
							if(newPropVals.length == 1 && newPropVals[0].length == 1){
								sRetVal = newPropVals[0][0];
							}else if(newPropVals.length != 1 || newPropVals[0].length != 2){
								for(int k = 0; k < newPropVals.length; k++)
									itemXML.addAttribute(newPropVals[k][0],
										isToHTML(mtx, (newTagName != null ? 
													newTagName : sPropName)
													+ "." + newPropVals[k][0]
												) ? CMyString.transDisplay(newPropVals[k][1],false) 
												: newPropVals[k][1] 
									);
								// Skips the text output, so the element carries only the
								// attributes.
								continue;
							}else{
								itemXML.addAttribute(newPropVals[0][0], 
									isToHTML(mtx, (newTagName != null ? 
										newTagName : sPropName)
										+ "." + newPropVals[0][0]
									) ? CMyString.transDisplay(newPropVals[0][1],false) 
									: newPropVals[0][1] 
								);
							}
						}
					}
					
					// Long-text values and non-empty strings go into CDATA; a one-cell special
					// result replaces the raw value here.
					if(isCData(oPropVal)){
						if(sRetVal == null)
							sRetVal = (oPropVal == null || (oPropVal instanceof NullValue)) ? "": oPropVal.toString();				
						if(sRetVal != null && sRetVal.length() > 0){
							if(isToHTML(mtx, sPropName))
								sRetVal = CMyString.transDisplay(sRetVal,false);
							// Text already holding a CDATA start or end marker cannot be wrapped
							// again, so it is set as escaped text instead.
							if(sRetVal.matches("(?ism).*<!\\[CDATA\\[.*|.*\\]\\]>.*")){
								itemXML.setText(sRetVal);
							}else{
								itemXML.addCDATA(sRetVal);
							}
						}
					}else if(sRetVal != null)
						itemXML.setText(sRetVal);
					else if((oPropVal instanceof CMyDateTime)){
						// A null date leaves the element empty; otherwise the context's
						// DateTimeFormat or the default pattern is applied.
						CMyDateTime dt = (CMyDateTime)oPropVal;
						if(!dt.isNull())
							itemXML.setText(convertDateTimeValueToString(mtx, dt));
					}else{
						// Null and NullValue become empty text, leaving the element without
						// content.
						if(sRetVal == null)
							sRetVal = (oPropVal == null || (oPropVal instanceof NullValue)) ? "": oPropVal.toString();
						if(sRetVal != null && sRetVal.length() > 0)
							itemXML.setText(sRetVal);
					}
				}
			}
			// Per-object attributes are added to the object element once per property table.
			String[][] specialElementAttrs = getSpecialElementAttributes(mtx, bo);
			setElementAttributes(rtnXML, specialElementAttrs);
		}
		return rtnXML;
	}
	
	protected Hashtable[] getPropertiesArray(BaseObj bo, boolean bLoadDBText){
		// bLoadDBText chooses getAllProperty over getProperties; the result is always a single
		// table.
		Hashtable ht = bLoadDBText ? bo.getAllProperty() : bo.getProperties();
		return new Hashtable[] { ht };
	}

	protected String convertDateTimeValueToString(MethodContext mtx, CMyDateTime dtTime) {
		String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		if(mtx != null){
			// A context without DateTimeFormat falls back to the same default pattern.
			dateTimeFormat = mtx.getValue("DateTimeFormat");
			if(dateTimeFormat == null)
				dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		}
		return dtTime.toString(dateTimeFormat);
	}
	
	private boolean isCData(Object value) {
		if(value instanceof CDBText)
			return true;
		if(value instanceof String
			&& ((String)value).length() > 0)
			return true;
		return false;
	}

	/**
	 * Strips the package, e.g. a class ending in .persistent.Appendixes gives Appendixes.
	 */
	private String makeTagName(Class clazz) {
		String className = clazz.getName();
		int idx = className.lastIndexOf('.');
		if(idx >= 0)
			className = className.substring(idx + 1);
		return className;
	}
	
	protected abstract void registerHostSpecialProperties();

	protected abstract String[][] getSpecialProperty(MethodContext mtx, BaseObj bo, int propertyid, Object propertyVal)
		throws ConvertException;
	
	protected void registerHostSpecialProperty(String name, int propertyid){
		registerHostSpecialProperty(name, propertyid, null);
	}
	
	/**
	 * Names are stored upper-cased under the class prefix, so AppFile in AppendixToXML becomes the
	 * prefix plus APPFILE, matching the upper-cased lookup.
	 */
	protected void registerHostSpecialProperty(String name, int propertyid, String newTagName){
		m_oSpecialPropertiesRegister.register(m_sPrefix + name.toUpperCase(), propertyid);
		if(newTagName != null)
			m_hmNewTagNames.put(name.toUpperCase(), newTagName);
	}

	private int lookupHostSpecialPropertyId(String sPropName){
		// The sentinel is registered after the subclass hook inside the lock, and the recheck
		// keeps concurrent first calls from running the hook twice.
		if(!m_oSpecialPropertiesRegister.contains(m_sPrefix)){
			synchronized(m_oSpecialPropertiesRegister){
				if(!m_oSpecialPropertiesRegister.contains(m_sPrefix)){
					registerHostSpecialProperties();
					m_oSpecialPropertiesRegister.register(m_sPrefix, 0);
				}
			}
		}
		return m_oSpecialPropertiesRegister.lookup(m_sPrefix + sPropName.toUpperCase(), -1);
	}

}
