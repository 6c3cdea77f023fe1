/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * When a task runs: policy 0 at once, 1 and up scheduled.
 */
public class RunConfig implements Serializable {

	private int m_nRunPolicy;

	public int getRun_policy() {
		return m_nRunPolicy;
	}

	public void setRun_policy(int _nRunPolicy) {
		m_nRunPolicy = _nRunPolicy;
	}
}
