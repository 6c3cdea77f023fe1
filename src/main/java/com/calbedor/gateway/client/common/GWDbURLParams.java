package com.calbedor.gateway.client.common;

/**
 * 关系库URL参数: the parts of a relational database's JDBC URL that GWConnectionImpl.getRdbServer
 * cuts out (host, port, database, or the whole Oracle descriptor), with the database type code
 * (1 SQL Server, 2 Oracle, 3 DB2, 4 Sybase, 5 MySQL).
 */
public class GWDbURLParams {

	/**
	 * Type code as listed in the class comment.
	 */
	private int m_nType;

	private String m_sHost;

	private String m_sPort;

	private String m_sDatabase;

	/**
	 * Filled instead of host, port and database when the Oracle URL uses a descriptor.
	 */
	private String m_sDescriptor;

	public void setType(int _nType) {
		m_nType = _nType;
	}

	public String getHost() {
		return m_sHost;
	}

	public void setHost(String _sHost) {
		m_sHost = _sHost;
	}

	public String getPort() {
		return m_sPort;
	}

	public void setPort(String _sPort) {
		m_sPort = _sPort;
	}

	public String getDatabase() {
		return m_sDatabase;
	}

	public void setDatabase(String _sDatabase) {
		m_sDatabase = _sDatabase;
	}

	/**
	 * Oracle only: the "(DESCRIPTION=...)" text after '@', kept whole; null for host:port:sid URLs.
	 */
	public String getDescriptor() {
		return m_sDescriptor;
	}

	public void setDescriptor(String _sDescriptor) {
		m_sDescriptor = _sDescriptor;
	}
}
