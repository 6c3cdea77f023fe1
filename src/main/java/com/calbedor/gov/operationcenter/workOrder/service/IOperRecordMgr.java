/*
 * Declares the operation-record service: filtered queries and per-order lookups return an
 * OperRecords collection, and saveRecord stores one record tied to a work order, with every method
 * able to throw WCMException.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecord;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecords;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public abstract interface IOperRecordMgr
{
  public abstract OperRecords queryOperRecords(WCMFilter _filter)
    throws WCMException;

  public abstract OperRecords queryRecordByOrderId(int orderId)
    throws WCMException;

  public abstract void saveRecord(OperRecord operRecord, WorkOrder workOrder)
    throws WCMException;
}
