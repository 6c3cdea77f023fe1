package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wcm.content.persistent.SiteMember;
import com.calbedor.components.wcm.content.persistent.SiteMembers;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

public class SiteMemberLCListner implements IObjectLCListenerOnDel {

	public void notifyOnDelObj(BaseObj p_oBaseObj, int nEventType)
			throws WCMException {
		// Any deleted object is looked up as a site member by its id and WCM type.
		deleteSiteUser(p_oBaseObj.getId(), p_oBaseObj.getWCMType());
	}

	/**
	 * 删除对象时,如果被删除的对象还是某个站点的成员,将其站点成员关系删除。
	 * 
	 * @param p_nId
	 * @param p_nType
	 */
	private void deleteSiteUser(int p_nId,int p_nType) throws WCMException {
		WCMFilter filter = new WCMFilter("","ObjId="+p_nId+" AND ObjType="+p_nType,"");
		// Matching membership rows are read and deleted one at a time until none remain, so
		// every site the object belongs to is covered.
		filter.setMaxRowNumber(1);
		User oCurrentUser = ContextHelper.getLoginUser();
		while (true) {
		SiteMembers oSiteUsers = SiteMembers.openWCMObjs(
				oCurrentUser, filter);
		if (oSiteUsers.isEmpty()) {
			return;
		}
		SiteMember oSiteUser = (SiteMember) oSiteUsers
				.getAt(0);
		// Stops when nothing was deleted, so a row that stays cannot loop forever.
		if (oSiteUser == null || oSiteUser.delete(oCurrentUser) <= 0) {
			return;
		}
		}
	}

}
