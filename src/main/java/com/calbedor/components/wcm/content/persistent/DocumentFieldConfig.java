package com.calbedor.components.wcm.content.persistent;

/**
 * 文档字段的配置（XMLConfigServer从插件的config.xml读出）：字段名和字段类型。
 * 复制、导出文档时取类型1和4的字段。
 */
public class DocumentFieldConfig
{
	private String m_sFields = null;

	/**
	 * Stays 0 when the config gives no type, and then the field is neither of the types that copy
	 * and export pick.
	 */
	private int m_nType = 0;

	public DocumentFieldConfig()
	{
	}

	/**
	 * 字段名（文档表的字段）
	 */
	public String getFields()
	{
		return m_sFields;
	}

	public void setFields(String _sFields)
	{
		m_sFields = _sFields;
	}

	/**
	 * 字段类型
	 */
	public int getType()
	{
		return m_nType;
	}

	public void setType(int _nType)
	{
		m_nType = _nType;
	}

	public String toString()
	{
		return "DocumentFieldConfig[" + m_sFields + ",type=" + m_nType + "]";
	}
}
