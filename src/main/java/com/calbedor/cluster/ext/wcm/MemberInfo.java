package com.calbedor.cluster.ext.wcm;

import java.io.Serializable;

/**
 * 集群成员的附加信息（成员属性cluster.extra.MemberInfo）：对外服务的地址、端口和检查地址，
 * 取自trswcmcluster.properties的cluster.extra.*。
 */
public class MemberInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_sHost = null;

	/**
	 * The port is 8080 unless it is set.
	 */
	private int m_nPort = 8080;

	private String m_sCheckURL = null;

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

	public String getCheckURL() {
		return m_sCheckURL;
	}

	public void setCheckURL(String _sCheckURL) {
		m_sCheckURL = _sCheckURL;
	}

	public String toString() {
		// Produces host:port, plus the check URL after a space when one is set. An unset host
		// prints as "null".
		return m_sHost + ":" + m_nPort + (m_sCheckURL == null ? "" : " " + m_sCheckURL);
	}
}
