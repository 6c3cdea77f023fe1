/*
 * Runs before a channel is saved and, for a new channel only (object id 0), resolves the parent
 * channel or owning site. It stores two values in the context for ChannelInheritListener:
 * PARENTCHANNEL, and INHERIT taken from a parent channel's INHERIT property (always 0 when the
 * parent is a site). doFilter always returns true, so a WCMException is printed and the service
 * still runs without those values.
 */
package com.calbedor.ajaxservice.filter;

import com.calbedor.ajaxservice.ChannelServiceProvider;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.webframework.config.ServiceFilterConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceFilter;

public class ChannelInheritFilter implements IServiceFilter {

	public boolean doFilter(ServiceFilterConfig config, MethodContext ctx) {
		try {
			int nObjId = ctx.getObjectId();
			// A non-zero object id means an existing channel is being saved, so no parent lookup
			// or inheritance setup is done.
			if (nObjId != 0 ) return true ;//只在新建的时候才进行检测，保存的时候无需检测
			
			BaseChannel parentChnlOfSite = getParentChannelOrSite(ctx);
	        
	        int nInherit = 0;
	        if(parentChnlOfSite instanceof Channel)
	        {
	        	nInherit = parentChnlOfSite.getPropertyAsInt("INHERIT",0);
	        }
	        
	        ctx.setValue("INHERIT", nInherit);
	        ctx.setValue("PARENTCHANNEL", parentChnlOfSite);
	        
		} catch (WCMException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 获取父栏目，未指定父栏目时获取所属站点
	 */
	private BaseChannel getParentChannelOrSite(MethodContext ctx) throws WCMException
	{
		// ParentId 0 means a top-level channel, so a positive SiteId is required. A missing id
		// throws, and an id that is not found throws with code 200006; the same code is used when
		// ParentId names no channel.
		BaseChannel parentChannelOfSite = null;
		int nParentId = ctx.getValue("ParentId", 0);
		if (nParentId == 0){
			int nSiteId = ctx.getValue("SiteId" , 0);	//该参数,指定站点ID号
			if(nSiteId <= 0){		
				throw new WCMException(I18NMessage.get(ChannelServiceProvider.class, "ChannelServiceProvider.label6", "没有指定ParentId或者SiteId    ") );
			}	
			parentChannelOfSite = WebSite.findById(nSiteId);
			if(parentChannelOfSite == null){
				throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nSiteId),WCMTypes.getLowerObjName(103)}));
			}
		}
		else
		{
			parentChannelOfSite = Channel.findById(nParentId);
			if(parentChannelOfSite == null){
				throw new WCMException(200006, I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nParentId),WCMTypes.getLowerObjName(101)}));
			}
		}
		return parentChannelOfSite;
	}
}
