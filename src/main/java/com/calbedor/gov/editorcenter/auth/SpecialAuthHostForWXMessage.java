/*
 * Checks operations on messages at site level. The message's node id is read as a channel id, that
 * channel's site is looked up, and the auth server checks the user's rights on the site.
 * Administrators pass without any lookup.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessage;
import com.calbedor.infra.common.WCMException;

public class SpecialAuthHostForWXMessage implements ISpecialAuthHost {

	private IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return WXMessage.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys) throws WCMException {
		//如果是该类型的超级用户,返回
		if(_currUser.isAdministrator()){
			return true;
		}
		WXMessage oWXMessage = (WXMessage)_obj;
		// The node id is treated as a channel id, so messages in any channel of the same site get
		// the same answer for a user.
		int nNodeId = oWXMessage.getNodeId();

		//按消息所在栏目的站点鉴权
		Channel oChannel = Channel.findById(nNodeId);
		WebSite oSite = oChannel.getSite();

		return m_oAuthServer.hasRight(_currUser, oSite, _sOprKeys);
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj, String... _sOprTypes) throws WCMException {
		// Operation types are converted to keys and then checked by hasRight.
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser,_obj,sOprKeys);
	}

}
