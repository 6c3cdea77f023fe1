/*
 * Holds the clauses of a select statement (select, from, where, group, order), its ordered
 * placeholder values and its paging settings, and renders them as a query string and a matching
 * count query. Setters for from, where, order and select drop the cached SQL strings, so toSQL and
 * toCountSQL rebuild them on the next call. Before building, both screen the clauses through
 * InjectSQLHelper, then cut the where and order text at the first match of a pattern. mergeWith
 * folds another filter into this one, ANDing conditions and appending its parameters.
 * findSelectField and containsSelectFields look up fields in the select list by name.
 */
package com.calbedor.infra.persistent;

import com.calbedor.infra.db.QueryFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class WCMFilter implements Cloneable {
	Logger logger = Logger.getLogger(WCMFilter.class);
	/**
	 * 用于过滤掉潜在的SQL注入漏洞 delete,update,insert是三个常用操作
	 */
	private static final String REG_REMOVE_INJECT_SQL = "(?i)([;'\n\r\\-]|[\\s\\/]delete[\\s\\/]|[\\s\\/]update[\\s\\/]|[\\s\\/]insert[\\s\\/]).*";
	// where子句的过滤不截断单引号和'-'
	private static final String REG_REMOVE_INJECT_WHERE = "(?i)([;\n\r]|[\\s\\/]delete[\\s\\/]|[\\s\\/]update[\\s\\/]|[\\s\\/]insert[\\s\\/]).*";

	protected String from = "";

	protected String where = "";

	protected String order = "";

	protected String select = "";

	protected String group = "";

	protected String orderSelect = "";

	/**
	 * Zero, the not-limited value, means no row cap; mergeWith only takes a cap from the other
	 * filter when it is positive.
	 */
	protected int maxRowNumber = NOTLIMITED_OPEN_OPEN_RECORD_COUNT;

	// 分页字段
	protected int m_nPageSize = 20;

	/**
	 * Cached result of toSQL; null means it must be rebuilt. The setters for from, where, order
	 * and select reset it, and so do copy and mergeWith.
	 */
	protected String m_SQL = null;

	/**
	 * Cached result of toCountSQL; among the setters only those for from and where reset it, since
	 * the count query has no order or select clause.
	 */
	protected String m_SQLCountQuery = null;

	public static int DEFAULT_OPEN_RECORD_COUNT = 1000;

	public static int NOTLIMITED_OPEN_OPEN_RECORD_COUNT = 0;

	// 查询参数表
	private List m_listSearchValues = null;

	/**
	 * Upper-cased bare field names parsed from select by makeSelectFields, built on the first
	 * containsSelectFields call and then reused; an empty array stands for select all.
	 */
	private String[] m_pSelectFields;

	public WCMFilter() {

	}

	/**
	 * Takes every clause and the paging state through copy; a null source leaves an empty filter.
	 */
	public WCMFilter(WCMFilter _filter) {
		this.copy(_filter);
	}

	public WCMFilter(String _from, String _where, String _order) {
		this(_from, _where, _order, "");
	}

	public WCMFilter(String _from, String _where, String _order, String _select) {

		this.from = _from;
		this.where = _where;
		this.order = _order;
		this.select = _select;
	}

	public WCMFilter(String _from, String _where, String _order,
			String _select, String _orderSelect) {
		this.from = _from;
		this.where = _where;
		this.order = _order;
		this.select = _select;
		this.orderSelect = _orderSelect;
	}


	public WCMFilter(String _from, String _where, String _order,
			String _select, int _nMaxSize) {

		this.from = _from;
		this.where = _where;
		this.order = _order;
		this.select = _select;
		this.maxRowNumber = _nMaxSize;
	}

	/**
	 * 从QueryFilter构造
	 */
	public WCMFilter(QueryFilter _queryFilter) {
		// A null QueryFilter leaves every clause at its empty default.
		if (_queryFilter == null)
			return;
		this.from = _queryFilter.getFrom();
		this.where = _queryFilter.getWhere();
		this.order = _queryFilter.getOrder();
		this.select = _queryFilter.getSelect();

		this.m_listSearchValues = _queryFilter.getSearchValues();
	}

	public void clear() {
		this.from = "";
		this.where = "";
		this.order = "";
		this.select = "";
		// Zero equals NOTLIMITED_OPEN_OPEN_RECORD_COUNT, so a cleared filter has no row cap.
		this.maxRowNumber = 0;
		this.group = "";
		this.m_SQL = null;
		this.m_SQLCountQuery = null;

		// The list is emptied in place before being dropped, so any other filter or caller holding
		// the same list object also sees it emptied.
		if (this.m_listSearchValues != null) {
			this.m_listSearchValues.clear();
			this.m_listSearchValues = null;
		}

	}

	public void copy(WCMFilter _filterSrc) {
		// 初始化
		if (_filterSrc == null) {
			// A null source resets this filter instead of leaving its old clauses behind.
			this.clear();
			return;
		}

		from = _filterSrc.getFrom();
		where = _filterSrc.getWhere();
		order = _filterSrc.getOrder();
		group = _filterSrc.getGroup();
		select = _filterSrc.getSelect();
		orderSelect = _filterSrc.getOderSelect();
		maxRowNumber = _filterSrc.getMaxRowNumber();

		// The parameters go into a new ArrayList, so later adds on either filter do not show up in
		// the other; the values themselves are shared.
		this.m_listSearchValues = _filterSrc.m_listSearchValues == null ? null
				: new ArrayList(_filterSrc.m_listSearchValues);
		this.m_bForceFirstLoadIds = _filterSrc.m_bForceFirstLoadIds;
		this.m_nPageSize = _filterSrc.m_nPageSize;
		this.m_nCurrPage = _filterSrc.m_nCurrPage;

		// Both caches are dropped because the copied clauses may differ from those the cached
		// strings came from.
		m_SQL = null;
		m_SQLCountQuery = null;
	}

	/**
	 * 复制一个新的WCMFilter对象
	 */
	public Object clone() {
		// Builds a fresh filter through the copy constructor rather than Object.clone, so the
		// parameter list is duplicated and the SQL caches start empty.
		return new WCMFilter(this);
	}

	public String getFrom() {
		return from == null ? "" : from;
	}

	public void setFrom(String _from) {
		from = _from;
		m_SQL = null;
		m_SQLCountQuery = null;
	}

	public String getWhere() {
		return where == null ? "" : where;
	}

	public void setWhere(String _where) {
		where = _where;
		m_SQL = null;
		m_SQLCountQuery = null;
	}

	public String getOrder() {
		return order == null ? "" : order;
	}

	public void setOrder(String _order) {
		order = _order;
		// Only the full query is invalidated; the count query has no order clause.
		m_SQL = null;
	}

	public String getSelect() {
		return select == null ? "" : select;
	}

	public void setSelect(String _select) {
		select = _select;
		// Only the full query is invalidated; the count query always selects count(*).
		m_SQL = null;
	}

	public String getOderSelect() {
		return orderSelect == null ? "" : orderSelect;
	}

	public void setOrderSelect(String _orderSelect) {
		orderSelect = _orderSelect;
	}

	public void setGroup(String _group) {
		group = _group;
	}

	public String getGroup() {
		return group == null ? "" : group;
	}

	public int getMaxRowNumber() {
		return maxRowNumber;
	}

	public void setMaxRowNumber(int _maxRowNumber) {
		maxRowNumber = _maxRowNumber;
	}

	/**
	 * 与新的Filter合并成一个Filter
	 * 
	 * @param _filter
	 * @return 合并后的当前Filter
	 */
	public WCMFilter mergeWith(WCMFilter _filter) {
		if (_filter == null)
			return this;

		StringTokenizer stFrom = null;
		String sTableName = "";
		String sFilterCon = _filter.getSelect();
		// The other filter's select list goes first: this "a.x" merged with "b.y" gives "b.y,a.x".
		if (sFilterCon.length() > 0) {
			if ((this.select == null) || (this.select.length() == 0)) {
				this.select = sFilterCon;
			} else
				this.select = sFilterCon + "," + this.select;
		}

		// 额外SELECT字句
		sFilterCon = _filter.getExtSelect();
		if (sFilterCon.length() > 0) {
			if ((this.extSelect == null) || (this.extSelect.length() == 0)) {
				this.extSelect = sFilterCon;
			} else
				this.extSelect = sFilterCon + "," + this.extSelect;
		}

		sFilterCon = _filter.getFrom();
		if (sFilterCon.length() > 0) {
			// Each table of the other from list is appended unless its name already occurs
			// anywhere in the current from text, compared case-insensitively as a substring.
			// Tokens come from the upper-cased string, so appended names are upper-case and keep
			// any leading space: "WCMDocument" merged with "WCMChannel, WCMDocument" becomes
			// "WCMDocument,WCMCHANNEL".
			stFrom = new StringTokenizer(sFilterCon.toUpperCase(), ",");
			while (stFrom.hasMoreElements()) {
				sTableName = (String) stFrom.nextElement();
				if (from.toUpperCase().indexOf(sTableName.toUpperCase().trim()) < 0) {
					if (from.length() > 0)
						from += ",";
					from += sTableName;
				}
			}
		}

		sFilterCon = _filter.getWhere();
		if (sFilterCon.length() > 0) {
			if ((where != null) && (where.length() > 0)) {
				// Both conditions are parenthesised so an OR in either stays inside its own group:
				// "a=1 or b=2" and "c=3" give "(a=1 or b=2) and (c=3)".
				this.where = "(" + where + ") and (" + sFilterCon + ")";
			} else {
				this.where = sFilterCon;
			}
		}

		// Order and group are replaced, not combined, whenever the other filter sets them.
		sFilterCon = _filter.getOrder();
		if (sFilterCon.length() > 0)
			this.order = sFilterCon;

		sFilterCon = _filter.getGroup();
		if (sFilterCon.length() > 0)
			this.group = sFilterCon;

		// A cap of zero or less in the other filter leaves this cap in place.
		if (_filter.getMaxRowNumber() > 0)
			this.maxRowNumber = _filter.getMaxRowNumber();

		// 分页字段
		this.m_nPageSize = _filter.m_nPageSize;
		// Page size is always taken over, but the current page only when the other filter has one,
		// since -1 marks no page.
		if (_filter.m_nCurrPage > -1) {
			this.m_nCurrPage = _filter.m_nCurrPage;
		}

		// 合并动态占位符参数
		if (_filter.getSearchValues() != null) {
			// The other filter's values go after this filter's, the same order in which its where
			// text follows this where text. When this filter has no list, it takes the other's
			// list object itself, so later adds through this filter also change that list.
			if (null != this.m_listSearchValues) {
				this.m_listSearchValues.addAll(_filter.getSearchValues());
			} else {
				this.m_listSearchValues = _filter.getSearchValues();
			}
		}

		// 是否分页
		this.m_bContainsPager = _filter.m_bContainsPager;

		// The pager and load-all flags are always taken from the other filter.
		this.m_bLoadAll = _filter.m_bLoadAll;
		// Both caches are dropped so the merged clauses are rendered on the next call.
		m_SQLCountQuery = null;
		
		m_SQL = null;

		return this;
	}

	/** 验证SQL语句中有无注入漏洞 * */
	private final void validInjectSQL() {
     	// Checks run in the order select, from, where, group, order. The first clause that
     	// InjectSQLHelper rejects is logged with a new Exception, which only records the caller's
     	// stack, and a RuntimeException then stops the build.
     	if (InjectSQLHelper.containsInjectSelectSQL(select)) {
			logger.error("Inject select[" + select + "]\nFilterInfo:" + this,
					new Exception("who call me?"));
			throw new RuntimeException("Invalid select! Inject?!");
		}
     	if (InjectSQLHelper.containsInjectFromSQL(from)) {
			logger.error("Inject from[" + from + "]\nFilterInfo:" + this,
					new Exception("who call me?"));
			throw new RuntimeException("Invalid from! Inject?!");
		}
     	if (InjectSQLHelper.containsInjectWhereSQL(where)) {
			logger.error("Inject where[" + where + "]\nFilterInfo:" + this,
					new Exception("who call me?"));
			throw new RuntimeException("Invalid where! Inject?!");
		}
     	if (InjectSQLHelper.containsInjectGroupBySQL(group)) {
			logger.error("Inject Group[" + group + "]\nFilterInfo:" + this,
					new Exception("who call me?"));
			throw new RuntimeException("Invalid group! Inject?!");
		}
     	if (InjectSQLHelper.containsInjectOrderSQL(order)) {
			logger.error("Inject order[" + order + "]\nFilterInfo:" + this,
					new Exception("who call me?"));
			throw new RuntimeException("Invalid order! Inject?!");
		}
	}

	public String toSQL() {
		// Public callers always get the injection check before a fresh build.
		return toSQL(true);
	}

	/** 原SQL语句中选觉WHERE GROUPBY ORDER等子句中字符过滤 * */
	private String toSQL(boolean _bCheckInject) {
		// A cached string is returned without a new check; it was checked when built, and the
		// setters for from, where, order and select clear it.
		if (m_SQL != null)
			return m_SQL;
		if (_bCheckInject)
			validInjectSQL();
		
		// An empty select is passed with * as the showNull fallback.
		m_SQL = "select " + CMyString.showNull(select, "*") + " from " + from;
		if (!CMyString.isEmpty(where)) {
			// 过滤where和order语句中的注入SQL的特殊字符
			String temp = "";
			// The pattern cuts the where text from the first semicolon, line break, or delete,
			// update or insert word bounded by space or slash, to the end: "docid=5; drop x"
			// becomes "docid=5". If the replace throws, the error is logged and temp stays empty,
			// so the where clause is left out.
			try {
				// 通过正则找到关键词后截取它前面的部分拼sql
				temp = where.replaceAll(REG_REMOVE_INJECT_WHERE, "");
				
			} catch (Throwable e) {
				logger.error("过滤where条件中的特殊字符出错", e);

			}
			// An empty result after cutting, as when where starts with a semicolon, leaves the
			// query with no where clause.
			if (!CMyString.isEmpty(temp)) {
				m_SQL += " where " + temp;
			}
		}
		if (this.group != null && this.group.length() > 0) {
			m_SQL += " group by " + this.group;
		}
		if (!CMyString.isEmpty(order)) {
			
			// Order text is cut the same way but also at quotes and hyphens, so "docid desc--x"
			// becomes "docid desc". This replace has no try block, so a regex error propagates.
			String temp = order.replaceAll(REG_REMOVE_INJECT_SQL, "");
			//对于order条件中存在注入模式的语句直接过滤掉
			if (!CMyString.isEmpty(temp)) {
				m_SQL += " order by " + temp;
			}
		}

		return m_SQL;
	}

	public String toCountSQL() {
		// 已经生成过SQL语句,直接返回之
		if (m_SQLCountQuery != null) {
			return m_SQLCountQuery;
		}
		// Unlike toSQL, validation runs every time the count string is rebuilt; there is no
		// unchecked path.
		validInjectSQL();
		// The count query leaves out select and order, which do not change the row count.
		m_SQLCountQuery = "select count(*) from " + from;

		if (!CMyString.isEmpty(where)) {
			// 过滤where语句中的注入SQL的特殊字符
			String temp = where.replaceAll(REG_REMOVE_INJECT_WHERE, "");
			//对于where条件中存在注入模式的语句直接过滤掉
			if (!CMyString.isEmpty(temp)) {
				m_SQLCountQuery += " where " + temp;
			}
		}
		if (this.group != null && this.group.length() > 0) {
			m_SQLCountQuery += " group by " + this.group;
		}
		// The finished statement is also passed whole to InjectSQLHelper.validSQL together with
		// this filter.
		InjectSQLHelper.validSQL(m_SQLCountQuery, this);
		return m_SQLCountQuery;
	}

	public String toString() {
		// Uses toSQL(false) so printing a filter does not throw for rejected clauses. The earlier
		// cache value is put back so that toSQL() never serves this unchecked string.
		String sCachedSQL = m_SQL;
		String sSQL = toSQL(false);
		m_SQL = sCachedSQL;
		if (m_listSearchValues == null)
			return sSQL;

		// Capacity allows about 12 characters per parameter. Each value follows on its own line as
		// "Param#1:value", numbered from one.
		StringBuffer sbParamerts = new StringBuffer(sSQL.length() + 5
				+ m_listSearchValues.size() * 12);
		sbParamerts.append(sSQL);
		int nSize = m_listSearchValues.size();
		for (int i = 0; i < nSize; i++) {
			sbParamerts.append('\n');
			sbParamerts.append("Param#");
			sbParamerts.append((i + 1));
			sbParamerts.append(":");
			sbParamerts.append(m_listSearchValues.get(i));
		}

		return sbParamerts.toString();
	}

	public String toCountQueryInfo() {
		// Goes through toCountSQL, so unlike toString this validates and caches the count query
		// and can throw.
		String sSQL = toCountSQL();
		if (m_listSearchValues == null)
			return sSQL;

		StringBuffer sbParamerts = new StringBuffer(sSQL.length() + 5
				+ m_listSearchValues.size() * 12);
		sbParamerts.append(sSQL);
		int nSize = m_listSearchValues.size();
		for (int i = 0; i < nSize; i++) {
			sbParamerts.append('\n');
			sbParamerts.append("Param#");
			sbParamerts.append((i + 1));
			sbParamerts.append(":");
			sbParamerts.append(m_listSearchValues.get(i));
		}

		return sbParamerts.toString();
	}

	public boolean isToGetAll() {
		// A null or blank where means the query reads every row.
		return (where == null || where.trim().length() == 0);
	}

	/**
	 * 查找select字句是否有某个字段
	 * 
	 * @param _fieldName
	 *            字段名称(不包括表名)
	 * @return 如果有返回字段在select中的表达式, 例如 Document.DocName 没有，则返回null
	 */
	public String findSelectField(String _fieldName) {
		if ((select == null) || (select.length() == 0))
			return null;

		// The search runs on an upper-cased copy, but the result is cut from the original select,
		// so the caller gets the original case.
		String sToLook = select.toUpperCase();
		char[] buff = sToLook.toCharArray();
		String sField = _fieldName.toUpperCase();
		int nFieldLen = _fieldName.length();
		int nPos = 0;
		boolean bFound = false;
		while (true) {
			// 查找字段位置
			nPos = sToLook.indexOf(sField, nPos);
			if (nPos < 0)
				return null;

			// 确定是否是单词起头
			if ((nPos > 0) && (buff[nPos - 1] != ' ') && (buff[nPos - 1] != ',')
					&& (buff[nPos - 1] != '.')) {
				nPos += nFieldLen;
				continue;
			}

			// 确定是否是单词结尾
			int index = nPos + nFieldLen;
			if (index < buff.length) {
				// 如果不是单词结尾则下一个
				if ((buff[index] != ' ') && (buff[index] != ',')) {
					nPos += nFieldLen + 1;
					continue;
				} else if (buff[index] == ' ') {
					// 是单词结尾判断是否是As
					do {
						index++;
					} while ((index < buff.length) && (buff[index] == ' '));
					// A following word that starts with A is taken as an alias keyword, and the
					// hit is skipped. For "WCMDocument.DocId as DocId2", the hit at 12 is followed
					// by "AS" and skipped, "DOCID2" then fails the end check, and the result is
					// null.
					if (index < buff.length && buff[index] == 'A') {
						nPos = index + 2;
						continue;
					}
				}
			}

			// 找到该Field
			bFound = true;
			break;
		}

		// 找到该字段的起始位置
		int index;
		// Scans back to the nearest comma to get the whole select item; with no comma the item
		// starts at 0. For "WCMDocument.DocId" the hit is at 12, no comma comes before it, and the
		// result is "WCMDocument.DocId".
		for (index = nPos - 1; index >= 0; index--) {
			if (buff[index] == ',') {
				index++;
				break;
			}
		}
		if (index < 0)
			index = 0;

		// Everything from the item start is kept, so for the last sample in main the result is
		// "distinct WCMDocument.docid".
		return select.substring(index, nPos + nFieldLen).trim();
	}

	/**
	 * Prints findSelectField("DocId") for each sample select list. It then merges a filter with
	 * order "docid asc" and cap 10 into one with "chnlid desc", cap 20 and select *, which prints
	 * "docid asc", 10 and "*"; the merged-in select is empty, so * stays.
	 */
	public static void main(String[] args) {
		WCMFilter filter = new WCMFilter("", "", "", "Document.DocId");
		String[] arrSelect = new String[] {
				"WCMDocument.DocId",
				"WCMDocument.DocId as DocId2",
				"WCMDocument.DocId as DocId2, WCMTest.TestId as DocId",
				"WCMDocument.MyDocId",
				"distinct WCMDocument.docid,WCMDocument.doctitle,WCMDocument.docstatus,WCMDocument.docchannel,WCMDocument.docauthor,WCMDocument.crtime,WCMDocument.cruser,WCMDocument.RightDefined,WCMDocument.DocType" };
		for (int i = 0; i < arrSelect.length; i++) {
			filter.setSelect(arrSelect[i]);
			System.out.println("[" + i + "] " + filter.findSelectField("DocId"));
		}

		WCMFilter oldFilter = new WCMFilter("", "", "docid asc", "", 10);
		WCMFilter newFilter = new WCMFilter("", "", "chnlid desc", "*", 20);
		newFilter.mergeWith(oldFilter);

		System.out.println(newFilter.getOrder());
		System.out.println(newFilter.getMaxRowNumber());
		System.out.println(newFilter.getSelect());
	}

	public List getSearchValues() {
		return m_listSearchValues;
	}

	public void setSearchValues(List _searchValues) {
		this.m_listSearchValues = _searchValues;
	}

	/**
	 * An index equal to size appends and a smaller index replaces the value there; a larger index
	 * makes ArrayList.add throw IndexOutOfBoundsException. Values are stored as Integer.
	 */
	public void addSearchValues(int _nIndex, int _nSearchValue) {
		if (m_listSearchValues == null)
			m_listSearchValues = new ArrayList();

		if (m_listSearchValues.size() <= _nIndex)
			m_listSearchValues.add(_nIndex, new Integer(_nSearchValue));
		else
			m_listSearchValues.set(_nIndex, new Integer(_nSearchValue));
	}

	/**
	 * 以为传进来的参数都是字段在参数列表中从0开始的索引， 那么还是在列表末尾，即使用size() 在有效索引内就用实际索引
	 * 弊端：客户程序如果追加2个或更多个索引，会错误，因必须保证逐一添加 默认为0
	 */
	public void addSearchValues(int _nSearchValue) {
		// Appends by passing the current size, or 0 when no list exists yet.
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();

		addSearchValues(nIndex, _nSearchValue);
	}

	public void addSearchValues(long _lSearchValue) {
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();

		// Stored as Long through the shared addSearchValue, which follows the same
		// append-or-replace rule.
		addSearchValue(nIndex, new Long(_lSearchValue));

	}

	public void addSearchValues(int _nIndex, float _fSearchValue) {
		Object value = new Float(_fSearchValue);
		addSearchValue(_nIndex, value);
	}

	/**
	 * Shared by the long and float overloads; it creates the list on first use, appends at index
	 * == size, replaces below it, and throws above it.
	 */
	private void addSearchValue(int _nIndex, Object _value) {
		if (m_listSearchValues == null)
			m_listSearchValues = new ArrayList();

		if (m_listSearchValues.size() <= _nIndex)
			m_listSearchValues.add(_nIndex, _value);
		else
			m_listSearchValues.set(_nIndex, _value);
	}

	public void addSearchValues(float _value) {
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();
		addSearchValues(nIndex, _value);

	}

	/**
	 * Same index rule as the int overload, with the value stored as Double.
	 */
	public void addSearchValues(int _nIndex, double _dSearchValue) {
		if (m_listSearchValues == null)
			m_listSearchValues = new ArrayList();

		if (m_listSearchValues.size() <= _nIndex)
			m_listSearchValues.add(_nIndex, new Double(_dSearchValue));
		else
			m_listSearchValues.set(_nIndex, new Double(_dSearchValue));
	}

	/**
	 * 以为传进来的参数都是字段在参数列表中从0开始的索引， 那么还是在列表末尾，即使用size() 在有效索引内就用实际索引
	 * 弊端：客户程序如果追加2个或更多个索引，会错误，因必须保证逐一添加 默认为0
	 */
	public void addSearchValues(double _value) {
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();
		addSearchValues(nIndex, _value);
	}

	public void addSearchValues(int _nIndex, String _sSearchValue) {
		if (m_listSearchValues == null) {
			m_listSearchValues = new ArrayList();
		}

		if (m_listSearchValues.size() <= _nIndex) {
			m_listSearchValues.add(_nIndex, _sSearchValue);
		} else {
			m_listSearchValues.set(_nIndex, _sSearchValue);
		}
	}

	/**
	 * 以为传进来的参数都是字段在参数列表中从0开始的索引， 那么还是在列表末尾，即使用size() 在有效索引内就用实际索引
	 * 弊端：客户程序如果追加2个或更多个索引，会错误，因必须保证逐一添加 默认为0
	 */
	public void addSearchValues(String _value) {
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();
		addSearchValues(nIndex, _value);
	}

	public void addSearchValues(int _nIndex, CMyDateTime _dtTime) {
		if (m_listSearchValues == null)
			m_listSearchValues = new ArrayList();

		if (m_listSearchValues.size() <= _nIndex)
			m_listSearchValues.add(_nIndex, _dtTime);
		else
			m_listSearchValues.set(_nIndex, _dtTime);
	}

	/**
	 * 以为传进来的参数都是字段在参数列表中从0开始的索引， 那么还是在列表末尾，即使用size() 在有效索引内就用实际索引
	 * 弊端：客户程序如果追加2个或更多个索引，会错误，因必须保证逐一添加 默认为0
	 */
	public void addSearchValues(CMyDateTime _value) {
		int nIndex = 0;
		if (this.m_listSearchValues != null)
			nIndex = this.m_listSearchValues.size();
		addSearchValues(nIndex, _value);
	}

	/**
	 * 是否当是动态取数据时第一次取的是ID列表
	 */
	private boolean m_bForceFirstLoadIds = false;

	public boolean isForceFirstLoadIds() {
		return m_bForceFirstLoadIds;
	}

	public void setForceFirstLoadIds(boolean forceFirstLoadIds) {
		m_bForceFirstLoadIds = forceFirstLoadIds;
	}

	public int getPageSize() {
		return m_nPageSize;
	}

	public void setPageSize(int pageSize) {
		this.m_nPageSize = pageSize;
	}

	/**
	 * Blank names return false. An empty parsed list means select is empty or *, so every name
	 * matches; otherwise names are compared upper-cased and without table prefix.
	 */
	public boolean containsSelectFields(String _sFieldName) {
		if (_sFieldName == null
				|| (_sFieldName = _sFieldName.trim()).length() == 0)
			return false;

		// Parsed on first use and kept: for select "Document.DocId" the list is {"DOCID"}, so
		// containsSelectFields("docid") is true.
		if (this.m_pSelectFields == null)
			makeSelectFields();

		int nSelectFieldsCount = this.m_pSelectFields.length;
		if (nSelectFieldsCount == 0) // 全部
			return true;

		_sFieldName = _sFieldName.toUpperCase();
		for (int i = 0; i < nSelectFieldsCount; i++) {
			if (this.m_pSelectFields[i].equals(_sFieldName)) {
				return true;
			}
		}

		return false;
	}

	public boolean isFromMultiTable() {
		if (this.from == null)
			return false;

		// A comma at index 0 is not counted; only a comma after the first table name makes this
		// true.
		return this.from.indexOf(',') > 0 ? true : false;
	}

	/**
	 * Each comma-separated item keeps its last space-separated word, then the part after the first
	 * dot: "WCMDocument.DocId as DocId2" becomes "DOCID2", and "Document.DocId" becomes "DOCID".
	 */
	private void makeSelectFields() {
		this.m_pSelectFields = new String[0];

		if (this.select == null || this.select.length() == 0
				|| this.select.equals("*"))
			return;

		String[] pTempFields = this.select.split(",");
		for (int i = 0; i < pTempFields.length; i++) {
			String sField = pTempFields[i].trim();
			int nPos = sField.lastIndexOf(' ');
			if (nPos > 0)
				sField = sField.substring(nPos + 1);
			nPos = sField.indexOf('.');
			if (nPos > 0)
				sField = sField.substring(nPos + 1);
			pTempFields[i] = sField.toUpperCase();
		}

		this.m_pSelectFields = pTempFields;

	}

	/**
	 * -1 marks that no current page is set.
	 */
	protected int m_nCurrPage = -1;

	public int getCurrPage() {
		return m_nCurrPage;
	}

	public void setCurrPage(int _currPage) {
		this.m_nCurrPage = _currPage;
	}

	private boolean m_bContainsPager = true;

	/**
	 * Turning the pager on sets page 1 when no page is set; turning it off resets the page to -1.
	 */
	public void setContainsPager(boolean _value) {
		if (_value)
			if (m_nCurrPage < 0)
				m_nCurrPage = 1; // 默认设置为1

		// 如果为false时，设置为没有分页标记
		if (_value == false)
			m_nCurrPage = -1;

		this.m_bContainsPager = _value;
	}

	public boolean isContainsPager() {
		return m_bContainsPager;
	}

	private boolean m_bLoadAll = false;

	/**
	 * Extra select text kept apart from select; mergeWith puts the other filter's text first with
	 * a comma, as it does for select.
	 */
	private String extSelect;

	public void setLoadAll(boolean _value) {
		m_bLoadAll = _value;
	}

	public boolean isLoadAll() {
		return m_bLoadAll;
	}

	public String getExtSelect() {
		return extSelect == null ? "" : extSelect;
	}

	public void setExtSelect(String extSelect) {
		this.extSelect = extSelect;
	}
}
