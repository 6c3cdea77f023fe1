package com.calbedor.infra.config;

import com.calbedor.infra.BaseServer;

/**
 * A server that reads one kind of settings (m_sAppName, e.g. "service") from the config tree.
 * Once started it can be found by that name through TRSConfigServer.findConfigServerById.
 */
public abstract class BaseConfigServer extends BaseServer {
	protected String m_sAppName;

	private String m_sConfigPath;

	public String getAppName() {
		return m_sAppName;
	}

	public String getConfigPath() {
		return m_sConfigPath;
	}

	public void setConfigPath(String _sConfigPath) {
		m_sConfigPath = _sConfigPath;
	}

	public void startup() {
		// The server registers only if the base startup left it started, so a server that failed
		// to start can never be found by name.
		super.startup();
		if (isStarted()) {
			TRSConfigServer.register(this);
		}
	}

	public void shutdown() {
		// Unregistering first means lookups stop returning this server before its shutdown begins.
		TRSConfigServer.unregister(this);
		super.shutdown();
	}
}
