/*
 * Starts, when the system setting SINA_ACCOUNT_AUTO_BIND equals "true" ignoring case, a one-shot
 * SinaAutoBindTimer task on a new Timer after 10 ms; shutdown does nothing.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.BaseConfigServer;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.scm.service.SCMWorkFlowServiceProvider;

import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * 启动项：按配置启动新浪微博账号自动延期定时器
 */
public class AutoBindAccountStart extends BaseConfigServer
{
	// 日志
    private static Logger logger = Logger.getLogger(SCMWorkFlowServiceProvider.class);
	@Override
	protected void doShutdown()
    {
		
    }

	@Override
	protected boolean doStart() throws WCMException
    {
		// A missing setting falls back to "false", so the task stays off unless it is enabled.
		String sConfigValue = ConfigServer.getServer().getSysConfigValue("SINA_ACCOUNT_AUTO_BIND", "false");
		if(sConfigValue.equalsIgnoreCase("true"))
		{
			(new Timer()).schedule(new SinaAutoBindTimer(),
					10);//延期时间 
			logger.info("启动新浪微博账号自动延期操作！");
		}
		// Start reports success whether or not the task was scheduled.
		return true;
    }
}
