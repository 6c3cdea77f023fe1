package com.calbedor.components.wcm.content.persistent;

/**
 * 文档字段的显示名配置（XMLConfigServer从插件的config.xml读出）：字段名（可带前缀，如 document.DocTitle）与显示的描述。
 */
public class DocumentShowFieldConfig
{
	/**
	 * Both fields stay null until the config reader sets them; toString then prints "null=null".
	 */
	private String m_sFieldname = null;

	private String m_sDesc = null;

	public DocumentShowFieldConfig()
	{
	}

	public String getFieldname()
	{
		return m_sFieldname;
	}

	public void setFieldname(String _sFieldname)
	{
		m_sFieldname = _sFieldname;
	}

	public String getDesc()
	{
		return m_sDesc;
	}

	public void setDesc(String _sDesc)
	{
		m_sDesc = _sDesc;
	}

	public String toString()
	{
		return "DocumentShowFieldConfig[" + m_sFieldname + "=" + m_sDesc + "]";
	}
}
