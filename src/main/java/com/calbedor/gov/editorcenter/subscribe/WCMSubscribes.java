/*
 * Collection of WCMSubscribe records bound to table WCMSUBSCRIBE and its SUBSCRIBEID key, scoped
 * to the user given at construction. The static factories always return a new collection, filled
 * either from a comma-separated id string or from a WCMFilter query.
 */
package com.calbedor.gov.editorcenter.subscribe;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 
 * Description:表WCMSUBSCRIBE的集合对象
 *
 */
public class WCMSubscribes extends CMSBaseObjs {

	private static final long serialVersionUID = 5858700426030115273L;

	/**
	 * 构造函数
	 * @param _currUser
	 */
	public WCMSubscribes(User _currUser) {
		super(_currUser);
	}

	public WCMSubscribes(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return WCMSubscribe.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return WCMSubscribe.DB_ID_NAME;
	}

	@Override
	public Class<WCMSubscribe> getElementClass() {
		return WCMSubscribe.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// Copies keep the same current user.
		return new WCMSubscribes(currUser);
	}

	/**
	 * 
	 * @param _currUser
	 * @param _sIds
	 *            英文逗号分格
	 * @return
	 */
	public static final WCMSubscribes findByIds(User _currUser, String _sIds) {
		WCMSubscribes currFavorites = createNewInstance(_currUser);
		// A null or empty id string yields an empty collection, never null.
		if (_sIds != null && _sIds.length() > 0) {
			// The whole comma-separated string goes to addElement in one call.
			currFavorites.addElement(_sIds);
			return currFavorites;
		}
		return currFavorites;
	}

	public static final WCMSubscribes openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		WCMSubscribes currFavorites = createNewInstance(_currUser);
		// Only rows matching the filter are loaded into the new collection.
		currFavorites.open(_filter);
		return currFavorites;
	}

	public static WCMSubscribes createNewInstance(User _currUser) {
		return new WCMSubscribes(_currUser);
	}
}
