package com.calbedor.presentation.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 页面应答的辅助：当前页面的应答不被缓存
 */
public class ResponseHelper {
	private HttpServletResponse m_oResponse = null;

	public ResponseHelper(HttpServletResponse _oResponse) {
		m_oResponse = _oResponse;
	}

	/**
	 * 初始化当前页面的应答：禁止客户端及代理缓存
	 */
	public void initCurrentPage(HttpServletRequest _oRequest) {
		m_oResponse.setHeader("Cache-Control", "no-cache");
		m_oResponse.setHeader("Pragma", "no-cache");
		m_oResponse.setDateHeader("Expires", -1);
	}
}
