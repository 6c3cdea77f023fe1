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
 * KingBase 数据库方言的支持类<br>
 *
 */
public class KingBaseDB extends SQLServerDB {
	
    /**
     * This value equals java.sql.Types.NVARCHAR, which lets sqlAddField treat NVARCHAR input the
     * same way as VARCHAR.
     */
    private final static int TYPES_NVARCHAR = -9 ;
	/**
	 * 查询表字段信息的 SQL 前缀，后面需拼接表名和结束引号
	 */
	private static final String SQL_QUERY_COLS = "select TABLE_NAME,ORDINAL_POSITION COLUMN_ID,COLUMN_NAME,REPLACE(data_type, 'CHARACTER VARYING', 'VARCHAR') DATA_TYPE,character_maximum_length DATA_LENGTH,substr(is_nullable,1,1) NULLABLE,column_default DATA_DEFAULT,numeric_scale DATA_SCALE from information_schema.COLUMNS where TABLE_NAME = '";
	
	public KingBaseDB() {
		this("KingBase", "com.kingbase.Driver");
	}

	/**
	 * 参数被忽略，始终使用 KingBase 的名称和驱动类
	 *
	 * @param _sName
	 *            数据库名称
	 * @param _sDriverClass
	 *            数据库使用的驱动类名称
	 */
	public KingBaseDB(String _sName, String _sDriverClass) {
		// The parameters are ignored, so every instance reports the same name and driver.
		super("KingBase", "com.kingbase.Driver");
	}
	
	/**
	 * 金仓下不生成获取下一个ID的语句，返回null
	 */
	public String sqlGetNextId() {
		return null;
	}
	
    /**
     * 获取在表中修改字段用的关键字。
     */
    protected String keywordsModifyField() {
        return "alter column";
    }
	
	protected void registerDBInfo() {
		registerColumnType(Types.BIT, "tinyint");
		registerColumnType(Types.BIGINT, "bigint");
		registerColumnType(Types.SMALLINT, "smallint");
		registerColumnType(Types.TINYINT, "smallint");
		registerColumnType(Types.INTEGER, "int");
		registerColumnType(Types.CHAR, "char(1)");
		registerColumnType(Types.VARCHAR, "varchar($l)");
		registerColumnType(Types.FLOAT, "float");
		registerColumnType(Types.DOUBLE, "double precision");
		registerColumnType(Types.DATE, "timestamp");
		registerColumnType(Types.TIME, "timestamp");
		registerColumnType(Types.TIMESTAMP, "timestamp");
		registerColumnType(Types.VARBINARY, "varbinary($l)");
		registerColumnType(Types.NUMERIC, "numeric($p,$s)");
		registerColumnType(Types.BLOB, "blob");
		registerColumnType(Types.CLOB, "clob");
		// The VARBINARY type is registered three times; whether a later registration replaces an
		// earlier one depends on how registerColumnType stores its entries.
		registerColumnType(Types.VARBINARY, "blob");
		// This registration takes a length bound of 8000, separate from the unbounded VARBINARY
		// mapping above.
		registerColumnType(Types.VARBINARY, 8000, "varbinary($l)");
	}

