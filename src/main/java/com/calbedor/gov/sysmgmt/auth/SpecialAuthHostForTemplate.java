/*
 * Decides rights on a template by checking them against the channel its folder points to, found
 * from the folder type and id. Administrators pass without any lookup. hasRightOnOprType turns
 * operation types into operation keys and then reuses hasRight, and registerHostType gives the
 * template object type this host handles.
 */
package com.calbedor.gov.sysmgmt.auth;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.auth.ISpecialAuthHost;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;

/**
 * SpecialAuthHostForTemplate<br/>
 * 支持模板权限
 */
public class SpecialAuthHostForTemplate implements ISpecialAuthHost{

	/**
	 * Fetched from DreamFactory by the id IAuthServer in the constructor and used by both right
	 * checks.
	 */
	private IAuthServer m_oAuthServer = null;
	
	public SpecialAuthHostForTemplate(){
		m_oAuthServer = (IAuthServer)DreamFactory.createObjectById("IAuthServer");
	}
	
	public boolean hasRight(User _currUser, CMSObj _obj, String... _sOprKeys) throws WCMException {
		if(_currUser.isAdministrator()){
			return true;
		}
		// The template holds no rights of its own here: its folder type and id select the
		// BaseChannel that is checked.
		Template oTemplate = (Template) _obj;
		int nObjType = oTemplate.getFolderType();
		int nObjId = oTemplate.getFolderId();
		BaseChannel oChannel = (BaseChannel)BaseChannel.findById(nObjType, nObjId);
		return m_oAuthServer.hasRight(_currUser, oChannel, _sOprKeys);
	}

	public boolean hasRightOnOprType(User _currUser, CMSObj _obj, String... _sOprTypes) throws WCMException {
		String[] sOprKeys = this.m_oAuthServer.createOperKeysFromOprType(_sOprTypes);
		return hasRight(_currUser, _obj, sOprKeys);
	}
	
	public int registerHostType() {
		// 模板对象类型
		return Template.OBJ_TYPE;
	}

}
