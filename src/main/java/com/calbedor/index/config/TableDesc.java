package com.calbedor.index.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of the index settings: the table name and the fields of it that go into the index
 * (read from a "tables/table" element of the index settings file by LuceneContext).
 */
public class TableDesc {
	private String tableName;

	private List<TableFieldDesc> tableFieldDescList = new ArrayList<TableFieldDesc>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * The live list: fields added to it belong to this table.
	 */
	public List<TableFieldDesc> getTableFieldDescList() {
		return tableFieldDescList;
	}

	public void setTableFieldDescList(List<TableFieldDesc> tableFieldDescList) {
		// A null list is replaced by an empty one, so getTableFieldDescList never returns null.
		this.tableFieldDescList = (tableFieldDescList == null) ? new ArrayList<TableFieldDesc>()
				: tableFieldDescList;
	}

	public String toString() {
		return "TableDesc[" + tableName + "," + tableFieldDescList + "]";
	}
}
