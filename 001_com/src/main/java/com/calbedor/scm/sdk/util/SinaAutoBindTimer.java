/*
 * Renews the Sina access token of every account with STATUS=1 and ISAUTOBIND=1, then schedules its
 * own next run. run sets the context to the admin user and queries the matching accounts. For each
 * account it calls AutoOAuth4Code with the stored user id and the Base64-decoded password. It
 * parses the token out of the result's string form and saves it with an expiry time. The expiry
 * length read on the first successful refresh is reused for every later account in the run and
 * sets when the next run is due.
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
import org.dbunit.util.Base64;

import weibo4j.http.AccessToken;

public class SinaAutoBindTimer extends TimerTask{
	private ISCMAccountMgr m_oSCMAccountMgr = (ISCMAccountMgr)DreamFactory.createObjectById("ISCMAccountMgr");
	private static Logger logger = Logger.getLogger(SCMWorkFlowServiceProvider.class);
	@Override
	public void run(){//执行的线程
		//初始化context
		ContextHelper.initContext(User.findByName("admin"));
		// Lifetime in seconds, kept when no refresh succeeds; 72000 s is 20 hours.
		long sExpireIn = 72000; //过期时间
		try{
			WCMFilter oFilter = new WCMFilter("","STATUS=1 and ISAUTOBIND=1","");//表字段
			Accounts tempAccounts = m_oSCMAccountMgr.query(oFilter);
			if(null != tempAccounts){ 
				boolean isFirst = true;
				for(int i=0; i< tempAccounts.size(); i++){ 
					Account tempAccount = (Account)tempAccounts.getAt(i);
					if(tempAccount != null){
						String sUserId = tempAccount.getUserId();//用户名
						String sPasswd = Base64.decodeToString(tempAccount.getAccountPassword());//密码
						if(CMyString.isEmpty(sUserId) && CMyString.isEmpty(sPasswd)){
							logger.debug("此新浪账号UID=["+tempAccount.getUId()+"]，自动授权信息不存在请确认是否开启了新浪账号自动延期！（若未开启此条信息可忽略）");
						}
						String sAutoOAuth = null;
						AccessToken oAutoOAuth = AutoOAuth4Code.AccessTokenRefresh(sUserId, sPasswd);
						//Token
						String sAutoToken = null;
						// A result whose text lacks "accessToken=" counts as a failed refresh, and
						// that account is left unchanged.
						if((oAutoOAuth != null) && (oAutoOAuth.toString().indexOf("accessToken=") > 0)){
							sAutoOAuth = oAutoOAuth.toString();
							// Takes the text after the 12-character marker up to the first comma
							// in the whole string.
							sAutoToken = sAutoOAuth.substring(sAutoOAuth.indexOf("accessToken=")+12,sAutoOAuth.indexOf(","));
							if(isFirst){
								// Reads the number between the 9-character "expireIn=" and ",
								// ref"; text that is not a number throws and ends the loop through
								// the outer catch.
								sExpireIn = Long.parseLong(sAutoOAuth.substring(sAutoOAuth.indexOf("expireIn=")+9,sAutoOAuth.indexOf(", ref")));//过期时间
								isFirst = false;
							}
						}
						if(sAutoToken != null){
								tempAccount.setAccessToken(sAutoToken);
								long ltime = System.currentTimeMillis();
								// With 72000 s the expiry is now plus 72,000,000 ms.
								CMyDateTime ct = new CMyDateTime(ltime+1000*sExpireIn);
								tempAccount.setExpiresIn(ct.getDateTimeAsString("yyyy-MM-dd HH:mm:ss"));
								tempAccount.save();
						}	
					}
				}
			}
		
		}catch(Exception e){
			logger.debug("新浪账号自动延期失败！");
			e.printStackTrace();
		}finally{
			//设置定时器，在过期时间前一小时执行
			Timer timer = new Timer();
			// Runs again one hour before expiry, for example (72000 - 3600) * 1000 = 68,400,000
			// ms, or at half the expiry when that is later, and at least a minute. Each run creates
			// a new Timer, and the next run is scheduled even when the query or a save throws.
			long lDelay = Math.max(sExpireIn-3600, sExpireIn/2)*1000;
			timer.schedule(new SinaAutoBindTimer(), Math.max(lDelay, 60000));
		}
		
	}
}
