/*
 * One IP-log row in XWCMVOTEIPLOG keyed by IPLOGID, recording an IP address, the vote it belongs
 * to and when it was logged. Vote.getIPLogs loads these rows by VOTEID, and isValid follows the
 * same add-or-modified rule as the other vote records.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

public class VoteIPLog extends CMSObj {
	
	/**
	 * Matches JVoteConstant.OBJ_VOTEIPLOG.
	 */
	public static final int OBJ_TYPE = 2103;

	public static final String DB_TABLE_NAME = "XWCMVOTEIPLOG";

	public static final String DB_ID_NAME = "IPLOGID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// 得到ID
	public int getIPLogId() {
		return this.getId();
	}

	// 得到该IP记录所对应的调查投票
	public int getVoteId() {
		// Reads 0 when unset, which matches no vote.
		return this.getPropertyAsInt("VOTEID", 0);
	}

	// 设置该IP记录所对应的调查投票
	public boolean setVoteId(int _nVoteId) throws WCMException {
		return this.setProperty("VOTEID", _nVoteId);
	}

	// 得到该IP
	public String getIP() {
		// Kept as a plain string; no format check is done here.
		return this.getPropertyAsString("IP");
	}

	// 设置该IP
	public boolean setIP(String _sIP) throws WCMException {
		return this.setProperty("IP", _sIP);
	}

	// 得到记录时间
	public CMyDateTime getLogTime() {
		// Direct cast, so LOGTIME must hold a CMyDateTime or null.
		return (CMyDateTime) this.getProperty("LOGTIME");
	}

	// 设置记录时间
	public boolean setLogTime(CMyDateTime _dtLogTime) throws WCMException {
		return this.setProperty("LOGTIME", _dtLogTime);
	}

	// 校验当前对象属性的有效性
	public boolean isValid() throws WCMException {
		if (isAddMode() || isModified())
			return true;
		else
			throw new WCMException(1107, I18NMessage
					.get(VoteIPLog.class, "VoteIPLog.label1",
							"对象属性没有更改(VoteIPLog.isValid)"));

	}
	
}
