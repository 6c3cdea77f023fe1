/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * Where the gateway reads a task's source: database type code (5 = MySQL), server, database,
 * login, and the table or view whose columns are asked for.
 */
public class DbParams implements Serializable {

	private int m_nDbType;

	private String m_sDbServer;

	private String m_sDbDatabase;

	private String m_sDbUser;

	private String m_sDbPassword;

	private String m_sRdbClientCharset;

	private String m_sView;

	private String m_sTable;

	public int getDbtype() {
		return m_nDbType;
	}

	public void setDbtype(int _nDbType) {
		m_nDbType = _nDbType;
	}

	public String getDbserver() {
		return m_sDbServer;
	}

	public void setDbserver(String _sDbServer) {
		m_sDbServer = _sDbServer;
	}

	public String getDbdatabase() {
		return m_sDbDatabase;
	}

	public void setDbdatabase(String _sDbDatabase) {
		m_sDbDatabase = _sDbDatabase;
	}

	public String getDbuser() {
		return m_sDbUser;
	}

	public void setDbuser(String _sDbUser) {
		m_sDbUser = _sDbUser;
	}

	public String getDbpassword() {
		return m_sDbPassword;
	}

	public void setDbpassword(String _sDbPassword) {
		m_sDbPassword = _sDbPassword;
	}

	public void setRdbClientCharset(String _sRdbClientCharset) {
		m_sRdbClientCharset = _sRdbClientCharset;
	}

	public String getView() {
		return m_sView;
	}

	public void setView(String _sView) {
		m_sView = _sView;
	}

	public String getTable() {
		return m_sTable;
	}

	public void setTable(String _sTable) {
		m_sTable = _sTable;
	}
}