	public String sqlAddField(String tableName, String fieldName,
			String fieldType, int maxLength, boolean nullable,
			String defaultValue, int scale) {

		DataType dataType = getDataType(fieldType);
		if (dataType == null) {
			// An unknown type name yields null instead of SQL, so callers must check for null.
			return null;
		}
		StringBuffer sql = new StringBuffer(128);
		sql.append("alter table ");
		sql.append(tableName.toUpperCase());
		sql.append(" add ").append(fieldName.toUpperCase());

		// Length comes from the caller for VARCHAR, NUMERIC and TIMESTAMP, but FLOAT and INTEGER
		// use the type's own max length instead.
		int nMaxLength = maxLength;
		switch (dataType.getType()) {
		case Types.VARCHAR:
            case TYPES_NVARCHAR:
			sql.append(" varchar ");
			break;
		case Types.FLOAT:
			sql.append(" float ");
			nMaxLength = dataType.getMaxLength();
			break;
		// NUMERIC is declared as numeric, and any scale is kept through the length clause below.
		case Types.NUMERIC:
			sql.append(" numeric ");
			break;
		case Types.CHAR:
			sql.append(" char ");
			break;
		case Types.LONGVARCHAR:
			sql.append(" text ");
			break;
		case Types.CLOB:
			sql.append(" clob ");
			break;
		case Types.DOUBLE:
			sql.append(" double precision ");
			break;
		case Types.BIGINT:
			sql.append(" bigint ");
			break;
		case Types.SMALLINT:
		case Types.TINYINT:
			sql.append(" smallint ");
			break;
		case Types.INTEGER:
			sql.append(" int ");
			nMaxLength = dataType.getMaxLength();
			break;
		case Types.TIMESTAMP:
		case Types.DATE:
			sql.append(" timestamp ");
			break;
		}
		// The length clause is added only when the type declares a user-defined length; a scale of
		// 0 or less leaves out the comma part, so a length of 50 with scale 0 gives "(50)".
		if (dataType.isLengthDefinedByUser()) {
			sql.append('(').append(nMaxLength);
			if (scale > 0) {
				sql.append(',').append(scale);
			}
			sql.append(')');
		}
		return sql.toString();
	} // sqlAddField()


    /**
     * 生成在表中增加字段的 SQL 语句
     * 
     * @param _sTableName
     *            表名
     * @param _sFieldName
     *            字段名
     * @param _nFieldType
     *            字段类型
     * @param _nLengthOrPrecision
     *            字段长度或精度
     * @param _sNullable
     *            该字段是否允许为空
     * @param _sDefaultValue
     *            该字段的默认值
     * @param _nScale
     *            字段数字的小数位数
     * @return String 返回 SQL 语句
     */
    public String sqlAddField(String _sTableName, String _sFieldName,
            int _nFieldType, int _nLengthOrPrecision, boolean _sNullable,
            String _sDefaultValue, int _nScale) throws WCMException {
        StringBuffer buff = new StringBuffer(128);
        buff.append("alter table ");
        buff.append(_sTableName.toUpperCase());
        buff.append(" add ");
        buff.append(_sFieldName.toUpperCase());
        buff.append(' ');
        // The length is passed as both length and precision, and getTypeName resolves it through
        // the types registered in registerDBInfo.
        buff.append(getTypeName(_nFieldType, _nLengthOrPrecision, _nLengthOrPrecision, _nScale));
        return buff.toString();
    }
    

    /**
     * 生成字符串连接操作的 SQL 语句
     * 
     * @param first
     *            字符串1
     * @param second
     *            字符串2
     * @param third
     *            字符串3
     * @return String 返回 SQL 语句
     */
    public String sqlConcatStr(String first, String second, String third) {
        return sqlConcatStr(new String[] { first, second, third });
    }

    /**
     * 生成字符串连接操作的 SQL 语句
     * 
     * @param first
     *            字符串1
     * @param second
     *            字符串2
     * @return String 返回 SQL 语句
     */
    public String sqlConcatStr(String first, String second) {
        return sqlConcatStr(new String[] { first, second });
    }

    /**
     * 生成字符串连接操作的 SQL 语句, 支持任意个参数
     * 
     * @param values
     *            要连接的字符串
     * @return String 返回 SQL 语句
     */
    public String sqlConcatStr(String[] values) {
        StringBuffer sql = new StringBuffer(128);
        // The array must hold at least one element; with a single element it is returned
        // unchanged.
        sql.append(values[0]);
        int len = values.length;
        for (int i = 1; i < len; i++) {
            // Pieces are joined with the SQL || operator, so for example {a, b, c} becomes
            // a||b||c.
            sql.append("||").append(values[i]);
        }
        return sql.toString();
    }

