package com.calbedor.idm.interact.agent;

import com.calbedor.idm.exception.IdMException;

/**
 * Holds the one agent of this web application, configured by /trsids-agent.properties. The agent
 * is created here; {@link IAgent#initAndStart()} starts it.
 */
public class AgentFactory {

	private static final String CONFIG_FILE = "/trsids-agent.properties";

	private static IAgent instance;

	/**
	 * Synchronized so that concurrent first calls build only one agent. A failed build leaves
	 * instance null, so the next call tries again.
	 */
	public static synchronized IAgent getInstance() {
		if (instance == null) {
			try {
				instance = new AgentV2(CONFIG_FILE);
			} catch (IdMException e) {
				throw new IllegalStateException("fail to create IDS agent: " + e.getMessage(), e);
			}
		}
		return instance;
	}
}
