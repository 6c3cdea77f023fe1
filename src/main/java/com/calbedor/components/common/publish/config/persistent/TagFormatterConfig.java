package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * Pairs a tag name with the name of a formatter class; neither is checked when set.
 */
public class TagFormatterConfig implements IConfigElement
{
	private String m_sTagName;
	
	private String  m_sClassName;
	
	public TagFormatterConfig()
	{
		
	}

	/**
	 * @return the className
	 */
	public String getClassName()
	{
		return m_sClassName;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className)
	{
		this.m_sClassName = className;
	}

	/**
	 * @return the tagName
	 */
	public String getTagName()
	{
		return m_sTagName;
	}

	/**
	 * @param tagName the tagName to set
	 */
	public void setTagName(String tagName)
	{
		this.m_sTagName = tagName;
	}

	/**
	 * Ignored, and getName always returns null.
	 */
	public void setName(String p_name)
	{
	}

	public String getName()
	{
		return null;
	}

}
