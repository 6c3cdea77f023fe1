/*
 * Records how one table differs: either it is a whole new table holding its Table, or it has lists
 * of columns to add, update and delete. toString prints a new table as its create statement.
 * Otherwise it prints "NAME:" followed by add(...), upd(...) and del(...) lines, each present only
 * when its list is non-empty.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据表的比较结果
 * 
 */
public class TableDiff {

	/**
	 * 新字段
	 */
	public final static int TYPE_COLNEW = 0;

	/**
	 * 更新字段
	 */
	public final static int TYPE_COLUPD = 1;

	/**
	 * 需要删除的字段
	 */
	public final static int TYPE_COLDEL = 2;

	/**
	 * 数据表
	 */
	private String tableName;

	/**
	 * 新字段列表
	 */
	private List newcols;

	/**
	 * 更新字段列表
	 */
	private List updcols;

	/**
	 * 删除字段列表
	 */
	private List delcols;

	/**
	 * True only for diffs built from a whole Table.
	 */
	private boolean newtable;

	private Table table;

	/**
	 * Used for tables present on both sides; the name is uppercased here.
	 */
	public TableDiff(String tableName) {
		this.tableName = tableName.toUpperCase();
		newcols = new ArrayList();
		updcols = new ArrayList();
		delcols = new ArrayList(5);
	}

	/**
	 * For a new table the three column lists stay null, and toString goes straight to the table's
	 * create statement.
	 */
	public TableDiff(Table table) {
		this.table = table;
		this.tableName = table.getTableName();
		this.newtable = true;
	}

	public List getNewcols() {
		return newcols;
	}

	public void setNewcols(List newcols) {
		this.newcols = newcols;
	}

	public List getUpdcols() {
		return updcols;
	}

	public void setUpdcols(List updcols) {
		this.updcols = updcols;
	}

	public List getDelcols() {
		return delcols;
	}

	public void setDelcols(List delcols) {
		this.delcols = delcols;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Any other type code is ignored.
	 */
	public void addColumn(Column column, int type) {
		switch (type) {
		case TYPE_COLNEW:
			newcols.add(column);
			break;
		case TYPE_COLUPD:
			updcols.add(column);
			break;
		case TYPE_COLDEL:
			delcols.add(column);
			break;
		}
	}

	public boolean isNewtable() {
		return newtable;
	}

	public Table getTable() {
		return table;
	}

	public String toString() {
		if (table != null) {
			return table.toString();
		}
		// An existing table with no column changes prints as an empty string.
		if (newcols.isEmpty() && updcols.isEmpty() && delcols.isEmpty()) {
			return "";
		}
		StringBuffer buff = new StringBuffer(64);
		buff.append(tableName).append(':');
		int size;

		if (newcols.isEmpty() == false) {
			// For example, new columns A and B give "\nadd(" A "," B ")", each rendered by
			// Column.toString.
			buff.append("\nadd(").append(newcols.get(0));
			size = newcols.size();
			for (int i = 1; i < size; i++) {
				buff.append(',').append(newcols.get(i));
			}
			buff.append(')');
		}
		if (updcols.isEmpty() == false) {
			buff.append("\nupd(").append(updcols.get(0));
			size = updcols.size();
			for (int i = 1; i < size; i++) {
				buff.append(',').append(updcols.get(i));
			}
			buff.append(')');
		}
		if (delcols.isEmpty() == false) {
			buff.append("\ndel(").append(delcols.get(0));
			size = delcols.size();
			for (int i = 1; i < size; i++) {
				buff.append(',').append(delcols.get(i));
			}
			buff.append(')');
		}
		return buff.toString();
	}

}
