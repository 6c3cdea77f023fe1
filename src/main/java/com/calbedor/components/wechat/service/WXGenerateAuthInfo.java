/*
 * Builds the login handoff for the WeChat platform. For the current user it encodes the user info
 * and admin flags with a key file under the application root. It returns JSON holding that token,
 * the user name and the configured WeChat server URL ending in '/'.
 */
package com.calbedor.components.wechat.service;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.wechat.IWeChatMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;
import com.calbedor.presentation.util.LoginHelper;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

/**
 * 生成微信平台登录认证信息
 */
public class WXGenerateAuthInfo implements ISelfDefinedServiceProvider {

	/**
	 * Key file path handed to createEncodeUserInfo.
	 */
	public static final String KEY_PRIVATE_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT
			+ "private_platform_log.key";
	
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");;
	
	public String getAuthInfo(MethodContext mc) {
		LoginHelper helper = new LoginHelper();
		// Without a login user the method returns null instead of JSON.
		User user = ContextHelper.getLoginUser();
		// 如果没有认证用户，也就不需要生成authInfo了
		if(user==null) return null;
		// 生成用户登陆标识
		// 根据用户信息规则生成信息字符串
		boolean isAdmin=false;
		Exception t;
		// Each check that throws leaves its flag false, so a failure lowers the flags rather than
		// aborting; e.g. adminInfo becomes isAdmin=false&isWXAdmin=true.
		try {
			isAdmin = user.isAdministrator();
		} catch (WCMException e) {
			t=e;
			t.printStackTrace();
		}
		boolean isWXAdmin=false;
		try {
			isWXAdmin = m_WeChatMgr.isWXManager(user);
		} catch (WCMException e) {
			t=e;
			t.printStackTrace();
		}
		String adminInfo="isAdmin="+isAdmin+"&isWXAdmin="+isWXAdmin;
		String authInfo = helper.createEncodeUserInfo(user,
				KEY_PRIVATE_PLATFORM_LOGIN,adminInfo);
		
		// 获取系统配置微信服务器地址的
		String wechatURL="";
		// A failed config read leaves wechatUrl empty.
		try {
			wechatURL = CMyString.setStrEndWith(
					ConfigServer.getServer().getSysConfigValue("WECHAT_URL", "") , '/');
		} catch (WCMException e) {
			t=e;
			t.printStackTrace();
		}
		return "{\"authInfo\":\"" + authInfo + "\",\"userName\":\""
				+ user.getName() + "\",\"wechatUrl\":\""+wechatURL+"\"}";
	}
}
