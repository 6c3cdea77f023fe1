/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.socket.config;

/**
 * Address of the gateway (host, port), this client's id, charset, the wait for an answer in
 * milliseconds (robotvalue) and the machine code the client expects of a remote gateway.
 */
public class RobotConfig {

	private String m_sRobotId;

	private String m_sRobotHost;

	private int m_nRobotPort;

	private String m_sCharset;

	private int m_nRobotValue;

	private String m_sMachineCode;

	public String getRobotid() {
		return m_sRobotId;
	}

	public void setRobotid(String _sRobotId) {
		m_sRobotId = _sRobotId;
	}

	public String getRobothost() {
		return m_sRobotHost;
	}

	public void setRobothost(String _sRobotHost) {
		m_sRobotHost = _sRobotHost;
	}

	public int getRobotport() {
		return m_nRobotPort;
	}

	public void setRobotport(int _nRobotPort) {
		m_nRobotPort = _nRobotPort;
	}

	public void setCharset(String _sCharset) {
		m_sCharset = _sCharset;
	}

	public int getRobotvalue() {
		return m_nRobotValue;
	}

	public void setRobotvalue(int _nRobotValue) {
		m_nRobotValue = _nRobotValue;
	}

	public String getMachineCode() {
		return m_sMachineCode;
	}

	public void setMachineCode(String _sMachineCode) {
		m_sMachineCode = _sMachineCode;
	}
}
