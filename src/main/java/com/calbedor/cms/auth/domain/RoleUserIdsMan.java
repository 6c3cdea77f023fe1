/*
 * Adapts the role-to-user links of one role to the BaseIdsMan hooks. The constructor loads the
 * role and its RoleUsers list through a RoleMgr from DreamFactory. The hooks then read existing
 * user ids by index, remove by index, and insert new links for the role.
 */
package com.calbedor.cms.auth.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.Role;
import com.calbedor.cms.auth.persistent.RoleUser;
import com.calbedor.cms.auth.persistent.RoleUsers;
import com.calbedor.infra.common.BaseIdsMan;
import com.calbedor.infra.common.WCMException;

/**
 * <p>
 * Title:角色与它的用户的关系的Ids序列化帮助类
 * </p>
 * 
 */
public class RoleUserIdsMan extends BaseIdsMan {

	private Role m_oRole = null;

	private RoleMgr m_oRoleMgr = null;

	private RoleUsers m_oRoleUsers = null;

	/**
	 * RoleUserIdsMan构造函数
	 * 
	 * @param nRoleId
	 *            已存在的Role的id
	 * @throws WCMException
	 */
	public RoleUserIdsMan(int nRoleId) throws WCMException {
		m_oRole = Role.findById(nRoleId);
		m_oRoleMgr = (RoleMgr) DreamFactory
				.createObjectById("RoleMgr");
		m_oRoleUsers = m_oRoleMgr.getRoleUsers(m_oRole,null);
	}

	protected int getExistsSize() {
		return m_oRoleUsers.size();
	}

	/**
	 * A missing entry yields -1, which cannot match a real user id.
	 */
	protected int getExistsIdAt(int nIndex) {
		RoleUser oRoleUser = (RoleUser) m_oRoleUsers.getAt(nIndex);
		if (oRoleUser == null) {
			return -1;
		}
		return oRoleUser.getUserId();
	}

	protected void deleteExists(int nIndex) throws WCMException {
		m_oRoleUsers.removeAt(nIndex);
	}

	protected void addRelation(int nUserId) throws WCMException {
		// 不存在就新建
		RoleUser oRoleUser = new RoleUser();
		oRoleUser.setRoleId(m_oRole.getId());
		oRoleUser.setUserId(nUserId);
		// The new link is inserted as the current login user from ContextHelper.
		oRoleUser.insert(ContextHelper.getLoginUser());
	}

}
