package com.calbedor.infra.util.uftp;

/**
 * 一个分发目标（FTP 或 SFTP 服务器）的连接设置
 */
public class FtpConfig {

	private String m_sProtocol = "FTP";

	private String m_sHost;

	/**
	 * 21 is the standard FTP port. setProtocol("SFTP") does not change the port.
	 */
	private int m_nPort = 21;

	private String m_sUserName;

	private String m_sPassWord;

	private String m_sRootPath = "/";

	private boolean m_bPassive = true;

	private int m_nMaxClient = 5;

	/**
	 * 5 * 60 * 1000 = 300000 ms, which is five minutes.
	 */
	private long m_lMaxIdleMills = 5 * 60 * 1000L;

	public String getProtocol() {
		return m_sProtocol;
	}

	/**
	 * "FTP" 或 "SFTP"
	 */
	public void setProtocol(String _sProtocol) {
		// Trimmed and upper-cased, so " sftp" becomes "SFTP"; null stays null.
		m_sProtocol = _sProtocol == null ? null : _sProtocol.trim().toUpperCase();
	}

	public String getHost() {
		return m_sHost;
	}

	public void setHost(String _sHost) {
		m_sHost = _sHost;
	}

	public int getPort() {
		return m_nPort;
	}

	public void setPort(int _nPort) {
		m_nPort = _nPort;
	}

	public String getUserName() {
		return m_sUserName;
	}

	public void setUserName(String _sUserName) {
		m_sUserName = _sUserName;
	}

	public String getPassWord() {
		return m_sPassWord;
	}

	public void setPassWord(String _sPassWord) {
		m_sPassWord = _sPassWord;
	}

	/**
	 * 匿名登录：用户 anonymous，密码为空
	 */
	public void setAnonymous(boolean _bAnonymous) {
		// false leaves the user name and password as they are.
		if (_bAnonymous) {
			m_sUserName = "anonymous";
			m_sPassWord = "";
		}
	}

	public String getRootPath() {
		return m_sRootPath;
	}

	public void setRootPath(String _sRootPath) {
		m_sRootPath = _sRootPath;
	}

	public boolean getPassive() {
		return m_bPassive;
	}

	public void setPassive(boolean _bPassive) {
		m_bPassive = _bPassive;
	}

	/**
	 * 到这个目标的最大连接数
	 */
	public int getMaxClient() {
		return m_nMaxClient;
	}

	public void setMaxClient(int _nMaxClient) {
		m_nMaxClient = _nMaxClient;
	}

	/**
	 * 连接空闲多久（毫秒）后关闭
	 */
	public long getMaxIdleMills() {
		return m_lMaxIdleMills;
	}

	public void setMaxIdleMills(long _lMaxIdleMills) {
		m_lMaxIdleMills = _lMaxIdleMills;
	}
}
