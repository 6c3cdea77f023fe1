/*
 * Configuration element naming a monitored class and holding its ObjectLCListenerConfig list.
 * ObjectLCMonitorServer indexes each of these listeners under that class name.
 */
package com.calbedor.infra.persistent.listener;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

/**
 * 监听器信息
 */
public class MonitorHostConfig implements IConfigElement
{
	private String m_sName;
	private String m_sClassName;
	private ArrayList m_listListeners;
	
	/**
	 * Starts with an empty list, so getListeners returns a list unless setListeners is given null;
	 * the server reads its size directly.
	 */
	public MonitorHostConfig()
	{
		m_listListeners = new ArrayList(5);
	}
	
	public void setName(String sName)
	{
		m_sName = sName;
	}
	public String getName()
	{
		return m_sName;
	}
	public ArrayList getListeners()
	{
		return m_listListeners;
	}
	public void setListeners(ArrayList listListeners)
	{
		m_listListeners = listListeners;
	}

	public String getClassName()
	{
		return m_sClassName;
	}

	public void setClassName(String sClassName)
	{
		m_sClassName = sClassName;
	}
	
	public String toString()
	{
		return I18NMessage.get(MonitorHostConfig.class, "MonitorHostConfig.label1", "\u76d1\u542c\u5668\u4fe1\u606f\uff1a[Name=")+m_sName+"]@[class="+m_sClassName+"]";
	}
}
