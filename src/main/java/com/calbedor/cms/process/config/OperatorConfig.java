/*
 * Name/value pair for one <operator> entry under a condition handler's param, filled by
 * FlowConfigServer.loadOperators.
 */
package com.calbedor.cms.process.config;

/**
 * @see ParamConfig
 */
public class OperatorConfig
{

	private String m_sName = null;

	private String m_sValue = null;

	public String getName()
	{
		return m_sName;
	}

	public void setName(String name)
	{
		m_sName = name;
	}

	public String getValue()
	{
		return m_sValue;
	}

	public void setValue(String value)
	{
		m_sValue = value;
	}

}
