/*
 * Stand-in for com.eprobiti.trs.TRSException of the client library of a full-text search server,
 * which no registry serves: the error of a call to that server.
 */
package com.eprobiti.trs;

public class TRSException extends Exception {
	private static final long serialVersionUID = 1L;

	private int m_nErrorCode;

	public TRSException(int _nErrorCode, String _sMessage) {
		super(_sMessage);
		m_nErrorCode = _nErrorCode;
	}

	public int getErrorCode() {
		return m_nErrorCode;
	}

	public String getErrorString() {
		return getMessage();
	}
}
