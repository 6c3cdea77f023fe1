/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * One column of a task's table or view: name, JDBC type (java.sql.Types), whether it is the key,
 * and the alias it gets in the target.
 */
public class FieldData implements Serializable {

	private String m_sFieldName;

	private int m_nFieldType;

	private boolean m_bFieldUpk;

	private String m_sAlias;

	public FieldData(String _sFieldName, int _nFieldType) {
		m_sFieldName = _sFieldName;
		m_nFieldType = _nFieldType;
	}

	public String getField_name() {
		return m_sFieldName;
	}

	public int getField_type() {
		return m_nFieldType;
	}

	public boolean isField_upk() {
		return m_bFieldUpk;
	}

	public void setField_upk(boolean _bFieldUpk) {
		m_bFieldUpk = _bFieldUpk;
	}

	public void setAlias(String _sAlias) {
		m_sAlias = _sAlias;
	}
}