    /**
     * 处理日期值的 SQL 语句，将字符串表示的时间值转换成数据库的日期时间类型<br>
     * 使用格式 'YYYY-MM-DD HH24:MI:SS'
     * 
     * @param dateTime
     *            时间，符合 CMyDateTime 字符串格式的时间
     * @return String 返回处理时间值的 SQL 语句
     */
    public String sqlDate(String dateTime) {
        return sqlDateTime(dateTime, "YYYY-MM-DD HH24:MI:SS");
    }

    /**
     * 得到将日期字段处理成标准日期/时间的 SQL 语句段
     * 
     * @param dateField
     *            日期/时间字段名
     * @return String 原样返回字段名
     */
    public String sqlDateField(String dateField) {
        return dateField;
    }

    /**
     * 处理日期值的 SQL 语句，将字符串表示的时间值转换成数据库的日期时间类型<br>
     * 返回形如 TO_TIMESTAMP('dateTime','format') 的语句
     * 
     * @param dateTime
     *            时间，这里支持 CMyDateTime 字符串格式的时间
     * @param format
     *            后台数据库支持的日期时间类型的格式
     * @return String 返回处理时间值的 SQL 语句
     */
    public String sqlDateTime(String dateTime, String format) {
        StringBuffer sql = new StringBuffer(128);
        sql.append("TO_TIMESTAMP('");
        // The value is placed between single quotes as it is, so it must not contain a quote of
        // its own.
        sql.append(dateTime);
        sql.append("','");
        sql.append(format);
        sql.append("')");
        return sql.toString();
    }

    /**
     * 生成一个过滤clob字段条件的语句<br>
     * 此处始终返回空串
     * 
     * @param fieldName
     *            字段名
     * @param value
     *            要查询的字符字段值
     * @return String 空串
     */
    public String sqlFilterForClob(String fieldName, String value) {
        return "";
    }

    /**
     * 构建一个过滤日期在一天之内的 SQL WHERE 子句<br>
     * 返回形如 datediff('day',fieldName, cast('dateTime' as timestamp))=0 的语句
     * 
     * @param fieldName
     *            字段名
     * @param dateTime
     *            日期值，符合CMyDateTime时间格式的时间字符串
     * @param format
     *            日期时间格式（未使用）
     * 
     * @return String 返回构造日期在一天内的 SQL WHERE
     */
    public String sqlFilterOneDay(String fieldName, String dateTime,
            String format) {
        StringBuffer sql = new StringBuffer(128);
        // The day difference must be zero, so any time on the same calendar day as dateTime
        // matches.
        sql.append("datediff('day',");
        sql.append(fieldName);
        sql.append(", cast('");
        sql.append(dateTime);
        sql.append("' as timestamp))=0");
        return sql.toString();
    }

    /**
     * 获取当前系统时间的 SQL 语句<br>
     * 
     * @return String 返回获取当前时间的 SQL 语句
     */
    public String sqlGetSysDate() {
        return "current_timestamp";
    }

    /**
     * 生成修改某字段名称的 SQL 语句<br>
     * 
     * @param tableName
     *            表名
     * @param oldFieldName
     *            字段原名称
     * @param newFieldName
     *            字段新名称
     * @return String 返回修改某字段名称的 SQL 语句
     */
    public String sqlRenameField(String tableName, String oldFieldName,
            String newFieldName) {
        StringBuffer sql = new StringBuffer(128);
        sql.append("alter table ");
        sql.append(tableName.toUpperCase());
        sql.append(" rename ");
        sql.append(oldFieldName.toUpperCase());
        sql.append(" to ");
        sql.append(newFieldName.toUpperCase());
        return sql.toString();
    }

    /**
     * 生成修改表名的 SQL 语句<br>
     * 
     * @param oldTableName
     *            原表名
     * @param newTableName
     *            新表名
     * @return String 返回修改表名的 SQL 语句
     */
    public String sqlRenameTable(String oldTableName, String newTableName) {
        StringBuffer sql = new StringBuffer(128);
        sql.append("alter table ");
        sql.append(oldTableName.toUpperCase());
        sql.append(" rename to ");
        sql.append(newTableName.toUpperCase());
        return sql.toString();
    }

