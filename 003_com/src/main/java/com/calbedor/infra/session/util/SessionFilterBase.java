/*
 * Servlet filter that attaches a SessionContext-managed session to each request before passing it
 * down the chain. Subclasses supply the context, an optional SessionAccessor, ignore prefixes and
 * suffixes, and a compatibility flag. These settings are read from the FilterConfig once, on the
 * first request, not in init. A request passes through untouched when no context loaded or its
 * servlet path is ignored. Otherwise a session is loaded or made, a session with a negative level
 * is refused, and the chain call is bracketed by accessStart/accessEnd and by setting and clearing
 * the accessor.
 */
package com.calbedor.infra.session.util;

import com.calbedor.infra.session.Session;
import com.calbedor.infra.session.SessionAccessor;
import com.calbedor.infra.session.SessionContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * servlet filter base which controls the session and session store of each
 * request
 */
public abstract class SessionFilterBase
    implements Filter
{

    /**
     * do nothing
     */
    public SessionFilterBase()
    {
    }

    /**
     * process the request
     */
    public void doFilter(ServletRequest servletRequest,
        ServletResponse servletResponse, FilterChain filterchain)
        throws IOException, ServletException
    {
        //initialize
        if (!filterInitialized)
            filterInitialize();
        // If the context failed to load, the filter acts as a plain pass-through for every
        // request, because initialization is not retried.
        if (sessionContext == null)
        {
            filterchain.doFilter(servletRequest, servletResponse);
            return;
        }
        
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse  response = (HttpServletResponse)servletResponse;
        if(isIgnoreHttpRequest(request))
        {
        	filterchain.doFilter(request,response);
        	return;
        }
        SessionContext context = sessionContext;
        Session session = context.loadSession(request,response);
        // With compatibility on, no session is made here: the facade makes one only if downstream
        // code asks for it. The local session then stays null, so the accessor and access
        // bracketing below are skipped for this request. With compatibility off, a session is made
        // at once, and a null result ends the request with 406.
        if (session == null)
        {
            if (httpSessionCompatible)
                request = new HttpServletRequestFacade(request, context, response);
            else
            {
                session = context.makeSession(request,response);
                if(session == null)
                {
                    response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return; 
                }
            }
        }
        else
        {
            // A level of -1 or below rejects the request with 403 before the chain runs.
            if (session.getLevel() <= -1) 
            {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (httpSessionCompatible)
                request = new HttpServletRequestFacade(request, context, response, session);
        }
        
        SessionAccessor sessionaccessor = sessionAccessor;
    	// The finally block calls accessEnd and clears the accessor even when the chain throws,
    	// pairing each accessStart made here.
    	try{
	        if (session != null)
	        {
	            if (sessionaccessor != null)
	                sessionaccessor.setSession(session.getHttpSession());
	            session.accessStart();
	        }
            filterchain.doFilter(request, response);
    	}
    	finally{
	        if (session != null)
	        {
	            if (sessionaccessor != null)
	                sessionaccessor.clearSession();
	            session.accessEnd();
	        }
    	}
    }

    /**
     * whether the servlet path matches an ignored prefix or surfix
     * @param request
     * @return
     */
    private boolean isIgnoreHttpRequest(HttpServletRequest request)
    {
    	String sServletPath = null;
        String[] sIgnorePrefix = this.ignoreURIPrefix;
        // Prefixes are checked first, and a match on any entry returns true. Example: the prefix
        // /static ignores /static/app.js.
        if (sIgnorePrefix != null)
        {
        	sServletPath = request.getServletPath();
            // A null servlet path counts as not ignored, and the suffix list is then not
            // consulted.
            if (sServletPath == null) return false;
            for (int i=sIgnorePrefix.length-1; i>=0; i--) 
            {
            	String sPrefix = sIgnorePrefix[i];
                if (sServletPath.startsWith(sPrefix)) 
                	return true;
            }
        }
        
        String[] sIgnoreSurfix = this.ignoreURISurfix;
        if (sIgnoreSurfix != null)
        {
        	// Reuses the path already read for the prefix check when there was one.
        	if (sServletPath == null) sServletPath = request.getServletPath();
            if (sServletPath == null) return false;
            for (int i=sIgnoreSurfix.length-1; i>=0; i--) 
            {
            	String sSurfix = sIgnoreSurfix[i];
                // Example: the suffix .css ignores /theme/main.css.
                if (sServletPath.endsWith(sSurfix)) 
                	return true;
            }
            return false;
        }
        
        return false;
    }

    /**
     * read initial parameters
     */
    private final void filterInitialize()
    {
        // The flag is tested again under the lock, so concurrent first requests load the
        // configuration only once.
        synchronized (this)
        {
            if (filterInitialized)
                return;
            
            sessionContext = loadSeesionContext(filterConfig);
            if (sessionContext == null) 
            {
                if (s_logger.isDebugEnabled())
                    s_logger.debug("In filterInitialize(), sessionContext is null");
                // The filter is marked initialized even on failure, so later requests skip loading
                // and pass straight through.
                filterInitialized = true;
                return;
            }
            // Only a loaded context gets the ServletContext, and the remaining settings are read
            // only in that case.
            sessionContext.setServletContext(filterConfig.getServletContext());
            
            sessionAccessor = loadSessionAccessor(filterConfig);
            
			ignoreURIPrefix = loadIgnoreURIPrefix(filterConfig);
			ignoreURISurfix = loadIgnoreURISurfix(filterConfig);
            httpSessionCompatible = loadHttpSessionCompatible(filterConfig);
            filterInitialized = true;
        }
        
        // Only the thread that completed the load writes these logs; the early returns inside the
        // lock skip them.
        s_logger.info(new StringBuffer("In filterInitialize(), sessionContext:").append(sessionContext).toString());
        s_logger.info(new StringBuffer("In filterInitialize(), sessionAccessor:").append(sessionAccessor).toString());
		if (ignoreURIPrefix != null)
		{
			s_logger.info(new StringBuffer("In filterInitialize(), ignoreURIPrefix").append(ignoreURIPrefix).toString());
			for (int i=0; i<ignoreURIPrefix.length; i++) 
				s_logger.info(new StringBuffer("\t[").append(i).append("]:").append(ignoreURIPrefix[i]).toString());
		}
		else 
			s_logger.info("In filterInitialize(), ignoreURIPrefix:null");
		if (ignoreURISurfix != null)
		{
			s_logger.info(new StringBuffer("In filterInitialize(), ignoreURIPrefix:").append(ignoreURISurfix).toString());
			for (int i=0; i<ignoreURISurfix.length; i++) 
				s_logger.info(new StringBuffer("\t[").append(i).append("]:").append(ignoreURISurfix[i]).toString());
		}
		else
			s_logger.info("In filterInitialize(), ignoreURIPrefix:null");
        s_logger.info(new StringBuffer("In filterInitialize(), httpSessionCompatible:").append(httpSessionCompatible).toString());
    }

    /**
     * load the filter configuration
     */
    public void init(FilterConfig config)
        throws ServletException
    {
        // Only keeps the config; the abstract loaders run on the first doFilter, from
        // filterInitialize.
        filterConfig = config;
    }

    /**
     * dispose all objects
     */
    public void destroy()
    {
        filterConfig = null;
        // Clearing the flag means the first request after a new init reloads every setting.
        filterInitialized = false;
        sessionContext = null;
        sessionAccessor = null;
        ignoreURIPrefix = null;
        ignoreURISurfix = null;
        httpSessionCompatible = false;
    }

    /**
     * load SessionContext, if load failed, return null
     * 
     * @param filterconfig
     * @return
     */
    protected abstract SessionContext loadSeesionContext(FilterConfig filterconfig);

    /**
     * load SessionAccessor, if load failed, return null
     * 
     * @param filterconfig
     * @return
     */
    protected abstract SessionAccessor loadSessionAccessor(FilterConfig filterconfig);

	/**
	 * load ignore URI/patn prefix, if load failed, return null;
	 * 
	 * @param filterconfig
	 * @return
	 */
	protected abstract String[] loadIgnoreURIPrefix(FilterConfig filterconfig);
    
	/**
	 * load ignore URI/patn surfix, if load failed, return null;
	 * 
	 * @param filterconfig
	 * @return
	 */
	protected abstract String[] loadIgnoreURISurfix(FilterConfig filterconfig);
    
    /**
     * load the flag of http session compatable
     *  
     * @param filterconfig
     * @return
     */
    protected abstract boolean loadHttpSessionCompatible(FilterConfig filterconfig);

    private FilterConfig filterConfig;
    /**
     * Guards lazy initialization; filterInitialize sets it and destroy resets it.
     */
    private boolean filterInitialized = false;
    private SessionContext sessionContext = null;
    private SessionAccessor sessionAccessor = null;
	private String[] ignoreURIPrefix = null;
	private String[] ignoreURISurfix = null;
    /**
     * When true, requests are wrapped in HttpServletRequestFacade and sessions are made on demand,
     * not eagerly.
     */
    private boolean httpSessionCompatible = false;
    private static final Logger s_logger = Logger.getLogger(SessionFilterBase.class);
}
