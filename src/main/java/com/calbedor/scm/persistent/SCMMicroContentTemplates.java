/*
 * Holds a collection of SCMMicroContentTemplate rows for one user, using the element class's table
 * and id constants. openWCMObjs creates an empty collection and opens it with the filter.
 * newInstance lets the base class make more collections of this type for currUser.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class SCMMicroContentTemplates extends CMSBaseObjs {
	public SCMMicroContentTemplates(User _currUser) {
		super(_currUser);
	}

	public SCMMicroContentTemplates(User _currUser, int _initCapacity,
			int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return SCMMicroContentTemplate.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return SCMMicroContentTemplate.DB_ID_NAME;
	}

	public Class getElementClass() {
		return SCMMicroContentTemplate.class;
	}

	/**
	 * Runs no query: a non-empty id string is passed whole to addElement on a fresh collection,
	 * and a null or empty one gives an empty collection. It declares no WCMException, unlike the
	 * sibling collections.
	 */
	public static final SCMMicroContentTemplates findByIds(User _currUser,
			String _sIds) {
		SCMMicroContentTemplates currSCMMicroContentTemplates = createNewInstance(_currUser);
		if (_sIds == null || _sIds.length() <= 0) {
			return currSCMMicroContentTemplates;
		} else {
			currSCMMicroContentTemplates.addElement(_sIds);
			return currSCMMicroContentTemplates;
		}
	}

	public static final SCMMicroContentTemplates openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		SCMMicroContentTemplates currSCMMicroContentTemplates = createNewInstance(_currUser);
		// A failure in open propagates as WCMException, and no collection is returned.
		currSCMMicroContentTemplates.open(_filter);
		return currSCMMicroContentTemplates;
	}

	public static SCMMicroContentTemplates createNewInstance(User _currUser) {
		return new SCMMicroContentTemplates(_currUser);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new SCMMicroContentTemplates(currUser);
	}

}
