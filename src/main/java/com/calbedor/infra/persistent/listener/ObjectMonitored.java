/*
 * Plain holder pairing a name with a class name. The two-argument constructor fills both through
 * the setters, and toString prints them as "Name: x, ClassName: y".
 */
package com.calbedor.infra.persistent.listener;

/**
 * 被监听对象的名称与类名
 */
public class ObjectMonitored
{
	private String m_sName;
	private String m_sClassNsme;
	
	public ObjectMonitored()
	{		
	}
	
	public ObjectMonitored(String sName,String sClassName)
	{
		this.setName(sName);
		this.setClassNsme(sClassName);
	}

	public String getClassNsme()
	{
		return m_sClassNsme;
	}

	public void setClassNsme(String nClassNsme)
	{
		this.m_sClassNsme = nClassNsme;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String nName)
	{
		this.m_sName = nName;
	}
	
	public String toString()
	{
		return "Name: " + getName() + ", ClassName: " + getClassNsme() ;
	}
}
