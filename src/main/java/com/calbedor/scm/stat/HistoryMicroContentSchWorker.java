/*
 * Scheduled job that gathers recent microblog posts for a set of accounts by handing paging
 * settings and an account id list to SCMWeiboCrawlerHelper. Each default comes from a static field
 * and may be overridden by a schedule argument. When no account list is supplied, the list is
 * built from every enabled sina or tencent account. The system user's context is set up first and
 * cleared in the finally block once the crawler returns or throws.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.publish.domain.SCMMCPublishServer;
import com.calbedor.scm.sdk.crawler.impl.SCMWeiboCrawlerHelper;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 定时获取最近历史微博数据
 * */ 
public class HistoryMicroContentSchWorker extends BaseStatefulScheduleWorker {

	/**
	 * Messages go to the logger category of SCMMCPublishServer, so that category must be enabled
	 * to see this job's output.
	 */
	private static final Logger logger = Logger.getLogger(SCMMCPublishServer.class);
	
	/**
	 * 每页限制的条数
	 * */
	private final static int m_PageSize = 10;
	/**
	 * 默认获取的页码
	 * */
	private final static int m_PageIndex = 1;
	/**
	 * 默认获取的解析的页数
	 * */  
	private final static int m_GetPagesNum = 1;
	/**
	 * 默认获取页面的方式
	 * */
	private final static int m_PageFlag = 2;
	/**
	 * 默认获取和更新的微博账号
	 * */
	private final static String m_Accounts = "";
	
	@Override
	protected void execute() throws WCMException {
	
		logger.info("HistoryMicroContentSchWorker --> execute start:");
		ContextHelper.initContext(User.getSystem());//初始化Context
		int pageSize = m_PageSize;
		int pageIndex = m_PageIndex;
		int pageNum = m_GetPagesNum;
		String accountIds = m_Accounts;		
		// Arguments are read in order inside one try, so a bad number stops the rest. For example,
		// PAGESIZE=20 and PAGEINDEX=abc give pageSize 20, while pageIndex, pageNum and accountIds
		// keep their defaults and only an error is logged.
		try {
			//从调度参数中获取参数
			if(!CMyString.isEmpty(getArgAsString("PAGESIZE"))){
				pageSize = Integer.parseInt(getArgAsString("PAGESIZE"));
			}
			if(!CMyString.isEmpty(getArgAsString("PAGEINDEX"))){
				pageIndex = Integer.parseInt(getArgAsString("PAGEINDEX"));
			}
			if(!CMyString.isEmpty(getArgAsString("PAGENUM"))){
				pageNum = Integer.parseInt(getArgAsString("PAGENUM"));
			}
			if(!CMyString.isEmpty(getArgAsString("ACCOUNTS"))){
				accountIds = getArgAsString("ACCOUNTS");
			}
		} catch (Exception e) {
			logger.error("获取微博参数失败："+e.getMessage());
		}
		int pageSizeValue = pageSize;
		int pageFlag = m_PageFlag;
		//如果accountIds为空，获取全部的微博账号
		if(CMyString.isEmpty(accountIds)){
			Accounts accounts = Accounts.createNewInstance(User.getSystem());
			accounts.open(new WCMFilter());
			boolean isFisrt = true;
			for(int j=0,sizeA=accounts.size();j<sizeA;j++){
				Account account = (Account) accounts.getAt(j);
				// Only accounts with status 1 whose platform is sina or tencent, compared
				// case-insensitively, are kept; accounts with ids 3 and 7 build the list "3,7".
				if(account != null && account.getStatus() == 1 
						&& (account.getPlatform().toLowerCase().equals("sina") 
								|| account.getPlatform().toLowerCase().equals("tencent"))){
					if(isFisrt){
						isFisrt = false;
						accountIds = account.getId()+"";
					}else{
						accountIds +=","+account.getId();
					}
				}
			}			
		}
		if(CMyString.isEmpty(accountIds)){
			logger.debug("获取非SCM端发布的微博失败，没有要获取的微博账号！");
			return;
		}
		
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("PageIndex", pageIndex);
		params.put("PageSize", pageSizeValue);
		params.put("PageNum", pageNum);
		params.put("PageFlag", pageFlag);//表示历史
		params.put("AccountIds", accountIds);
		// Crawler failures are logged and not rethrown, so the scheduler sees a normal finish.
		try {
			//获取非SCM端发布的微博
			SCMWeiboCrawlerHelper crawlerHelper = new SCMWeiboCrawlerHelper();
			crawlerHelper.execute(params);
			
		} catch (Exception e) {
			logger.error("获取非SCM端发布的微博失败:"+e.getMessage());
			return;
		}finally {
			ContextHelper.clear();		
		}
	}
}
