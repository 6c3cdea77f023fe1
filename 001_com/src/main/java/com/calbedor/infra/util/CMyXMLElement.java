/*
 * Holds one node of a tree read from XML: a lowercase name, children kept in the order they were
 * added, and properties stored twice. The properties sit in a map keyed by lowercased name, which
 * makes lookup case-insensitive, and in an ordered list of name/value pairs that keeps names as
 * given. The typed getters all go through getProperty, trim the value and fall back to a caller's
 * default when it is missing or blank.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.CMyParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CMyXMLElement {
    //子节点列表
    private List m_ltChildren = new ArrayList();
    
    //在解析了xml以后，属性名是大写还是小写都可以
    private Map m_hmProperties = new HashMap(); //全部采用小写的方式存储属性名

    /**
     * Every setProperty call appends here, so a name set twice appears twice in this list while
     * the map keeps only the last value.
     */
    private List m_ltProperties= new ArrayList();

    private String m_sName = ""; //全部采用小写的方式存储节点名
    
    private static Logger s_logger = Logger.getLogger(CMyXMLElement.class);

    /**
     * 清空子节点和属性
     */
    public void clear(){
        // The node name is left as it was.
        m_ltChildren.clear();
        m_hmProperties.clear();
        m_ltProperties.clear();
    }

    /**
     * 获取子节点列表
     */
    public List getChildren(){
        return m_ltChildren;
    }

    /**
     * 添加一个子节点
     * 会按照加载顺序进行排列
     *
     * @param _config
     */
	public boolean addChild(CMyXMLElement _config){
		if (_config == null) {
			return false;
		}
		// Adding at index size() appends, keeping children in load order.
		m_ltChildren.add(m_ltChildren.size(), _config);
		return true;
	}
    /*
     * 返回一个属性名称的名字
     */
	public Iterator getPropertyNames(){
		// With no properties this gives null, not an empty iterator, so callers must check; the
		// names it yields are the lowercased map keys.
		if (m_hmProperties!=null && m_hmProperties.size()>0){
			Iterator itNames= m_hmProperties.keySet().iterator();		
			return itNames;
		}	
		return null;  	
	}
    
    /**
     * * 获取属性值
     *
     * 会把获取的属性名转化为小写的形式，然后从Map中获取它的值
     *
     * @param _sPropertyName
     * @return 属性的值
     */
    public String getProperty(String _sPropertyName){
        if (_sPropertyName== null) {
            return null;
        }    	
        // The lookup name is trimmed and lowercased, so " Port " finds a value stored by
        // setProperty("PORT", ...) under "port".
        String sName = _sPropertyName.trim();           
        if (sName.length() == 0) {
            return null;
        }    	
        return (String)m_hmProperties.get(sName.toLowerCase());
    }
    
    /**
     * 获取“trim()了两端空格的”属性名称对应的值，如果属性名称对应的值没有设置，
     * 那么返回null
     *
     * @param _sName 属性名称
     * @return 值。默认trim了两端空格。
     */
    public String getPropertyTrim(String _sName){
        String sValue= getProperty(_sName);
        // A value of only spaces comes back as "", not null.
        return sValue== null ? null : sValue.trim();
    }
    
    /**
     * 获取“trim()了两端空格的”属性名称对应的值，如果属性名称对应的值没有设置，也就是说
     * 在xml的属性中没有设置这个值，那么返回的时候就会返回_sDefault默认值
     *
     * @param _sName 属性名称
     * @param _sDefault 默认值，当trim()了之后为空的时候，会返回该值
     * @return 值。默认trim了两端空格。
     */
    public String getPropertyTrim(String _sName, String _sDefault){
        String sValue= getProperty(_sName);
        // A value that is blank after trimming counts as unset, so "  " returns _sDefault.
        if (sValue!=null && (sValue = sValue.trim()).length() > 0){
            return sValue;
        }
        
        return _sDefault;
    }
    
    public String getRequiredPropertyTrim(String _sName)throws WCMException{
        String sValue= getPropertyTrim(_sName);
        if (sValue==null || sValue.length()==0){
        	// Both a missing and a blank value raise WCMException with code 153.
        	throw new WCMException(153, "Property '" + _sName + "' is required!");
        }
        return sValue;
    }

    /**
     * * 设置属性_sPropertyName的值为_sValue
     * 会把获取的属性名转化为小写的形式，然后更新它的值。
     * 属性列表中按照原始的形式进行存储
     *
     * @param _sPropertyName
     * @param _sValue
     * @return 设置属性值成功，则返回true；否则为false 
     */
    public boolean setProperty(String _sPropertyName, String _sValue){        
        // A null value stores nothing and returns false; the name must not be null, since
        // toLowerCase is called on it.
        if (_sValue == null) {
            return false;
        }    	    	
    	m_hmProperties.put(_sPropertyName.toLowerCase(), _sValue);
       	addToPropertyList(_sPropertyName,_sValue);
       	return true;
    }
    
    private void addToPropertyList(String _sPropertyName, String _sValue){
        CMyParameter aParam= new CMyParameter(_sPropertyName, _sValue);
    	m_ltProperties.add(aParam);
    }

    /**
     * 获取本节点名称
     * 全部采用小写的方式存储节点名
     */
    public String getName(){
        return m_sName;
    }
    
    /**
     * * 设置节点名
     * 在设置节点名称之前，对_sName进行trim()操作
     * 全部采用小写的方式存储节点名
     *
     * @param _sName
     * @return 是否设置成功
     */
    public boolean setName(String _sName){   	
        // A null or blank name returns false and keeps the current name.
        if (_sName == null || (_sName = _sName.trim()).length() == 0) {
            return false;
        }
        m_sName = _sName.toLowerCase();
        return true;
    }
    
    /**
     * 设置属性，減少多余的编程
     * @param _properties
     * @return 总是返回false
     */
    public boolean setProperties(HashMap _properties){
    	if(_properties!=null && _properties.size()>0){
    		Iterator itKeys = _properties.keySet().iterator();
    		String sKey = "";
    		String sValue = "";
    		while(itKeys.hasNext()) {
    			sKey = (String)itKeys.next();
    			sValue = (String) _properties.get(sKey);
    			// Null values are skipped; every other entry goes through setProperty, so it is
    			// lowercased in the map and appended to the list.
    			if(sValue != null) {
    				this.setProperty(sKey, sValue);
    			}
    		}
    		return false;
    	}
    	return false;
    }

    /**
     * * 获取所有名字为_sChildName的子节点
     * @param _sChildName
     * @return 所有名字为_sChildName的子节点，如果没有则返回长度为0的列表
     * 传入的参数_sChildName会被转化为小写形式，然后再进行查找。查找的子节点名称是形式
     * 是小写的。
     */
	public List getChildren(String _sChildName) {
		// A null or blank name yields null, while a valid name with no matching child yields an
		// empty list.
		if (_sChildName == null || (_sChildName = _sChildName.trim()).length() <= 0) {
			return null;
		}
		List children = new LinkedList();
		children = new ArrayList();

		CMyXMLElement aChild = null; //当前查询的子节点
		String sChildName = _sChildName.toLowerCase();
		// 找到所有名字为_sChildName的子节点
		int nLength = m_ltChildren.size();
		for (int i = 0; i < nLength; i++) {
			aChild = (CMyXMLElement) m_ltChildren.get(i);
			// Child names are stored lowercase, so this exact match on the lowercased argument
			// ignores case.
			if (aChild.getName().equals(sChildName)) {
				children.add(aChild);
			}
		}
		return children;
	}

    /**
     * getChild
     * 返回所有名字为_sChildName的子节点中的第一个
     *
     * @param _sChildName
     * @return 所有名字为_sChildName的第一个子节点，如果没有找到则返回null
     */
	public CMyXMLElement getChild(String _sChildName) {
		if (_sChildName == null || (_sChildName = _sChildName.trim()).length() <= 0) {
			return null;
		}
		String sChildName = _sChildName;
		List children = this.getChildren(sChildName);
		// The first match in load order is returned.
		CMyXMLElement config = (children != null && children.size() > 0) ? (CMyXMLElement) children.get(0) : null;
		return config;
	}

    /**
     * getProperties
     * 返回属性的Map实例
     * @return 属性的Map实例
     */
    public Map getProperties(){
        // The map itself is returned, keyed by lowercase names.
        return m_hmProperties;
    }  

    /**
     * getPropertiesList
     * 返回属性的List实例
     * @return 属性的List实例
     */
    public List getPropertiesList(){
        // The list itself is returned, holding CMyParameter pairs in the order they were set.
        return m_ltProperties;
    }
	
    public int getPropertyAsInt(String _sName, int _nDefault) {
    	String sValue= getProperty(_sName);
		// The value is trimmed before parsing, so " 42 " gives 42.
		if (sValue== null || (sValue= sValue.trim()).length()==0) {
			return _nDefault;
		}
		try{
			return Integer.parseInt(sValue);
		}
		catch(Exception ex){
			// A value such as "4x" is logged as an error with the exception, and the default is
			// returned.
			s_logger.error(I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label1", "属性[") + _sName
					+ I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label2", "]的值[") + sValue
					+ I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label3", "]不是整型数！"), ex);
			return _nDefault;
		}
	}
    
    public boolean getPropertyAsBoolean(String _sName, boolean _bDefault) {
		String sValue= getProperty(_sName);	
		if (sValue== null || (sValue= sValue.trim()).length()==0) {
			return _bDefault;
		}
		// Only "true" in any case gives true; any other non-blank value such as "yes" or "1" gives
		// false, not the default.
		return sValue.equalsIgnoreCase("true");
    }
}
