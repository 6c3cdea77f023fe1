/*
 * Saves an HttpLog as a new record by setting add mode and calling save, and returns false without
 * saving when the log is null.
 */
package com.calbedor.components.video.domain;

import com.calbedor.components.video.persistent.HttpLog;
import com.calbedor.infra.common.WCMException;

public class HttpLogMgr {
    /**
     * 插入信息
     * @param log
     */
    public boolean insert(HttpLog log) throws WCMException {
        if (log == null)
            return false;
        log.setAddMode(true);
        log.save();
        return true;
    }
}
