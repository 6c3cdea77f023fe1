package com.calbedor.gov.operationcenter.workOrder.util;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrder;
import com.calbedor.gov.operationcenter.workOrder.persistent.WorkOrders;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.webframework.context.MethodContext;

/**
 * 工单及工单统计的 Excel（.xls）导出：每个导出写一个工作表，第一行为表头，其后每行一条数据
 */
public class ExcelUtil {
	private static Logger logger = Logger.getLogger(ExcelUtil.class);

	/** 导出选中的工单 */
	public static void exportWorkOrderExcel(WorkOrders _orders, ServletOutputStream _out) throws Exception {
		String[] headers = { "工单编号", "部门", "站点", "栏目", "问题类型", "问题分类", "问题数量", "链接", "问题描述", "创建时间" };
		List<String[]> rows = new ArrayList<String[]>();
		// A null collection gives a header-only sheet, and null entries are skipped.
		for (int i = 0; _orders != null && i < _orders.size(); i++) {
			WorkOrder wo = (WorkOrder) _orders.getAt(i);
			if (wo == null) {
				continue;
			}
			CMyDateTime dtCr = wo.getCrTime();
			rows.add(new String[] { wo.getOrderNO(), wo.getDepartment(), wo.getSiteName(), wo.getChannelName(),
					wo.getQtype(), wo.getStype(), String.valueOf(wo.getQuestionNum()), wo.getLinkUrl(),
					wo.getDescription(), dtCr == null ? "" : dtCr.toString() });
		}
		write("工单", headers, rows, _out);
	}

	/** 导出各部门工单数（questiondeptname, questionnum） */
	public static void exportDeptNumExcel(List<Map<String, Object>> _list, ServletOutputStream _out) throws WCMException {
		List<String[]> rows = new ArrayList<String[]>();
		// _list must not be null; null values become empty cells.
		for (Map<String, Object> map : _list) {
			rows.add(new String[] { str(map.get("questiondeptname")), str(map.get("questionnum")) });
		}
		try {
			write("各部门工单数", new String[] { "部门", "工单数" }, rows, _out);
		} catch (Exception e) {
			throw new WCMException("导出各部门工单数失败！", e);
		}
	}

	/**
	 * 导出自评报告列表：methodContext 的 selfAssessmentChids（逗号分隔的栏目ID）下的稿件
	 */
	public static void exportSelfAssessmentExcel(MethodContext _methodContext, User _loginUser,
			ServletOutputStream _out) throws Exception {
		String sChnlIds = _methodContext.getValue("selfAssessmentChids");
		List<Object> params = new ArrayList<Object>();
		StringBuilder sbIn = new StringBuilder();
		if (sChnlIds != null) {
			for (String sId : sChnlIds.split(",")) {
				// Only trimmed, all-digit pieces are used; blanks and other text are dropped.
				// Integer.valueOf throws NumberFormatException for digit runs beyond the int
				// range.
				if (sId.trim().matches("\\d+")) {
					// Placeholders and parameters grow together, so each "?" has exactly one bound
					// value. For "12, x,7" the clause is "?,?" with 12 and 7.
					sbIn.append(sbIn.length() == 0 ? "?" : ",?");
					params.add(Integer.valueOf(sId.trim()));
				}
			}
		}
		List<String[]> rows = new ArrayList<String[]>();
		// With no usable ID, no query runs and the sheet holds only the header row.
		if (sbIn.length() > 0) {
			String sSql = "SELECT DOCTITLE,CRUSER,CRTIME FROM WCMDOCUMENT WHERE DOCCHANNEL IN (" + sbIn
					+ ") AND DOCSTATUS>0 ORDER BY CRTIME DESC";
			DBManager dbManager = DBManager.getDBManager();
			Connection oConn = dbManager.getConnection();
			try {
				PreparedStatement oStmt = oConn.prepareStatement(sSql);
				try {
					DBManager.setParameters(oStmt, params);
					ResultSet rs = oStmt.executeQuery();
					while (rs.next()) {
						rows.add(new String[] { rs.getString(1), rs.getString(2), str(rs.getTimestamp(3)) });
					}
					rs.close();
				} finally {
					oStmt.close();
				}
			} finally {
				// The connection goes back in finally, even when the query fails.
				dbManager.freeConnection(oConn);
			}
		}
		write("自评报告", new String[] { "标题", "创建人", "创建时间" }, rows, _out);
	}

	public static void exportByDeptSolve(ResultSet _rs, OutputStream _out) throws Exception {
		write("部门解决情况", _rs, _out);
	}

	public static void exportTypeByDept(ResultSet _rs, OutputStream _out) throws Exception {
		write("部门问题类型", _rs, _out);
	}

	public static void exportByDeptUseRate(ResultSet _rs, OutputStream _out) throws Exception {
		write("部门采用率", _rs, _out);
	}

	public static void exportByDeptSolveRate(ResultSet _rs, OutputStream _out) throws Exception {
		write("部门解决率", _rs, _out);
	}

	public static void exportByDeptProblemType(ResultSet _rs, OutputStream _out) throws Exception {
		write("部门问题分类", _rs, _out);
	}

	/** 结果集的全部行，表头为列名 */
	private static void write(String _sSheet, ResultSet _rs, OutputStream _out) throws Exception {
		ResultSetMetaData meta = _rs.getMetaData();
		int nCount = meta.getColumnCount();
		String[] headers = new String[nCount];
		for (int i = 0; i < nCount; i++) {
			// JDBC columns are 1-based. The label rather than the name is used, so SQL aliases
			// become the headers.
			headers[i] = meta.getColumnLabel(i + 1);
		}
		List<String[]> rows = new ArrayList<String[]>();
		// Reads the result set to its end; closing it is left to the caller.
		while (_rs.next()) {
			String[] row = new String[nCount];
			for (int i = 0; i < nCount; i++) {
				row[i] = str(_rs.getObject(i + 1));
			}
			rows.add(row);
		}
		write(_sSheet, headers, rows, _out);
	}

	private static void write(String _sSheet, String[] _headers, List<String[]> _rows, OutputStream _out)
			throws Exception {
		// Each call builds a whole workbook on the stream with one sheet at index 0. The header
		// goes in row 0, data row r goes in row r+1, and null cells are written as empty text.
		WritableWorkbook book = Workbook.createWorkbook(_out);
		WritableSheet sheet = book.createSheet(_sSheet, 0);
		for (int i = 0; i < _headers.length; i++) {
			sheet.addCell(new Label(i, 0, _headers[i]));
		}
		for (int r = 0; r < _rows.size(); r++) {
			String[] row = _rows.get(r);
			for (int c = 0; c < row.length; c++) {
				sheet.addCell(new Label(c, r + 1, row[c] == null ? "" : row[c]));
			}
		}
		book.write();
		book.close();
		if (logger.isDebugEnabled()) {
			logger.debug("excel [" + _sSheet + "] rows: " + _rows.size());
		}
	}

	private static String str(Object _obj) {
		return _obj == null ? "" : _obj.toString();
	}
}
