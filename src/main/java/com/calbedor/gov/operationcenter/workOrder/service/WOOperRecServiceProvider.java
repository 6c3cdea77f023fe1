/*
 * Serves a work order's operation history: queryOperRecordById reads the WorkOrderId request
 * value, asks the IOperRecordMgr for that order's records and returns them in an ApiResult.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ApiResult;
import com.calbedor.gov.operationcenter.workOrder.persistent.OperRecords;
import com.calbedor.infra.common.WCMException;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

public class WOOperRecServiceProvider
  implements ISelfDefinedServiceProvider, ISaveServiceProvider
{
  private IOperRecordMgr operRecordMgr = (IOperRecordMgr)DreamFactory.createObjectById("IOperRecordMgr");

  public int save(MethodContext _methodContext)
    throws Throwable
  {
    return 0;
  }

  public ApiResult queryOperRecordById(MethodContext _methodContext)
    throws Exception
  {
    // A missing WorkOrderId yields the default 0, so zero, negative or absent ids all reach the
    // exception below, whose message lists the context's object ids.
    int workorderId = _methodContext.getValue("WorkOrderId", 0);
    if (workorderId > 0) {
      OperRecords operRecordS = this.operRecordMgr.queryRecordByOrderId(workorderId);

      return new ApiResult().data(operRecordS);
    }
    throw new WCMException("工单ID为空![ObjectId=" + _methodContext.getObjectIds() + "]");
  }
}
