package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * DBType implementation for the GBase database.
 */
public class GBaseDB extends DBType {
	public GBaseDB() {
		// The third argument is always passed as true, in this constructor as in the other one.
		super("gbase", "com.gbase.jdbc.Driver", true);
	}

	/**
	 * Constructor with a given name and JDBC driver.
	 * 
	 * @param p_strName
	 *            the type name that is corresponding to a database type.
	 * @param p_strJDBCDrv
	 *            the JDBC driver class name
	 */
	public GBaseDB(String p_strName, String p_strJDBCDrv) {
		// specify the last argument as true always.
		super(p_strName, p_strJDBCDrv, true);
	}

	/** Register GBase data types to DBType * */
	protected void registerDBInfo() {
		this.registerColumnType(Types.BIT, "bit");
		this.registerColumnType(Types.BOOLEAN, "BOOLEAN");
		this.registerColumnType(Types.BIGINT, "bigint");
		this.registerColumnType(Types.SMALLINT, "smallint");
		this.registerColumnType(Types.TINYINT, "tinyint");
		this.registerColumnType(Types.INTEGER, "integer");
		// Several names map to the same JDBC type so that every spelling the database may report
		// resolves back to a type.
		this.registerColumnType(Types.INTEGER, "int($l)");//mysql normal form
		this.registerColumnType(Types.INTEGER, "int");
		this.registerColumnType(Types.FLOAT, "float");
		this.registerColumnType(Types.DOUBLE, "double precision");
		this.registerColumnType(Types.DOUBLE, "double");
		this.registerColumnType(Types.NUMERIC, "decimal($p,$s)");
		this.registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		this.registerColumnType(Types.DECIMAL, "decimal($p,$s)");
		this.registerColumnType(Types.DECIMAL, "numeric($p,$s)");
		this.registerColumnType(Types.CHAR, "char($l)");
		// The number is the capacity limit for that entry, so the name chosen for a type can
		// depend on the requested length.
		this.registerColumnType(Types.LONGVARCHAR, 16777215, "mediumtext");
		this.registerColumnType(Types.CLOB, "text");
		this.registerColumnType(Types.VARCHAR, 65535, "varchar($l)");
		this.registerColumnType(Types.VARCHAR, 65535, "nvarchar($l)");
		this.registerColumnType(Types.VARBINARY, "varbinary($l)");
		this.registerColumnType(Types.LONGVARBINARY, 16777215, "mediumblob");
		// Three VARBINARY entries differ only by limit (255, 65535, and unbounded for
		// varbinary($l)).
		this.registerColumnType(Types.VARBINARY, 65535, "blob");
		this.registerColumnType(Types.VARBINARY, 255, "tinyblob");
		this.registerColumnType(Types.BLOB, "longblob");
		this.registerColumnType(Types.CLOB, "longtext");
		this.registerColumnType(Types.DATE, "date");
		this.registerColumnType(Types.TIME, "time");
		this.registerColumnType(Types.TIMESTAMP, "timestamp");
	}

	/** Translate string for SQL. do nothing */
	public String encodeStrToWrite(String p_strText) {
		return p_strText;
	}

	/** Can we write a text in 'normal' case? */
	public boolean canWriteTextDirectly() {
		// Returns false, so text is not written directly in the normal case.
		return false;
	}

