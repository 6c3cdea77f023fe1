/*
 * Stand-in for com.eprobiti.trs.TRSConnection of the client library of a full-text search server,
 * which no registry serves: a connection to that server. No such server runs with this program,
 * so connect always fails (the callers then report the server as unavailable); a stand-in
 * search server pointed at by the settings would be joined here.
 */
package com.eprobiti.trs;

public class TRSConnection {
	private static int s_nCharset = 0;

	private boolean m_bClosed = true;

	private String m_sHost;

	private String m_sPort;

	public static void setCharset(int _nCharset, boolean _bForce) {
		s_nCharset = _nCharset;
	}

	public void connect(String _sHost, String _sPort, String _sUser,
			String _sPassword) throws TRSException {
		m_sHost = _sHost;
		m_sPort = _sPort;
		throw new TRSException(-1, "No full-text search server is available at "
				+ _sHost + ":" + _sPort);
	}

	public void reconnect(String _sHost, String _sPort, String _sUser,
			String _sPassword) throws TRSException {
		close();
		connect(_sHost, _sPort, _sUser, _sPassword);
	}

	public void setAutoExtend(String _sDict, String _sField, String _sOption,
			int _nType) throws TRSException {
		checkOpen();
	}

	public String getConfig() throws TRSException {
		checkOpen();
		return m_sHost + ":" + m_sPort + ";charset=" + s_nCharset;
	}

	public TRSResultSet executeSelect(String _sDBName, String _sWhere,
			String _sOrder, String _sDefault, String _sSelect, int _nOption,
			int _nType, boolean _bExtend) throws TRSException {
		checkOpen();
		return new TRSResultSet(null);
	}

	/** The databases (tables) of the server whose names match the pattern. */
	public TRSDataBase[] getDataBases(String _sPattern) throws TRSException {
		checkOpen();
		return new TRSDataBase[] { new TRSDataBase(this, _sPattern) };
	}

	public boolean isClosed() {
		return m_bClosed;
	}

	public void close() {
		m_bClosed = true;
	}

	void checkOpen() throws TRSException {
		if (m_bClosed)
			throw new TRSException(-1, "The connection is closed");
	}
}
