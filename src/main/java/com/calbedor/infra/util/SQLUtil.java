package com.calbedor.infra.util;

import java.util.regex.Pattern;

/**
 * 拼入 SQL 语句的片段的检查
 */
public class SQLUtil {

	private static final Pattern PATTERN_ORDER_ITEM = Pattern.compile(
			"(?i)^(?:([A-Za-z_][A-Za-z0-9_]*)\\.)?[A-Za-z_][A-Za-z0-9_]*(?:\\s+(?:asc|desc))?$");

	/**
	 * 排序子句是否只由字段名（可带本表名前缀）与 asc/desc 组成，如 "DocOrder desc, MetaDataId"
	 * @param _sTableName 表名，字段名前缀只能是它
	 */
	public static boolean isValidOrder(String _sTableName, String _sOrder) {
		if (CMyString.isEmpty(_sOrder)) {
			return false;
		}
		String[] pItems = CMyString.split(_sOrder, ",");
		for (int i = 0; i < pItems.length; i++) {
			java.util.regex.Matcher matcher = PATTERN_ORDER_ITEM.matcher(pItems[i].trim());
			// Each item is one name, with at most one prefix and an optional asc or desc in any
			// case. "DocOrder desc nulls last" fails, and so does an empty item between commas.
			if (!matcher.matches()) {
				return false;
			}
			String sPrefix = matcher.group(1);
			// A null table name rejects every prefixed item.
			if (sPrefix != null && !sPrefix.equalsIgnoreCase(_sTableName)) {
				return false;
			}
		}
		return true;
	}
}
