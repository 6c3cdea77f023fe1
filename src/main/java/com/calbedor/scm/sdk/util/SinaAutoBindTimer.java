/*
 * TimerTask that runs as the user named admin and refreshes access tokens through AutoOAuth4Code
 * for accounts with STATUS=1 and ISAUTOBIND=1. Each refresh uses the account's stored user id and
 * decoded password. It saves each new token with an expiry time, then schedules a fresh instance
 * on a new Timer. The lifetime parsed from the first successful refresh is applied to every
 * account in the run and also sets the next delay; 72000 seconds is used when no refresh succeeds.
 */
package com.calbedor.scm.sdk.util;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.sdk.OAuthTemp.AutoOAuth4Code;
import com.calbedor.scm.service.SCMWorkFlowServiceProvider;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import weibo4j.http.AccessToken;

/**
 * 定时刷新所有开启自动授权的新浪账号的accessToken，并在过期前一小时再次调度自身。
 */
public class SinaAutoBindTimer extends TimerTask {


	private ISCMAccountMgr m_oSCMAccountMgr = (ISCMAccountMgr) DreamFactory
			.createObjectById("ISCMAccountMgr");

	/**
	 * The logger is registered under SCMWorkFlowServiceProvider's class name, so these messages
	 * appear in that category.
	 */
	private static Logger logger = Logger.getLogger(SCMWorkFlowServiceProvider.class);

	@Override
	public void run() {
		// 初始化身份等信息
		User user = User.findByName("admin");
		ContextHelper.initContext(user);
		long sExpireIn=72000l;
		try {
			WCMFilter oFilter = new WCMFilter("", "STATUS=1 and ISAUTOBIND=1",
					"");
			Accounts tempAccounts = m_oSCMAccountMgr
					.query(oFilter);
			if (tempAccounts != null) {
				boolean isfirst=true;
				for (int i = 0; i < tempAccounts.size(); i++) {
					Account tempAccount = (Account) tempAccounts
							.getAt(i);
					if(tempAccount != null) {
						String sUserId = tempAccount.getUserId();
						// The stored password is MIME Base64 and is decoded with the platform
						// default charset.
						String sPasswd = new String(java.util.Base64.getMimeDecoder().decode(tempAccount
								.getAccountPassword()));

						// This only logs; the refresh is still attempted with the empty values.
						if (CMyString.isEmpty(sUserId)
								&& CMyString.isEmpty(sPasswd)) {
							logger.debug("此新浪账号UID=["+tempAccount.getUId()+"]，自动授权信息不存在请确认是否开启了新浪账号自动延期！（若未开启此条信息可忽略）");
						}
						String sAutoOAuth = null;
						AccessToken oAutoOAuth = AutoOAuth4Code.AccessTokenRefresh(sUserId, sPasswd);
						String sAutoToken =null;
						// The token is cut from the AccessToken's toString text: it starts after
						// the 12-character "accessToken=" and ends at the first comma.
						if(oAutoOAuth!=null&&oAutoOAuth.toString().indexOf("accessToken=")>0){
							sAutoOAuth = oAutoOAuth.toString();
							sAutoToken = sAutoOAuth.substring(sAutoOAuth.indexOf("accessToken=")+12, sAutoOAuth.indexOf(","));
							if(isfirst){
								// The lifetime is read after the 9-character "expireIn=" up to ",
								// ref", and only from the first successful refresh.
								sExpireIn=Long.parseLong(sAutoOAuth.substring(sAutoOAuth.indexOf("expireIn=")+9, sAutoOAuth.indexOf(", ref")));
								isfirst=false;;
							}
						}
						if(sAutoToken != null){
							//更换token
							tempAccount.setAccessToken(sAutoToken);

							long ltime =System.currentTimeMillis();
							// The new expiry is now plus the lifetime in milliseconds; 72000
							// seconds gives now plus 72,000,000 ms, or 20 hours.
							CMyDateTime ct=new CMyDateTime(sExpireIn*1000l+ltime);
							//更换过期日期
							tempAccount.setExpiresIn(ct.getDateTimeAsString("yyyy-MM-dd HH:mm:ss"));
							tempAccount.save();
						}
					}
				}
				
			}
		} catch (Exception e) {
			logger.debug("新浪账号自动延期失败！");
			e.printStackTrace();
		} finally {
			// 在过期时间前一小时(不足时为过期时间的一半, 至少一分钟)再次执行, 出错时也继续
			Timer t=new Timer();
			// The delay is max(lifetime - 3600, lifetime / 2) seconds with a floor of 60000 ms.
			// 72000 gives 68,400,000 ms, 5000 gives 2,500,000 ms, and 100 gives 60,000 ms. Because
			// this is in finally, a failed run still schedules the next one.
			t.schedule(new SinaAutoBindTimer(), Math.max(Math.max(sExpireIn-3600, sExpireIn/2)*1000l, 60000l));
		}
	}

}
