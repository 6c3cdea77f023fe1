/*
 * A test extension that prints each cluster call it receives. startTest registers instances test1
 * and test2 on the shared extension manager. A new thread then sends one value to each id 1000
 * times, sleeping 50 ms between rounds, which takes at least 50 seconds.
 */
package com.calbedor.infra.cluster.util;

import com.calbedor.infra.cluster.Extension;
import com.calbedor.infra.cluster.ExtensionManager;
import com.calbedor.infra.cluster.Member;

public class ExtensionTester implements Extension {

	private String extensionId;

	public static final void startTest() {
		final ExtensionTester ext1 = new ExtensionTester("test1");
		final ExtensionTester ext2 = new ExtensionTester("test2");
		final ExtensionManager em = ClusterStartup.getContext().getExtensionManager();
		em.addExtension(ext1);
		em.addExtension(ext2);
		(new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 1000; i++) {
						em.sendToCluster("test1", "TestValue1");
						em.sendToCluster("test2", "TestValue2");
						sleep(50);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public ExtensionTester(String szId) {
		this.extensionId = szId;
	}

	/**
	 * Prints the extension id, the caller and the arguments to standard output, and returns null
	 * as the call result.
	 */
	public Object callByCluster(Object args, Member caller) {
		System.out.println(new StringBuffer("Ext:").append(
				this.getExtensionId()).append(" call by:").append(caller)
				.append(" with:").append(args).toString());
		return null;
	}

	public String getExtensionId() {
		return this.extensionId;
	}
}
