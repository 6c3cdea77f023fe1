/*
 * Logs a "create similar" operation on a channel.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.cms.ContextHelper;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelCreateFromLogger extends AbstractLogger {

	/**
	 * The description is label1, the source channel, label2, then every destination found.
	 * Destinations come from the DstChannelId id list when it is non-empty, otherwise from the
	 * DstSiteId list. The entry is logged against the source channel, and any exception yields 0
	 * with nothing logged.
	 */
	public int startLog(MethodConfig mc, MethodContext ctx) {
		StringBuffer descBuff = new StringBuffer(128);
		descBuff.append(I18NMessage.get(ChannelCreateFromLogger.class ,"ChannelCreateFromLogger.label1" , "类似创建"));
		int srcId = ctx.getValue("SrcChannelId", 0);
		String dstChannelIds = ctx.getValue("DstChannelId");
		try {
			Channel srcChannel = Channel.findById(srcId);
			descBuff.append(srcChannel);
			descBuff.append(I18NMessage.get(ChannelCreateFromLogger.class ,"ChannelCreateFromLogger.label2" , ",父目标是"));
			if(dstChannelIds != null && dstChannelIds.length() > 0){
				Channels oChannels = Channels.findByIds(ContextHelper.getLoginUser(), dstChannelIds);
				for(int i=0;i<oChannels.size();i++){
					if(oChannels.getAt(i) != null){
						descBuff.append((Channel)oChannels.getAt(i));
					}
				}
			}else {
				String dstSiteIds = ctx.getValue("DstSiteId");
				// A missing or blank DstSiteId becomes "0", so findByIds always receives an id
				// list string.
				if(dstSiteIds == null || "".equals(dstSiteIds)){
					dstSiteIds = "0";
				}
				WebSites PebSites = WebSites.findByIds(ContextHelper.getLoginUser(), dstSiteIds);
				for(int i=0;i<PebSites.size();i++){
					if(PebSites.getAt(i) != null){
						descBuff.append((WebSite)PebSites.getAt(i));
					}
				}
			}
			
			return log(mc, descBuff.toString(), srcChannel);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "类似创建栏目";
	}

}
