/*
 * One cast vote, stored in XWCMVOTEDATA keyed by DATAID; its only own column is OPTIONID, the
 * option the vote went to. getVoteOption loads that parent option through a one-row VoteOptions
 * query on its primary key. It throws error 1100 both when loading fails and when no row is found.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class VoteData extends CMSObj {
	/**
	 * Matches JVoteConstant.OBJ_VOTEDATA.
	 */
	public static final int OBJ_TYPE = 2102;

	public static final String DB_TABLE_NAME = "XWCMVOTEDATA";

	public static final String DB_ID_NAME = "DATAID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// 得到投票数据ID
	public int getDataId() {
		return this.getId();
	}

	// 得到投票所对应的调查选项
	public int getOptionId() {
		// Reads 0 when unset; getVoteOption would then query OPTIONID=0 and usually end in the
		// not-found error.
		return this.getPropertyAsInt("OPTIONID", 0);
	}

	// 设置投票所对应的调查选项
	public boolean setOptionId(int _nOptionId) throws WCMException {
		return this.setProperty("OPTIONID", _nOptionId);
	}

	// 校验当前对象属性的有效性
	public boolean isValid() throws WCMException {
		// Same rule as the other vote records: true for new or changed objects, error 1107
		// otherwise.
		if (isAddMode() || isModified())
			return true;
		else
			throw new WCMException(1107, I18NMessage
					.get(VoteData.class, "VoteData.label1",
							"对象属性没有更改(VoteData.isValid)"));
	}

	// 得到该数据对应的调查选项实例
	public VoteOption getVoteOption(User _currUser) throws WCMException {
		VoteOptions theVoteOptions = null;
		VoteOption aVoteOption = null;
		try {
			theVoteOptions = new VoteOptions(_currUser, 1, 1);
			// At most one row is wanted, since the filter matches a single primary key.
			theVoteOptions.setMaxSize(1);
			// Empty table name with the option id as the condition, e.g. OPTIONID=7.
			theVoteOptions.open(new WCMFilter("",
					theVoteOptions.getIdFieldName() + "=" + this.getOptionId(),
					"", ""));
			aVoteOption = (VoteOption) theVoteOptions.getAt(0);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(VoteData.class, "VoteData.label2",
							"打开调查选项所属的调查事项时出错"), ex);
		}
		// Reached when the query found no row and getAt gave null; an exception inside getAt is
		// reported by the catch above instead.
		if (aVoteOption == null) {
			throw new WCMException(
					1100,
					I18NMessage.get(VoteData.class, "VoteData.label3",
							"选项所属的调查事项为空或已被删除"));
		}
		return aVoteOption;
	}
	
}
