package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One kind of database: its JDBC driver, the SQL names of its column types (registered by each
 * dialect in registerDBInfo, "$l" length, "$p" precision, "$s" scale), and the pieces of SQL that
 * differ between databases. The defaults here are plain SQL; each dialect overrides what differs.
 */
public abstract class DBType {
	// the column types the dialects list in getAllDataTypes / getSupportedDataTypes
	public static final DataType BIT = new DataType("BIT", Types.BIT, 1);
	public static final DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);
	public static final DataType SMALLINT = new DataType("SMALLINT", Types.SMALLINT, 2);
	public static final DataType INT = new DataType("INT", Types.INTEGER, 4);
	public static final DataType INTEGER = new DataType("INTEGER", Types.INTEGER, 4);
	public static final DataType BIGINT = new DataType("BIGINT", Types.BIGINT, 8);
	public static final DataType REAL = new DataType("REAL", Types.REAL, 4);
	public static final DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);
	public static final DataType DOUBLE = new DataType("DOUBLE", Types.DOUBLE, 8);
	public static final DataType NUMERIC = new DataType("NUMERIC", Types.NUMERIC, 9);
	public static final DataType NUMBER = new DataType("NUMBER", Types.NUMERIC, 9);
	public static final DataType DECIMAL = new DataType("DECIMAL", Types.DECIMAL, 9);
	public static final DataType CHAR = new DataType("CHAR", Types.CHAR, -254);
	public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -4000);
	public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -4000);
	public static final DataType VARCHAR2 = new DataType("VARCHAR2", Types.VARCHAR, -4000);
	public static final DataType TEXT = new DataType("TEXT", Types.CLOB);
	public static final DataType NTEXT = new DataType("NTEXT", Types.CLOB);
	public static final DataType CLOB = new DataType("CLOB", Types.CLOB);
	public static final DataType BLOB = new DataType("BLOB", Types.BLOB);
	public static final DataType IMAGE = new DataType("IMAGE", Types.LONGVARBINARY);
	public static final DataType DATE = new DataType("DATE", Types.DATE);
	public static final DataType TIME = new DataType("TIME", Types.TIME);
	public static final DataType DATETIME = new DataType("DATETIME", Types.TIMESTAMP, 8);
	public static final DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP, 8);

	private String m_sName;

	private String m_sDriverClass;

	private boolean m_bSupportStoredProc;

	/** type code -> default SQL name (the last registration without a capacity wins) */
	private Map m_hmDefaults = new HashMap();

	/** type code -> (capacity -> SQL name), the smallest capacity that holds the length wins */
	private Map m_hmWeighted = new HashMap();

	protected DBType(String _sName, String _sDriverClass, boolean _bSupportStoredProc) {
		m_sName = _sName;
		m_sDriverClass = _sDriverClass;
		m_bSupportStoredProc = _bSupportStoredProc;
		// Called from the constructor, before any subclass field is set, so dialects may only
		// register column types here. The two maps are ready because field initializers run first.
		registerDBInfo();
	}

	protected abstract void registerDBInfo();

	/** The DBTypes number of this database (DBTypes.MYSQL, ...). */
	public abstract int getType();

	public abstract DataType[] getAllDataTypes();

	public DataType[] getSupportedDataTypes() {
		return getAllDataTypes();
	}

	public String getName() {
		return m_sName;
	}

	public String getDriverClass() {
		return m_sDriverClass;
	}

	public boolean isSupportStoredProc() {
		return m_bSupportStoredProc;
	}

	protected void registerColumnType(int _nCode, String _sName) {
		m_hmDefaults.put(Integer.valueOf(_nCode), _sName);
	}

	/**
	 * A TreeMap keeps capacities in ascending order. getTypeName relies on this to pick the
	 * smallest capacity that fits.
	 */
	protected void registerColumnType(int _nCode, int _nCapacity, String _sName) {
		Map map = (Map) m_hmWeighted.get(Integer.valueOf(_nCode));
		if (map == null) {
			map = new TreeMap();
			m_hmWeighted.put(Integer.valueOf(_nCode), map);
		}
		map.put(Integer.valueOf(_nCapacity), _sName);
	}

	/**
	 * The SQL column type for a java.sql.Types code: the registration with the smallest capacity
	 * that holds the length, else the default one, with $l, $p and $s filled in.
	 */
	/**
	 * The default SQL column type for a java.sql.Types code (no length, precision or scale).
	 */
	public String getTypeName(int code) throws WCMException {
		return getTypeName(code, 0, 0, 0);
	}

	public String getTypeName(int code, int length, int precision, int scale) throws WCMException {
		String sName = null;
		Map map = (Map) m_hmWeighted.get(Integer.valueOf(code));
		// Worked on Oracle: VARCHAR with length 200 gives varchar2(200). A length of 5000 fits no
		// capacity and falls to the default clob. A length of 0 skips the capacities and also
		// gives clob.
		if (map != null && length > 0) {
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				if (length <= ((Integer) entry.getKey()).intValue()) {
					sName = (String) entry.getValue();
					break;
				}
			}
		}
		if (sName == null) {
			sName = (String) m_hmDefaults.get(Integer.valueOf(code));
		}
		// If there are capacities but no default, the smallest capacity's name is used even when
		// the length exceeds it.
		if (sName == null && map != null && !map.isEmpty()) {
			sName = (String) map.values().iterator().next();
		}
		if (sName == null) {
			throw new WCMException(10, I18NMessage.get(DBType.class, "DBType.label1", "数据库不支持的字段类型：") + code);
		}
		// Placeholders are filled even when they are 0, so CHAR with no length gives char(0).
		sName = CMyString.replaceStr(sName, "$l", String.valueOf(length));
		sName = CMyString.replaceStr(sName, "$p", String.valueOf(precision));
		return CMyString.replaceStr(sName, "$s", String.valueOf(scale));
	}

	/** The data type of the given SQL name (case ignored), or null. */
	public DataType getDataType(String _sName) {
		if (_sName == null)
			return null;
		DataType[] types = getAllDataTypes();
		for (int i = 0; i < types.length; i++) {
			// Case and surrounding spaces in the name are ignored. Only types this dialect lists
			// are found.
			if (types[i].getName().equalsIgnoreCase(_sName.trim()))
				return types[i];
		}
		return null;
	}

	/** The first data type listed for a java.sql.Types code, or null. */
	public DataType getDataType(int _nType) {
		// List order decides the result. On Oracle, Types.VARCHAR gives VARCHAR2 because it is
		// listed before VARCHAR. On SQL Server, Types.INTEGER gives INT.
		DataType[] types = getAllDataTypes();
		for (int i = 0; i < types.length; i++) {
			if (types[i].getType() == _nType)
				return types[i];
		}
		return null;
	}

	// ---------------------------------------------------------------- SQL pieces

	public String sqlConcatStr(String strOp1, String strOp2) {
		return strOp1 + "||" + strOp2;
	}

	public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
		return strOp1 + "||" + strOp2 + "||" + strOp3;
	}

	public String sqlConcatStr(String[] strOps) {
		return CMyString.join(strOps, "||");
	}

	public String sqlFilterForClob(String sFieldName, String sKeyword) {
		// "?" stays unquoted as a placeholder for the caller to bind. Any other keyword becomes a
		// filtered, quoted literal and must carry its own wildcards.
		String sCurKeyWord = "?".equals(sKeyword) ? "?" : "'" + CMyString.filterForSQL(sKeyword) + "'";
		return sFieldName + " like " + sCurKeyWord;
	}

	public String sqlGetSysDate() {
		return "CURRENT_TIMESTAMP";
	}

	public String sqlDateTime(String sDate, String sPattern) {
		// The base form ignores the pattern and quotes the date as given.
		return "'" + CMyString.filterForSQL(sDate) + "'";
	}

	public String sqlDateTime(String sDate) {
		return sqlDateTime(sDate, null);
	}

	public String sqlDate(String sDate) {
		return "'" + CMyString.filterForSQL(sDate) + "'";
	}

	public String sqlDateField(String sColumn) {
		return sColumn;
	}

	public String sqlFilterOneDay(String sFieldName, String sDate, String sPattern) {
		return sqlDateField(sFieldName) + "=" + sqlDate(sDate);
	}

	/**
	 * There is no paging by default: page and size are ignored and the query is returned whole.
	 */
	public String initQuerySQL(String sSQL, int nPage, int nSize) {
		return sSQL;
	}

	/** SQL listing the tables of an owner; null means the JDBC meta data is read instead. */
	public String sqlQueryTableInfos(String sOwner) {
		return null;
	}

	/** SQL listing the columns of a table; null means the JDBC meta data is read instead. */
	public String sqlQueryTableInfo(String sOwner, String sTableName) {
		return null;
	}

	/** SQL that gives the next id of the id table; null means DBIdManager counts by itself. */
	public String sqlGetNextId() {
		return null;
	}

	/**
	 * Dialects that can drop columns override this to return true.
	 */
	public boolean canDropField() {
		return false;
	}

	protected String keywordsModifyField() throws WCMException {
		return "modify";
	}

	/**
	 * The leading keywords of a CREATE TABLE statement, for callers that write the rest.
	 */
	public String sqlCreateTable() {
		return "create table";
	}

	public String sqlCreateTable(String sTableName, String sFieldsDefine) {
		return "create table " + sTableName + "(" + sFieldsDefine + ")";
	}

	public String sqlCreateTableWithPrimary(String tableName, String primaryFieldName) throws WCMException {
		return sqlCreateTable(tableName, primaryFieldName + " " + getTypeName(Types.INTEGER, 0, 0, 0)
				+ " NOT NULL PRIMARY KEY");
	}

	public String sqlDropTable(String sTableName) {
		return "drop table " + sTableName;
	}

	public String sqlAddField(String sTableName, String sFieldName, String sDataType, int nLength,
			boolean bNullable, String sDefValue, int lPrecision) {
		// Returns null when the name is not one of this dialect's types. The length is added only
		// for types whose length the user defines, written as "(n, p)" when lPrecision > 0.
		DataType datatype = getDataType(sDataType);
		if (datatype == null)
			return null;
		String sSQL = "ALTER TABLE " + sTableName + " ADD " + sFieldName + " " + sDataType;
		if (datatype.isLengthDefinedByUser()) {
			sSQL += lPrecision > 0 ? "(" + nLength + ", " + lPrecision + ")" : "(" + nLength + ")";
		}
		return sSQL + sqlNullAndDefault(datatype.isCharData(), bNullable, sDefValue);
	}

	public String sqlAddField(String sTableName, String sFieldName, int nFieldType, int nLength,
			boolean bNullable, String sDefValue, int nScale) throws WCMException {
		// nLength fills both $l and $p. On Oracle, NUMERIC with length 10 and scale 2 gives
		// number(10,2), and VARCHAR with 50 gives varchar2(50).
		return "ALTER TABLE " + sTableName + " ADD " + sFieldName + " "
				+ getTypeName(nFieldType, nLength, nLength, nScale)
				+ sqlNullAndDefault(isCharType(nFieldType), bNullable, sDefValue);
	}

	public String sqlModifyField(String sTableName, String sFieldName, int nFieldType, int nLength,
			boolean bNullable, int nScale) throws WCMException {
		// No default clause is written here, and nullability is always stated.
		return "ALTER TABLE " + sTableName + " " + keywordsModifyField() + " " + sFieldName + " "
				+ getTypeName(nFieldType, nLength, nLength, nScale) + (bNullable ? " NULL" : " NOT NULL");
	}

	public String sqlDropField(String sTableName, String sFieldNames) throws Exception {
		// Names are split on commas and trimmed: "a, b" gives "ALTER TABLE t DROP a, DROP b".
		String[] fields = CMyString.split(sFieldNames, ",");
		StringBuffer sb = new StringBuffer("ALTER TABLE ").append(sTableName);
		for (int i = 0; i < fields.length; i++) {
			sb.append(i == 0 ? " DROP " : ", DROP ").append(fields[i].trim());
		}
		return sb.toString();
	}

	public String sqlRenameTable(String sOld, String sNew) throws WCMException {
		return "ALTER TABLE " + CMyString.filterForSQL(sOld) + " RENAME TO " + CMyString.filterForSQL(sNew);
	}

	public String sqlRenameField(String sTableName, String sOldField, String sNewField) throws WCMException {
		return "ALTER TABLE " + CMyString.filterForSQL(sTableName) + " RENAME COLUMN " + sOldField + " TO " + sNewField;
	}

	private String sqlNullAndDefault(boolean _bChar, boolean _bNullable, String _sDefValue) {
		// A nullable column gets " NULL" and its default is dropped. Otherwise a character default
		// is filtered and quoted, and any other default goes in as given. For example, a char
		// column with "x" gives " DEFAULT 'x' NOT NULL".
		if (_bNullable)
			return " NULL";
		String sSQL = "";
		if (_sDefValue != null) {
			sSQL = " DEFAULT " + (_bChar ? "'" + CMyString.filterForSQL(_sDefValue) + "'" : _sDefValue);
		}
		return sSQL + " NOT NULL";
	}

	private static boolean isCharType(int _nType) {
		// A throwaway DataType is built only to ask whether the code is character data.
		return new DataType("", _nType).isCharData();
	}

	// ---------------------------------------------------------------- texts

	public String getClob(ResultSet rs, boolean bOracleDB, int nFieldIndex) throws CMyException {
		try {
			// bOracleDB is not used in this base form.
			return rs.getString(nFieldIndex);
		} catch (Exception e) {
			throw new CMyException(40, I18NMessage.get(DBType.class, "DBType.label2", "读取文本字段时出错"), e);
		}
	}

	public String getClob(ResultSet rs, boolean bOracleDB, String sFieldName) throws CMyException {
		try {
			return rs.getString(sFieldName);
		} catch (Exception e) {
			throw new CMyException(40, I18NMessage.get(DBType.class, "DBType.label2", "读取文本字段时出错"), e);
		}
	}

	public boolean setClob(Connection cn, String sTable, String sField, String sPKField, String sKeyValue,
			String sClob) throws CMyException {
		return setClob(cn, sTable, sField, sPKField, new String[] { sKeyValue }, sClob);
	}

	public boolean setClob(Connection cn, String sTable, String sField, String sPKField, String[] ids,
			String sText) throws CMyException {
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement("update " + sTable + " set " + sField + "=? where " + sPKField + "=?");
			// Runs one update per id with the same text. The method returns true or throws, never
			// false.
			for (int i = 0; i < ids.length; i++) {
				setStringFieldValue(ps, 1, sText);
				ps.setString(2, ids[i]);
				ps.executeUpdate();
			}
			return true;
		} catch (Exception e) {
			throw new CMyException(40, I18NMessage.get(DBType.class, "DBType.label3", "写入文本字段时出错"), e);
		} finally {
			try {
				// A failure while closing is ignored so that it cannot replace the result or the
				// first error.
				if (ps != null)
					ps.close();
			} catch (Exception ignore) {
			}
		}
	}

	/** Writes several text fields of the rows matching the condition; pairs of name and value. */
	public boolean setClob(Connection cn, String sTable, String sWhere, String sIdField, String[] asFieldsAndValues)
			throws CMyException {
		// Names sit at even indexes and values at odd ones, with at least one pair.
		if (asFieldsAndValues == null || asFieldsAndValues.length < 2 || asFieldsAndValues.length % 2 != 0)
			throw new CMyException(10, I18NMessage.get(DBType.class, "DBType.label4", "文本字段名和字段值数组参数无效"));
		StringBuffer sb = new StringBuffer("update ").append(sTable).append(" set ");
		for (int i = 0; i < asFieldsAndValues.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(asFieldsAndValues[i]).append("=?");
		}
		sb.append(" where ").append(sWhere);
		PreparedStatement ps = null;
		try {
			ps = cn.prepareStatement(sb.toString());
			for (int i = 1; i < asFieldsAndValues.length; i += 2) {
				// The value at index i binds parameter i/2+1: index 1 binds parameter 1, and index
				// 3 binds parameter 2.
				setStringFieldValue(ps, i / 2 + 1, asFieldsAndValues[i]);
			}
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			throw new CMyException(40, I18NMessage.get(DBType.class, "DBType.label3", "写入文本字段时出错"), e);
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception ignore) {
			}
		}
	}

	public boolean setClob(Connection cn, String sTable, String sIdField, int nId, String sField, String sText)
			throws CMyException {
		// The condition becomes, for example, "ID=5".
		return setClob(cn, sTable, sIdField + "=" + nId, sIdField, new String[] { sField, sText });
	}

	public boolean setClob(Connection cn, String sTable, String sIdField, int nId, String[] asFieldsAndValues)
			throws CMyException {
		return setClob(cn, sTable, sIdField + "=" + nId, sIdField, asFieldsAndValues);
	}

	/** Whether a text value may go into the INSERT/UPDATE itself rather than through setClob. */
	public boolean canWriteTextDirectly() {
		return true;
	}

	public String encodeStrToWrite(String sStr) {
		return sStr;
	}

	public void setStringFieldValue(PreparedStatement pstmt, int idx, String sValue) throws Exception {
		pstmt.setString(idx, sValue);
	}

	public void setStringFieldValue(PreparedStatement pstmt, int idx, String sValue, boolean bNullable)
			throws Exception {
		// A null for a column that is not nullable is written as an empty string.
		setStringFieldValue(pstmt, idx, sValue == null && !bNullable ? "" : sValue);
	}

	public String toString() {
		// For example "Oracle[oracle.jdbc.driver.OracleDriver]".
		return m_sName + "[" + m_sDriverClass + "]";
	}
}
