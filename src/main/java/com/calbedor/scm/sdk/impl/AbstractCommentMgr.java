/*
 * Base for comment managers. It keeps the required OAuth credential for subclasses and offers a
 * shared check on comment length.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.scm.sdk.ICommentMgr;
import com.calbedor.scm.sdk.model.OAuth;

public abstract class AbstractCommentMgr implements ICommentMgr {
	
	protected OAuth m_oOAuth;
	
	public AbstractCommentMgr(OAuth oAuth) {
		if (oAuth == null) {
			throw new NullPointerException("OAuth参数不能为null");
		}
		
		m_oOAuth = oAuth;
	}

	/**
	 * 检查评论内容长度是否合法
	 * @param content 评论内容
	 * @return content 长度合法
	 */
	protected boolean checkContentLength(String content) throws Exception {
		if (content == null || content.length() == 0) {
			throw new Exception("发布评论内容为空！");
		}
		
		// The limit is 280 units of String.length(). The method returns true or throws, and never
		// returns false.
		if (content.length() > 280) {
			throw new Exception("发布评论内容长度超过140个字！");
		}
		
		return true;
	}
}
