/*
 * Records an operation log entry when the history index of a configured e-press channel is
 * published, and returns 0 whenever nothing is logged.
 */
package com.calbedor.components.wcm.epress;

import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

import org.apache.log4j.Logger;

public class EPressHistoryPubLogger extends AbstractLogger {
	private static Logger logger = Logger.getLogger(EPressHistoryPubLogger.class);

	public int startLog(MethodConfig mc, MethodContext mctx) {
		// A missing ChannelId parameter gives 0.
		int channelId = mctx.getValue("ChannelId", 0);
		if (!EPressConf.instance().existsEPress(channelId))
			return 0;
		try {
			Channel chnl = Channel.findById(channelId);
			if (chnl == null)
				return 0;
			// Returns the value of log, passing a fixed message and the channel; an exception is
			// logged and gives 0.
			return log(mc, "\u53d1\u5e03\u7535\u5b50\u62a5\u5386\u53f2\u7d22\u5f15", chnl);
		} catch (Exception exp) {
			logger.error("Failed to record a log of pub history index", exp);
		}
		return 0;
	}
}
