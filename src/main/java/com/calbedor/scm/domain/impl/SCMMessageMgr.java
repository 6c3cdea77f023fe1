package com.calbedor.scm.domain.impl;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.domain.ISCMMessageMgr;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.sdk.IMicroMessageMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.MicroMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads and clears unread-message counts through each account's platform message manager.
 */
public class SCMMessageMgr implements ISCMMessageMgr {

	private static final Logger logger = Logger.getLogger(SCMMessageMgr.class);

	/**
	 * Unread counts of every account of the login user; an account whose platform has no message
	 * manager, or whose call fails, is left out.
	 */
	public Map<Account, MicroMessage> queryUnReadMessages() throws Exception {
		ISCMAccountMgr oAccountMgr = (ISCMAccountMgr) DreamFactory.createObjectById("ISCMAccountMgr");
		Accounts oAccounts = oAccountMgr.findAccountsForUser(ContextHelper.getLoginUser());
		Map<Account, MicroMessage> oResult = new LinkedHashMap<Account, MicroMessage>();
		if (oAccounts == null) {
			return oResult;
		}
		for (int i = 0; i < oAccounts.size(); i++) {
			Account oAccount = (Account) oAccounts.getAt(i);
			if (oAccount == null) {
				continue;
			}
			try {
				IMicroMessageMgr oMessageMgr = createMessageMgr(oAccount);
				if (oMessageMgr == null) {
					continue;
				}
				MicroMessage oMessage = oMessageMgr.getMessage();
				if (oMessage != null) {
					oResult.put(oAccount, oMessage);
				}
			} catch (Exception e) {
				logger.warn("获取账号[" + oAccount.getAccountName() + "]的未读消息失败：" + e.getMessage());
			}
		}
		return oResult;
	}

	public boolean setMessageRead(Account _oAccount, int _nMessageType) throws Exception {
		IMicroMessageMgr oMessageMgr = createMessageMgr(_oAccount);
		if (oMessageMgr == null) {
			return false;
		}
		return oMessageMgr.setMessageRead(_nMessageType);
	}

	private IMicroMessageMgr createMessageMgr(Account _oAccount) throws Exception {
		if (PlatformFactory.getPlatform(_oAccount.getPlatform()) == null
				|| PlatformFactory.getPlatform(_oAccount.getPlatform()).getMessageMgrName() == null) {
			return null;
		}
		return PlatformFactory.createMicroMessageMgr(_oAccount.getPlatform(), OAuthObjUtil.constructOAuth(_oAccount));
	}
}
