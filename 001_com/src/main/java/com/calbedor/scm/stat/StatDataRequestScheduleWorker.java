/*
 * Refreshes stored statistics for every active account, using the platform SDK objects built from
 * the account's OAuth data. execute loads the accounts with status 1 and runs the post task and
 * then the user task for each one. Each task has its own try, so a failure does not stop the other
 * task or later accounts. The post task lets queryMicroContentIds group recent post ids into comma
 * strings of up to 30 and record each post's creation time in m_MCCrtime. It then fetches repost
 * and comment counts per group, and saveToDB writes one row per account and post. The user task
 * writes the account's follower, friend, post and favorite counts into a row kept once per month.
 */
package com.calbedor.scm.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.domain.OAuthObjUtil;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.AccountMicroContent;
import com.calbedor.scm.persistent.AccountMicroContents;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.IMicroUserMgr;
import com.calbedor.scm.sdk.factory.PlatformFactory;
import com.calbedor.scm.sdk.model.Count;
import com.calbedor.scm.sdk.model.MicroUser;
import com.calbedor.scm.sdk.model.OAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatDataRequestScheduleWorker extends BaseStatefulScheduleWorker {

	private static Logger logger = Logger
			.getLogger(StatDataRequestScheduleWorker.class);
	/**
	 * Caps how many of an account's newest posts are counted; the MAXROW argument can override it.
	 */
	private int m_nDefaultMaxRow = 200;

	
	@Override
	protected void execute() throws WCMException {
		ContextHelper.initContext(User.getSystem());
		
		WCMFilter oAccountFilter = new WCMFilter("", "status = 1", "");
		Accounts oAllAccounts = null;
		try {
			oAllAccounts = (Accounts) Accounts.openWCMObjs(User.getSystem(),
					oAccountFilter);
		} catch (Exception e) {
			logger.error("获取有效帐号集合抛错！", e);
		}
		// A failed open leaves the collection null and is treated like having no active accounts:
		// the job logs and returns.
		if (null == oAllAccounts || oAllAccounts.size() == 0) {
			logger.debug(CMyDateTime.now().testDateFormat(
					"yyyy-MM-dd HH:mm:ss")
					+ ": 定时更新数据表，获取到帐号信息为空。");
			return;
		}
		
		for (int i = 0; i < oAllAccounts.size(); i++) {
			Account oCurrAccount = (Account) oAllAccounts.getAt(i);
			if (null == oCurrAccount) {
				logger.debug(CMyDateTime.now().testDateFormat(
						"yyyy-MM-dd HH:mm:ss")
						+ ": 定时更新数据表，未获取到有效帐号信息。Index为:[" + i + "]");
				continue;
			}
			
			// Both tasks swallow exceptions without logging here; failures are logged inside the
			// tasks before they are rethrown.
			try {
				doMicroContentTaskForCurrAcc(oCurrAccount); // 微博微链统计任务
			} catch (Exception e) {
			}
			
			try {
				doMicroUserTaskForCurrAcc(oCurrAccount); // 微博微用户统计任务
			}
			catch(Exception e) {
			}
		}
		
		ContextHelper.clear();
	}

	// 微用户统计
	private void doMicroUserTaskForCurrAcc(Account oCurrAccount)
			throws WCMException {
		int nCurrAccountId = oCurrAccount.getId();

		// A null manager means OAuth or the factory failed, and that has already been logged, so
		// the user task is skipped without an error.
		IMicroUserMgr oMicroUserMgr = queryMicroUserMgr(oCurrAccount);
		if (null == oMicroUserMgr) {
			return;
		}

		MicroUser oCurrMicroUser = null;
		try {
			oCurrMicroUser = oMicroUserMgr.showUser();
		} catch (Exception e) {
			logger.error(
					"请求微博用户时出错！[AccountId = " + nCurrAccountId + " & PlatForm = "
							+ oCurrAccount.getPlatform() + "]", e);
			throw new WCMException("请求微博用户时出错！[AccountId = " + nCurrAccountId
					+ " & PlatForm = " + oCurrAccount.getPlatform() + "]", e);
		}

		// Newest-first order makes getAt(0) the latest snapshot for this account.
		WCMFilter oFilter = new WCMFilter("", "ACCOUNTID = ?", "CRTIME desc");
		oFilter.addSearchValues(nCurrAccountId);
		MicroUserStatDatas oMicroUserStatDatas = null;
		MicroUserStatData oResult = null;
		try {
			oMicroUserStatDatas = (MicroUserStatDatas)MicroUserStatDatas.openWCMObjs(User.getSystem(), oFilter);
			if(oMicroUserStatDatas.size( ) > 0) {
				MicroUserStatData oTempResult =(MicroUserStatData)oMicroUserStatDatas.getAt(0);
				// The latest snapshot is reused only when its month field equals the current
				// month, so each run overwrites that row instead of adding one.
				if(oTempResult.getCrTime().getMonth( ) == CMyDateTime.now( ).getMonth( )) {
					oResult = oTempResult;
				}
			}
		} catch (Exception e) {
			logger.error("获取MicroUser统计数据集合抛错！", e);
			throw new WCMException("获取MicroUser统计数据集合抛错", e);
		}

		//本月没有当前帐号的微用户统计数据时，新建一个
		if(oResult==null) {
			oResult = (MicroUserStatData) MicroUserStatData.createNewInstance();
		}

		// 保存MicroUserStatData数据集合
		try {
			oResult.setAccountId(nCurrAccountId);
			oResult.setFollowerCount(oCurrMicroUser.getFollowersCount());
			oResult.setFriendCount(oCurrMicroUser.getFriendsCount());
			oResult.setMicroContentCount(oCurrMicroUser.getMicroContentCount());
			oResult.setFavoriteCount(oCurrMicroUser.getFavoritesCount());
			oResult.setCrTime();

			oResult.save(ContextHelper.getLoginUser());
		} catch (WCMException e) {
			logger.error("保存MicroUser统计数据集合抛错！[AccountId = " + nCurrAccountId+"]", e);
			throw e;
		}finally{
			// Unlocks the object whether the save succeeded or threw.
			oResult.unlock();
		}

	}

	private void doMicroContentTaskForCurrAcc(Account oCurrAccount)
			throws WCMException {
		// Runs before MAXROW is read; if the manager cannot be built, this throws and ends the
		// post task for the account.
		IMicroContentMgr oMicroContentMgr = queryMicroContentMgr(oCurrAccount);

		int nMaxRow = m_nDefaultMaxRow;
		// A missing MAXROW keeps 200; a non-numeric value is logged and also keeps 200.
		try {
			if (null != getArgAsString("MAXROW"))
				nMaxRow = Integer.valueOf(getArgAsString("MAXROW"));
		} catch (Exception e) {
			logger.error(e.getStackTrace(), e);
		}

		List oMicroContentIdsList = queryMicroContentIds(oCurrAccount, nMaxRow);

		int nSize = oMicroContentIdsList.size();

		Map<String, Count> oResultOfCurrAcc = null;
		// Each group costs one getCount call; a failed group is logged with its 1-based position
		// and skipped, so the other groups are still saved.
		for (int i = 0; i < nSize; i++) {
			try {
				String sMicroContentIds = (String) oMicroContentIdsList
						.get(i);
				oResultOfCurrAcc = oMicroContentMgr
						.getCount(sMicroContentIds);
			} catch (Exception e) {
				logger.error(
						"获取帐号[ID=" + oCurrAccount.getId() + "] & AccountName = "
								+ oCurrAccount.getAccountName() + "] & PlatForm = ["
								+ oCurrAccount.getPlatform() + "]" + "第" + (i + 1)
								+ "个30条的转发数、评论数时抛错！", e);
				continue;
			}

			// 保存转发数、评论数
			saveToDB(oCurrAccount, oResultOfCurrAcc);
		}

	}

	private void saveToDB(Account _oCurrAccount,
			Map<String, Count> _oResult) throws WCMException {
		// Looks up the stored row for each post id that is a key in the returned map, matching on
		// both account and post id.
		Iterator oMicroConterIdsIter = _oResult.keySet().iterator();
		MicroContentStatData oCurrStatData = null;
		int nCurrAccountId = _oCurrAccount.getId();

		//遍历转发数、评论数的Hash
		while (oMicroConterIdsIter.hasNext()) {
			String sCurrMicroId = (String) oMicroConterIdsIter
					.next();
			WCMFilter oSearchFilter = new WCMFilter("", "ACCOUNTID = ? and MICROCONTENTID = ?", "");
			oSearchFilter.addSearchValues(nCurrAccountId);
			oSearchFilter.addSearchValues(sCurrMicroId);
			MicroContentStatDatas oResultRecords = null;
			try {
				oResultRecords = MicroContentStatDatas.openWCMObjs(User.getSystem(),
						oSearchFilter);
			} catch (WCMException e) {
				logger.error(
						"获取MicroContent统计数据集合抛错！[AccountId = " + nCurrAccountId
								+ " & MicroContentId = " + sCurrMicroId + "]",
						e);
				continue;
			}

			//取得MicrocontentStatData对象
			if (oResultRecords == null || oResultRecords.size() == 0) {
				// 如果集合为空，表示还没有记录，新建一个
				try {
					oCurrStatData = (MicroContentStatData) MicroContentStatData
							.createNewInstance();
				} catch (WCMException e) {
					logger.error("创建MicroContentStatData对象出错！", e);
					continue;
				}
			} else if (oResultRecords.size() != 1) {//唯一化
				logger.error("读取数据库记录时出现多重记录！[AccountId = "
						+ nCurrAccountId + " & MicroContentId = "
						+ sCurrMicroId + "]");
				continue;
			} else {//唯一性
				oCurrStatData = (MicroContentStatData) oResultRecords.getAt(0);
			}

			// The publish time comes from m_MCCrtime under the key "accountId_postId", for example
			// "5_123", which queryMicroContentIds filled for this account earlier in the same
			// task.
			CMyDateTime dPublishDate = (CMyDateTime) m_MCCrtime
					.get(nCurrAccountId + "_" + sCurrMicroId);
			Count oCurrCount = (Count) _oResult
					.get(sCurrMicroId);
			long nRetweetedCount = oCurrCount.getRepostCount();//转发数
			long nCommentCount = oCurrCount.getCommentCount();//评论数

			// 保存
			try {
				oCurrStatData.setAccountId(nCurrAccountId);
				oCurrStatData.setMicroContentId(sCurrMicroId);
				oCurrStatData.setRetweetCount(nRetweetedCount);
				oCurrStatData.setCommentCount(nCommentCount);
				oCurrStatData.setMicroContentCrTime(dPublishDate);

				oCurrStatData.save(ContextHelper.getLoginUser());
			} catch (WCMException e) {
				logger.error(
						"保存AccountMicroContent统计数据集合抛错！[AccountId = "
								+ nCurrAccountId + " & MicroContentId = "
								+ sCurrMicroId + "]", e);
			}finally{
				// Unlocks the object even when the save failed.
				oCurrStatData.unlock();
			}
		}
	}

	private List queryMicroContentIds(Account _oCurrAccount, int _nMaxRow)
			throws WCMException {
		int nCurrAccountId = _oCurrAccount.getId();
		//按时间倒序取出当前帐号发布的微博，最多_nMaxRow条
		WCMFilter oMicroContentsFilter = new WCMFilter("",
				"ACCOUNTID = ?", "CRTIME desc", "", _nMaxRow);
		oMicroContentsFilter.addSearchValues(nCurrAccountId);
		AccountMicroContents oMicroContentsOfCurrAccount = null;
		try {
			oMicroContentsOfCurrAccount = (AccountMicroContents) AccountMicroContents
					.openWCMObjs(User.getSystem(), oMicroContentsFilter);
		} catch (WCMException e) {
			logger.error(
					"获取AccountMicroContents集合抛错！[AccountId = " + nCurrAccountId
							+ "]", e);
			throw e;
		}

		// An empty collection is only logged; the loop below then runs zero times and returns an
		// empty list.
		if (null == oMicroContentsOfCurrAccount
				|| oMicroContentsOfCurrAccount.size() == 0) {
			logger.info("未获取到当前帐号[" + nCurrAccountId + "]发布的总微博列表。");
		}

		// 每30个微博id拼成一个逗号分隔的字符串，以list形式返回
		List oIdsList = new ArrayList();
		StringBuffer sMicroContentIds = new StringBuffer(1000);
		int nCursor = 0;
		int nMaxCursor = 30;
		int nSize = oMicroContentsOfCurrAccount.size();
		for (int j = 0; j < nSize; j++) {
			AccountMicroContent oCurrAccountMicroContent = (AccountMicroContent) oMicroContentsOfCurrAccount
					.getAt(j);
			if (null == oCurrAccountMicroContent)
				continue;
			nCursor++;
			String sMCId = oCurrAccountMicroContent.getMicroContentId();
			sMicroContentIds.append(sMCId + ",");
			CMyDateTime oCrTime = (CMyDateTime) oCurrAccountMicroContent
					.getCrTime();
			m_MCCrtime.put(nCurrAccountId + "_" + sMCId, oCrTime);
			// When the last post exactly fills a group, this branch runs instead of the else-if,
			// so 60 posts give two groups and no empty one.
			if (nCursor == nMaxCursor) {
				String sIds = sMicroContentIds.substring(0,
						sMicroContentIds.length() - 1);
				oIdsList.add(sIds);
				nCursor = 0;
				sMicroContentIds = new StringBuffer(1000);
			} else if (j + 1 == nSize) {// 最后一组不足30个时也加入list
				String sIds = sMicroContentIds.substring(0,
						sMicroContentIds.length() - 1);
				oIdsList.add(sIds);
			}

		}

		return oIdsList;
	}
	
	/**
	 * Keyed by account id, "_" and post id, with the post's CMyDateTime as the value.
	 * queryMicroContentIds writes it and saveToDB reads it, and being an instance field it
	 * accumulates across accounts.
	 */
	private Map m_MCCrtime = new HashMap();

	/**
	 * Unlike queryMicroUserMgr, any failure here is logged and rethrown as WCMException.
	 */
	private IMicroContentMgr queryMicroContentMgr(Account _oCurrAccount)
			throws WCMException {
		int nCurrAccountId = _oCurrAccount.getId();
		
		OAuth oOAuth = null;
		try {
			oOAuth = OAuthObjUtil.constructOAuth(_oCurrAccount);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + nCurrAccountId + "] & AccountName = "
					+ _oCurrAccount.getAccountName() + "]的认证对象OAuth时抛错！", e);
			throw new WCMException("构造帐号[ID=" + nCurrAccountId + "] & AccountName = "
					+ _oCurrAccount.getAccountName() + "]的认证对象OAuth时抛错！", e);
		}
		String sPlatform = _oCurrAccount.getPlatform();
		IMicroContentMgr oMicroContentMgr = null;
		try {
			oMicroContentMgr = PlatformFactory.createMicroContentMgr(sPlatform, oOAuth);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + nCurrAccountId + "] & AccountName = "
					+ _oCurrAccount.getAccountName() + "] & PlatForm = ["
					+ sPlatform + "]的MicroContentMgr时抛错！", e);
			throw new WCMException("构造帐号[ID=" + nCurrAccountId + "] & AccountName = "
					+ _oCurrAccount.getAccountName() + "] & PlatForm = ["
					+ sPlatform + "]的MicroContentMgr时抛错！", e);
		}
		return oMicroContentMgr;
	}

	/**
	 * Returns null when OAuth cannot be built; when the factory throws, it logs and also returns
	 * the still-null manager, which the caller checks.
	 */
	private IMicroUserMgr queryMicroUserMgr(Account _oCurrAccount) throws WCMException {
		int nCurrAccountId = _oCurrAccount.getId();
		OAuth oOAuth = null;
		try {
			oOAuth = OAuthObjUtil.constructOAuth(_oCurrAccount);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + _oCurrAccount.getId()
					+ "] & AccountName = " + _oCurrAccount.getAccountName()
					+ "]的认证对象OAuth时抛错！", e);
			return null;
		}
		String sPlatform = _oCurrAccount.getPlatform();
		IMicroUserMgr oMicroUserMgr = null;
		try {
			oMicroUserMgr = PlatformFactory.createMicroUserMgr(sPlatform,
					oOAuth);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + nCurrAccountId + "] & AccountName = "
					+ _oCurrAccount.getAccountName() + "] & PlatForm = ["
					+ sPlatform + "]的IMicroUserMgr时抛错！", e);
		}
		return oMicroUserMgr;
	}

}
