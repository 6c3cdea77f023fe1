/*
 * Periodic job that, for each active account, fetches current statistics from the account's social
 * platform and writes them into local stat records. execute opens every account with status 1
 * under the system user's context and runs two independent tasks per account. The first task
 * batches the account's newest stored micro content IDs, asks the platform for repost and comment
 * counts per batch, and creates or updates one MicroContentStatData per content. The second task
 * copies the account's profile counts into a MicroUserStatData. The map of content creation times
 * is filled while IDs are batched and read back when saving, so batching must run before saving.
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
	 * 定时更新数据表缺省最大查询200条数据
	 */
	private int m_nDefaultMaxRow = 200;
	// 用来存放微内容ID对应的发表时间
	private Map m_MCCrtime = new HashMap();

	/**
	 * Runs under the system user's context. A failure while opening the account set is logged and
	 * then handled like an empty result, which ends the run.
	 */
	@Override
	protected void execute() throws WCMException {
		ContextHelper.initContext(User.getSystem());
		// 先取出accounts里所有有效账号
		WCMFilter filter = new WCMFilter("", "status = 1", "");
		Accounts accounts = null;
		try {
			accounts = Accounts.openWCMObjs(User.getSystem(),
					filter);
		} catch (Exception e) {
			logger.error("获取有效帐号集合抛错！", e);
		}
		if (accounts == null || accounts.size() == 0) {
			logger.debug(CMyDateTime.now().testDateFormat("yyyy-MM-dd HH:mm:ss") +
					": 定时更新数据表，获取到帐号信息为空。"); 
			return;
		}
		Account at ;
		for (int i = 0; i < accounts.size(); i++) {
			at = (Account) accounts.getAt(i);
			if (at == null) {
				logger.debug(CMyDateTime.now().testDateFormat("yyyy-MM-dd HH:mm:ss") + 
						": 定时更新数据表，未获取到有效帐号信息。Index为:["+i+"]"); 
				continue;
			}

			// Each task has its own try block, so an exception in the content task still lets the
			// user task run, and neither stops the loop over later accounts. Exceptions that reach
			// here are discarded.
			try {
				doMicroContentTaskForCurrAcc(at);
			} catch (Exception e) {
				// 出错，不处理代码
			}
			try {
				doMicroUserTaskForCurrAcc(at);
			} catch (Exception e) {
				// 出错，不处理代码
			}
		}
		ContextHelper.clear();
	}

	/**
	 * 根据当前帐号，更新MicroUser对应的表
	 * 
	 * @param account
	 * @throws WCMException
	 */
	private void doMicroUserTaskForCurrAcc(Account account) throws WCMException {
		int accountId = account.getId();
		MicroUser microUser = null;
		// 获取当前帐号对应的IMicroUserMgr
		IMicroUserMgr microUserMgr = queryMicroUserMgr(account);
		// A null manager means queryMicroUserMgr has already logged a failure, so the account is
		// skipped without throwing.
		if (microUserMgr == null) {
			return;
		}
		try {
			microUser = microUserMgr.showUser();
		} catch (Exception e) {
			logger.error("请求微博用户时出错！[AccountId = " + accountId
					+ " & PlatForm = " + account.getPlatform() + "]", e);
			throw new WCMException("请求微博用户时出错！[AccountId = "
					+ accountId + " & PlatForm = " + account.getPlatform() + "]", e);
		}
		
		// 获取MicroUserStatData对象
		MicroUserStatDatas microUserStatDatas = null;
		// Sorted newest first, so element 0 is the latest record. It is reused only when the month
		// value of its creation time equals the current month. Within that month the account keeps
		// overwriting one row, and a new row starts once the month value differs.
		WCMFilter filter = new WCMFilter("", "ACCOUNTID = ?", "CRTIME desc");
		filter.addSearchValues(accountId);
		MicroUserStatData at =null; 
		MicroUserStatData microUserStatData = null;
		try {
			microUserStatDatas = MicroUserStatDatas
					.openWCMObjs(User.getSystem(), filter);
			if(microUserStatDatas.size() > 0 ){
				at = (MicroUserStatData) microUserStatDatas.getAt(0);
				if(at.getCrTime().getMonth() == CMyDateTime.now().getMonth()){
					microUserStatData = at;
				}
			}
		} catch (Exception e) {
					logger.error("获取MicroUser统计数据集合抛错！", e);
					throw new WCMException("获取MicroUser统计数据集合抛错", e);
		}
		if (microUserStatData == null) {
			microUserStatData = MicroUserStatData.createNewInstance();
		}
		
		try {
			microUserStatData.setAccountId(accountId);
			microUserStatData.setFollowerCount(microUser.getFollowersCount());
			microUserStatData.setFriendCount(microUser.getFriendsCount());
			microUserStatData.setMicroContentCount(microUser.getMicroContentCount());
			microUserStatData.setFavoriteCount(microUser.getFavoritesCount());
			// Sets the creation time, which is the field the month check above compares on the
			// next run.
			microUserStatData.setCrTime();
			microUserStatData.save(ContextHelper.getLoginUser());
		} catch (WCMException e) {
			logger.error("保存MicroUser统计数据集合抛错！[AccountId = " + accountId + "]", e);
			throw e;
		} finally {
			// Unlock runs in finally, so the record is released whether save succeeded or threw.
			microUserStatData.unlock();
		}
	}

	/**
	 * 根据当前帐号，更新MicroContent对应的表
	 * 
	 * @param account
	 * @throws WCMException
	 */
	private void doMicroContentTaskForCurrAcc(Account account) throws WCMException {
		// 获取当前帐号对应的IMicroContentMgr
		IMicroContentMgr microContentMgr = queryMicroContentMgr(account);
		// 根据当前帐号，获取AccountMicroContent中记录的该帐号发表的，按时间次序从新到旧，最多maxRow条的总微博列表
		int maxRow = m_nDefaultMaxRow;
		// The MAXROW job argument overrides the default of 200. A non-numeric value makes valueOf
		// throw before the assignment, so the default is kept and only a log entry results.
		try {
			if (getArgAsString("MAXROW") != null) {
				maxRow = Integer.valueOf(getArgAsString("MAXROW"));
			}
		} catch (Exception ex) {
			logger.error(ex.getStackTrace(), ex);
		}
			
		List microContentIds = queryMicroContentIds(account, maxRow);

		// 请求每30条中每条微内容的转发数、评论数
		// 微内容总条数
		int count = microContentIds.size();
		Map mcidCountMap = null;
		// Each element is one comma-joined batch of up to 30 IDs, so a single getCount call covers
		// a whole batch and returns counts keyed by content ID. A failed batch is logged with its
		// 1-based batch number and skipped, which leaves its records unchanged.
		for (int i = 0; i < count; i++) {
			try {
				 mcidCountMap = microContentMgr.getCount((String) microContentIds
						.get(i));
			} catch (Exception e) {
				logger.error("获取帐号[ID=" + account.getId() + "] & AccountName = "
						+ account.getAccountName() + "] & PlatForm = ["
						+ account.getPlatform() + "]第" + (i + 1)
						+ "个30条的转发数、评论数时抛错！", e);
				continue;
			}
			// 存储转发数、评论数到数据库中
			saveToDB(account, mcidCountMap);
		}
	}

	/**
	 * 存储转发数、评论数到数据库中
	 * 
	 * @param account
	 * @param microContentCountMap
	 * @throws WCMException
	 */
	private void saveToDB(Account account, Map microContentCountMap)
			throws WCMException {
		// 遍历Map取出每一条微内容ID，以得到对应的转发数和评论数
		Iterator keyIt = microContentCountMap.keySet().iterator();
		String microContentId = null;
		Count count = null;
		int accountId = account.getId();
		MicroContentStatData microContentStatData = null;
		// Creates or updates a record per (account, content ID). No match creates a new record and
		// exactly one match is updated. More than one match is logged and left alone rather than
		// picking one.
		while (keyIt.hasNext()) {
			microContentId = (String) keyIt.next();
			// 根据accountID，mcID查询该微内容（微博）对应的数据记录
			WCMFilter filter = new WCMFilter("", "ACCOUNTID = ? and MICROCONTENTID = ?", "");
			filter.addSearchValues(accountId);
			filter.addSearchValues(microContentId);			
			MicroContentStatDatas microContentStatDatas = null;
			try {
				microContentStatDatas = MicroContentStatDatas
						.openWCMObjs(User.getSystem(),
								filter);
			} catch (WCMException e) {
				logger.error(
						"获取MicroContent统计数据集合抛错！[AccountId = " + accountId
								+ " & MicroContentId = " + microContentId + "]",
						e);
				continue;
			}
			// 如果没查到结果
			if (microContentStatDatas == null
					|| microContentStatDatas.size() == 0) {
				try {
					microContentStatData = MicroContentStatData
							.createNewInstance();
				} catch (WCMException e) {
					logger.error("创建MicroContentStatData对象出错！", e);
					continue;
				}
			} else {
				// 如果出现多重记录
				if (microContentStatDatas.size() != 1) {
					logger.error("读取数据库记录时出现多重记录！[AccountId = "
							+ accountId + " & MicroContentId = " + microContentId
							+ "]");
					continue;
				} else {
					microContentStatData = (MicroContentStatData) microContentStatDatas
							.getAt(0);
				}
			}
			
			// The creation time comes from the map filled by queryMicroContentIds. Keys have the
			// form accountId_contentId, for example 7_abc for account 7.
			CMyDateTime mCrtime = (CMyDateTime) m_MCCrtime.get(accountId + "_" + microContentId);
			count = (Count) microContentCountMap.get(microContentId);
			long retweetCount = count.getRepostCount();
			long commentCount = count.getCommentCount();
			// 更新微内容对应的统计信息
			try {
				microContentStatData.setAccountId(accountId);
				microContentStatData.setMicroContentId(microContentId);
				microContentStatData.setRetweetCount(retweetCount);
				microContentStatData.setCommentCount(commentCount);
				microContentStatData.setMicroContentCrTime(mCrtime);
				microContentStatData.save(ContextHelper.getLoginUser());
			} catch (WCMException e) {
				logger.error(
						"保存AccountMicroContent统计数据集合抛错！[AccountId = " + accountId
								+ " & MicroContentId = " + microContentId + "]",
						e);
			} finally {
				// 解锁
				microContentStatData.unlock();
			}
		}
	}

	/**
	 * 获取当前帐号maxRow条以内的总微博列表
	 * 
	 * @param account
	 *            当前帐号
	 * @param maxRow
	 *            最大返回条数
	 * @return 当前帐号maxRow条以内微博id列表， 每30条拼在一起
	 * @throws WCMException
	 */
	private List queryMicroContentIds(Account account, int maxRow)
			throws WCMException {
		int accountId = account.getId();
		// The query is limited to maxRow rows, newest first, so only the latest contents get their
		// counts refreshed.
		WCMFilter filter = new WCMFilter("", "ACCOUNTID = ?", "CRTIME desc", "",
				maxRow);
		filter.addSearchValues(accountId);
		AccountMicroContents accountMicroContents = null;
		try {
			accountMicroContents = AccountMicroContents
					.openWCMObjs(User.getSystem(), filter);
		} catch (WCMException e) {
			logger.error("获取AccountMicroContents集合抛错！[AccountId = "
					+ accountId + "]", e);
			throw e;
		}
		if (accountMicroContents == null || accountMicroContents.size() == 0) {
			logger.info("未获取到当前帐号[" + accountId + "]发布的总微博列表。");
		}
		// 装最终数列表
		List ids = new ArrayList();
		// 装微内容id的字符串，逗号分隔，每30条分开存，设置缺省长度为1000
		StringBuffer orgId = new StringBuffer(1000);
		// orgId内微内容id个数，即id的个数
		int numForIds = 0;
		// orgId最多数量
		int topNumForEach = 30;

		AccountMicroContent at = null; 
		int count = accountMicroContents.size();
		String microContentId = null;
		CMyDateTime crtime = null; 
		// Example with 65 rows: 30-ID batches are emitted at i=29 and i=59 through the first
		// branch, and the last 5 IDs at i=64 through the end-of-loop branch. With exactly 60 rows
		// the final row triggers the first branch, so no empty batch is added. Null rows are
		// skipped without being counted.
		for (int i = 0; i < count; i++) {
			at = (AccountMicroContent)accountMicroContents.getAt(i);
			// 如果获取微内容记录失败
			if (at == null) {
				continue;
			}
			numForIds++;
			microContentId = at.getMicroContentId();
			// 拼微内容id
			orgId.append(microContentId + ",");
			
			// 存一下微内容ID对应的发表时间，update数据库用到
			crtime = at.getCrTime();
			// Records each content's creation time for saveToDB, which runs after this method
			// returns.
			m_MCCrtime.put(accountId + "_" + microContentId, crtime);

			// 如果微内容id已经够30个了，放到最终列表，重置numForId,orgId
			if (numForIds == topNumForEach) {
				// substring drops the trailing comma appended after every ID.
				ids.add(orgId.substring(0, orgId.length() - 1));
				numForIds = 0;
				orgId = new StringBuffer(1000);
			} else if((i+1) == count) {
				// 如果循环走到结尾，而numForIds不足30，也要把其id放入列表，以便返回
				// +1 只是为了跟count做比较，感觉清晰些
				ids.add(orgId.substring(0, orgId.length() - 1));
			}
		}

		return ids;
	}

	/**
	 * 实例化一个IMicroContentMgr对象
	 * 
	 * @param account
	 *            当前帐号
	 * @return 根据当前帐号生成的IMicroContentMgr
	 * @throws WCMException
	 */
	private IMicroContentMgr queryMicroContentMgr(Account account)
			throws WCMException {
		int accountId = account.getId();
		OAuth oauth = null;
		// Unlike queryMicroUserMgr, both failures here are rethrown as WCMException, so the
		// content task stops for this account.
		try {
			oauth = OAuthObjUtil.constructOAuth(account);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + accountId + "] & AccountName = "
					+ account.getAccountName() + "]的认证对象OAuth时抛错！", e);
			throw new WCMException("构造帐号[ID=" + accountId + "] & AccountName = "
					+ account.getAccountName() + "]的认证对象OAuth时抛错！", e);
		}
		String platForm = account.getPlatform();
		IMicroContentMgr microContentMgr = null;
		try {
			microContentMgr = PlatformFactory.createMicroContentMgr(platForm,
					oauth);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + accountId + "] & AccountName = "
					+ account.getAccountName() + "] & PlatForm = [" + platForm
					+ "]的MicroContentMgr时抛错！", e);
			throw new WCMException("构造帐号[ID=" + accountId + "] & AccountName = "
					+ account.getAccountName() + "] & PlatForm = [" + platForm
					+ "]的MicroContentMgr时抛错！", e);
		}

		return microContentMgr;
	}
	
	/**
	 * 实例化一个IMicroUserMgr对象
	 * 
	 * @param account
	 *            当前帐号
	 * @return 根据当前帐号生成的IMicroUserMgr
	 * @throws WCMException
	 */
	private IMicroUserMgr queryMicroUserMgr(Account account) throws WCMException{
		int accountId = account.getId();
		OAuth oauth = null;
		try {
			oauth = OAuthObjUtil.constructOAuth(account);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + account.getId() + "] & AccountName = "
					+ account.getAccountName() + "]的认证对象OAuth时抛错！", e);
			// Returns null instead of throwing, and the caller treats null as a reason to skip the
			// user task.
			return null;
		}
		String platForm = account.getPlatform();
		IMicroUserMgr microUserMgr = null;
		try {
			microUserMgr = PlatformFactory.createMicroUserMgr(platForm,
					oauth);
		} catch (Exception e) {
			logger.error("构造帐号[ID=" + accountId + "] & AccountName = "
					+ account.getAccountName() + "] & PlatForm = [" + platForm
					+ "]的IMicroUserMgr时抛错！", e);
		}
		// Also null when the factory call failed, since that exception is only logged.
		return microUserMgr;
	}
}
