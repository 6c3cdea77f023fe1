package com.calbedor.idm.interact.agent.watcher;

import com.calbedor.idm.interact.agent.IAgent;

import org.apache.log4j.Logger;

/**
 * Watches whether the agent still holds a working connection to the IDS, and logs each change.
 * It ends when the agent is stopped.
 */
public class ServerStatusWatcher extends Thread {
	private static final Logger LOG = Logger.getLogger(ServerStatusWatcher.class);

	private static final long INTERVAL_MS = 30000L;

	private IAgent agent;

	/**
	 * Starts true, so the first check logs only if the server is already unreachable.
	 */
	private volatile boolean alive = true;

	public ServerStatusWatcher(IAgent agent) {
		this.agent = agent;
		setName("TRSIDSAgent.ServerStatusWatcher." + agent.getAgentName());
		// Daemon, so this thread never keeps the JVM running on its own.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				// Sleeps before checking, so the first check comes 30 s after start. An interrupt
				// ends the thread.
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			if (!agent.isStarted()) {
				return;
			}
			boolean nowAlive = agent.isSocketAlive();
			if (nowAlive != alive) {
				if (nowAlive) {
					LOG.info("IDS Server is reachable again");
				} else {
					LOG.error("IDS Server is not reachable: no working connection");
				}
			}
			alive = nowAlive;
		}
	}

	public boolean isSSOServerAlive() {
		// Also asks the socket now, so a loss since the last check shows at once.
		return alive && agent.isSocketAlive();
	}
}
