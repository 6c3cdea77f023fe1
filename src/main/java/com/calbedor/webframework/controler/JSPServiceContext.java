/*
 * Reads request parameters for a page, either from the servlet request or from a supplied HashMap,
 * and converts them to typed values with defaults. When a map is set, it is checked before the
 * request in every lookup; otherwise the request passed to the constructor is used. Names are
 * matched case-insensitively through a cache of upper-cased names built on the first lookup.
 * getParameterValues resolves the real name and getParameterValue takes its first value. The
 * getParam overloads then parse that string, logging a warning and returning the caller's default
 * when it does not parse.
 */
package com.calbedor.webframework.controler;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.ServiceContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JSPServiceContext extends ServiceContext {

	private static Logger logger = Logger.getLogger(JSPServiceContext.class);

	private HttpServletRequest request = null;
	private Map m_mapParameterNames = null;
	private HashMap m_hParameters = null;

	/**
	 * Shares the other context's request and response but not its parameter map or name cache, so
	 * the new context reads from the request.
	 */
	public JSPServiceContext(JSPServiceContext jspContext) {
		super(jspContext.getRequest(), jspContext.getResponse());
		this.request = jspContext.getRequest();
	}

	/**
	 * Builds a context with no request or response; lookups then read only from the map, because
	 * the map branch is checked first everywhere.
	 */
	public JSPServiceContext(HashMap hParameters) {
		m_hParameters = hParameters;
	}

	public JSPServiceContext(HttpServletRequest request,
			HttpServletResponse response) {
		super(request, response);
		this.request = request;
	}

	/**
	 * Replaces the map that lookups read from; the name cache is filled on the first lookup and is
	 * not rebuilt by this call.
	 */
	public void setMapParameters(HashMap hParameters) {
		m_hParameters = hParameters;
	}

	/**
	 * Never returns null: an unknown name, a missing map entry or a request without values all
	 * give an empty array. A map entry becomes a one-element array of its toString(), while
	 * request values each pass through CMyString.getStr.
	 */
	public String[] getParameterValues(String paramName) {
		String paramNameReal = getRequestParameterName(paramName);
		if (paramNameReal == null) {
			return new String[0];
		}
		if (m_hParameters != null) {
			Object obj = m_hParameters.get(paramNameReal);
			if (obj == null) {
				return new String[0];
			}
			return new String[] { obj.toString() };
		}
		String[] paramValues = request.getParameterValues(paramNameReal);
		if (paramValues == null) {
			return new String[0];
		}
		String[] params = new String[paramValues.length];
		for (int i = 0; i < paramValues.length; i++) {
			params[i] = CMyString.getStr(paramValues[i]);
		}
		return params;
	}

	public String getParameterValue(String paramName) {
		String paramNameReal = getRequestParameterName(paramName);
		if (paramNameReal == null) {
			return null;
		}
		// The resolved name is looked up again here and maps to the same name, since its
		// upper-cased form is a key in the cache.
		String[] paramValues = getParameterValues(paramNameReal);
		if (paramValues == null || paramValues.length == 0) {
			return null;
		}
		return paramValues[0];
	}

	/**
	 * Maps a parameter name case-insensitively to the name actually used in
	 * the request or parameter map.
	 */
	private String getRequestParameterName(String sName) {
		// The cache is filled once, from the map keys if a map is set, else from the request's
		// names; when two names differ only in case, the one put last wins. Example: a request
		// holding 'UserId' stores USERID -> UserId, so a lookup of 'userid' reads 'UserId'.
		if (m_mapParameterNames == null) {
			m_mapParameterNames = new HashMap();
			if (m_hParameters == null) {
				for (Enumeration e = request.getParameterNames(); e
						.hasMoreElements();) {
					String name = (String) e.nextElement();
					m_mapParameterNames.put(name.toUpperCase(), name);
				}
			} else {
				for (Iterator e = m_hParameters.keySet().iterator(); e
						.hasNext();) {
					String name = (String) e.next();
					m_mapParameterNames.put(name.toUpperCase(), name);
				}
			}
		}
		// A null name throws NullPointerException from toUpperCase; an unknown name returns null.
		return (String) m_mapParameterNames.get(sName.toUpperCase());
	}

	public Enumeration getParameterNames() {
		if (m_hParameters != null) {
			// Adapts the map keys to an Enumeration so both sources return the same type.
			return iterator2Enumeration(m_hParameters.keySet().iterator());
		}
		return request.getParameterNames();
	}

	public Map getParameters() {
		if (m_hParameters != null) {
			// Returns the supplied map itself, so later changes to it are visible to callers.
			return m_hParameters;
		}
		return request.getParameterMap();
	}

	public static Enumeration iterator2Enumeration(Iterator iterator) {
		// Wraps the iterator without copying it, so the enumeration advances that same iterator.
		return new Enumeration() {
			public boolean hasMoreElements() {
				return iterator.hasNext();
			}

			public Object nextElement() {
				return iterator.next();
			}
		};
	}

    public String getParam(String sName) {
        Object oParam = getParameterValue(sName);
        if (oParam == null)
            return null;
        return oParam.toString();
    }

    /**
     * Null or empty text gives the default. 'true' or 'false' are accepted in any case with
     * surrounding spaces, and other text is read as an int where non-zero means true. Example: '1'
     * gives true and '0' false, while 'yes' fails int parsing, so the default passed as 1 or 0
     * comes back and maps to bDefault.
     */
    public boolean getParam(String sName, boolean bDefault) {
        String s = getParam(sName);
        if (CMyString.isEmpty(s))
            return bDefault;
        s = s.trim().toLowerCase();
        if("true".equals(s))
        	return true;
        else if("false".equals(s))
        	return false;
        else
        	return getParam(sName, (bDefault ? 1 : 0)) != 0;
    }

    public int getParam(String sName, int nDefault) {
    	String result = getParameterValue(sName);
        if (result == null)
			return nDefault;
		if ((Object) result instanceof Integer)
			return ((Integer) (Object) result).intValue();
		try {
			// Trims before parsing, so ' 42 ' gives 42 and blank text gives the default;
			// non-numeric or out-of-range text is logged and also gives the default.
			String sVal = result.toString().trim();
			if (sVal.length() == 0)
				return nDefault;
			return Integer.parseInt(sVal);
		} catch (NumberFormatException e) {
			// The warning wraps the parameter name between two localized message parts.
			logger.warn(I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label1", "参数[") + sName +
					I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label2", "]类型不是指定类型[int]！"));
			return nDefault;
		}
    }

    public long getParam(String sName, long nDefault) {
    	String result = getParameterValue(sName);
		if (result == null) {
			return nDefault;
		}
		if ((Object) result instanceof Long) {
			return ((Long) (Object) result).longValue();
		}
		try {
			// This overload does not trim first, so ' 42' throws NumberFormatException and returns
			// the default after logging.
			return Long.parseLong(result.toString());
		} catch (NumberFormatException e) {
			logger.warn(I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label1", "参数[") + sName +
					I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label3", "]类型不是指定类型[long]！"), e);
			return nDefault;
		}
    }

    public double getParam(String sName, double dDefault) {
        Object oParam = getParameterValue(sName);
        if (oParam == null)
            return dDefault;
        if (oParam instanceof Double)
            return ((Double) oParam).doubleValue();
        try {
            // Double.parseDouble ignores leading and trailing whitespace, so ' 2.5 ' gives 2.5.
            return Double.parseDouble(oParam.toString());
        } catch (NumberFormatException e) {
            logger.warn(I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label1", "参数[") + sName +
					I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label4", "]类型不是指定类型[double]！"), e);
        }
        return dDefault;
    }

    public float getParam(String sName, float fDefault) {
        Object oParam = getParameterValue(sName);
        if (oParam == null)
            return fDefault;
        if (oParam instanceof Float)
            return ((Float) oParam).floatValue();
        try {
            // Float.parseFloat also ignores surrounding whitespace; text such as 'abc' is logged
            // and the default returned.
            return Float.parseFloat(oParam.toString());
        } catch (NumberFormatException e) {
            logger.warn(I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label1", "参数[") + sName +
					I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label5", "]类型不是指定类型[float]！"), e);
        }
        return fDefault;
    }

    public CMyDateTime getParam(String sName, CMyDateTime mdtDefault) {
        Object oParam = getParameterValue(sName);
        // An empty value counts as absent here, so an empty field returns the default without
        // attempting a parse.
        if (oParam == null || oParam.toString().length() == 0)
            return mdtDefault;
        if (oParam instanceof CMyDateTime)
            return (CMyDateTime) oParam;
        try {
            CMyDateTime mdt = new CMyDateTime();
            // The accepted formats are those setDateTimeWithString parses; when it throws
            // CMyException the warning is logged and the default returned.
            mdt.setDateTimeWithString(oParam.toString());
            return mdt;
        } catch (CMyException e) {
            logger.warn(I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label1", "参数[") + sName +
					I18NMessage.get(JSPServiceContext.class,
					"JSPServiceContext.label6", "]类型不是指定类型[CMyDateTime]！"), e);
        }
        return mdtDefault;
    }
}
