/*
 * Holds one cluster context for the whole process. Either setContext installs it, or the first
 * getContext call builds it from the trswcmcluster.properties classpath resource and starts it.
 * Both paths take the same mutex before assigning.
 */
package com.calbedor.infra.cluster.util;

import com.calbedor.infra.cluster.ClusterConfig;
import com.calbedor.infra.cluster.ClusterContext;
import com.calbedor.infra.cluster.impl.ClusterContextImpl;

import java.net.URL;

import org.apache.log4j.Logger;

/**
 * 开始类,根据无参构造trswcmcluster.properties文件生成ClusterContext
 */
public final class ClusterStartup {

	private static final Logger s_logger = Logger
			.getLogger(ClusterStartup.class);

	private static final Object s_objMutex = new Object();

	private static ClusterContext s_oContext = null;

	public static final ClusterContext getContext() {
		// Checks once without the lock and again inside it, so the default context is built only
		// when nothing has been set.
		if (s_oContext == null) {
			synchronized (s_objMutex) {
				if (s_oContext == null) {
					s_oContext = initDefaultContext();
				}
			}
		}
		return s_oContext;
	}

	public static final void setContext(ClusterContext oContext) {
		synchronized (s_objMutex) {
			if (oContext == null) {
				s_logger.error("context is null");
				throw new IllegalArgumentException("context is null");
			}
			// Only the first context installed is kept, including one built by getContext. Passing
			// the same instance again just logs a warning, while passing a different one throws.
			if (s_oContext == null) {
				s_oContext = oContext;
				return;
			} else if (s_oContext == oContext) {
				s_logger.warn("dup setContext call");
				return;
			} else {
				s_logger.error("collision setContext call");
				throw new IllegalStateException("");
			}
		}
	}

	/**
	 * The context is started before it is returned, so every getContext caller gets a started
	 * context.
	 */
	private static final ClusterContext initDefaultContext() {
		// config
		URL url = ClusterStartup.class
				.getResource("/trswcmcluster.properties");
		ClusterConfig clusterConfig = new ClusterConfig();
		clusterConfig.load(url);
		// context
		ClusterContext clusterctx = new ClusterContextImpl();
		((ClusterContextImpl) clusterctx).setConfig(clusterConfig);
		((ClusterContextImpl) clusterctx).start();
		return clusterctx;
	}
}
