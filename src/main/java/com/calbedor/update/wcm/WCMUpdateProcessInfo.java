/*
 * Holds one process-wide status string for the running update; setting it replaces the previous
 * value, and reading it returns the last one set.
 */
package com.calbedor.update.wcm;

import org.apache.log4j.Logger;

/**
 * WCM 更新处理信息
 * 
 * 为更新的过程信息提供保存和访问入口
 */
public class WCMUpdateProcessInfo
{

	/**
	 * 日志记录器
	 */
	private static Logger logger = Logger.getLogger(WCMUpdateProcessInfo.class);

	/**
	 * 当前处理的信息
	 */
	private static String m_sCurrInfo = "";

	/**
	 * 获得当前处理的信息
	 */
	public static String getCurrInfo()
	{
		return m_sCurrInfo;
	}

	/**
	 * 设置当前处理的信息
	 */
	public static void setCurrInfo(String _sCurrInfo)
	{
		m_sCurrInfo = _sCurrInfo;
		if (logger.isDebugEnabled())
		{
			// Logged at info level but only when debug is enabled; the new exception is passed
			// only so the log shows the call stack that set the message.
			logger.info(_sCurrInfo, new com.sun.star.uno.Exception());
		}
	}
}
