/*
 * Reads table, column and primary key metadata for one schema through JDBC DatabaseMetaData into
 * Table objects, keyed by uppercased table name. load does its work once per instance: it picks a
 * type definition file from the product name and loads it into the static TypeInfoMap, then walks
 * the tables. getTables is empty until load has run.
 */
package com.calbedor.infra.util.upgrade.dbcompare;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于JDBC的元数据装载工具
 */
public class MetaDataLoader {

	/**
	 *  数据库schema 
	 */
	private String schema;

	private Connection conn;

	/**
	 * 保存表结构，以表名为键, 表对象为值
	 */
	private Map tables;

	/**
	 * 保存索引数据
	 */
	private List indexes;

	/**
	 * 是否已经装载过了
	 */
	private boolean loaded;

	public MetaDataLoader(Connection conn, String schema) {
		this.schema = schema;
		this.conn = conn;
		tables = new HashMap(160, 0.1f);
	}

	public Map getTables() {
		return tables;
	}

	public void setTables(Map tables) {
		this.tables = tables;
	}

	public List getIndexes() {
		return indexes;
	}

	public void setIndexes(List indexes) {
		this.indexes = indexes;
	}

    public void load() throws SQLException {
        // The flag makes repeat calls, such as the ones each SchemaCompare.compare makes, do no
        // further database work.
        if (loaded == false) {
            loadTypeInfos();
            loadTables();

            loaded = true;
        }
    }

	protected void loadTypeInfos() throws SQLException{
		String dbtype = conn.getMetaData().getDatabaseProductName();
		dbtype = dbtype.toLowerCase();
		// Matching is on the lowercased product name, and any name without these three keywords
		// falls back to "sybase".
		if(dbtype.indexOf("microsoft") != -1){
			dbtype = "mssql";
		}else if(dbtype.indexOf("oracle") != -1){
			dbtype = "oracle";
		}else if(dbtype.indexOf("db2") != -1){
			dbtype = "db2";
		}else{
			dbtype = "sybase";
		}
		TypeInfoMap.load(dbtype);
	}

	protected void loadTables() throws SQLException {
	    DatabaseMetaData dbMetaData = conn.getMetaData();
		ResultSet rstabs = null;
		try{
			// A null catalog and table pattern select every table in the schema, and only the
			// TABLE type is requested.
			rstabs = dbMetaData.getTables(null, schema, null, new String[] { "TABLE" });
			String tableName;
			ResultSet columns;
			ResultSet pks;
			String name, typeName;
			int type;
			Column column;
			Table table;
			// The counter is not reset per table, so only the relative order within a table
			// matters, which is what Table.toString sorts by.
			int order = 1;
			while (rstabs.next()) {
				String rawTableName = rstabs.getString(3);
				tableName = rawTableName.toUpperCase();
				table = new Table(tableName);
				// 装载字段
				columns = dbMetaData.getColumns(null, schema, rawTableName, null);
	            while (columns.next()) {
	                name = columns.getString("COLUMN_NAME");
	                typeName = columns.getString("TYPE_NAME");
	                type = columns.getInt("DATA_TYPE");
	                column = new Column(name, type, typeName);
	                column.length = columns.getInt("COLUMN_SIZE");
	                // Only 1 (DatabaseMetaData.columnNullable) marks a column nullable, so unknown
	                // nullability leaves it false.
	                if (1 == columns.getInt("NULLABLE")) {
	                    column.nullAble = true;
	                }
	                column.defaultValue = columns.getString("COLUMN_DEF");
	                column.scale = columns.getInt("DECIMAL_DIGITS");
	                column.order = order++;
	                table.addColumn(column);
	            }
	            columns.close();

	            // 装载主键
	            pks = dbMetaData.getPrimaryKeys(null, schema, rawTableName);
	            StringBuffer buff = new StringBuffer(128);
	            while (pks.next()) {
	                buff.append(',').append(pks.getString("COLUMN_NAME"));
	            }
	            pks.close();
	            // Key names are joined as ",A,B", so a length above 1 means at least one key
	            // column, and substring(1) drops the leading comma before splitting.
	            if (buff.length() > 1) {
	                table.setPrimaryKey(buff.substring(1).split(","));
	            }

				// 把数据表保存起来
	            tables.put(tableName, table);
			}
		}
		finally{
			if(rstabs != null){
				rstabs.close();
			}
		}
	}
}
