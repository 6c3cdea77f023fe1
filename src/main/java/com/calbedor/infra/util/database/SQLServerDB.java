package com.calbedor.infra.util.database;

import java.sql.Types;

/**
 * Microsoft SQL Server (DBTypes.SQLSERVER), through the jTDS driver.
 */
public class SQLServerDB extends DBType {
	private static final DataType[] m_allDataTypes = { BIT, TINYINT, SMALLINT, INT, BIGINT, REAL, FLOAT, NUMERIC,
			DECIMAL, CHAR, VARCHAR, NVARCHAR, TEXT, NTEXT, IMAGE, DATETIME };

	public SQLServerDB() {
		this("SQL Server", "net.sourceforge.jtds.jdbc.Driver");
	}

	public SQLServerDB(String _sName, String _sDriverClass) {
		// Stored procedures are reported as supported.
		super(_sName, _sDriverClass, true);
	}

	protected void registerDBInfo() {
		registerColumnType(Types.BIT, "bit");
		registerColumnType(Types.TINYINT, "tinyint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.INTEGER, "int");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.REAL, "real");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "float");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.DECIMAL, "decimal($p,$s)");
		registerColumnType(Types.CHAR, "char($l)");
		// VARCHAR and VARBINARY up to 8000 keep their length. Longer ones, or those without a
		// length, become text and image.
		registerColumnType(Types.VARCHAR, 8000, "varchar($l)");
		registerColumnType(Types.VARCHAR, "text");
		registerColumnType(Types.LONGVARCHAR, "text");
		registerColumnType(Types.CLOB, "text");
		registerColumnType(Types.VARBINARY, 8000, "varbinary($l)");
		registerColumnType(Types.VARBINARY, "image");
		registerColumnType(Types.LONGVARBINARY, "image");
		registerColumnType(Types.BLOB, "image");
		// All date and time types become datetime.
		registerColumnType(Types.DATE, "datetime");
		registerColumnType(Types.TIME, "datetime");
		registerColumnType(Types.TIMESTAMP, "datetime");
	}

	public int getType() {
		return DBTypes.SQLSERVER;
	}

	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}

	public String sqlConcatStr(String strOp1, String strOp2) {
		// Strings are joined with "+" rather than the base "||".
		return strOp1 + "+" + strOp2;
	}

	public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
		return strOp1 + "+" + strOp2 + "+" + strOp3;
	}

	public String sqlConcatStr(String[] strOps) {
		return com.calbedor.infra.util.CMyString.join(strOps, "+");
	}

	public String sqlGetSysDate() {
		return "getdate()";
	}

	public String sqlFilterForClob(String sFieldName, String sKeyword) {
		String sKey = "?".equals(sKeyword) ? "?" : "'" + com.calbedor.infra.util.CMyString.filterForSQL(sKeyword) + "'";
		// charindex takes the keyword first and the text second. A position above 0 means the
		// keyword was found.
		return "charindex(" + sKey + "," + sFieldName + ")>0 ";
	}

	protected String keywordsModifyField() {
		return "alter column";
	}

	public String sqlRenameTable(String sOld, String sNew) {
		// Renames through the sp_rename procedure, with both names filtered and quoted. Column
		// renames keep the base form.
		return "sp_rename '" + com.calbedor.infra.util.CMyString.filterForSQL(sOld) + "','"
				+ com.calbedor.infra.util.CMyString.filterForSQL(sNew) + "'";
	}

	public boolean canDropField() {
		return true;
	}
}
