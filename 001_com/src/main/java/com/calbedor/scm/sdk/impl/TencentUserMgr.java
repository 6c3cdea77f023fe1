/*
 * Reads Tencent Weibo user profiles through the API's user endpoints, using OAuthV2 credentials
 * built from the generic OAuth. The current user comes from info, and other users come from
 * otherInfo, looked up either by id or by name. Each response is turned into a MicroUser by
 * TencentObjectUtil.
 */
package com.calbedor.scm.sdk.impl;

import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;
import com.calbedor.scm.sdk.util.TencentObjectUtil;

/**
 *
 * 类或属性功能描述：腾讯微博用户操作类
 */
public class TencentUserMgr extends AbstractUserMgr {
	
	private UserAPI m_oUserAPI = new UserAPI("2.a");
	private OAuthV2 m_oTencentOAuth = null ; 
	
	/**
	 * The token, token secret and app key become the access token, openid and client id.
	 */
	public TencentUserMgr(OAuth _oAuth) {
		super(_oAuth);
		m_oTencentOAuth= new OAuthV2();
		m_oTencentOAuth.setAccessToken(_oAuth.getOAuth_token());
		m_oTencentOAuth.setOpenid(_oAuth.getOAuth_token_secret());
		m_oTencentOAuth.setClientId(_oAuth.getAppKey());
	}
	
	@Override
	public MicroUser showUser() throws Exception {
		   String sResponse = m_oUserAPI.info(m_oTencentOAuth, "json");
		   MicroUser oUser = TencentObjectUtil.constructMicroUser(sResponse);
		   return oUser;
	}

	@Override
	public MicroUser findUserById(String userId) throws Exception {
		   if(userId == null || userId.length() == 0) {
			   throw new Exception("用户Id不能为空");
		   }
		   // Lookup by id leaves the name argument empty; findUserByNickName below does the
		   // reverse.
		   String sResponse = m_oUserAPI.otherInfo(m_oTencentOAuth,"json","", userId);
		   MicroUser oUser = TencentObjectUtil.constructMicroUser(sResponse,false);
		   return oUser;
	}

	@Override
	public MicroUser findUserByNickName(String nickName) throws Exception {
		   if(nickName == null || nickName.length() == 0) {
			   throw new Exception("用户名称不能为空");
		   }
		   String sResponse = m_oUserAPI.otherInfo(m_oTencentOAuth,"json",nickName,"");
		   MicroUser oUser = TencentObjectUtil.constructMicroUser(sResponse,false);
		   return oUser;
	}

}
