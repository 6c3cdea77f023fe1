/*
 * Holds the settings for one file-naming style: a prefix, a token, an int adden, an optional
 * pattern and a flag for date-based directories. All values live in plain fields, and the
 * accessors read and write them without any checks. The IConfigElement name is fixed: getName
 * returns one constant string, and setName keeps nothing. Three public int constants are declared
 * alongside, but the fields are not tied to them.
 */
package com.calbedor.components.common.publish.config.persistent;

import com.calbedor.infra.config.persistent.IConfigElement;

public class FileNamedStyle implements IConfigElement {

	/**
	 * 默认构造器
	 */
	public FileNamedStyle() {
	}

	/**
	 * Sets only prefix, token and adden. The pattern stays null and dir-by-date stays true, the
	 * same as after the no-arg constructor.
	 */
	public FileNamedStyle(String _prefix, String _token, int _adden) {
		this.m_sPrefix = _prefix;
		this.m_sToken = _token;
		this.m_nAdden = _adden;
	}

	private String m_sPrefix;
	private String m_sToken;
	private int m_nAdden;

	/**
	 * 文件名前缀
	 * 
	 * @return 前缀字符串
	 */
	public String getPrefix() {
		return m_sPrefix;
	}

	public void setPrefix(String prefix) {
		this.m_sPrefix = prefix;
	}

	/**
	 * The argument is discarded, because getName always returns the literal below.
	 */
	public void setName(String _sName) {
	}

	public String getName() {
		return "Config For File Named Style"; //$NON-NLS-1$
	}

	public final static int NAMED_ID = 1;
	public final static int NAMED_PUBTIME = 2;
	public final static int NAMED_MULTIPLETEMPLATE = 3;

	/**
	 * @return Returns the adden.
	 */
	public int getAdden() {
		return m_nAdden;
	}

	/**
	 * @param adden
	 *            The adden to set.
	 */
	public void setAdden(int adden) {
		this.m_nAdden = adden;
	}

	/**
	 * @return Returns the token.
	 */
	public String getToken() {
		return m_sToken;
	}

	/**
	 * @param token
	 *            The token to set.
	 */
	public void setToken(String token) {
		this.m_sToken = token;
	}

	/**
	 * Null until setPattern is called, since neither constructor assigns it.
	 */
	private String m_sPattern = null;
	public String getPattern() {
		return m_sPattern;
	}
	public void setPattern(String pattern) {
		this.m_sPattern = pattern;
	}
	
	/**
	 * Defaults to true, so date-based directories are on unless setDirByDate(false) is called.
	 */
	private boolean m_bDirByDate = true;
	public boolean isDirByDate() {
		return this.m_bDirByDate;
	}
	public void setDirByDate(boolean _bDirByDate) {
		this.m_bDirByDate = _bDirByDate;
	}

}
