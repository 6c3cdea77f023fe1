package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrders;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.webframework.context.MethodContext;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;

/**
 * Work order lifecycle operations; the String arguments of remove, delete, recover and abondon are
 * passed straight through to the implementation.
 */
public abstract interface IWorkOrderMgr
{
  public abstract WorkOrders queryOrders(WCMFilter paramWCMFilter)
    throws WCMException;

  public abstract void exportOrders(String paramString, ServletOutputStream paramixServletOutputStream)
    throws Exception;

  public abstract boolean removeOrders(User paramUser, String paramString)
    throws WCMException;

  public abstract boolean deleteOrders(User paramUser, String paramString)
    throws WCMException;

  public abstract boolean recoverOrders(User paramUser, String paramString)
    throws WCMException;

  public abstract void saveOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void sendToAudit(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void auditOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void untreadOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract Users queryOperators(User paramUser)
    throws WCMException;

  public abstract void distributeOrder(User paramUser, String paramString, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void applySuspendOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void suspendOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void applyBreakSuspendOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void breakSuspendOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void solveOrder(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract void abondonOrder(User paramUser, String paramString)
    throws WCMException;

  public abstract void reAudit(User paramUser, WorkOrder paramWorkOrder)
    throws WCMException;

  public abstract Groups queryAllDept()
    throws WCMException;

  public abstract int queryOrderDeptNum()
    throws WCMException;

  public abstract WorkOrders queryOrderByDept(String paramString)
    throws WCMException;

  /**
   * Year and Month select the reporting period for one department given by its id.
   */
  public abstract WorkOrders queryOrderByMonth(String deptId, int Year, int Month)
    throws Exception;

  public abstract void exportAllDeptNum(ServletOutputStream paramixServletOutputStream)
    throws WCMException;

  public abstract List<Map<String, Object>> checkOrdersFields(User paramUser, String paramString1, String paramString2)
    throws WCMException;

/**
 * kpiId and the status text are passed as strings; the parameter named paramMap is a String, not a
 * Map.
 */
public abstract void updateKpiWoStatus(String kpiId, String paramMap)
    throws Exception;

  public abstract void generateAndSaveOrderNo(User paramUser, WorkOrder paramWorkOrder)
    throws Exception;

  void exportSelfAssessmentExcel(MethodContext methodContext, User paramUser,
                                 ServletOutputStream paramixServletOutputStream) throws Exception;
}
