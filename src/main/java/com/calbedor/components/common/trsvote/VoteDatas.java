/*
 * List of VoteData rows read from XWCMVOTEDATA, giving the CMSBaseObjs loader the table, id column
 * and element class it needs; VoteOption.getVoteDatas fills it by OPTIONID.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class VoteDatas extends CMSBaseObjs {
	public VoteDatas(User _currUser) {
		super(_currUser);
	}

	public VoteDatas(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return VoteData.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return VoteData.DB_ID_NAME;
	}

	public Class getElementClass() {
		return VoteData.class;
	}

	/**
	 * New empty list for the same current user, built with the default-capacity constructor.
	 */
	public BaseObjs newInstance() throws Exception {
		return new VoteDatas(currUser);
	}
}
