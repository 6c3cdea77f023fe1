/*
 * Collection type for field groups. It points at the same table and id column as
 * MetaViewFieldGroup, so both read the same rows. openWCMObjs creates an empty collection for the
 * user and fills it from a filter, while findByIds only adds the id string without a query.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFieldGroups extends CMSBaseObjs {
	public MetaViewFieldGroups(User _currUser) {
		super(_currUser);
	}

	public MetaViewFieldGroups(User _currUser, int _initCapacity,
			int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return MetaViewFieldGroup.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return MetaViewFieldGroup.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return MetaViewFieldGroup.class;
	}

	public final static MetaViewFieldGroups findByIds(User _currUser,
			String _sIds) {
		MetaViewFieldGroups currMetaViewFieldGroups = createNewInstance(_currUser);
		// Null or empty ids give an empty collection; otherwise the whole string goes to
		// addElement.
		if (_sIds == null || _sIds.length() <= 0)
			return currMetaViewFieldGroups;
		currMetaViewFieldGroups.addElement(_sIds);
		return currMetaViewFieldGroups;
	}

	public static final MetaViewFieldGroups openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		MetaViewFieldGroups currMetaViewFieldGroups = createNewInstance(_currUser);
		currMetaViewFieldGroups.open(_filter);
		return currMetaViewFieldGroups;
	}

	public static MetaViewFieldGroups createNewInstance(User _currUser) {
		return new MetaViewFieldGroups(_currUser);
	}

	/**
	 * New instances keep the current user.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return new MetaViewFieldGroups(currUser);
	}
}
