package com.calbedor.infra.util.database;

import java.sql.Types;

/**
 * Oracle Database (DBTypes.ORACLE).
 */
public class OracleDB extends DBType {
	private static final DataType[] m_allDataTypes = { NUMBER, INTEGER, FLOAT, CHAR, VARCHAR2, VARCHAR, NVARCHAR,
			CLOB, BLOB, DATE, TIMESTAMP };

	public OracleDB() {
		this("Oracle", "oracle.jdbc.driver.OracleDriver");
	}

	public OracleDB(String _sName, String _sDriverClass) {
		// Stored procedures are reported as supported.
		super(_sName, _sDriverClass, true);
	}

	protected void registerDBInfo() {
		registerColumnType(Types.BIT, "number(1,0)");
		registerColumnType(Types.TINYINT, "number(3,0)");
		registerColumnType(Types.SMALLINT, "number(5,0)");
		registerColumnType(Types.INTEGER, "number(10,0)");
		registerColumnType(Types.BIGINT, "number(19,0)");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.REAL, "float");
		registerColumnType(Types.DOUBLE, "double precision");
		registerColumnType(Types.NUMERIC, "number($p,$s)");
		registerColumnType(Types.DECIMAL, "number($p,$s)");
		registerColumnType(Types.CHAR, "char($l)");
		// VARCHAR up to 4000 is varchar2($l). A longer one, or one without a length, becomes clob.
		registerColumnType(Types.VARCHAR, 4000, "varchar2($l)");
		registerColumnType(Types.VARCHAR, "clob");
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.CLOB, "clob");
		// VARBINARY up to 2000 is raw($l), and longer values become blob.
		registerColumnType(Types.VARBINARY, 2000, "raw($l)");
		registerColumnType(Types.VARBINARY, "blob");
		registerColumnType(Types.LONGVARBINARY, "blob");
		registerColumnType(Types.BLOB, "blob");
		// Date, time and timestamp all map to date.
		registerColumnType(Types.DATE, "date");
		registerColumnType(Types.TIME, "date");
		registerColumnType(Types.TIMESTAMP, "date");
	}

	public int getType() {
		return DBTypes.ORACLE;
	}

	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}

	public String sqlGetSysDate() {
		return "SYSDATE";
	}

	public String sqlDateTime(String sDate, String sPattern) {
		// Only sDate is filtered; sPattern goes into the SQL as given. Without a pattern, sDate
		// must match YYYY-MM-DD HH24:MI:SS.
		return "TO_DATE('" + com.calbedor.infra.util.CMyString.filterForSQL(sDate) + "','"
				+ (sPattern == null ? "YYYY-MM-DD HH24:MI:SS" : sPattern) + "')";
	}

	public String sqlDate(String sDate) {
		return "TO_DATE('" + com.calbedor.infra.util.CMyString.filterForSQL(sDate) + "','YYYY-MM-DD')";
	}

	public String sqlFilterForClob(String sFieldName, String sKeyword) {
		String sKey = "?".equals(sKeyword) ? "?" : "'" + com.calbedor.infra.util.CMyString.filterForSQL(sKeyword) + "'";
		// Matches when the keyword occurs anywhere in the text, shown by a position above 0. The
		// keyword is taken literally, not as a LIKE pattern.
		return "dbms_lob.instr(" + sFieldName + "," + sKey + ",1,1)>0 ";
	}

	public boolean canDropField() {
		return true;
	}
}
