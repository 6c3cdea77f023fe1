package com.calbedor.components.stat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.DBType;

/**
 * 统计分析工具：在一个时间段内执行统计SQL（每条SQL的第一列为统计值，其余列为统计维），
 * 由统计数据访问器（缺省为DefaultStatHandler）汇集成IStatResult。<br>
 * SQL中的时间段可写成变量${STARTTIME}、${ENDTIME}，或写成参数"?"（依次取开始时间、结束时间）。
 */
public class StatAnalysisTool {

	private static final Logger s_logger = Logger.getLogger(StatAnalysisTool.class);

	private String[] m_arSQL = null;

	private IStatHandler m_oStatHandler = null;

	public StatAnalysisTool(String[] _arSQL) {
		this(_arSQL, new DefaultStatHandler());
	}

	public StatAnalysisTool(String[] _arSQL, IStatHandler _oStatHandler) {
		this.m_arSQL = _arSQL;
		this.m_oStatHandler = _oStatHandler;
	}

	/**
	 * 统计[_dtStart, _dtEnd)时间段内的数据
	 * 
	 * @return 统计结果，没有统计SQL时为null
	 */
	public IStatResult stat(CMyDateTime _dtStart, CMyDateTime _dtEnd) throws WCMException {
		// Returns before initState, so the handler's state is left untouched.
		if (m_arSQL == null || m_arSQL.length == 0)
			return null;
		// Clears the state of a previous call so its results are not carried over.
		m_oStatHandler.initState();
		DBManager dbMgr = DBManager.getDBManager();
		DBType dbType = dbMgr.getDBType();
		HashMap mVariables = new HashMap();
		// ${STARTTIME} and ${ENDTIME} become date literals in the database's own syntax.
		mVariables.put("STARTTIME", dbType.sqlDate(_dtStart.toString()));
		mVariables.put("ENDTIME", dbType.sqlDate(_dtEnd.toString()));
		for (int i = 0; i < m_arSQL.length; i++) {
			String sSQL = CMyString.parsePageVariables(m_arSQL[i], mVariables);
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				conn = dbMgr.getConnection();
				ps = conn.prepareStatement(sSQL);
				// Parameters alternate start and end: four "?" get start, end, start, end.
				int nParams = ps.getParameterMetaData().getParameterCount();
				for (int j = 1; j <= nParams; j++) {
					CMyDateTime dtValue = (j % 2 == 1) ? _dtStart : _dtEnd;
					ps.setTimestamp(j, new Timestamp(dtValue.getTimeInMillis()));
				}
				rs = ps.executeQuery();
				// The SQL number passed to the handler counts from 1.
				m_oStatHandler.visitStart(rs, i + 1);
				int nRowCount = 0;
				while (rs.next()) {
					m_oStatHandler.visitStatItem(rs, i + 1);
					nRowCount++;
				}
				m_oStatHandler.visitEnd(nRowCount);
			} catch (SQLException e) {
				// Only SQL errors are wrapped, with the SQL text; handler exceptions pass through,
				// and results of earlier SQL stay in the handler.
				throw new WCMException(I18NMessage.get(StatAnalysisTool.class, "StatAnalysisTool.label1", "统计数据查询失败：SQL=") + sSQL, e);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						s_logger.debug(e);
					}
				}
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						s_logger.debug(e);
					}
				}
				// The connection goes back to the DBManager even when the query or the handler
				// fails.
				if (conn != null)
					dbMgr.freeConnection(conn);
			}
		}
		return m_oStatHandler.getResult();
	}
}
