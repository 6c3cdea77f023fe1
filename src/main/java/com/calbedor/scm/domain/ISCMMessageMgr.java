package com.calbedor.scm.domain;

import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroMessage;

import java.util.Map;

/**
 * Unread messages of the login user's accounts (bean id "ISCMMessageMgr", answered by
 * com.calbedor.scm.domain.impl.SCMMessageMgr).
 */
public interface ISCMMessageMgr {

	public Map<Account, MicroMessage> queryUnReadMessages() throws Exception;

	public boolean setMessageRead(Account _oAccount, int _nMessageType) throws Exception;
}
