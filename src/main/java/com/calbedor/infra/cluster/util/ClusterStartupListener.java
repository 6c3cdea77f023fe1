/*
 * Calls start on the shared cluster context when the web application initializes, and close on
 * shutdown.
 */
package com.calbedor.infra.cluster.util;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 依赖WEB的启动关闭上下
 */
public class ClusterStartupListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
		ClusterStartup.getContext().close();
	}

	public void contextInitialized(ServletContextEvent event) {
		ClusterStartup.getContext().start();
	}
}
