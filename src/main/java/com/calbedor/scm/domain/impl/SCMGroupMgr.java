package com.calbedor.scm.domain.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.SCMGroupAccountCacheMgr;
import com.calbedor.scm.domain.SCMGroupUserCacheMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.GroupAccount;
import com.calbedor.scm.persistent.GroupAccounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroupUser;
import com.calbedor.scm.persistent.SCMGroupUsers;
import com.calbedor.scm.persistent.SCMGroups;

import org.apache.log4j.Logger;

/**
 * Account groups kept in XWCMSCMGROUP (tree by PARENTID), their accounts in XWCMGROUPACCOUNT and
 * their maintainers in XWCMSCMGROUPUSER (ISADMIN 1 = administrator of the group). Reads of
 * group/account and group/user links go through the cache managers.
 */
public class SCMGroupMgr implements ISCMGroupMgr {

	private static final Logger logger = Logger.getLogger(SCMGroupMgr.class);

	private User getCurrUser() {
		User oUser = ContextHelper.getLoginUser();
		return oUser == null ? User.getSystem() : oUser;
	}

	public SCMGroups query(WCMFilter _oFilter) throws Exception {
		return SCMGroups.openWCMObjs(getCurrUser(), _oFilter);
	}

	public SCMGroup save(SCMGroup _oGroup) throws Exception {
		if (_oGroup == null) {
			throw new WCMException("要保存的分组为空！");
		}
		_oGroup.save(getCurrUser());
		return _oGroup;
	}

	/**
	 * Deletes the group with its sub-groups; the ungrouped group and groups marked not removable
	 * stay. Links to accounts and maintainers go with the group.
	 */
	public void delete(SCMGroup _oGroup) throws Exception {
		if (_oGroup == null) {
			return;
		}
		if (_oGroup.getId() == SCMGroup.ID_UNGROUPED || _oGroup.getRemovable() == SCMGroup.UN_REMOVEABLE) {
			throw new WCMException("分组[" + _oGroup.getGroupName() + "]不允许删除！");
		}
		User oUser = getCurrUser();
		SCMGroups oSubGroups = getSubGroups(_oGroup);
		for (int i = 0; i < oSubGroups.size(); i++) {
			delete((SCMGroup) oSubGroups.getAt(i));
		}
		GroupAccounts oGroupAccounts = GroupAccounts.openWCMObjs(oUser,
				filter(GroupAccount.DB_TABLE_NAME, "SCMGROUPID=?", _oGroup.getId()));
		for (int i = 0; i < oGroupAccounts.size(); i++) {
			((GroupAccount) oGroupAccounts.getAt(i)).delete(oUser);
		}
		SCMGroupUsers oGroupUsers = SCMGroupUsers.openWCMObjs(oUser,
				filter(SCMGroupUser.DB_TABLE_NAME, "SCMGROUPID=?", _oGroup.getId()));
		for (int i = 0; i < oGroupUsers.size(); i++) {
			((SCMGroupUser) oGroupUsers.getAt(i)).delete(oUser);
		}
		_oGroup.delete(oUser);
	}

	public SCMGroups getSubGroups(SCMGroup _oParent) throws Exception {
		int nParentId = _oParent == null ? 0 : _oParent.getId();
		return SCMGroups.openWCMObjs(getCurrUser(), filter(SCMGroup.DB_TABLE_NAME, "PARENTID=?", nParentId));
	}

	public SCMGroups getAllSubGroups(SCMGroup _oParent) throws Exception {
		SCMGroups oResult = new SCMGroups(getCurrUser());
		addAllSubGroups(_oParent, oResult);
		return oResult;
	}

	private void addAllSubGroups(SCMGroup _oParent, SCMGroups _oResult) throws Exception {
		SCMGroups oSubGroups = getSubGroups(_oParent);
		for (int i = 0; i < oSubGroups.size(); i++) {
			SCMGroup oGroup = (SCMGroup) oSubGroups.getAt(i);
			if (oGroup == null || _oResult.indexOf(oGroup.getId()) >= 0) {
				continue;
			}
			_oResult.addElement(oGroup);
			addAllSubGroups(oGroup, _oResult);
		}
	}

	public SCMGroups getGroups(Account _oAccount) throws Exception {
		return getGroupAccountCacheMgr().querySCMGroupsOfAccount(_oAccount.getId());
	}

	public boolean hasAccounts(SCMGroup _oGroup) throws Exception {
		Accounts oAccounts = getGroupAccountCacheMgr().queryAccountsOfSCMGroup(_oGroup.getId());
		return oAccounts != null && oAccounts.size() > 0;
	}

	public boolean addAccountToGroup(Account _oAccount, SCMGroup _oGroup) throws Exception {
		if (_oAccount == null || _oGroup == null) {
			throw new WCMException("账号或分组为空，不能将账号加入分组！");
		}
		User oUser = getCurrUser();
		GroupAccounts oExists = GroupAccounts.openWCMObjs(oUser, filter(GroupAccount.DB_TABLE_NAME,
				"SCMGROUPID=? and ACCOUNTID=?", _oGroup.getId(), _oAccount.getId()));
		if (oExists != null && oExists.size() > 0) {
			return false;
		}
		GroupAccount oGroupAccount = GroupAccount.createNewInstance();
		oGroupAccount.setSCMGroupId(_oGroup.getId());
		oGroupAccount.setAccountId(_oAccount.getId());
		oGroupAccount.save(oUser);
		return true;
	}

