/*
 * In-memory tree node for parsed configuration XML. Each node holds a lower-cased name and an
 * ordered list of child nodes. Properties are kept twice: in a map keyed by lower-cased name for
 * lookup, and in a list of CMyParameter pairs that keeps the original names and insertion order.
 * setProperty writes both, and getProperty trims and lower-cases the name it looks up, so lookups
 * ignore case. The typed getters add trimming, defaults and int or boolean parsing on top of
 * getProperty.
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
import java.util.Set;

import org.apache.log4j.Logger;

public class  CMyXMLElement
{
	private List m_ltChildren;
	private Map m_hmProperties;
	/**
	 * Gets one CMyParameter per setProperty call, so a name set twice appears twice here while the
	 * map keeps only the last value.
	 */
	private List m_ltProperties;
	private String m_sName;
	private static Logger logger = Logger.getLogger(com.calbedor.infra.util.CMyXMLElement.class);

	/**
	 * Leaves m_sName unchanged.
	 */
	public void clear() {
		m_ltChildren.clear();
		m_hmProperties.clear();
		m_ltProperties.clear();		
	}

	public CMyXMLElement() {
		m_ltChildren = new ArrayList();
		m_hmProperties = new HashMap();
		m_ltProperties = new ArrayList();
		m_sName = "";
	}

	/**
	 * Returns the live list, so changes made by the caller alter this node's children.
	 */
	public java.util.List getChildren() {
		return m_ltChildren;
	}

	public boolean addChild(CMyXMLElement configNode)
	{
		if(configNode == null)
			return false;
		m_ltChildren.add(m_ltChildren.size(), configNode);
		return true;
	}

	/**
	 * Returns null, not an empty iterator, when there are no properties, so callers must check
	 * before iterating.
	 */
	public java.util.Iterator getPropertyNames() {
		if(m_hmProperties != null && m_hmProperties.size() >0 )
			return m_hmProperties.keySet().iterator();
		else 
			return null;
	}

	public String getProperty(String oPropName) {
		if(oPropName == null) return null;
		String strProName = oPropName.trim();
		if(strProName.length() == 0) return null;
		// Example: getProperty(" Title ") trims the name to "Title" and looks up "title".
		return (String)m_hmProperties.get(strProName.toLowerCase());
	}

    public String getPropertyTrim(String propName) {
        String s = getProperty(propName);
        return s == null ? null : s.trim();
    }

    public String getPropertyTrim(String propName, String defVal) {
        String s = getProperty(propName);
        // A value made only of spaces counts as missing and yields defVal.
        return (s == null || (s=s.trim()).length()<=0) ? defVal : s;
    }

    public String getRequiredPropertyTrim(String propName) throws WCMException {
        String value = getPropertyTrim(propName);
        if(value==null || value.length()==0) {
            throw new WCMException(153, "Property '"+propName+"' is required!");
        } else
            return value;
    }

    public boolean setProperty(String oPropName, String oPropValue) {
        // A null value is refused and nothing is stored; oPropName must be non-null because it is
        // lower-cased.
        if(oPropValue == null) return false;

        m_hmProperties.put(oPropName.toLowerCase(), oPropValue);
        addToPropertyList(oPropName, oPropValue);
        return true;
    }

    private void addToPropertyList(String oPropName, String oPropValue) {
        CMyParameter oPara = new CMyParameter(oPropName, oPropValue);
        m_ltProperties.add(oPara);
    }

    public String getName()	{
        return m_sName;
    }

    public boolean setName(String oName)    {
        if(oName == null) return false;
        oName = oName.trim();
        // Blank or null names return false and keep the old name.
        if(oName.length() == 0) {
            return false;
        } else {
            m_sName = oName.toLowerCase();
            return true;
        }
    }

    public boolean setProperties(HashMap oProperties)
    {
    	if(oProperties == null || oProperties.size() <= 0) return false;
    	Set oKeys = oProperties.keySet();
    	String sKey = "";
    	String sValue = "";
    	for(Iterator oIte = oKeys.iterator(); oIte.hasNext();) {
    		sKey = (String)oIte.next();
    		sValue = (String)oProperties.get(sKey);
    		if(sValue == null) continue;
    		setProperty(sKey, sValue);
    	}
    	return false;
    }

    public List getChildren(String oName) {
    	if(oName == null || (oName = oName.trim()).length() <= 0 ) return null;

    	List oRet = new LinkedList();
    	oRet = new ArrayList();
    	oName = oName.toLowerCase();
    	int i = 0;
    	for(int n = m_ltChildren.size(); i < n; i++) {
    		CMyXMLElement oConfig = (CMyXMLElement)m_ltChildren.get(i);
    		// Uses equals against the lower-cased argument, which matches because setName also
    		// lower-cases; for example, getChildren("Item ") finds children named "item".
    		if(oConfig.getName().equals(oName))
    			oRet.add(oConfig);
    	}
    	return oRet;
    }

    public CMyXMLElement getChild(String oName) {
        if(oName == null || (oName = oName.trim()).length() <=0)
            return null;
        List oRet = getChildren(oName);
        // Returns the first match in child order, or null when there is none.
        return (oRet == null || oRet.size() <=0) ? null : (CMyXMLElement)oRet.get(0);
    }

    public Map getProperties() {
        return m_hmProperties;
    }

    public List getPropertiesList() {
        return m_ltProperties;
    }

    public int getPropertyAsInt(String oPropName, int dft) {
        String sVal = getProperty(oPropName);
        // Example: " 12 " parses to 12, while "abc" is logged as an error and dft is returned.
        if(sVal == null || (sVal = sVal.trim()).length() == 0) return dft;
    	try {
    	    return Integer.parseInt(sVal);
        } catch(Exception ex) {
        	logger.error(I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label1", "属性[")+oPropName+I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label2", "]的值[")+sVal+I18NMessage.get(CMyXMLElement.class, "CMyXMLElement.label3", "]不是整型数！"), ex);
    		return dft;
        }
    }

    public boolean getPropertyAsBoolean(String oPropName, boolean dft) {
        String s = getProperty(oPropName);
        if(s==null||(s=s.trim()).length()==0) return dft;
        // Only "true" in any letter case gives true; any other non-blank value, such as "yes" or
        // "1", gives false, not dft.
        return s.equalsIgnoreCase("true");
    }
}
