/*
 * Loads collections of result-set records from the WCMRESULTSET table, keyed by WCMRESULTSETID and
 * holding CMyResultSet elements. Filter-based loading is passed to the parent's open after the
 * where clause is narrowed to rows with SelfId = 1. openAndPrepare runs caller SQL as a prepared
 * statement, binds values by position through setParameters, and appends each loaded element's key
 * to the id list. Since ensurePageLoaded reports every page as loaded, a finished load is treated
 * as complete.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.database.CDBText;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * ResultSet信息的集合
 */
public class CMyResultSets extends CMyResultObjs{

	public CMyResultSets(){}
	public CMyResultSets(int _initCapacity, int _incCapacity){ super(_initCapacity, _incCapacity);}
	
	@Override
	protected String getDbTableName() {
		return "WCMRESULTSET";
	}

	@Override
	public String getIdFieldName() {
		return "WCMRESULTSETID";
	}

	@Override
	public Class getElementClass() {
		return CMyResultSet.class;
	}
	@Override
	public BaseObjs newInstance() throws Exception {
		return new CMyResultSets();
	}
	/**
	 * Always returns true, so no page is fetched lazily after a load.
	 */
	@Override
	protected boolean ensurePageLoaded(int _pageIndex){
		return true;
	}
	/**
	 * Mutates the caller's filter in place. The existing condition is parenthesised so an OR
	 * inside it cannot bypass the SelfId restriction: "A=1 or B=2" becomes "WCMRESULTSET.SelfId =
	 * 1 and (A=1 or B=2)". A null or blank where becomes just the SelfId condition.
	 */
	public synchronized void open(WCMFilter _filter) throws WCMException {	
		String sWhere = getDbTableName() + ".SelfId = 1";
		String sFilterWhere = _filter.getWhere();
		if (sFilterWhere == null || sFilterWhere.trim().length() == 0)
			_filter.setWhere(sWhere);
		else
			_filter.setWhere(sWhere + " and (" + sFilterWhere + ")");
		super.open(_filter);
	}

public synchronized void openAndPrepare(
		String _strSQL,
		String _sIdName,
		List _oSearchValues) throws WCMException {
		// With no values to bind, the plain SQL path of open is used instead of a prepared
		// statement.
		if(_oSearchValues == null){
			open(_strSQL, _sIdName);
			return;
		}
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		ResultSetMetaData rsmdData = null;
		String		strSQL = _strSQL;
		try {
			// 2 为编辑模式
			if (currMode == 2)
				throw new WCMException("编辑模式下不允许刷新集合！" + this.getClass().getName());
			clear();
			final String sIdFieldName = _sIdName.toUpperCase();
			oConn = DBManager.getDBManager().getConnection();
			oStmt = oConn.prepareStatement(strSQL);
			// A positive maxSize caps both the rows returned and the fetch size; zero or less
			// leaves the driver defaults.
			if (maxSize > 0) {
				oStmt.setMaxRows(maxSize);
				oStmt.setFetchSize(maxSize);
			}
			setParameters(oStmt,_oSearchValues);
			rsData = oStmt.executeQuery();
			BaseObj obj = null;
			while (rsData.next()) {
				// Metadata is read once, on the first row, and reused for every later row; an
				// empty result never reads it.
				if(rsmdData == null){
					rsmdData = rsData.getMetaData();
				}
				obj = loadAObjFromRs(rsData, rsmdData, sIdFieldName, 0);
				vIdList.addElement(obj.getKey());
			}
			rsData.close();
			// The cursor starts on the first element, or is set to -2 when the query returned
			// nothing.
			currIndex = size() > 0 ? 0 : -2;
		} catch (SQLException ex) {
			throw new WCMException("刷新集合数据时失败（" + this.getClass().getName()
					+ ".refresh)：SQL=" + strSQL, ex);
		} catch (Exception ex) {
			throw new WCMException("刷新集合数据时失败（" + this.getClass().getName()
					+ ".refresh)：SQL=" + strSQL, ex);
		} finally {
			// Runs on success and failure alike; a close error is only printed, and the connection
			// goes back to DBManager rather than being closed.
			if (oStmt != null) {
				try {
					oStmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oConn != null) {
				DBManager.getDBManager().freeConnection(oConn);
			}
		}
	}

	/**
	 * 填写查询参数 --方便本类使用PreparedStatement语句
	 * @throws WCMException 
	 *
	 */
	private void setParameters(PreparedStatement _oPreStmt, List _searchValues) throws WCMException {
		if (_oPreStmt == null || _searchValues == null)
			return;
		List listSearchValues = _searchValues;
		if (listSearchValues == null) {
			return;
		}
		try {
			int nSize = listSearchValues.size();
			// List index i binds to placeholder i + 1; a null entry is skipped, so that
			// placeholder gets no value here.
			for (int i = 0; i < nSize; i++) {
				Object value = listSearchValues.get(i);
				if (value == null) {
					continue;
				}
				if (value instanceof Long) {
					_oPreStmt.setLong(i + 1, ((Long) value).longValue());
				} else if (value instanceof Double) {
					_oPreStmt.setDouble(i + 1, ((Double) value)
							.doubleValue());
				} else if (value instanceof Integer) {
					_oPreStmt.setInt(i + 1, ((Integer) value).intValue());
				} else if (value instanceof String) {
					_oPreStmt.setString(i + 1, (String) value);
				} else if (value instanceof CMyDateTime) {
					_oPreStmt.setTimestamp(i + 1, ((CMyDateTime) value)
							.toTimestamp());
				} else if (value instanceof CDBText) {
					_oPreStmt.setString(i + 1, ((CDBText) value).getText());
				} else {
					throw new WCMException(1103,"未知的对象"
							+ (i + 1) + "属性类型：(" + this.getClass().getName()
							+ ".setParameters)");
				}
			}
		} catch (SQLException ex) {
			throw new WCMException(40,
					"查询数据库，填写PreparedStatement参数时出错（"
							+ this.getClass().getName() + ".setParameters" + "）", ex);
		} catch (Exception ex) {
			throw new WCMException(0,
					"查询数据库，填写PreparedStatement参数时出错（"
							+ this.getClass().getName() + ".setParameters" + "）", ex);
		}
	}
}
