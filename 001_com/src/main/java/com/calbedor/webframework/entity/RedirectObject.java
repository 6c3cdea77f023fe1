package com.calbedor.webframework.entity;

/**
 * 用于暂存action设置的重定向URL。<BR>
 */
public class RedirectObject {

	private String m_sUri = null;
	private String m_sUrl = null;
	
	public RedirectObject() {
		
	}

	/**
	 * @param _sUri 站内Uri的url
	 * @param _sUrl 站外url,将替换站内URI
	 */
	public RedirectObject(String _sUri, String _sUrl) {
		this.m_sUri = _sUri;
		this.m_sUrl = _sUrl;
	}
	
	/**
	 * 获取最终URL
	 * @return
	 * 站外URL或者站内URI
	 */
	public String getTarget(){
		// An off-site URL, when set, takes precedence over the on-site URI.
		return m_sUrl == null ? m_sUri : m_sUrl;
	}
	
	/**
	 * 判断最终的URL是否在站内
	 * @return 如果站外URL为空则返回<code>true</code>，否则返回<code>false</code>
	 */
	public boolean isWithinDomain(){
		// Only the off-site URL decides this, so with both values null the target is null yet
		// still counts as on-site.
		return m_sUrl == null;
	}
}
