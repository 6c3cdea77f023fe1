package com.calbedor.webframework.controler.servlet;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

import org.apache.log4j.Logger;

/**
 * 客户端网络的判断：AREANET为配置的网段（TRSWCMApp.ini的AREANET，逗号分隔，如192.168.0.0，比较前两段），
 * 来自这些网段以外的地址登录时须填写验证码（LoginServiceControler.isLocalAreaNetwork）。
 */
public class CheckNetworkControler {
	private static Logger logger = Logger.getLogger(CheckNetworkControler.class);

	/**
	 * AREANET is read once when the class loads. A read failure or an empty value gives an empty
	 * array.
	 */
	public static String[] AREANET = loadAreaNet();

	private static String[] loadAreaNet() {
		String sAreaNet = null;
		try {
			sAreaNet = ConfigServer.getServer().getInitProperty("AREANET");
		} catch (Exception e) {
			logger.error("Fail to read AREANET", e);
		}
		if (CMyString.isEmpty(sAreaNet))
			return new String[0];
		// Entries are trimmed, so "a, b" works. Empty entries stay in the array and are skipped by
		// isAllowIP.
		String[] pAreaNet = sAreaNet.split(",");
		for (int i = 0; i < pAreaNet.length; i++) {
			pAreaNet[i] = pAreaNet[i].trim();
		}
		return pAreaNet;
	}
}
