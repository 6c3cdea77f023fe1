package com.calbedor.scm.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;

/**
 * Account groups: the tree of groups, the accounts in each group and the users who maintain
 * them (bean id "ISCMGroupMgr", answered by com.calbedor.scm.domain.impl.SCMGroupMgr).
 */
public interface ISCMGroupMgr {

	public SCMGroups query(WCMFilter _oFilter) throws Exception;

	public SCMGroup save(SCMGroup _oGroup) throws Exception;

	public void delete(SCMGroup _oGroup) throws Exception;

	public SCMGroups getSubGroups(SCMGroup _oParent) throws Exception;

	public SCMGroups getAllSubGroups(SCMGroup _oParent) throws Exception;

	public SCMGroups getGroups(Account _oAccount) throws Exception;

	public boolean hasAccounts(SCMGroup _oGroup) throws Exception;

	public boolean addAccountToGroup(Account _oAccount, SCMGroup _oGroup) throws Exception;

	public boolean removeAccountFromGroup(Account _oAccount, SCMGroup _oGroup) throws Exception;

	public SCMGroups getManagedGroups(User _oUser) throws Exception;

	public SCMGroups getAllUserCanMgrGroups(User _oUser) throws Exception;

	public Users getAdmins(SCMGroup _oGroup) throws Exception;

	public void saveAdminsOfGroup(SCMGroup _oGroup, Users _oUsers) throws Exception;

	public void saveAdminOfGroup(SCMGroup _oGroup, User _oUser, int _nIsAdmin) throws Exception;

	public int deleteAdminOfGroup(SCMGroup _oGroup, User _oUser) throws Exception;
}
