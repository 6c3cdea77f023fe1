package com.calbedor.infra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次批量操作的报告集：标题，以及成功、警告、失败三组报告；另可带操作产生的对象 ID 与其他数据
 */
public class Reports {

	private String m_sTitle;

	private final List<Report> m_arSucessed = new ArrayList<Report>();

	private final List<Report> m_arWarned = new ArrayList<Report>();

	private final List<Report> m_arFailed = new ArrayList<Report>();

	private int[] m_arResultIds;

	private ArrayList m_arExtraData;

	public Reports(String _sTitle) {
		m_sTitle = _sTitle;
	}

	public void setTitle(String _sTitle) {
		m_sTitle = _sTitle;
	}

	/**
	 * 按报告的类型加入相应的组：5 失败、4 警告，其他为成功
	 */
	public void addReport(Report _report) {
		if (_report == null) {
			return;
		}
		// Any type other than 4 and 5, including the unset 0, counts as success.
		if (_report.getType() == Report.TYPE_FAILED) {
			m_arFailed.add(_report);
		} else if (_report.getType() == Report.TYPE_WARNING) {
			m_arWarned.add(_report);
		} else {
			m_arSucessed.add(_report);
		}
	}

	public void addSucessedReport(String _sTitle) {
		m_arSucessed.add(new Report(Report.TYPE_SUCCESS, _sTitle, null));
	}

	/**
	 * 加入一个失败报告，详细信息为异常的说明
	 */
	public Report addFailedReport(String _sTitle, Throwable _ex) {
		Report report = new Report(Report.TYPE_FAILED, _sTitle, toDetail(_ex));
		m_arFailed.add(report);
		return report;
	}

	public void addWarnedReport(String _sTitle, Throwable _ex) {
		m_arWarned.add(new Report(Report.TYPE_WARNING, _sTitle, toDetail(_ex)));
	}

	/**
	 * 异常及各层原因的说明，以换行分隔
	 */
	private static String toDetail(Throwable _ex) {
		if (_ex == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// The loop stops at a cause that points to itself. Example: a CMyException "save failed"
		// caused by an IOException without a message gives "save failed" and "java.io.IOException"
		// on two lines.
		for (Throwable ex = _ex; ex != null; ex = ex.getCause() == ex ? null : ex.getCause()) {
			String sMessage = ex instanceof CMyException ? ((CMyException) ex).getMyMessage() : ex.getMessage();
			if (sMessage == null) {
				sMessage = ex.getClass().getName();
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(sMessage);
		}
		return sb.toString();
	}

	public List<Report> getSucessedReporter() {
		// The live lists are returned, so changes made by the caller change the reports.
		return m_arSucessed;
	}

	public List<Report> getWarnedReporter() {
		return m_arWarned;
	}

	public List<Report> getFailedReporter() {
		return m_arFailed;
	}

	public Report getSucessedReporterAt(int _nIndex) {
		return at(m_arSucessed, _nIndex);
	}

	public Report getFailedReporterAt(int _nIndex) {
		return at(m_arFailed, _nIndex);
	}

	private static Report at(List<Report> _list, int _nIndex) {
		// An index out of range gives null instead of an exception.
		return _nIndex >= 0 && _nIndex < _list.size() ? _list.get(_nIndex) : null;
	}

	/**
	 * 把另一报告集的各组报告加入本报告集
	 */
	public void merge(Reports _other) {
		// Merging into itself would double every group. Result IDs and extra data are not merged.
		if (_other == null || _other == this) {
			return;
		}
		m_arSucessed.addAll(_other.m_arSucessed);
		m_arWarned.addAll(_other.m_arWarned);
		m_arFailed.addAll(_other.m_arFailed);
	}

	public void add(Reports _other) {
		merge(_other);
	}

	public int[] getResultIds() {
		return m_arResultIds;
	}

	public void setResultIds(int[] _arResultIds) {
		m_arResultIds = _arResultIds;
	}

	public ArrayList getExtraData() {
		return m_arExtraData;
	}

	public void setExtraData(ArrayList _arExtraData) {
		m_arExtraData = _arExtraData;
	}

	/**
	 * 以 XML 表示（文字放在 CDATA 中），供页面脚本读取：
	 * &lt;REPORTS&gt;&lt;TITLE/&gt;&lt;ISSUCCESS&gt;true|false&lt;/ISSUCCESS&gt;&lt;RESULTIDS&gt;1,2&lt;/RESULTIDS&gt;
	 * 依次为成功、警告、失败的 &lt;REPORT&gt;...&lt;/REPORTS&gt;
	 */
	public String toJSONXML() {
		return buildXML(true);
	}

	/**
	 * 以 XML 文档表示（文字转义）
	 */
	public String toXML() {
		// The declaration names UTF-8, so the string must be written out in UTF-8.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + buildXML(false);
	}

	private String buildXML(boolean _bCDATA) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("<REPORTS>");
		Report.appendText(sb, "TITLE", m_sTitle, _bCDATA);
		// This is true when nothing failed, even if there are warnings.
		sb.append("<ISSUCCESS>").append(m_arFailed.isEmpty()).append("</ISSUCCESS>");
		// The element is empty when no IDs are set.
		sb.append("<RESULTIDS>").append(m_arResultIds == null ? "" : CMyString.join(m_arResultIds, ","))
				.append("</RESULTIDS>");
		appendGroup(sb, m_arSucessed, Report.TYPE_SUCCESS, _bCDATA);
		appendGroup(sb, m_arWarned, Report.TYPE_WARNING, _bCDATA);
		appendGroup(sb, m_arFailed, Report.TYPE_FAILED, _bCDATA);
		sb.append("</REPORTS>");
		return sb.toString();
	}

	/**
	 * 报告的类型按其所在的组输出（直接加入列表的报告可能没有设置类型）
	 */
	private static void appendGroup(StringBuffer _sb, List<Report> _list, int _nType, boolean _bCDATA) {
		for (int i = 0; i < _list.size(); i++) {
			Report report = _list.get(i);
			if (report != null) {
				report.appendXML(_sb, _nType, _bCDATA);
			}
		}
	}
}
