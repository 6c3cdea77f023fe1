/*
 * Collects loading failures as text plus an optional runtime cause: ServiceConfig creates one with
 * a cause when a file fails to parse, or adds one entry per method that fails to load.
 */
package com.calbedor.webframework.config;

public class LoadingErrorReport {

	public LoadingErrorReport() {
	}

	public LoadingErrorReport(String sMsg) {
		m_sbReport = new StringBuffer(sMsg);
	}

	
	public LoadingErrorReport(String sMsg, Throwable oCause) {
		m_sbReport = new StringBuffer(sMsg);
		// A cause that is not already a RuntimeException is wrapped in one, so it fits the
		// m_oCause field.
		m_oCause = (oCause instanceof RuntimeException) ? (RuntimeException)oCause : new RuntimeException(oCause);
	}
	
	private RuntimeException m_oCause = null;

	
	public String toString() {
		return m_sbReport.toString();
	}

	public Exception getCause() {
		if (m_oCause != null)
			return m_oCause;

		return null;
	}

	public void setCause(RuntimeException oCause) {
		m_oCause = oCause;
	}

	
	private StringBuffer m_sbReport = null;

	public void add(String sObjectDescription, Throwable oCause) {
		if (m_sbReport == null)
			m_sbReport = new StringBuffer();

		// Each entry is the description, a newline and the tab-indented cause message; only the
		// message is kept, not the stack trace.
		m_sbReport.append(sObjectDescription + "\n\t: " + oCause.getMessage() + "\n");
	}
}
