/*
 * Plugs fixed settings into the base session filter: HTTP-session compatibility on, one ignored
 * URI prefix and suffix, and a thread-bound accessor. The session context comes from the shared
 * cluster context.
 */
package com.calbedor.infra.cluster.util;

import com.calbedor.infra.session.SessionAccessor;
import com.calbedor.infra.session.SessionContext;
import com.calbedor.infra.session.util.SessionFilterBase;
import com.calbedor.infra.session.util.ThreadContext;

import javax.servlet.FilterConfig;

public class ClusterSessionFilterImplDemo extends SessionFilterBase {

	protected boolean loadHttpSessionCompatible(FilterConfig filtercfg) {
		return true;
	}

	protected String[] loadIgnoreURIPrefix(FilterConfig filtercfg) {
		return new String[] { "test" };
	}

	protected String[] loadIgnoreURISurfix(FilterConfig filtercfg) {
		return new String[] { "test.jsp" };
	}

	protected SessionContext loadSeesionContext(FilterConfig filtercfg) {
		SessionContext sessionctx = null;
		sessionctx = ClusterStartup.getContext().getSessionManager()
				.getSessionContext();
		// The shared session context takes this filter's servlet context. If the cluster context
		// does not exist yet, getContext builds and starts it first.
		sessionctx.setServletContext(filtercfg.getServletContext());
		return sessionctx;
	}

	protected SessionAccessor loadSessionAccessor(FilterConfig filtercfg) {
		return new ThreadContext();
	}
}
