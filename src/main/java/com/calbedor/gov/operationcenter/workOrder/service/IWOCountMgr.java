/*
 * Declares the work-order statistics service that WOCountServiceProvider calls. Overall counts
 * return a list of key/value maps, while per-department counts return a WOCountPageBean that the
 * provider turns into JSON. Export methods take a department-name string and write a spreadsheet
 * straight into the given servlet output stream. Query methods receive a WCMFilter already built
 * for the work-order table, so any narrowing by user role or department is done by the caller
 * before these methods run.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.gov.operationcenter.workOrder.util.WOCountPageBean;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;

/**
 * In the shown provider, the caller sets the download headers before an export call and closes the
 * stream after it, so an export implementation only writes the file content.
 */
public abstract interface IWOCountMgr
{
  /**
   * 工单数量统计
   */
  public abstract List<Map<String, Object>> countByTotalSolve(WCMFilter _filter)
    throws Exception;

  /**
   * 工单状态统计
   */
  public abstract List<Map<String, Object>> queryCountByType(WCMFilter _filter)
    throws Exception;

  /**
   * 按部门查询
   */
  public abstract WOCountPageBean queryByDeptSolve(WCMFilter _filter) throws Exception;

  /**
   * 按部门查询工单状态
   */
  public abstract WOCountPageBean queryTypeByDept(WCMFilter _filter) throws Exception;

  /**
   * 按部门查询导出
   */
  public abstract void exportByDeptSolve(String deptNames, ServletOutputStream outputStream)
    throws Exception;

  /**
   * 工单状态
   */
  public abstract void exportTypeByDept(String deptNames, ServletOutputStream outputStream)
    throws Exception;

  /**
   * 按部门查询（督办单-解决率和及时率统计 ）
   */
  public abstract WOCountPageBean countByDeptSolveRate(WCMFilter _wcmFilter) throws Exception;

  /**
   * 工单所属类别
   */
  public abstract List<Map<String, Object>> countByProblemType(WCMFilter filter)
    throws Exception;

  /**
   * 按部门查询
   */
  public abstract WOCountPageBean countByDeptProblemType(WCMFilter _wcmFilter) throws Exception;

  /**
   * 总采用率
   */
  public abstract List<Map<String, Object>> queryByUseRate(WCMFilter _filter)
    throws Exception;

  /**
   * 督办单解决率和及时率统计
   */
  public abstract List<Map<String, Object>> countByTotalSolveRate(WCMFilter _filter)
    throws Exception;

  /**
   * 按部门查询采用率
   */
  public abstract WOCountPageBean queryByDeptUseRate(WCMFilter _filter) throws Exception;

  /**
   * 按部门查询导出
   */
  public abstract void exportByDeptUseRate(String deptNames, ServletOutputStream outputStream)
    throws Exception;

  /**
   * 按部门查询导出
   */
  public abstract void exportByDeptSolveRate(String deptNames, ServletOutputStream outputStream)
    throws Exception;

  /**
   * 按部门查询导出
   */
  public abstract void exportByDeptProblemType(String deptNames, ServletOutputStream outputStream)
    throws Exception;
}
