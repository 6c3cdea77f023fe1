package com.calbedor.components.common.publish.persistent.taskdispatch;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.persistent.BaseObjs;

public class PublishErrorLogs extends CMSBaseObjs {

	/**
	 * @param loginUser
	 */
	public PublishErrorLogs(User loginUser) {
		super(loginUser);
	}

	/**
	 * @param loginUser
	 * @param nPageSize
	 * @param nPageIndex
	 */
	public PublishErrorLogs(User loginUser, int nPageSize, int nPageIndex) {
		super(loginUser, nPageSize, nPageIndex);
	}

	protected String getDbTableName() {
		return PublishErrorLog.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return PublishErrorLog.DB_ID_NAME;
	}

	public Class getElementClass() {
		return PublishErrorLog.class;
	}

	/**
	 * Copies keep the current user of this collection.
	 */
	public BaseObjs newInstance() throws Exception {
	    return new PublishErrorLogs(currUser);
	}

}
