/*
 * Holds one index's settings: storage path, join condition, extra filter, sort, status and the
 * tables and fields to index. setTableDescList is the central step: it fills the table lookup map,
 * the field lookup map by name and the flat field list, then calls iniSql to build the count and
 * select statements on one WCMFilter. The field getters read state that only setTableDescList or
 * the matching setters create, so one of those must run before getQuickSearchFieldList,
 * getTableFieldSize or getTableFieldDesc. Status is filled lazily from IndexUtil when unset.
 */
package com.calbedor.index.config;

import com.calbedor.index.util.IndexUtil;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.Sort;

public class IndexConfig {
	private String indexPath;//索引存放路径
	private String relative;//关联关系
	private String where;//where子句
	private Sort sortFile;
	private Map<String, TableDesc> tableDescMap = null;
	private List<TableDesc> tableDescList = new ArrayList<TableDesc>();
	private Map<String, TableFieldDesc> tableFieldDescMap = null;
	private List<TableFieldDesc> allTableFieldDescList = null;
	private List<String> quickSearchFieldList = null;
	private String status;
	private String sql;
	private String countSql;//计算总数的sql语句
	private WCMFilter filter;

	/**
	 * Builds a comma-joined FROM list of table names and a SELECT list of table.field for every
	 * field, renders the count statement first and the full select second from the same filter,
	 * and keeps that filter with the field list as its select. Example: tables A(X,Y) and B(Z)
	 * give FROM "A,B" and SELECT "A.X,A.Y,B.Z", with the where part being relative plus " AND "
	 * plus where.
	 */
	private void iniSql() {
		StringBuilder fromTables = new StringBuilder();// 记录from表
		StringBuilder fromField = new StringBuilder();;// 记录select字段语句
		StringBuilder whereStatement = new StringBuilder();;// 记录where语句
		whereStatement.append(getRelative());
		if(!CMyString.isEmpty(getWhere())){
			whereStatement.append(" AND ").append(getWhere());
		}
		// This local shadows the field of the same name; it is stored into the field only at the
		// end through setFilter.
		WCMFilter filter = new WCMFilter();
		List<TableDesc> tableList = getTableDescList();
		for (int i = 0; i < tableList.size(); i++) {
			TableDesc table = tableList.get(i);
			fromTables.append(table.getTableName() + ",");
			List<TableFieldDesc> list = table.getTableFieldDescList();
			for (int k = 0; k < list.size(); k++) {
				TableFieldDesc field = list.get(k);
				fromField.append(table.getTableName() + "."
						+ field.getFieldName() + ",");
			}
		}
		// Drops the trailing comma; there must be at least one table with at least one field,
		// since deleting from an empty builder throws StringIndexOutOfBoundsException.
		fromField.deleteCharAt(fromField.length() - 1);
		fromTables.deleteCharAt(fromTables.length() - 1);
		filter.setFrom(fromTables.toString());
		// The count statement must be rendered here, before setSelect below replaces COUNT(RECID)
		// with the field list.
		filter.setSelect("COUNT(RECID)");
		filter.setWhere(whereStatement.toString());
		this.setCountSql(filter.toSQL());
		filter.setSelect(fromField.toString());
		this.setSql(filter.toSQL());
		this.setFilter(filter);
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getStatus() {
		// A null or empty status falls back to IndexUtil.getAllStatus() and that value is cached
		// in the field.
		if(CMyString.isEmpty(this.status)){
			this.status = IndexUtil.getAllStatus();
		}
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Map<String, TableFieldDesc> getAllFieldMap() {
		return tableFieldDescMap;
	}
	
	public Sort getSortFile() {
		return sortFile;
	}

	public void setSortFile(Sort sortFile) {
		this.sortFile = sortFile;
	}
	// 把快速查询的字段放到quickSearchFieldList中并返回
	public List<String> getQuickSearchFieldList(){
		// Built once, so later changes to the field list are not reflected.
		if(quickSearchFieldList != null){//已经获取过则不再构建
			return quickSearchFieldList;
		}
		
		quickSearchFieldList = new ArrayList<String>();
		// Null until setTableDescList or setAllTableFieldDescList has run.
		List<TableFieldDesc> list = getAllTableFieldDescList();
		for(int i=0;i<list.size();i++){
			if(list.get(i).isQuickQuery()){
				quickSearchFieldList.add(list.get(i).getFieldName());
			}
		}
		return quickSearchFieldList;
	}

	public Map<String, TableFieldDesc> getTableFieldDescMap() {
		return tableFieldDescMap;
	}

	public void setTableFieldDescMap(Map<String, TableFieldDesc> tableFieldDescMap) {
		this.tableFieldDescMap = tableFieldDescMap;
	}
	
	public List<TableFieldDesc> getAllTableFieldDescList() {
		return allTableFieldDescList;
	}
	
	public Map<String, TableDesc> getTableDescMap(){
		return this.tableDescMap;
	}
	
	public void setTableDescMap(Map<String, TableDesc> tableDescMap){
		this.tableDescMap = tableDescMap;
	}

	public void setAllTableFieldDescList(
			List<TableFieldDesc> allTableFieldDescList) {
		this.allTableFieldDescList = allTableFieldDescList;
	}
	
	public int getTableFieldSize() {
		return this.getAllFieldMap().size();
	}
	
	public TableFieldDesc getTableFieldDesc(String str) {
		return this.getAllFieldMap().get(str);
	}

	public List<TableDesc> getTableDescList() {
		return tableDescList;
	}

	public void setTableDescList(List<TableDesc> tableDescList) {
		// The collections are created only on the first call and never cleared, so a second call
		// appends every field again to the flat list and overwrites map entries with the same key.
		if(this.tableFieldDescMap == null) {
			this.tableFieldDescMap = new HashMap<String, TableFieldDesc>();
		}
		if(this.allTableFieldDescList == null){
			this.allTableFieldDescList = new ArrayList<TableFieldDesc>();
		}
		if(this.tableDescMap == null){
			this.tableDescMap = new HashMap<String, TableDesc>();
		}
		for(int i = 0;i<tableDescList.size();i++){
			List<TableFieldDesc> tableFieldDescList= tableDescList.get(i).getTableFieldDescList();
			this.allTableFieldDescList.addAll(tableFieldDescList);
			this.tableDescMap.put(tableDescList.get(i).getTableName(), tableDescList.get(i));
			for(int j=0;j<tableFieldDescList.size();j++){
				// Keyed by field name alone, so a name shared by two tables keeps the later
				// table's descriptor.
				this.tableFieldDescMap.put(tableFieldDescList.get(j).getFieldName(), tableFieldDescList.get(j));
			}
		}
		this.tableDescList = tableDescList;
		// SQL is built from relative and where as they are at this moment, so setRelative and
		// setWhere must be called first.
		this.iniSql();
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public String getRelative() {
		return relative;
	}

	public void setRelative(String relative) {
		this.relative = relative;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public WCMFilter getFilter() {
		return filter;
	}

	public void setFilter(WCMFilter filter) {
		this.filter = filter;
	}
	public String getCountSql() {
		return countSql;
	}

	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}

	public String getSql() {
		return sql;
	}
}
