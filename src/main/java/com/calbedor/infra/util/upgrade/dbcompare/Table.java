/*
 * Holds one table's name, primary key columns, and columns keyed by name, and renders them as a
 * create table statement with double-quoted names.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * 保存每个数据表的元数据信息
 *
 */
public class Table {

	public static final char ESCAPE_CHAR = '"';

	private String tableName;

	private String[] primaryKey;

	private Map columns;

	public Table(String tableName) {
		this(tableName, null);
	}

	public Table(String tableName, String[] primaryKey) {
		this.tableName = tableName;
		this.primaryKey = primaryKey;
		// HashMap iteration order is not column order, which is why toString sorts by
		// Column.order.
		columns = new HashMap(20, 0.5f);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String[] getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String[] primaryKey) {
		this.primaryKey = primaryKey;
	}

	public Map getColumns() {
		return columns;
	}

	public void setColumns(SortedMap columns) {
		this.columns = columns;
	}

	public void addColumn(Column column) {
		if (column != null) {
			// The key is the uppercased column name, so a column with the same name replaces the
			// earlier one.
			columns.put(column.name, column);
		}
	}

	public void removeColumn(Column column) {
		if (column != null) {
			columns.remove(column.name);
		}
	}

	public String toString() {
		StringBuffer buff = new StringBuffer(128);
		buff.append("create table ");
		buff.append(ESCAPE_CHAR).append(tableName).append(ESCAPE_CHAR);
		buff.append(" (\n");
		Object[] cols = columns.values().toArray();
		// Sorted ascending by order. The first column is then written before the loop without a
		// leading comma, so the table must hold at least one column.
		Arrays.sort(cols, new Comparator() {

			public int compare(Object first, Object second) {
				Column col0 = (Column) first;
				Column col1 = (Column) second;
				return col0.order - col1.order;
			}

		});
		
		// 按排序后的顺序输出各字段
		buff.append('\t').append(cols[0]);
		Column column;
		int len = cols.length;
		for (int i = 1; i < len; i++) {
			column = (Column) cols[i];
			buff.append(",\n");
			buff.append('\t').append(column);
		}
		// 添加主键
		if (primaryKey != null && primaryKey.length > 0) {
			// For example, keys ID and CODE give ,\n\tprimary key("ID","CODE").
			buff.append(",\n\tprimary key(");
			int pkLen = primaryKey.length;
			for (int i = 0; i < pkLen; i++) {
				if (i > 0) {
					buff.append(',');
				}
				buff.append(ESCAPE_CHAR).append(primaryKey[i]).append(
						ESCAPE_CHAR);
			}
			buff.append(')');
		}
		buff.append("\n)");
		return buff.toString();
	}
}
