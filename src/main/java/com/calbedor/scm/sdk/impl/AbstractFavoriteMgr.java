/*
 * Base for favorite managers. It rejects a null OAuth at construction and keeps it so subclasses
 * can read their token.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.scm.sdk.IFavoriteMgr;
import com.calbedor.scm.sdk.model.OAuth;

public abstract class AbstractFavoriteMgr implements IFavoriteMgr {
	
	protected OAuth m_oOAuth;
	
	public AbstractFavoriteMgr(OAuth oAuth) {
		if (oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		
		m_oOAuth = oAuth;
	}
}
