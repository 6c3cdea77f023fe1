/*
 * Collection counterpart of Information: a CMSBaseObjs list bound to the same table, id column and
 * element class for a given user. The static helpers first build an empty list, then fill it
 * either from an id string or by opening a WCMFilter.
 */
package com.calbedor.infoc;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Informations extends CMSBaseObjs {

	public Informations(User pUser) {
		super(pUser);
	}

	public Informations(User pUser, int pLoadMode, int pUserSize) {
		super(pUser, pLoadMode, pUserSize);
	}

	@Override
	protected String getDbTableName() {
		return Information.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return Information.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return Information.class;
	}

	/**
	 * A null or empty id string yields an empty list, not null; otherwise the whole string is
	 * passed to addElement.
	 */
	static public final Informations findByIds(User pUser, String pInformationIds) {
		Informations atts = createNewInstance(pUser);
		if (pInformationIds == null || pInformationIds.length() <= 0)
			return atts;
		atts.addElement(pInformationIds);
		return atts;
	}

	public final static Informations openWCMObjs(User pUser, WCMFilter pFilter)
			throws WCMException {
		Informations objs = createNewInstance(pUser);
		objs.open(pFilter);
		return objs;
	}

	public static Informations createNewInstance(User pUser) {
		return new Informations(pUser);
	}

	/**
	 * The new list keeps this list's currUser.
	 */
	@Override
	public BaseObjs newInstance() throws Exception {
		return new Informations(currUser);
	}
}
