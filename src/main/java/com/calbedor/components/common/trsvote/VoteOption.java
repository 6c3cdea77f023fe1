/*
 * One answer choice of a question, stored in XWCMVOTEOPTION keyed by OPTIONID, with a title, a
 * style and the ITEMID of its parent item. getVoteDatas loads every cast vote that points at this
 * option, and getVoteItem loads the parent item by primary key. With VoteItem.getVote and
 * VoteData.getVoteOption, these let code walk from a cast vote up to its survey.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class VoteOption extends CMSObj {
	/**
	 * Matches JVoteConstant.OBJ_VOTEOPTION.
	 */
	public static final int OBJ_TYPE = 2101;

	public static final String DB_TABLE_NAME = "XWCMVOTEOPTION";

	public static final String DB_ID_NAME = "OPTIONID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	// 得到调查选项ID
	public int getOptionId() {
		return this.getId();
	}

	// 得到调查选项标题
	public String getTitle() {
		return this.getPropertyAsString("TITLE");
	}

	// 设置调查选项标题
	public boolean setTitle(String _sTitle) throws WCMException {
		return this.setProperty("TITLE", _sTitle);
	}

	// 得到调查选项风格
	public int getStyle() {
		// Reads 0 when unset.
		return this.getPropertyAsInt("STYLE", 0);
	}

	// 设置调查选项风格
	public boolean setStyle(int _nStyle) throws WCMException {
		return this.setProperty("STYLE", _nStyle);
	}

	// 得到调查选项所对应的调查事项
	public int getItemId() {
		return this.getPropertyAsInt("ITEMID", 0);
	}

	// 设置调查选项所对应的调查事项
	public boolean setItemId(int _nItemId) throws WCMException {
		return this.setProperty("ITEMID", _nItemId);
	}

	// 校验当前对象属性的有效性
	public boolean isValid() throws WCMException {
		// True for new or changed options; an unchanged existing option throws error 1107.
		if (isAddMode() || isModified())
			return true;
		else
			throw new WCMException(1107, I18NMessage
					.get(VoteOption.class, "VoteOption.label1",
							"对象属性没有更改(VoteOption.isValid)"));

	}

	// 得到该调查选项所有的投票结果数据
	public VoteDatas getVoteDatas(User _currUser) throws WCMException {
		VoteDatas theVoteDatas = null;
		try {
			// Capacity 20 growing by 20, with buffer 60 and page size 20 set before open.
			theVoteDatas = new VoteDatas(_currUser, 20, 20);
			theVoteDatas.setMaxBufferSize(60);
			theVoteDatas.setPageSize(20);
			// For option 7 the condition is OPTIONID=7 on XWCMVOTEDATA.
			WCMFilter filter = new WCMFilter(JVoteConstant.DB_TABLE_DATA,
					JVoteConstant.DB_FIELD_OPTIONID + "=" + this.getId(), "",
					"");
			theVoteDatas.open(filter);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteOption.class,
							"VoteOption.label2",
							"打开调查选项所拥有的投票结果数据时出错！"),
					ex);
		}
		// No emptiness check here: an option nobody chose yields an empty list, not an error.
		return theVoteDatas;
	}

	// 得到该调查选项所属的调查事项
	public VoteItem getVoteItem(User _currUser) throws WCMException {
		VoteItems theVoteItems = null;
		VoteItem aVoteItem = null;
		try {
			theVoteItems = new VoteItems(_currUser, 1, 1);
			// One row at most, as the filter targets a single ITEMID.
			theVoteItems.setMaxSize(1);
			// For parent item 5 the condition is ITEMID=5, with an empty table name.
			theVoteItems.open(new WCMFilter("", theVoteItems.getIdFieldName()
					+ "=" + this.getItemId(), "", ""));
			aVoteItem = (VoteItem) theVoteItems.getAt(0);
		} catch (Exception ex) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteOption.class, 
							"VoteOption.label3",
							"打开调查选项所属的调查事项时出错"),
					ex);
		}
		// Raised after the try, so this not-found error keeps code 1100 and is not wrapped as a
		// load failure.
		if (aVoteItem == null) {
			throw new WCMException(
					1100,
					I18NMessage.get(
							VoteOption.class, 
							"VoteOption.label4",
							"选项所属的调查事项为空或已被删除"));
		}
		return aVoteItem;
	}
	
}
