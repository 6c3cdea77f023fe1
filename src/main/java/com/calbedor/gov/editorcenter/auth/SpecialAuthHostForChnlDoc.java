/*
 * Checks operations on a channel document by asking the auth server about one channel. For a lone
 * modify key that is the document's source channel; for anything else it is the channel the
 * document is reached through. Administrators skip the check.
 */
package com.calbedor.gov.editorcenter.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.common.WCMException;

/**
 * 栏目文档权限扩展点
 */
public class SpecialAuthHostForChnlDoc implements ISpecialAuthHost {
	private IAuthServer m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");

	@Override
	public int registerHostType() {
		return ChnlDoc.OBJ_TYPE;
	}

	@Override
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys)
			throws WCMException {
		if(_currUser.isAdministrator()){//超级用户不鉴权
			return true;
		}
		ChnlDoc oChnlDoc = (ChnlDoc)_obj;

		//修改操作按文档所属的源栏目鉴权
		if(_sOprKeys != null 
				&& _sOprKeys.length == 1 
				&& _sOprKeys[0].indexOf("modify") >= 0 ){
			// Reached only when exactly one key is passed and it contains "modify"; two keys fall
			// to the else branch even if both contain it. The source channel id comes from the
			// DocChannel property and is 0 when that property is absent.
			int nSrcChannelId = oChnlDoc.getPropertyAsInt("DocChannel", 0);
			Channel oSrcChannel = Channel.findById(nSrcChannelId);
			return m_oAuthServer.hasRight(_currUser, oSrcChannel, _sOprKeys);
		}else{
			Channel oChannel = oChnlDoc.getChannel();
			return m_oAuthServer.hasRight(_currUser, oChannel, _sOprKeys);
		}              
	
	}

	@Override
	public boolean hasRightOnOprType(User _currUser, CMSObj _obj,
			String... _sOprTypes) throws WCMException {
		String []sOprKeys =  m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser,_obj,sOprKeys);
	}

}
