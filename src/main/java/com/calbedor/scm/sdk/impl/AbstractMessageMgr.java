/*
 * Base for message managers. A null OAuth is rejected at construction, and the credential is kept
 * for subclasses' token lookups.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.scm.sdk.IMicroMessageMgr;
import com.calbedor.scm.sdk.model.OAuth;

public abstract class AbstractMessageMgr implements IMicroMessageMgr {
	
	protected OAuth m_oOAuth;
	
	public AbstractMessageMgr(OAuth oAuth) {
		if (oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		
		m_oOAuth = oAuth;
	}
}
