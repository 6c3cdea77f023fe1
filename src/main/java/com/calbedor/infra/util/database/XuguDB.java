/*
 * Supplies the SQL dialect for one database by overriding SQLServerDB. It maps JDBC type codes to
 * column type templates, reads CLOB columns as plain strings, and builds SQL fragments and DDL
 * text as strings for callers to run. Apart from the two getClob reads, nothing here touches a
 * connection. sqlAddField resolves a type name through getDataType and then works from that
 * DataType's code and flags. The static arrays define which DataType constants this dialect lists
 * and which it supports.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class XuguDB extends SQLServerDB {
	/**
	 * Holds the same value as java.sql.Types.NVARCHAR, so sqlAddField can use it as a case label
	 * for NVARCHAR columns.
	 */
	private static final int TYPES_NVARCHAR = -9;
	public XuguDB(){
		this("XuguDB","com.xugu.jdbc.Driver");
	}
	public XuguDB(String strDBVendor,String strDriverClassName) {
		super(strDBVendor, strDriverClassName);
	}

	/**
	 * Each call pairs a java.sql.Types code with this dialect's column type text. DATE, TIME and
	 * TIMESTAMP all map to datetime, and both LONGVARCHAR and CLOB map to clob.
	 */
	protected void registerDBInfo() {
		registerColumnType(-6, "tinyint");
		registerColumnType(Types.BIGINT, "numeric(19,0)");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.TINYINT, "tinyint");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.CHAR, "char(1)");
		registerColumnType(Types.VARCHAR, "varchar($l)");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "double precision");
		registerColumnType(Types.DATE, "datetime");
		registerColumnType(Types.TIME, "datetime");
		registerColumnType(Types.TIMESTAMP, "datetime");
		registerColumnType(Types.VARBINARY, "varbinary($l)");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.LONGVARCHAR, "clob");
		registerColumnType(Types.CLOB, "clob");
	}

	public String getClob(ResultSet rs, boolean bOpen, int nColumnIndex)
			throws CMyException {
		try {
			// The CLOB content comes back through getString as one String. Any SQLException is
			// wrapped as CMyException code 40.
			return rs.getString(nColumnIndex);
		} catch (SQLException e) {
			throw new CMyException(40, "读取CLOB内容失败", e);
		}
	}

	public String getClob(ResultSet rs, boolean bOpen, String strColumnName)
			throws CMyException {
		try {
			return rs.getString(strColumnName);
		} catch (SQLException e) {
			throw new CMyException(40, "读取CLOB内容失败", e);
		}
	}

	public String sqlGetSysDate() {
		return "sysdate()";
	}

	public String sqlGetNextId() {
		return null;
	}
	
	public String sqlQueryTableInfos(String tableName) {
		return null;
	}
	
	public String sqlQueryTableInfo(String tableName, String fieldName){
		return null;
	}

	public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
		return sqlConcatStr(new String[] { strOp1, strOp2, strOp3 });
	}

	public String sqlConcatStr(String strOp1, String strOp2) {
		return sqlConcatStr(new String[] { strOp1, strOp2 });
	}

	/**
	 * Joins the fields with the || operator in array order, so {"a","b","c"} gives a||b||c. The
	 * array needs at least one element because strFields[0] is always read, and a one-element
	 * array returns that element alone.
	 */
	public String sqlConcatStr(String[] strFields) {
		StringBuffer sb = new StringBuffer(128);
		sb.append(strFields[0]);
		for (int i = 1, n = strFields.length; i < n; i++) {
			sb.append("||").append(strFields[i]);
		}
		return sb.toString();
	}

	public String sqlDate(String strTime) {
		// Delegates with a fixed 24-hour mask, so callers pass strTime laid out as year-month-day
		// hour:minute:second.
		return sqlDateTime(strTime, "YYYY-MM-DD HH24:MI:SS");
	}

	public String sqlDateField(String strField) {
		return strField;
	}

	public String sqlDateTime(String strTime, String strFormat) {
		StringBuffer sb = new StringBuffer(128);
		// Builds TO_DATE('<strTime>','<strFormat>'), with both values placed inside single quotes
		// exactly as given.
		sb.append("TO_DATE('").append(strTime).append("','").append(strFormat)
				.append("')");
		return sb.toString();
	}

	public String sqlFilterForClob(String columnName, String strText){
		return "";
	}
	
	public String sqlAddField(String strTableName, String strColumnName,
			String strColumnType, int nColumnSize, boolean bNullAllow,
			String strDefaultValue, int nPrecision) {
		// An unknown type name yields null instead of a statement, so callers must check the
		// result.
		DataType type = this.getDataType(strColumnType);
		if (type == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(128);
		// Table and column names are upper-cased here, while sqlModifyField appends them
		// unchanged.
		sb.append("alter table ").append(strTableName.toUpperCase());

		sb.append(" add ").append(strColumnName.toUpperCase());

		// nLen starts as the caller's size, and INTEGER, NUMERIC and FLOAT replace it with the
		// DataType's maximum length. A type code that matches no case appends no type keyword at
		// all.
		int nLen = nColumnSize;
		switch (type.getType()) {
		case Types.VARCHAR:
		case TYPES_NVARCHAR:
			sb.append(" varchar ");
			break;
		case Types.INTEGER:
		case Types.NUMERIC:
			sb.append(" integer ");
			nLen = type.getMaxLength();
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			sb.append(" datetime ");
			break;
		case Types.FLOAT:
			sb.append(" float ");
			nLen = type.getMaxLength();
			break;
		case Types.SMALLINT:
			sb.append(" smallint ");
			break;
		case Types.TINYINT:
			sb.append(" tinyint ");
			break;
		case Types.LONGVARCHAR:
		case Types.CLOB:
			sb.append(" clob ");
			break;
		}

		// Example for a user-length char type VARCHAR with size 50, precision 0, default x and
		// bNullAllow false: alter table T add C varchar (50) default 'x' not null.
		if (type.isLengthDefinedByUser()) {
			sb.append('(').append(nLen);
			if (nPrecision > 0) {
				sb.append(',').append(nPrecision);
			}
			sb.append(')');
		}

		if (strDefaultValue != null && strDefaultValue.length() > 0) {
			// Character types get the default quoted after filterForSQL. Other types get the
			// default text unquoted, so a numeric default such as 0 stays a literal.
			sb.append(" default ").append(type.isCharData() ? "'" + CMyString.filterForSQL(strDefaultValue) + "'" : strDefaultValue);
		}
		if (!bNullAllow) {
			sb.append(" not null");
		}

		return sb.toString();
	}

	public String sqlRenameField(String strTableName, String strOldName,
			String strNewName) {
		// Produces alter table T rename OLD to NEW, with all three names upper-cased.
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(strTableName.toUpperCase());
		sb.append(" rename ").append(strOldName.toUpperCase());
		sb.append(" to ").append(strNewName.toUpperCase());

		return sb.toString();
	}

	public String sqlRenameTable(String strOldName, String strNewName) {
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(strOldName.toUpperCase());
		sb.append(" rename").append(" to ").append(strNewName.toUpperCase());

		return sb.toString();
	}

	public String sqlModifyField(String strTableName, String strColumnName,
			int nType, int nLength, boolean bNullAllow, int nPrecision)
			throws WCMException {
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(strTableName);
		sb.append(" alter column ").append(strColumnName);
		// nLength is passed as both length arguments of getTypeName, and the result is appended
		// directly after the column name.
		sb.append(getTypeName(nType, nLength, nLength, nPrecision));
		return sb.toString();
	}

	public String sqlFilterOneDay(String strCurDate, String strTime,
			String strFormat) {
		StringBuffer sb = new StringBuffer(128);
		// Produces extract_day(<strCurDate>-'<strTime>')=0. strTime is quoted and strCurDate is
		// not, so strCurDate may be a column or an expression.
		sb.append("extract_day(").append(strCurDate).append("-'")
				.append(strTime).append("')=0");
		return sb.toString();
	}

	/**
	 * These three constants are declared before the arrays below, so static initialization sets
	 * them before the arrays read them. The other array entries come from the superclass.
	 */
	public static final DataType INT = new DataType("INT", Types.INTEGER, 4); 
	public static final DataType INTEGER = new DataType("INTEGER", Types.INTEGER, 4); 
	/**
	 * CLOB carries the LONGVARCHAR code, which sqlAddField renders as clob.
	 */
	public static final DataType CLOB =new DataType("CLOB",Types.LONGVARCHAR, 16);	 
	
	/**
	 * Both arrays are returned directly without copying, so a caller that writes into one changes
	 * it for every instance.
	 */
	static final DataType[] m_allDataTypes = new DataType[]{
		BIGINT, CHAR, DATETIME, FLOAT,INT, INTEGER,NUMERIC, REAL, SMALLINT, TINYINT, VARCHAR,CLOB,NVARCHAR
	};
	@Override
	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}
	
	static final DataType[] m_supportedDataTypes = new DataType[]{
		SMALLINT, TINYINT,INT,VARCHAR,CLOB,DATETIME, FLOAT,INTEGER,NVARCHAR
	};
	@Override
	public DataType[] getSupportedDataTypes() {
		return m_supportedDataTypes;
	}
}
