package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * A list of backed-up log records (LogBak).
 */
public class LogBaks extends BaseObjs {
	protected String getDbTableName() {
		return LogBak.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return LogBak.DB_ID_NAME;
	}

	public Class getElementClass() {
		return LogBak.class;
	}

	public BaseObjs newInstance() throws Exception {
		return new LogBaks();
	}

	/**
	 * Creates the list and opens it with the filter before returning it. A failure in open
	 * propagates as WCMException.
	 */
	public final static LogBaks openWCMObjs(WCMFilter filter) throws WCMException {
		LogBaks objs = new LogBaks();
		objs.open(filter);
		return objs;
	}
}
