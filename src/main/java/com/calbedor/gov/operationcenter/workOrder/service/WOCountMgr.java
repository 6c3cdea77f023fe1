/*
 * Computes work-order statistics over WCMWORKORDER rows whose ISREMOVE is 0, both as totals and
 * per DEPARTMENT. The query methods fill a new WCMFilter with an aggregate SELECT, the table and
 * the ISREMOVE condition, add DEPARTMENT grouping for per-department views, and merge in the
 * caller's filter. WOCountUtil then runs it, either as a list of maps (countData) or as a page
 * (countTotalCount, then countPage). The export methods write their SQL by hand with an optional
 * department IN list, run it on a DBManager connection, and hand the open ResultSet to an
 * ExcelUtil writer that targets the servlet output stream. countByTotalSolveRate runs its own JDBC
 * query and turns each row into display strings.
 */
package com.calbedor.gov.operationcenter.workOrder.service;

import com.calbedor.gov.operationcenter.workOrder.util.ExcelUtil;
import com.calbedor.gov.operationcenter.workOrder.util.WOCountPageBean;
import com.calbedor.gov.operationcenter.workOrder.util.WOCountUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields. Each method makes its own filter, statement and connection, so calls share no
 * state and can run in any order.
 */
public class WOCountMgr implements IWOCountMgr {

	/**
	 * Gives the overall total, unfinished, finished and on-time-finished counts as a single
	 * aggregate query without grouping.
	 */
	@Override
	public List<Map<String, Object>> countByTotalSolve(WCMFilter _filter) throws Exception {
		// 构建过滤条件新对象返回列表数据
		WCMFilter wcmFilter = new WCMFilter();
		// A CASE with no ELSE yields NULL for rows that fail the test, and COUNT skips NULLs, so
		// each COUNT(CASE ...) counts only matching rows. The 0 after THEN is just a non-null
		// marker. For example, with STATUSID values 19, 12 and 19, solvedNum is 2 and unSolvedNum
		// is 1.
		wcmFilter.setSelect("COUNT(WORKORDERID) AS allnum ,"
				+ "COUNT(CASE WHEN STATUSID NOT IN (19) THEN 0 END) AS unSolvedNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS solvedNum,"
				+ "COUNT(CASE WHEN ISDELAY  = 0 AND STATUSID IN (19) THEN 0 END) AS onTimeSolvedNum ");
		wcmFilter.setFrom("WCMWORKORDER");
		// The base condition and select are set before mergeWith, so the merge adds the caller's
		// conditions on top of ISREMOVE = 0 and this aggregate select.
		wcmFilter.setWhere("ISREMOVE = 0 ");
		wcmFilter.mergeWith(_filter);
		// countData runs the built filter and returns the rows as maps keyed by the aliases above.
		return WOCountUtil.countData(wcmFilter);
	}

	/**
	 * Counts rows for each of STATUSID 11, 12, 13, 14, 16, 18 and 19, plus yqNum for ISDELAY = 1.
	 */
	@Override
	public List<Map<String, Object>> queryCountByType(WCMFilter _filter) throws Exception {
		//构建过滤条件新对象返回列表数据
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("COUNT(WORKORDERID) AS allnum ,"
				+ "COUNT(CASE WHEN STATUSID IN (11) THEN 0 END) AS dsNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (12) THEN 0 END) AS dfpNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (13) THEN 0 END) AS djjNum,"
				+ "COUNT(CASE WHEN ISDELAY  IN (1) THEN 0 END) AS yqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (14) THEN 0 END) AS dfsNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (16) THEN 0 END) AS dgqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (18) THEN 0 END) AS ygqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS yjjNum");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.mergeWith(_filter);
		return WOCountUtil.countData(wcmFilter);
	}

