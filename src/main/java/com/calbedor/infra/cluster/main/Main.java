/*
 * Loads cluster settings from a properties resource at the classpath root, starts a cluster
 * context with them, then keeps the main thread alive.
 */
package com.calbedor.infra.cluster.main;

import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.impl.ClusterContextImpl;

import java.net.URL;

public class Main {
	public static void main(String args[]) {
		ClusterConfig conf = new ClusterConfig();
		URL u = Main.class.getResource("/trswcmcluster.properties");
		conf.load(u);

		ClusterContextImpl impl = new ClusterContextImpl();
		impl.setConfig(conf);
		impl.start();
		// The loop never ends on its own, and any exception thrown by sleep is ignored.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {

			}
		}
	}
}
