/*
 * Returns an empty string when the column list is empty and null otherwise, so every DB2 column
 * add, modify or drop yields no statement text.
 */
package com.calbedor.infra.util.upgrade.sql;

import java.util.List;

/**
 * DB2 的字段更新SQL尚未生成：有字段时返回 null。
 */
public class DB2UpdSqlMaker extends SchemaUpdSqlMaker {
	protected String getSql4AddCols(String tableName, List cols) {
		if(cols.isEmpty()) return "";
		return null;
	}

	protected String getSql4DelCols(String tableName, List cols) {
		if(cols.isEmpty()) return "";
		return null;
	}

	protected String getSql4ModifyCols(String tableName, List cols) {
		if(cols.isEmpty()) return "";
		return null;
	}

}
