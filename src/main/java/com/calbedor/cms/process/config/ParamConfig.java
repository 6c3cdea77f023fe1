/*
 * One handler parameter: name, description, unit, type and default value, plus lists of operators
 * and values. Both lists start as empty arrays and grow by copying into an array one longer on
 * each add, so their getters return null only after a setter is given null.
 */
package com.calbedor.cms.process.config;

public class ParamConfig
{

	private String m_sName = null;

	private String m_sDesc = null;

	/**
	 * Unit and type are not set by FlowConfigServer's loaders.
	 */
	private String m_sUnit = null;

	private String m_sType = null;

	private String m_sDefaultValue = null;

	public String getDesc()
	{
		return m_sDesc;
	}

	public void setDesc(String desc)
	{
		m_sDesc = desc;
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String name)
	{
		m_sName = name;
	}

	public String getType()
	{
		return m_sType;
	}

	public void setType(String type)
	{
		m_sType = type;
	}

	public String getUnit()
	{
		return m_sUnit;
	}

	public void setUnit(String unit)
	{
		m_sUnit = unit;
	}

	private OperatorConfig[] m_pOperatorConfigs = new OperatorConfig[0];

	/**
	 * With 3 operators a new array of 4 is built, the 3 are copied, and the new one goes at index
	 * 3.
	 */
	public void addOperatorConfig(OperatorConfig oConfig)
	{
		int nCount = m_pOperatorConfigs.length;
		OperatorConfig arrConfigs[] = new OperatorConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pOperatorConfigs, 0, arrConfigs, 0, nCount);
		}
		arrConfigs[nCount] = oConfig;
		m_pOperatorConfigs = arrConfigs;
	}

	public OperatorConfig[] getOperatorConfigs()
	{
		return m_pOperatorConfigs;
	}

	/**
	 * Replaces the list wholesale; the getter returns the same array object.
	 */
	public void setOperatorConfigs(OperatorConfig[] pConfigs)
	{
		m_pOperatorConfigs = pConfigs;
	}

	private ValueConfig[] m_pValueConfigs = new ValueConfig[0];

	/**
	 * Same copy-on-append as addOperatorConfig.
	 */
	public void addValueConfig(ValueConfig oConfig)
	{
		int nCount = m_pValueConfigs.length;
		ValueConfig arrConfigs[] = new ValueConfig[nCount + 1];
		if (nCount > 0)
		{
			System.arraycopy(m_pValueConfigs, 0, arrConfigs, 0, nCount);
		}
		arrConfigs[nCount] = oConfig;
		m_pValueConfigs = arrConfigs;
	}

	public ValueConfig[] getValueConfigs()
	{
		return m_pValueConfigs;
	}

	public void setValueConfigs(ValueConfig[] pConfigs)
	{
		m_pValueConfigs = pConfigs;
	}

	public String getDefaultValue()
	{
		return m_sDefaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		m_sDefaultValue = defaultValue;
	}

}
