/*
 * Looks up Tencent Weibo users for one account. The constructor copies the account's token,
 * token-secret field (stored as the open id) and app key into an OAuthV2 object. Each lookup sends
 * that object through UserAPI and turns the JSON reply into a MicroUser with TencentObjectUtil.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

public class TencentUserMgr extends AbstractUserMgr {

	private UserAPI m_oUserAPI;

	private OAuthV2 m_oTencentOAuth;

	public TencentUserMgr(OAuth oAuth) {
		super(oAuth);
		m_oUserAPI = new UserAPI("2.a");
		m_oTencentOAuth = new OAuthV2();
		m_oTencentOAuth.setAccessToken(oAuth.getOAuth_token());
		m_oTencentOAuth.setOpenid(oAuth.getOAuth_token_secret());
		m_oTencentOAuth.setClientId(oAuth.getAppKey());
	}

	/**
	 * 查看当前用户
	 */
	public MicroUser showUser() throws Exception {
		String sResult = m_oUserAPI.info(m_oTencentOAuth, "json");

		return TencentObjectUtil.constructMicroUser(sResult);
	}

	public MicroUser findUserById(String sUserId) throws Exception {
		if (sUserId == null || sUserId.length() == 0)
			throw new Exception("用户Id不能为空");
		// otherInfo takes a name and an id. This lookup passes an empty name and the id, and
		// findUserByNickName does the reverse.
		String sResult = m_oUserAPI.otherInfo(m_oTencentOAuth, "json", "",
				sUserId);

		return TencentObjectUtil.constructMicroUser(sResult, false);
	}

	/**
	 * A null or empty nickname is rejected before any request is made.
	 */
	public MicroUser findUserByNickName(String sNickName) throws Exception {
		if (sNickName == null || sNickName.length() == 0)
			throw new Exception("用户名称不能为空");
		String sResult = m_oUserAPI.otherInfo(m_oTencentOAuth, "json",
				sNickName, "");

		return TencentObjectUtil.constructMicroUser(sResult, false);
	}

}
