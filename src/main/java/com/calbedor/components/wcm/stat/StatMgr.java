/*
 * Manages statistics views. It builds SQL from a view's stored SELECT, FROM, WHERE, GROUP BY and
 * ORDER BY parts, puts real date literals in place of the start and end time tags, and reads the
 * rows through CMyResultSets. Views of type 1 (template views) are generated one day at a time.
 * Each day's rows from the view, or from its embedded views, are merged by top field value and
 * appended to a per-view result table. Each appended row gets a RECID that continues the table's
 * maximum and a STATTIME set to noon of that day. Saving a view persists it and its field maps,
 * and creates or drops and recreates the result table when its structure changes. Deleting a view
 * cascades through its field maps, result table, embedded views and relations. The only instance
 * state is the cached original start time.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.CMyResultSet;
import com.calbedor.infra.persistent.CMyResultSets;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Reports;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StatMgr {

	public static final String StatMgrName = "StatMgr";

	/**
	 * Running record number column of every result table; getMaxRecId reads its maximum and
	 * insertResultIntoDb numbers new rows after it.
	 */
	private static final String DEF_TEMPDB_ID = "RECID";

	/**
	 * Every inserted row stores noon of the day it covers here, so deleteDataOfLast can match a
	 * whole day by equality.
	 */
	private static final String DEF_STATTIME_FIELD = "STATTIME";

	/**
	 * A FROM item written as [name] is replaced by the named view's subquery; parseColumn drops
	 * the first and last character, so the item must be exactly the bracketed name.
	 */
	private static final String START_QUOTE = "[";// 起始引号

	private static final String END_QUOTE = "]";// 结束引号

	/**
	 * parseDateTime replaces these two tags with DB-specific date literals, so view clauses can
	 * filter on the statistics window.
	 */
	private static final String TAG_START_TIME = "$STAT_STARTTIME$";// 开始时间标签

	private static final String TAG_END_TIME = "$STAT_ENDTIME$";// 截止时间标签

	// 数据库类型对应的数字类型
	private static final String[] DB_NUMBER_TYPE = { "NUMBER", "INT", "BIGINT",
			"int", "BIGINT",
			"BIGINT", "BIGINT", };

	// 数据库类型对应的字符串类型
	private static final String[] DB_STRING_TYPE = { "VARCHAR2", "nvarchar",
			"VARCHAR",
			"nvarchar", "VARCHAR",
			"VARCHAR", "nvarchar", };

	// 数据库类型对应的日期时间类型
	private static final String[] DB_DATETIME_TYPE = { "DATE", "DATETIME",
			"TIMESTAMP",
			"datetime", "TIMESTAMP",
			"TIMESTAMP", "DATETIME", };

	// 默认的起始时间
	private final static String ORIGINAL_STARTTIME = "2002-01-01 00:00:00";

	private static Logger s_logger = Logger.getLogger(StatMgr.class);

	/**
	 * Filled by getOriginalStart; stays null if reading the configuration throws, in which case
	 * the next call tries again.
	 */
	private String m_sOriginalStartTime = null;

	/**
	 * 获取任意SQL语句的查询结果
	 * 
	 * @param sSQL
	 *            sql语句，建议使用SQL的别名作为字段名，否则可能会出错
	 * @param sKeyField
	 *            主键的字段名
	 * @return 结果集
	 * @throws WCMException
	 *             获取结果集数据时出错
	 */
	public CMyResultSets getStatResult(String sSQL, String sKeyField)
			throws WCMException {
		// Blank SQL or a blank key field yields an empty, never-opened set rather than an
		// exception; the key field names the column the result set is keyed by.
		CMyResultSets resultSet = new CMyResultSets();
		if (emptyString(sSQL) || emptyString(sKeyField))
			return resultSet;
		resultSet.open(sSQL, sKeyField);
		return resultSet;
	}

	/**
	 * 通过模板实时系统统计视图统计数据
	 * 
	 * @param nViewId
	 *            欲获得其数据的系统统计视图id
	 * @param begin
	 *            开始时间,起始时间
	 * @param end
	 *            截止时间
	 * @param sWhere
	 *            实时统计时，除了应用SQL语句中WHERE子句外其它的WHERE子句，可以忽略
	 * @param sOrderBy
	 *            替代SQL语句中ORDER BY子句，可以忽略
	 * @return 结果记录集
	 * @throws WCMException
	 *             获取系统统计数据时出错
	 */
	public CMyResultSets getStatResult(int nViewId, CMyDateTime begin,
			CMyDateTime end, String sWhere, String sOrderBy)
			throws WCMException {
		// Only template views pass; a non-blank sOrderBy replaces the view's ORDER BY, sWhere is
		// ANDed onto the view's WHERE, and rows are keyed by the view's top field name.
		StatView view = StatView.findById(nViewId);
		assertViewFound(nViewId, view);
		if (!isTemplateView(view))// 不是模板的统计视图
			throw new WCMException(10, I18NMessage.get(StatMgr.class, "StatMgr.label1","该统计视图不是一个模板视图(当前类型为:")
					+ view.getViewType() + I18NMessage.get(StatMgr.class, "StatMgr.label2","),无法继续获得统计结果!"));
		String sSQL = getStatSql(view, begin, end, sWhere, sOrderBy);
		CMyResultSets resultSets = new CMyResultSets();
		resultSets.open(sSQL, getResultId(view));
		return resultSets;
	}

	/**
	 * Shared guard for the public lookups by id; throws with code 200006 when findById found
	 * nothing.
	 */
	private void assertViewFound(int nViewId, StatView view)
			throws WCMException {
		if (view == null) {
			throw new WCMException(200006,I18NMessage.get(StatMgr.class, "StatMgr.label57","没有找到[id=") + nViewId
					+ I18NMessage.get(StatMgr.class, "StatMgr.label58","]的统计实视图!"));
		}
	}

	/**
	 * 获得统计视图的字段列表数据
	 * 
	 * @param nViewId
	 *            欲获得其字段映象信息的系统统计视图id
	 * @return 字段映象表。获得该视图的全部字段集合
	 * @throws WCMException
	 */
	public StatFieldMaps getViewFields(int nViewId) throws WCMException {
		// Fields come back top field first, then by FIELDPOS.
		StatView view = StatView.findById(nViewId);
		assertViewFound(nViewId, view);
		return getViewFields(view);
	}

	/**
	 * 按今天之前最近一次统计结果的截止时间,产生今日的统计(如果无统计结果则从指定的起始时间始到今天为止)
	 */
	public void generateTodayStat(int nViewId) throws WCMException {
		// 获得视图
		StatView view = StatView.findById(nViewId);
		// Views that are not templates are skipped silently instead of raising an error.
		assertViewFound(nViewId, view);
		if (!this.isTemplateView(view))
			return;// 不能对非模板视图完成统计
		// 首先获取是否有数据，如果有就获得最大的ID和最后的统计时间
		String sSQL = "SELECT MAX(" + DEF_TEMPDB_ID + ") AS ID, MAX("
				+ DEF_STATTIME_FIELD + ") AS LAST FROM "
				+ view.getResultTable();
		// On an empty table the aggregate still returns one row whose LAST is null, so the resume
		// check below relies on lst, not only on rs.isEmpty().
		CMyResultSets rs = new CMyResultSets();
		rs.open(sSQL, "ID");// 执行SQL
		CMyDateTime lst = getLastStatTime(rs);
		// 确定时间段
		CMyDateTime now = CMyDateTime.now();
		// Clones keep start and end independent; generatePeriodStat later moves both to the edges
		// of their days.
		CMyDateTime start = (CMyDateTime) now.clone(); // 起始日期
		CMyDateTime end = (CMyDateTime) now.clone(); // 截止日期
		try {
			// Resuming: the last generated day is deleted and then regenerated in full, starting
			// from that day. Its earlier rows may have been computed before the day ended, and
			// this step keeps a second set of rows for it from being added. deleteDataOfLast also
			// moves lst to noon, which generatePeriodStat then resets to 00:00:00.
			if (!rs.isEmpty() && lst != null) {// 有统计结果的数据,则需要按最新的截止时间进行统计
				deleteDataOfLast(view, lst);// 删除最新统计被截止时间当天的数据
				start = lst;
			} else {// 第一次统计
				// With no earlier results, generation starts at the configured or built-in
				// original start.
				start.setDateTimeWithString(getOriginalStart()); // 从最初的起始时间开始计算
			}
		} catch (CMyException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label3","获取统计的时间段出错,统计异常中止!"), e);
		}
		// Every day from start to today is generated; end is stretched to 23:59:59 inside
		// generatePeriodStat.
		this.generatePeriodStat(view, start, end);
	}

	 /**
	 * 获得最初统计的起始时间
	 * 
	 * @return 最初的起始时间
	 */
	private String getOriginalStart() {
		// A configured STAT_ORIGINAL_STARTDATE is treated as a date only, and " 00:00:01" is
		// appended to it; without that setting the built-in default is used. If any Throwable
		// occurs, the cache stays null and this call returns null.
		if (m_sOriginalStartTime == null) {
			 try {
			 ConfigServer config = ConfigServer.getServer();
			 String sLastTime = config.getSysConfigValue("STAT_ORIGINAL_STARTDATE", null);
			 String sTime;
			 if (sLastTime == null)
			 sTime = ORIGINAL_STARTTIME;
			 else
			 sTime = sLastTime + " 00:00:01";
			 m_sOriginalStartTime = sTime;
			 } catch (Throwable t) {
			 // ignore this exception
			 }
		}
		return m_sOriginalStartTime;
	}
	
	/**
	 * 删除截止日期"今天"的数据(注:无论是否为上一次出现的截止日期，都可以被删除，本方法在每次生成增量统计结果前使用)
	 * 
	 * @param view
	 *            视图
	 * @param lst
	 *            截止日期时间
	 * @throws WCMException
	 */
	private void deleteDataOfLast(StatView view, CMyDateTime lst)
			throws WCMException {
		// Removes only the rows stamped with the given day's noon STATTIME; the parameter is bound
		// through a PreparedStatement.
		StringBuffer sSQL = new StringBuffer(64);
		sSQL.append("delete from ");
		sSQL.append(view.getResultTable());
		sSQL.append(" where ").append(DEF_STATTIME_FIELD);
		sSQL.append("=?");
		DBManager db = DBManager.getDBManager();
		Connection cnn = null;
		PreparedStatement stm = null;
		try {
			cnn = db.getConnection();
			stm = cnn.prepareStatement(sSQL.toString());
			// Mutates the caller's object to noon because generateOneStatSets stamps every row at
			// 12:00:00; any other time would match no rows.
			lst.setTimeWithString("12:00:00", 0);
			stm.setTimestamp(1, lst.toTimestamp());
			stm.executeUpdate();
		} catch (Exception e) {
			throw new WCMException( I18NMessage.get(StatMgr.class, "StatMgr.label4","清理统计数据失败!"), e);
		} finally {
			// The statement is closed and the connection handed back to DBManager whether or not
			// the delete succeeded; close errors are ignored so they cannot hide the real one.
			if (stm != null) {// 关闭
				try {
					stm.close();
				} catch (Exception e) {
					// ignore;
				}
			}
			if (cnn != null) {
				db.freeConnection( cnn );// 释放链接
			}
		}
	}

	/**
	 * 按照指定的时间获取即时统计视图的统计结果
	 * 
	 * @param nViewId
	 *            欲获得其数据的系统统计视图id
	 * @param sqlStatTime1
	 *            起始时间
	 * @param sqlStatTime2
	 *            截止时间
	 * @param sWhere
	 *            非空时，对统计结果，除WHERE之外再进行一次过滤
	 * @return 即时统计结果，结果集所在的表为空(而非统计表)
	 * @throws WCMException
	 *             无法获取即时统计结果时发生
	 */
	public CMyResultSets getCurrentStatResult(int nViewId,
			CMyDateTime sqlStatTime1, CMyDateTime sqlStatTime2, String sWhere)
			throws WCMException {
		// The reverse of the template path: only views that are not templates can be computed on
		// the fly, straight from source tables.
		StatView view = StatView.findById(nViewId);
		assertViewFound(nViewId, view);
		if (this.isTemplateView(view))// 模板视图统计？
			throw new WCMException(1100, I18NMessage.get(StatMgr.class, "StatMgr.label5","模板统计视图不能进行即时统计!"));
		// Bracketed FROM items are expanded into subqueries with their own time tags already
		// substituted; plain items are kept verbatim.
		String SQL = composeFrom(view.getViewFrom(), sqlStatTime1, sqlStatTime2);
		if (emptyString(SQL))
			throw new WCMException(10, I18NMessage.get(StatMgr.class, "StatMgr.label6","无效的统计视图,没有明确的统计对象!"));
		// Unlike constructStatSql, ORDER BY always comes from the view here, and sWhere is only
		// ANDed with the view's WHERE.
		SQL = "SELECT " + view.getViewSelect() + " FROM " + SQL;
		String sSQL = mergeAnd(view.getViewWhere(), sWhere);
		if (!emptyString(sSQL))
			SQL = SQL + " WHERE " + sSQL;
		sSQL = view.getViewGroupBy();
		if (!emptyString(sSQL))
			SQL = SQL + " GROUP BY " + sSQL;
		sSQL = view.getViewOrderBy();
		if (!emptyString(sSQL))
			SQL = SQL + " ORDER BY " + sSQL;
		// Substitution runs after assembly so tags anywhere in SELECT, WHERE, GROUP BY or ORDER BY
		// are replaced; invalid times fall back to the original start and today's end.
		SQL = this.parseDateTime(SQL, sqlStatTime1, sqlStatTime2);
		if (s_logger.isDebugEnabled())
			s_logger.debug("current stat,querystat sql:" + SQL);
		CMyResultSets resultSets = new CMyResultSets();
		resultSets.open(SQL, getResultId(view));
		return resultSets;
	}

	/**
	 * 获取指定统计主体的系统统计视图的模板列表
	 * 
	 * @param sStatHost
	 * @param nViewType
	 * @return
	 * @throws WCMException
	 */
	public StatViews getStatViews(String sStatHost, int nViewType, WCMFilter filter) throws WCMException {
		// Views are filtered by host name, and by type unless nViewType is 0; the caller's filter
		// is merged into this condition.
		if (emptyString(sStatHost))
			throw new WCMException(10, I18NMessage.get(StatMgr.class, "StatMgr.label7","无效的统计主体名称,无法获得统计视图模板!"));
		String sCondition = "STATHOST='" + CMyString.filterForSQL(sStatHost) + "'";
		if (nViewType != 0)
			sCondition = sCondition + " AND VIEWTYPE=" + nViewType;

		WCMFilter wcmFilter = new WCMFilter("", sCondition, "");
		wcmFilter.mergeWith(filter);
		return StatViews.openWCMObjs( getLoginUser(), wcmFilter);
	}

	/**
	 * 返回不同类型的字符串，可以直接插入到DB中的字符串形式
	 */
	private String convertSqlValueByType(String sValue, String sType) {
		// Turns a field value into an SQL literal for the INSERT. Example: ("5", "number") gives
		// 5, ("", "NUMBER") gives 0, ("", "string") gives '' and a DATETIME value becomes the DB
		// type's date expression. Unknown or blank types, and blank DATETIME values, give an empty
		// string.
		if (emptyString(sType))
			return "";
		sType = sType.trim().toUpperCase();
		boolean isEmpty = emptyString(sValue);
		if ("NUMBER".equals(sType)) {
			if (isEmpty)
				return "0";
			else
				return sValue;
		} else if ("STRING".equals(sType)) {
			if (isEmpty)
				return "''";
			return "'" + CMyString.filterForSQL(sValue) + "'";
		} else if ("DATETIME".equals(sType)) {
			if (isEmpty)
				return "";
			return DBManager.getDBManager().getDBType().sqlDateTime(sValue, "YYYY-MM-DD HH24:MI:SS");
		} else
			return "";
		}

	/**
	 * 合并SQL子句，采用AND逻辑组合
	 * 
	 * @param sClause1
	 * @param sClause2
	 * @return
	 */
	private String mergeAnd(String sClause1, String sClause2) {
		// Parentheses keep an OR inside either clause from binding across the AND. Example: "a=1
		// OR b=2" with "c=3" gives "(a=1 OR b=2) AND (c=3)". If either side is blank the other is
		// returned unchanged, even if it is null.
		if (emptyString(sClause1))
			return sClause2;
		else if (emptyString(sClause2))
			return sClause1;
		else
			return "(" + sClause1 + ")" + " AND " + "(" + sClause2 + ")";
	}

	/**
	 * 获得统计视图对应的统计结果Id
	 * 
	 * @param view
	 * @return
	 * @throws WCMException
	 */
	private String getResultId(StatView view) throws WCMException {
		// The name of the field flagged FieldTop=1 is both the key column of opened result sets
		// and the id used to merge rows across embedded views.
		StatFieldMap field = getTopField(view);
		if (field == null)
			throw new WCMException(1100, I18NMessage.get(StatMgr.class, "StatMgr.label8","获取统计结果Id失败!"));
		return field.getFieldName();
	}

	/**
	 * 获得缺省字段，若视图没有字段则返回空值
	 * 
	 * @param view
	 * @return 缺省标示字段的映象
	 * @throws WCMException
	 */
	private StatFieldMap getTopField(StatView view) throws WCMException {
		// Only one row is read; if several fields are flagged top, no ordering decides which one
		// wins.
		StatFieldMaps maps = new StatFieldMaps(getLoginUser()); // 字段映射表
		WCMFilter filter = new WCMFilter("", "StatViewId=" + view.getId() + " AND FieldTop=1", "");
		filter.setMaxRowNumber(1);
		maps.open(filter);
		if (maps.isEmpty())
			return null;
		else
			return (StatFieldMap) maps.getAt(0);
	}

	/**
	 * 获得最后的统计时间
	 * 
	 * @param rs
	 *            存有最后统计时间的结果集合
	 * @return
	 */
	private CMyDateTime getLastStatTime(CMyResultSets rs) {
		// Returns the LAST column of the first row of the MAX query, or null when there is no row
		// or the date is null.
		CMyResultSet result = (CMyResultSet) rs.getAt(0);
		if (result != null) {
			CMyDateTime lst = (CMyDateTime) result.getProperty("LAST");
			if (!lst.isNull())
				return lst;
		}
		return null;
	}

	/**
	 * 产生一段时间的统计结果，存入数据库
	 * 
	 * @param view
	 *            视图，不能为null
	 * @param start1
	 *            统计的起始时间
	 * @param end1
	 *            统计的截止时间
	 * @throws WCMException
	 */
	private void generatePeriodStat(StatView view, CMyDateTime start1,CMyDateTime end1) throws WCMException {
		// Both arguments are mutated to the start and end of their days before counting.
		try {
			start1.setTimeWithString("00:00:00", 0);//当天的起始时间
			end1.setTimeWithString("23:59:59", 0);
			// The +1 makes the count inclusive. If dateDiff reports 2 between start and end, three
			// passes run: the start day and the two steps after it.
			long numOfDay = end1.dateDiff(3, start1) + 1;// 一共多少天
			// A copy is advanced so start1 itself is not moved; dateAdd returns a new object that
			// replaces clsTime each pass.
			CMyDateTime clsTime = (CMyDateTime) start1.clone(); // 备份当天时间
			// 产生数据集
			while (numOfDay > 0) {
				generateOneStatSets(view, clsTime);// 产生一天的统计结果
				// 以天为单位前进一天，下一次产生统计数据
				clsTime = clsTime.dateAdd(3, 1);
				numOfDay--;
			}
		} catch (CMyException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label9","产生特定时间段的统计数据时发生错误，无法产生统计结果！"),e);
		}
	}

	/**
	 * 产生一天的统计结果，存入数据库
	 * 
	 * @param view
	 * @param cliTime
	 * @throws WCMException
	 */
	private void generateOneStatSets(StatView view, CMyDateTime cliTime)
			throws WCMException {
		// Three clones leave cliTime untouched: a query window from 00:00:00 to 23:59:59 and a
		// noon stamp for the rows.
		CMyDateTime start = (CMyDateTime) cliTime.clone();
		CMyDateTime end = (CMyDateTime) cliTime.clone();
		CMyDateTime stattime = (CMyDateTime) cliTime.clone();
		try {
			start.setTimeWithString("00:00:00", 0);
			end.setTimeWithString("23:59:59", 0);
			stattime.setTimeWithString("12:00:00", 0);
		} catch (CMyException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label10","格式化统计的相关时间失败"), e);
		}
		List resultSetList = getNewResultSetList(view, start, end);
		// A day with no merged rows writes nothing, so it leaves no STATTIME in the table.
		if (!resultSetList.isEmpty())
			insertResultIntoDb(view,resultSetList,stattime);//保存统计结果			
	}

	/**
	 * 把结果集中的结果保存到数据库中
	 * 
	 * @param view
	 *            视图
	 * @param resultSetList
	 *            结果集
	 * @param stattime
	 *            统计时间(中午12点)
	 * @throws WCMException
	 */
	private void insertResultIntoDb(StatView view, List resultSetList,
			CMyDateTime stattime) throws WCMException {
		// Column order in the INSERT follows this top-first, FIELDPOS-ordered list, and the value
		// loop below walks the same list, so values line up with columns.
		StatFieldMaps fields = getViewFields(view);// 获取映射表
		if (fields.isEmpty())
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label11","无法获得统计视图对应的字段列表!"));
		// 组建字段列表串
		StringBuffer larr = new StringBuffer("INSERT INTO ");
		// The column list is built once as a shared prefix: RECID, STATTIME, then every non-null
		// field map.
		larr.append(view.getResultTable()).append('(');
		larr.append(DEF_TEMPDB_ID).append(','); // 统计表的ID的伪字段
		larr.append(DEF_STATTIME_FIELD);
		for (int i = 0; i < fields.size(); i++) {
			StatFieldMap map = (StatFieldMap) fields.getAt(i);
			if (map != null)
				larr.append(',').append(map.getFieldName());
		}
		larr.append(')').append(" VALUES (");
		String head = larr.toString();
		larr.setLength(0);
		// 组建数据记录字符串
		String valuelist[] = new String[resultSetList.size()];
		// The same buffer is reused for each row once the prefix has been copied out and the
		// buffer cleared.
		StringBuffer strValue = larr;
		// RECIDs continue from the table's current maximum. Example: a maximum of 40 and three
		// rows give 41, 42 and 43.
		int nMaxRecId = getMaxRecId(view);// 获得当前临时表里最大记录号
		DBManager db = DBManager.getDBManager();
		// All rows of one day share the same noon literal.
		String sTime = db.getDBType().sqlDateTime(stattime.toString(),"YYYY-MM-DD HH24:MI:SS");
		// 生成SQL语句
		for (int j = 0; j < resultSetList.size(); j++) {
			CMyResultSet resultSet = (CMyResultSet) resultSetList.get(j);
			if (resultSet != null) {
				strValue.setLength(0); // 清空
				strValue.append(head);// 加前缀
				nMaxRecId++;
				strValue.append(nMaxRecId).append(',').append(sTime);
				for (int i = 0; i < fields.size(); i++) {
					StatFieldMap map = (StatFieldMap) fields.getAt(i);
					if (map != null) {
						String sValue=convertSqlValueByType(resultSet.getPropertyAsString(map.getFieldName()),map.getFieldType()); 
						strValue.append(',').append(sValue);
					}
				}
				strValue.append(')');
				if( s_logger.isDebugEnabled() )
					s_logger.debug("debug...sql for insert data:" + larr  );
				valuelist[j] = strValue.toString();
			}
		}
		// 执行
		try {
			// All INSERT statements of the day go to DBManager in one call; a failure is rethrown
			// with code 1100.
			db.sqlExecuteUpdate(valuelist);
		} catch (WCMException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label12","保存统计结果失败!"), e);
		}
	}

	/**
	 * 从嵌入的视图中查询记录，并把各视图中统计结果Id相同的记录合并到一起
	 * 
	 * @param origView
	 *            模板视图或联合视图
	 * @param start
	 *            统计的起始时间,一般为当天的起始时间
	 * @param end
	 *            统计的截止时间,一般为当天的截止时间
	 * @return
	 * @throws WCMException
	 *             生成统计时，对SQL执行查询时引发
	 */
	private List getNewResultSetList(StatView origView, CMyDateTime start,
			CMyDateTime end) throws WCMException 
	{
		// Collects one result set per source view, then merge-joins them on the top field value
		// into one row per id.
		List resultSetList = new ArrayList();
		// 获取多个统计视图(如果未包含任何统计视图,则把本视图作为第一个统计数据源)
		StatViews views = getEmbeddedViews(origView);
		// With nothing embedded, the view's own SQL is the single source.
		if (views.isEmpty())
			views.addElement(origView);

		String topFieldName = null;// 统一ID
		StatView view = null;
		// 获取统计结果
		List resultList = new ArrayList();// 各视图相应的结果
		for (int i = 0; i < views.size(); i++) {
			view = (StatView) views.getAt(i);
			if (view == null)
				continue;
			// The first view's top field name is used to compare rows from every view, so each
			// source must expose a column of that name.
			if (topFieldName == null)
				topFieldName = getResultId(view);
			String sSQL = getStatSql(view, start, end, "", "");
			CMyResultSets sets = new CMyResultSets();
			sets.open(sSQL, getResultId(view));
			resultList.add(sets);
		}
		// 组合统计结果
		int itemCount = resultList.size();
		// One cursor per source, all starting at row 0.
		int itemPosition[] = new int[itemCount];
		// Each pass takes the smallest id under the cursors, copies the fields of every row
		// holding that id into one merged row, and advances only those cursors. Example: sources
		// with ids 1,3 and 1,2 give merged rows for 1 (both), 2 (second) and 3 (first). Rows line
		// up only when each source is ordered by the top field ascending.
		while (!isEOF(resultList, itemPosition)) {
			int minimaxId = getMinimaxId(resultList, itemPosition, topFieldName);
			// 获得最小的TOP值，把各个相同值对应的记录合并到一起
			CMyResultSet result = new CMyResultSet();
			for (int i = 0; i < itemCount; i++) {
				CMyResultSets resultSets = (CMyResultSets) resultList.get(i);
				if (resultSets.size() > itemPosition[i]) {
					CMyResultSet orig = (CMyResultSet) resultSets.getAt(itemPosition[i]);
					// iTopValue值相同的记录进行合并
					if (orig.getPropertyAsInt(topFieldName, 0) == minimaxId) {
						StatFieldMaps fieldListHost = getViewFields((StatView) views.getAt(i));
						for (int j = 0; j < fieldListHost.size(); j++) {
							String fieldName = ((StatFieldMap) fieldListHost.getAt(j)).getFieldName();
							Object obj = orig.getProperty(fieldName);
							// Null values are skipped, so a field set by an earlier source is not
							// cleared; a later source with the same field name overwrites it.
							if (obj != null)
								result.setProperty(fieldName, obj);
						}
						itemPosition[i]++;
					}
				}
			}

			resultSetList.add(result);
		}
		return resultSetList;
	}

	/**
	 * 抽出视图描述中的SQL构件组成SQL语句，然后把时间段内容替换到SQL语句中
	 * 
	 * @param view
	 *            统计视图，不能为null
	 * @param start
	 *            统计的起始时间
	 * @param end
	 *            统计的截止时间
	 * @param sWhere
	 *            实时统计时，除了应用SQL语句中WHERE子句外其它的WHERE子句，可以忽略
	 * @param sOrderBy
	 *            替代SQL语句中ORDER BY子句，可以忽略
	 * @return 获得原始数据和结果数据的SQL语句
	 * @throws WCMException 
	 */
	private String getStatSql(StatView view, CMyDateTime start, CMyDateTime end , String sWhere, String sOrderBy) throws WCMException {
		// Two steps: assemble the clauses, then substitute the time tags.
		String sSQL = constructStatSql(view, sWhere, sOrderBy);
		if( s_logger.isDebugEnabled() )
			s_logger.debug( "the row sql: " + sSQL );
		sSQL = this.parseDateTime(sSQL, start, end);
		if( s_logger.isDebugEnabled() )
			s_logger.debug( "the actula sql: " + sSQL );
		return sSQL;
	}

	/**
	 * 构造总的SQL语句
	 * 
	 * @param view
	 * @param sWhere
	 * @param sOrderBy
	 * @return
	 */
	private String constructStatSql(StatView view, String sWhere, String sOrderBy) {
		// FROM is used as stored, without [name] expansion; a non-blank sOrderBy replaces the
		// view's ORDER BY instead of being appended to it.
		String sSQL = "SELECT " + view.getViewSelect() + " FROM " + view.getViewFrom();
		String sWhere1 = mergeAnd(view.getViewWhere(), sWhere);
		if (!emptyString(sWhere1))
			sSQL = sSQL + " WHERE " + sWhere1;
		sWhere1 = view.getViewGroupBy();
		if (!emptyString(sWhere1))
			sSQL = sSQL + " GROUP BY " + sWhere1;
		sWhere1 = emptyString(sOrderBy) ? view.getViewOrderBy() : sOrderBy;
		if (!emptyString(sWhere1))
			sSQL = sSQL + " ORDER BY " + sWhere1;
		return sSQL;
	}

	/**
	 * True only when every cursor has moved past the end of its result set; an empty list counts
	 * as finished.
	 */
	private boolean isEOF(List resultList, int startPosition[]) {
		for (int i = 0; i < resultList.size(); i++) {
			CMyResultSets resultSets = (CMyResultSets) resultList.get(i);
			if (resultSets.size() > startPosition[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps the smallest top value under the live cursors; a missing or non-numeric value reads as
	 * 0. Example: cursor values 3, 1 and 2 give 1.
	 */
	private int getMinimaxId(List resultList, int itemPosition[], String sField) {
		int minValue = 0;
		for (int i = 0; i < resultList.size(); i++) {
			CMyResultSets resultSets = (CMyResultSets) resultList.get(i);
			if (resultSets.size() > itemPosition[i]) {
				CMyResultSet result = (CMyResultSet) resultSets.getAt(itemPosition[i]);
				int iTopValue = result.getPropertyAsInt(sField, 0);
				if (minValue == 0)
					minValue = iTopValue;
				else {
					if (minValue > iTopValue)
						minValue = iTopValue;
				}
			}
		}
		return minValue;
	}

	/**
	 * 获得同一视图模板其所包含的的其余视图列表，只针对联合视图类型的内嵌
	 * 
	 * @param iMainViewId
	 *            联合视图的ID
	 * @return 收集与联合视图对应的统计视图列表
	 */
	private StatViews getEmbeddedViews(int iMainViewId) throws WCMException {
		// Selects views of type 2 that a WCMSTATVIEWREL row links to this main view; the EXISTS
		// subquery refers to WCMSTATVIEW from the outer query that StatViews issues.
		String sSQL = "ViewType = 2"
				+ " AND EXISTS( "
				+ "Select * From WCMSTATVIEWREL Where "
				+ "WCMSTATVIEWREL.MainViewID="
				+ iMainViewId
				+ " AND WCMSTATVIEW.StatViewID = WCMSTATVIEWREL.EmbedViewId"
				+ ")";
		WCMFilter wcmFilter = new WCMFilter("", sSQL, "");
		return StatViews.openWCMObjs( getLoginUser(), wcmFilter );
	}

	/**
	 * 获取统计临时表当前最大的记录ID，若表中记录中为空，返回0
	 * 
	 * @param view
	 *            欲获取其数据的视图定义
	 * @return 视图对应的统计表中当前最大的记录号
	 * @throws WCMException
	 *             执行SQL出错
	 */
	private int getMaxRecId(StatView view) throws WCMException {
		// An empty table yields a row with a null MAXID, which getPropertyAsInt turns into 0; a
		// missing row also gives 0.
		String tableName = view.getResultTable();
		if (emptyString(tableName))
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label13","没有找到统计视图对应的临时表！"));
		String sSQL = "SELECT MAX("+DEF_TEMPDB_ID+") AS MAXID FROM " + tableName;
		CMyResultSets rs = new CMyResultSets();
		rs.open(sSQL, "MAXID");
		if (rs.isEmpty())
			return 0;
		CMyResultSet rsTmp = (CMyResultSet) rs.getAt(0);
		return rsTmp.getPropertyAsInt("MAXID", 0);
	}

	/**
	 * 根据视图名称获取系统统计视图的定义实例
	 * 
	 * @param name
	 *            系统统计视图的名称
	 * @return 根据名称查找到的系统统计视图的定义；未查找到所定义的系统统计视图时返回null
	 * @throws WCMException
	 */
	public StatView findStatViewByName(String name) throws WCMException {
		// A blank name gives null without a query; if several views share the name, the first row
		// returned wins.
		if (emptyString(name))
			return null;
		WCMFilter filter = new WCMFilter("", "VIEWNAME='"+ CMyString.filterForSQL(name) + "'", "" );
		StatViews views = new StatViews( getLoginUser() );
		views.open(filter);
		if (views == null || views.isEmpty())
			return null;
		return (StatView) views.getAt(0);
	}

	/**
	 * 过滤FROM中对已定义视图的表述，应用视图名称表示，符号表达为[name]
	 * 
	 * @param sSQL
	 *            原始的SQL语句结构
	 * @return 过滤掉视图表达的SQL语句
	 */
	private String composeFrom(String sSQL, CMyDateTime start, CMyDateTime end) throws WCMException {
		// Splits FROM on commas and expands each bracketed item. Every comma splits, so a FROM
		// item must not contain a comma of its own.
		if (emptyString(sSQL))
			return "";
		String strList = "";
		int iStart = 0;
		// The trailing " ," makes the last item end in a comma like the others, so the loop picks
		// it up.
		sSQL = sSQL + " ,";
		int iEndTag = sSQL.indexOf(",", iStart);
		String sTmp;
		// Example: "[daily] , T2" becomes "[daily] , T2 ," and yields "(SELECT ...) daily" and
		// "T2". Items for unknown views are dropped, and the final trailing comma is cut off.
		while (iEndTag != -1) {
			sTmp = sSQL.substring(iStart, iEndTag).trim();
			sTmp = this.parseColumn(sTmp, start, end);
			if (sTmp != null)
				strList = strList + sTmp + ",";
			iStart = iEndTag + 1;
			iEndTag = sSQL.indexOf(",", iStart);
		}
		return strList.substring(0, strList.length() - 1);
	}
	
	/**
	 * Returns null for blank items and for unknown view names, which composeFrom then drops; items
	 * not starting with "[" pass through unchanged.
	 */
	private String parseColumn(String sTmp, CMyDateTime start, CMyDateTime end) throws WCMException
	{
		if (emptyString(sTmp))
			return null;
		if (!START_QUOTE.equals(sTmp.substring(0, 1)))
			return sTmp;
		// 客户自定义的统计视图的表达
		String sStatJob = sTmp.substring(1, sTmp.length() - 1);
		StatView view = findStatViewByName(sStatJob);
		// 视图定义无效,滤除该部分子句
		if (view == null)
			return null;
		sStatJob = "(SELECT " + view.getViewSelect() + " FROM " + view.getViewFrom();
		// 合成描述
		String sSQL = view.getViewWhere(); // WHERE子句在必要的情况下需要加入WHERE标识
		if (!emptyString(sSQL))
			sStatJob = sStatJob + " WHERE " + sSQL;
		sSQL = view.getViewGroupBy();// GROUP BY子句在必要的情况下需要加入GROUP BY标识
		if (!emptyString(sSQL))
			sStatJob = sStatJob + " GROUP BY " + sSQL;
		sStatJob = sStatJob + ") " + view.getViewName();
		// 获得该嵌套视图的实际的SQL语句，然后加入到原SQL中
		return this.parseDateTime(sStatJob, start, end);
	}
	
	/**
	 * 获取即时统计视图模板FROM子句中嵌入的所有视图定义
	 * 
	 * @param nViewId
	 *            即时统计视图模板的Id
	 * @return 获取到的视图定义集合
	 * @throws WCMException
	 *             参数无效时引发，或获取定义集合时发生
	 */
	private StatViews getEmbeddedViewsByFrom(int nViewId) throws WCMException {
		// Scans FROM for [...] pairs whether or not commas separate them. Names with no stored
		// view are logged and skipped, a name used twice is added twice, and an opening bracket
		// with no closing one ends the scan.
		if (nViewId <= 0)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label14","统计视图模板Id无效，无法得到其统计元素个数！"));
		StatView tempView = StatView.findById(nViewId); // 找到主视图定义
		if (tempView == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label15","无法根据统计视图模板Id找到统计模板！"));
		if (tempView.getViewType() != 3)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label16","该模板不是即时统计型模板，无法进行即时统计！"));
		String strFrom = tempView.getViewFrom(); // 找到主视图的FROM子句
		String sStatViewName = null; // 嵌入的视图名称
		StatView view = null; // 嵌入的视图
		StatViews views = new StatViews(getLoginUser());
		int iStart = strFrom.indexOf(START_QUOTE, 0);
		while (iStart != -1) {
			int iEndTag = strFrom.indexOf(END_QUOTE, iStart);
			if (iEndTag == -1) { // 有起始标识，没有终止标识
				s_logger.error(I18NMessage.get(StatMgr.class, "StatMgr.label17","查找统计模板中的统计元素时，找到有开始，没有结束的段落！"));
				iStart = -1; // 结束循环
			} else { // 找到一个元素定义
				sStatViewName = strFrom.substring(iStart + 1, iEndTag); // 记录视图名称
				view = findStatViewByName(sStatViewName); // 根据名称找到统计视图定义
				if (view == null)
					s_logger.error(I18NMessage.get(StatMgr.class, "StatMgr.label18","查找统计模板中的统计元素时，找到一个统计元素（")
							+ sStatViewName + I18NMessage.get(StatMgr.class, "StatMgr.label19","），但是数据库中没有找到该元素！"));
				else { // 视图存在
					views.addElement(view);
				}
				iStart = strFrom.indexOf(START_QUOTE, iEndTag + 1);
			}
		}
		return views;
	}

	/**
	 * 把系统统计视图模板保存到数据库中, 并且将新视图模板动态映射到对应的统计临时表结构中,形成相应的统计临时表
	 * 
	 * @param view
	 *            系统统计视图模板
	 * @param fieldList
	 *            系统统计视图模板使用的字段列表
	 * @return 已经成功被保存到数据库中的系统统计视图实例
	 * @throws WCMException 
	 */
	public StatView saveStatView(StatView view, List fieldList) throws WCMException {
		// Rejects a null view or field list, an empty field list, a missing or unknown host, and
		// view types outside 1 to 3.
		if (view == null || fieldList == null || fieldList.isEmpty())
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label20","参数为空，无法保存统计视图模板！"));
		
		if (view.getStatHost() == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label21","统计主体不能为空，无法保存统计视图模板！"));
		
		if (statHostNotExists(view))
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label22","统计主体名称无效，无法保存统计视图模板！"));
		if (view.getViewType() < 1
				|| view.getViewType() > 3)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label23","统计视图类型无效，无法保存统计视图模板！"));
		boolean isCreateRsTab = false; // 是否新建结果表
		// Only template views own a result table.
		if (isTemplateView( view )) { // 模板统计视图
			// A new view, or one without a table, gets a table named after the view.
			if (view.isAddMode() || CMyString.isEmpty( view.getResultTable() ) ) {
				isCreateRsTab = true;
				view.setResultTable( view.getViewName() );
			} else if (isStructureChanged(view, fieldList)) {
				String tmpDB = view.getResultTable();
				String sSQL = "DROP TABLE " + tmpDB;
				DBManager db = DBManager.getDBManager();
				db.sqlExecuteUpdate(sSQL);
				db.notifyRemoveTable(tmpDB);
				isCreateRsTab = true;
			}
		}
		// The view is saved first so it has an id for the field maps and relations that refer to
		// it.
		view.save(getLoginUser());
		saveFieldList(view, fieldList);
		if (isCreateRsTab) {
			try {
				// If table creation fails, the view record saved above is deleted before the
				// exception is rethrown.
				this.createStatResultTableIfNecessary(view, fieldList);// 创建结果表
			} catch (WCMException e) {
				view.delete(getLoginUser());
				throw e;
			}
		}
		return view;
	}
	
	/**
	 * A null or whitespace-only host counts as missing; otherwise the trimmed name must match a
	 * stored StatHost.
	 */
	private boolean statHostNotExists(StatView view) throws WCMException {
		String sStatHost = view.getStatHost();
		if (sStatHost == null || ( sStatHost=sStatHost.trim() ).length() == 0 )
			return true;
		WCMFilter filter = new WCMFilter("", "HostName='" + CMyString.filterForSQL(sStatHost) + "'", "");
		filter.setMaxRowNumber( 1 );
		StatHosts hosts = StatHosts.openWCMObjs(getLoginUser(), filter);
		return hosts.isEmpty();
	}

	/**
	 * 将字段列表保存到数据库并且建立相应的映象关系
	 * 
	 * @param view
	 *            统计视图模板
	 * @param fieldList
	 *            统计视图字段映象列表
	 * @throws WCMException
	 */
	private void saveFieldList(StatView view, List fieldList) throws WCMException {
		// 把参数中没有包含的字段从数据库中删除
		String sDelList = "";
		StatFieldMap fieldMap = null;
		for (int i = 0; i < fieldList.size(); i++) {
			fieldMap = (StatFieldMap) fieldList.get(i);
			if (!fieldMap.isAddMode()) {
				sDelList = sDelList + fieldMap.getId() + ",";
			}
		}
		if (sDelList.length() > 0)
			sDelList = sDelList.substring(0, sDelList.length() - 1);
		String sCondition = "";
		if (sDelList.length() > 0)
			sCondition = "STATFIELDMAPID NOT IN (" + sDelList + ")";
		sCondition = mergeAnd(sCondition, "STATVIEWID=" + view.getId());
		WCMFilter filter = new WCMFilter("", sCondition, "");
		StatFieldMaps maps = StatFieldMaps.openWCMObjs( getLoginUser() , filter);
		for (int i = 0; i < maps.size(); i++) {
			StatFieldMap fd = ((StatFieldMap) maps.getAt(i));
			fd.delete(getLoginUser());
		}
		// 保存每一个字段的映象(添加与修改)
		for (int i = 0; i < fieldList.size(); i++) {
			fieldMap = (StatFieldMap) fieldList.get(i);
			if (fieldMap != null) {
				fieldMap.setStatTempId(view.getId());
				saveFieldMap(view, fieldMap);
			}
		}
	}

	/**
	 * 将字段映象保存到数据库中
	 * 
	 * @param fieldMap
	 *            需要保存到数据库中的映象
	 * @return 作为参数保存到数据库中的映象
	 * @throws WCMException
	 */
	private StatFieldMap saveFieldMap(StatView view,
			StatFieldMap fieldMap) throws WCMException {
		// The view id is set again only when the user may edit the map; save runs in either case.
		if (fieldMap.canEdit(getLoginUser())) {
			fieldMap.setStatTempId(view.getId());
		}
		fieldMap.save(getLoginUser());
		return fieldMap;
	}
	
	/**
	 * 对所有模板统计视图产生今日的统计
	 */
	public void autorunStat() throws WCMException {
		// VIEWTYPE=1 selects the same stored views that isTemplateView accepts. An exception from
		// one view's generation propagates and stops the views after it.
		WCMFilter filter = new WCMFilter("", "VIEWTYPE=1", "");
		StatViews views = StatViews.openWCMObjs(getLoginUser(), filter);
		if (views == null || views.isEmpty())
			return;
		for (int i = 0; i < views.size(); i++) {
			StatView view = (StatView) views.getAt(i);
			if (view == null)
				s_logger.debug(I18NMessage.get(StatMgr.class,
						"StatMgr.label24", "自动执行统计数据的任务时找到一个为空的任务！"));
			else
				generateTodayStat(view.getId());
		}
	}

	/**
	 * 创建统计结果临时表，并且将统计结果临时表与WCMSTATVIEW建立映射关系
	 * 
	 * @param view
	 *            新创建的视图模板，应该有主键
	 * @param fieldList
	 *            新创建的视图对应的字段列表
	 * @throws WCMException
	 */
	private void createStatResultTableIfNecessary(StatView view,
			List fieldList) throws WCMException {
		// Builds and runs CREATE TABLE for a template view and then registers the new table with
		// DBManager; an existing table with the name is an error.
		if (!isTemplateView(view))// 非模板视图
			return;
		String tmpDB = view.getResultTable();
		if(tmpDB == null)
			throw new WCMException(1106,I18NMessage.get(StatMgr.class, "StatMgr.label25","统计临时表名称为空,无法产生统计!"));
		// The upper-cased name is used for the existence check, the CREATE and notifyAddTable
		// alike.
		tmpDB = tmpDB.toUpperCase();	
		DBManager db = DBManager.getDBManager();
		if (db.getTableInfo(tmpDB) != null)
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label26","已存在名称为[") + tmpDB + I18NMessage.get(StatMgr.class, "StatMgr.label27","]的统计表!"));
		// 生成临时表的SQL语句
		String sSQL = "CREATE TABLE " + tmpDB + "(";
		// Example on DB type code 1: fields HITS NUMBER and TITLE STRING give "CREATE TABLE
		// X(RECID NUMBER, STATTIME DATE, HITS NUMBER, TITLE VARCHAR2(200) )". STRING columns
		// always get length 200.
		sSQL = sSQL + DEF_TEMPDB_ID + " " + this.getType("NUMBER") + ", ";
		sSQL = sSQL + DEF_STATTIME_FIELD + " " + this.getType("DATETIME"); // 记录时间
		// 根据字段列表产生相应字段
		for (int i = 0; i < fieldList.size(); i++) { // 添加所有字段
			StatFieldMap map = (StatFieldMap) fieldList.get(i);
			if (map != null) {
				String sFieldName = map.getFieldName();
				String sFieldType = map.getFieldType();
				sSQL = sSQL + ", " + sFieldName + " " + this.getType(sFieldType);
				if( "STRING".equals(sFieldType.toUpperCase()))
					sSQL = sSQL + "(200) ";				
			}
		}
		sSQL = sSQL + ")";
		// 执行SQL

		if (s_logger.isDebugEnabled())
			s_logger.debug(I18NMessage.get(StatMgr.class, "StatMgr.label28", "创建数据库：") + sSQL);
		try {
			db.sqlExecuteUpdate(sSQL);
		} catch (WCMException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label29","创建统计数据表失败!"), e);
		}
		// The table is registered with DBManager only after CREATE succeeded.
		db.notifyAddTable(tmpDB);
	}

	public static void main(String[] argc) {
		System.out.println("ad");
	}

	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	private boolean emptyString( String sStr )
	{
		return sStr == null || sStr.trim().length() == 0;
	}
	
	/**
	 * 返回指定类型对应在数据库里的类型形式
	 * 
	 * @param sType
	 *            类型,如字符,数字等
	 * @return 指定类型对应在数据库中的表示形式,如字符对应为varchar2形式,若非法则返回空字符串
	 */
	private String getType(String sType) {
		// DBManager's type code minus one indexes the seven-entry type arrays, so the code must
		// lie in 1 to 7. Example: code 2 gives INT, nvarchar and DATETIME. Any other sType gives
		// an empty string.
		DBManager db = DBManager.getDBManager();
		int nType = db.getDBTypeAsInt();
		int nIndex = nType - 1;
		sType = sType.toUpperCase();
		if (sType.equals("NUMBER"))
			return DB_NUMBER_TYPE[nIndex];
		else if (sType.equals("STRING")) {
			return DB_STRING_TYPE[nIndex];
		} else if (sType.equals("DATETIME")) {
			return DB_DATETIME_TYPE[nIndex];
		}
		return "";
	}

	/**
	 * 
	 * 删除视图对应的字段列表、对应的临时表、并把模板视图对应的嵌入结果清空，然后删除视图自身的记录
	 * 
	 * @param view
	 *            欲删除的视图。不能为空
	 * @return 删除过程报告
	 * @throws WCMException
	 */
	public final Reports deleteStatView(StatView view) throws WCMException {
		// Deletes, in order, the field maps, the result table, the embedded views, the relations
		// and the view itself. Only a null view throws. An exception from any step skips the
		// remaining steps and is recorded in the report instead of being thrown.
		if (view == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label30","统计视图为空，无法删除！"));
		if( s_logger.isDebugEnabled() )
			s_logger.debug( "be going to delete a statview ：" + view.getViewName() );
		Reports reports = new Reports(I18NMessage.get(StatMgr.class, "StatMgr.label31", "删除统计视图"));
		try {
			// 删除视图对应的字段列表
			this.deleteFieldMapsOf(view);
			// 删除视图对应的临时表，并把统计结果清空
			deleteStatResultTableIfTemplateView(view);
			// 删除嵌入的视图
			deleteEmbedViews(view);
			// 清空关联关系
			deleteStatViewRelations(view);
			// 删除视图自身
			view.delete(getLoginUser());
		} catch (Exception e) {
			reports.addFailedReport(I18NMessage.get(StatMgr.class, "StatMgr.label32", "删除[")+ view + I18NMessage.get(StatMgr.class, "StatMgr.label33", "]失败."), e);
		}
		reports.addSucessedReport(I18NMessage.get(StatMgr.class, "StatMgr.label32", "删除[")+ view + I18NMessage.get(StatMgr.class, "StatMgr.label34", "]成功."));
		return reports;
	}
	
	/**
	 * 删除视图对应的字段列表
	 * @param view
	 * @throws WCMException 
	 */
	private void deleteFieldMapsOf(StatView view) throws WCMException {
		// Goes through the id lookup, which throws if the view is no longer stored.
		StatFieldMaps fieldList = getViewFields( view.getId() ); // 找到字段列表
		if (fieldList == null || fieldList.isEmpty())
			return;
		StatFieldMap fieldMap;
		for (int i = 0; i < fieldList.size(); i++) {
			fieldMap = (StatFieldMap) fieldList.getAt(i);
			if (fieldMap == null)
				s_logger.error(I18NMessage.get(StatMgr.class,"StatMgr.label35", "删除字段映射表时发现一个空的！继续执行。"));
			else
				fieldMap.delete(getLoginUser());
		}
	}

	/**
	 * 删除与统计视图定义对应的统计临时表
	 * 
	 * @param view 统计视图定义
	 * @throws WCMException 
	 */
	private void deleteStatResultTableIfTemplateView(StatView view) throws WCMException 
	{
		// Applies to any view with a result table name set, and clears DBManager's cached
		// structure for it after the drop.
		if( CMyString.isEmpty( view.getResultTable() ) )
			return;
		String sSQL = "DROP TABLE " + view.getResultTable();
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate(sSQL);	
		//删除该表的所有结构缓存
		db.notifyRemoveTable( view.getResultTable() );
	}

	private void deleteEmbedViews(StatView view ) throws WCMException 
	{
		// For template views, each view linked as embedded is deleted through deleteStatView,
		// recursively; the nested reports are discarded.
		if( isTemplateView( view ) )
		{
			StatViews views = this.getEmbeddedViews( view.getId() );
			for( int i = 0;i < views.size();i ++)
			{
				StatView tempView = (StatView)views.getAt(i);
				if( tempView == null )
					continue;
				deleteStatView( tempView );
			}
		}			
	}

	/**
	 * 清空视图和其它视图的关联关系数据
	 * @param view 欲清空关联关系的视图
	 * @throws WCMException
	 */
	private void deleteStatViewRelations(StatView view) throws WCMException 
	{
		// A template view clears relations where it is the main view; any other view clears those
		// where it is embedded.
		String sSQL = "DELETE FROM WCMSTATVIEWREL WHERE ";
		if( isTemplateView( view ))
			sSQL += ( "MainViewId=" + view.getId() );
		else
			sSQL += ( "EmbedViewId=" + view.getId() );
		DBManager db = DBManager.getDBManager();
		db.sqlExecuteUpdate( sSQL );
	}

	/**
	 * 判断是否是模板统计视图
	 * @param view
	 * @return
	 */
	private boolean isTemplateView(StatView view) 
	{
		// A pending VIEWTYPE change takes precedence over the stored type, so a view being changed
		// to type 1 counts as a template before it is saved; 0 means no pending value.
		return 1 == 
			( view.getNewPropertyAsInt("VIEWTYPE", 0 ) == 0 ? 
											view.getViewType() : 
											view.getNewPropertyAsInt("VIEWTYPE", 0 ) );
	}

	/**
	 * 设置联合统计视图与各个嵌入视图的关系
	 * 
	 * @param view
	 *            欲设置关系的联合视图
	 * @param embeddedViews
	 *            关联的嵌入视图
	 * @throws WCMException
	 */
	public void setStatViewRelation(StatView view, StatViews embeddedViews)
			throws WCMException {
		// An empty list leaves existing relations untouched; otherwise every relation with this
		// main view is deleted and one is saved per non-null embedded view.
		if (view == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label36", "统计视图为空，无法设置关联关系！"));
		if (embeddedViews == null || embeddedViews.isEmpty())
			return;
		// 删除视图对应的关联关系记录
		String sSQL = "MAINVIEWID=" + view.getId();
		WCMFilter filter = new WCMFilter("", sSQL, "");
		StatViewRels relList = StatViewRels.openWCMObjs( getLoginUser() , filter );
		for (int i = 0; i < relList.size(); i++) {
			StatViewRel rel = (StatViewRel) relList.getAt(i);
			if (rel == null)
				continue;
			rel.delete(getLoginUser());
		}
		// 生成新的关联关系
		for (int i = 0; i < embeddedViews.size(); i++) {
			StatView embdView = (StatView) embeddedViews.getAt(i);
			if (embdView == null)
				continue;
			StatViewRel rel = new StatViewRel();
			rel.setMainViewId(view.getId());
			rel.setEmbedViewId(embdView.getId());
			rel.save(getLoginUser());
		}
	}

	/**
	 * 过滤SQL调用中的时间数据,产生即时统计条件
	 * @param sFilter
	 *            --      待过滤的描述内容
	 * @param start
	 *            --    　起始时间
	 * @param end
	 *            --　　　截止时间
	 * @return 已经过滤的描述内容
	 */
	private String parseDateTime(String sFilter, CMyDateTime start, CMyDateTime end) throws WCMException {
		// Tags are replaced in the text as is; the values come from getStartTime and getEndTime,
		// which replace invalid times.
		String strTmp = sFilter;
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("start: " + start);
			s_logger.debug("end: " + end);
		}
		// 替换起始时间
		strTmp = CMyString.replaceStr(strTmp,TAG_START_TIME,getStartTime( start ));
		// 替换截止时间
		strTmp = CMyString.replaceStr(strTmp,TAG_END_TIME,getEndTime( end ));
		return strTmp;
	}

	/**
	 * 获取SQL中的开始时间
	 * @param start
	 *            起始时间(可能无效)
	 * @return 数据库中的起始时间
	 * @throws WCMException
	 */
	private String getStartTime(CMyDateTime start) throws WCMException {
		// A null or null-dated start is replaced by a new object set to the original start, so the
		// caller's object is not mutated.
		if (isInvalidDateTime(start)) {
			try {
				start = CMyDateTime.now();// 当前时间
				start.setDateTimeWithString(getOriginalStart());// 最初的时间
			} catch (CMyException e) {
				throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label37","获取统计资源的起始时间出错!"), e);
			}
		}
		return toSqlDate( start );
	}

	/**
	 * 判断时间是否无效
	 * @param dateTime
	 * @return 无效返回true,否则false
	 */
	private boolean isInvalidDateTime(CMyDateTime dateTime) {
		return dateTime == null || dateTime.isNull();
	}

	/**
	 * 获得截止时间,若原始的截至时间无效,则获得今天的截止时间
	 * @param end
	 *            截止时间,可能是无效时间
	 * @return 数据库中的截至时间
	 */
	private String getEndTime(CMyDateTime end) {
		// A null or null-dated end becomes today at 23:59:59; a failure setting the time leaves
		// the current time.
		if (isInvalidDateTime(end)) {
			end = CMyDateTime.now();// 当前时间
			try {
				end.setTimeWithString("23:59:59", 0);
			} catch (Exception e) {
				// ignore this exception
			}
		}
		return toSqlDate(end);
	}


	/**
	 * 把数据时间转换成SQL语句中的语句
	 * @param dateTime
	 * @return SQL日期表达式
	 */
	private String toSqlDate(CMyDateTime dateTime) {
		// Builds the DB-specific literal from dateTime.toString() with the pattern given here.
		DBManager db = DBManager.getDBManager();
		return db.getDBType().sqlDateTime(dateTime.toString(),"YYYY-MM-DD HH24:MI:SS");
	}

	/**
	 * 获得嵌入的视图列表
	 * 
	 * @param view
	 * @return 即时统计视图返回FROM子句中嵌入的视图,否则返回关联的嵌入视图
	 * @throws WCMException
	 */
	public StatViews getEmbeddedViews(StatView view) throws WCMException {
		// Type 3 views list the views named in brackets in their FROM; all others use the relation
		// table.
		if (view == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label38","统计模板为空！"));
		if (view.getViewType() == 3)
			return getEmbeddedViewsByFrom(view.getId());
		return getEmbeddedViews(view.getId());
	}

	/**
	 * 判断结果结构是否发生变化
	 * @param fieldList
	 * @return 发生变化返回true,否则返回false
	 * @throws WCMException
	 */
	private boolean isStructureChanged(StatView view, List fieldList)
			throws WCMException {
		// Checks run in order, and the first hit returns true: a new view is never changed; then a
		// rename (the table is named after the view); then a new field or a changed position, name
		// or type; then a count that differs from the stored maps. Example: 4 stored maps and an
		// unchanged list of 3 give true.
		if (view.isAddMode()) {
			return false; // 新增的视图不视为结构变化
		}
		if (view.isChangeProperty("VIEWNAME")) { // 视图名称变化
			s_logger.debug(I18NMessage.get(StatMgr.class, "StatMgr.label39", "临时统计表名称变化了，结构变化了。"));
			return true;
		}
		for (int i = 0; i < fieldList.size(); i++) {
			StatFieldMap fieldMap = (StatFieldMap) fieldList.get(i);
			if (fieldMap == null) {
				s_logger.error(I18NMessage.get(StatMgr.class, "StatMgr.label40", "字段列表中有一个为空！"));
			} else {
				if (fieldMap.isAddMode()) {
					s_logger.debug(I18NMessage.get(StatMgr.class,"StatMgr.label41", "新增了字段，结构变化了。"));
					return true;
				}
				if (fieldMap.isChangeProperty("FIELDPOS")
						|| fieldMap.isChangeProperty("FIELDNAME")
						|| fieldMap.isChangeProperty("FIELDTYPE")) {
					s_logger.debug(I18NMessage.get(StatMgr.class, "StatMgr.label42","字段映射表中的关键信息发生了变化，结构变化了。"));
					return true;
				}
			}
		}
		// 数据表对照
		StatFieldMaps tempList = getViewFields(view.getId());
		if (tempList.size() != fieldList.size()) {
			s_logger.debug(I18NMessage.get(StatMgr.class, "StatMgr.label43","字段数目发生了变化，结构变化了。"));
			return true;
		}
		return false;
	}

	/**
	 * 清空指定的ID视图对应的统计结果数据
	 * 
	 * @param nViewId
	 *            欲删除其统计结果数据的视图ID。若视图未找到将引发异常
	 * @throws WCMException
	 *             删除统计结果时引发
	 */
	public void clearStatResult(int nViewId) throws WCMException {
		// Checks the stored type directly, not a pending one; non-template views are logged and
		// left alone.
		StatView view = StatView.findById(nViewId);
		if (view == null)
			throw new WCMException(200006,I18NMessage.get(StatMgr.class, "StatMgr.label44","没有找到指定的[id=") + nViewId	+ I18NMessage.get(StatMgr.class, "StatMgr.label45","]的统计视图!"));
		if (view.getViewType() != 1) {
			s_logger.error(I18NMessage.get(StatMgr.class, "StatMgr.label46","当前统计视图不是模板型，不需要删除数据！"));
			return;
		}
		String sSQL = "DELETE FROM " + view.getResultTable();
		s_logger.debug(I18NMessage.get(StatMgr.class, "StatMgr.label47","删除临时表中的数据：") + sSQL);
		try {
			DBManager db = DBManager.getDBManager();
			db.sqlExecuteUpdate(sSQL);
		} catch (WCMException e) {
			throw new WCMException(1100,I18NMessage.get(StatMgr.class, "StatMgr.label48","删除临时表中的数据时失败：SQL=【") + sSQL
					+ "】", e);
		}
	}

	/**
	 * Deletes every view of the host, of any type, recording each success or failure and carrying
	 * on; the host itself is deleted last, and its outcome is recorded the same way.
	 */
	public Reports deleteStatHost(StatHost host) throws WCMException {
		if (host == null)
			throw new WCMException(10,I18NMessage.get(StatMgr.class, "StatMgr.label49","当前统计主体为空,无效的统计主体,无法删除!"));
		Reports reports = new Reports(I18NMessage.get(StatMgr.class, "StatMgr.label50","删除统计主体"));
		StatViews views = this.getStatViews(host.getHostName(),0,null);
		for (int i = 0; i < views.size(); i++) {
			StatView view = (StatView) views.getAt(i);
			if (view == null) {
				s_logger.error(I18NMessage.get(StatMgr.class, "StatMgr.label51","删除统计视图时有一个为空！"));
				reports.addFailedReport(I18NMessage.get(StatMgr.class, "StatMgr.label52","删除统计视图时有一个为空"), null);
			} else {
				try {
					this.deleteStatView(view);
					reports.addSucessedReport(I18NMessage.get(StatMgr.class, "StatMgr.label53","删除统计视图[") + view.getViewName() + I18NMessage.get(StatMgr.class, "StatMgr.label54","]成功！"));
				} catch (Exception e) {
					reports.addFailedReport(I18NMessage.get(StatMgr.class, "StatMgr.label53","删除统计视图[") + view.getViewName() + I18NMessage.get(StatMgr.class, "StatMgr.label55","]失败！"), e); 
				}
			}
		}
		try {
			host.delete(getLoginUser());
			reports.addSucessedReport(I18NMessage.get(StatMgr.class, "StatMgr.label56","删除统计主体[") + host.getHostName() + I18NMessage.get(StatMgr.class, "StatMgr.label54","]成功！"));
		} catch (Exception e) {
			reports.addFailedReport(I18NMessage.get(StatMgr.class, "StatMgr.label56","删除统计主体[") + host.getHostName() + I18NMessage.get(StatMgr.class, "StatMgr.label55","]失败！"), e);
		}
		return reports;
	}
	
    /**
     * Same query as the private getViewFields, but the view must exist first.
     */
    public StatFieldMaps getStatFieldsByView( int nViewId ) throws WCMException
    {
    	StatView view = StatView.findById(nViewId);
		assertViewFound(nViewId, view);
    	String strCond = "STATVIEWID = " + nViewId;
    	WCMFilter filter = new WCMFilter("", strCond, "FIELDTOP DESC, FIELDPOS ASC" );
    	StatFieldMaps fieldList = StatFieldMaps.openWCMObjs( getLoginUser(), filter );
    	return fieldList;
    }

    /**
     * 获得系统统计视图对应的字段映象列表
     * @param view 系统统计视图
     * @return 系统统计视图对应的字段映象列表
     * @throws WCMException
     */
    private StatFieldMaps getViewFields(StatView view) throws WCMException {
    	// FIELDTOP DESC puts the top field first, then FIELDPOS orders the rest;
    	// insertResultIntoDb builds its columns in this order.
    	String strCond = "STATVIEWID = " + view.getId();
    	WCMFilter filter = new WCMFilter("", strCond, "FIELDTOP DESC, FIELDPOS ASC" );
    	StatFieldMaps fieldList = StatFieldMaps.openWCMObjs(getLoginUser(), filter);
    	return fieldList;
    }
    /**
     * All object lookups, saves and deletes in this class run as the user from ContextHelper.
     */
    private User getLoginUser(){
    	return ContextHelper.getLoginUser();
    }
}
