package com.calbedor.components.infoview.config;

/**
 * 表单的一项信息绑定（InfoViewConfig.getInfoviewBindings中的一项）：打开表单时给名为name的字段
 * 填入初始值。classname为空时使用内置的取值（UserName、ChannelName、GroupName、CurrDate、
 * CurrTime），否则由该类（IInfoViewInitorValue的实现）给出；format为日期、时间的格式。
 */
public class BindingBean
{
	/** 绑定的名称（即表单字段名） */
	private String m_sName = null;

	/** 取值类的类名，为null时使用内置的取值 */
	private String m_sClassname = null;

	/** 值的格式，如日期格式yyyy-MM-dd，为null时使用缺省格式 */
	private String m_sFormat = null;

	public BindingBean()
	{
	}

	public String getName()
	{
		return m_sName;
	}

	public void setName(String _sName)
	{
		m_sName = _sName;
	}

	public String getClassname()
	{
		return m_sClassname;
	}

	/**
	 * 空串视同没有指定类名
	 */
	public void setClassname(String _sClassname)
	{
		// Trimmed, with blank turned into null. A null class name selects the built-in values.
		m_sClassname = (_sClassname == null || _sClassname.trim().length() == 0) ? null : _sClassname.trim();
	}

	public String getFormat()
	{
		return m_sFormat;
	}

	/**
	 * 空串视同没有指定格式
	 */
	public void setFormat(String _sFormat)
	{
		// Blank becomes null so the default format applies. A non-blank format is kept as given,
		// without trimming.
		m_sFormat = (_sFormat == null || _sFormat.trim().length() == 0) ? null : _sFormat;
	}
}
