/*
 * Wraps a servlet request so that HttpSession lookups go through a SessionContext instead of the
 * container. The filter builds it with either an already loaded Session or the response to use
 * when creating one. getSession creates a session through context.makeSession only when none is
 * held and creation is requested, then keeps it for later calls. The requested-session-id queries
 * load one RequestSessionInfo from the context on first use and reuse it for every later query on
 * the same wrapper.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.RequestSessionInfo;
import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HttpServletRequest的装饰器,在大量与HttpSession有关方法的调用上进行了封装<br>
 * 目的在于:
 * <ul>
 * <li>兼容HttpSession接口
 * <li>避免系统调用loadSession()与makeSession()时的繁琐数据准备代码
 * </ul>
 *
 */
class HttpServletRequestFacade extends HttpServletRequestWrapper {
    private SessionContext context;
    /**
     * Set by the session constructor; with the response constructor it starts null and is filled
     * by the first getSession(true), after which that same session is returned.
     */
    private Session session;
    /**
     * Only the response-taking constructor sets this; it is handed to makeSession when a session
     * has to be created.
     */
    private HttpServletResponse response;
    /**
     * Loaded on the first requested-session-id query and cached, so the context is asked at most
     * once per wrapper.
     */
    private RequestSessionInfo requestSessionInfo;

    public HttpServletRequestFacade(HttpServletRequest request, SessionContext sessionContext, Session seesion) {
        super(request);

        context = sessionContext;
        session = seesion;
    }

    public HttpServletRequestFacade(HttpServletRequest request, SessionContext sessionContext, HttpServletResponse response) {
        super(request);

        this.context = sessionContext;
        this.response = response;
    }

    /**
     * 获取当前的可用session,如果当前session为空则创建新session
     */
    public HttpSession getSession() {
        return getSession(true);
    }

    /**
     * 获取当前的可用session,如果当前session为空且需要创建的情况则创建新session
     */
    public HttpSession getSession(boolean create) {
        // With create false and no session held, nothing is created and null is returned without
        // touching the context.
        if (create &&
        // 合法性验证
            session == null) {
            // The underlying request, not this wrapper, is passed, so the context sees the
            // original request.
            session = context.makeSession((HttpServletRequest) getRequest(), response, false);
        }

        // 方法调用
        return (session != null ? session.getHttpSession() : null);
    }

    /**
     * 获取请求页面指定的sessionId
     */
    public String getRequestedSessionId() {
        // 数据准备
        if (requestSessionInfo == null)
            requestSessionInfo = context.loadSessionInfo((HttpServletRequest) getRequest());

        // 方法调用
        return requestSessionInfo.getRequestedSessionId();
    }

    /**
     * 获取sessionId的值是否从Cookie中获得
     */
    public boolean isRequestedSessionIdFromCookie() {
        // 数据准备
        if (requestSessionInfo == null)
            requestSessionInfo = context.loadSessionInfo((HttpServletRequest) getRequest());

        // 方法调用
        return requestSessionInfo.isRequestedSessionIdFromCookie();
    }

    /**
     * 获取sessionId的值是否来自于请求页面的URL参数
     */
    public boolean isRequestedSessionIdFromURL() {
        // 数据准备
        if (requestSessionInfo == null)
            requestSessionInfo = context.loadSessionInfo((HttpServletRequest) getRequest());

        // 方法调用
        return requestSessionInfo.isRequestedSessionIdFromURL();
    }

    /**
     * 获取sessionId的值是否来自于请求页面的URL参数<br>
     * 该方法内部直接调用isRequestedSessionIdFromURL方法
     *
     * @deprecated
     */
    public boolean isRequestedSessionIdFromUrl() {
        // 方法调用
        return isRequestedSessionIdFromURL();
    }

    /**
     * sessionId的值是否有效且可用于获取当前session
     */
    public boolean isRequestedSessionIdValid() {
        // 数据准备
        if (requestSessionInfo == null)
            requestSessionInfo = context.loadSessionInfo((HttpServletRequest) getRequest());

        // 方法调用
        return requestSessionInfo.isRequestedSessionIdValid();
    }
}
