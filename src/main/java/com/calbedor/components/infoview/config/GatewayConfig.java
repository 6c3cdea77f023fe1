package com.calbedor.components.infoview.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 表单网关（外网填报程序）的配置：网关页面的URL，键为大写的页面名称（POSTACTION、READFILE、
 * FILEUPLOAD、VERIFYCODE、INITPAGE等，见FormProperty），URL中可含"{infogate}"。
 */
public class GatewayConfig
{
	private Map m_hPageProperties = new HashMap();

	/**
	 * 设置一个网关页面的URL（读配置时调用）
	 */
	public void setGatewayPageProperty(String _sKey, String _sValue)
	{
		if (_sKey == null)
			return;
		// Keys are stored trimmed and in upper case, so lookups must use upper case. A repeated
		// key replaces the earlier URL, and a null key is ignored.
		m_hPageProperties.put(_sKey.trim().toUpperCase(), _sValue);
	}

	/**
	 * @return 全部网关页面URL（键为大写页面名称）
	 */
	public Map getGatewayPageProperties()
	{
		// The map itself is returned, so changes made by callers affect this config.
		return m_hPageProperties;
	}
}
