package com.calbedor.infra;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * One server ServerControl starts: its name and the id of its bean. The ServerConfig elements of
 * the domain config files are started in file order.
 */
public class ServerConfig implements IConfigElement {
	private String m_sName;

	private String m_sBeanId;

	/**
	 * Defaults to false: unless set, a server that does not start stops the whole start.
	 */
	private boolean m_bOptional = false;

	public void setName(String _sName) {
		m_sName = _sName;
	}

	public String getName() {
		return m_sName;
	}

	public String getBeanId() {
		return m_sBeanId;
	}

	public void setBeanId(String _sBeanId) {
		m_sBeanId = _sBeanId;
	}

	/** An optional engine: when it stays off (its switch, or no outside server), the start goes on. */
	public boolean isOptional() {
		return m_bOptional;
	}

	public void setOptional(boolean _bOptional) {
		m_bOptional = _bOptional;
	}

	/**
	 * Shown in start logs and error messages as "name[beanId]".
	 */
	public String toString() {
		return m_sName + "[" + m_sBeanId + "]";
	}
}
