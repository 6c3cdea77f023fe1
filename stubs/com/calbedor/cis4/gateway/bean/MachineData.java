/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * One full-text server (and database on it) that a task writes to.
 */
public class MachineData implements Serializable {

	private int m_nMachineNo;

	private int m_nMachineView;

	private String m_sGroupName;

	private String m_sTrsServer;

	private String m_sTrsPort;

	private String m_sTrsUsername;

	private String m_sTrsPassword;

	private String m_sTrsDatabase;

	public void setMachine_no(int _nMachineNo) {
		m_nMachineNo = _nMachineNo;
	}

	public void setMachine_view(int _nMachineView) {
		m_nMachineView = _nMachineView;
	}

	public void setGroup_name(String _sGroupName) {
		m_sGroupName = _sGroupName;
	}

	public void setTrs_server(String _sTrsServer) {
		m_sTrsServer = _sTrsServer;
	}

	public void setTrs_port(String _sTrsPort) {
		m_sTrsPort = _sTrsPort;
	}

	public void setTrs_username(String _sTrsUsername) {
		m_sTrsUsername = _sTrsUsername;
	}

	public void setTrs_password(String _sTrsPassword) {
		m_sTrsPassword = _sTrsPassword;
	}

	public void setTrs_database(String _sTrsDatabase) {
		m_sTrsDatabase = _sTrsDatabase;
	}
}
