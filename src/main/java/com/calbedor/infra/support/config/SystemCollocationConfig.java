package com.calbedor.infra.support.config;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * One type of system setting (ConfigServer's config types): its number and its name.
 */
public class SystemCollocationConfig implements IConfigElement {
	private String m_sName;

	/**
	 * Stays 0 until setTypeId is called.
	 */
	private int m_nTypeId;

	public void setName(String _sName) {
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	public int getTypeId() {
		return m_nTypeId;
	}

	public void setTypeId(int _nTypeId) {
		m_nTypeId = _nTypeId;
	}
}
