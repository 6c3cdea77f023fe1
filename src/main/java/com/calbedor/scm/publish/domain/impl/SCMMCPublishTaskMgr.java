package com.calbedor.scm.publish.domain.impl;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.domain.ISCMMCPublishTaskMgr;
import com.calbedor.scm.publish.domain.SCMMCPublishTaskCacheMgr;
import com.calbedor.scm.publish.persistent.SCMMCPublishTask;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

/**
 * Reads the publishing queue from the task cache; the tasks of one micro-content fall back to
 * the database when the cache holds none.
 */
public class SCMMCPublishTaskMgr implements ISCMMCPublishTaskMgr {

	public SCMMicroContents getUnpublishedSCMMCs() throws Exception {
		return SCMMCPublishTaskCacheMgr.getInstance().queryUnpublishedSCMMCs();
	}

	public SCMMCPublishTasks getPublishingTasksOfSCMMC(int _nSCMMCId) throws Exception {
		SCMMCPublishTasks oTasks = SCMMCPublishTaskCacheMgr.getInstance().queryPublishTasksForSCMMC(_nSCMMCId);
		if (oTasks != null) {
			return oTasks;
		}
		WCMFilter oFilter = new WCMFilter(SCMMCPublishTask.DB_TABLE_NAME, "SCMMCID=?", "CRTIME ASC");
		oFilter.addSearchValues(_nSCMMCId);
		return SCMMCPublishTasks.openWCMObjs(User.getSystem(), oFilter);
	}
}
