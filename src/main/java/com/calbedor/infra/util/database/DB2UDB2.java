/*
 * Builds DB2-dialect SQL text for table and column DDL, string concatenation, date literals and
 * filters, and catalog queries over sysibm.syscolumns, and maps JDBC type codes to DB2 column type
 * templates in registerDBInfo. Every SQL method only returns a string for the caller to run, and
 * table and field names are uppercased where they are appended. CLOB reading and writing is passed
 * through to CDB2DBCLOB2. Dropping, modifying and renaming columns or tables throws
 * UnsupportedOperationException here. The static DataType constants feed two shared arrays: one
 * with every listed type and one with the supported subset.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

/**
 *
 *  IBM DB2 Universal Database
 *
 */
public class DB2UDB2 extends DBType
{
	/**
	 * Upper bound for NUMERIC precision: getTypeName clamps to it, and the NUMERIC DataType is
	 * built with its negated value.
	 */
	private static final int NUMERIC_MAX_LEN = 31;
	
	/**
	 * Uses the DB2 JCC driver class and reports no stored-procedure support.
	 */
	public DB2UDB2()
	{
		super("DB2 Universal Database",
				"com.ibm.db2.jcc.DB2Driver", 
				false);
	}

	/**
	 * Lets a subclass such as DB2UDBV9 pass its own name, driver class and stored-procedure flag.
	 */
	public DB2UDB2(String _sName, String _sDriverClass,
			boolean _bSupportStoredProc)
	{
		super(_sName, _sDriverClass, _bSupportStoredProc);
	}

	/**
	 * Creates a table with one BIGINT key column; for "t_x" and "id" the result is "create table
	 * T_X(ID BIGINT NOT NULL PRIMARY KEY)".
	 */
	public String sqlCreateTableWithPrimary(String tableName, 
			String primaryFieldName) 
	throws WCMException 
	{
		StringBuffer buff = new StringBuffer(128);
		buff.append("create table ").append(tableName.toUpperCase());
		buff.append('(').append(primaryFieldName.toUpperCase());
		buff.append(" BIGINT NOT NULL PRIMARY KEY");
		buff.append(')');
		return (buff.toString());
	}

