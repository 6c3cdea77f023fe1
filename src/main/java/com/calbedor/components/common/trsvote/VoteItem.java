/*
 * One question of a vote, stored in XWCMVOTEITEM keyed by ITEMID, with a title, a display style
 * and the VOTEID of its parent vote. It links both ways: getVoteOptions loads child options by
 * ITEMID and fails when there are none, and getVote loads the parent vote by primary key and fails
 * when it is missing. Both wrap any load error as WCMException 1100 with the cause attached. Their
 * empty and not-found errors are raised after the try, so they are not rewrapped.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class VoteItem extends CMSObj {
	/**
	 * Matches JVoteConstant.OBJ_VOTEITEM.
	 */
	public static final int OBJ_TYPE = 2100;

	public static final String DB_TABLE_NAME = "XWCMVOTEITEM";

	public static final String DB_ID_NAME = "ITEMID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// 得到调查事项ID
	public int getItemId() {
		return this.getId();
	}

	// 得到调查事项标题
	public String getTitle() {
		return this.getPropertyAsString("TITLE");
	}

	// 设置调查事项标题
	public boolean setTitle(String _sTitle) throws WCMException {
		return this.setProperty("TITLE", _sTitle);
	}

	// 得到调查事项的显示风格
	public int getStyle() {
		// Numeric style, where the constants give 1 for radio and 2 for checkbox; reads 0 when
		// unset.
		return this.getPropertyAsInt("STYLE", 0);
	}

	// 设置调查事项的显示风格
	public boolean setStyle(int _nStyle) throws WCMException {
		return this.setProperty("STYLE", _nStyle);
	}

	// 得到调查事项所对应的调查投票
	public int getVoteId() {
		return this.getPropertyAsInt("VOTEID", 0);
	}

	// 设置调查事项所对应的调查投票
	public boolean setVoteId(int _nVoteId) throws WCMException {
		return this.setProperty("VOTEID", _nVoteId);
	}

	// 校验当前对象属性的有效性
	public boolean isValid() throws WCMException {
		// True for new or changed objects; an unchanged existing item throws error 1107.
		if (isAddMode() || isModified())
			return true;
		else
			throw new WCMException(1107, I18NMessage
					.get(VoteItem.class, "VoteItem.label1",
							"对象属性没有更改(VoteItem.isValid)"));

	}

	// 得到该调查事项所有的调查选项
	public VoteOptions getVoteOptions(User _currUser) throws WCMException {
		VoteOptions theVoteOptions = null;
		try {
			// Starts with room for 3 and grows by 3; buffer and page size 20 are set before open.
			theVoteOptions = new VoteOptions(_currUser, 3, 3);
			theVoteOptions.setMaxBufferSize(20);
			theVoteOptions.setPageSize(20);
			WCMFilter filter = new WCMFilter(JVoteConstant.DB_TABLE_OPTION,
					JVoteConstant.DB_FIELD_ITEMID + "=" + this.getId(), "", "");
			theVoteOptions.open(filter);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteItem.class,
							"VoteItem.label2",
							"打开调查事项所拥有的调查选项时出错！"),
					ex);
		}
		// An item with zero options is rejected; this sits outside the try so the error is not
		// rewrapped.
		if (theVoteOptions.isEmpty()) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteItem.class, 
							"VoteItem.label3",
							"该调查事项缺少所必需拥有的调查选项！"));
		}
		return theVoteOptions;
	}

	// 得到该调查事项所属的调查
	public Vote getVote(User _currUser) throws WCMException {
		Votes theVotes = null;
		Vote aVote = null;
		try {
			theVotes = new Votes(_currUser, 1, 1);
			// One row at most, as the filter targets a single primary key.
			theVotes.setMaxSize(1);
			// The id column comes from Votes, so for a parent vote 12 the condition is VOTEID=12,
			// with an empty table name.
			theVotes.open(new WCMFilter("", theVotes.getIdFieldName() + "="
					+ this.getVoteId(), "", ""));
			aVote = (Vote) theVotes.getAt(0);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteItem.class, 
							"VoteItem.label4",
							"打开调查事项所属的调查时出错"), ex);
		}
		// No matching row leaves aVote null, which is reported as a missing or deleted parent
		// vote.
		if (aVote == null) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteItem.class, 
							"VoteItem.label5",
							"事项所属的调查为空或已被删除"));
		}
		return aVote;
	}
	
}