    /**
     * 生成查询表字段属性信息的 SQL 语句<br>
     * 
     * @param ownerUser
     *            查询数据表所属用户
     * @param tableName
     *            表名
     * @return String 返回查询表字段属性信息的 SQL 语句
     */
    public String sqlQueryTableInfo(String ownerUser, String tableName) {
        // The table name is upper-cased before matching TABLE_NAME, and ownerUser is not used.
        return SQL_QUERY_COLS + tableName.toUpperCase() + "'";
    }

    /**
     * 生成查询表明细信息的 SQL 语句<br>
     * 
     * @param ownerUser
     *            查询数据表所属用户
     * @return String 此处返回 null
     */
    public String sqlQueryTableInfos(String ownerUser) {
        return null;
    }
    /**
     * 生成在表中修改字段属性的SQL语句<br/>
     * @param _sTableName 表名
     * @param _sFieldName 字段名
     * @param _nFieldType 字段类型
     * @param _nLengthOrPrecision 长度
     * @param _bNullable 是否可以为空
     * @param _nScale 精度
     * @return 修改字段的 SQL 语句
     * @throws WCMException
     */
    public String sqlModifyField(String _sTableName, String _sFieldName,
            int _nFieldType, int _nLengthOrPrecision, boolean _bNullable,
            int _nScale) throws WCMException {
        StringBuffer buff = new StringBuffer(128);
        buff.append("alter table ");
        // Unlike the add and rename statements, the names here keep their case.
        buff.append(_sTableName);
        buff.append(" alter column ");
        buff.append(_sFieldName);
        // The type is changed through ALTER COLUMN ... TYPE, and the nullable flag is not applied.
        buff.append(" TYPE ");
        buff.append(getTypeName(_nFieldType, _nLengthOrPrecision,
                _nLengthOrPrecision, _nScale));
        return buff.toString();
    }
    
    

    /**
     * TINYINT
     */
    public static final DataType TINYINT = new DataType("TINYINT",
                                             Types.TINYINT, 1);
    
    /**
     * DATE
     */
    public static final DataType DATE = new DataType("DATE",
            Types.TIMESTAMP, 8);
    
    /**
     * TIME
     */
    public static final DataType TIME = new DataType("TIME",
            Types.TIMESTAMP, 8);
    
    /**
     * TIMESTAMP
     */
    public static final DataType TIMESTAMP = new DataType("TIMESTAMP",
            Types.TIMESTAMP, 8);
    /**
     * INTEGER
     */
    public static final DataType INTEGER = new DataType("INTEGER",
            Types.INTEGER, 4);
    /**
     * VARCHAR
     */
    public static final DataType VARCHAR = new DataType("VARCHAR",
            Types.VARCHAR, -4000);
    
    /**
     * NVARCHAR
     */
    public static final DataType NVARCHAR = new DataType("NVARCHAR",
            Types.VARCHAR, -4000);
    /**
     * VARCHAR2
     */
    public static final DataType VARCHAR2 = new DataType("VARCHAR2",
            Types.VARCHAR, -4000);
    /**
     * DOUBLE
     */
    public static final DataType DOUBLE = new DataType("DOUBLE",
            Types.DOUBLE);
    /**
     * DOUBLE PRECISION
     */
    public static final DataType DOUBLE2 = new DataType("DOUBLE PRECISION",
            Types.DOUBLE);
    
    /**
     * CLOB
     */
    public static final DataType CLOB = new DataType("CLOB",
            Types.CLOB);
    
    /**
     * 所有字段类型
     */
    private static final DataType m_allDataTypes[] = { CHAR, VARCHAR,
        NUMBER, DATE, TEXT, IMAGE, INT, FLOAT, DATETIME, SMALLINT,
        TIMESTAMP, INTEGER, NUMERIC, BIGINT, TINYINT, DECIMAL, NVARCHAR, CLOB, VARCHAR2,DOUBLE, DOUBLE2 };

    /**
     * 重载方法，返回所有字段类型
     */
    public DataType[] getAllDataTypes() {
        return m_allDataTypes;
    }

