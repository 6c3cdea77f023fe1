package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

/**
 * One operation log record as the loggers of LogServer fill and save it (BaseDBLog, Log).
 */
public interface ILog {
	public boolean setOpType(int opType) throws WCMException;

	public boolean setDesc(String str) throws WCMException;

	public String getDesc();

	public boolean setLogType(int type) throws WCMException;

	public boolean setUser(String user) throws WCMException;

	public boolean setObj(BaseObj obj) throws WCMException;

	public boolean setObjId(int id) throws WCMException;

	public boolean setLogUserIP(String logUserIP) throws WCMException;

	/**
	 * The top log id links this record to another log record. ILogMgr.getLogsByTopId finds records
	 * by this value.
	 */
	public boolean setTopLogId(int pId) throws WCMException;

	public int getTopLogId();

	public boolean setResult(int result) throws WCMException;

	/**
	 * Times are long milliseconds. Execution time has its own setter, so callers set it rather
	 * than expecting it to be worked out from the start and end times.
	 */
	public boolean setStartTimeMillis(long time) throws WCMException;

	public long getStartTimeMillis();

	public boolean setEndTimeMillis(long time) throws WCMException;

	public boolean setExecTime(long time) throws WCMException;

	public void saveLog() throws WCMException;

	public boolean deleteLog() throws WCMException;

	public long getStartId();

	/**
	 * Loads by the value getStartId returns, not by the log id.
	 */
	public void loadByStartId(long sid) throws WCMException;
}
