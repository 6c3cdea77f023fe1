package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * Finding, backing up and deleting operation log records (LogMgr).
 */
public interface ILogMgr {
	public void delete(int id) throws WCMException;

	/**
	 * Takes several ids in one string, in the form find(String) also receives.
	 */
	public void delete(String ids) throws WCMException;

	public void delete(WCMFilter wcmFilter) throws WCMException;

	public BaseObjs getLogs(WCMFilter wcmFilter) throws WCMException;

	public BaseObjs getLogs(WCMFilter wcmFilter, int iLogType) throws WCMException;

	public BaseObjs getLogsByTopId(WCMFilter wcmFilter, int topId) throws WCMException;

	public void deleteLogBaks(WCMFilter wcmFilter) throws WCMException;

	public BaseObjs getLogBaks(WCMFilter wcmFilter) throws WCMException;

	public BaseObjs getLogBaks(WCMFilter wcmFilter, int iLogType) throws WCMException;

	/**
	 * Backed-up records are read and removed through the getLogBaks and deleteLogBaks methods,
	 * apart from the live logs.
	 */
	public void bakupLogs(BaseObjs logs) throws WCMException;

	public ILog find(int id) throws WCMException;

	/**
	 * Unlike find(int), this declares no checked exception.
	 */
	public BaseObjs find(String ids);

	public boolean clearLogs() throws WCMException;

	public boolean clearLogBaks() throws WCMException;
}
