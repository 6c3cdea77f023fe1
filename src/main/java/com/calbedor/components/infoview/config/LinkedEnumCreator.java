package com.calbedor.components.infoview.config;

/**
 * 表单的联动枚举定义：一段置标模板，发布解析后得到联动枚举链（交给
 * InfoViewEnumHelper.parseChains2Script生成脚本）；解析结果按缓存键缓存。
 */
public class LinkedEnumCreator
{
	private String m_sTemplateContent = null;

	private String m_sCacheKey = null;

	/**
	 * Either value may be null; EnumsConfig passes null for a missing CACHEKEY.
	 */
	public LinkedEnumCreator(String _sTemplateContent, String _sCacheKey)
	{
		m_sTemplateContent = _sTemplateContent;
		m_sCacheKey = _sCacheKey;
	}

	public String getTemplateContent()
	{
		return m_sTemplateContent;
	}

	public String getCacheKey()
	{
		return m_sCacheKey;
	}
}
