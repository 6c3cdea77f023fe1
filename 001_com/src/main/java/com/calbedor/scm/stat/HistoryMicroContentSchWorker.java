/*
 * Collects the accounts to crawl and passes one paging request to the crawler helper so it can
 * fetch posts that were already published. execute first reads the optional PAGESIZE, PAGEINDEX,
 * PAGENUM and ACCOUNTS job arguments over the static defaults. With no account list given, it
 * builds a comma list of active accounts on two platforms. It then puts all values, with PageFlag
 * fixed at 2, into a map and hands it to SCMWeiboCrawlerHelper inside the system user's context.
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
import com.calbedor.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HistoryMicroContentSchWorker extends BaseStatefulScheduleWorker{
	
	private static final Logger logger = Logger.getLogger(SCMMCPublishServer.class);
	private static final int m_PageSize = 10; // 每页大小
	private static final int m_PageIndex = 1; // 第几页
	private static final int m_GetPagesNum = 1; // 获取几页
	private static final int m_PageFlag = 2; // 第二页起：获取历史数据
	/**
	 * An empty default means the account list is built from the database at the check below.
	 */
	private static final String m_Accounts = ""; // 帐号列表
	
	@Override
	protected void execute() throws WCMException {
		logger.info("HistoryMicroContentSchWorker --> execute start:");
		
		ContextHelper.initContext(User.getSystem());

		// 构造参数集
		int nMCNums = m_PageSize;
		int nIndex = m_PageIndex;
		int nSize = m_GetPagesNum;
		String sAccountIds = m_Accounts;
		// Each argument replaces its default only when it is present, but a non-numeric value
		// makes parseInt throw and ends the whole try, so earlier overrides stay and later ones
		// keep their defaults; for example PAGESIZE=20 and PAGEINDEX=x leave PAGENUM and ACCOUNTS
		// at their defaults.
		try {
			if (!CMyString.isEmpty(getArgAsString("PAGESIZE"))){
				nMCNums = Integer.parseInt(getArgAsString("PAGESIZE"));
			}

			if (!CMyString.isEmpty(getArgAsString("PAGEINDEX"))){
				nIndex = Integer.parseInt(getArgAsString("PAGEINDEX"));
			}

			if (!CMyString.isEmpty(getArgAsString("PAGENUM"))){
				nSize = Integer.parseInt(getArgAsString("PAGENUM"));
			}

			if (!CMyString.isEmpty(getArgAsString("ACCOUNTS"))){
				sAccountIds = getArgAsString("ACCOUNTS");
			}
		} catch (Exception e) {
			logger.error("获取微博参数失败："+e.getMessage());
		}

		int nPageSize = nMCNums; // 每页大小
		int nPageFlag = m_PageFlag; // 默认取历史数据
		// Only accounts with status 1 whose lowercased platform matches one of the two names are
		// joined, so ids 3 and 7 give "3,7"; isFirst keeps a leading comma out of the list.
		if (CMyString.isEmpty(sAccountIds)){
			Accounts accounts = (Accounts) Accounts.createNewInstance(User
					.getSystem());
			accounts.open(new WCMFilter());
			boolean isFirst = true;
			for (int i = 0, nISize = accounts.size(); i < nISize; i++) {
				Account oAccount = (Account) accounts.getAt(i);
				if (oAccount == null)
					continue;

				if (oAccount.getStatus() == 1) {
					if (oAccount.getPlatform().toLowerCase()
							.equals("sina") || oAccount.getPlatform().toLowerCase()
							.equals("tencent")) {
						if (isFirst) {
							isFirst = false;
							sAccountIds = oAccount.getId() + "";
						} else {
							sAccountIds += "," + oAccount.getId();
						}
					}
				
				}
			}
		}
		
		// Returns when neither the argument nor the database gave any id, so the crawler is never
		// called with an empty list.
		if (CMyString.isEmpty(sAccountIds)){
			logger.debug("获取非SCM端发布的微博失败，没有要获取的微博账号！");
			return;
		}
		
		Map paramMap = new HashMap();
		paramMap.put("PageIndex", nIndex);
		paramMap.put("PageSize", nPageSize);
		paramMap.put("PageNum", nSize);
		paramMap.put("PageFlag", nPageFlag);
		paramMap.put("AccountIds", sAccountIds);
		
		//投递任务到爬虫
		try {
			new SCMWeiboCrawlerHelper().execute(paramMap);
		} catch (Exception e) {
			logger.error("获取非SCM端发布的微博失败:"+e.getMessage());
		}finally{
			// Clears the context set at the start whether the crawl succeeds or throws.
			ContextHelper.clear();
		}
	
		
	}

}
