package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * Configuration of one publish element type (a folder type or a content type): its name and the
 * class of its publish bean. ContentTypeConfig and FolderTypeConfig extend it.
 */
public class PublishElementConfig implements IConfigElement
{
	private String m_sName;

	/**
	 * Only the class name is stored. Nothing here loads it or checks that it exists.
	 */
	private String m_sClassName;

	/**
	 * Fields stay null until the setters fill them.
	 */
	public PublishElementConfig()
	{

	}

	public void setName(String p_name)
	{
		this.m_sName = p_name;
	}

	public String getName()
	{
		return m_sName;
	}

	/**
	 * @return the class name of the publish bean
	 */
	public String getClassName()
	{
		return m_sClassName;
	}

	/**
	 * @param className the class name of the publish bean
	 */
	public void setClassName(String className)
	{
		this.m_sClassName = className;
	}
}
