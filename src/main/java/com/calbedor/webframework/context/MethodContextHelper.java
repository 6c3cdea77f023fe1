/*
 * Extends a MethodContext's filter with an OR-ed like search built from SearchKey and SearchValue
 * and with an order clause from OrderField and OrderType. Field names are checked against
 * word-character patterns, and a name that fails is dropped instead of being put into SQL. The
 * class is static only and cannot be instantiated.
 */
package com.calbedor.webframework.context;

import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.StringTokenizer;

/**
 * 对MethodContext进行处理
 */
public class MethodContextHelper {
	
	/**
	 * 拼接查询搜索条件字串的参数的名称
	 */
	public static final String ATTR_NAME_SEARCHKEY = "SearchKey";
	
	/**
	 * 拼接查询搜索条件字串的参数的值
	 */
	public static final String ATTR_NAME_SEARCHVALUE = "SearchValue";

	public static final String NAME_PARAMETER_ORDERBY_TYPE = "OrderType";

	public static final String NAME_PARAMETER_ORDERBY_FIELD = "OrderField";

	private MethodContextHelper(){
	}

	/**
	 * 将MethodContext中的Filter和from等条件作为filter的属性
	 * @param methodContext
	 * @param fatherWCMFilter
	 */
	public static WCMFilter mergeMoreFilter(MethodContext methodContext, WCMFilter fatherWCMFilter){
		// The search filter is merged into the parent after the context's own filter, and the
		// order from OrderField is applied last, replacing any earlier order only when it is
		// non-empty.
		String whereStr = getWhereStr(methodContext);
		WCMFilter workWCMFilter = new WCMFilter();
		workWCMFilter.setWhere(whereStr);
		if(fatherWCMFilter==null){
			fatherWCMFilter = new WCMFilter();
		}
		fatherWCMFilter.mergeWith(methodContext.getExtraWCMFilter());
		fatherWCMFilter.mergeWith(workWCMFilter);
		String strOrderBy = getOrderStr(methodContext);
		if (!CMyString.isEmpty(strOrderBy)) {
			fatherWCMFilter.setOrder(strOrderBy);
		}
		return fatherWCMFilter;
	}
	
	private static String getOrderStr(MethodContext methodContext)
	{
		String fieldName = methodContext.getValue(NAME_PARAMETER_ORDERBY_FIELD);
		// With no OrderField there is no order and the parent's order is left as is.
		if(CMyString.isEmpty(fieldName))
			return null;
		
		String sort = methodContext.getValue(NAME_PARAMETER_ORDERBY_TYPE);
		// The direction is appended before validation, so the regex below also vets OrderType;
		// it is not appended when the last field item carries a direction of its own.
		if(!CMyString.isEmpty(sort) && !fieldName.substring(fieldName.lastIndexOf(',') + 1).trim().matches("(?i).*\\s(?:asc|desc)"))
			fieldName += " " + sort;
		
		// 排序子句只允许字段名、逗号、空格，防止SQL注入
		if(!fieldName.matches("[\\w.,\\s]+"))
			return null;
		
		// For OrderField "name,id" and OrderType "desc" this yields "name,id desc"; with "name
		// asc" no direction is appended; text containing other characters, such as a semicolon,
		// returns null.
		return fieldName;
	}
	
	private static String getWhereStr(MethodContext methodContext) 
	{
		String key = methodContext.getValue(ATTR_NAME_SEARCHKEY);
		String value = methodContext.getValue(ATTR_NAME_SEARCHVALUE);
		// Both SearchKey and SearchValue are required; if either is empty no where text is
		// produced.
		if(CMyString.isEmpty(key) || CMyString.isEmpty(value))
			return "";
		StringTokenizer keyTokenizer = new StringTokenizer(key, ",");

		boolean first = true;

		String strSet = "";

		while (keyTokenizer.hasMoreTokens()) {

			String keyToken = keyTokenizer.nextToken();

			if (first) {
				// The first flag flips only after a non-empty clause, so skipped invalid keys
				// never leave a leading " or ".
				strSet = getSingleWhereSQL(keyToken, value);
				if (strSet.length() != 0) {
					first = false;
				}
			} else {
				String tempSet = getSingleWhereSQL(keyToken, value);
				if (tempSet.length() > 0) {
					// SearchKey "title,author" with SearchValue "abc" produces "title like '%abc%'
					// or author like '%abc%'".
					strSet = strSet + " or " + tempSet;
				}
			}
		}
		return strSet;
	}
	
	/**
	 * 单独的拼接子句：字段1 like 值
	 * 以完整输入定义字段
	 * @param key
	 * @param value
	 * @return
	 */
	private static String getSingleWhereSQL(String key, String value){
		// 字段名不合法时不生成子句，防止SQL注入
		if(!key.trim().matches("[\\w.]+"))
			return "";
		// The value goes through CMyString.filterForSQL before being embedded between the quotes;
		// the key is checked after trimming but inserted untrimmed.
		value = CMyString.filterForSQL(value);
		return key + " like '%" + value + "%'";
	}
}
