/*
 * Fills a MethodContext from a map of XML request parameters, on top of what the base validator
 * built. The constructor copies the map with upper-cased keys so getParameterValue ignores case,
 * and getMethodContext copies each non-reserved, not-yet-present, non-null entry as a single
 * string value.
 */
package com.calbedor.webframework.controler.servlet;

import com.calbedor.webframework.FrameworkConstants;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 基于XML请求参数的验证器
 * 
 */
public class XMLParamsValidator extends BaseValidator {

	private Map m_hParamsMap = null;// XML请求参数的Map

	/**
	 * @param paramsMap
	 */
	public XMLParamsValidator(Map paramsMap, MethodConfig oMethoConfig) {
		super(oMethoConfig);
		this.m_hParamsMap = paramsMap;
		// A null map becomes an empty one, so the other methods need no null test.
		if (m_hParamsMap == null)
			m_hParamsMap = new HashMap(0);
		else
			m_hParamsMap = toUpperCase(m_hParamsMap);
	}

	protected String getParameterValue(String parameterName) {
		if (this.m_hParamsMap.isEmpty() || parameterName == null
				|| parameterName.trim().length() == 0)
			return null;
		// Example: a lookup for " docId " is trimmed and upper-cased to DOCID to match the stored
		// key.
		String key = parameterName.trim().toUpperCase();
		return (String) this.m_hParamsMap.get(key.trim());
	}
	
	private static Map toUpperCase(Map map) {
		if (map == null)
			return null;
		Map hDst = new HashMap(map.size());
		Iterator walk = map.entrySet().iterator();
		Map.Entry entry = null;
		Object key = null;
		while (walk.hasNext()) {
			entry = (Map.Entry) walk.next();
			key = entry.getKey();
			// Keys that differ only in case collide here, and the entry iterated last wins.
			String newKey = key.toString().toUpperCase();
			hDst.put(newKey, entry.getValue());
		}
		return hDst;
	}

	public MethodContext getMethodContext() {
		m_oMethodContext = super.getMethodContext();
		if (m_oMethodContext == null) {
			m_oMethodContext = new MethodContext(m_oMethoConfig);
		}
		Iterator itParams = m_hParamsMap.entrySet().iterator();
		Map.Entry entryParam = null;
		while (itParams.hasNext()) {
			entryParam = (Map.Entry)itParams.next();
			String key = (String) entryParam.getKey();
			// Values are cast to String, so a map holding other value types fails here with
			// ClassCastException.
			String value = (String) entryParam.getValue();
			if (FrameworkConstants.isReserveParameterName(key))
				continue;

			if (this.m_oMethodContext.containsParameter(key)) // 请求方法[接口定义文件中已经配置]所用的参数
				continue;

			if (value == null)
				continue;
			m_oMethodContext.setValue(key, value);
		}
		return m_oMethodContext;
	}
}
