/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * A task's relational source: type code, server, database, login, table or view, charsets, select
 * condition, and policy (0 full, 1 incremental).
 */
public class RdbConfig implements Serializable {

	private int m_nRdbType;

	private String m_sRdbServer;

	private String m_sRdbDatabase;

	private String m_sRdbUsername;

	private String m_sRdbPassword;

	private String m_sRdbTable;

	private boolean m_bRdbView;

	private String m_sRdbVname;

	private String m_sRdbTemp;

	private String m_sRdbSelect;

	private int m_nRdbCharset;

	private String m_sRdbClientCharset;

	private int m_nRdbPolicy;

	private int m_nRdbAllType;

	private boolean m_bRdbUserPk;

	private int m_nRdbSegThread;

	private int m_nRdbSegRecord;

	public int getRdb_type() {
		return m_nRdbType;
	}

	public void setRdb_type(int _nRdbType) {
		m_nRdbType = _nRdbType;
	}

	public String getRdb_server() {
		return m_sRdbServer;
	}

	public void setRdb_server(String _sRdbServer) {
		m_sRdbServer = _sRdbServer;
	}

	public String getRdb_database() {
		return m_sRdbDatabase;
	}

	public void setRdb_database(String _sRdbDatabase) {
		m_sRdbDatabase = _sRdbDatabase;
	}

	public String getRdb_username() {
		return m_sRdbUsername;
	}

	public void setRdb_username(String _sRdbUsername) {
		m_sRdbUsername = _sRdbUsername;
	}

	public String getRdb_password() {
		return m_sRdbPassword;
	}

	public void setRdb_password(String _sRdbPassword) {
		m_sRdbPassword = _sRdbPassword;
	}

	public String getRdb_table() {
		return m_sRdbTable;
	}

	public void setRdb_table(String _sRdbTable) {
		m_sRdbTable = _sRdbTable;
	}

	public boolean isRdb_view() {
		return m_bRdbView;
	}

	public void setRdb_view(boolean _bRdbView) {
		m_bRdbView = _bRdbView;
	}

	public String getRdb_vname() {
		return m_sRdbVname;
	}

	public void setRdb_vname(String _sRdbVname) {
		m_sRdbVname = _sRdbVname;
	}

	public void setRdb_temp(String _sRdbTemp) {
		m_sRdbTemp = _sRdbTemp;
	}

	public void setRdb_select(String _sRdbSelect) {
		m_sRdbSelect = _sRdbSelect;
	}

	public void setRdb_charset(int _nRdbCharset) {
		m_nRdbCharset = _nRdbCharset;
	}

	public String getRdb_client_charset() {
		return m_sRdbClientCharset;
	}

	public void setRdb_client_charset(String _sRdbClientCharset) {
		m_sRdbClientCharset = _sRdbClientCharset;
	}

	public int getRdb_policy() {
		return m_nRdbPolicy;
	}

	public void setRdb_policy(int _nRdbPolicy) {
		m_nRdbPolicy = _nRdbPolicy;
	}

	public void setRdb_all_type(int _nRdbAllType) {
		m_nRdbAllType = _nRdbAllType;
	}

	public void setRdb_user_pk(boolean _bRdbUserPk) {
		m_bRdbUserPk = _bRdbUserPk;
	}

	public void setRdb_seg_thread(int _nRdbSegThread) {
		m_nRdbSegThread = _nRdbSegThread;
	}

	public void setRdb_seg_record(int _nRdbSegRecord) {
		m_nRdbSegRecord = _nRdbSegRecord;
	}
}
