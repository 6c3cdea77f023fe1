/*
 * Returns the micro users linked to one or several CMS accounts once the logged-in user is found
 * to hold right 44 on each of those accounts. A manager created through DreamFactory when the
 * provider is built looks up the linked user for each account.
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

public class SCMMicroUserServiceProvider implements ISelfDefinedServiceProvider {
	private ISCMMicroUserMgr m_oSCMMicroUserMgr;

	public SCMMicroUserServiceProvider() {
		m_oSCMMicroUserMgr = (ISCMMicroUserMgr) DreamFactory
				.createObjectById("ISCMMicroUserMgr");
	}

	/**
	 * 获取与指定CMS微博账号的关联的微博用户信息，若获取失败则提示。<br>
	 * 
	 * @param _oMethodContext
	 * @return 获取到的MicroUser对象
	 * @throws Throwable
	 */
	public MicroUser findRelateMicroUser(MethodContext _oMethodContext)
			throws Throwable {
		int nAccountId = _oMethodContext.getValue("AccountId", 0);
		Account oAccount = Account.findById(nAccountId);
		if (oAccount == null) {
			throw new WCMException("指定的账号不存在。[ID=" + nAccountId + "]");
		}
		User oUser = ContextHelper.getLoginUser();
		// The right is checked only after the account is found, so an unknown id reports a missing
		// account rather than a missing right.
		if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
			throw new WCMException("您没有使用账号的权限。[ID=" + nAccountId + "]");
		}
		return m_oSCMMicroUserMgr.findRelateMicroUser(oAccount);
	}
	
	public List<MicroUser> findRelateMicroUsers(MethodContext _oMethodContext) throws Throwable{
		User oUser = ContextHelper.getLoginUser();
		String sAccountIds = _oMethodContext.getValue("AccountIds");
		// The account ids arrive as a single string and are resolved together with the login user;
		// a null or empty result is an error.
		Accounts oAccounts = Accounts.findByIds(oUser, sAccountIds);
		if (oAccounts == null || oAccounts.size() == 0)
			throw new WCMException("指定的账号集合为空。[IDS=" + sAccountIds + "]");
		List<MicroUser> oMicroUsers = new ArrayList<MicroUser>();
		for (int i = 0, nSize = oAccounts.size(); i < nSize; i++) {
			Account oAccount = (Account) oAccounts.getAt(i);
			// Null entries are skipped, but a single account without right 44 aborts the whole
			// call, so no partial list is ever returned.
			if (oAccount != null) {
				if (!SCMAuthServer.hasRight(oUser, oAccount, 44)) {
					throw new WCMException("您没有使用账号的权限。[ID=" + oAccount.getId() + "]");
				}
				
				oMicroUsers.add(m_oSCMMicroUserMgr.findRelateMicroUser(oAccount));
			}
		}
		return oMicroUsers;
	}

}
