package com.calbedor.idm.interact.agent.socket;

/**
 * JMX view of the agent's connections to the IDS.
 */
public interface ClientTransferManagerMXBean {

	String[] getActiveHosts();

	String[] getProxies();

	int getIdleSize();

	int getActiveSize();

	int getErrorSize();

	int getClientSize();

	int getUsedCount();

	int getFailedCount();

	int getWaitedCount();

	int getWaitTime();

	void setWaitTime(int waitTime);

	/**
	 * Together with the wait time, this bounds how long a caller waits for an idle connection.
	 */
	int getMaxRetry();

	void setMaxRetry(int maxRetry);

	String getCurrActivities();
}
