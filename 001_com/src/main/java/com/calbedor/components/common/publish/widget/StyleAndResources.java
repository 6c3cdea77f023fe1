/*
 * Collection of StyleAndResource rows bound to that class's table and id column and built for a
 * given user; openWCMObjs loads it by filter, and findByIds seeds it from an id string.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class StyleAndResources extends CMSBaseObjs  {

	public StyleAndResources(User _currUser) {
		super(_currUser);
	}

	public StyleAndResources(User _currUser, int _initCapacity,
			int _incCapacity) {
		super(_currUser,_initCapacity, _incCapacity);
	}

	protected String getDbTableName() {
		return StyleAndResource.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return StyleAndResource.DB_ID_NAME;
	}

	public Class getElementClass() {
		return StyleAndResource.class;
	}
	
	public static final StyleAndResources findByIds(User _currUser, String _sIds) {
		StyleAndResources currStyleAndResources = createNewInstance(_currUser);
		// A null or empty id string returns an empty collection; otherwise the string is passed to
		// addElement as it is.
		if ((_sIds != null) && (_sIds.length() > 0)) {
			currStyleAndResources.addElement(_sIds);
			return currStyleAndResources;
		}
		return currStyleAndResources;
	}

	public static final StyleAndResources openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		StyleAndResources currStyleAndResources = createNewInstance(_currUser);
		currStyleAndResources.open(_filter);
		return currStyleAndResources;
	}

	public static StyleAndResources createNewInstance(User _currUser) {
		return new StyleAndResources(_currUser);
	}

	/**
	 * The new, empty collection carries the current collection's user.
	 */
	public BaseObjs newInstance() throws Exception {
		return new StyleAndResources(currUser);
	}
}
