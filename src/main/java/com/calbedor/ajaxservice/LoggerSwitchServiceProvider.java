/*
 * Lets an administrator toggle the state of one system logger chosen by LOGGERID, and lists the
 * system loggers through query; the other glue methods do nothing. A non-administrator, a negative
 * or unknown id, or a failed switch ends the call quietly, and the last three cases are logged as
 * errors.
 */
package com.calbedor.ajaxservice;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.components.wcm.content.persistent.LoggerSwitch;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

import org.apache.log4j.Logger;

public class LoggerSwitchServiceProvider  implements IGlueServiceProvider 
{
	private static Logger logger = Logger.getLogger(DocumentServiceProvider.class);
	private final String LOGGERID = "LOGGERID";
	
	@SuppressWarnings("static-access")
	public void swichLoggerState(MethodContext oContext) throws WCMException
	{
		//检查登录人员是否具有系统管理员权限
		User user = ContextHelper.getLoginUser();
		// A non-administrator returns without an error or a log entry.
		if (!user.isAdministrator())
		{
			return;
		}	
		
		//获取日志类ID
		int loggerId = oContext.getValue(LOGGERID,-1);
		if (0 > loggerId)
		{
			logger.error("日志类ID【" + LOGGERID + "=" + loggerId + "】小于零");
			return;
		}		
		LoggerSwitch loggerObj = (LoggerSwitch)LoggerSwitchMgr.getInstance().getSysLoggers().getById(loggerId);
		if (null == loggerObj)
		{
			logger.error("未找到日志类【" + LOGGERID + "=" + loggerId + "】");
			return;
		}
		
		//切换状态
		try 
		{
			// A switch failure is logged and not rethrown, so the caller sees success.
			LoggerSwitchMgr.getInstance().switchState(loggerObj);
		}
		catch(WCMException e)
		{
			logger.error("切换日志类【" + LOGGERID + "=" + loggerId + "】状态失败",e);
		}	
	}
	
	public void delete(MethodContext oContext) throws Throwable {	
	}

	public Object query(MethodContext oContext) throws Throwable {	
		return LoggerSwitchMgr.getInstance().getSysLoggers();
	}

	public int save(MethodContext oContext) throws Throwable {
		return 0;
	}

	public Object findById(MethodContext oContext) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext oContext) throws Throwable {
		return null;
	}
}
