package com.calbedor.infra.util.database;

import java.sql.Types;

/**
 * IBM DB2 Universal Database on Linux, Unix and Windows (DBTypes.DB2UDB), old app driver.
 */
public class DB2UDB extends DBType {
	private static final DataType[] m_allDataTypes = { SMALLINT, INTEGER, BIGINT, REAL, DOUBLE, DECIMAL, CHAR,
			VARCHAR, CLOB, BLOB, DATE, TIME, TIMESTAMP };

	public DB2UDB() {
		this("DB2 Universal Database", "COM.ibm.db2.jdbc.app.DB2Driver");
	}

	public DB2UDB(String _sName, String _sDriverClass) {
		// This database is reported as having no stored procedures.
		super(_sName, _sDriverClass, false);
	}

	protected void registerDBInfo() {
		// BIT and TINYINT have no column type of their own here and become smallint. FLOAT is
		// stored as double.
		registerColumnType(Types.BIT, "smallint");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.REAL, "real");
		registerColumnType(Types.FLOAT, "double");
		registerColumnType(Types.DOUBLE, "double");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.DECIMAL, "decimal($p,$s)");
		registerColumnType(Types.CHAR, "char($l)");
		// A VARCHAR up to 4000 stays varchar($l). A longer one, or one with no length, becomes
		// clob.
		registerColumnType(Types.VARCHAR, 4000, "varchar($l)");
		registerColumnType(Types.VARCHAR, "clob");
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.CLOB, "clob");
		registerColumnType(Types.VARBINARY, "blob");
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.DATE, "date");
		registerColumnType(Types.TIME, "time");
		registerColumnType(Types.TIMESTAMP, "timestamp");
	}

	public int getType() {
		return DBTypes.DB2UDB;
	}

	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}

	public String sqlConcatStr(String strOp1, String strOp2) {
		return "CONCAT(" + strOp1 + "," + strOp2 + ")";
	}

	public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
		return "CONCAT(CONCAT(" + strOp1 + "," + strOp2 + ")," + strOp3 + ")";
	}

	public String sqlConcatStr(String[] strOps) {
		// Built as nested two-argument CONCAT calls: {a,b,c} gives CONCAT(CONCAT(a,b),c). The
		// array needs at least two items.
		String sRet = "CONCAT(" + strOps[0] + "," + strOps[1] + ")";
		for (int i = 2; i < strOps.length; i++)
			sRet = "CONCAT(" + sRet + "," + strOps[i] + ")";
		return sRet;
	}

	public String sqlGetSysDate() {
		return "CURRENT TIMESTAMP";
	}

	public String sqlDateTime(String sDate, String sPattern) {
		// The pattern is not used, so sDate must already be in a form that TIMESTAMP() accepts.
		return "TIMESTAMP('" + com.calbedor.infra.util.CMyString.filterForSQL(sDate) + "')";
	}

	public String sqlDate(String sDate) {
		return "DATE('" + com.calbedor.infra.util.CMyString.filterForSQL(sDate) + "')";
	}

	protected String keywordsModifyField() {
		return "alter column";
	}
}
