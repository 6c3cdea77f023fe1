// Stands in for the user manager interface of the social-content server's client library (com.calbedor.scm.sdk).
package com.calbedor.scm.sdk;

import com.calbedor.scm.sdk.model.MicroUser;

/**
 * Users of one platform, seen by one authorised account.
 */
public interface IMicroUserMgr {

	public MicroUser showUser() throws Exception;

	public MicroUser findUserById(String sUserId) throws Exception;

	public MicroUser findUserByNickName(String sNickName) throws Exception;
}
