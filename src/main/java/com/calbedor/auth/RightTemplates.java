/*
 * Collection of RightTemplate records bound to the WCMRIGHTTEMPLATE table and its id column,
 * created for a given user, which may be null. openWCMObjs fills a new collection by opening the
 * filter, and newInstance hands the current user to a fresh collection.
 */
package com.calbedor.auth;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class RightTemplates extends CMSBaseObjs {
	private static final long serialVersionUID = -2997209144618970493L;

	public RightTemplates(User _currUser) {
		super(_currUser);
	}

	public RightTemplates(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return RightTemplate.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return RightTemplate.DB_ID_NAME;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getElementClass() {
		return RightTemplate.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new RightTemplates(currUser);
	}

	public final static RightTemplates findByIds(User _currUser, String _sIds) {
		RightTemplates currRightTemplates = RightTemplates.createNewInstance(_currUser);
		// A null or empty id string gives an empty collection; otherwise the whole string is
		// passed to addElement in one call.
		if (_sIds == null || _sIds.length() <= 0) {
			return currRightTemplates;
		}

		currRightTemplates.addElement(_sIds);

		return currRightTemplates;
	}

	@SuppressWarnings("deprecation")
	public final static RightTemplates openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
		RightTemplates currRightTemplates = RightTemplates.createNewInstance(_currUser);
		currRightTemplates.open(_filter);
		return currRightTemplates;
	}

	public static RightTemplates createNewInstance(User _currUser) {
		return new RightTemplates(_currUser);
	}
}
