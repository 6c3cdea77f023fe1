package com.calbedor.infra.util;

/**
 * 一项操作结果的报告：类型（3 成功、4 警告、5 失败）、标题、详细信息和相关对象
 */
public class Report {

	public static final int TYPE_SUCCESS = 3;

	public static final int TYPE_WARNING = 4;

	public static final int TYPE_FAILED = 5;

	/**
	 * The type is 0 when none is given, and Reports then files the report as a success.
	 */
	private int m_nType = 0;

	private String m_sTitle;

	private String m_sDetail;

	private Object m_oRelateObject;

	public Report(String _sTitle) {
		m_sTitle = _sTitle;
	}

	public Report(String _sTitle, String _sDetail) {
		m_sTitle = _sTitle;
		m_sDetail = _sDetail;
	}

	public Report(int _nType, String _sTitle, String _sDetail) {
		m_nType = _nType;
		m_sTitle = _sTitle;
		m_sDetail = _sDetail;
	}

	public int getType() {
		return m_nType;
	}

	public void setType(int _nType) {
		m_nType = _nType;
	}

	public String getRportTitle() {
		return m_sTitle;
	}

	public void setRportTitle(String _sTitle) {
		m_sTitle = _sTitle;
	}

	public String getRportDetail() {
		return m_sDetail;
	}

	public void setRportDetail(String _sDetail) {
		m_sDetail = _sDetail;
	}

	public Object getRelateObject() {
		return m_oRelateObject;
	}

	/**
	 * 报告所涉及的对象（文档、模板、用户等）
	 */
	public void setRelateObject(Object _oRelateObject) {
		m_oRelateObject = _oRelateObject;
	}

	/**
	 * 以 XML 表示本报告，文字放在 CDATA 中：
	 * &lt;REPORT&gt;&lt;TYPE&gt;5&lt;/TYPE&gt;&lt;TITLE&gt;..&lt;/TITLE&gt;&lt;DETAIL&gt;..&lt;/DETAIL&gt;&lt;/REPORT&gt;
	 */
	public String toJSONXML() {
		StringBuffer sb = new StringBuffer();
		// Despite its name this yields XML, written with the report's own type.
		appendXML(sb, m_nType, true);
		return sb.toString();
	}

	/**
	 * The type is passed in so that Reports can write the type of the group a report sits in, not
	 * its own.
	 */
	void appendXML(StringBuffer _sb, int _nType, boolean _bCDATA) {
		_sb.append("<REPORT>");
		_sb.append("<TYPE>").append(_nType).append("</TYPE>");
		appendText(_sb, "TITLE", m_sTitle, _bCDATA);
		appendText(_sb, "DETAIL", m_sDetail, _bCDATA);
		_sb.append("</REPORT>");
	}

	static void appendText(StringBuffer _sb, String _sTag, String _sText, boolean _bCDATA) {
		_sb.append('<').append(_sTag).append('>');
		// A null text gives an empty element.
		if (_sText != null) {
			if (_bCDATA) {
				_sb.append("<![CDATA[").append(CMyString.encodeForCDATA(CMyString.filterForJDOM(_sText)))
						.append("]]>");
			} else {
				_sb.append(CMyString.filterForXML(_sText));
			}
		}
		_sb.append("</").append(_sTag).append('>');
	}
}
