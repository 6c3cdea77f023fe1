/*
 * Decides whether a user may perform operations on a channel. Administrators and the channel's
 * creator pass at once. Otherwise the auth server builds a right value for the user on the
 * channel, and if none exists the search climbs the parent chain until one is found. Operation
 * types are turned into operation keys and go through the same check.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

/**
 * 扩展栏目类权限定义类
 */
public class SpecialAuthHostForChannel implements ISpecialAuthHost{
	/**
	 * Auth server taken from the object factory when the instance is created; each check below
	 * delegates to it.
	 */
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return Channel.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj,String... _sOprKeys) throws WCMException {
		//如果是该类型的超级用户,返回
		if(_currUser.isAdministrator()|| _currUser.getName().equalsIgnoreCase(_obj.getCrUserName())){
			return true;
		}
		Channel oChannel = (Channel)_obj;
		String sRightValue = null;
		sRightValue = m_oAuthServer.makeRightValue(_currUser, oChannel);
		// A right value on the channel itself settles the answer, so parent rights are not
		// consulted.
		if (sRightValue != null){
			return m_oAuthServer.hasRight(sRightValue, _sOprKeys);
		}
		//逐级向上查找父栏目上的权限
		BaseChannel oBaseChannel = oChannel.getHost();
		while(oBaseChannel != null){
			sRightValue = m_oAuthServer.makeRightValue(_currUser, oBaseChannel);
			// The nearest ancestor with a right value decides: for a channel under A under B, a
			// value on A means B is never read.
			if (sRightValue!=null) return m_oAuthServer.hasRight(sRightValue, _sOprKeys);
			oBaseChannel=oBaseChannel.getHost();
		}
		// Reached when neither the channel nor any ancestor up to the top of the host chain has a
		// right value.
		return false;
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,String... _sOprTypes) throws WCMException {
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser,_obj,sOprKeys);
	}
}
