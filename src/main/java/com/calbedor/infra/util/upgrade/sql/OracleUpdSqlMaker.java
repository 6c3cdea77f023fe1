package com.calbedor.infra.util.upgrade.sql;

import com.calbedor.infra.util.upgrade.Constants;
import com.calbedor.infra.util.upgrade.dbcompare.Column;

import java.util.List;

public class OracleUpdSqlMaker extends SchemaUpdSqlMaker {
	/**
	 * <pre>
	 * 形如:alter table abc add(name char(1), name char(1))
	 * </pre>
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4AddCols(String tableName, List cols) {
		// Oracle puts all added columns inside one pair of parentheses, for example add ("A" ...,
		// "B" ...).
		StringBuffer sql = new StringBuffer();
		sql.append("alter table ").append("\"").append(tableName).append("\"").append(" add (");
		sql.append(cols.get(0));
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			sql.append(',').append(cols.get(i));
		}
		sql.append(')');
		sql.append(Constants.SQL_SEPCHAR);
		return sql.toString();
	}

	/**
	 * <pre>
	 * 形如(注释掉的语句，每个字段一条):--alter table abc drop column name
	 * </pre>
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4DelCols(String tableName, List cols) {
		// Oracle gets one commented-out drop statement per column, each on its own line.
		StringBuffer sql = new StringBuffer();
		sql.append("--alter table ").append("\"").append(tableName).append("\"").append(" drop column ").append("\"").append(((Column)cols.get(0)).name).append("\"");
		sql.append(Constants.SQL_SEPCHAR);
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			sql.append("\n\r").append("--alter table ").append("\"").append(tableName).append("\"").append(" drop column ").append("\"").append(((Column)cols.get(i)).name).append("\"");
			sql.append(Constants.SQL_SEPCHAR);
		}
		return sql.toString();
	}

	/**
	 * <pre>
	 * 形如:alter table abc modify(name char(1), name char(1))
	 * </pre>
	 * @param tableName
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected String getSql4ModifyCols(String tableName, List cols) {
		StringBuffer sql = new StringBuffer();
		sql.append("alter table ").append("\"").append(tableName).append("\"").append(" modify (");
		Column c = (Column)cols.get(0);
		// useNull is turned off only while the column is printed, so modify does not repeat the
		// nullability. This is presumably because restating the existing nullability makes Oracle
		// fail. The flag is restored so the shared Column stays as it was.
		boolean tmp = c.useNull;
		c.useNull = false;
		sql.append(c);
		c.useNull = tmp;
		final int len = cols.size();
		for(int i = 1; i < len; ++i) {
			c = (Column)cols.get(i);
			tmp = c.useNull;
			c.useNull = false;
			sql.append(',').append(c);
			c.useNull = tmp;
		}
		sql.append(')');
		sql.append(Constants.SQL_SEPCHAR);
		return sql.toString();
	}

}
