/*
 * Plain holder for one SMTP server's name, port, auth flag, user name and password.
 * SMTPServerConfigMapper keys these objects by name, and CMySMTPServer copies their values. The
 * port stays 0 and auth stays false until set.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.config.persistent.IConfigElement;

/**
 * SMTP服务器配置信息
 */
public class SMTPServerConfig implements IConfigElement {
	private String m_sName;
	
	private int port;

	private boolean m_bAuth;

	private String m_sUserName;

	private String m_sPassword;

	public boolean isAuth() {
		return m_bAuth;
	}
	
	public void setAuth(boolean isAuth) {
		m_bAuth = isAuth;
	}
	
	public String getPassword() {
		return m_sPassword;
	}
	
	public void setPassword(String sPassword) {
		m_sPassword = sPassword;
	}
	
	public String getUserName() {
		return m_sUserName;
	}
	
	public void setUserName(String sUserName) {
		m_sUserName = sUserName;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setName(String strName) {
		m_sName = strName;
	}
	
	public String getName() {
		return m_sName;
	}
}
