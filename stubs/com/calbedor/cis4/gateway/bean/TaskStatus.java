/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * Run state of one task as the gateway reports it: status (0 stopped, 1 running), next run time
 * and number of runs.
 */
public class TaskStatus implements Serializable {

	private String m_sTaskName;

	private int m_nStatus;

	private long m_lNextRuntime;

	private int m_nRunTime;

	public TaskStatus(String _sTaskName, int _nStatus, long _lNextRuntime, int _nRunTime) {
		m_sTaskName = _sTaskName;
		m_nStatus = _nStatus;
		m_lNextRuntime = _lNextRuntime;
		m_nRunTime = _nRunTime;
	}

	public String getTask_name() {
		return m_sTaskName;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public long getNext_runtime() {
		return m_lNextRuntime;
	}

	public int getRun_time() {
		return m_nRunTime;
	}
}
