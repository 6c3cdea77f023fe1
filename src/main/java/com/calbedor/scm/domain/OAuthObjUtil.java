package com.calbedor.scm.domain;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.sdk.model.OAuth;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Builds the OAuth credentials of an account: its access token and secret, and the application
 * key of its platform (key "AppKey" of &lt;Platform&gt;Config.properties on the class path).
 */
public class OAuthObjUtil {

	private static final Logger logger = Logger.getLogger(OAuthObjUtil.class);

	private static final Map<String, String> s_oAppKeys = new HashMap<String, String>();

	public static OAuth constructOAuth(Account _oAccount) throws WCMException {
		if (_oAccount == null) {
			throw new WCMException("账号为空，不能构造OAuth对象！");
		}
		return new OAuth(getAppKey(_oAccount.getPlatform()), _oAccount.getAccessToken(),
				_oAccount.getAccessSecret());
	}

	private static synchronized String getAppKey(String _sPlatform) {
		if (CMyString.isEmpty(_sPlatform)) {
			return null;
		}
		if (s_oAppKeys.containsKey(_sPlatform)) {
			return s_oAppKeys.get(_sPlatform);
		}
		String sAppKey = null;
		try (InputStream in = OAuthObjUtil.class.getClassLoader().getResourceAsStream(_sPlatform + "Config.properties")) {
			if (in != null) {
				Properties oProps = new Properties();
				oProps.load(in);
				sAppKey = oProps.getProperty("AppKey");
			}
		} catch (Exception e) {
			logger.warn("读取平台[" + _sPlatform + "]的AppKey失败：" + e.getMessage());
		}
		s_oAppKeys.put(_sPlatform, sAppKey);
		return sAppKey;
	}
}
