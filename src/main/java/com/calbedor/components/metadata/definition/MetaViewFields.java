/*
 * Collection type for view field records, read from XWCMVIEWFIELDINFO keyed by VIEWFIELDINFOID
 * with MetaViewField as the element class. openWCMObjs fills a new collection from a filter, while
 * findByIds adds an id string without querying.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViewFields extends CMSBaseObjs {
	public MetaViewFields(User _currUser) {
		super(_currUser);
	}

	public MetaViewFields(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return "XWCMVIEWFIELDINFO";
	}

	@Override
	public String getIdFieldName() {
		return "VIEWFIELDINFOID";
	}

	@Override
	public Class getElementClass() {
		return MetaViewField.class;
	}

	public final static MetaViewFields findByIds(User _currUser, String _sIds) {
		MetaViewFields currViewFieldInfos = createNewInstance(_currUser);
		// Null or empty ids give an empty collection; otherwise the whole string goes to
		// addElement.
		if (_sIds == null || _sIds.length() <= 0)
			return currViewFieldInfos;
		currViewFieldInfos.addElement(_sIds);
		return currViewFieldInfos;
	}

	public static final MetaViewFields openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		MetaViewFields currViewFieldInfos = createNewInstance(_currUser);
		currViewFieldInfos.open(_filter);
		return currViewFieldInfos;
	}

	public static MetaViewFields createNewInstance(User _currUser) {
		return new MetaViewFields(_currUser);
	}

	/**
	 * New instances keep the current user.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return new MetaViewFields(currUser);
	}
}
