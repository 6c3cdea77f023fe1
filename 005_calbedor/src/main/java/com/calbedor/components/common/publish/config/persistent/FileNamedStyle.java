package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * 扩展名美化配置
 * 例如在id后加上该内容的发布时间
 */
public class FileNamedStyle implements IConfigElement
{
	//前缀
	private String m_sPrefix;
	//内容源
	private String m_sToken;
	//附加项
	private int m_nAdden;
	
	/**
	 * Codes for the kind of value appended to a file name; they are plain ints and nothing here
	 * checks that a stored value is one of them.
	 */
	public static final int NAMED_ID = 1; //id
	public static final int NAMED_PUBTIME = 2; //发布时间
	public static final int NAMED_MULTIPLETEMPLATE = 3; //多页模板输出
	
	public FileNamedStyle() {}
	
	public FileNamedStyle(String sPrefix, String sToken, int nAdden)
	{
		m_sPrefix = sPrefix;
		m_sToken = sToken;
		m_nAdden = nAdden;
	}
	
	/**
	 * @return the m_sPrefix
	 */
	public String getPrefix()
	{
		return m_sPrefix;
	}

	/**
	 * @param string the m_sPrefix to set
	 */
	public void setPrefix(String string)
	{
		m_sPrefix = string;
	}

	/**
	 * Ignored, because getName always returns a fixed label whatever is set.
	 */
	public void setName(String p_name)
	{
	}

	public String getName()
	{
		// Every instance reports this same name, so the name cannot tell two styles apart.
		return "Config For File Named Style";
	}

	public int getAdden()
	{
		return m_nAdden;
	}

	/**
	 * @param m_nAdden
	 *            the m_nAdden to set
	 */
	public void setAdden(int m_nAdden)
	{
		this.m_nAdden = m_nAdden;
	}

	/**
	 * @return the m_sToken
	 */
	public String getToken()
	{
		return m_sToken;
	}

	/**
	 * @param string
	 *            the m_sToken to set
	 */
	public void setToken(String string)
	{
		m_sToken = string;
	}

	private String m_sPattern = null;

	/**
	 * @return the m_sPattern
	 */
	public String getPattern()
	{
		return m_sPattern;
	}

	/**
	 * @param string
	 *            the m_sPattern to set
	 */
	public void setPattern(String string)
	{
		m_sPattern = string;
	}

}
