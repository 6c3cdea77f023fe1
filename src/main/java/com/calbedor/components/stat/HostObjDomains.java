package com.calbedor.components.stat;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * HostObjDomain的集合，对应表XWCMHOSTOBJDOMAIN
 */
public class HostObjDomains extends CMSBaseObjs {

	public HostObjDomains(User currUser) {
		super(currUser);
	}

	protected String getDbTableName() {
		return HostObjDomain.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return HostObjDomain.DB_ID_NAME;
	}

	public Class getElementClass() {
		return HostObjDomain.class;
	}

	/**
	 * Opens the rows matching the filter; the user is passed through to the collection.
	 */
	public static final HostObjDomains openWCMObjs(User currUser, WCMFilter oFilter) throws WCMException {
		HostObjDomains oDomains = createNewInstance(currUser);
		oDomains.open(oFilter);
		return oDomains;
	}

	public static HostObjDomains createNewInstance(User currUser) {
		return new HostObjDomains(currUser);
	}

	public BaseObjs newInstance() throws Exception {
		// Returns an empty collection for the same current user.
		return new HostObjDomains(currUser);
	}
}
