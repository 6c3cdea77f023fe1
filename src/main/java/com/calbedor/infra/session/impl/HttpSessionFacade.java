package com.calbedor.infra.session.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * 暴露给应用程序的HttpSession，所有操作都转给StandardSessionBase
 */
final class HttpSessionFacade implements HttpSession
{
    private final StandardSessionBase session;

    /**
     * Every call is forwarded to this session; the facade keeps no state of its own.
     */
    HttpSessionFacade(StandardSessionBase session)
    {
        this.session = session;
    }

    public long getCreationTime()
    {
        return session.getCreateTime();
    }

    public String getId()
    {
        return session.getSessionID();
    }

    public long getLastAccessedTime()
    {
        // The start of the current access is reported as the last access.
        return session.getThisAccessTime();
    }

    public ServletContext getServletContext()
    {
        // The session context must be a StandardContextBase, or this throws ClassCastException.
        return ((StandardContextBase) session.getSessionContext()).getServletContext();
    }

    public void setMaxInactiveInterval(int interval)
    {
        session.setMaxInactiveInterval(interval);
    }

    public int getMaxInactiveInterval()
    {
        return session.getMaxInactiveInterval();
    }

    /**
     * @deprecated 按Servlet规范不再提供
     */
    public HttpSessionContext getSessionContext()
    {
        // Always null.
        return null;
    }

    public Object getAttribute(String name)
    {
        return session.getAttribute(name);
    }

    /**
     * The old get/put/remove/getValueNames methods do the same as the attribute methods.
     */
    public Object getValue(String name)
    {
        return session.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        // The enumeration is built from the names at the time of the call; later changes do not
        // show in it.
        return Collections.enumeration(Arrays.asList(session.getAttributeNamesArray()));
    }

    public String[] getValueNames()
    {
        return session.getAttributeNamesArray();
    }

    public void setAttribute(String name, Object value)
    {
        session.setAttribute(name, value);
    }

    public void putValue(String name, Object value)
    {
        session.setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        session.removeAttribute(name);
    }

    public void removeValue(String name)
    {
        session.removeAttribute(name);
    }

    public void invalidate()
    {
        session.invalidate();
    }

    public boolean isNew()
    {
        return session.isNew();
    }
}
