/*
 * Default ILogMgr implementation, and a thin layer over the Log, Logs and LogBaks persistence
 * classes. Queries and deletes take a WCMFilter. The typed variants prepend a fixed condition and
 * then merge the caller's filter into it. bakupLogs copies live log rows into the backup table,
 * while clearLogs and clearLogBaks empty their tables with a single unconditional DELETE.
 */
package com.calbedor.infra.support.log;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;

public class LogMgr implements ILogMgr {
    public void delete(int id) throws WCMException {
        Log.findById(id).delete();
    }

    public void delete(String ids) throws WCMException {
        Logs.findByIds(ids).removeAll();
    }

    public void delete(WCMFilter wcmFilter) throws WCMException {
        Logs.openWCMObjs(wcmFilter).removeAll();
    }

    public BaseObjs getLogs(WCMFilter wcmFilter) throws WCMException {
        return Logs.openWCMObjs(wcmFilter);
    }

    public BaseObjs getLogs(WCMFilter wcmFilter, int iLogType) throws WCMException {
        // The new filter holds only the condition "LogType=<id>", for example "LogType=3". The
        // caller's filter is merged into it, so its own conditions still apply.
        WCMFilter filter = new WCMFilter("", "LogType=" + iLogType, "");
        filter.mergeWith(wcmFilter);
        return getLogs(filter);
    }
    
    public BaseObjs getLogsByTopId(WCMFilter wcmFilter, int topId) throws WCMException {
    	// Same pattern as the typed query, but it matches LogTypeId against the given top log id.
    	// This selects the entries recorded under one top-level operation.
    	WCMFilter filter = new WCMFilter("", "LogTypeId=" + topId, "");
    	filter.mergeWith(wcmFilter);
    	return getLogs(filter);
    }

    public void deleteLogBaks(WCMFilter wcmFilter) throws WCMException {
        LogBaks.openWCMObjs(wcmFilter).removeAll();
    }

    public BaseObjs getLogBaks(WCMFilter wcmFilter) throws WCMException {
        return LogBaks.openWCMObjs(wcmFilter);
    }

    public BaseObjs getLogBaks(WCMFilter wcmFilter, int iLogType) throws WCMException {
        WCMFilter filter = new WCMFilter("", "LogType=" + iLogType, "");
        filter.mergeWith(wcmFilter);
        return LogBaks.openWCMObjs(filter);
    }

    /**
     * Null entries in the collection are skipped. Each remaining Log becomes a new LogBak with all
     * its properties copied, the current backup time and the fixed user "admin". Rows are inserted
     * one by one, so a failure partway leaves the earlier copies in place.
     */
    public void bakupLogs(BaseObjs logs) throws WCMException {
        Log log = null;
        LogBak lb = null;
        for (int i = 0; i < logs.size(); i++) {
            log = (Log) logs.getAt(i);
            if (log == null) {
                continue;
            }
            lb = new LogBak();
            lb.setProperties(log.getAllProperty());
            lb.setBakTime();
            lb.setBakUser("admin");
            lb.insert();
        }
    }

    public ILog find(int id) throws WCMException {
        return Log.findById(id);
    }

    public BaseObjs find(String ids) {
        return Logs.findByIds(ids);
    }

    /**
     * Deletes every row of WCMLOG with no filter. It returns true once the update call returns;
     * failures surface as WCMException.
     */
    public boolean clearLogs() throws WCMException {
        DBManager.getDBManager().sqlExecuteUpdate("DELETE FROM WCMLOG");
        return true;
    }

    public boolean clearLogBaks() throws WCMException {
        DBManager.getDBManager().sqlExecuteUpdate("DELETE FROM WCMLOGBAK");
        return true;
    }
}
