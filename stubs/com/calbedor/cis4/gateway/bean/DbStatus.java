/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * Which kinds of relational database the gateway has loaded a driver for.
 */
public class DbStatus implements Serializable {

	private boolean m_bDb2;

	private boolean m_bMysql;

	private boolean m_bOracle;

	private boolean m_bSybase;

	private boolean m_bSqlserver;

	public boolean isDb2() {
		return m_bDb2;
	}

	public boolean isMysql() {
		return m_bMysql;
	}

	public void setMysql(boolean _bMysql) {
		m_bMysql = _bMysql;
	}

	public boolean isOracle() {
		return m_bOracle;
	}

	public boolean isSybase() {
		return m_bSybase;
	}

	public boolean isSqlserver() {
		return m_bSqlserver;
	}
}
