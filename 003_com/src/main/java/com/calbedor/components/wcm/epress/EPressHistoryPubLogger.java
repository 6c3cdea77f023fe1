/*
 * Writes a log entry when the e-paper history index is published, recorded on the channel named by
 * ChannelId. Nothing is logged unless the switch for this class is on and EPressConf reports an
 * e-paper for that channel. Each skip path returns 0; otherwise the result of log is returned.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.domain.LoggerSwitchMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

/**
 * 生成电子报历史索引时记录的日志
 */
public class EPressHistoryPubLogger extends AbstractLogger
{
    private static Logger logger = Logger.getLogger(EPressHistoryPubLogger.class);

	@Override
	public String getClassDesc()
	{
		return "电子报历史索引";
	}

	@Override
	public int startLog(MethodConfig methodConfig, MethodContext methodContext)
	{
		// 检测是否设置了该日志记录方法参数的记录需求
		if( !LoggerSwitchMgr.getInstance().checkLoggerState(getClass().getName()) )
		{
			return 0;
		}

		int nChannelId = methodContext.getValue("ChannelId", 0);
		// A missing ChannelId arrives here as 0 and is passed to existsEPress as it is.
		if( !EPressConf.instance().existsEPress(nChannelId) )
		{
			return 0;
		}

		try
		{
			Channel channel = Channel.findById(nChannelId);
			if( channel == null )
			{
				return 0;
			}

			return log(methodConfig, "发布电子报历史索引", channel);
	    }
	    catch(Exception e)
	    {
			// After the failure is written to this class's log4j logger, the method falls through
			// to return 0.
			logger.error("Failed to record a log of pub history index", e);
	    }

	    return 0;
	}
}
