/*
 * Wraps a servlet request so that session calls go through a SessionContext rather than the
 * container. getSession hands out the HttpSession of a Session that the context makes when needed.
 * The requested-session-id queries read from a RequestSessionInfo, which the context loads on the
 * first such query and which is reused afterward. The response is kept so the context can use it
 * when making a session.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.RequestSessionInfo;
import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

class HttpServletRequestFacade extends HttpServletRequestWrapper {

    private SessionContext context;

    private Session session;

    private HttpServletResponse response;

    private RequestSessionInfo requestSessionInfo;

    public HttpServletRequestFacade(HttpServletRequest request,
                                    SessionContext context, HttpServletResponse response,
                                    Session session) {
        super(request);
        this.context = context;
        this.response = response;
        this.session = session;
    }

    /**
     * With no starting session, the first getSession(true) call asks the context to make one.
     */
    public HttpServletRequestFacade(HttpServletRequest request,
                                    SessionContext context, HttpServletResponse response) {
        super(request);
        this.context = context;
        this.response = response;
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    public HttpSession getSession(boolean create) {
        // A new session is made only when create is true and there is none or the held one is no
        // longer valid. With create false, an invalid held session is still returned.
        if (create && (this.session == null || !this.session.isValid())) {
            this.session = this.context.makeSession((HttpServletRequest) this
                    .getRequest(), this.response, false);
        }
        if (this.session != null)
            return this.session.getHttpSession();
        return null;
    }

    /**
     * Loaded lazily and cached, so the id queries share one loadSessionInfo call per wrapper.
     */
    public String getRequestedSessionId() {
        if (requestSessionInfo == null)
            requestSessionInfo = this.context
                    .loadSessionInfo((HttpServletRequest) this.getRequest());
        return this.requestSessionInfo.getRequestedSessionId();
    }

    public boolean isRequestedSessionIdFromCookie() {
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) this.getRequest());
        return this.requestSessionInfo.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) this.getRequest());
        return this.requestSessionInfo.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdFromUrl() {
        return this.isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        if (requestSessionInfo == null)
            requestSessionInfo = this.context
                    .loadSessionInfo((HttpServletRequest) this.getRequest());
        return this.requestSessionInfo.isRequestedSessionIdValid();
    }
}
