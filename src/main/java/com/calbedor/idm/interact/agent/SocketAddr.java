package com.calbedor.idm.interact.agent;

/**
 * host and port of an IDS node
 */
public class SocketAddr {

	private String host;

	private int port;

	public SocketAddr(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Renders as host:port, for example ids1:2005.
	 */
	public String toString() {
		return host + ":" + port;
	}
}
