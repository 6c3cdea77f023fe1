/*
 * Typed collection of Account rows for a given user. It reports Account's table, id column and
 * class to CMSBaseObjs and offers static loaders by id string or by filter.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Accounts extends CMSBaseObjs {

	public Accounts(User _currUser) {
		super(_currUser);
	}

	public Accounts(User _currUser, int _initCapacity, int _incCapacity) {
		super(_currUser, _initCapacity, _incCapacity);
	}

	@Override
	protected String getDbTableName() {
		return Account.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return Account.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return Account.class;
	}

	/**
	 * 以指定的Id字符串初始化该对象，并加载数据
	 * 
	 * @see com.calbedor.infra.persistent.BaseObjs#findWCMObjsByIds
	 */
	public static final Accounts findByIds(User _currUser, String _sIds)
			throws WCMException {
		Accounts currAccounts = createNewInstance(_currUser);
		// A null or empty id string yields the empty collection created above, with no database
		// call.
		if (_sIds != null && _sIds.length() > 0) {
			return (Accounts) findWCMObjsByIds(_currUser, Accounts.class, _sIds);
		}
		return currAccounts;
	}

	/**
	 * 按指定条件过滤并加载数据
	 * 
	 * @see com.calbedor.infra.persistent.BaseObjs#openWCMObjs
	 */
	public static final Accounts openWCMObjs(User _currUser, WCMFilter _filter)
			throws WCMException {
		Accounts currAccounts = createNewInstance(_currUser);
		// The filter is applied immediately, so the returned collection already holds the matching
		// rows.
		currAccounts.open(_filter);
		return currAccounts;
	}

	public static Accounts createNewInstance(User _currUser) {
		return new Accounts(_currUser);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// newInstance keeps the same user as this collection.
		return new Accounts(super.currUser);
	}
}
