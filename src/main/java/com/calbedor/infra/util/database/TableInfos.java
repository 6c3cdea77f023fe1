package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The structure of the database tables, read from the JDBC meta data of the owner's tables and
 * kept by upper-cased table name. DBManager loads it at start and keeps it current through
 * notifyAddTable/notifyRemoveTable and reloads of single tables.
 */
public class TableInfos {
	private static Logger s_logger = Logger.getLogger(TableInfos.class);

	private Map m_hmTables = Collections.synchronizedMap(new HashMap());

	public void clear() {
		m_hmTables.clear();
	}

	/** Loads every table of the owner. */
	public void load(Connection _oConn, DBType _oDBType, String _sOwner) throws WCMException {
		load(_oConn, _oDBType, _sOwner, null);
	}

	/** Loads one table (or every table of the owner when _sTableName is null). */
	public void load(Connection _oConn, DBType _oDBType, String _sOwner, String _sTableName) throws WCMException {
		ResultSet rs = null;
		try {
			DatabaseMetaData meta = _oConn.getMetaData();
			// Under MySQL the owner is not passed as schema; tables are selected by the
			// connection's catalog only.
			String sSchema = _oDBType.getType() == DBTypes.MYSQL ? null : _sOwner;
			// A given name is used as a JDBC pattern, so '_' and '%' in it act as wildcards. A
			// null name loads every table with "%".
			rs = meta.getTables(_oConn.getCatalog(), sSchema, _sTableName == null ? "%" : _sTableName,
					new String[] { "TABLE" });
			// Results collect in a fresh map and merge only at the end, so a failed read leaves
			// the cache unchanged.
			Map loaded = new HashMap();
			while (rs.next()) {
				String sName = rs.getString("TABLE_NAME");
				loaded.put(sName.toUpperCase(), new TableInfo(sName));
			}
			rs.close();
			rs = meta.getColumns(_oConn.getCatalog(), sSchema, _sTableName == null ? "%" : _sTableName, "%");
			while (rs.next()) {
				// getColumns can list columns of objects that getTables did not return as TABLE,
				// such as views; those are skipped.
				TableInfo oTable = (TableInfo) loaded.get(rs.getString("TABLE_NAME").toUpperCase());
				if (oTable == null)
					continue;
				oTable.addFieldInfo(toFieldInfo(rs, _oDBType, oTable.getName()));
			}
			// A reload of a named table that no longer exists drops it. A full load only adds or
			// replaces tables, so tables dropped since stay until clear or notifyRemoveTable.
			if (_sTableName != null && loaded.isEmpty()) {
				m_hmTables.remove(_sTableName.toUpperCase());
			}
			m_hmTables.putAll(loaded);
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(TableInfos.class, "TableInfos.label1", "读取数据库表结构失败！"), e);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ignore) {
			}
		}
	}

	private FieldInfo toFieldInfo(ResultSet rs, DBType _oDBType, String _sTableName) throws SQLException {
		String sTypeName = rs.getString("TYPE_NAME");
		int nType = rs.getInt("DATA_TYPE");
		int nSpace = sTypeName.indexOf(' ');
		// The type is looked up by the first word of TYPE_NAME, so "INT UNSIGNED" finds "INT".
		// nSpace > 0 keeps the whole name when it starts with a space.
		DataType oType = _oDBType.getDataType(nSpace > 0 ? sTypeName.substring(0, nSpace) : sTypeName);
		if (oType == null) {
			// An unknown type gets a DataType built from the full upper-cased name and the JDBC
			// type code.
			oType = new DataType(sTypeName.toUpperCase(), nType);
		}
		String sDefault = rs.getString("COLUMN_DEF");
		// some drivers give a text default quoted ('abc'); keep the value only
		if (sDefault != null && sDefault.length() > 1 && sDefault.startsWith("'") && sDefault.endsWith("'")) {
			sDefault = sDefault.substring(1, sDefault.length() - 1);
		}
		// This runs after unquoting, so both NULL and 'NULL' mean no default.
		if ("NULL".equalsIgnoreCase(sDefault)) {
			sDefault = null;
		}
		return new FieldInfo(_sTableName, rs.getString("COLUMN_NAME"), oType, rs.getInt("COLUMN_SIZE"),
				rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, sDefault);
	}

	public void notifyAddTable(Connection _oConn, DBType _oDBType, String _sOwner, String _sTableName)
			throws CMyException {
		try {
			load(_oConn, _oDBType, _sOwner, _sTableName);
		} catch (WCMException e) {
			throw e;
		}
		// load reports nothing when the table is absent, so the miss is logged here.
		if (getTableInfo(_sTableName) == null) {
			s_logger.warn("Table not found after add: " + _sTableName);
		}
	}

	public void notifyRemoveTable(String _sTableName) {
		if (_sTableName != null)
			m_hmTables.remove(_sTableName.trim().toUpperCase());
	}

	/**
	 * Same as notifyRemoveTable: forgets a dropped table.
	 */
	public void removeTableInfo(String _sTableName) {
		notifyRemoveTable(_sTableName);
	}

	public TableInfo getTableInfo(String _sTableName) {
		return _sTableName == null ? null : (TableInfo) m_hmTables.get(_sTableName.trim().toUpperCase());
	}

	public FieldInfo getFieldInfo(String _sTableName, String _sFieldName) {
		TableInfo oTable = getTableInfo(_sTableName);
		return oTable == null ? null : oTable.getFieldInfo(_sFieldName);
	}

	public Set getTableNames() {
		// A sorted copy of the upper-cased names; changing it does not touch the cache.
		return new TreeSet(m_hmTables.keySet());
	}

	public int size() {
		return m_hmTables.size();
	}

	public String toString() {
		return "TableInfos[" + m_hmTables.size() + " tables]";
	}
}
