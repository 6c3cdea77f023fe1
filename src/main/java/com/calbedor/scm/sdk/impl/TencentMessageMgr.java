/*
 * Reads and clears unread-message counts on Tencent Weibo for one account. The constructor copies
 * the account's token, token-secret field (stored as the open id) and app key into an OAuthV2
 * object. Both methods send that object with an InfoAPI update request. getMessage uses flag and
 * target "0" and turns the JSON reply into a MicroMessage.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.InfoAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.scm.sdk.model.MicroMessage;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

public class TencentMessageMgr extends AbstractMessageMgr {

	private InfoAPI m_oInfoAPI;

	private OAuthV2 m_oTencentOAuth;

	public TencentMessageMgr(OAuth oAuth) {
		super(oAuth);
		m_oInfoAPI = new InfoAPI("2.a");
		String sToken = oAuth.getOAuth_token();
		String sTokenSecret = oAuth.getOAuth_token_secret();
		m_oTencentOAuth = new OAuthV2();
		m_oTencentOAuth.setAccessToken(oAuth.getOAuth_token());
		m_oTencentOAuth.setOpenid(oAuth.getOAuth_token_secret());
		m_oTencentOAuth.setClientId(oAuth.getAppKey());
	}

	public MicroMessage getMessage() throws Exception {
		String sResult = m_oInfoAPI.update(m_oTencentOAuth, "json", "0", "0");
		return TencentObjectUtil.constructMessage(sResult);
	}

	public boolean setMessageRead(int nMessageType) throws Exception {
		String sFlag = "1";
		int nTarget = 0;
		// Type 1 maps to target 5, and types 2 and 3 share target 6. Any other type throws before
		// a request is sent.
		switch (nMessageType) {
		case 1: // 微博数
			nTarget = 5;
			break;
		case 2: // 评论
		case 3: // @
			nTarget = 6;
			break;
		default:
			throw new Exception("设置已读的Message Type错误！1:微博数；2：评论数；3：@我");
		}
		
		String str = m_oInfoAPI.update(m_oTencentOAuth, "json", sFlag, Integer.toString(nTarget));

		// validResult is the only check on the reply, and the method returns true once it passes.
		TencentObjectUtil.validResult(str, "设置未读消息为已读");
		
		return true;
	}

}
