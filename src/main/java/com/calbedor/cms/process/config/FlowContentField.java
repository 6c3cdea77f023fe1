/*
 * One named field of a flow content type, pairing the name with the database column name from the
 * config's db-name attribute, plus a back-reference to its owning type.
 */
package com.calbedor.cms.process.config;

/**
 * @see FlowContentTypeConfig
 */
public class FlowContentField
{

	private String m_sName = null;

	private String m_sDBName = null;

	/**
	 * Set by the constructor so each field knows the type it belongs to.
	 */
	private FlowContentTypeConfig m_oContentTypeConfig = null;

	public FlowContentField(FlowContentTypeConfig contentTypeConfig)
	{
		m_oContentTypeConfig = contentTypeConfig;
	}

	public FlowContentTypeConfig getContentTypeConfig()
	{
		return m_oContentTypeConfig;
	}

	public void setContentTypeConfig(FlowContentTypeConfig contentConfig)
	{
		m_oContentTypeConfig = contentConfig;
	}

	public String getDBName()
	{
		return m_sDBName;
	}

	public void setDBName(String name)
	{
		m_sDBName = name;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String name)
	{
		m_sName = name;
	}
}
