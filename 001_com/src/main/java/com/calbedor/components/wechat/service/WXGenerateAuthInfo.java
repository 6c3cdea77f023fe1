/*
 * Builds the JSON handed to the WeChat management client for the logged-in user. It checks whether
 * the user is a system administrator and whether the WeChat manager service treats them as a
 * WeChat manager, packs both flags into a query-style string, and has LoginHelper encode the user
 * with that string and the private key file. The result also carries the user name and the
 * WECHAT_URL system setting. With no logged-in user it returns null, and a failing role check or
 * config read is printed and falls back to false or an empty URL.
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
 * <p>Description: 在域客户端中生成信息发布－－微信管理员的授权</p>
 * @see (生成授权信息) 
 */
public class WXGenerateAuthInfo implements
		ISelfDefinedServiceProvider {

	/**
	 * 私有调用微信平台的秘钥文件路径
	 */
	public static final String KEY_PRIVATE_PLATFORM_LOGIN = ConfigConstants.DIR_APPROOT + "private_platform_log.key";
	
	
	/** 微信接口  */
	private IWeChatMgr m_WeChatMgr = (IWeChatMgr) DreamFactory.createObjectById("IWeChatMgr");

	/**
	 * 生成授权信息
	 * @param _context - 当前环境类
	 * @return 生成授权信息字符串
	 */
	public String getAuthInfo(MethodContext _context){
		LoginHelper loginHelper = new LoginHelper();
		User _loginUser = ContextHelper.getLoginUser();
		if(_loginUser == null){
			return null;
		}
		boolean isAdmin = false;
		try {
			isAdmin = _loginUser.isAdministrator();
		} catch (WCMException e) {
			e.printStackTrace();
		}
        // 认证，是否为WX管理员
        boolean isWXAdmin = false;
        try {
			isWXAdmin = m_WeChatMgr.isWXManager(_loginUser);
		} catch (WCMException e) {
			e.printStackTrace();
		}
        // Example: a non-administrator who manages WeChat gives "isAdmin=false&isWXAdmin=true".
        String param = "isAdmin="+isAdmin+"&isWXAdmin="+isWXAdmin;
		String auth = loginHelper.createEncodeUserInfo(_loginUser, KEY_PRIVATE_PLATFORM_LOGIN, param);
		String wechatUrl = "";
		try {
			wechatUrl = CMyString.setStrEndWith(ConfigServer.getServer().getSysConfigValue("WECHAT_URL", ""),'/');
		} catch (WCMException e) {
			e.printStackTrace();
		}
		String authInfo = "{\"authInfo\":\""+auth+"\",\"userName\":\""+_loginUser.getName()+"\",\"wechatUrl\":\""+wechatUrl+"\"}";
		return authInfo;
	}
}
