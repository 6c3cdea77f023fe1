/*
 * Runs after a channel-creating service and copies inheritance settings from the parent channel
 * onto the new child channel. The parent comes from the method context key PARENTCHANNEL and the
 * child id from the numeric service result. Nothing happens without a parent, when the parent is
 * not a Channel, when its INHERIT property is 0, or when the result is not a Number.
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

/**
 * 根据上级栏目的继承方式和数据源，为所有子资源设置继承字段
 */
public class ChannelInheritListener implements IServiceListener{
	private static Logger logger = Logger.getLogger(ChannelInheritListener.class);
	@Override
	public void afterServiceExecuted(ServiceListenerConfig _oListenerConfig,
			MethodContext _oMethodContext, Object _oServiceResult) {
		//取父栏目
		BaseChannel parent = (BaseChannel)_oMethodContext.getObjectValue("PARENTCHANNEL");
		if(parent == null){
			return;
		}
		// Stays 0 when the parent is a BaseChannel but not a Channel, so such parents return at
		// the next check.
		int inherit = 0;
		if(parent instanceof Channel){
			inherit = parent.getPropertyAsInt("INHERIT", 0);
		}
		if(inherit == 0 || !(_oServiceResult instanceof Number)){
			return ;
		}
		ChannelInheritFactory channelInheritFactory = ChannelInheritFactory.newInstance();
		//取子栏目id
		int channelId = ((Number)_oServiceResult).intValue();
		BaseChannel childChannl = null;
		// If the lookup throws, the error is logged and execution still reaches the inherit call
		// with childChannl left null.
		try {
			childChannl = Channel.findById(channelId);
		} catch (WCMException e) {
			logger.error(I18NMessage.get(ChannelInheritListener.class,"ChannelInheritListener","加载栏目id为"+channelId+"的栏目失败"),e);
		}
		//触发子栏目继承父栏目的数据源
		channelInheritFactory.inherit(parent,childChannl);
		
	}

}
