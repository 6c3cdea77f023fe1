/*
 * Looks up the related micro-blog platform user for one SCM account or for several. Each account
 * is loaded by ID and checked against the login user with right code 44 through SCMAuthServer.
 * Only then is it passed to the micro-user manager, which the constructor creates once from
 * DreamFactory.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.scm.domain.ISCMMicroUserMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博平台第三方用户服务
 *
 */
public class SCMMicroUserServiceProvider implements
		ISelfDefinedServiceProvider {
	private ISCMMicroUserMgr m_oSCMMicroUserMgr;

	public SCMMicroUserServiceProvider() {
		super();
		m_oSCMMicroUserMgr = (ISCMMicroUserMgr) DreamFactory
				.createObjectById("ISCMMicroUserMgr");
	}

	/**
	 * 根据微博账号查找微博平台上的关联用户信息
	 */
	public MicroUser findRelateMicroUser(MethodContext _oMethodContext)
			throws Throwable {
		// A missing AccountId defaults to 0 and is looked up like any other ID; a null result
		// raises WCMException before any right check.
		int nAccountId = _oMethodContext.getValue("AccountId", 0);
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null)
			throw new WCMException("指定的账号不存在。[ID=" + nAccountId + "]");
		// 权限判断
		User oUser = ContextHelper.getLoginUser();
		// Permission is checked only after the account is known to exist, so an unknown ID is
		// reported as missing rather than as forbidden.
		if (!SCMAuthServer.hasRight(oUser, oAccount, 44))
			throw new WCMException("您没有使用账号的权限。[ID=" + nAccountId + "]");
		return m_oSCMMicroUserMgr.findRelateMicroUser(oAccount);
	}

	/**
	 * 根据微博账号查找微博平台上对应的用户信息列表
	 */
	public List<MicroUser> findRelateMicroUsers(MethodContext _oMethodContext)
			throws Throwable {
		User oUser = ContextHelper.getLoginUser();
		// AccountIds is a raw string passed to Accounts.findByIds together with the user; that
		// method decides how the string is parsed.
		String sAccountIds = _oMethodContext.getValue("AccountIds");
		Accounts oAccounts = Accounts.findByIds(oUser, sAccountIds);
		// A null or empty collection raises an error instead of returning an empty list.
		if (oAccounts == null || oAccounts.size() == 0)
			throw new WCMException("指定的账号集合为空。[IDS=" + sAccountIds + "]");
		List<MicroUser> oMicroUsers = new ArrayList<MicroUser>();
		Account oAccount;
		int nSize = oAccounts.size();
		for (int i = 0; i < nSize; i++) {
			oAccount = (Account) oAccounts.getAt(i);
			// Null entries are skipped, so the result can be shorter than the account collection.
			if (oAccount == null)
				continue;
			// A single account without right 44 fails the whole request, and the users already
			// gathered are discarded with the exception.
			if (!SCMAuthServer.hasRight(oUser, oAccount, 44))
				throw new WCMException("您没有使用账号的权限。[ID=" + oAccount.getId()
						+ "]");
			oMicroUsers.add(m_oSCMMicroUserMgr.findRelateMicroUser(oAccount));
		}
		return oMicroUsers;
	}

}
