/*
 * List of VoteIPLog rows from XWCMVOTEIPLOG, giving CMSBaseObjs the table, id column and element
 * class; Vote.getIPLogs opens it with a VOTEID filter.
 */
package com.calbedor.components.common.trsvote;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class VoteIPLogs extends CMSBaseObjs {

	public VoteIPLogs(User _currUser) {
		super(_currUser);
	}

	public VoteIPLogs(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return VoteIPLog.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return VoteIPLog.DB_ID_NAME;
	}

	public Class getElementClass() {
		return VoteIPLog.class;
	}

	/**
	 * New empty list for the same current user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new VoteIPLogs(currUser);
	}
}
