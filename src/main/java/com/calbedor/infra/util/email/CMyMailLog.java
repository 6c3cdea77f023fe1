/*
 * Builds one growing text log. appendSendLogs joins non-null entries with CRLF. recordSendLogs
 * first adds a send or receive marker line for flags 1 or 2, while other flags add only the text.
 */
package com.calbedor.infra.util.email;

public class CMyMailLog {
	public static final int TYPE_SEND_LOG = 1;

	public static final int TYPE_RECEIVE_LOG = 2;

	private String m_sLog;

	public CMyMailLog() {
		super();
	}
	
	public void setLog(String sLog) {
		m_sLog = sLog;
	}
	
	public String getLog() {
		return m_sLog;
	}
	
	public void appendSendLogs(String text) {
		if (text == null) {
			return;
		}
		
		if (getLog() == null) { 
			setLog(text);
			
		} else {
			setLog( getLog() + "\r\n" + text);
		}
	}
	
	public void recordSendLogs(String strLog, int nFlag) {
		if (nFlag == TYPE_SEND_LOG) {
			appendSendLogs("-->> TRS Mailer Send -->>");
		}
		if (nFlag == TYPE_RECEIVE_LOG) {
			appendSendLogs("<<-- TRS Mailer Receive <<--");
		}
		
		appendSendLogs(strLog);
	}
}
