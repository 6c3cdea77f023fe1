/*
 * Checks operations on metadata view data through the channel it belongs to. Administrators pass.
 * Otherwise the ChannelId property locates a channel, and the auth server checks the user's rights
 * on that channel. Operation types are mapped to keys and run through the same check.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 元数据视图权限扩展点通用设计
 */
public class SpecialAuthHostForMetaViewData implements ISpecialAuthHost {
	private static Logger logger = Logger.getLogger(SpecialAuthHostForMetaViewData.class);
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return MetaViewData.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys)
			throws WCMException {
		if(_currUser.isAdministrator()){//不限的超级用户统一不鉴权
			return true;
		}

		// A missing ChannelId property is read as 0.
		Channel oChannel = Channel.findById(_obj.getPropertyAsInt("ChannelId", 0) );
		if(oChannel == null){
			// Without a channel the answer is false, and an error is logged with a newly created
			// exception whose stack trace shows the caller.
			logger.error("指定的元数据栏目无效",new Exception("who call me?"));
			return false;
		}
		return m_oAuthServer.hasRight(_currUser, oChannel,_sOprKeys);
	}


	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,
			String... _sOprTypes) throws WCMException {
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser,_obj,sOprKeys);
	}

}
