/*
 * Implements the operation-record service by handing queries to the OperRecords finders, and by
 * stamping each record with the current user, time and work-order id before persisting it.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecord;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecords;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;

public class OperRecordMgr implements IOperRecordMgr
{

  public OperRecords queryOperRecords(WCMFilter _filter) throws WCMException
  {
    return OperRecords.openWCMObjs(_filter);
  }

public OperRecords queryRecordByOrderId(int orderId) throws WCMException {
    return OperRecords.findByOrderId(orderId);
}

/**
 * Any operator name, time or order id the caller set is overwritten; a logged-in user must exist
 * in the current context, and a work order without a WorkOrderId property links the record to
 * order 0.
 */
public void saveRecord(OperRecord operRecord, WorkOrder workOrder) throws WCMException
{
    User loginUser = ContextHelper.getLoginUser();
    operRecord.setOperUserName(loginUser.getName());
    operRecord.setOperTime(CMyDateTime.now());
    operRecord.setOrderId(workOrder.getPropertyAsInt("WorkOrderId", 0));
    operRecord.save();
}
}
