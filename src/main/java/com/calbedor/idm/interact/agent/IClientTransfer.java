package com.calbedor.idm.interact.agent;

import java.io.IOException;

/**
 * One connection of the agent to one IDS node (a socket, or HTTP posts).
 */
public interface IClientTransfer {

	/** opens the connection */
	void init() throws IOException;

	/** registers this application's run-time settings with the IDS node, after init */
	void initCoAppConfig() throws IOException;

	/** sends a whole request packet and returns the whole response packet */
	byte[] getResponse(byte[] request) throws IOException;

	void close();

	/**
	 * Together with getPort, this names the IDS node the connection talks to.
	 */
	String getHost();

	int getPort();

	boolean isSocketAlive();

	/** the key the IDS node gave itself in its answer to initCoAppConfig */
	String getNodeKeyOfIDSServer();
}