	/** Required method for returning all data types supported by this database. */
	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}

	/** Returns the data types listed in m_supportedDataTypes. */
	public DataType[] getSupportedDataTypes() {
		return m_supportedDataTypes;
	}

	/** all supported data types by gbase. */
	public final static DataType BIT = new DataType("BIT", Types.BIT, 1);
	public final static DataType BOOLEAN = new DataType("BOOLEAN", Types.BOOLEAN, 1);
	public final static DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);
	public final static DataType SMALLINT = new DataType("SMALLINT", Types.SMALLINT, 2);
	public final static DataType INTEGER = new DataType("INT", Types.INTEGER, 4);
	public final static DataType BIGINT = new DataType("BIGINT", Types.BIGINT, 8);
	public final static DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);
	public final static DataType DECIMAL = new DataType("DECIMAL", Types.DECIMAL, 9);
	public final static DataType NUMERIC = new DataType("NUMERIC", Types.NUMERIC, 9);
	public final static DataType CHAR = new DataType("CHAR", Types.CHAR);
	/**
	 * The negative size marks the same value for VARCHAR and NVARCHAR. Both are in the supported
	 * list used for DDL choices.
	 */
	public final static DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -4000);
	public final static DataType TINYTEXT = new DataType("TINYTEXT", Types.VARCHAR, 8);
	public final static DataType TEXT = new DataType("TEXT", Types.VARCHAR);
	public final static DataType MEDIUMTEXT = new DataType("MEDIUMTEXT", Types.LONGVARCHAR);
	public final static DataType LONGTEXT = new DataType("LONGTEXT", Types.CLOB);
	public final static DataType VARBINARY = new DataType("VARBINARY", Types.VARBINARY);
	public final static DataType TINYBLOB = new DataType("TINYBLOB", Types.VARBINARY);
	public final static DataType BLOB = new DataType("BLOB", Types.VARBINARY);
	public final static DataType MEDIUBLOB = new DataType("MEDIUMBLOB", Types.LONGVARBINARY);
	public final static DataType LONGBLOB = new DataType("LONGBLOB", Types.BLOB);
	public final static DataType DATE = new DataType("DATE", Types.DATE);
	public final static DataType TIME = new DataType("TIME", Types.TIME);
	public final static DataType DATETIME = new DataType("DATETIME", Types.TIMESTAMP);
	public final static DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP);
	public final static DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -4000);

	/** All supported data type by gbase. */
	private static final DataType[] m_allDataTypes = { BIT, BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DECIMAL, NUMERIC, CHAR, VARCHAR, TINYTEXT, TEXT,
			MEDIUMTEXT, LONGTEXT, VARBINARY, TINYBLOB, BLOB, MEDIUBLOB, LONGBLOB, DATE, TIME, DATETIME, TIMESTAMP, NVARCHAR };
	/** Data types returned by getSupportedDataTypes(). */
	final static DataType[] m_supportedDataTypes = { TINYTEXT, TEXT, MEDIUMTEXT, LONGTEXT, TINYBLOB, MEDIUBLOB, LONGBLOB, NVARCHAR };

	// ///////////////////// very special operations defined by
	// GBaseDB///////////////////////////

	/**
	 * Get SQL for concatenating 2 string expressions.<br>
	 * Difference among Databases mainly implemented in this method
	 */
	public String sqlConcatStr(String p_strStr1, String p_strStr2) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONCAT(");
		buffer.append(p_strStr1);
		buffer.append(",");
		buffer.append(p_strStr2);
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Get SQL for concatenating 3 string expressions.<br>
	 * Difference among Databases mainly implemented in this method
	 */
	public String sqlConcatStr(String p_strStr1, String p_strStr2, String p_Str3) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONCAT(");
		// Two calls nest so that three expressions are joined as CONCAT(CONCAT(a,b),c).
		buffer.append("CONCAT(");
		buffer.append(p_strStr1);
		buffer.append(",");
		buffer.append(p_strStr2);
		buffer.append("),");
		buffer.append(p_Str3);
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Get SQL for concatenating n string expressions.<br>
	 * Difference among Databases mainly implemented in this method
	 * 
	 * @param p_straStrings
	 *            the string expressions to concat.
	 */
	public String sqlConcatStr(String[] p_straStrings) {
		// Needs at least two elements: an array of zero or one throws
		// ArrayIndexOutOfBoundsException. The expressions are nested left to right, so {a,b,c}
		// gives CONCAT(CONCAT(a,b),c).
		String strConcated = "CONCAT(" + p_straStrings[0] + "," + p_straStrings[1] + ")";
		for (int i = 2; i < p_straStrings.length; i++) {
			strConcated = "CONCAT(" + strConcated + "," + p_straStrings[i] + ")";
		}
		return strConcated;
	}

	/**
	 * Get SQL for filter object that the content of large object include some
	 * text.
	 * 
	 * @param p_sField
	 *            the field name or the variables at sql.
	 * @param p_sFilterValue
	 *            the top filter of sql.
	 */
	public String sqlFilterForClob(String p_sField, String p_sFilterValue) {
		// A lone "?" is kept unquoted so it still works as a bind parameter. Any other value is
		// filtered and quoted as a literal.
		if (p_sFilterValue.equals("?")) {
			p_sFilterValue = "?";
		} else {
			p_sFilterValue = "'" + CMyString.filterForSQL(p_sFilterValue) + '\'';
		}
		// instr returns the 1-based position of the match, so >0 means the text occurs somewhere
		// in the field.
		return "instr(" + p_sField + "," + p_sFilterValue + ")>0 ";
	}

	/** Add a field into a table definition. */
	public String sqlAddField(String p_strTable, String p_strField, String p_strDataType, int p_nDataLength, boolean p_bIsNullable, String p_strDefaultValue, int p_nDataPrescission) {
		// An unknown type name returns null rather than building SQL.
		DataType datatype = getDataType(p_strDataType);
		if (datatype == null)
			return null;
		StringBuilder sbSQLBuffer = new StringBuilder();
		sbSQLBuffer.append("ALTER TABLE ").append(p_strTable).append(" ADD ").append(p_strField).append(" ").append(p_strDataType);
		// A size clause is added only for types whose length the user defines. A precision above
		// zero gives (length, precision), while zero or less gives (length) alone.
		if (datatype.isLengthDefinedByUser()) {
			if (p_nDataPrescission > 0) {
				sbSQLBuffer.append("(").append(p_nDataLength).append(", ").append(p_nDataPrescission).append(")");
			} else {
				sbSQLBuffer.append("(").append(p_nDataLength).append(")");
			}
		}
		// A nullable column never gets a DEFAULT clause here; only NOT NULL columns carry the
		// supplied default.
		if (p_bIsNullable) {
			sbSQLBuffer.append(" NULL");
		} else {
			if (p_strDefaultValue != null) {
				sbSQLBuffer.append(" DEFAULT ");
				// Character defaults are filtered and quoted. Other defaults are inserted as
				// given.
				if (datatype.isCharData()) {
					sbSQLBuffer.append("'").append(CMyString.filterForSQL(p_strDefaultValue)).append("'");
				} else {
					sbSQLBuffer.append(p_strDefaultValue);
				}
			}
			sbSQLBuffer.append(" NOT NULL ");
		}
		return sbSQLBuffer.toString();
	}

	/**
	 * Get SQL for renaming a table.
	 * 
	 * @param p_strOldName
	 *            old name of table
	 * @param p_strNewName
	 *            new name of table
	 * @return the ALTER TABLE ... rename to ... statement
	 */
	public String sqlRenameTable(String p_strOldName, String p_strNewName) {
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		sb.append(CMyString.filterForSQL(p_strOldName));
		sb.append(" rename to ");
		sb.append(CMyString.filterForSQL(p_strNewName));
		return sb.toString();
	}

	/**
	 * Get SQL for renaming a field.
	 * 
	 * @see com.calbedor.infra.util.database.DBType#sqlRenameField(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public String sqlRenameField(String p_strTableName, String p_strOldName, String p_strNewName) throws WCMException {
		// The current column definition is read first because CHANGE COLUMN needs the full type,
		// nullability and default restated. Without them the column would lose its attributes.
		FieldInfo fi = DBManager.getDBManager().getFieldInfo(p_strTableName, p_strOldName);
		if (fi == null) {
			// I can't rename a field which is not exists
			throw new WCMException(40, "No such field: " + p_strOldName + ", TABLE=" + p_strTableName);
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ");// Keyword `alter` is not case sensitive
		sb.append(CMyString.filterForSQL(p_strTableName));// case unawareness
		sb.append(" change column ");// case unawareness
		sb.append(p_strOldName);// case unawareness
		sb.append(' ');
		sb.append(p_strNewName);// case unawareness
		// Retrieve the column type information.
		String sDBFieldType = fi.getDataTypeName();
		// The lookup is by lower-cased type name. A type missing from TYPE_CRPARAMS_COUNTER gets
		// no size clause at all.
		String type = (String) TYPE_CRPARAMS_COUNTER.get(sDBFieldType.toLowerCase());
		sb.append(' ');
		sb.append(sDBFieldType);// case unawareness
		sb.append(' ');
		// A "1" entry appends only the length, for example varchar(50). A "2" entry appends length
		// and scale, for example decimal(10,2).
		if ("1".equals(type)) {
			sb.append('(');
			sb.append(fi.getDataLength());
			sb.append(')');
		} else if ("2".equals(type)) {
			sb.append('(');
			sb.append(fi.getDataLength());
			sb.append(',');
			sb.append(fi.getDataScale());
			sb.append(')');
		}
		// NULL-able Check
		if (!fi.isNullable()) {
			sb.append(" not null");
		}
		// Process the DEFAULT construction phrase.
		String sDefV = fi.getDataDefault();
		// An empty default is treated like no default, so no DEFAULT clause is written. Character
		// defaults are quoted but not filtered, unlike in sqlAddField.
		if (fi.getDataDefault() != null && sDefV.length() > 0) {
			sb.append(" default ");
			if (fi.getDataType().isCharData()) {
				sb.append("'");
				sb.append(sDefV);
				sb.append("'");
			} else {
				sb.append(sDefV);
			}
		}
		return sb.toString();
	}

	/** the key word for modify Column */
	protected String keywordsModifyField() {
		return "modify";
	}

	/** Get system date operation. */
	public String sqlGetSysDate() {
		return "now()";
	}

	/** To filter one day of date field from database. */
	public String sqlFilterOneDay(String p_strDateField, String p_sDateStr, String p_sTimeStr) {
		// DateDiff of zero keeps only rows that fall on the given date. The time argument is not
		// used.
		return "DateDiff(" + p_strDateField + ",'" + p_sDateStr + "')=0";
	}

	/**
	 * Create date/time for 'insert'/'update' SQL
	 * 
	 * @param p_sDateStr
	 *            the date to convert to.
	 * @param p_sFormat
	 *            the format of date (not used).
	 */
	public String sqlDateTime(String p_sDateStr, String p_sFormat) {
		// The date string is quoted as given. The format argument is ignored and nothing inside
		// the string is escaped.
		return "'" + p_sDateStr + "'";
	}

	/** Create date for 'insert'/'update' SQL */
	public String sqlDate(String p_sDate) {
		return "'" + p_sDate + "'";
	}

	/** Create date field for search field */
	public String sqlDateField(String p_sDate) {
		return p_sDate;
	}

	/* @see com.calbedor.infra.util.database.DBType#initQuerySQL(java.lang.String, int, int) */
	public String initQuerySQL(String p_sQuerySQL, int p_nOffset, int p_nPageSize) {
		// The SQL is returned unchanged, so no offset or page-size limit is added here.
		return p_sQuerySQL;
	}

	/* @see com.calbedor.infra.util.database.DBType#sqlQueryTableInfos(java.lang.String) */
	public String sqlQueryTableInfos(String p_sKeyword) {
		// Returns null: no table-info query is provided for this database.
		return null;
	}

	/* @see com.calbedor.infra.util.database.DBType#sqlQueryTableInfo(java.lang.String, java.lang.String) */
	public String sqlQueryTableInfo(String p_sTableName, String p_sKeyword) {
		return null;
	}

	////////// CLOB and BLOB operation ////////////////////////////////////////////////////////////////////

	/**
	 * Get the text of a large object column by setting the column index.
	 * 
	 * @param p_rs
	 *            the result set of sql query.
	 * @param p_bClob
	 *            the parameter identify the value is a clob or a blob.
	 * @param p_nColumn
	 *            the column number.
	 */
	public String getClob(ResultSet p_rs, boolean p_bClob, int p_nColumn) throws CMyException {
		// `p_bClob` is ignored; CLOB and BLOB columns are read the same way.
		return CMysqlText.getClob(p_rs, p_nColumn);
	}

	/**
	 * Get the text of a large object column by setting the column name.
	 * 
	 * @param p_rs
	 *            the result set of sql query.
	 * @param p_bClob
	 *            the parameter identify the value is a clob or a blob.
	 * @param p_sColumn
	 *            the column name which include the clob data.
	 */
	public String getClob(ResultSet p_rs, boolean p_bClob, String p_sColumn) throws CMyException {
		return CMysqlText.getClob(p_rs, p_sColumn);
	}

	/**
	 * Set the string into the large object field.
	 * 
	 * @param p_conn
	 *            the java database connection.
	 * @param p_sTable
	 *            the table name.
	 * @param p_sColumn
	 *            the column name or expression.
	 * @param p_sKeyName
	 *            the where condition name.
	 * @param p_sKeyValue
	 *            the where condition name's value.
	 * @param p_sContent
	 *            the content of large object field to insert.
	 */
	public boolean setClob(Connection p_conn, String p_sTable, String p_sColumn, String p_sKeyName, String p_sKeyValue, String p_sContent)
			throws CMyException {
		return CMysqlText.setClob(p_conn, p_sTable, p_sColumn, p_sKeyName, p_sKeyValue, p_sContent);
	}

	/**
	 * (write the <b>!!CLOB or BLOB!!</b> field into database.)Set the string
	 * into the large object field.
	 * 
	 * @param p_conn
	 *            the java database connection.
	 * @param p_sTable
	 *            the table name.
	 * @param p_sColumn
	 *            the column name or expression.
	 * @param p_sPKeyNames
	 *            the where condition <B>NAMES</B>,seperated by comma.
	 * @param p_asPKeyValues
	 *            the where condition <B>VALUES</B>.
	 */
	public boolean setClob(Connection p_conn, String p_sTable, String p_sColumn, String p_sPKeyNames, String[] p_asPKeyValues) throws CMyException {
		return CMysqlText.setClob(p_conn, p_sTable, p_sColumn, p_sPKeyNames, p_asPKeyValues);
	}

	////////// About ID ////////////////////////////////////////////////////
	/** Special sql to get next id of table; none for gbase */
	public String sqlGetNextId() {
		// Returns null because there is no special SQL to get the next id.
		return null;
	}

	public int getType() {
		return 10;
	}

	/**
	 * gbase 的字符串转义
	 */
	public void setStringFieldValue(PreparedStatement p_stmt, int j, String p_strValue) throws Exception {
		// A null value is passed straight to setString and skips the escaping loop, which would
		// otherwise throw on length().
		if (p_strValue == null) {
			p_stmt.setString(j, p_strValue);
			return;
		}
		int nCount = p_strValue.length();
		// Capacity is twice the input length because, in the worst case, every character is a
		// backslash and each one is doubled.
		StringBuffer sbBuffer = new StringBuffer(nCount * 2);
		for (int i = 0; i < nCount; i++) {
			sbBuffer.append(p_strValue.charAt(i));
			// Each backslash is doubled before binding, so "a\b" is sent as "a\\b". The stored
			// value depends on this escaping being applied exactly once.
			if (p_strValue.charAt(i) == '\\') {
				//对\的转义
				sbBuffer.append('\\');
			}
		}
		// Values of up to 300 characters after escaping are bound as a plain string. Longer ones
		// are streamed as characters, with the escaped length as the stream length, so the length
		// always matches the reader's content.
		if (sbBuffer.length() <= 300) {
			p_stmt.setString(j, sbBuffer.toString());
		} else {//特殊处理大字段
			p_stmt.setCharacterStream(j, new StringReader(sbBuffer.toString()), sbBuffer.length());
		}
	}

	/**
	 * GBase允许直接删除一个字段
	 * @see com.calbedor.infra.util.database.DBType#canDropField()
	 */
	public boolean canDropField() {
		return true;
	}
	
	/**
	 * Maps a lower-case type name to how many size parameters its DDL needs ("1" or "2"). It is
	 * used by sqlRenameField and is filled once when the class loads.
	 */
	private static final Map TYPE_CRPARAMS_COUNTER = new HashMap();
	static{
		// define data type need parameters count info.
		TYPE_CRPARAMS_COUNTER.put("varbinary", "1");
		TYPE_CRPARAMS_COUNTER.put("binary", "1");
		TYPE_CRPARAMS_COUNTER.put("char", "1");
		TYPE_CRPARAMS_COUNTER.put("varchar", "1");
		TYPE_CRPARAMS_COUNTER.put("numeric", "2");
		TYPE_CRPARAMS_COUNTER.put("decimal", "2");
	}
}
