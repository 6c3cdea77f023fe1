/*
 * Decides whether a user holds a right on a channel, using the IObjectMemberMgr made by
 * DreamFactory for membership and AuthServer for the channel's own rights.
 */
package com.calbedor.components.wcm.auth;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.domain.IObjectMemberMgr;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;

public class ChannelAuthHelper  {
	/**
	 * 判断用户是否对栏目有某种授权
	 * @param user
	 * @param channel
	 * @param nRight
	 * @return
	 * @throws WCMException
	 */
	public static final boolean hasRight( User user, Channel channel, int nRight ) throws WCMException{
		IObjectMemberMgr objectMemberMgr = (IObjectMemberMgr)DreamFactory.createObjectById("IObjectMemberMgr");
		// Rights 64 and 14 are answered by visibility alone and skip the checks below.
		if(nRight == 64 || nRight == 14){//栏目可见
			return objectMemberMgr.isVisible(user, channel.getWCMType(), channel.getId());
		}

		//判断有没有授权
		if( ! objectMemberMgr.canOperate(user, channel.getWCMType(), channel.getId())){
			return false;
		}

		// The setting defaults to true; only the value false, in any case, switches to
		// hasRightOnSelfExcludeSuper.
		String config = ConfigServer.getServer().getSysConfigValue("CREATER_CAN_SEE_OWN_CHANNEL", "true");
		if("false".equalsIgnoreCase(config)){
	    	  return AuthServer.hasRightOnSelfExcludeSuper(user, channel, nRight);
	      }

		return AuthServer.hasRightOnSelf(user, channel, nRight);	// 判断自身的权限
	}
}
