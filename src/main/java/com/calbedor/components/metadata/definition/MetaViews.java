/*
 * Collection type for metadata views, read from XWCMVIEWINFO keyed by VIEWINFOID with MetaView
 * elements. It follows the same pattern as the other collections here: openWCMObjs queries with a
 * filter, and findByIds only adds ids.
 */
package com.calbedor.components.metadata.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class MetaViews extends CMSBaseObjs {
	public MetaViews(User _currUser) {
		super(_currUser);
	}

	public MetaViews(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return "XWCMVIEWINFO";
	}

	@Override
	public String getIdFieldName() {
		return "VIEWINFOID";
	}

	@Override
	public Class getElementClass() {
		return MetaView.class;
	}

	public final static MetaViews findByIds(User _currUser, String _sIds) {
		MetaViews currViewInfos = createNewInstance(_currUser);
		// Null or empty ids give an empty collection; otherwise the whole string goes to
		// addElement.
		if (_sIds == null || _sIds.length() <= 0)
			return currViewInfos;
		currViewInfos.addElement(_sIds);
		return currViewInfos;
	}

	public static final MetaViews openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException {
		MetaViews currViewInfos = createNewInstance(_currUser);
		currViewInfos.open(_filter);
		return currViewInfos;
	}

	public static MetaViews createNewInstance(User _currUser) {
		return new MetaViews(_currUser);
	}

	/**
	 * New instances keep the current user.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return new MetaViews(currUser);
	}
}
