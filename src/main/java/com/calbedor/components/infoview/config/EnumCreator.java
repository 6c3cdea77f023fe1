package com.calbedor.components.infoview.config;

/**
 * 表单一个数据项的枚举定义：置标模板解析后的文本按SplitBy分成选项、每项按ValueSplitBy分成
 * 值和显示文字（交给InfoViewEnumHelper.split2Options生成脚本）。
 */
public class EnumCreator extends LinkedEnumCreator
{
	private String m_sKey = null;

	private String m_sSplitBy = ",";

	private String m_sValueSplitBy = "~";

	public EnumCreator(String _sKey, String _sTemplateContent, String _sCacheKey, String _sSplitBy,
			String _sValueSplitBy)
	{
		super(_sTemplateContent, _sCacheKey);
		m_sKey = _sKey;
		// A null or empty separator keeps the default, so "1~Male,2~Female" parses when the config
		// omits both attributes.
		if (_sSplitBy != null && _sSplitBy.length() > 0)
			m_sSplitBy = _sSplitBy;
		if (_sValueSplitBy != null && _sValueSplitBy.length() > 0)
			m_sValueSplitBy = _sValueSplitBy;
	}

	/**
	 * @return 枚举所属的数据项名称
	 */
	public String getKey()
	{
		return m_sKey;
	}

	public String getSplitBy()
	{
		return m_sSplitBy;
	}

	public String getValueSplitBy()
	{
		return m_sValueSplitBy;
	}
}
