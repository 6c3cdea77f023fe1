/*
 * Decides whether a user may operate on a metadata table or view. Both public checks let
 * administrators through at once, deny a null target, then resolve the target's owner from its
 * owner type and ID and check rights on that owner. What is required depends on the owner's type:
 * type 1 admits administrators only, a channel needs right 13 through AuthServer, and any other
 * type raises an error.
 */
package com.calbedor.components.metadata.right;

import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.WCMSystemObject;
import com.calbedor.components.metadata.definition.MetaDBTable;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class AuthServerMgr {
	
	/**
	 * 判断当前上下文登录用户对指定的【数据表】是否拥有操作权限
	 * @param oLoginUser 登录用户
	 * @param oTable 待判断的【数据表】
	 * @return 如果拥有权限，返回true;否则返回false
	 * @throws WCMException
	 */
	public static boolean hasRight(User oLoginUser, MetaDBTable oTable) throws WCMException {
		//如果是系统管理员，直接返回true
		if (oLoginUser.isAdministrator()) {
			return true;
		}
		if (oTable == null) {
			return false;
		}
		// findOwner throws if the owner record is missing, so a dangling owner reference ends in
		// an exception rather than false.
		return hasRight(oLoginUser, findOwner(oTable.getOwnerType(), oTable.getOwnerId()));
	}

	/**
	 * 判断当前上下文登录用户对指定的【视图】是否拥有操作权限
	 * @param oLoginUser 登录用户
	 * @param oView 待判断的【视图】
	 * @return 如果拥有权限，返回true;否则返回false
	 * @throws WCMException
	 */
	public static boolean hasRight(User oLoginUser, MetaView oView) throws WCMException {
		//如果是系统管理员，直接返回true
		if (oLoginUser.isAdministrator()) {
			return true;
		}
		if (oView == null) {
			return false;
		}
		return hasRight(oLoginUser, findOwner(oView.getOwnerType(), oView.getOwnerId()));
	}

	/**
	 * Owner type 1 is built from the ID without a lookup; any other type is loaded generically by
	 * type and ID.
	 */
	private static CMSObj findOwner(int nOwnerType, int nOwnerId) throws WCMException {
		CMSObj oOwner = null;
		switch (nOwnerType) {
		case 1:
			return new WCMSystemObject(nOwnerId);
		}
		oOwner = (CMSObj)BaseObj.findById(nOwnerType, nOwnerId);
		if (oOwner == null) {
			throw new WCMException(I18NMessage.get(
					AuthServerMgr.class,
					"AuthServerMgr.label1",
					"没有找到指定对象！[Type=") + nOwnerType + ", Id=" + nOwnerId + "]");
		}
		return oOwner;
	}

	private static boolean hasRight(User oLoginUser, CMSObj oOwner) throws WCMException {
		//如果是系统管理员，直接返回true
		if (oLoginUser.isAdministrator()) {
			return true;
		}
		//对不同的对象类型，判断是否有不同的权限
		int nRightId = -1;
		switch (oOwner.getWCMType()) {
		case 1:
			nRightId = -1;
			break;
		case Channel.OBJ_TYPE:
			nRightId = 13;
			break;
		default:
			throw new WCMException(I18NMessage.get(
					AuthServerMgr.class,
					"AuthServerMgr.label2",
					"未知的Owner Type！[Type=") + oOwner.getWCMType() + "]");
		}
		// Administrators already returned true at the top, so in the type-1 case every caller
		// reaching this branch is refused.
		if (nRightId >= 0) {
			//判断用户是否拥有权限
			if (!AuthServer.hasRight(oLoginUser, oOwner, nRightId)) {
				return false;
			}
		} else if (!oLoginUser.isAdministrator()) {
			//其他都只能管理员才能操作
			return false;
		}
		return true;
	}

}
