/*
 * Decides rights on a right template by checking them against the channel it belongs to, which is
 * found from the template's object type and id. Administrators pass without any lookup.
 * hasRightOnOprType turns operation types into operation keys and then reuses hasRight, and
 * registerHostType gives the object type this host handles.
 */
package com.calbedor.gov.sysmgmt.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.auth.RightTemplate;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

/**
 * SpecialAuthHostForRightTemplate<br/>
 * 支持功能权限模板权限
 */
public class SpecialAuthHostForRightTemplate implements ISpecialAuthHost{

	/**
	 * Fetched from DreamFactory by the id IAuthServer in the constructor and used by both right
	 * checks.
	 */
	private IAuthServer m_oAuthServer = null;
	
	public SpecialAuthHostForRightTemplate(){
		m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
	}
	
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys) throws WCMException {
		if(_currUser.isAdministrator()){
			return true;
		}
		// The cast throws ClassCastException for any object that is not a RightTemplate.
		RightTemplate oRightTemplate = (RightTemplate) _obj;
		int nObjType = oRightTemplate.getObjType();
		int nObjId = oRightTemplate.getObjId();
		BaseChannel oChannel = (BaseChannel)BaseChannel.findById(nObjType, nObjId);
		return m_oAuthServer.hasRight(_currUser, oChannel, _sOprKeys);
	}

	public boolean hasRightOnOprType(User _currUser, CMSObj _obj, String... _sOprTypes) throws WCMException {
		String[] sOprKeys = this.m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser, _obj, sOprKeys);
	}
	
	public int registerHostType() {
		return RightTemplate.OBJ_TYPE;
	}

}
