/*
 * A servlet filter built on SessionFilterBase that takes its session context from the cluster
 * server's session manager. It turns HTTP-session compatibility on and returns null for the ignore
 * prefixes, ignore suffixes and session accessor.
 */
package com.calbedor.infra;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.TRSWCMClusterServer;
import com.calbedor.infra.session.SessionAccessor;
import com.calbedor.infra.session.SessionContext;
import com.calbedor.infra.session.util.SessionFilterBase;

import javax.servlet.FilterConfig;

/**
 * 集群Session过滤器
 */
public class ClusterSessionFileter extends SessionFilterBase {

	/**
	 * 构造方法
	 */
	public ClusterSessionFileter() {
		super();
	}

	@Override
	protected boolean loadHttpSessionCompatible(FilterConfig pConfig) {
		// Returns true for every config.
		return true;
	}

	@Override
	protected String[] loadIgnoreURIPrefix(FilterConfig pConfig) {
		// 不需要处理……
		return null;
	}

	@Override
	protected String[] loadIgnoreURISurfix(FilterConfig pConfig) {
		// 不需要处理……
		return null;
	}

	@Override
	protected SessionAccessor loadSessionAccessor(FilterConfig pConfig) {
		// 不需要处理……
		return null;
	}

	/**
	 * 只有这里是重点，从集群服务器的SessionManager获得SessionContext；
	 * 集群服务器不可用时返回null
	 */
	@Override
	protected SessionContext loadSeesionContext(FilterConfig pConfig) {
		// Looks the cluster server up through DreamFactory each time this hook runs. If the object
		// registered under that id is another type, the cast throws ClassCastException.
		TRSWCMClusterServer clusterServer = (TRSWCMClusterServer) DreamFactory
				.createObjectById("TRSWCMClusterServer");
		if (clusterServer == null || clusterServer.getContext() == null) {
			return null;
		}
		SessionContext sessionContext = clusterServer.getContext()
				.getSessionManager().getSessionContext();
		return sessionContext;
	}
}
