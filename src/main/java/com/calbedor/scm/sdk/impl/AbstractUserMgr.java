/*
 * Base for user managers. It refuses a null OAuth when constructed and stores it for subclasses to
 * read their token from.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.model.OAuth;

public abstract class AbstractUserMgr implements IMicroUserMgr {
	
	protected OAuth m_oOAuth;
	
	public AbstractUserMgr(OAuth oAuth) {
		if (oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		
		m_oOAuth = oAuth;
	}
}
