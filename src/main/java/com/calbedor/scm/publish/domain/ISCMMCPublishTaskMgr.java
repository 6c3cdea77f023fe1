package com.calbedor.scm.publish.domain;

import com.calbedor.scm.persistent.SCMMicroContents;
import com.calbedor.scm.publish.persistent.SCMMCPublishTasks;

/**
 * The publishing queue as the screens see it (bean id "ISCMMCPublishTaskMgr", answered by
 * com.calbedor.scm.publish.domain.impl.SCMMCPublishTaskMgr).
 */
public interface ISCMMCPublishTaskMgr {

	public SCMMicroContents getUnpublishedSCMMCs() throws Exception;

	public SCMMCPublishTasks getPublishingTasksOfSCMMC(int _nSCMMCId) throws Exception;
}
