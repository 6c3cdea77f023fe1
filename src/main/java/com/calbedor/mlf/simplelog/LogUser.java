package com.calbedor.mlf.simplelog;

/**
 * 操作日志中记录的用户：用户名、真实姓名、登录IP和所属组名。
 */
public class LogUser {
	/**
	 * The no-argument constructor leaves every field "". The other constructors and the build
	 * methods store values as given, null included.
	 */
	private String m_sName = "";

	private String m_sTrueName = "";

	private String m_sLoginIP = "";

	private String m_sGroupNames = "";

	public LogUser() {
	}

	public LogUser(String _sName, String _sTrueName, String _sLoginIP) {
		this.m_sName = _sName;
		this.m_sTrueName = _sTrueName;
		this.m_sLoginIP = _sLoginIP;
	}

	public LogUser(String _sName, String _sTrueName, String _sLoginIP,
			String _sGroupNames) {
		this(_sName, _sTrueName, _sLoginIP);
		this.m_sGroupNames = _sGroupNames;
	}

	/**
	 * Each build method returns this so calls can be chained.
	 */
	public LogUser buildName(String _sName) {
		this.m_sName = _sName;
		return this;
	}

	public LogUser buildTrueName(String _sTrueName) {
		this.m_sTrueName = _sTrueName;
		return this;
	}

	public LogUser buildLoginIP(String _sLoginIP) {
		this.m_sLoginIP = _sLoginIP;
		return this;
	}

	public LogUser buildGroupNames(String _sGroupNames) {
		this.m_sGroupNames = _sGroupNames;
		return this;
	}

	public String getName() {
		return m_sName;
	}

	public String getTrueName() {
		return m_sTrueName;
	}

	public String getLoginIP() {
		return m_sLoginIP;
	}

	public String getGroupNames() {
		return m_sGroupNames;
	}

	/**
	 * Group names are left out of this form.
	 */
	public String toString() {
		return m_sName + "(" + m_sTrueName + ")@" + m_sLoginIP;
	}
}
