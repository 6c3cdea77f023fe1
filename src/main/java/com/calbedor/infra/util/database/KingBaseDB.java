/*
 * Supplies KingBase-specific SQL text and type details on top of SQLServerDB. It builds DDL
 * strings for adding, renaming and altering columns and tables, and expressions for concatenation,
 * timestamps, day filters and the server time. It also builds a column-metadata query on
 * information_schema and reads and writes CLOB values over JDBC. The sql* builders only return
 * strings and touch no database. The setClob methods run a select on the caller's connection and
 * write into the Clob values it returns, closing only their own statement and result set. Type
 * data comes from the DataType constants and the JDBC-code-to-name pairs in registerDBInfo.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 
 * <p>
 * 描述:人大金仓数据库支持类
 * </p>
 * 
 */
public class KingBaseDB extends SQLServerDB {

	public static final DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);

	/**
	 * DATE and TIME carry the Types.TIMESTAMP code, so sqlAddField writes both as timestamp
	 * columns.
	 */
	public static final DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);

	public static final DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);

	public static final DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP, 8);

	public static final DataType INTEGER = new DataType("INTEGER", Types.INTEGER, 4);

	/**
	 * VARCHAR, NVARCHAR and VARCHAR2 all share the Types.VARCHAR code and so take the same varchar
	 * branch in sqlAddField.
	 */
	public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -4000);

	public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -4000);
	
	public static final DataType VARCHAR2 = new DataType("VARCHAR2", Types.VARCHAR, -4000);

	public static final DataType DOUBLE = new DataType("DOUBLE", Types.DOUBLE);

	/**
	 * Second name for the same Types.DOUBLE code, so both spellings map to double precision.
	 */
	public static final DataType DOUBLE2 = new DataType("DOUBLE PRECISION", Types.DOUBLE);
	
	public static final DataType CLOB = new DataType("CLOB", Types.CLOB);

	private static final int TYPES_NVARCHAR = -9;

	/**
	 * Query prefix that ends inside an open quote; sqlQueryTableInfo appends the table name and
	 * the closing quote. It renames CHARACTER VARYING to VARCHAR and keeps only the first letter
	 * of is_nullable, so NULLABLE comes back as Y or N.
	 */
	private static final String SQL_QUERY_COLS = "select TABLE_NAME,ORDINAL_POSITION COLUMN_ID,COLUMN_NAME,"
			+ "REPLACE(data_type, 'CHARACTER VARYING', 'VARCHAR') DATA_TYPE,character_maximum_length DATA_LENGTH,"
			+ "substr(is_nullable,1,1) NULLABLE,column_default DATA_DEFAULT,numeric_scale DATA_SCALE from information_schema.COLUMNS where TABLE_NAME = '";

	/**
	 * Returned as is by getAllDataTypes, so callers share this array rather than a copy.
	 */
	private static final DataType[] m_allDataTypes = {
			CHAR, VARCHAR, NUMBER, DATE, TEXT, IMAGE, INT, FLOAT, DATETIME,
			SMALLINT, TIMESTAMP, INTEGER, NUMERIC, BIGINT, TINYINT, DECIMAL, NVARCHAR,
			CLOB, VARCHAR2, DOUBLE, DOUBLE2
	};

	/**
	 * Seven-type subset of m_allDataTypes; the trailing comma is legal in a Java array
	 * initializer.
	 */
	static final DataType[] m_supportedDataTypes = { SMALLINT, TINYINT, INT,
			TEXT, TIMESTAMP, VARCHAR, NVARCHAR, };

	public KingBaseDB() {
		super("KingBase", "com.kingbase.Driver");
	}
	public KingBaseDB(String name, String driver) {
		super("KingBase", "com.kingbase.Driver");
	}
	
	/**
	 * Pairs each JDBC type code with KingBase column type text: BIT becomes tinyint, TINYINT
	 * becomes smallint, and DATE, TIME and TIMESTAMP all become timestamp. VARBINARY is registered
	 * three times, and the last call passes an extra 8000 argument.
	 */
	protected void registerDBInfo() {
		registerColumnType(Types.BIT, "tinyint");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.FLOAT, "float");

		registerColumnType(Types.INTEGER, "int");					
		registerColumnType(Types.CHAR, "char(1)");
		registerColumnType(Types.VARCHAR, "varchar($l)");						
		registerColumnType(Types.DOUBLE, "double precision");						

		registerColumnType(Types.DATE, "timestamp");
		registerColumnType(Types.TIME, "timestamp");
		registerColumnType(Types.TIMESTAMP, "timestamp");

		registerColumnType(Types.VARBINARY, "varbinary($l)");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.CLOB, "clob");
		registerColumnType(Types.VARBINARY, "blob");
		registerColumnType(Types.VARBINARY, 8000, "varbinary($l)");	
	}

	public int getType() {
		return 9;
	}
	
	/**
	 * Looks up dbType by name and returns null when no DataType matches. Otherwise it writes
	 * "alter table T add F <type>" with both names upper-cased. For example, with a type that
	 * takes a user length, size 10 and decimalDigitNums 2 append "(10,2)". A decimalDigitNums of 0
	 * or less appends "(10)".
	 */
	public String sqlAddField(String dbFile, String field, String dbType, int size, boolean canNull, String defaultValue, int decimalDigitNums) {
		DataType lDataType = getDataType(dbType);	
		if(lDataType == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(dbFile.toUpperCase());
		sb.append(" add ").append(field.toUpperCase());

		int size2 = size;
		// TYPES_NVARCHAR is -9, the JDBC code for NVARCHAR, so it maps to varchar like VARCHAR.
		// NUMERIC is written as numeric with the caller's size; INTEGER and FLOAT use the type's
		// own maximum length instead of the caller's size.
		switch (lDataType.getType()) {
	       	case TYPES_NVARCHAR:
	       	case Types.VARCHAR:
	       		sb.append(" varchar ");
	       		break;
	       	case Types.INTEGER:
	       		sb.append(" int ");
	       		size2 = lDataType.getMaxLength();
	       		break;
	       	case Types.NUMERIC:
	       		sb.append(" numeric ");
	       		break;
	       	case Types.CHAR:
	       		sb.append(" char ");
	       		break;
	       	case Types.LONGVARCHAR:
	       		sb.append(" text ");
	       		break;
	       	case Types.CLOB:
	       		sb.append(" clob ");
	       		break;
	       	case Types.DOUBLE:
	       		sb.append(" double precision ");
	       		break;
	       	case Types.BIGINT:
	       		sb.append(" bigint ");
	       		break;
	       	case Types.SMALLINT:
	       	case Types.TINYINT:
	       		sb.append(" smallint ");
	       		break;
	       	case Types.FLOAT:
	       		sb.append(" float ");
	       		size2 = lDataType.getMaxLength();
	       		break;	       		
	       	case Types.DATE:
	       	case Types.TIMESTAMP:
	       		sb.append(" timestamp ");
	       		break;	 
			}
	       	
			// For INTEGER and FLOAT, size2 holds the type's own maximum length rather than the
			// caller's size; for INTEGER that is 4.
			if (lDataType.isLengthDefinedByUser()) {
				sb.append('(').append(size2);
				if (decimalDigitNums > 0)
					sb.append(',').append(decimalDigitNums);
				sb.append(')');
			}	      
	

		return sb.toString();
	}
	
	/**
	 * Unlike the String overload, it takes its type text from getTypeName and passes size as both
	 * the length and the precision argument.
	 */
	public String sqlAddField(String dbFile, String field, int dbTypeId, int size, 
							  boolean canNull, String defaultValue, int decimalDigitNums)
		throws WCMException {

		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(dbFile.toUpperCase());
		sb.append(" add ").append(field.toUpperCase()).append(' ');
		sb.append(getTypeName(dbTypeId, size, size, decimalDigitNums));

		return sb.toString();
	}	
	
	/**
	 * 连接3个字符串
	 */
	public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
		String[] strs = new String[] { strOp1, strOp2, strOp3 };
		return sqlConcatStr(strs);
	}

	/**
	 * 连接两个字符串
	 */
	public String sqlConcatStr(String strOp1, String strOp2) {
		String[] strs = new String[] { strOp1, strOp2 };
		return sqlConcatStr(strs);
	}

	/**
	 * 连接多个字符串
	 */
	public String sqlConcatStr(String[] strs) {
		// Joins the operands with the SQL || operator, so {"a","b","c"} gives "a||b||c" and a
		// one-element array returns that element unchanged. The array must hold at least one
		// element, or strs[0] throws.
		StringBuffer sb = new StringBuffer(128);
		int len = strs.length;
		sb.append(strs[0]);
		for (int i = 1; i < len; i++) {
			sb.append("||").append(strs[i]);
		}
		return sb.toString();
	}

	public String sqlDate(String s) {
		// Uses a fixed 24-hour format, so "2005-11-01 08:00:00" becomes TO_TIMESTAMP('2005-11-01
		// 08:00:00','YYYY-MM-DD HH24:MI:SS').
		return sqlDateTime(s, "YYYY-MM-DD HH24:MI:SS");
	}

	public String sqlDateField(String s) {
		// The column is already a timestamp here, so no conversion is wrapped around it.
		return s;
	}

	public String sqlDateTime(String s, String fmt) {		
		StringBuffer sb = new StringBuffer(128);
		sb.append("TO_TIMESTAMP('");
		sb.append(s);
		sb.append("','");
		sb.append(fmt);
		sb.append("')");

		return sb.toString();
	}

	public String sqlFilterForClob(String tableName, String clobColumnName) {
		// KingBase needs no extra CLOB filter, so an empty condition string is returned.
		return "";
	}

	/**
	 * 日期型字段查询某一天的数据
	 * @param col 字段
	 * @param value 分隔符分隔的日期字符 如2005-11-01
	 * 
	 */
	public String sqlFilterOneDay(String col, String value,String tableName) {
		StringBuffer sb = new StringBuffer(128);
		// For col CRTIME and value 2005-11-01 this yields "datediff('day',CRTIME,
		// cast('2005-11-01' as timestamp))=0". That matches only rows whose day difference from
		// the given date is zero.
		sb.append("datediff('day',");
		sb.append(col);
		sb.append(", cast('").append(value).append("' as timestamp))=0");
		return sb.toString();
	}

	/**
	 * 返回SQL语句，用于获取数据库服务器本地时间
	 */
	public String sqlGetSysDate() {
		return "current_timestamp";
	}

	/**
	 * No next-id SQL is given for this database, so null is returned.
	 */
	public String sqlGetNextId() {
		return null;
	}

	/**
	 * 修改表字段的SQL关键字
	 */
	protected String keywordsModifyField() {
		return "alter column";
	}

	public String sqlRenameField(String dbFile, String oldName, String newName) {
		// Upper-cases all three names; for example, (doc, title, name) gives "alter table DOC
		// rename TITLE to NAME".
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(dbFile.toUpperCase());
		sb.append(" rename ").append(oldName.toUpperCase());
		sb.append(" to ").append(newName.toUpperCase());
		return sb.toString();
	}

	public String sqlRenameTable(String oldName, String newName) {
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(oldName.toUpperCase());
		sb.append(" rename to ").append(newName.toUpperCase());
		return sb.toString();
	}

	public String sqlQueryTableInfo(String owner, String tableName) {
		// The table name is upper-cased before it is compared with information_schema, so only a
		// table stored under its upper-case name matches.
		return (SQL_QUERY_COLS + tableName.toUpperCase() + "'");
	}

	public String sqlQueryTableInfos(String tableName) {
		return null;
	}
	public String sqlModifyField(String tableName, String colName, int dbTypeId, int size, boolean bcanNull, int scale)
			throws WCMException {
		// Unlike the add and rename builders, it keeps the table and column names as given and
		// uses the "alter column ... TYPE" form.
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(tableName);
		sb.append(" alter column ").append(colName);
		sb.append(" TYPE ");
		sb.append(getTypeName(dbTypeId, size, size, scale));
		return sb.toString();
	}

	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}

	public boolean canWriteTextDirectly() {
		return false;
	}

	public String getClob(ResultSet rs, boolean oracleMode, int column) throws CMyException {
		try {
			// The CLOB is read as a plain string through getString. If that throws, control falls
			// through to the CMyException with code 40.
			return rs.getString(column);
		} catch (SQLException ex) {
			;
		}

		throw new CMyException(40, "读取大字段内容失败.");
	}
	public String getClob(ResultSet rs, boolean oracleMode, String columnName) throws CMyException {
		try {
			return rs.getString(columnName);
		} catch (SQLException ex) {
			;
		}

		throw new CMyException(40, "读取大字段内容失败.");
	}
	public boolean setClob(Connection con,String tableName
			   ,String where, String keyColumnName, String clobColumnName
			   ,String value)
			   throws CMyException {
			// Code 10 is thrown when any name or the where clause is empty; keyColumnName is only
			// checked for emptiness.
			if (clobColumnName.length() < 1 || tableName.length() < 1
			|| where.length() < 1 || keyColumnName.length() < 1)
			throw new CMyException(10, "参数无效");
			// A null value returns true without running any query.
			if(value==null)
			return true;
			StringBuffer sb = new StringBuffer(128);
			sb.append("select ").append(clobColumnName);
			sb.append(" from ").append(tableName);
			sb.append(" where ").append(where);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
			stmt = con.prepareStatement(sb.toString());
			rs = stmt.executeQuery();

			// Only the first matching row is written. If no row matches, nothing changes and true
			// is still returned.
			if (rs.next()) {
			Clob ct = rs.getClob(1);

			// Clob positions start at 1, so this overwrites from the start, and truncate removes
			// any longer old text. For example, old "abcdef" with value "xy" becomes "xycdef" and
			// then "xy".
			ct.setString(1, value);
			ct.truncate(value.length());
			}

			return true;
			} catch (SQLException e) {
			// SQL errors surface as code 40 and any other failure as code 0, both keeping the
			// cause.
			throw new CMyException(40,"写入CLOB字段时出错", e);
			} catch (Exception e) {
			throw new CMyException(0,"写入CLOB字段时出错", e);
			} finally {
			// Closes the result set before its statement; close failures are ignored so the
			// original outcome stands.
			if (rs != null) {
			try {
			rs.close();
			} catch (Exception e) {
			;
			}
			}

			if (stmt != null) {
			try {
			stmt.close();
			} catch (Exception e) {
			;
			}
			}
			}
			}
			
			public boolean setClob(Connection con,String tableName
			   ,String whereClause, String keyColumnName, String clobColumns[]
			   )
			   throws CMyException {
			   // clobColumns alternates names and values, as in {name0, value0, name1, value1}. An
			   // odd length is rejected with code 10, and an empty array throws at clobColumns[0]
			   // before any query.
			   int nArraySize = clobColumns.length;
						   if ((nArraySize&1) > 0)
			   throw new CMyException(10,
			   "CLOB字段名和字段值数组参数无效");
						   StringBuffer sb = new StringBuffer(128);
			sb.append("select ").append(clobColumns[0]);
			// Only the even indexes hold column names, so the select list is built from them in
			// order.
			for(int i=2; i < nArraySize; i+=2) {
				sb.append(',').append(clobColumns[i]);
			}		
			
			sb.append(" from ").append(tableName);
			sb.append(" where ").append(whereClause);
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
			stmt = con.prepareStatement(sb.toString());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
			// The value at odd index i belongs to select column i/2+1, so i=1 maps to column 1 and
			// i=3 to column 2. A null value becomes "", which truncates that CLOB to empty.
			for(int i=1; i < nArraySize; i+=2) {
				String value = clobColumns[i];
				if (value == null) {
					value = "";
				}
			Clob ct = rs.getClob(i/2+1);
			
			ct.setString(1, value);
			ct.truncate(value.length());
			}
			}

			return true;
			} catch (SQLException e) {
			throw new CMyException(40,"写入CLOB字段时出错", e);
			} catch (Exception e) {
			throw new CMyException(0,"写入CLOB字段时出错", e);
			} finally {
			if (rs != null) {
			try {
			rs.close();
			} catch (Exception e) {
			;
			}
			}

			if (stmt != null) {
			try {
			stmt.close();
			} catch (Exception e) {
			;
			}
			}
			}
			}
			
			public boolean setClob(Connection con,String tableName
			   ,String dbKeyName, int key, String clobColumns[]
			   )
			   throws CMyException {
			   // Same name/value pairing and odd-length check as the where-clause overload.
			   int nArraySize = clobColumns.length;
						   if ((nArraySize&1) > 0)
			   throw new CMyException(10,
			   "CLOB字段名和字段值数组参数无效");
						   StringBuffer sb = new StringBuffer(128);
			sb.append("select ").append(clobColumns[0]);
			for(int i=2; i < nArraySize; i+=2) {
				sb.append(',').append(clobColumns[i]);
			}		
			
			sb.append(" from ").append(tableName);
			// The row is chosen by a single key column bound as an int parameter instead of by a
			// caller-written where clause.
			sb.append(" where ").append(dbKeyName);
			sb.append("=?");
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
			stmt = con.prepareStatement(sb.toString());
			stmt.setInt(1, key);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
			for(int i=1; i < nArraySize; i+=2) {
				String value = clobColumns[i];
				if (value == null) {
					value = "";
				}
			// Maps value index i to result column i/2+1, the same as in the where-clause overload.
			Clob ct = rs.getClob(i/2+1);
			
			ct.setString(1, value);
			ct.truncate(value.length());
			}
			}

			return true;
			} catch (SQLException e) {
			throw new CMyException(40,"写入CLOB字段时出错", e);
			} catch (Exception e) {
			throw new CMyException(0,"写入CLOB字段时出错", e);
			} finally {
			if (rs != null) {
			try {
			rs.close();
			} catch (Exception e) {
			;
			}
			}

			if (stmt != null) {
			try {
			stmt.close();
			} catch (Exception e) {
			;
			}
			}
			}
			}

	
}
