package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;

/**
 * 点击记录：一个用户对一个对象（如文档）的一次点击，每个用户每个对象只记一次
 */
public class HitsCount extends CMSObj {
	public static final int OBJ_TYPE = 613;

	public static final String DB_TABLE_NAME = "WCMHITSCOUNT";

	public static final String DB_ID_NAME = "HITSCOUNTID";

	public int getWCMType() {
		return OBJ_TYPE;
	}

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	/**
	 * Every state is accepted, so a record saves even without OBJTYPE or OBJID.
	 */
	public boolean isValid() throws WCMException {
		return true;
	}

	public boolean setObjType(int _nObjType) throws WCMException {
		return setProperty("OBJTYPE", _nObjType);
	}

	public boolean setObjId(int _nObjId) throws WCMException {
		return setProperty("OBJID", _nObjId);
	}
}
