/*
 * List of VoteItem rows from XWCMVOTEITEM, giving CMSBaseObjs the table, id column and element
 * class; Vote.getVoteItems and VoteOption.getVoteItem fill it.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class VoteItems extends CMSBaseObjs {
	public VoteItems(User _currUser) {
		super(_currUser);
	}

	public VoteItems(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return VoteItem.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return VoteItem.DB_ID_NAME;
	}

	public Class getElementClass() {
		return VoteItem.class;
	}

	/**
	 * New empty list for the same current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new VoteItems(currUser);
	}
}
