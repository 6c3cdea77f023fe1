/*
 * Writes an operation-log entry for a batch creation of channels or sites. startLog picks the
 * target in this order: the channel from a positive DstChannelId, then the site from a positive
 * DstSiteId, then the shared Site.INSTANCE. A lookup that throws or finds nothing yields 0 and no
 * entry; otherwise it returns whatever log returns.
 */
package com.calbedor.ajaxservice.logger;

import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.webframework.AbstractLogger;
import com.calbedor.webframework.config.MethodConfig;
import com.calbedor.webframework.context.MethodContext;

public class BatchChannelCreateFromFileLogger extends AbstractLogger{

	public int startLog(MethodConfig mc, MethodContext ctx) {
		BaseChannel baseChanel = null;
		int objId = ctx.getValue("DstChannelId", 0);
		StringBuffer descBuff = new StringBuffer(256);
		if(objId > 0){//如果指定了父栏目
			try {
				baseChanel = Channel.findById(objId);
			} catch (Exception e) {
				return 0;
			}
			
			descBuff.append("在").append(baseChanel).append("上批量创建栏目");
		}else{
			objId = ctx.getValue("DstSiteId", 0);
			if(objId > 0){//如果指定了站点
				try {
					baseChanel = WebSite.findById(objId);
				} catch (Exception e) {
					return 0;
				}
				
				descBuff.append("在").append(baseChanel).append("上批量创建栏目");
			}else{
				objId = ctx.getValue("SiteType", 0);
				// With neither id given, the entry describes a batch site creation and is logged
				// against Site.INSTANCE, so baseChanel is never null on this branch.
				baseChanel = Site.INSTANCE;
				descBuff.append("批量创建站点");
			}
		}
		
		if(baseChanel == null){
			return 0;
		}
		
		return log(mc, descBuff.toString(), baseChanel);
	}

	@Override
	public String getClassDesc() {
		return "批量创建栏目/站点";
	}
	
	/**
	 * Overrides only getName, so text built from this object shows a fixed label instead of a
	 * loaded site's name.
	 */
	private static class Site extends WebSite{
		static final Site INSTANCE = new Site();
		
		@Override
		public String getName(){
			return "虚拟站点";
		}
	}

}
