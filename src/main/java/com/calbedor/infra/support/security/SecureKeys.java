package com.calbedor.infra.support.security;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * A list of stored secure keys (SecureKey, table WCMSECUREKEY).
 */
public class SecureKeys extends BaseObjs {
	/**
	 * Table and id names come from SecureKey, so they stay in step with the element class.
	 */
	protected String getDbTableName() {
		return SecureKey.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return SecureKey.DB_ID_NAME;
	}

	public Class getElementClass() {
		return SecureKey.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new SecureKeys();
	}

	/**
	 * Creates the list and opens it with the filter before returning it. A failure in open
	 * propagates as WCMException.
	 */
	public final static SecureKeys openWCMObjs(WCMFilter filter) throws WCMException {
		SecureKeys objs = new SecureKeys();
		objs.open(filter);
		return objs;
	}
}
