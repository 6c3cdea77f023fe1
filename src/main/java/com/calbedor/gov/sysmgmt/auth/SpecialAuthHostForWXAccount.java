/*
 * Decides rights on a WeChat public account by checking them against the channel whose id the
 * account stores. Administrators pass without any lookup. hasRightOnOprType turns operation types
 * into operation keys and then reuses hasRight, and registerHostType gives the account object type
 * this host handles.
 */
package com.calbedor.gov.sysmgmt.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.gov.sysmgmt.weixinmgmt.persistent.GovWxAccount;
import com.calbedor.infra.common.WCMException;

/**
 * SpecialAuthHostForWXAccount<br/>
 * 支持微信公众号权限
 */
public class SpecialAuthHostForWXAccount implements ISpecialAuthHost{

	/**
	 * Fetched from DreamFactory by the id IAuthServer in the constructor and used by both right
	 * checks.
	 */
	private IAuthServer m_oAuthServer = null;
	
	public SpecialAuthHostForWXAccount(){
		m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
	}
	
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys) throws WCMException {
		if(_currUser.isAdministrator()){
			return true;
		}
		GovWxAccount oGovWxAccount = (GovWxAccount)_obj;
		// Only a channel id is stored on the account, so the lookup goes through Channel.findById
		// rather than by type and id.
		int nChannelId = oGovWxAccount.getChannelId();
		Channel oChannel = Channel.findById(nChannelId);
		return m_oAuthServer.hasRight(_currUser, oChannel, _sOprKeys);
	}

	public boolean hasRightOnOprType(User _currUser, CMSObj _obj, String... _sOprTypes) throws WCMException {
		String[] sOprKeys = this.m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser, _obj, sOprKeys);
	}
	
	public int registerHostType() {
		// 微信公众号对象类型
		return GovWxAccount.OBJ_TYPE;
	}

}