	/**
	 * Per-department version of countByTotalSolve, returned as a page bean rather than a plain
	 * list.
	 */
	@Override
	public WOCountPageBean queryByDeptSolve(WCMFilter _filter) throws Exception {
		WCMFilter wcmFilter = new WCMFilter();
		// DEPARTMENT is the only plain column in this select, and it matches the GROUP BY set
		// below, so each result row holds one department's counts.
		wcmFilter.setSelect("DEPARTMENT,COUNT(WORKORDERID) AS allNum ,"
				+ "COUNT(CASE WHEN STATUSID NOT IN (19) THEN 0 END) AS unSolvedNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS solvedNum,"
				+ "COUNT(CASE WHEN ISDELAY  = 0 AND STATUSID IN (19) THEN 0 END) AS onTimeSolvedNum ");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.setGroup("DEPARTMENT");
		wcmFilter.mergeWith(_filter);
		// The total is taken from the SQL after the caller's filter is merged, so it counts
		// department groups over rows with ISREMOVE = 0 that also match _filter.
		int totalCount = WOCountUtil.countTotalCount(wcmFilter.toSQL());
		// The merged filter drives both the page rows and totalCount.
		return WOCountUtil.countPage(wcmFilter,totalCount);
	}

	/**
	 * Per-department version of queryCountByType. The same overlap between yqNum and the status
	 * columns applies here.
	 */
	@Override
	public WOCountPageBean queryTypeByDept(WCMFilter _filter) throws Exception {
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("DEPARTMENT, COUNT(WORKORDERID) AS allNum ,"
				+ "COUNT(CASE WHEN STATUSID IN (11) THEN 0 END) AS dsNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (12) THEN 0 END) AS dfpNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (13) THEN 0 END) AS djjNum,"
				+ "COUNT(CASE WHEN ISDELAY  IN (1) THEN 0 END) AS yqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (14) THEN 0 END) AS dfsNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (16) THEN 0 END) AS dgqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (18) THEN 0 END) AS ygqNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS yjjNum ");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.setGroup("DEPARTMENT");
		wcmFilter.mergeWith(_filter);
		// As in queryByDeptSolve, the group count is computed after _filter is merged and so
		// reflects it.
		int totalCount = WOCountUtil.countTotalCount(wcmFilter.toSQL());
		return WOCountUtil.countPage(wcmFilter,totalCount);
	}

