/*
 * Persistent record of one survey vote, stored as a row in XWCMVOTE keyed by VOTEID; its getters
 * and setters read and write named columns through the CMSObj property map. It holds the linked
 * published document, the creator, group and site, an inner IP range, a publishing window, and
 * flags and counts for repeat voting inside and outside that range. getVoteItems and getIPLogs
 * load child rows with a VOTEID=<this id> filter. getVoteItems treats a vote with no items as an
 * error, while getIPLogs returns an empty list.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

public class Vote extends CMSObj {
	/**
	 * Must equal JVoteConstant.OBJ_VOTE (2099); getWCMType hands it to the framework.
	 */
	public static final int OBJ_TYPE = 2099;

	/**
	 * Same value as JVoteConstant.DB_TABLE_VOTE, the bare XWCMVOTE prefix.
	 */
	public static final String DB_TABLE_NAME = "XWCMVOTE";

	public static final String DB_ID_NAME = "VOTEID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// 得到调查投票ID
	public int getVoteId() {
		return this.getId();
	}

	// 得到调查所对应的发布稿件ID
	public int getWCMDocId() {
		// A missing column reads as the fallback 0, so 0 means no document id is set.
		return this.getPropertyAsInt("WCMDOCID", 0);
	}

	// 设置调查所对应的发布稿件ID
	public boolean setWCMDocId(int _nWCMDocId) throws WCMException {
		return this.setProperty("WCMDOCID", _nWCMDocId);
	}

	// 得到调查投票的标题
	public String getTitle() {
		return this.getPropertyAsString("TITLE");
	}

	// 设置调查投票的标题
	public boolean setTitle(String _sTitle) throws WCMException {
		return this.setProperty("TITLE", _sTitle);
	}

	// 得到调查投票的创建者ID
	public int getCrUserId() {
		return this.getPropertyAsInt("CRUSERID", 0);
	}

	// 设置调查投票的创建者ID
	public boolean setCrUserId(int _nCrUserId) throws WCMException {
		return this.setProperty("CRUSERID", _nCrUserId);
	}

	// 得到调查投票所属组织机构
	public int getGroupId() {
		return this.getPropertyAsInt("GROUPID", 0);
	}
	
	// 设置调查投票所属组织机构
	public boolean setGroupId(int _nGroupId) throws WCMException {
		return this.setProperty("GROUPID", _nGroupId);
	}

	// 得到调查投票创建的时间
	public CMyDateTime getCrTime() {
		// Cast straight from the raw property value, so CRTIME must hold a CMyDateTime or null or
		// a ClassCastException follows; the same holds for TIMEBEGIN and TIMEEND below.
		return (CMyDateTime) this.getProperty("CRTIME");
	}

	// 设置调查投票创建的时间
	public boolean setCrTime(CMyDateTime _sCrTime) throws WCMException {
		return this.setProperty("CRTIME", _sCrTime);
	}

	// 得到内部IP起始范围
	public String getInnerIPBegin() {
		return this.getPropertyAsString("INNERIPBEGIN");
	}

	// 设置内部IP起始范围
	public boolean setInnerIPBegin(String _sInnerIPBegin) throws WCMException {
		return this.setProperty("INNERIPBEGIN", _sInnerIPBegin);
	}

	// 得到内部IP终止范围
	public String getInnerIPEnd() {
		return this.getPropertyAsString("INNERIPEND");
	}

	// 设置内部IP终止范围
	public boolean setInnerIPEnd(String _sInnerIPEnd) throws WCMException {
		return this.setProperty("INNERIPEND", _sInnerIPEnd);
	}

	// 得到调查的发布起始时间
	public CMyDateTime getTimeBegin() {
		return (CMyDateTime) this.getProperty("TIMEBEGIN");
	}

	// 设置调查的发布起始时间
	public boolean setTimeBegin(CMyDateTime _sTimeBegin) throws WCMException {
		return this.setProperty("TIMEBEGIN", _sTimeBegin);
	}

	// 得到调查的发布终止时间
	public CMyDateTime getTimeEnd() {
		return (CMyDateTime) this.getProperty("TIMEEND");
	}

	// 设置调查的发布终止时间
	public boolean setTimeEnd(CMyDateTime _sTimeEnd) throws WCMException {
		return this.setProperty("TIMEEND", _sTimeEnd);
	}
	
	// 是否内部多次调查
	public boolean isInnerMulti() {
		// Flags read as false when the column is absent, and the counts below read as 0.
		return this.getPropertyAsBoolean("INNERMULTI", false);
	}

	// 设置是否内部多次调查
	public boolean setInnerMulti(boolean _bInnerMulti) throws WCMException {
		return this.setProperty("INNERMULTI", _bInnerMulti);
	}

	// 是否外部多次调查
	public boolean isOuterMulti() {
		return this.getPropertyAsBoolean("OUTERMULTI", false);
	}

	// 设置是否外部多次调查
	public boolean setOuterMulti(boolean _bOuterMulti) throws WCMException {
		return this.setProperty("OUTERMULTI", _bOuterMulti);
	}

	// 内部调查次数
	public int getInnerMultiCount() {
		return this.getPropertyAsInt("INNERMULTICOUNT", 0);
	}

	// 设置内部调查次数
	public boolean setInnerMultiCount(int _nInnerMultiCount)
			throws WCMException {
		return this.setProperty("INNERMULTICOUNT", _nInnerMultiCount);
	}

	// 外部调查次数
	public int getOuterMultiCount() {
		return this.getPropertyAsInt("OUTERMULTICOUNT", 0);
	}

	// 设置外部调查次数
	public boolean setOuterMultiCount(int _nOuterMultiCount)
			throws WCMException {
		return this.setProperty("OUTERMULTICOUNT", _nOuterMultiCount);
	}

	// 所属站点ID
	public int getSiteId() {
		return this.getPropertyAsInt("SITEID", 0);
	}

	// 设置所属站点
	public boolean setSiteId(int _nSiteId) throws WCMException {
		return this.setProperty("SITEID", _nSiteId);
	}

	// 是否外部公布
	public boolean isOuterPublic() {
		return this.getPropertyAsBoolean("OUTERPUBLIC", false);
	}

	// 设置是否外部公布
	public boolean setOuterPublic(boolean _bOuterPublic) throws WCMException {
		return this.setProperty("OUTERPUBLIC", _bOuterPublic);
	}

	// 是否启用调查
	public boolean isStartup() {
		return this.getPropertyAsBoolean("STARTUP", false);
	}

	// 设置是否启用调查
	public boolean setStartup(boolean _bStartup) throws WCMException {
		return this.setProperty("STARTUP", _bStartup);
	}

	// 校验当前对象属性的有效性
	public boolean isValid() throws WCMException {
		// Returns true for a new object or one with changed properties and throws error 1107 in
		// every other case, so a caller never gets false back.
		if (isAddMode() || isModified())
			return true;
		else
			throw new WCMException(1107, I18NMessage
					.get(Vote.class, "Vote.label1", "对象属性没有更改(Vote.isValid)"));
	}

	// 测试入口
	public static void main(String[] args) {
		// Prints the table name only, with no database access.
		Vote testJVoteObj1 = new Vote();
		System.out.println(testJVoteObj1.getDbTableName());
	}

	// 得到该调查拥有的调查事项
	public VoteItems getVoteItems(User _currUser) throws WCMException {
		VoteItems theVoteItems = null;
		try {
			// Starts with capacity 1 and grows by 1; the buffer and page size of 5 are set before
			// open so they apply to the query.
			theVoteItems = new VoteItems(_currUser, 1, 1);
			theVoteItems.setMaxBufferSize(5);
			theVoteItems.setPageSize(5);
			// For vote id 12 the condition is VOTEID=12 on XWCMVOTEITEM; the last two filter
			// arguments stay empty.
			WCMFilter filter = new WCMFilter(JVoteConstant.DB_TABLE_ITEM,
					JVoteConstant.DB_FIELD_VOTEID + "=" + this.getId(), "", "");
			theVoteItems.open(filter);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage
					.get(
							Vote.class,
							"Vote.label2",
							"打开调查所拥有的调查事项时出错！"),
					ex);
		}
		// Checked outside the try so this error is not caught and rewrapped as an open failure; a
		// vote with zero items is rejected.
		if (theVoteItems.isEmpty()) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							Vote.class,
							"Vote.label3",
							"该调查缺少所必需拥有的调查事项！"));
		}
		return theVoteItems;
	}

	// 得到该调查拥有的IP记录
	public VoteIPLogs getIPLogs(User _currUser) throws WCMException {
		VoteIPLogs theVoteIPLogs = null;
		try {
			theVoteIPLogs = new VoteIPLogs(_currUser, 1, 1);
			// Buffer 60 and page size 20, set before open as in getVoteItems.
			theVoteIPLogs.setMaxBufferSize(60);
			theVoteIPLogs.setPageSize(20);
			WCMFilter filter = new WCMFilter(JVoteConstant.DB_TABLE_IPLOG,
					JVoteConstant.DB_FIELD_VOTEID + "=" + this.getId(), "", "");
			theVoteIPLogs.open(filter);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(
									Vote.class,
									"Vote.label4",
									"打开调查所拥有的IP记录时出错！"),
					ex);
		}
		// Unlike getVoteItems there is no emptiness check, so a vote with no IP records yields an
		// empty list.
		return theVoteIPLogs;
	}

}