	/**
	 * BIT and TINYINT both become smallint; the $l, $p and $s markers are stored in the template
	 * text as written.
	 */
	protected void registerDBInfo()
	{
		registerColumnType(Types.BIT, "smallint"); // 重载父类中的映射
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.CHAR, "char(1)");
		registerColumnType(Types.VARCHAR, "varchar($l)");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "double");
		registerColumnType(Types.DATE, "date");
		registerColumnType(Types.TIME, "time");
		registerColumnType(Types.TIMESTAMP, "timestamp");
		registerColumnType(Types.VARBINARY, "varchar($l) for bit data");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.CLOB, "clob");
	}

	public String sqlFilterForClob(String _sFieldName, String _sValue)
	{
		// CLOB filtering is not supported; an empty filter is returned.
		return "";
	}

	/**
	 * Arguments are SQL expressions inserted unquoted, so ("a", "b") yields CONCAT(a,b).
	 */
	public String sqlConcatStr(String _strSQL1, String _strSQL2)
	{
		/* 
		 * 简单的解决方案
		 * DB2 的字符串连接函数最多只支持两个字符串
		 * 只能多次嵌套使用
		 */
		return "CONCAT(" + _strSQL1 + "," + _strSQL2 + ")";
	}

	/**
	 * Looks up the DataType by name and returns null for an unknown name, so callers must check
	 * for null before running the result.
	 */
	public String sqlAddField(String _sTableName, String _sFieldName,
			String _sFieldType, int _nMaxLength, boolean _bNullable, 
			String _sDefaultValue, int _nScale)
	{
		DataType dataType = getDataType(_sFieldType);
		if (dataType == null)
			return null;
		String sFieldType = _sFieldType;
		int nMaxLength = _nMaxLength;
		boolean zVarChar = false;

		// NUMERIC, FLOAT, INTEGER and SMALLINT replace the caller's length with the DataType's own
		// maximum length; VARCHAR keeps the caller's length, and TIMESTAMP and DATE are both
		// emitted as timestamp.
		switch (dataType.getType())
		{
			case Types.NUMERIC:
				sFieldType = "decimal";
				nMaxLength = dataType.getMaxLength();
				break;
			case Types.FLOAT:
				sFieldType = "float";
				nMaxLength = dataType.getMaxLength();
				break;
			case Types.VARCHAR:
				sFieldType = "varchar";
				zVarChar = true;
				break;
			case Types.TIMESTAMP:
			case Types.DATE:
				sFieldType = "timestamp";
				break;
			// integer types are widened by one step
			case Types.INTEGER:
				sFieldType = "bigint";
				nMaxLength = dataType.getMaxLength();
				break;
			case Types.SMALLINT:
				sFieldType = "integer";
				nMaxLength = dataType.getMaxLength();
				break;
			default:
				break;
		}
		StringBuffer buff = new StringBuffer(128);
		buff.append("alter table ").append(_sTableName.toUpperCase());
		buff.append(" add ").append(_sFieldName.toUpperCase());
		buff.append(' ').append(sFieldType);
		// 实际上，可以根据是否允许用户定义最大长度来判断是不是字符/数字类型
		if (dataType.isLengthDefinedByUser())
		{ // if it's a char-type or number-type data type.
			// A length suffix is written only when isLengthDefinedByUser is true; for VARCHAR with
			// length 200 and scale 0 this gives "alter table T add F varchar(200)".
			buff.append('(').append(nMaxLength);
			// Scale is added only when positive: length 10 with scale 2 gives "(10,2)", and scale
			// 0 gives "(10)".
			if (_nScale > 0)
			{
				buff.append(',').append(_nScale);
			}
			buff.append(')');
		}
		return (buff.toString());
	}

	/**
	 * Passes one value as both length and precision to getTypeName, so a NUMERIC request of 40
	 * comes out with precision 31.
	 */
	public String sqlAddField(String _sTableName, String _sFieldName,
			int _nFieldType, int _nLengthOrPrecision, boolean _sNullable,
			String _sDefaultValue, int _nScale) throws WCMException
	{
		StringBuffer buff = new StringBuffer(128);
		buff.append("alter table ").append(_sTableName.toUpperCase());
		buff.append(" add ").append(_sFieldName.toUpperCase());
		buff.append(' ');
		buff.append(this.getTypeName(_nFieldType, _nLengthOrPrecision, 
				_nLengthOrPrecision,
				_nScale));
		return (buff.toString());
	}
	
	/**
	 * Only NUMERIC precision is clamped; length and scale pass through unchanged. For example,
	 * NUMERIC with precision 38 is sent to the superclass as 31.
	 */
	public String getTypeName(int code, int length, int precision, int scale)
			throws WCMException {
		if (Types.NUMERIC == code && precision > DB2UDB2.NUMERIC_MAX_LEN)
		{
			precision = DB2UDB2.NUMERIC_MAX_LEN;
		}
		return super.getTypeName(code, length, precision, scale);
	}

	/**
	 * Builds left-nested CONCAT calls: {a, b, c} gives CONCAT(CONCAT(a,b),c). The array needs at
	 * least two elements, or indexing element 1 throws ArrayIndexOutOfBoundsException.
	 */
	public String sqlConcatStr(String[] _strSQLs)
	{
		String sRet = "CONCAT(" + _strSQLs[0] + "," + _strSQLs[1] + ")";
		for (int i = 2; i < _strSQLs.length; i++)
		{
			sRet = "CONCAT(" + sRet + "," + _strSQLs[i] + ")";
		}
		return sRet;
	}

	public boolean canWriteTextDirectly()
	{
		return false;
	}

	public static final DataType SMALLINT = new DataType("SMALLINT",
			Types.SMALLINT, 2);

	public static final DataType INT = new DataType("INTEGER", Types.INTEGER, 4);

	public static final DataType BIGINT = new DataType("BIGINT", Types.BIGINT, 8);

	public static final DataType DECIMAL = new DataType("DECIMAL", Types.DECIMAL, 9);

	public static final DataType REAL = new DataType("REAL", Types.REAL, 4);

	public static final DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);

	public static final DataType CHAR = new DataType("CHAR", Types.CHAR, -254);

	public static final DataType VARCHAR = new DataType("VARCHAR",
			Types.VARCHAR, -32672);

	public static final DataType CLOB = new DataType("CLOB", Types.CLOB);

	public static final DataType DBCLOB = new DataType("DBCLOB", -1, 16);

	public static final DataType BLOB = new DataType("BLOB", Types.LONGVARBINARY,16);

	public static final DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);

	public static final DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);

	public static final DataType TIMESTAMP = new DataType("TIMESTAMP",
			Types.TIMESTAMP, 8);

	public static final DataType UNIQUEIDENTIFIER = new DataType(
			"UNIQUEIDENTIFIER", Types.BIGINT, 16);

	public static final DataType SQL_VARIRANT = new DataType("SQL_VARIRANT",
			Types.VARBINARY);

	public static final DataType NVARCHAR = new DataType("NVARCHAR",
			Types.VARCHAR, -32672);

	public static final DataType NINT = new DataType("INT", Types.INTEGER, 4);

	public static final DataType DATETIME = new DataType("DATETIME",
			Types.TIMESTAMP, 8);

	public static final DataType NUMERIC = new DataType("NUMERIC",
			Types.NUMERIC, -NUMERIC_MAX_LEN);

	/**
	 * Holds 18 entries; UNIQUEIDENTIFIER and SQL_VARIRANT are declared above but are not included
	 * here.
	 */
	final static DataType m_allDataTypes[] =
	{ SMALLINT, INT, BIGINT, DECIMAL, REAL, FLOAT, CHAR, VARCHAR,
			CLOB, DBCLOB, BLOB, DATE, TIME, TIMESTAMP, NVARCHAR, NINT, 
			DATETIME, NUMERIC };

	/**
	 * Returns the shared static array itself, so callers that change its elements change it for
	 * every user.
	 */
	public DataType[] getAllDataTypes()
	{
		return m_allDataTypes;
	}

	/**
	 * The subset of six types reported as supported; it is the same shared-array case as the full
	 * list.
	 */
	final static DataType m_supportedDataTypes[] =
	{ SMALLINT, INT, DECIMAL, VARCHAR, CLOB, TIMESTAMP };

	public DataType[] getSupportedDataTypes()
	{
		return m_supportedDataTypes;
	}

	/**
	 * Matches rows whose date part equals the given day by requiring the difference of the two
	 * DATE values to be 0. _sFormat is not used, and _sDateTime is placed inside the quotes
	 * verbatim.
	 */
	public String sqlFilterOneDay(String _sFieldName, String _sDateTime, 
			String _sFormat)
	{
		return "(DATE(" + _sFieldName + ")" + "-" + "DATE('" + _sDateTime
				+ "'" + ")" + ")" + "=" + "0";
	}

	/**
	 * The "YYYY-MM-DD" check ignores case and appends midnight so TIMESTAMP gets a full value; any
	 * other format passes the text through unchanged.
	 */
	public String sqlDateTime(String _sDateTime, String _sFormat)
	{
		if (_sFormat.equalsIgnoreCase("YYYY-MM-DD"))
		{
			return "TIMESTAMP('" + _sDateTime + " 00:00:00')";
		}
		else
		{
			return "TIMESTAMP('" + _sDateTime + "')";
		}
	}

	/**
	 * The format passed here is not "YYYY-MM-DD", so the value goes into TIMESTAMP('...') without
	 * a time being added.
	 */
	public String sqlDate(String _sDateTime)
	{
		return this.sqlDateTime(_sDateTime, "yyyy-MM-dd HH:mm:ss");
	}

	public String sqlDateField(String _sDateField)
	{
		return "DATE(" + _sDateField + ")";
	}

	public String sqlConcatStr(String _strSQL1, String _strSQL2, String _strSQL3)
	{
		// Nests two CONCAT calls because the two-argument form is the only one used: (a, b, c)
		// gives CONCAT(CONCAT(a,b),c).
		return "CONCAT(CONCAT(" + _strSQL1 + "," + _strSQL2 + ")," + _strSQL3 + ")";
	}

	public String sqlGetSysDate()
	{
		return "(CURRENT TIMESTAMP)";
	}
	
	/* 
	 * DB2 writes the string unchanged.
	 * @see com.calbedor.infra.util.database.DBType#encodeStrToWrite(java.lang.String)
	 */
	public String encodeStrToWrite(String _strSrc) {
		return _strSrc;
	}

	public static void main(String[] args)
	{
	}

	/**
	 * Paging is not applied; the SQL is returned unchanged.
	 */
	public String initQuerySQL(String _strSql, int _nStartIndex, int _nSize)
	{
		return _strSql;
	}

	/**
	 * 取得查询表信息的SQL，使用DB2的数据字典。
	 * @param _sOwnerUser 字符串的时候需要大写
	 * @return 数据格式应该是:
	 * TABLE_NAME,COLUMN_ID,COLUMN_NAME,DATA_TYPE,DATA_LENGTH,NULLABLE,DATA_DEFAULT,DATA_SCALE
	 */
	public String sqlQueryTableInfos(String _sOwnerUser)
	{
		     // Reads all columns owned by the uppercased owner from sysibm.syscolumns, with
		     // aliases matching the documented column order, sorted by table and then column
		     // number.
		     String strSQL = 
						     "SELECT"
						     + " c.tbname AS TABLE_NAME,"
						     + "c.colno AS COLUMN_ID,"
						     + "c.name AS COLUMN_NAME,"
						     + "c.typename AS DATA_TYPE,"
						     + "c.longlength AS DATA_LENGTH, "
						     + "c.nulls AS NULLABLE,"
						     + "c.default AS DATA_DEFAULT,"
						     + "c.scale AS DATA_SCALE"
						     + " FROM sysibm.syscolumns c where"
						     + " c.tbcreator='" + _sOwnerUser.toUpperCase() + "'"
						     + " ORDER BY TABLE_NAME, COLUMN_ID";
		
		return strSQL;
	}

	/**
	 * 取得查询表信息的SQL，使用DB2的数据字典。
	 * @param _sOwnerUser 字符串的时候需要大写
	 * @param _sTableName 字符串的时候需要大写
	 * @return 数据格式应该是:
	 * TABLE_NAME,COLUMN_ID,COLUMN_NAME,DATA_TYPE,DATA_LENGTH,NULLABLE,DATA_DEFAULT,DATA_SCALE
	 */
	public String sqlQueryTableInfo(String _sOwnerUser,String _sTableName)
	{
		     // Same query as sqlQueryTableInfos, also limited to one uppercased table name.
		     String strSQL = 
						     "SELECT"
						     + " c.tbname AS TABLE_NAME,"
						     + "c.colno AS COLUMN_ID,"
						     + "c.name AS COLUMN_NAME,"
						     + "c.typename AS DATA_TYPE,"
						     + "c.longlength AS DATA_LENGTH, "
						     + "c.nulls AS NULLABLE,"
						     + "c.default AS DATA_DEFAULT,"
						     + "c.scale AS DATA_SCALE"
						     + " FROM sysibm.syscolumns c WHERE"
						     + " c.tbcreator='" + _sOwnerUser.toUpperCase() + "' AND c.tbname='" + _sTableName.toUpperCase() + "'"
						     + " ORDER BY TABLE_NAME, COLUMN_ID";
		
		return strSQL;
	}

	/**
	 * The JDBC-version flag is not consulted; reading goes straight to CDB2DBCLOB2 by column
	 * index.
	 */
	public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
			int p_nFieldIndex) throws CMyException
	{
		return CDB2DBCLOB2.getClob(p_rsData, p_nFieldIndex);
	}

	public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
			String p_sFieldName) throws CMyException
	{
		return CDB2DBCLOB2.getClob(p_rsData, p_sFieldName);
	}

	/**
	 * Delegates the single-field CLOB write, with its where clause and id field, to CDB2DBCLOB2
	 * and returns its result.
	 */
	public boolean setClob(Connection p_oConn,
			String p_sTableName, String p_sWhere, String p_sIdFieldName,
			String p_sClobFieldName, String p_sValue) throws CMyException
	{
		return CDB2DBCLOB2.setClob(p_oConn, p_sTableName, p_sWhere, p_sIdFieldName, p_sClobFieldName, p_sValue);
	}

	/**
	 * Array form of setClob; the field/value array is passed unchanged to CDB2DBCLOB2.
	 */
	public boolean setClob(Connection p_oConn,
			String p_sTableName, String p_sWhere, String p_sIdFieldName,
			String[] p_asFieldsAndValues) throws CMyException
	{
		return CDB2DBCLOB2.setClob(p_oConn, p_sTableName, p_sWhere, p_sIdFieldName, p_asFieldsAndValues);
	}

	public String sqlGetNextId()
	{
		return null;
	}

    public int getType() {
        return 5;
    }

	/* 
	 * @see com.calbedor.infra.util.database.DBType#canDropField()
	 */
	public boolean canDropField() {
		return false;
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlDropField(java.lang.String, java.lang.String)
	 */
	public String sqlDropField(String tableName, String fieldNames)
			throws Exception {
		// Throws an unchecked exception, so callers should check canDropField first; DB2UDBV9
		// overrides both.
		throw new UnsupportedOperationException("Drop a column is not allowed by DB2!");
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#keywordsModifyField()
	 */
	protected String keywordsModifyField() throws WCMException {
		return null;
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlModifyField(java.lang.String, java.lang.String, int, int, boolean, int)
	 */
	public String sqlModifyField(String tableName, String fieldName,
			int fieldType, int lengthOrPrecision, boolean nullable, int scale)
			throws WCMException {
		// Always throws; DB2UDBV9 overrides this method to allow widening varchar columns.
		throw new UnsupportedOperationException("Modifiy a column is not allowed by DB2!");
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlRenameField(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String sqlRenameField(String tableName, String oldFieldName,
			String newFieldName) throws WCMException {
		throw new UnsupportedOperationException("Rename a column is not allowed by DB2!");
	}

	/* 
	 * @see com.calbedor.infra.util.database.DBType#sqlRenameTable(java.lang.String, java.lang.String)
	 */
	public String sqlRenameTable(String oldTableName, String newTableName)
			throws WCMException {
		throw new UnsupportedOperationException("Rename a table is not allowed by DB2!");
	}
}
