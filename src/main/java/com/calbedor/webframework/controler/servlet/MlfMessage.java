package com.calbedor.webframework.controler.servlet;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 登录接口的JSON应答：状态码(1成功，3失败)、消息及附加属性
 */
public class MlfMessage {
	/**
	 * LinkedHashMap keeps code and message first in the JSON, followed by the properties in
	 * insertion order.
	 */
	private Map<String, Object> m_hmMessage = new LinkedHashMap<String, Object>();

	public MlfMessage(int _nCode, String _sMessage) {
		m_hmMessage.put("code", Integer.valueOf(_nCode));
		m_hmMessage.put("message", _sMessage);
	}

	/**
	 * Setting "code" or "message" here overwrites the value from the constructor.
	 */
	public void setProperty(String _sName, String _sValue) {
		m_hmMessage.put(_sName, _sValue);
	}

	public String toJSONString() {
		return JSON.toJSONString(m_hmMessage);
	}
}
