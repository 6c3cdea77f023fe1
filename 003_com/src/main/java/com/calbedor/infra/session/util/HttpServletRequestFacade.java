/*
 * Wraps a servlet request so that its session calls are answered by a SessionContext and not by
 * the container. Each constructor registers the wrapper as a listener on the context. The Session
 * is either passed in or made on the first getSession(true), and it is dropped when the context
 * reports its HttpSession destroyed. The requested-session-id queries share one
 * RequestSessionInfo, which is loaded from the context on first use and cached for the rest of the
 * request.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.RequestSessionInfo;
import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

class HttpServletRequestFacade extends HttpServletRequestWrapper implements
        HttpSessionListener {
    /**
     * This constructor takes no response, so a session made later through makeSession receives a
     * null response.
     */
    public HttpServletRequestFacade(HttpServletRequest request,
            SessionContext context, Session session) {
        super(request);
        this.context = context;
        this.session = session;
        context.addListener(this);
    }

    public HttpServletRequestFacade(HttpServletRequest request,
            SessionContext context, HttpServletResponse response,
            Session session) {
        super(request);
        this.context = context;
        this.response = response;
        this.session = session;
        context.addListener(this);
    }

    /**
     * Used when no session exists yet; the session stays null until getSession(true) makes one.
     */
    public HttpServletRequestFacade(HttpServletRequest request,
            SessionContext context, HttpServletResponse response) {
        super(request);
        this.context = context;
        this.response = response;
        context.addListener(this);
    }

    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * With false and no session held, this returns null without touching the context. With true,
     * the new session is kept, so later calls return the same HttpSession until sessionDestroyed
     * clears it.
     */
    public HttpSession getSession(boolean createIfNecessary) {
        if (createIfNecessary && session == null)
            session = context.makeSession((HttpServletRequest) getRequest(),
                    response, false);
        if (session != null)
            return session.getHttpSession();
        else
            return null;
    }

    public String getRequestedSessionId() {
        // This lazy load is shared with the three methods below, and whichever runs first fills
        // the cache.
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) getRequest());
        return requestSessionInfo.getRequestedSessionId();
    }

    public boolean isRequestedSessionIdFromCookie() {
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) getRequest());
        return requestSessionInfo.isRequestedSessionIdFromCookie();
    }

    public boolean isRequestedSessionIdFromURL() {
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) getRequest());
        return requestSessionInfo.isRequestedSessionIdFromURL();
    }

    /**
     * Older spelling of the servlet API method, forwarded to the URL variant.
     */
    public boolean isRequestedSessionIdFromUrl() {
        return isRequestedSessionIdFromURL();
    }

    public boolean isRequestedSessionIdValid() {
        if (requestSessionInfo == null)
            requestSessionInfo = context
                    .loadSessionInfo((HttpServletRequest) getRequest());
        return requestSessionInfo.isRequestedSessionIdValid();
    }

    public void sessionCreated(HttpSessionEvent httpsessionevent) {
    }

    public void sessionDestroyed(HttpSessionEvent httpsessionevent) {
        // The comparison is by reference, so only the wrapper's own session is forgotten; after
        // that, getSession(true) makes a new one.
        if (session != null
                && httpsessionevent.getSession() == session.getHttpSession())
            session = null;
    }

    private SessionContext context;
    private Session session;
    private HttpServletResponse response;
    private RequestSessionInfo requestSessionInfo;
}
