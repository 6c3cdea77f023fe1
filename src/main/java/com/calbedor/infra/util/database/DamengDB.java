/*
 * Adapts the inherited SQLServerDB dialect to the Dameng database. It keeps a fixed list of
 * recognised column data types, registers Dameng DDL type names for JDBC type codes on top of the
 * parent's, and builds add-column, rename-column and rename-table statements. CLOB values are read
 * with plain getString. They are written by selecting the row and overwriting each returned Clob
 * in place; no commit or update statement is issued here.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DamengDB extends SQLServerDB {

	public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -4000);
	
	public static final DataType NCHAR = new DataType("CHAR", Types.CHAR, -4000);

	public static final DataType NTEXT = new DataType("TEXT", Types.LONGVARCHAR, 16);

	public static final DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);
	
	public static final DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);
	
	public static final DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);
	 
	public static final DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP, 8);
	
	public static final DataType INTEGER = new DataType("INTEGER", Types.INTEGER, 4);
	
	public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -4000);
	
	public static final DataType VARCHAR2 = new DataType("VARCHAR2", Types.VARCHAR, -4000);
	
	public static final DataType DOUBLE = new DataType("DOUBLE", Types.DOUBLE);
	
	public static final DataType DOUBLE2 = new DataType("DOUBLE PRECISION", Types.DOUBLE);
	
	public static final DataType CLOB = new DataType("CLOB", Types.CLOB);
	
	/**
	 * getAllDataTypes returns this shared static array itself and mixes inherited constants (CHAR,
	 * NUMBER, TEXT, IMAGE and others) with ones declared here; NCHAR, NTEXT and TIME are declared
	 * above but are not listed.
	 */
	private final static DataType[] m_allDataTypes = new DataType[] { CHAR,
			VARCHAR, NUMBER, DATE, TEXT, IMAGE, INT, FLOAT, DATETIME, SMALLINT,
			TIMESTAMP, INTEGER, NUMERIC, BIGINT, TINYINT,DECIMAL,NVARCHAR,CLOB,VARCHAR2,DOUBLE,DOUBLE2};
	
	/**
	 * -9 is the value of java.sql.Types.NVARCHAR, which lets sqlAddField treat types reporting
	 * that code as varchar.
	 */
	private static final int TYPES_NVARCHAR = -9;


	/**
	 * 获得所有可能的数据类型
	 */
	public DataType[] getAllDataTypes() {
		return m_allDataTypes;
	}


	public DamengDB() {
		super("Dameng" , "dm.jdbc.driver.DmDriver");
	}
	

	public DamengDB(String dbName, String driverClass) {
		// Both arguments are ignored; the same fixed name and driver class are passed as in the
		// no-argument constructor.
		super("Dameng" , "dm.jdbc.driver.DmDriver");
	}
	
	/**
	 * TODO 此处需要把表名和主键名称传入，生成取得下一ID的方法
	 */
	public String sqlGetNextId() {
		return null;
	}

	/**
	 * TODO 生成查询表列信息的SQL
	 */
	public String sqlQueryTableInfos(String table) {
		return null;
	}

	/**
	 * TODO 生成查询表列信息的SQL
	 */
	public String sqlQueryTableInfo(String table, String key) {
		return null;
	}

	/**
	 * 注册DBInfo中的一些信息
	 */
	protected void registerDBInfo() {
		// The parent's mappings are registered first, and the calls below then register Dameng
		// names for the same JDBC codes. BIT maps to tinyint, while TINYINT maps to smallint.
		super.registerDBInfo();

		//结构型
		registerColumnType(Types.BIT, "tinyint");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.SMALLINT, "smallint");

		 
		//注册应该同时支持读写操作的类型。
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.INTEGER, "int");
		registerColumnType(Types.CHAR, "char(1)");
		registerColumnType(Types.VARCHAR, "varchar($l)");

		//浮点型
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "double precision");

		//日期类型，
		registerColumnType(Types.DATE, "timestamp");
		registerColumnType(Types.TIME, "timestamp");
		registerColumnType(Types.TIMESTAMP, "timestamp");
		 

		//二进制类型
		registerColumnType(Types.VARBINARY, "varbinary($l)");
		
		//数字型
		registerColumnType(Types.NUMERIC , "numeric($p,$s)");
		
		//BLOB和CLOB字段
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.CLOB, "clob");
	}

	/**
	 * 生成添加字段的sql语句
	 */
	public String sqlAddField(String tableName, String fldName, String fldType,
			int fldLength, boolean isNull, String defVal, int fieldPrecision/* 小数部分的长度 */) {
		// An unrecognised type name yields null rather than an exception.
		DataType dt = getDataType(fldType);
		if (dt == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ").append(tableName.toUpperCase()).append(" add ").append(fldName.toUpperCase());
		int _fldLength = fldLength;
		switch (dt.getType()) {
		// INTEGER is emitted as int, and the length comes from the type's maximum rather than
		// fldLength; NUMERIC keeps the requested precision.
		case Types.INTEGER:
			sb.append(" int ");
			_fldLength = dt.getMaxLength();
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
			sb.append(" double ");
			break;
		case Types.BIGINT:
			sb.append(" bigint ");
			break;
		case Types.SMALLINT:
			sb.append(" smallint ");
			break;
		case Types.FLOAT:
			sb.append(" float ");
			_fldLength = dt.getMaxLength();
			break;
 		// Columns whose type reports the NVARCHAR code are created with the plain varchar keyword.
 		case DamengDB.TYPES_NVARCHAR:
		case Types.VARCHAR:
			sb.append(" varchar ");
			break;
		case Types.DATE://实际上是datetime类型
		case Types.TIMESTAMP:
			sb.append(" datetime ");
			break;
		// A type with no case here, such as TINYINT, gets no type keyword.
		default:
			break;
		}
		// 如果需要获取长度
		if (dt.isLengthDefinedByUser()) {
			sb.append('(').append(_fldLength);
			if (fieldPrecision > 0) {
				sb.append(',').append(fieldPrecision);
			}
			sb.append(')');
		}

		// 默认值处理
		if ((defVal != null) && (defVal.trim().length() > 0)) {
			sb.append(" DEFAULT ");
			if (dt.isCharData()) {
				sb.append("'");
				sb.append(CMyString.filterForSQL(defVal));
				sb.append("'");
			} else {
				sb.append(defVal);
			}
		}

		return sb.toString();
	}

	/**
	 * 数据库类型
	 */
	public int getType() {
		return 8;
	}

	public boolean canWriteTextDirectly() {
		return false;
	}

	/**
	 * 获取CLOB字段的内容
	 * 
	 * @param rs
	 *            结果集
	 * @param isCoded
	 *            是否需要解码（此实现不解码）
	 * @param index
	 *            字段号
	 * @return 字段的内容
	 */
	public String getClob(ResultSet rs, boolean isCoded, int index)
			throws CMyException {
		try {
			// isCoded has no effect here, and the CMyException carries only a message, not the
			// SQLException.
			return rs.getString(index);
		} catch (SQLException se) {
			throw new CMyException(40, "读取大字段内容失败.");
		}
	}

	/**
	 * 获取CLOB字段的内容
	 * 
	 * @param rs
	 *            结果集
	 * @param isCoded
	 *            是否需要解码（此实现不解码）
	 * @param colName
	 *            字段名
	 * @return 字段的内容
	 */
	public String getClob(ResultSet rs, boolean isCoded, String colName)
			throws CMyException {
		try {
			return rs.getString(colName);
		} catch (SQLException se) {
			throw new CMyException(40, "读取大字段内容失败.");
		}
	}

	/**
	 * 设置Clob字段的值。
	 * 
	 * @param conn
	 *            JDBC Connection对象
	 * @param tabName
	 *            表名称
	 * @param condition
	 *            定位要插入数据行的条件
	 * @param condFld
	 *            索引字段
	 * @param clobFld
	 *            插入的Clob字段
	 * @param content
	 *            数据值
	 */
	public boolean setClob(Connection conn, String tabName, String condition,
			String condFld, String clobFld, String content)
			throws CMyException {
		// All four names must be non-empty; a null one throws NullPointerException from length()
		// before any SQL runs.
		if ((clobFld.length() < 1)
				|| (tabName.length() < 1)
				|| (condition.length() < 1)
				|| (condFld.length() < 1)) {
			throw new CMyException(10, "参数无效");
		}

		// A null content means nothing to write and counts as success.
		if (content == null) {
			return true;
		}
		StringBuffer sb = new StringBuffer(128);

		String selectSQL = (sb.append("select ").append(clobFld)
				.append(" from ").append(tabName).append(" where ")
				.append(condition)).toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(selectSQL);
			rs = ps.executeQuery();
			// Only the first matching row is written; if no row matches, the method still returns
			// true.
			if (rs.next()) {
				Clob clob = rs.getClob(1);
				// setString overwrites from position 1 and truncate cuts off any longer old tail.
				// For example, old "abcdef" with new "xy" becomes "xycdef" and then "xy".
				clob.setString(1L, content);
				clob.truncate(content.length());
			}
			return true;
		} catch (SQLException se) {
			throw new CMyException(40, "写入CLOB字段时出错", se);
		} catch (Exception e) {
			throw new CMyException(0, "写入CLOB字段时出错", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex2) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * 设置Clob字段的值。
	 * 
	 * @param conn
	 *            JDBC Connection对象
	 * @param tabName
	 *            表名称
	 * @param condition
	 *            定位要插入数据行的条件
	 * @param condFld
	 *            索引字段
	 * @param fldVals
	 *            字段名称-字段值数组，格式如下：String[]{字段名称1， 字段值 1，字段名称2，字段值 2……}
	 */
	public boolean setClob(Connection conn, String tabName, String condition,
			String condFld, String[] fldVals /* 字段名称-字段值数组 */)
			throws CMyException {
		// fldVals alternates names and values, so an odd length is rejected; an empty array passes
		// this check but fails at fldVals[0] with an out-of-bounds exception.
		int valLen = fldVals.length;
		if ((valLen & 0x1) != 0) {
			throw new CMyException(10,
					"CLOB字段名和字段值数组参数无效");
		}
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sb = new StringBuffer(128);

		sb.append("select ").append(fldVals[0]);
		// Names sit at even indices: {"A","x","B","y"} gives "select A,B from ...".
		for (int i = 2; i < valLen; i += 2) {
			sb.append(',').append(fldVals[i]);
		}
		sb.append(" from ").append(tabName).append(" where ").append(condition);

		String selectSQL = sb.toString();
		try {
			ps = conn.prepareStatement(selectSQL);
			rs = ps.executeQuery();
			if (rs.next()) {
				int idx = 1;
				// i walks value slots 1, 3, 5 … while idx walks result columns 1, 2, 3 …; a null
				// value becomes "", which empties that Clob.
				for (int i = 1; i < valLen;) {
					String cellVal = fldVals[(i++)];
					if (cellVal == null) {
						cellVal = "";
					}
					Clob clob = rs.getClob(idx++);
					clob.setString(1L, cellVal);
					clob.truncate(cellVal.length());

					i++;
				}
			}
			return true;
		} catch (SQLException se) {
			throw new CMyException(40, "写入CLOB字段时出错", se);
		} catch (Exception e) {
			throw new CMyException(0, "写入CLOB字段时出错", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex2) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * 设置Clob字段的值
	 * 
	 * @param conn
	 *            JDBC Connection对象
	 * @param tabName
	 *            表名称
	 * @param condFld
	 *            索引字段(只支持按照整型主键字段索引)
	 * @param id
	 *            索引字段的值
	 * @param fldVals
	 *            字段名称-字段值数组，格式如下：new String[]{字段名称1， 字段值 1，字段名称2，字段值 2……}
	 * @return 执行结果
	 */
	public boolean setClob(Connection conn, String tabName,
			String condFld, int id, String[] fldVals) throws CMyException {
		int valLen = fldVals.length;
		if ((valLen & 0x1) != 0) {
			throw new CMyException(10,
					"CLOB字段名和字段值数组参数无效");
		}
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sb = new StringBuffer(128);

		sb.append("select ").append(fldVals[0]);
		for (int i = 2; i < valLen; i += 2) {
			sb.append(',').append(fldVals[i]);
		}
		// The row is located by binding id to "condFld=?" instead of concatenating it into the
		// text.
		sb.append(" from ").append(tabName).append(" where ")
				.append(condFld).append("=?");

		String selectSQL = sb.toString();
		try {
			ps = conn.prepareStatement(selectSQL);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				int idx = 1;
				for (int i = 1; i < valLen;) {
					String cellVal = fldVals[(i++)];
					if (cellVal == null) {
						cellVal = "";
					}
					Clob clob = rs.getClob(idx++);
					clob.setString(1L, cellVal);
					clob.truncate(cellVal.length());

					i++;
				}
			}
			return true;
		} catch (SQLException se) {
			throw new CMyException(40, "写入CLOB字段时出错", se);
		} catch (Exception e) {
			throw new CMyException(0, "写入CLOB字段时出错", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex2) {
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ex2) {
				}
			}
		}
	}
	
	
	/**
	 * 修改字段的关键字
	 * @return 关键字(MODIFY)
	 */
	protected String keywordsModifyField() {
		return "MODIFY";
	}
	
	/**
	 * 生成修改字段名的sql语句
	 */
	public String sqlRenameField(String tableName, String oldName, String newName) {
		// Example: ("doc","title","name") gives "alter table DOC alter column TITLE rename  to
		// NAME".
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ");
		sb.append(tableName.toUpperCase());
		sb.append(" alter column ");
		sb.append(oldName.toUpperCase());
		sb.append(" rename  to ");
		sb.append(newName.toUpperCase());
		return sb.toString();
	}
	
	public String sqlRenameTable(String oldName, String newName) {
		// Like the other DDL here, both names are upper-cased, so ("doc","doc2") gives "alter
		// table DOC rename to DOC2".
		StringBuffer sb = new StringBuffer(128);
		sb.append("alter table ");
		sb.append(oldName.toUpperCase());
		sb.append(" rename to ");
		sb.append(newName.toUpperCase());
		return sb.toString();
	}
	
	
}
