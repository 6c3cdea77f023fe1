/*
 * Declares one operation for persisting an alert record, which may fail with a WCMException.
 */
package com.calbedor.gov.operationcenter.systemMonitor.service;

import com.calbedor.gov.operationcenter.systemMonitor.persistent.AlertRecord;
import com.calbedor.infra.common.WCMException;

public interface IAlertRecordMgr{

	public void saveRecord(AlertRecord alertRecord) throws WCMException;

}
