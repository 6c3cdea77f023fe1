/*
 * Carries the conditions for a flow-document query: a pager, a content type, the current user and
 * a map of named parameters. Parameter names are upper-cased on every write and read, so lookups
 * ignore case. The typed getters cast the stored object back, so a value must be read with the
 * type it was stored as.
 */
package com.calbedor.cms.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;

import java.util.HashMap;

/**
 * 查询文档时所携带的相关条件。
 * 
 */
public class QueryFlowDocContext
{
	private CPager m_pPager = null;

	/**
	 * Stays -1 until setContentType is called.
	 */
	private int m_nContentType = -1;

	private User m_oCurrUser = null;

	private HashMap m_oParameters = null;


	public CPager getPager()
	{
		return m_pPager;
	}

	public void setPager(CPager p)
	{
		m_pPager = p;
	}

	public int getContentType()
	{
		return m_nContentType;
	}

	public void setContentType(int type)
	{
		m_nContentType = type;
	}

	public User getCurrUser()
	{
		return m_oCurrUser;
	}

	public void setCurrUser(User user)
	{
		m_oCurrUser = user;
	}

	public void setParameterValue(String name, Object value)
	{
		if (m_oParameters == null)
		{
			// The map is created on the first write; until then every getter returns null or its
			// default.
			m_oParameters = new HashMap();
		}
		// A null name throws here, because toUpperCase is called on it.
		m_oParameters.put(name.toUpperCase(), value);
	}

	public Object getParameter(String name)
	{
		if (m_oParameters == null)
			return null;
		return m_oParameters.get(name.toUpperCase());
	}
	
	public String getParameter(String name, String defaultValue)
	{
		// A value stored under this name as an Integer or a CMyDateTime makes this cast throw
		// ClassCastException.
		String strValue = (String) getParameter(name);
		if (CMyString.isEmpty(strValue))
		{
			return defaultValue;
		}
		return strValue;
	}

	public void setParameter(String name, String strValue)
	{
		setParameterValue(name, strValue);
	}
	
	public int getParameter(String name, int defaultValue)
	{
		Integer nValue = (Integer) getParameter(name);
		if (nValue == null)
		{
			return defaultValue;
		}
		return nValue.intValue();
	}
	
	public void setParameter(String name, int nValue)
	{
		setParameterValue(name, new Integer(nValue));
	}
	
	public CMyDateTime getParameter(String name, CMyDateTime defaultValue)
	{
		CMyDateTime strValue = (CMyDateTime) getParameter(name);
		if (strValue == null)
		{
			return defaultValue;
		}
		return strValue;
	}

	public void setParameter(String name, CMyDateTime strValue)
	{
		setParameterValue(name, strValue);
	}
}
