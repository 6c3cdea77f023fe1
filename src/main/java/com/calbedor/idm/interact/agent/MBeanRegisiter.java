package com.calbedor.idm.interact.agent;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Publishes the agent's socket pool over JMX.
 */
public class MBeanRegisiter {

	public static void registerSocketHostManagerMBean(ClientTransferManager manager) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.calbedor.idm:type=ClientTransferManager,agent="
				+ ObjectName.quote(String.valueOf(manager.getAgent().getAgentName())));
		// a restarted agent replaces the bean of its earlier run
		if (server.isRegistered(name)) {
			server.unregisterMBean(name);
		}
		server.registerMBean(manager, name);
	}
}
