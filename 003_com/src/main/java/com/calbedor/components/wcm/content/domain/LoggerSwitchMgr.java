package com.calbedor.components.wcm.content.domain;

import com.calbedor.components.wcm.content.persistent.LoggerSwitch;
import com.calbedor.components.wcm.content.persistent.LoggerSwitchs;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 日志开关：日志类是否记录日志，按表WCMLOGGER中该类的开关状态(STATE，1开0关)；
 * 没有登记开关的日志类照常记录
 */
public class LoggerSwitchMgr {
	private static Logger logger = Logger.getLogger(LoggerSwitchMgr.class);

	private static final LoggerSwitchMgr s_oInstance = new LoggerSwitchMgr();

	private LoggerSwitchMgr() {
	}

	public static LoggerSwitchMgr getInstance() {
		return s_oInstance;
	}

	/**
	 * 日志类是否打开
	 * @param _sClassName 日志类的类名
	 */
	public boolean checkLoggerState(String _sClassName) {
		try {
			LoggerSwitchs switchs = LoggerSwitchs.findByFieldValue(LoggerSwitch.DB_CLASSNAME, _sClassName);
			if (switchs == null || switchs.isEmpty())
				return true;
			return ((LoggerSwitch) switchs.getAt(0)).getLoggerState() == 1;
		} catch (WCMException e) {
			logger.error("Fail to read the logger switch of [" + _sClassName + "]", e);
			return true;
		}
	}
}
