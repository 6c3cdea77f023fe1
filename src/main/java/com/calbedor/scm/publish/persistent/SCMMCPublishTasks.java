package com.calbedor.scm.publish.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * A list of publishing tasks.
 */
public class SCMMCPublishTasks extends CMSBaseObjs {

	public SCMMCPublishTasks(User _currUser) {
		super(_currUser);
	}

	public SCMMCPublishTasks(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	/**
	 * Table and id column come from SCMMCPublishTask, so this list and its element class always
	 * read the same table.
	 */
	protected String getDbTableName() {
		return SCMMCPublishTask.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return SCMMCPublishTask.DB_ID_NAME;
	}

	public Class getElementClass() {
		return SCMMCPublishTask.class;
	}

	/**
	 * Builds a list for the user and loads the rows the filter selects; an error from open
	 * propagates and no list is returned.
	 */
	public static final SCMMCPublishTasks openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		SCMMCPublishTasks oTasks = createNewInstance(_currUser);
		oTasks.open(_filter);
		return oTasks;
	}

	public static SCMMCPublishTasks createNewInstance(User _currUser) {
		return new SCMMCPublishTasks(_currUser);
	}

	/**
	 * New lists keep the current user of this one.
	 */
	public BaseObjs newInstance() throws Exception {
		return new SCMMCPublishTasks(super.currUser);
	}
}
