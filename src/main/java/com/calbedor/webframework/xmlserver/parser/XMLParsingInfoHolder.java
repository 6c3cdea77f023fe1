package com.calbedor.webframework.xmlserver.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * XML请求数据中一次服务调用的解析结果：
 * &lt;method type="方法名"&gt;服务标识&lt;/method&gt;&lt;parameters&gt;&lt;参数名&gt;值&lt;/参数名&gt;...&lt;/parameters&gt;
 */
public class XMLParsingInfoHolder {
	/**
	 * Name as given by the type attribute; it is not trimmed, unlike the service id.
	 */
	private String m_sMethodName = null;

	private String m_sInvocationId = null;

	private Map m_mapNamedParams = new HashMap();

	public String getMethodName() {
		return m_sMethodName;
	}

	public void setMethodName(String _sMethodName) {
		m_sMethodName = _sMethodName;
	}

	/**
	 * 服务标识(ServiceId)
	 */
	public String getInvocationId() {
		return m_sInvocationId;
	}

	public void setInvocationId(String _sInvocationId) {
		// Trimmed so whitespace around the element text does not break the service lookup; null
		// stays null.
		m_sInvocationId = _sInvocationId == null ? null : _sInvocationId.trim();
	}

	public boolean containsNamedParam(String _sName) {
		// Keys are upper-cased, so the name is matched without regard to case; a null name throws.
		return m_mapNamedParams.containsKey(_sName.toUpperCase());
	}

	public void appendNamedParam(String _sName, String _sValue) {
		// A repeated name, in any case, replaces the earlier value.
		m_mapNamedParams.put(_sName.toUpperCase(), _sValue);
	}

	public Map getNamedParams() {
		// The live map, keyed by upper-cased names.
		return m_mapNamedParams;
	}
}
