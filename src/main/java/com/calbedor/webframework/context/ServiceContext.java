/*
 * Wraps one HTTP request and response for the framework, with parameter lookup by name regardless
 * of case, JSON and HTML output flags, content type setting and session access. A thread-local
 * slot makes a per-thread context reachable through getCurrentServiceContext. The parameter-name
 * map is built once from the request on first lookup and reused afterwards.
 */
package com.calbedor.webframework.context;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.xmlserver.parser.ServletInputStreamWrapper;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServiceContext {
    /**
     * Public mutable switch; when true, getSessionValue returns ContextHelper.getLoginUser() for
     * every key instead of reading the session.
     */
    public static boolean IS_CONSOLE_TEST = false;

	private boolean m_bReturnJSON = false;

    private boolean m_bReturnHTML = false;
	
	/**
	 * Maps each upper-cased request parameter name to its original spelling; filled on first
	 * lookup.
	 */
	private Map m_mapParameterNames = null;
	
	private HttpServletRequest request;
	
	private HttpServletResponse response;

    /**
     * One slot per thread, so concurrent requests do not see each other's context. It holds the
     * last context built on that thread by the two-argument constructor.
     */
    private static ThreadLocal currInstance = new ThreadLocal();
	
	public ServiceContext(){
	}
	
	public ServiceContext(HttpServletRequest request, HttpServletResponse response){
		this.request = request;
		this.response = response;
        // The slot receives a separate instance built by create with the same request and
        // response, not this object; the class only overwrites the slot and never clears it.
        currInstance.set(create(request, response));
	}
	
	public static ServiceContext create(HttpServletRequest request, HttpServletResponse response){
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.request = request;
		serviceContext.response = response;
		return serviceContext;
	}

    public static ServiceContext getCurrentServiceContext(){
        if(currInstance.get() == null){
            // A thread with no stored context gets an empty one with a null request, which is kept
            // for later calls on that thread.
            currInstance.set(new ServiceContext());
        }
        return (ServiceContext)currInstance.get();
    }

	public String[] getParameterValues(String key){
		String requestName = getRequestParameterName(key);
		if(requestName == null) return new String[]{};
		String[] originValues = request.getParameterValues(requestName);
		if(originValues == null) return new String[]{};
		String[] returnedValues = new String[originValues.length];
		for(int i = 0;i<originValues.length;i++){
			// Each value passes through CMyString.getStr, and a missing parameter yields an empty
			// array rather than null.
			returnedValues[i] = CMyString.getStr(originValues[i]);
		}
		return returnedValues;
	}
	
	public String getParameterValue(String key){
		String requestName = getRequestParameterName(key);
		if(requestName == null) return null;
		// The resolved request name is looked up again inside getParameterValues, which still
		// succeeds because names map onto themselves when upper-cased.
		String[] values = getParameterValues(requestName);
		if(values == null || values.length == 0) return null;
		return values[0];
	}
	
	private String getRequestParameterName(String key){
		if(m_mapParameterNames == null){
			m_mapParameterNames = new HashMap();
			Enumeration enums = request.getParameterNames();
			while(enums.hasMoreElements()){
				String name = (String)enums.nextElement();
				// Names that differ only in case collide here; the one enumerated last wins.
				m_mapParameterNames.put(name.toUpperCase(), name);
			}
		}
		return (String)m_mapParameterNames.get(key.toUpperCase());
	}
	
	public Enumeration getParameterNames(){
		return request.getParameterNames();
	}

    public Map getParameters(){
        // Keys and values come straight from the request, without case folding or getStr
        // conversion.
        return request.getParameterMap();
    }
	
	public HttpServletRequest getRequest(){
		return request;
	}
	
	public HttpServletResponse getResponse(){
		return response;
	}
	
	private ServletInputStreamWrapper m_oInputStreamWrapper;
	
	public ServletInputStreamWrapper getInputStreamWrapper() {
		return m_oInputStreamWrapper;
	}

	public void setInputStreamWrapper(
			ServletInputStreamWrapper inputStreamWrapper) {
		m_oInputStreamWrapper = inputStreamWrapper;
	}

	public InputStream getInputStream() {
        if (m_oInputStreamWrapper == null) {
            return null;
        }
        return m_oInputStreamWrapper.getInputSteam();
    }
	
	public void setContentTypeIsHTML() {
		setContentType("text/html;charset=UTF-8");
	}
	
	public void setContentType(String contentType) {
		// Does nothing without a response or with an empty type; otherwise marks the response with
		// the SelfDefinedContentType header set to "1".
		if(response == null || CMyString.isEmpty(contentType)) return;
		response.setContentType(contentType);
		response.setHeader("SelfDefinedContentType", "1");
	}

	public Object getSessionValue(String key){
        if(IS_CONSOLE_TEST){
            return ContextHelper.getLoginUser();
        }
		// Calls getSession() with no argument, which creates a session when the request has none.
		HttpSession session= request.getSession();
		return session.getAttribute(key);
	}
	
	public boolean isReturnJSON() {
		return m_bReturnJSON;
	}

	public void setReturnJSON(boolean returnJSON) {
		m_bReturnJSON = returnJSON;
	}

    public boolean isReturnHTML() {
        return m_bReturnHTML;
    }

    public void setReturnHTML(boolean returnHTML) {
        m_bReturnHTML = returnHTML;
    }
}
