package com.calbedor.scm.sdk.crawler.impl;

import com.calbedor.scm.sdk.crawler.IWeiboVisitor;
import com.calbedor.scm.sdk.model.ExtraParams;
import com.calbedor.scm.sdk.model.OAuth;

/**
 * Base of the crawlers that page through an account's timeline on one platform and hand every
 * micro-content to a visitor. The paging parameters (PageIndex, PageSize, PageNum, PageFlag) are
 * set as extra parameters before execute.
 */
public abstract class SCMWeiboCrawler {

	protected OAuth m_oOAuth;

	private ExtraParams m_oExtraParams = new ExtraParams();

	public SCMWeiboCrawler(OAuth _oAuth) {
		// A crawler cannot be built without OAuth; null fails here at construction.
		if (_oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		m_oOAuth = _oAuth;
	}

	public OAuth getOAuth() {
		return m_oOAuth;
	}

	public ExtraParams getExtraParams() {
		return m_oExtraParams;
	}

	/**
	 * Null resets to empty parameters, so getExtraParams never returns null.
	 */
	public void setExtraParams(ExtraParams _oExtraParams) {
		m_oExtraParams = _oExtraParams == null ? new ExtraParams() : _oExtraParams;
	}

	public abstract void execute(IWeiboVisitor _oVisitor);
}
