/*
 * Keeps one process-wide progress message, overwritten by setCurrInfo and read by getCurrInfo;
 * with debug enabled each message is also logged at info level with a stack trace.
 */
package com.calbedor.update.wcm;

import org.apache.log4j.Logger;

/**
 * 负责WCM升级过程中的信息管理
 *
 */
public class WCMUpdateProcessInfo {
	private static Logger logger = Logger.getLogger(WCMUpdateProcessInfo.class);
	//表示Server当前状态信息,用于展示更新流程
	private static String m_sCurrInfo = "";

	public static String getCurrInfo() {
		return m_sCurrInfo;
	}
	
	/**
	 * 用于后台刷新jsp的当前日志信息.
	 * 调试开启中会写入本地日志中，用于定位
	 * 在线升级WCM过程中的问题
	 * 
	 * @param sCurrInfo
	 */
	public static void setCurrInfo(String sCurrInfo) {
		m_sCurrInfo = sCurrInfo;
		if (logger.isDebugEnabled()) {
			logger.info(m_sCurrInfo, new com.sun.star.uno.Exception());
		}
	}

}
