package com.calbedor.scm.domain;

import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.MicroUser;

/**
 * Domain manager, answered by SCMMicroUserMgr (bean id "ISCMMicroUserMgr").
 */
public interface ISCMMicroUserMgr {

	public MicroUser findRelateMicroUser(Account account) throws Exception;
}
