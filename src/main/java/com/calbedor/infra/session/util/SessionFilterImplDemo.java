/*
 * Sample subclass that turns HttpSession compatibility on, ignores servlet paths starting with
 * "test" or ending in "test.jsp", builds and starts its own StandardContextImpl, and publishes
 * sessions through a ThreadContext.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.SessionAccessor;
import com.calbedor.infra.session.SessionContext;
import com.calbedor.infra.session.impl.StandardContextImpl;

import javax.servlet.FilterConfig;

/**
 * <i>SessionFilterBase</i>的implements例(自带context实例+兼容HttpSession) <br>
 * <b>由于持有session上下文控制对象的缘故,此生成的session过滤器使用独立的sesison空间(与其他web点),使用时谨慎.</b>
 */
public class SessionFilterImplDemo extends SessionFilterBase {
    protected boolean loadHttpSessionCompatible(FilterConfig filterConfig) {
        return true;
    }

    protected String[] loadIgnoreURIPrefix(FilterConfig filterConfig) {
        return new String[] { "test" };
    }

    protected String[] loadIgnoreURISurfix(FilterConfig filterConfig) {
        return new String[] { "test.jsp" };
    }

    protected SessionContext loadSeesionContext(FilterConfig filterConfig) {
        // Each filter instance creates its own context, so its sessions are not shared with other
        // filters.
        SessionContext seeionContext = new StandardContextImpl();
        // The base class sets the servlet context again after this hook returns; here it is set
        // before start is called.
        seeionContext.setServletContext(filterConfig.getServletContext());
        seeionContext.start();

        return seeionContext;
    }

    protected SessionAccessor loadSessionAccessor(FilterConfig filterConfig) {
        // ThreadContext keeps the session in a static ThreadLocal, so any instance or its static
        // getSession reads the same per-thread slot.
        return new ThreadContext();
    }
}
