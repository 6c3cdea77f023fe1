/*
 * Represents a fixed object of type 0 and id 0 that has no database table or id column (both names
 * are null), always passes validation and is built through BaseObj.createNewInstance.
 */
package com.calbedor.auth;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class RightDefaultObj extends CMSObj implements RightObj {	

	public static final int OBJ_TYPE = 0;
	public static final int OBJ_ID = 0;

	public static final RightDefaultObj createNewInstance() throws WCMException {
		return (RightDefaultObj)BaseObj.createNewInstance(RightDefaultObj.class);
	}

	@Override
	public int getId() {
		return OBJ_ID;
	}

	@Override
	public int getWCMType() {
		return OBJ_TYPE;
	}

	@Override
	public String getDbTableName() {
		return null;
	}

	@Override
	public String getIdFieldName() {
		return null;
	}

	@Override
	public boolean isValid() throws WCMException {
		return true;
	}
}
