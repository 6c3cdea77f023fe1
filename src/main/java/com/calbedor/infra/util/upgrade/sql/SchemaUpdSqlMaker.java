package com.calbedor.infra.util.upgrade.sql;

import com.calbedor.infra.util.upgrade.Constants;
import com.calbedor.infra.util.upgrade.dbcompare.TableDiff;

import java.util.List;

/**
 * 模式更新的SQL生成抽象类: <br>
 * 因DBMS之间升级SQL的规则的差异性，所以用类层次。<br>
 */
public abstract class SchemaUpdSqlMaker {
	/**
	 * <pre>
	 * 根据给出的差异对象，返回更新SQL。
	 * 1. 对于新表：只含一条建表SQL
	 * 2. 对于已有表：依次为增加字段、修改字段、删除字段的SQL，无变化的部分为""
	 * </pre>
	 * @param diff
	 * @return
	 */
	public String[] getSql(TableDiff diff) {
		// A new table gives a one-element array. An existing table always gives three elements,
		// add, modify and drop, and any of them may be "" or null.
		if(diff.isNewtable()) {
			return new String[] {diff.toString() + Constants.SQL_SEPCHAR};
		} else {
			String tbname = diff.getTableName();
			String addsql = getSql(tbname, diff.getNewcols(), 0);
			String modifysql = getSql(tbname, diff.getUpdcols(), 1);
			String dropsql = getSql(tbname, diff.getDelcols(), 2);
			return new String[] {addsql, modifysql, dropsql};
		}
	}

	/**
	 * @param type 0:增加字段, 1:修改字段, 2:删除字段
	 */
	protected String getSql(String tbname, List cols, int type) {
		// Empty lists stop here, so subclasses can assume cols has at least one element. Any type
		// outside 0 to 2 also yields "".
		if(cols.isEmpty()) return "";

		switch(type) {
		case 0:
			return getSql4AddCols(tbname, cols);
		case 1:
			return getSql4ModifyCols(tbname, cols);
		case 2:
			return getSql4DelCols(tbname, cols);
		}
		return "";
	}

	/**
	 * 生成字段增加的SQL
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected abstract String getSql4AddCols(String tableName, List cols);

	/**
	 * 生成字段修改的SQL
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected abstract String getSql4ModifyCols(String tableName, List cols);
	
	/**
	 * 生成字段删除的SQL
	 * @param cols 元素为 {@link Column} 
	 * @return
	 */
	protected abstract String getSql4DelCols(String tableName, List cols);
}
