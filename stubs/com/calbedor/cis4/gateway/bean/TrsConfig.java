/*
 * Stand-in for the gateway server's client layer (com.calbedor.cis4, another product's code that no
 * registry serves): only the members the gateway client (012/013_client) calls. See README, part gateway.
 */
package com.calbedor.cis4.gateway.bean;

import java.io.Serializable;

/**
 * How a task writes to the full-text server: charset code, key prefix, control group, policy,
 * batch size and temp directory.
 */
public class TrsConfig implements Serializable {

	private int m_nTrsCharset;

	private String m_sTrsPrefix;

	private String m_sTrsCtrl;

	private int m_nTrsPolicy;

	private int m_nTrsBatch;

	private String m_sTrsDirectory;

	public void setTrs_charset(int _nTrsCharset) {
		m_nTrsCharset = _nTrsCharset;
	}

	public void setTrs_prefix(String _sTrsPrefix) {
		m_sTrsPrefix = _sTrsPrefix;
	}

	public void setTrs_ctrl(String _sTrsCtrl) {
		m_sTrsCtrl = _sTrsCtrl;
	}

	public void setTrs_policy(int _nTrsPolicy) {
		m_nTrsPolicy = _nTrsPolicy;
	}

	public void setTrs_batch(int _nTrsBatch) {
		m_nTrsBatch = _nTrsBatch;
	}

	public void setTrs_directory(String _sTrsDirectory) {
		m_sTrsDirectory = _sTrsDirectory;
	}
}
