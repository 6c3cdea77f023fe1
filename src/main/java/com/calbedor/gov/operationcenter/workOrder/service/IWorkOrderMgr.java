/*
 * Declares the work order service: filtered and per-department queries, spreadsheet exports
 * written to a caller-supplied servlet stream, batch changes keyed by an ids string, and
 * single-order steps that each take the acting user and the order. The interface holds no state
 * and fixes no order of calls among the steps.
 */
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
  public abstract WorkOrders queryOrders(WCMFilter _filter)
    throws WCMException;

  /**
   * Writes the export for the given ids to outputStream; unlike most methods here it may throw any
   * Exception, not only WCMException.
   */
  public abstract void exportOrders(String ids, ServletOutputStream outputStream)
    throws Exception;

  public abstract boolean removeOrders(User _crrUser, String ids)
    throws WCMException;

  public abstract boolean deleteOrders(User _crrUser, String ids)
    throws WCMException;

  public abstract boolean recoverOrders(User _crrUser, String ids)
    throws WCMException;

  public abstract void saveOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void sendToAudit(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void auditOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void untreadOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract Users queryOperators(User _crrUser)
    throws WCMException;

  /**
   * Takes a user name string besides the acting User, so this second user is given by name rather
   * than as a User object.
   */
  public abstract void distributeOrder(User _crrUser, String solveUserName, WorkOrder order)
    throws WCMException;

  public abstract void applySuspendOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void suspendOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void applyBreakSuspendOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void breakSuspendOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract void solveOrder(User _crrUser, WorkOrder order)
    throws WCMException;

  /**
   * Unlike the other single-order steps, this one takes an ids string instead of a WorkOrder.
   */
  public abstract void abondonOrder(User _crrUser, String ids)
    throws WCMException;

  public abstract void reAudit(User _crrUser, WorkOrder order)
    throws WCMException;

  public abstract Groups queryAllDept()
    throws WCMException;

  public abstract int queryOrderDeptNum()
    throws WCMException;

  public abstract WorkOrders queryOrderByDept(String deptname)
    throws WCMException;

  /**
   * Year and Month select the reporting period for one department given by its id.
   */
  public abstract WorkOrders queryOrderByMonth(String deptId, int Year, int Month)
    throws Exception;

  /**
   * Takes no filter or department argument, only the stream to write to.
   */
  public abstract void exportAllDeptNum(ServletOutputStream outputStream)
    throws WCMException;

  /**
   * The result is a list of string-keyed maps rather than a WorkOrders collection; operate is
   * passed as plain text with the ids.
   */
  public abstract List<Map<String, Object>> checkOrdersFields(User _crrUser, String ids, String operate)
    throws WCMException;

/**
 * kpiId and the status text are passed as strings.
 */
public abstract void updateKpiWoStatus(String kpiId, String workOrderStatus)
    throws Exception;

  /**
   * Returns nothing, so any generated number can reach the caller only through the WorkOrder
   * passed in or through storage.
   */
  public abstract void generateAndSaveOrderNo(User currUser, WorkOrder workOrder)
    throws Exception;

  /**
   * Declared without modifiers, which in an interface still makes it public and abstract like the
   * others.
   */
  void exportSelfAssessmentExcel(MethodContext methodContext, User loginUser,
                                 ServletOutputStream outputStream) throws Exception;
}
