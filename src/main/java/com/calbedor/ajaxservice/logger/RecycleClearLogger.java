/*
 * Logs the clearing of a recycle bin, naming the channel from ChannelId or, when that is not
 * positive, the site from SiteId. The description joins the method's configured description, a
 * localised target label and the container's string form. Any exception returns 0 without being
 * logged.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

/**
 * 记入日志
 */
public class RecycleClearLogger extends AbstractLogger {

	public int startLog(MethodConfig methodConfig,MethodContext context) {
		try {
			StringBuffer sb = new StringBuffer(128);
			sb.append(methodConfig.getDesc());
			sb.append(I18NMessage.get(RecycleClearLogger.class,"RecycleClearLogger.label1",",操作目标:"));
			int channelId = context.getValue("ChannelId",0);
			BaseChannel channel=null;//栏目和站点统一用BaseChannel

			if(channelId >0){
				channel = Channel.findById(channelId);
			}else{
				channel = WebSite.findById(context.getValue("SiteId",0));
			}
			sb.append(channel);
			return log(methodConfig,sb.toString(),channel);
		} catch (Exception e) {
			return 0;
		}
	}

    @Override
    public String getClassDesc() {
        return "清空回收站";
    }
}
