/*
 * Logs moving one or more channels under a new parent.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class ChannelMoveLogger extends AbstractLogger{

	/**
	 * SrcChannelIds is loaded without a user, and an empty result logs nothing. The description is
	 * label1, then each found channel followed by ";", then label2 and the destination. The
	 * destination is the channel for a positive DstChannelId, else the site for DstSiteId. For ids
	 * "3,4", both found, the text reads label1, channel 3, ";", channel 4, ";", label2,
	 * destination.
	 */
	public int startLog(MethodConfig mc, MethodContext ctx) {
		StringBuffer descBuff = new StringBuffer(128);
		descBuff.append(I18NMessage.get(ChannelMoveLogger.class , "ChannelMoveLogger.label1" , "移动"));
		String sChannelIds = ctx.getValue("SrcChannelIds");
		int dstChannelId = ctx.getValue("DstChannelId", 0);
		try {
			Channels oChannels = Channels.findByIds(null, sChannelIds);
			
			if(oChannels.isEmpty()){
				return 0;
			}
			BaseChannel dstChannelOrSite = null;
			int size = oChannels.size();
			Channel oChnl = null;
			for (int i = 0; i < size; i++) {
				Channel chnl = (Channel)oChannels.getAt(i);
				if(chnl == null)
					continue;
				else{
					// The first non-null channel in id order becomes the object the entry is
					// logged against.
					if(oChnl == null){
						oChnl = chnl;
					}
				}
				descBuff.append(chnl);
				descBuff.append(";");
			}
			descBuff.append(I18NMessage.get(ChannelMoveLogger.class , "ChannelMoveLogger.label2" , "\n父目标是"));
			if (dstChannelId > 0) {
				dstChannelOrSite = Channel.findById(dstChannelId);
			}else{
				dstChannelOrSite = WebSite.findById(ctx.getValue("DstSiteId", 0));
			}
			descBuff.append(dstChannelOrSite);
			
			return log(mc, descBuff.toString(), oChnl);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String getClassDesc() {
		return "栏目移动";
	}

}
