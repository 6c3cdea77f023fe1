package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;

/**
 * A backed-up operation log record (table WCMLOGBAK): the properties of a Log plus when and by
 * whom it was backed up.
 */
public class LogBak extends BaseDBLog {
	/**
	 * Uses the same id field name (LOGID) as Log; only the table and the object type differ.
	 */
	public static final int OBJ_TYPE = 703;

	public static final String DB_TABLE_NAME = "WCMLOGBAK";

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
	 * Stamps BAKTIME with the time of this call, not the time the original log was written.
	 */
	public boolean setBakTime() throws WCMException {
		CMyDateTime now = new CMyDateTime();
		now.setDateTimeWithCurrentTime();
		return setProperty("BAKTIME", now);
	}

	public boolean setBakUser(String _sUser) throws WCMException {
		return setProperty("BAKUSER", _sUser);
	}
}
