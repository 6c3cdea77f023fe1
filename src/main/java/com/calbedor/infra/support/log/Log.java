package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * An operation log record (table WCMLOG).
 */
public class Log extends BaseDBLog {
	public static final int OBJ_TYPE = 702;

	public static final String DB_TABLE_NAME = "WCMLOG";

	public static final String DB_ID_NAME = "LOGID";

	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	public int getWCMType() {
		return OBJ_TYPE;
	}

	/**
	 * Ids of zero or less return null without a lookup. The cast relies on BaseObj.findById
	 * building an instance of Log.class.
	 */
	public static final Log findById(int id) throws WCMException {
		if (id <= 0)
			return null;
		return (Log) BaseObj.findById(Log.class, id);
	}
}
