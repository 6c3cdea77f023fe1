/*
 * Looks up Sina Weibo users for one OAuth access token through the weibo4j client and returns them
 * as MicroUser objects built by SinaObjectUtil. showUser first asks the Account API for the
 * current user's uid and then goes through findUserById. Each library failure is turned into a
 * CMyException by SinaErrorMessage, logged and rethrown.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyException;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.model.SinaErrorMessage;
import com.calbedor.scm.sdk.util.SinaObjectUtil;

import org.apache.log4j.Logger;

import weibo4j.Account;
import weibo4j.Users;
import weibo4j.Weibo;
import weibo4j.model.User;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

public class SinaUserMgr extends AbstractUserMgr {
	private static Logger logger = Logger.getLogger(SinaUserMgr.class);

	private Weibo m_oSinaWeibo = null;

	private Users oUsers = null;

	public SinaUserMgr(OAuth _oSinaOAuth) {
		super(_oSinaOAuth);
		String sAccessToken = m_oOAuth.getOAuth_token();
		// The Weibo and Users clients both receive the same access token, so every request made by
		// this instance acts for that one account.
		m_oSinaWeibo = new Weibo();
		m_oSinaWeibo.setToken(sAccessToken);
		oUsers = new Users();
		oUsers.setToken(sAccessToken);
	}

	@Override
	public MicroUser showUser() throws Exception {
		Account oSinaAccount = new Account();
		oSinaAccount.setToken(m_oOAuth.getOAuth_token());
		String sUID = null;
		try {
			JSONObject oJsonObject = oSinaAccount.getUid();
			sUID = oJsonObject.getString("uid");
		} catch (JSONException _oJSONException) {
			logger.error(_oJSONException.getStackTrace());
			throw new Exception("JSON获取UID参数错误", _oJSONException);
		} catch (Exception _oWeiboException) {
			CMyException oCMyException = SinaErrorMessage
					.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		return findUserById(sUID);
	}

	@Override
	public MicroUser findUserById(String _userId) throws Exception {
		// An empty string is rejected the same way as null, with a NullPointerException, before
		// any request is sent; findUserByNickName applies the same rule to the nickname.
		if (_userId == null || _userId.length() < 1) {
			throw new NullPointerException("输入用户ID为空！");
		}
		User oUser = null;
		Users um = oUsers;
		try {
			oUser = um.showUserById(_userId);
		} catch (Exception _oWeiboException) {
			CMyException oCMyException = SinaErrorMessage
					.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		return SinaObjectUtil.constructMicroUser(oUser);
	}

	@Override
	public MicroUser findUserByNickName(String _oNickName) throws Exception {
		if (_oNickName == null || _oNickName.length() < 1) {
			throw new NullPointerException("输入用户昵称为空！");
		}
		User oUser = null;
		Users um = oUsers;
		try {
			oUser = um.showUserByScreenName(_oNickName);
		} catch (Exception _oWeiboException) {
			CMyException oCMyException = SinaErrorMessage
					.getCMyException(_oWeiboException);
			logger.error(oCMyException.getMyMessage());
			throw oCMyException;
		}
		return SinaObjectUtil.constructMicroUser(oUser);
	}

}
