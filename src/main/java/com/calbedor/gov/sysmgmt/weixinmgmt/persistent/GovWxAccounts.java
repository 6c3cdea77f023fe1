/*
 * A collection of GovWxAccount records. It binds the base collection to the same table, id column
 * and element class as the record, and offers factories for an empty set, a set built from an id
 * string, and a set opened through a filter.
 */
package com.calbedor.gov.sysmgmt.weixinmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GovWxAccounts extends CMSBaseObjs{
	public GovWxAccounts(User _currUser) {
		super(_currUser);
	}

	/**
	 * A null or empty id string gives an empty collection. Otherwise the raw string is passed to
	 * addElement, and the base class parses it.
	 */
	public static final GovWxAccounts findByIds(User _currUser, String _sIds) {
		GovWxAccounts currGovWxAccounts = GovWxAccounts
				.createNewInstance(_currUser);
		if ((_sIds != null) && (_sIds.length() > 0)) {
			currGovWxAccounts.addElement(_sIds);
			return currGovWxAccounts;
		} else {
			return currGovWxAccounts;
		}
	}

	/**
	 * _currUser may be null, as GovWxAccount's finders pass it. open runs the filter and fills
	 * this collection.
	 */
	public static final GovWxAccounts openWCMObjs(User _currUser,
			WCMFilter _filter) throws WCMException {
		GovWxAccounts currGovWxAccounts = GovWxAccounts
				.createNewInstance(_currUser);
		currGovWxAccounts.open(_filter);
		return currGovWxAccounts;
	}

	public static GovWxAccounts createNewInstance(User _currUser) {
		return new GovWxAccounts(_currUser);
	}

	@Override
	protected String getDbTableName() {
		return GovWxAccount.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return GovWxAccount.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return GovWxAccount.class;
	}
	
	@Override
	public BaseObjs newInstance() throws Exception {
		// Copies carry the same current user.
		return new GovWxAccounts(currUser);
	}

}
