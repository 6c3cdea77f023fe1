package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * Configuration of one distribution target type: its name, description, distributor class name
 * and parameter string (name=value pairs read by AttributesString). PublishDistributionConfig
 * holds a list of them.
 */
public class TargetTypeConfig implements IConfigElement
{
	private String m_sName;

	private String m_sDesc;

	/**
	 * Only the class name is stored. Nothing here checks that it exists or implements
	 * IFileDistristributor.
	 */
	private String m_sDistributor;

	/**
	 * Kept as the raw string. The name=value pairs are not parsed here.
	 */
	private String m_sParameters;

	public TargetTypeConfig()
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

	public String getDesc()
	{
		return m_sDesc;
	}

	public void setDesc(String desc)
	{
		this.m_sDesc = desc;
	}

	/**
	 * @return the class name of the file distributor
	 */
	public String getDistributor()
	{
		return m_sDistributor;
	}

	public void setDistributor(String distributor)
	{
		this.m_sDistributor = distributor;
	}

	public String getParameters()
	{
		return m_sParameters;
	}

	public void setParameters(String parameters)
	{
		this.m_sParameters = parameters;
	}
}
