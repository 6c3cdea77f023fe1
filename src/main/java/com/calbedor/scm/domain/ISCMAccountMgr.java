package com.calbedor.scm.domain;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.sdk.model.MicroUser;

/**
 * Domain manager, answered by SCMAccountMgr (bean id "ISCMAccountMgr").
 */
public interface ISCMAccountMgr {

	public boolean delete(Account account) throws Exception;

	public Accounts findAccountsByGroup(SCMGroup group) throws Exception;

	/**
	 * Only the group's accounts on the given platform are returned.
	 */
	public Accounts findAccountsByGroupAndPlatform(SCMGroup group, String sPlatform) throws Exception;

	public Accounts findAccountsByGroupId(int nGroupId) throws Exception;

	public Accounts findAccountsByPlatform(User user, String sPlatform) throws Exception;

	public Accounts findAccountsForUser(User user) throws Exception;

	public Account findById(int nAccoountId) throws Exception;

	public Accounts findByIds(String ids) throws Exception;

	/**
	 * An account is found by its platform user id together with the platform.
	 */
	public Account findByUIdAndPlatform(String sUId, String sPlatform) throws Exception;

	public Accounts query(WCMFilter filter) throws Exception;

	public Account save(Account account) throws Exception;

	public MicroUser getMicroUser(Account account) throws Exception;
}