    /**
     * 支持的字段类型数组<br>
     */
    final static DataType m_supportedDataTypes[] = { SMALLINT, TINYINT, INT,
            TEXT, TIMESTAMP, VARCHAR, NVARCHAR};

    /**
     * KingBase数据库是否可以直接写入Text字段
     * @return 不支持直接写入字段
     */
    public boolean canWriteTextDirectly() {
        return false;
    }
    
    /**
     * 读取指定字段的大字段，指定序号
     * 
     * @param p_rsData
     *            存放数据的结果集
     * @param p_bJdbcIs2
     *            数据库的JDBC驱动版本是否是2.0
     * @param p_nFieldIndex
     *            字段序号
     * @return 大字段的内容
     * @exception CMyException
     */
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
            int p_nFieldIndex) throws CMyException {
        try {
            // The CLOB is read as a plain string, so the JDBC version flag has no effect.
            return p_rsData.getString(p_nFieldIndex);
        } catch (SQLException e) {
            throw new CMyException(40, "读取大字段内容失败.");
        }
    }
    
    /**
     * 读取指定字段的大字段内容，需要指定字段名
     * 
     * @param p_rsData
     *            有效的数据查询结果集对象
     * @param p_bJdbcIs2
     *            数据库的JDBC驱动版本是否是2.0
     * @param p_sFieldName
     *            字段名
     * @return 大字段的内容
     * @exception CMyException
     */
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
            String p_sFieldName) throws CMyException {
        try {
            return p_rsData.getString(p_sFieldName);
        } catch (SQLException e) {
            throw new CMyException(40, "读取大字段内容失败.");
        }
    }
    
    /**
     * 通用方法，写入一个CLOB字段
     * 
     * @param p_oConn
     *            有效的数据库连接对象
     * @param p_sTableName
     *            表名
     * @param p_sWhere
     *            过滤条件
     * @param p_sIdFieldName
     *            字段名
     * @param p_sClobFieldName
     *            CLOB字段名
     * @param p_sValue
     *            CLOB字段的值
     * @return true 成功 <br>
     *         false 失败
     * @exception CMyException
     */
    public boolean setClob(Connection p_oConn, String p_sTableName,
            String p_sWhere, String p_sIdFieldName, String p_sClobFieldName,
            String p_sValue) throws CMyException {
        // All four names must be non-empty; a null name throws NullPointerException here rather
        // than CMyException.
        if (p_sClobFieldName.length() < 1 || p_sTableName.length() < 1
                || p_sWhere.length() < 1 || p_sIdFieldName.length() < 1) {
            throw new CMyException(10, "参数无效");
        }
        // A null value skips the database entirely and reports success.
        if (p_sValue == null) {
            return true;
        }
        StringBuffer sql = new StringBuffer(128);
        sql.append("select ").append(p_sClobFieldName);
        sql.append(" from ").append(p_sTableName);
        sql.append(" where ").append(p_sWhere);
        PreparedStatement pstmt = null;
        ResultSet rsData = null;
        try {
            pstmt = p_oConn.prepareStatement(sql.toString());
            rsData = pstmt.executeQuery();
            if (rsData.next()) {
                Clob clob = rsData.getClob(1);
                // The new text is written at position 1 of the CLOB; setString overwrites from
                // that position, and truncate then drops any older text beyond the new length.
                clob.setString(1L, p_sValue);
                clob.truncate(p_sValue.length());
            }
            return true;
        } catch (SQLException ex) {
            // SQL errors map to code 40 and any other error, including a NullPointerException from
            // a missing CLOB, maps to code 0.
            throw new CMyException(40,
                    "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错",
                    ex);
        } finally {
            // Each close is wrapped on its own so that a failure closing the result set still lets
            // the statement close, and close failures never replace the outcome of the try block.
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex1) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * 写入CLOB字段内容
     * 
     * @param p_oConn
     *            有效的数据库连接对象
     * @param p_sTableName
     *            表名
     * @param p_sWhere
     *            过滤条件
     * @param p_sIdFieldName
     *            字段名
     * @param p_asFieldsAndValues
     *            字段名和字段值的数组,字段名和字段值交错存放
     * @return true 成功<br>
     *         false 失败
     * @exception CMyException
     */
    public boolean setClob(Connection p_oConn, String p_sTableName,
            String p_sWhere, String p_sIdFieldName, String[] p_asFieldsAndValues)
            throws CMyException {
        int length = p_asFieldsAndValues.length;
        // An odd length means a field name has no value paired with it, so the length is rejected
        // before any SQL is built; a zero-length array passes this check and then fails on index
        // 0.
        if ((length & 1) != 0) {
            throw new CMyException(10,
                    "CLOB字段名和字段值数组参数无效");
        }
        StringBuffer sql = new StringBuffer(128);
        sql.append("select ");
        sql.append(p_asFieldsAndValues[0]);
        // Names sit at even indexes 0, 2, 4 and so on, and together they form the select list.
        for (int i = 2; i < length; i += 2) {
            sql.append(',').append(p_asFieldsAndValues[i]);
        }
        sql.append(" from ");
        sql.append(p_sTableName);
        sql.append(" where ").append(p_sWhere);
        PreparedStatement pstmt = null;
        ResultSet rsData = null;
        try {
            pstmt = p_oConn.prepareStatement(sql.toString());
            rsData = pstmt.executeQuery();
            // Only the first matching row is written; when no row matches, nothing is written and
            // the method still returns true.
            if (rsData.next()) {
                int colIndex = 1;
                // Values sit at odd indexes and are read from result columns 1, 2, 3 in the same
                // order the names were appended to the select list, so a pair array like {A, a, B,
                // b} writes a into column 1 and b into column 2.
                for (int i = 1; i < length; i += 2) {
                    String value = p_asFieldsAndValues[i];
                    // A null value is written as an empty string, unlike the single-field setClob,
                    // which returns before querying when the value is null.
                    if (value == null) {
                        value = "";
                    }
                    Clob clob = rsData.getClob(colIndex++);
                    clob.setString(1L, value);
                    clob.truncate(value.length());
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new CMyException(40,
                    "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错",
                    ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex1) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * 按ID字段值写入CLOB字段内容，字段名和字段值交错存放
     */
    public boolean setClob(Connection p_oConn,String p_sTableName,String p_sIdFieldName,int nObjId,String[] p_asFieldsAndValues) throws CMyException {
        int length = p_asFieldsAndValues.length;
        if ((length & 1) != 0) {
            throw new CMyException(10,
                    "CLOB字段名和字段值数组参数无效");
        }
        StringBuffer sql = new StringBuffer(128);
        sql.append("select ");
        sql.append(p_asFieldsAndValues[0]);
        for (int i = 2; i < length; i += 2) {
            sql.append(',').append(p_asFieldsAndValues[i]);
        }
        sql.append(" from ");
        sql.append(p_sTableName);
        sql.append(" where ").append(p_sIdFieldName);
        sql.append("=?");
        PreparedStatement pstmt = null;
        ResultSet rsData = null;
        try {
            pstmt = p_oConn.prepareStatement(sql.toString());
            // The object id is bound as a parameter, so only the table and field names are
            // concatenated into this statement.
            pstmt.setInt(1, nObjId);
            rsData = pstmt.executeQuery();
            if (rsData.next()) {
                int colIndex = 1;
                for (int i = 1; i < length; i += 2) {
                    String value = p_asFieldsAndValues[i];
                    if (value == null) {
                        value = "";
                    }
                    Clob clob = rsData.getClob(colIndex++);
                    clob.setString(1L, value);
                    clob.truncate(value.length());
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new CMyException(40,
                    "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错",
                    ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex1) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex2) {
                }
            }
        }
    }
    /**
     * 得到当前数据库类型 (KingBase)。<br/>
     * 重载AbsDB中该函数
     * @return 数据库类型
     */
    public int getType() {
        // This type code identifies KingBase to code that branches on getType.
        return 9;
    }
}