	public boolean removeAccountFromGroup(Account _oAccount, SCMGroup _oGroup) throws Exception {
		if (_oAccount == null || _oGroup == null) {
			throw new WCMException("账号或分组为空，不能将账号移出分组！");
		}
		User oUser = getCurrUser();
		GroupAccounts oLinks = GroupAccounts.openWCMObjs(oUser, filter(GroupAccount.DB_TABLE_NAME,
				"SCMGROUPID=? and ACCOUNTID=?", _oGroup.getId(), _oAccount.getId()));
		if (oLinks == null || oLinks.size() == 0) {
			return false;
		}
		for (int i = 0; i < oLinks.size(); i++) {
			((GroupAccount) oLinks.getAt(i)).delete(oUser);
		}
		return true;
	}

	public SCMGroups getManagedGroups(User _oUser) throws Exception {
		SCMGroups oGroups = getGroupUserCacheMgr().querySCMGroupsOfUser(_oUser.getId());
		return oGroups == null ? new SCMGroups(_oUser) : oGroups;
	}

	/**
	 * The groups the user maintains and all groups below them.
	 */
	public SCMGroups getAllUserCanMgrGroups(User _oUser) throws Exception {
		SCMGroups oManaged = getManagedGroups(_oUser);
		SCMGroups oResult = new SCMGroups(_oUser);
		for (int i = 0; i < oManaged.size(); i++) {
			SCMGroup oGroup = (SCMGroup) oManaged.getAt(i);
			if (oGroup == null || oResult.indexOf(oGroup.getId()) >= 0) {
				continue;
			}
			oResult.addElement(oGroup);
			addAllSubGroups(oGroup, oResult);
		}
		return oResult;
	}

	public Users getAdmins(SCMGroup _oGroup) throws Exception {
		Users oUsers = getGroupUserCacheMgr().queryAdminsOfSCMGroup(_oGroup.getId());
		return oUsers == null ? new Users(getCurrUser()) : oUsers;
	}

	/**
	 * Makes the given users the maintainers of the group: links of users not in the list are
	 * removed, missing links are added.
	 */
	public void saveAdminsOfGroup(SCMGroup _oGroup, Users _oUsers) throws Exception {
		User oCurrUser = getCurrUser();
		SCMGroupUsers oLinks = SCMGroupUsers.openWCMObjs(oCurrUser,
				filter(SCMGroupUser.DB_TABLE_NAME, "SCMGROUPID=?", _oGroup.getId()));
		for (int i = 0; i < oLinks.size(); i++) {
			SCMGroupUser oLink = (SCMGroupUser) oLinks.getAt(i);
			if (oLink != null && _oUsers.indexOf(oLink.getUserId()) < 0) {
				oLink.delete(oCurrUser);
			}
		}
		for (int i = 0; i < _oUsers.size(); i++) {
			User oUser = (User) _oUsers.getAt(i);
			if (oUser != null && SCMGroupUser.findByGIdUId(oCurrUser, oUser, _oGroup.getId()) == null) {
				saveAdminOfGroup(_oGroup, oUser, 0);
			}
		}
	}

	public void saveAdminOfGroup(SCMGroup _oGroup, User _oUser, int _nIsAdmin) throws Exception {
		User oCurrUser = getCurrUser();
		SCMGroupUser oLink = SCMGroupUser.findByGIdUId(oCurrUser, _oUser, _oGroup.getId());
		if (oLink == null) {
			oLink = SCMGroupUser.createNewInstance();
			oLink.setSCMGroupId(_oGroup.getId());
			oLink.setUserId(_oUser.getId());
		} else {
			oLink.validCanEditAndLock(oCurrUser);
		}
		oLink.setAdmin(_nIsAdmin);
		oLink.save(oCurrUser);
		logger.debug("saveAdminOfGroup: group=" + _oGroup.getId() + ", user=" + _oUser.getId() + ", admin=" + _nIsAdmin);
	}

	/**
	 * Removes the user's link to the group; answers the number of links removed.
	 */
	public int deleteAdminOfGroup(SCMGroup _oGroup, User _oUser) throws Exception {
		User oCurrUser = getCurrUser();
		SCMGroupUsers oLinks = SCMGroupUsers.openWCMObjs(oCurrUser, filter(SCMGroupUser.DB_TABLE_NAME,
				"SCMGROUPID=? and USERID=?", _oGroup.getId(), _oUser.getId()));
		int nCount = 0;
		for (int i = 0; i < oLinks.size(); i++) {
			((SCMGroupUser) oLinks.getAt(i)).delete(oCurrUser);
			nCount++;
		}
		return nCount;
	}

	private static WCMFilter filter(String _sTable, String _sWhere, int... _nValues) {
		WCMFilter oFilter = new WCMFilter(_sTable, _sWhere, "");
		for (int nValue : _nValues) {
			oFilter.addSearchValues(nValue);
		}
		return oFilter;
	}

	private static SCMGroupAccountCacheMgr getGroupAccountCacheMgr() {
		return (SCMGroupAccountCacheMgr) DreamFactory.createObjectById("SCMGroupAccountCacheMgr");
	}

	private static SCMGroupUserCacheMgr getGroupUserCacheMgr() {
		return (SCMGroupUserCacheMgr) DreamFactory.createObjectById("SCMGroupUserCacheMgr");
	}
}
