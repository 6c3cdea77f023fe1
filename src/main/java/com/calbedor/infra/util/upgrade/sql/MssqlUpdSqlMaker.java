package com.calbedor.infra.util.upgrade.sql;

import com.calbedor.infra.util.upgrade.Constants;
import com.calbedor.infra.util.upgrade.dbcompare.Column;

import java.util.List;

public class MssqlUpdSqlMaker extends SchemaUpdSqlMaker {
	/**
	 * <pre>
	 * 形如:alter table abc add name char(1), varchar(2) default('abc')
	 * </pre>
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4AddCols(String tableName, List cols) {
		StringBuffer sql = new StringBuffer();
		sql.append("alter table ").append("\"").append(tableName).append("\"").append(" add ");
		sql.append(cols.get(0));
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			sql.append(',').append(cols.get(i));
		}
		sql.append(Constants.SQL_SEPCHAR);
		return sql.toString();
	}

	/**
	 * <pre>
	 * 形如(注释掉的语句):--alter table abc drop column name,name2
	 * </pre>
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4DelCols(String tableName, List cols) {
		StringBuffer sql = new StringBuffer();
		// Drop statements are written commented out, so the generated script never removes columns
		// itself.
		sql.append("--alter table ").append("\"").append(tableName).append("\"").append(" drop column ").append("\"").append(((Column)cols.get(0)).name).append("\"");
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			Column col = (Column) cols.get(i);
			sql.append(',').append("\"").append(col.name).append("\"");
		}
		sql.append(Constants.SQL_SEPCHAR);
		return sql.toString();
	}

	/**
	 * <pre>
	 * 形如:
	 * alter table ABTEST$ alter column ABTEST_TITLE nvarchar(50) --not NULL
	 * </pre>
	 * 每个字段一条语句，不带默认值。
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4ModifyCols(String tableName, List cols) {
		StringBuffer sql = new StringBuffer();
		sql.append("alter table ").append("\"").append(tableName).append("\"").append(" alter column ");
		// The default value is cleared only while the column is printed and then put back. SQL
		// Server's alter column cannot carry a default, and the shared Column objects must stay
		// unchanged for later use.
		Column c = (Column)cols.get(0);
		String df = c.defaultValue;
		c.defaultValue = null;
		sql.append(c);
		c.defaultValue = df;
		sql.append(Constants.SQL_SEPCHAR);
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			sql.append("\n\r").append("alter table ").append("\"").append(tableName).append("\"").append(" alter column ");
			c = (Column)cols.get(i);
			df = c.defaultValue;
			c.defaultValue = null;
			sql.append(c);
			c.defaultValue = df;
			sql.append(Constants.SQL_SEPCHAR);
		}
		return sql.toString();
	}
}
