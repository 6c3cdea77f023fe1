/*
 * After a channel is created, applies the parent channel's inheritance settings to it. The parent
 * is read from PARENTCHANNEL, which ChannelInheritFilter put into the context. Work is done only
 * when that parent is a Channel with a non-zero INHERIT property and the service result is a
 * Number. The result is taken as the new channel's id, the channel is loaded and
 * ChannelInheritFactory.inherit copies from the parent to it. A load failure is logged, and
 * inherit is still called with curChnl as it stands.
 */
package com.calbedor.ajaxservice.listener;

import com.calbedor.cms.inherit.ChannelInheritFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.config.ServiceListenerConfig;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IServiceListener;

import org.apache.log4j.Logger;

public class ChannelInheritListener implements IServiceListener {
	private static Logger logger = Logger.getLogger(ChannelInheritListener.class);
	public void afterServiceExecuted(ServiceListenerConfig config,
			MethodContext ctx, Object result) {
		BaseChannel parentChnlOfSite = (BaseChannel) ctx.getObjectValue("PARENTCHANNEL");
		//未设置父栏目或站点时直接返回
		 if(parentChnlOfSite == null){
			 return;
		 }
		 
        int nInherit = 0;
        if(parentChnlOfSite instanceof Channel)
        {
        	// INHERIT is read again from the parent object rather than from the context value the
        	// filter stored; a site parent leaves it at 0.
        	nInherit = parentChnlOfSite.getPropertyAsInt("INHERIT",0);
        }
        
        //若没有继承设置，返回
        if (nInherit == 0 ) return ;
        // Any result that is not a Number ends the listener without inheriting.
        if ( result instanceof Number )
        {
        	ChannelInheritFactory factory = ChannelInheritFactory.newInstance();
			int objId = ((Number) result).intValue();
			Channel curChnl = null;
			try
			{
				curChnl = Channel.findById(objId);
			}
			catch (WCMException e)
			{
				logger.error(I18NMessage.get(ChannelInheritListener.class, "ChannelInheritListener", "加载栏目id为"+objId+"的栏目失败") , e);
			}
        	factory.inherit(parentChnlOfSite, curChnl);
        }
        else
        {
        	return;
        }
		
	}

}
