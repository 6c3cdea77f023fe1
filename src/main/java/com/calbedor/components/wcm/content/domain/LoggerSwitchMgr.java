package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.LoggerSwitch;
import com.calbedor.components.wcm.content.persistent.LoggerSwitchs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import org.apache.log4j.Logger;

/**
 * 日志开关：日志类是否记录日志，按表WCMLOGGER中该类的开关状态(STATE，1开0关)；
 * 没有登记开关的日志类照常记录
 */
public class LoggerSwitchMgr {
	/**
	 * Logger for read failures and debug output of state changes.
	 */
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
			// A class with no registered switch keeps logging. If several rows match, only the
			// first one is read.
			if (switchs == null || switchs.isEmpty())
				return true;
			return ((LoggerSwitch) switchs.getAt(0)).getLoggerState() == 1;
		} catch (WCMException e) {
			logger.error("Fail to read the logger switch of [" + _sClassName + "]", e);
			return true;
		}
	}

	/**
	 * 系统中登记的全部日志开关（表WCMLOGGER的全部记录）
	 */
	public LoggerSwitchs getSysLoggers() throws WCMException {
		return LoggerSwitchs.openWCMObjs(ContextHelper.getLoginUser(), new WCMFilter("", "", LoggerSwitch.DB_ID_NAME));
	}

	/**
	 * 切换日志开关的状态（开变关，关变开）并保存
	 * @param _oLoggerSwitch 日志开关
	 */
	public void switchState(LoggerSwitch _oLoggerSwitch) throws WCMException {
		if (_oLoggerSwitch == null)
			return;
		// Any state other than 1 counts as off, so it becomes 1.
		int nNewState = (_oLoggerSwitch.getLoggerState() == 1) ? 0 : 1;
		_oLoggerSwitch.setLoggerState(nNewState);
		_oLoggerSwitch.save();
		if (logger.isDebugEnabled())
			logger.debug("Logger [" + _oLoggerSwitch.getLoggerClassName() + "] switched to state " + nNewState);
	}
}
