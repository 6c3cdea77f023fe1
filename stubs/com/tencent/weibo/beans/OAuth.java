// Stands in for the Tencent micro-blog web API client (com.tencent.weibo; called members only; talks HTTP to the baseURL of tencent.properties).
package com.tencent.weibo.beans;

/**
 * Base of the credentials a request carries.
 */
public class OAuth {

	private String m_sOpenid;
	private String m_sClientIP = "127.0.0.1";

	public String getOpenid() { return m_sOpenid; }
	public void setOpenid(String _sOpenid) { m_sOpenid = _sOpenid; }
	public String getClientIP() { return m_sClientIP; }
	public void setClientIP(String _sClientIP) { m_sClientIP = _sClientIP; }
}
