package com.calbedor.infra.support.cache;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * One cache manager CacheServer starts: its name and the id of its ICacheMgr bean.
 */
public class CacheMgrConfig implements IConfigElement {
	/**
	 * No checks are made; each value stays null until its setter is called.
	 */
	private String m_sName;

	private String m_sBeanId;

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
}
