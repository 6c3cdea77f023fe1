/*
 * Describes one SMTP server and opens the socket to it. The static factories fetch an
 * SMTPServerConfig from SMTPServerConfigMapper. They copy its name, port, auth flag, user name and
 * password through setSMTPConfig, so the configured values replace the field defaults. The SSL
 * flag is not part of that copy and is set separately. Callers can then run validate, check
 * canAuth and call createSocket, which chooses the socket type from the SSL flag.
 */
package com.calbedor.infra.util.email;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyClassConfig;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * 邮件服务器配置
 * 简单用法
 * CMySMTPServer smtpserver = CMySMTPServer.getSMTPServerByName(strServerName);
 * CMySMTPServer smtpserver = CMySMTPServer.getDefaultSMTPServer();
 *
 */
public class CMySMTPServer extends CMyClassConfig {
	private static final int DEFAULT_PORT = 25;

	private static final boolean DEFAULT_AUTH = true;	
	/**SMTP服务器名称<P>
	 */
	private String m_sServerName;

	/**
	 * Named like a string but holds the port number, which is 25 until set.
	 */
	private int m_sServerPort = DEFAULT_PORT;

	/**验证<p>
	 */
	private boolean m_bAuth = DEFAULT_AUTH;

	/**登录名称<p>
	 * 如权限验证的话,可填帐户名 
	 */
	private String m_sUserName;

	/**登录密码<p>
	 * 如权限验证的话,可填密码
	 */
	private String m_sPassword;

	public void setServerName(String sServerName) {
		m_sServerName = sServerName;
	}
	
	public String getServerName() {
		return m_sServerName;
	}
	
	/**
	 * Set smtpServer's port
	 * @param nServerPort
	 */
	public void setServerPort(int nServerPort) {
		m_sServerPort = nServerPort;
	}
	
	public int getServerPort() {
		return m_sServerPort;
	}
	
	/**设置是否需要权限验证
	 * @param isAuth
	 */
	public void setAuth(boolean isAuth) {
		m_bAuth = isAuth;
	}
	
	public boolean needAuth() {
		return m_bAuth;
	}
	
	public void setUserName(String sUserName) {
		m_sUserName = sUserName;
	}
	
	public String getUserName() {
		return m_sUserName;
	}
	
	public void setPassword(String sPassword) {
		m_sPassword = sPassword;
	}
	
	public String getPassword() {
		return m_sPassword;
	}
	
	public void setSMTPConfig(SMTPServerConfig config) {
		// config must not be null. getSMTPServerByName with an unknown name passes the mapper's
		// null here and fails with NullPointerException.
		setServerName(config.getName());
		setServerPort(config.getPort());
		setAuth(config.isAuth());
		setUserName(config.getUserName());
		setPassword(config.getPassword());
	}

	public static CMySMTPServer getDefaultSMTPServer() {
		CMySMTPServer server = new CMySMTPServer();
		server.setSMTPConfig(SMTPServerConfigMapper.getInstance()
				.getDefaultSMTPServerConfig());
		return server;
	}
	
	public static CMySMTPServer getSMTPServerByName(String strName) {
		CMySMTPServer server = new CMySMTPServer();
		server.setSMTPConfig(SMTPServerConfigMapper.getInstance()
				.getSMTPServerConfigByName(strName));
		return server;
	}
	
	/**
	 * @exception com.calbedor.infra.util.email.CMyMailException
	 */
	public void validate() throws CMyMailException {
		if (getServerName() == null || getServerName().length() == 0) {
			throw new CMyMailException(I18NMessage.get(CMySMTPServer.class,
					"CMySMTPServer.label1", "邮件服务器名称无效！"));
		}

		// A config that never had a port set leaves 0 here, and this check rejects it.
		if (getServerPort() == 0) {
			throw new CMyMailException(I18NMessage.get(CMySMTPServer.class,
					"CMySMTPServer.label2", "邮件服务器端口不能为0！"));
		}
	}
	
	/**
	 * 用户名和密码都已设置时才能进行验证
	 */
	public boolean canAuth() {
		// Empty strings still count as set; only a null value makes this return false.
		if (getUserName() == null || getPassword() == null) {
			return false;
		}
		return true;
	}

	private boolean m_bSSLServer = false;
	
	public boolean isSSLServer(){
		return m_bSSLServer;
	}
	
	public void setSSLServer(boolean isSSLServer){
		m_bSSLServer = isSSLServer;
	}
	
	public Socket createSocket() throws IOException {
		if (isSSLServer()) {
			// SSL uses the JVM's default SSL socket factory, which connects and wraps in one step.
			// Otherwise a plain Socket connects to the same host and port.
			SocketFactory factory = SSLSocketFactory.getDefault();
			return ((SSLSocketFactory)factory).createSocket(getServerName(), getServerPort());
		}
		
		return new Socket(getServerName(), getServerPort());
	}
	
	public String toString(){
		StringBuffer strSMTPInfo = new StringBuffer();
		strSMTPInfo.append("SMTP Server: ").append(getServerName()).append(":").append(getServerPort()).append("\r\n");
		
		if (this.needAuth()) {
			// The password is left out of this text.
			strSMTPInfo.append("need auth, username: ").append(getUserName()).append("");
		} else {
			strSMTPInfo.append("do not need auth.");
		}
		
		return strSMTPInfo.toString();
	}
}
