/*
 * Wraps weibo4j user lookups behind AbstractUserMgr. The constructor gives the superclass's OAuth
 * token to a Weibo and a Users object; showUser asks a fresh Account for the logged-in uid and
 * passes it to findUserById, and the lookups by id or by screen name turn the library User into a
 * MicroUser through SinaObjectUtil. Library failures are translated to CMyException through
 * SinaErrorMessage and logged.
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

/**
 * @功能：微博用户相关的操作
 * 
 */
public class SinaUserMgr extends AbstractUserMgr {
	private static Logger logger = Logger.getLogger(SinaUserMgr.class);
	private Weibo m_oSinaWeibo;
	private Users oUsers = null;

	/**
	 * 通过OAuth对象创建Weibo，并为Weibo、Users对象设置token
	 * 
	 * @param oAuth
	 */
	public SinaUserMgr(OAuth oAuth) {
		super(oAuth);
		// The token is read once, after super(oAuth) has set m_oOAuth, and the same value goes to
		// both clients.
		String token = this.m_oOAuth.getOAuth_token();
		this.m_oSinaWeibo = new Weibo();
		this.m_oSinaWeibo.setToken(token);
		this.oUsers = new Users();
		this.oUsers.setToken(token);

	}

	/**
	 * 获取当前登录用户信息
	 * 
	 * @return MicroUser:用户实体
	 * @throws Exception
	 */
	public MicroUser showUser() throws Exception {
		// A new Account carrying the current token is made on each call.
		Account account = new Account();
		account.setToken(this.m_oOAuth.getOAuth_token());
		String sUid = null;
		try {
			JSONObject uid = account.getUid();
			sUid = uid.getString("uid");
		} catch (JSONException e) {
			logger.error(e.getStackTrace());
			throw new Exception("JSON获取UID参数错误", e);
		} catch (Exception e) {
			CMyException exception = SinaErrorMessage.getCMyException(e);
			logger.error(exception.getMyMessage());
			throw exception;
		}
		return findUserById(sUid);
	}

	/**
	 * 通过用户ID 获取用户信息
	 * 
	 * @param id
	 *            :用户ID
	 * @return MicroUser：用户实体
	 * @throws Exception
	 */
	public MicroUser findUserById(String id) throws Exception {
		// A null or empty id is rejected before any request.
		if (id == null || id.length() < 1) {
			throw new NullPointerException("输入用户ID为空！");
		}
		User oUser = null;
		try {
			oUser = oUsers.showUserById(id);
		} catch (Exception e) {
			CMyException exception = SinaErrorMessage.getCMyException(e);
			logger.error(exception.getMyMessage());
			throw exception;
		}
		// Any exception from the conversion reaches the caller unchanged.
		MicroUser microUser = SinaObjectUtil.constructMicroUser(oUser);
		return microUser;
	}

	/**
	 * 通过用户昵称 获取用户信息
	 * 
	 * @param nickName
	 *            ：用户昵称
	 * @return MicroUser：用户实体
	 * @throws Exception
	 */
	public MicroUser findUserByNickName(String nickName) throws Exception {
		// Screen names get the same null-or-empty check before the request.
		if (nickName == null || nickName.length() < 1) {
			throw new NullPointerException("输入用户昵称为空！");
		}
		User oUser = null;
		try {
			oUser = oUsers.showUserByScreenName(nickName);
		} catch (Exception e) {
			CMyException exception = SinaErrorMessage.getCMyException(e);
			logger.error(exception.getMyMessage());
			throw exception;
		}
		MicroUser microUser = SinaObjectUtil.constructMicroUser(oUser);
		return microUser;
	}
}
