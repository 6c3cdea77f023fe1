/*
 * Static helpers that extend a WCMFilter from a MethodContext's request values. They add a
 * like-based where clause built from SearchKey and SearchValue, the context's own query filter,
 * and an order taken from OrderField and OrderType. Field names and order text must match
 * identifier patterns before they are placed into SQL text.
 */
package com.calbedor.webframework.context;

import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.StringTokenizer;

/**
 * MethodContext实行辅助类，主要针对MethodContext对象进行逻辑处理
 * 比如基于参数的查询逻辑 等等
 *
 * 
 */
public class MethodContextHelper
{

	private MethodContextHelper() {
	}

	/**
	 * 用于组织表达式如,modified like '%1%'or cruser like '%1%'
	 */
	public static final String ATTR_NAME_SEARCHKEY = "SearchKey";

	/**
	 * 用于组织表达式,modified like '%1%'or cruser like '%1%'
	 */
	public static final String ATTR_NAME_SEARCHVALUE = "SearchValue";

	/**
	 * 用于标注排序字段,相当于filter.order中的排序字段.
	 */
	public static final String NAME_PARAMETER_ORDERBY_FIELD = "OrderField";

	/**
	 * 用于标注排序类型,相当于filter.order中的排序类型.
	 */
	public static final String NAME_PARAMETER_ORDERBY_TYPE = "OrderType";

	public static WCMFilter mergeMoreFilter(MethodContext _context,
			WCMFilter _filter) {
		// Merges into the given filter, or into a new one when it is null: first the context's
		// filter from getExtraWCMFilter, then the search where clause. A valid order from the
		// request then replaces whatever order the merges left.
		String sWhere = getWhereStr(_context);
		WCMFilter result = new WCMFilter();
		result.setWhere(sWhere);
		if (_filter == null) // 如果原样参数==null
		{
			_filter = new WCMFilter();
		}
		_filter.mergeWith(_context.getExtraWCMFilter());
		_filter.mergeWith(result);

		String sOrder = getOrderStr(_context);
		if (!CMyString.isEmpty(sOrder))
			_filter.setOrder(sOrder);
		return _filter;
	}

	private static String getOrderStr(MethodContext _context) {
		// Returns null when OrderField is empty or not a valid order list, which leaves the merged
		// order in place.
		String sOrderField = _context.getValue(NAME_PARAMETER_ORDERBY_FIELD);
		if (CMyString.isEmpty(sOrderField) || !isOrderExpression(sOrderField))
			return null;
		String sOrderType = _context.getValue(NAME_PARAMETER_ORDERBY_TYPE);
		// OrderType is appended only when it is exactly asc or desc, ignoring case, and the last
		// field item carries no direction of its own.
		if (!CMyString.isEmpty(sOrderType) && sOrderType.trim().matches("(?i)asc|desc")
				&& !sOrderField.substring(sOrderField.lastIndexOf(',') + 1).trim()
						.matches("(?i).*\\s(?:asc|desc)"))
			sOrderField = sOrderField + " " + sOrderType.trim();
		// For example, OrderField "name" with OrderType "DESC" gives "name DESC", while "a, b asc"
		// with "desc" stays "a, b asc".
		return sOrderField;
	}

	private static final String SQL_FIELD = "[\\p{L}_][\\p{L}\\p{N}_$]*(?:\\.[\\p{L}_][\\p{L}\\p{N}_$]*)*";

	private static boolean isOrderExpression(String _sOrder) {
		String[] pItems = _sOrder.split(",", -1);
		for (int i = 0; i < pItems.length; i++) {
			if (!pItems[i].trim().matches("(?i)" + SQL_FIELD + "(?:\\s+(?:asc|desc))?"))
				return false;
		}
		return true;
	}

	/**
	 * 如ATTR_NAME_KEY='SHENGFEN,XINGBIE'
	 * ATTR_SEARCH_VALUE='RES_NAME like '%1%' or FILE_LENGTH like
	 * '%1%'
	 * @param _context
	 * @return
	 */
	private static String getWhereStr(MethodContext _context) {

		String sSearchKey = _context.getValue(ATTR_NAME_SEARCHKEY);
		String sSearchValue = _context.getValue(ATTR_NAME_SEARCHVALUE);

		if ((CMyString.isEmpty(sSearchKey)) || (CMyString.isEmpty(sSearchValue)))
			return "";

		// Keys are split on commas, and keys rejected by getSingleWhereSQL are skipped. bFirst
		// stays true until a key yields a term, so the clause never starts with or. Keys
		// "TITLE,x-y,CRUSER" with value v give "TITLE like '%v%' or CRUSER like '%v%'", where v is
		// the value as returned by CMyString.filterForSQL.
		StringTokenizer stKeys = new StringTokenizer(sSearchKey, ",");

		String sWhere = "";
		boolean bFirst = true;
		while (stKeys.hasMoreTokens()) {
			String sKey = stKeys.nextToken();
			if (bFirst) {
				sWhere = getSingleWhereSQL(sKey, sSearchValue);
				if (sWhere.length() > 0) {
					bFirst = false;
				} else {
					bFirst = true;
				}
			} else {
				String temp = getSingleWhereSQL(sKey, sSearchValue);
				if (temp.length() > 0) {
					sWhere += " or " + temp;
				}
			}
		}

		return sWhere;
	}

	private static String getSingleWhereSQL(String _sFieldName,
			String _sSearchValue) {
		String sFieldName = _sFieldName.trim();
		// A name that is not a dotted identifier yields an empty string, which the caller skips.
		if (!sFieldName.matches(SQL_FIELD))
			return "";
		String sSearchValue = CMyString.filterForSQL(_sSearchValue);
		return sFieldName + " like '%" + sSearchValue + "%'";
	}
}
