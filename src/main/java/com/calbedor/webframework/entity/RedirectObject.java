/*
 * Holds a redirect target for the client, an in-domain URI and an external URL, where a non-null
 * URL always takes precedence.
 */
package com.calbedor.webframework.entity;

/**
 * 返回客户端的重定向对象
 */
public class RedirectObject {
	private String m_sUri = null;
	private String m_sUrl = null;

	public RedirectObject() {
	}

	public RedirectObject(String sUri, String sUrl) {
		this.m_sUri = sUri;
		this.m_sUrl = sUrl;
	}

	/**
	 * 获取重定向目标
	 */
	public String getTarget() {
		// With no URL set the URI is returned, which may itself be null.
		if (m_sUrl == null) {
			return m_sUri;
		}
		return m_sUrl;
	}

	/**
	 * 获取重定向是否是域内的
	 * 
	 * @return 返回true表示是域内的URI, false表示是域外的URL
	 */
	public boolean isWithinDomain() {
		return (m_sUrl == null);
	}

}