	//按部门办理情况导出
	@Override
	public void exportByDeptSolve(String deptNames, ServletOutputStream outputStream) throws Exception {
		// Exports per-department finished and unfinished counts to Excel. deptNames is a
		// comma-separated list of departments to keep; if it is blank, every department passes.
		ResultSet rsData = null;
		PreparedStatement oPreStmt = null;
		Connection oConn = null;
		// The base text ends with a space after "ISREMOVE = 0", so appending "AND ..." or "group
		// by" still gives valid SQL.
		String _sql = "SELECT DEPARTMENT,COUNT(WORKORDERID) AS allNum ,"
				+ "COUNT(CASE WHEN STATUSID NOT IN (19) THEN 0 END) AS unSolvedNum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS solvedNum,"
				+ "COUNT(CASE WHEN ISDELAY  = 0 AND STATUSID IN (19) THEN 0 END) AS onTimeSolvedNum "
				+ "FROM wcmworkorder  "+ "WHERE  ISREMOVE = 0 ";
		//导出勾选的部门数据
		String[] names = new String[0];
		// A null, empty or whitespace-only deptNames skips this block. names then stays empty, no
		// IN clause is added and no parameters are bound.
		if (StringUtils.isNotBlank(deptNames)) {
			String namesSql = "";
			// Each name becomes its own bind parameter instead of being pasted into the SQL. For
			// "A,B,C", the loop builds "?,?,?," and the substring drops the last comma.
			names = CMyString.split(deptNames,",");
			for (int i = 0; i < names.length; i++) {
				namesSql += "?,";
			}
			// This cut assumes at least one placeholder was added. That holds whenever split
			// returned at least one element.
			namesSql = namesSql.substring(0, namesSql.length()-1);
			_sql += "AND DEPARTMENT in(" +namesSql + ")";
		}
		// No space is needed before "group by": after the IN list the SQL ends in ")", and without
		// it the base text already ends in a space.
		_sql+="group by DEPARTMENT";
		try {
			DBManager dbMgr = DBManager.getDBManager();
			oConn = dbMgr.getConnection();
			oPreStmt = oConn .prepareStatement(_sql);
			// JDBC parameter indexes start at 1, so names[i] binds to the (i + 1)th "?", keeping
			// the order of the IN list.
			for (int i = 0; i < names.length; i++) {
				oPreStmt.setString(i + 1, names[i]);
			}
			rsData = oPreStmt.executeQuery();
			// ExcelUtil must read the whole result set inside this call, because the finally block
			// closes it as soon as the call returns.
			ExcelUtil.exportByDeptSolve(rsData,outputStream);
		}
		catch (Exception e) {
			// Any failure, checked or not, comes out as a RuntimeException wrapping the cause. The
			// finally block still runs first.
			throw new RuntimeException(e);
		}finally {
			// Closes in the reverse order of opening: result set, then statement, then connection.
			// The null checks cover a failure before a given object was created.
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
	}

	//按部门流转意见导出
	@Override
	public void exportTypeByDept(String deptNames, ServletOutputStream outputStream) throws Exception {
		// Exports the per-department status breakdown of queryTypeByDept, using the same
		// department filter, binding and cleanup as exportByDeptSolve.
		ResultSet rsData = null;
		PreparedStatement oPreStmt = null;
		Connection oConn = null;
		// These aliases are lower-case, unlike queryTypeByDept's. They are the column labels the
		// result set shows to ExcelUtil.exportTypeByDept, so renaming one changes what that writer
		// sees.
		String _sql = "SELECT DEPARTMENT, COUNT(WORKORDERID) AS allnum ,"
				+ "COUNT(CASE WHEN STATUSID IN (11) THEN 0 END) AS dsnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (12) THEN 0 END) AS dfpnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (13) THEN 0 END) AS djjnum,"
				+ "COUNT(CASE WHEN ISDELAY  IN (1) THEN 0 END) AS yqnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (14) THEN 0 END) AS dfsnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (16) THEN 0 END) AS dgqnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (18) THEN 0 END) AS ygqnum,"
				+ "COUNT(CASE WHEN STATUSID  IN (19) THEN 0 END) AS yjjnum "
				+ "FROM wcmworkorder  "+ "WHERE  ISREMOVE = 0 ";
		//导出勾选的部门数据
		String[] names = new String[0];
		if (StringUtils.isNotBlank(deptNames)) {
			String namesSql = "";
			// For "A,B", names is {"A","B"} and the clause becomes "AND DEPARTMENT in(?,?)".
			names = CMyString.split(deptNames,",");
			for (int i = 0; i < names.length; i++) {
				namesSql += "?,";
			}
			namesSql = namesSql.substring(0, namesSql.length()-1);
			_sql += "AND DEPARTMENT in(" +namesSql + ")";
		}
		_sql+="group by DEPARTMENT";
		try {
			DBManager dbMgr = DBManager.getDBManager();
			oConn = dbMgr.getConnection();
			oPreStmt = oConn .prepareStatement(_sql);
			for (int i = 0; i < names.length; i++) {
				oPreStmt.setString(i + 1, names[i]);
			}
			rsData = oPreStmt.executeQuery();
			// The result set is used up by ExcelUtil before the finally block below closes it.
			ExcelUtil.exportTypeByDept(rsData,outputStream);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
	}

	/**
	 * 总体办理效率统计
	 * 返回总件数、未办结、最终答复件数、最终答复率、一次性答复率、及时答复情况与答复合格情况
	 */
	@Override
	public List<Map<String, Object>> countByTotalSolveRate(WCMFilter _filter) throws Exception {
		// 返回多个值
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		//声明jdbc相关变量
		ResultSet rsData = null;
		// Resources start as null so the finally block can tell which ones were opened before a
		// failure.
		PreparedStatement oPreStmt = null;
		Connection oConn = null;
		WCMFilter wcmFilter = new WCMFilter();
		// Besides the counts, each rate is count / COUNT(WORKORDERID) * 100. MySQL returns NULL
		// when dividing by zero, IFNULL turns that into 0, and FORMAT(...,0) rounds to a
		// whole-number string. For example, 7 finished out of 9 gives 77.78, then "78".
		wcmFilter.setSelect("COUNT(WORKORDERID) AS allNum, "
				+ "COUNT( CASE WHEN STATUSID NOT IN (19) THEN 0 END ) AS unsolvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) THEN 0 END ) AS solvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) and ISQUALIFIED = 1 THEN 0 END  ) AS IsQualified,"
				+ "COUNT( CASE WHEN STATUSID IN (19) and ISQUALIFIED = 0 THEN 0 END  ) AS unQualified,"
				+ "COUNT( CASE WHEN STATUSID IN (19) and ISDELAY = 0 THEN 0 END ) AS onTimeSolvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) and ISDELAY = 1 THEN 0 END ) AS notOnTimeSolvedNum,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as finalSolvedRate,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) and ISONEPASS = 0 THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as oneSolvedRate,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) and ISDELAY = 0 THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as onTimeSolvedRate,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN ISQUALIFIED = 1 THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as solvedQualityRate");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.mergeWith(_filter);
		// The query is built by the merged filter's toSQL and is run below with no bound
		// parameters.
		String _sql = wcmFilter.toSQL();
		try{
			DBManager dbMgr = DBManager.getDBManager();
			oConn =  dbMgr.getConnection();
			oPreStmt = oConn.prepareStatement(_sql);
			rsData = oPreStmt.executeQuery();
			// Each result row becomes one map of display strings. Only allNum, unsolvedNum and
			// solvedNum are copied as raw counts.
			while (rsData.next()) {
				Map<String,Object>  map = new HashMap<String, Object>();
				map.put("allNum", rsData.getString("allNum"));
				map.put("unSolvedNum", rsData.getString("unsolvedNum"));
				map.put("solvedNum", rsData.getString("solvedNum"));
				int finalSolvedRate = 0;
				// When allNum is "0", the rate stays 0. Otherwise it is worked out in Java and
				// truncated, not rounded. For example, solvedNum 7 and allNum 9 give 77.77...,
				// then 77, then "77%" below.
				if (!rsData.getString("allNum").equals("0")){
					finalSolvedRate = (int)(((double)Integer.parseInt(rsData.getString("solvedNum")) / (Integer.parseInt(rsData.getString("allNum")))) * 100);
				}
				map.put("finalSolvedRate", finalSolvedRate + "%");
				// oneSolvedRate keeps the value rounded by SQL FORMAT and only gets "%" added.
				map.put("oneSolvedRate", rsData.getString("oneSolvedRate") + "%");
				// Builds one display string from two counts. For example, 5 on time and 2 late
				// give "及时5条/不及时2条/", including the trailing slash.
				map.put("onTimeSolved", "及时" + rsData.getString("onTimeSolvedNum") + "条/不及时" + rsData.getString("notOnTimeSolvedNum") + "条/");
				// Same layout as the line above, using the IsQualified and unQualified counts.
				map.put("solvedQuality", "合格" + rsData.getString("IsQualified") + "条/不合格" + rsData.getString("unQualified") + "条/");
				dataList.add(map);
			}
		}
		catch (Exception e ) {
			// As in the export methods, failures surface as RuntimeException after the finally
			// block closes the resources.
			throw new RuntimeException(e);
		}finally {
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
		return dataList;
	}

	/**
	 * Per-department counts and rates, paged through WOCountUtil.
	 */
	@Override
	public WOCountPageBean countByDeptSolveRate(WCMFilter _wcmFilter) throws Exception {
		WCMFilter wcmFilter = new WCMFilter();
		// Every rate is worked out within each DEPARTMENT group. A department with 3 of 4 rows at
		// STATUSID 19 gets finalSolvedRate "75". Each numerator is a subset of the same group, so
		// the values stay between 0 and 100.
		wcmFilter.setSelect("DEPARTMENT,COUNT(WORKORDERID) AS allNum, "
				+ "COUNT( CASE WHEN STATUSID NOT IN (19) THEN 0 END ) AS unsolvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) THEN 0 END ) AS solvedNum,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as finalSolvedRate,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) and ISONEPASS = 0 THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as oneSolvedRate,"
				+ "FORMAT(IFNULL((COUNT( CASE WHEN STATUSID IN (19) and ISDELAY = 0 THEN 0 END )/COUNT(WORKORDERID))*100,0),0) as onTimeSolvedRate,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN ISQUALIFIED = 1 THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as solvedQualityRate");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.setGroup("DEPARTMENT");
		wcmFilter.mergeWith(_wcmFilter);
		// The group count is taken after the caller's filter is merged.
		int totalCount = WOCountUtil.countTotalCount(wcmFilter.toSQL());
		return WOCountUtil.countPage(wcmFilter,totalCount);
	}

	// 以问题类型分类统计工单数量
	@Override
	public List<Map<String, Object>> countByProblemType(WCMFilter filter) throws Exception {
		// Gives one count for each QTYPE value from 1 to 14, fourteen columns in one aggregate
		// row. A QTYPE outside that range is counted in none of them.
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("count(CASE WHEN QTYPE = 1 THEN 0 END) SXLJ, "
				+ "count(CASE WHEN QTYPE = 2 THEN 0 END) TPSX, "
				+ "count(CASE WHEN QTYPE = 3 THEN 0 END) FJSZ, "
				+ "count(CASE WHEN QTYPE = 4 THEN 0 END) LJCS, "
				+ "count(CASE WHEN QTYPE = 5 THEN 0 END) GXBJX, "
				+ "count(CASE WHEN QTYPE = 6 THEN 0 END) DFBJS, "
				+ "count(CASE WHEN QTYPE = 7 THEN 0 END) FKBJS, "
				+ "count(CASE WHEN QTYPE = 8 THEN 0 END) YSQS, "
				+ "count(CASE WHEN QTYPE = 9 THEN 0 END) XXQQ, "
				+ "count(CASE WHEN QTYPE = 10 THEN 0 END) XXBZQ, "
				+ "count(CASE WHEN QTYPE = 11 THEN 0 END) XXBYY, "
				+ "count(CASE WHEN QTYPE = 12 THEN 0 END) NRBGF, "
				+ "count(CASE WHEN QTYPE = 13 THEN 0 END) MGXX, "
				+ "count(CASE WHEN QTYPE = 14 THEN 0 END) CBZ");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.mergeWith(filter);
		return WOCountUtil.countData(wcmFilter);
	}

	@Override
	public WOCountPageBean countByDeptProblemType(WCMFilter _wcmFilter) throws Exception {
		// Per-department version of countByProblemType, paged the same way as the other grouped
		// queries.
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("DEPARTMENT, "
				+ "count(CASE WHEN QTYPE = 1 THEN 0 END) SXLJ, "
				+ "count(CASE WHEN QTYPE = 2 THEN 0 END) TPSX, "
				+ "count(CASE WHEN QTYPE = 3 THEN 0 END) FJSZ, "
				+ "count(CASE WHEN QTYPE = 4 THEN 0 END) LJCS, "
				+ "count(CASE WHEN QTYPE = 5 THEN 0 END) GXBJX, "
				+ "count(CASE WHEN QTYPE = 6 THEN 0 END) DFBJS, "
				+ "count(CASE WHEN QTYPE = 7 THEN 0 END) FKBJS, "
				+ "count(CASE WHEN QTYPE = 8 THEN 0 END) YSQS, "
				+ "count(CASE WHEN QTYPE = 9 THEN 0 END) XXQQ, "
				+ "count(CASE WHEN QTYPE = 10 THEN 0 END) XXBZQ, "
				+ "count(CASE WHEN QTYPE = 11 THEN 0 END) XXBYY, "
				+ "count(CASE WHEN QTYPE = 12 THEN 0 END) NRBGF, "
				+ "count(CASE WHEN QTYPE = 13 THEN 0 END) MGXX, "
				+ "count(CASE WHEN QTYPE = 14 THEN 0 END) CBZ");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.setGroup("DEPARTMENT");
		wcmFilter.mergeWith(_wcmFilter);
		// The group count is taken after the caller's filter is merged.
		int totalCount = WOCountUtil.countTotalCount(wcmFilter.toSQL());
		return WOCountUtil.countPage(wcmFilter,totalCount);
	}

	//查询总条目使用率
	@Override
	public List<Map<String, Object>> queryByUseRate(WCMFilter _filter) throws Exception {
		// For each STYPE from 1 to 4 this gives three values: the row count, the count of those
		// with STATUSID other than 10, and that share as a percentage.
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("COUNT(CASE WHEN STYPE in (1) THEN 0 END) as onlineEntryNum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END) as onlineUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END)/COUNT(CASE WHEN STYPE in (1) THEN 0 END))*100,0),0) as onlineUseRate,"
				+ "COUNT(CASE WHEN STYPE in (2) THEN 0 END) as updateEntryNum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END) as updateUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END)/COUNT(CASE WHEN STYPE in (2) THEN 0 END))*100,0),0) as updateUseRate,"
				+ "COUNT(CASE WHEN STYPE in (3) THEN 0 END) as sensitiveEntryNum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END) as sensitiveUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END)/COUNT(CASE WHEN STYPE in (3) THEN 0 END))*100,0),0) as sensitiveUseRate,"
				+ "COUNT(CASE WHEN STYPE in (4) THEN 0 END) as personEntryNum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END) as personUseNum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END)/COUNT(CASE WHEN STYPE in (4) THEN 0 END))*100,0),0) as personUseRate,"
				+ "COUNT(WORKORDERID) as allEntryNum,"
				+ "COUNT(CASE WHEN STATUSID not in (10) THEN 0 END) as allUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as allUseRate ,"
				+ "COUNT(CASE WHEN STATUSID  in (21) THEN 0 END) as allBackNum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID in (21) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as allBackRate");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.mergeWith(_filter);
		return WOCountUtil.countData(wcmFilter);
	}

	//按部门条目使用率
	@Override
	public WOCountPageBean queryByDeptUseRate(WCMFilter _filter) throws Exception {
		// Per-department version of queryByUseRate. Each department gets its own entry counts, use
		// counts and rates.
		WCMFilter wcmFilter = new WCMFilter();
		wcmFilter.setSelect("DEPARTMENT,"
				+ "COUNT(CASE WHEN STYPE in (1) THEN 0 END) as onlineEntryNum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END) as onlineUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END)/COUNT(CASE WHEN STYPE in (1) THEN 0 END))*100,0),0) as onlineUseRate,"
				+ "COUNT(CASE WHEN STYPE in (2) THEN 0 END) as updateEntryNum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END) as updateUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END)/COUNT(CASE WHEN STYPE in (2) THEN 0 END))*100,0),0) as updateUseRate,"
				+ "COUNT(CASE WHEN STYPE in (3) THEN 0 END) as sensitiveEntryNum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END) as sensitiveUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END)/COUNT(CASE WHEN STYPE in (3) THEN 0 END))*100,0),0) as sensitiveUseRate,"
				+ "COUNT(CASE WHEN STYPE in (4) THEN 0 END) as personEntryNum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END) as personUseNum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END)/COUNT(CASE WHEN STYPE in (4) THEN 0 END))*100,0),0) as personUseRate,"
				+ "COUNT(WORKORDERID) as allEntryNum,"
				+ "COUNT(CASE WHEN STATUSID not in (10) THEN 0 END) as allUseNum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as allUseRate ,"
				+ "COUNT(CASE WHEN STATUSID  in (21) THEN 0 END) as allBackNum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID in (21) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as allBackRate");
		wcmFilter.setFrom("WCMWORKORDER");
		wcmFilter.setWhere("ISREMOVE = 0");
		wcmFilter.setGroup("DEPARTMENT");
		wcmFilter.mergeWith(_filter);
		// The group count comes from the SQL of the filter as merged at this point.
		int totalCount = WOCountUtil.countTotalCount(wcmFilter.toSQL());
		wcmFilter.mergeWith(_filter);
		return WOCountUtil.countPage(wcmFilter,totalCount);
	}

	// 按部门使用条目
	@Override
	public void exportByDeptUseRate(String deptNames, ServletOutputStream outputStream) throws Exception {
		// Exports the per-department use-rate figures, with the same department selection, binding
		// and cleanup as exportByDeptSolve.
		ResultSet rsData = null;
		PreparedStatement oPreStmt = null;
		Connection oConn = null;
		// These lower-case aliases are the column labels ExcelUtil.exportByDeptUseRate receives.
		// The select matches queryByDeptUseRate's apart from the alias names.
		String _sql = "SELECT DEPARTMENT,COUNT(CASE WHEN STYPE in (1) THEN 0 END) as onlineentrynum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END) as onlineusenum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (1) THEN 0 END)/COUNT(CASE WHEN STYPE in (1) THEN 0 END))*100,0),0) as onlineuserate,"
				+ "COUNT(CASE WHEN STYPE in (2) THEN 0 END) as updateentrynum ,"
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END) as updateusenum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (2) THEN 0 END)/COUNT(CASE WHEN STYPE in (2) THEN 0 END))*100,0),0) as updateuserate,"
				+ "COUNT(CASE WHEN STYPE in (3) THEN 0 END) as sensitiveentrynum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END) as sensitiveusenum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (3) THEN 0 END)/COUNT(CASE WHEN STYPE in (3) THEN 0 END))*100,0),0) as sensitiveuserate,"
				+ "COUNT(CASE WHEN STYPE in (4) THEN 0 END) as personentrynum , "
				+ "COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END) as personusenum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) and STYPE in (4) THEN 0 END)/COUNT(CASE WHEN STYPE in (4) THEN 0 END))*100,0),0) as personuserate,"
				+ "COUNT(WORKORDERID) as allentrydnum,"
				+ "COUNT(CASE WHEN STATUSID not in (10) THEN 0 END) as allusenum ,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID not in (10) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as alluserate ,"
				+ "COUNT(CASE WHEN STATUSID  in (21) THEN 0 END) as allbacknum,"
				+ "FORMAT(IFNULL((COUNT(CASE WHEN STATUSID in (21) THEN 0 END)/COUNT(WORKORDERID))*100,0),0) as allbackrate "
				+ "FROM wcmworkorder  " + "WHERE  ISREMOVE = 0 ";
		//导出勾选的部门数据
		String[] names = new String[0];
		if (StringUtils.isNotBlank(deptNames)) {
			String namesSql = "";
			// A name that contains a comma cannot be given, because the whole string is split on
			// ",".
			names = CMyString.split(deptNames,",");
			for (int i = 0; i < names.length; i++) {
				namesSql += "?,";
			}
			namesSql = namesSql.substring(0, namesSql.length()-1);
			_sql += "AND DEPARTMENT in(" +namesSql + ")";
		}
		_sql+="group by DEPARTMENT";
		try {
			DBManager dbMgr = DBManager.getDBManager();
			oConn = dbMgr.getConnection();
			oPreStmt = oConn .prepareStatement(_sql);
			for (int i = 0; i < names.length; i++) {
				oPreStmt.setString(i + 1, names[i]);
			}
			rsData = oPreStmt.executeQuery();
			ExcelUtil.exportByDeptUseRate(rsData,outputStream);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
	}

	// 按部门处理效率导出
	@Override
	public void exportByDeptSolveRate(String deptNames, ServletOutputStream outputStream) throws Exception {
		// Exports per-department efficiency counts, filtered and closed like the other export
		// methods.
		ResultSet rsData = null;
		PreparedStatement oPreStmt = null;
		Connection oConn = null;

		// Unlike countByTotalSolveRate, notOntimeSolvedNum, IsQualified and unQualified here have
		// no STATUSID test. A row with ISDELAY 1 counts as late whatever its status. No
		// percentages are worked out here, only raw counts.
		String _sql = "SELECT DEPARTMENT,COUNT(WORKORDERID) AS allNum, "
				+ "COUNT( CASE WHEN STATUSID NOT IN (19) THEN 0 END ) AS unsolvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) THEN 0 END ) AS solvedNum,"
				+ "COUNT( CASE WHEN STATUSID IN (19) and ISDELAY = 0 THEN 0 END ) AS ontimeSolvedNum,"
				+ "COUNT( CASE WHEN ISDELAY = 1 THEN 0 END ) AS notOntimeSolvedNum,"
				+ "COUNT( CASE WHEN ISQUALIFIED = 1 THEN 0 END ) IsQualified,"
				+ "COUNT( CASE WHEN ISQUALIFIED = 0 THEN 0 END )AS unQualified,"
				+ "COUNT( CASE WHEN STATUSID = 19 and ISONEPASS = 0 THEN 0 END )AS onceSolveNum "
				+ "FROM wcmworkorder WHERE  ISREMOVE = 0 ";
		//导出勾选的部门数据
		String[] names = new String[0];
		if (StringUtils.isNotBlank(deptNames)) {
			String namesSql = "";
			names = CMyString.split(deptNames,",");
			for (int i = 0; i < names.length; i++) {
				namesSql += "?,";
			}
			namesSql = namesSql.substring(0, namesSql.length()-1);
			// For a single name "A", this appends "AND DEPARTMENT in(?)".
			_sql += "AND DEPARTMENT in(" +namesSql + ")";
		}
		_sql+="group by DEPARTMENT";
		try {
			DBManager dbMgr = DBManager.getDBManager();
			oConn = dbMgr.getConnection();
			oPreStmt = oConn .prepareStatement(_sql);
			for (int i = 0; i < names.length; i++) {
				oPreStmt.setString(i + 1, names[i]);
			}
			rsData = oPreStmt.executeQuery();
			// ExcelUtil.exportByDeptSolveRate gets the open result set and must finish reading it
			// before the method returns.
			ExcelUtil.exportByDeptSolveRate(rsData,outputStream);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
	}
	//按部门问题类型导出
	@Override
	public void exportByDeptProblemType(String deptNames, ServletOutputStream outputStream) throws Exception {
		// Exports per-department QTYPE counts, with the same department filter and cleanup as the
		// other export methods.
		ResultSet rsData = null;
		PreparedStatement oPreStmt = null;
		Connection oConn = null;
		// The QTYPE tests 1 to 14 match countByDeptProblemType, but the aliases differ. These
		// labels are what ExcelUtil.exportByDeptProblemType receives.
		String _sql = "SELECT DEPARTMENT, "
				+ "count(CASE WHEN QTYPE = 1 THEN 0 END) urlinvalidnum, "
				+ "count(CASE WHEN QTYPE = 2 THEN 0 END) picinvalidnum, "
				+ "count(CASE WHEN QTYPE = 3 THEN 0 END) fileinvalidnum, "
				+ "count(CASE WHEN QTYPE = 4 THEN 0 END) urltimeoutnum, "
				+ "count(CASE WHEN QTYPE = 5 THEN 0 END) updatenotimenum, "
				+ "count(CASE WHEN QTYPE = 6 THEN 0 END) replynotintimenum, "
				+ "count(CASE WHEN QTYPE = 7 THEN 0 END) feedbacknotintimenum, "
				+ "count(CASE WHEN QTYPE = 8 THEN 0 END) lackofelementsnum, "
				+ "count(CASE WHEN QTYPE = 9 THEN 0 END) lackofinformation, "
				+ "count(CASE WHEN QTYPE = 10 THEN 0 END) Informationnotexactnum, "
				+ "count(CASE WHEN QTYPE = 11 THEN 0 END) Informatiouneasyuse , "
				+ "count(CASE WHEN QTYPE = 12 THEN 0 END) contentnotnorm, "
				+ "count(CASE WHEN QTYPE = 13 THEN 0 END) sensitiveinformation, "
				+ "count(CASE WHEN QTYPE = 14 THEN 0 END) wrongcharacter "
				+ "FROM wcmworkorder  " + "WHERE  ISREMOVE = 0  ";
		//导出勾选的部门数据
		String[] names = new String[0];
		if (StringUtils.isNotBlank(deptNames)) {
			String namesSql = "";
			names = CMyString.split(deptNames,",");
			for (int i = 0; i < names.length; i++) {
				namesSql += "?,";
			}
			namesSql = namesSql.substring(0, namesSql.length()-1);
			// The placeholders are bound below in the same order as the names appear in deptNames.
			_sql += "AND DEPARTMENT in(" +namesSql + ")";
		}
		_sql+="group by DEPARTMENT";
		try {
			DBManager dbMgr = DBManager.getDBManager();
			oConn = dbMgr.getConnection();
			oPreStmt = oConn .prepareStatement(_sql);
			for (int i = 0; i < names.length; i++) {
				oPreStmt.setString(i + 1, names[i]);
			}
			rsData = oPreStmt.executeQuery();
			// The result set is handed over while still open and is closed in the finally block
			// once the workbook has been written.
			ExcelUtil.exportByDeptProblemType(rsData,outputStream);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			if (rsData != null) {
				rsData.close();
			}
			if (oPreStmt != null) {
				oPreStmt.close();
			}
			if (oConn != null) {
				oConn.close();
			}
		}
	}

}
