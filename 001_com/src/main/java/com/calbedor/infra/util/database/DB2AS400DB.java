/*
 * Supplies the SQL dialect and type catalogue for DB2 UDB on AS400 to the DBType framework.
 * registerDBInfo maps JDBC type codes to column templates, and the DDL builders turn field types
 * into "alter table ... add" statements, with NUMERIC precision clamped through getTypeName.
 * String and date helpers emit DB2 forms such as nested two-argument CONCAT, DATE() and
 * TIMESTAMP(), while CLOB reads and writes are handed to CAS400CLOB. Features this database lacks
 * are signalled by false flags, a throwing sqlDropField, and methods that return null or echo
 * their input.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * 数据库类型：DB2 UDB AS400
 */
public class DB2AS400DB extends DBType {
    private static final String DRIVER_NAME = "com.ibm.as400.access.AS400JDBCDriver";
    /**
     * Upper bound that sqlAddField and getTypeName apply to NUMERIC precision, so a requested
     * precision of 40 becomes 31.
     */
    private static final int NUMERIC_MAX_LEN = 31;

    /**
     * Both constructors pass false for stored-procedure support; the three-argument form keeps the
     * given name and driver class.
     */
    public DB2AS400DB() {
        super("DB2 UDB AS400", DRIVER_NAME, false);
    }

    public DB2AS400DB(String _sName, String _sDriverClass, boolean _bSupportStoredProc) {
        super(_sName, _sDriverClass, false);
    }

    /**
     * Several JDBC codes share one native type here: TINYINT, SMALLINT and BIT all become
     * smallint, CHAR is fixed at one character, and VARBINARY is stored as varchar for bit data.
     */
    @Override
    protected void registerDBInfo() {
        //注册可以识别的字段类型，主要是注册JDBC标准字段类型与本数据库的字段类型之间的映射关系

        //TINYINT
        registerColumnType(Types.TINYINT, "smallint");
        //BIGINT
        registerColumnType(Types.BIGINT, "bigint");
        //SMALLINT
        registerColumnType(Types.SMALLINT, "smallint");
        //BIT
        registerColumnType(Types.BIT, "smallint");
        //INTEGER
        registerColumnType(Types.INTEGER, "integer");
        //CHAR
        registerColumnType(Types.CHAR, "char(1)");
        //VARCHAR
        registerColumnType(Types.VARCHAR, "varchar($l)");
        //FLOAT
        registerColumnType(Types.FLOAT, "float");
        //DOUBLE
        registerColumnType(Types.DOUBLE, "double");
        //DATE
        registerColumnType(Types.DATE, "date");
        //TIME
        registerColumnType(Types.TIME, "time");
        //TIMESTAMP
        registerColumnType(Types.TIMESTAMP, "timestamp");
        //VARBINARY
        registerColumnType(Types.VARBINARY, "varchar($l) for bit data");
        //NUMERIC
        registerColumnType(Types.NUMERIC, "numeric($p,$s)");
        //BLOB
        registerColumnType(Types.BLOB, "blob($l)");
        //CLOB
        registerColumnType(Types.CLOB, "clob($l)");

    }

    @Override
    public String sqlFilterForClob(String _sFieldName, String _sValue) {
        String sValue = null;
        // A bare "?" is kept so the caller can bind the value later. Any other value is escaped
        // with CMyString.filterForSQL and wrapped in % signs, so field BODY with value abc gives
        // "BODY like '%abc%'", a substring match.
        if ("?".equals(_sValue)) {
            sValue = "?";
        } else {
            sValue = "'%" + CMyString.filterForSQL(_sValue) + "%'";
        }
        return _sFieldName + " like " + sValue;
    }

    @Override
    public String sqlConcatStr(String _strSQL1, String _strSQL2) {
        // Uses the CONCAT function with two arguments rather than an operator; the other overloads
        // handle three or more strings by nesting.
        return "CONCAT(" + _strSQL1 + "," + _strSQL2 + ")";
    }

    @Override
    public String sqlAddField(String _sTableName, String _sFieldName, String _sFieldType, int _nMaxLength, boolean _bNullable, String _sDefaultValue, int _nScale) {
        //alter table inf_wcmchannelext add OutLinkType varchar(50)
        //数据类型映射转换，保证迁移的数据类型相应匹配
        DataType dataType = getDataType(_sFieldType);
        // A field type name that getDataType does not recognise produces null instead of a
        // statement, so callers must check the result.
        if (dataType == null)
            return null;
        //处理不能识别的字段类型
        String sFieldType = _sFieldType;
        int nMaxLength = _nMaxLength;
        boolean zVarChar = false;
        // The matched JDBC code may widen the column: INTEGER becomes bigint, SMALLINT becomes
        // integer, DATE becomes timestamp, and NUMERIC becomes decimal with its length capped at
        // 31. Codes not listed keep the given type name and length.
        switch (dataType.getType()) {
            case Types.VARCHAR:
                sFieldType = "varchar";
                zVarChar = true;
                break;
            case Types.NUMERIC:
                sFieldType = "decimal";
                nMaxLength = Math.min(dataType.getMaxLength(), NUMERIC_MAX_LEN);
                break;
            case Types.INTEGER:
                sFieldType = "bigint";
                nMaxLength = dataType.getMaxLength();
                break;
            case Types.SMALLINT:
                sFieldType = "integer";
                nMaxLength = dataType.getMaxLength();
                break;
            case Types.DATE:
                sFieldType = "timestamp";
                break;
            case Types.TIMESTAMP:
                sFieldType = "timestamp";
                break;
            case Types.FLOAT:
                sFieldType = "float";
                nMaxLength = dataType.getMaxLength();
                break;
        }
        StringBuffer buff = new StringBuffer(128);
        // Table and field names are upper-cased; the nullable and default-value arguments do not
        // appear in the statement.
        buff.append("alter table ").append(_sTableName.toUpperCase());
        buff.append(" add ").append(_sFieldName.toUpperCase());
        buff.append(' ').append(sFieldType);
        //对于 FLOAT DOUBLE REAL DATE TIME这样的类型数据库自动分配长度
        if (dataType.isLengthDefinedByUser()) {
            buff.append('(').append(nMaxLength);
            if (_nScale > 0) {
                buff.append(',').append(_nScale);
            }
            buff.append(')');
        }
        return buff.toString();
    }

    @Override
    public String sqlAddField(String _sTableName, String _sFieldName, int _nFieldType, int _nLengthOrPrecision, boolean _sNullable, String _sDefaultValue, int _nScale) throws WCMException{
        //alter table inf_wcmchannelext add OutLinkType varchar(50)
        //数据类型映射转换，保证迁移的数据类型相应匹配
        StringBuffer buff = new StringBuffer(128);
        buff.append("alter table ");
        buff.append(_sTableName.toUpperCase());
        buff.append(" add ");
        buff.append(_sFieldName.toUpperCase());
        buff.append(' ');
        // The same value is passed as both length and precision, so one argument serves whichever
        // the type template needs.
        buff.append(getTypeName(_nFieldType, _nLengthOrPrecision, _nLengthOrPrecision, _nScale));
        return buff.toString();
    }

    @Override
    public String getTypeName(int code, int length, int precision, int scale)
            throws WCMException {
        // Only Types.NUMERIC is clamped: a NUMERIC request with precision 40 reaches the base
        // lookup as 31, while DECIMAL passes through unchanged.
        if (Types.NUMERIC==code && precision>NUMERIC_MAX_LEN)
            precision = NUMERIC_MAX_LEN;
        return super.getTypeName(code, length, precision, scale);
    }

    @Override
    public String sqlConcatStr(String[] _strSQLs) {
        // Needs at least two elements. Each later element wraps the running result, so [a,b,c]
        // becomes CONCAT(CONCAT(a,b),c).
        String sRet = "CONCAT(" + _strSQLs[0] + "," + _strSQLs[1] + ")";
        for (int i = 2; i < _strSQLs.length; i++) {
            sRet = "CONCAT(" + sRet + "," + _strSQLs[i] + ")";
        }
        return sRet;
    }

    @Override
    public boolean canWriteTextDirectly() {
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////数据类型信息
    /////////////////////////////////////////////////////////////////////////////////////

    //SMALLINT: – 32 768 to 32 767
    public final static DataType SMALLINT = new DataType("SMALLINT", Types.SMALLINT, 2);
    //INTEGER: – 2 147 483 648 to 2 147 483 647
    public final static DataType INT = new DataType("INTEGER", Types.INTEGER, 4);
    //BIGINT: – 9 223 372 036 854 775 808 to 9 223 372 036 854 775 807
    public final static DataType BIGINT = new DataType("BIGINT", Types.BIGINT, 8);

    //numeric(18,10) 最多18位, 其中小数点后面占10位
    public final static DataType NUMERIC = new DataType("NUMERIC", Types.NUMERIC, -38);
    //numeric(18,10) 最多18位, 其中小数点后面占10位
    public final static DataType DECIMAL = new DataType("DECIMAL", Types.DECIMAL, 9);

    //REAL: A short floating point number (4 byte size)
    public final static DataType REAL = new DataType("REAL", Types.REAL, 4);
    //FLOAT: A long floating point number (8 byte size)
    public final static DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);

    //CHAR(len): A fixed length string
    //CHAR (max 254 bytes) 
    public final static DataType CHAR = new DataType("CHAR", Types.CHAR, -254);

    //VARCHAR (max 32672bytes) 
    public final static DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -32672);
    //限制为2G个字节 
    public final static DataType CLOB = new DataType("CLOB", Types.CLOB, 16);
    //DBCLOB 
    public final static DataType DBCLOB = new DataType("DBCLOB", Types.CLOB, 16);
    //BLOB 
    public final static DataType BLOB = new DataType("BLOB", Types.LONGVARBINARY, 16);
    //DATE
    public final static DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);
    //TIME
    public final static DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);
    //TIMESTAMP
    public final static DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP, 8);

    ////
    //以下是其它数据库支持的数据类型
    ////

    public final static DataType UNIQUEIDENTIFIER = new DataType("UNIQUEIDENTIFIER", Types.BIGINT, 16);

    /**
     * SQL_VARIRANT
     * Stores values of various data types, except text, ntext, timestamp, and sql_variant.
     * Maximum length supported is 8016 bytes.
     */
    public final static DataType SQL_VARIRANT = new DataType("SQL_VARIRANT", Types.VARBINARY);

    /**
     * NVARCHAR
     * Variable-length Unicode string data. n defines the string length and can be a value from 1 through 4000.
     * max indicates that the maximum storage size is 2^31-1 bytes (2 GB).
     * The storage size is two times the number of characters entered + 2 bytes.
     * The data entered can be 0 characters in length.
     * 如果直接创建一个NVARCHAR字段，则其默认长度相当于VARCHAR(1)的长度
     */
    public final static DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -32672);

    /**
     * Integer (whole number) data from -2^31 through 2^31 - 1.
     * Storage size is 4 bytes.
     * The SQL-92 synonym for int is integer.
     */
    public final static DataType NINT = new DataType("INT", Types.INTEGER, 4);

    /**
     * Date and time data from January 1, 1753, through December 31, 9999, with an accuracy of 3.33 milliseconds
     */
    public final static DataType DATETIME = new DataType("DATETIME", Types.TIMESTAMP, 8);

    /**
     * getAllDataTypes returns this same array instance, so every caller shares it. Of the
     * constants under the other-databases heading, only NVARCHAR and NINT are included.
     */
    final static DataType m_allDataTypes[] = {SMALLINT, INT,
            BIGINT, DECIMAL, REAL, FLOAT, CHAR, VARCHAR, CLOB, DBCLOB,
            BLOB, DATE, TIME, TIMESTAMP, NUMERIC,
            NVARCHAR, NINT};

    @Override
    public DataType[] getAllDataTypes() {
        return m_allDataTypes;
    }

    //新增或调整表字段时支持的数据类型
    final static DataType m_supportedDataTypes[] = {SMALLINT, INT, DECIMAL, VARCHAR, CLOB, TIMESTAMP
    };

    /**
     * Returns the six types offered when adding or adjusting table fields.
     */
    @Override
    public DataType[] getSupportedDataTypes() {
        return m_supportedDataTypes;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////统计相关方法
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * 获取过滤出与指定日期同一天记录的SQL表达式
     */
    @Override
    public String sqlFilterOneDay(String _sFieldName, String _sDateTime, String _sFormat) {
        // Compares the day parts by subtraction, so any time of day on the given date matches; the
        // format argument is ignored.
        return "(DATE(" + _sFieldName + ")-DATE('" + _sDateTime + "'))=0";
    }

    /**
     * 获取指定日期的SQL表达式
     */
    @Override
    public String sqlDateTime(String _sDateTime, String
            _sFormat) {
        //2007-05-14 20:54:00
        String sDateTime = _sDateTime.replace(' ', '-');
        // Together with the space replacement above, a value shaped yyyy-MM-dd HH:mm:ss becomes
        // yyyy-MM-dd-HH.mm.ss, the dotted form DB2's TIMESTAMP() accepts. The format argument is
        // ignored.
        sDateTime = sDateTime.replace(':', '.');
        return "TIMESTAMP('" + sDateTime + "')";
    }

    /**
     * 获取指定日期的SQL表达式
     */
    @Override
    public String sqlDate(String _sDateTime) {
        // Passes a fixed pattern that sqlDateTime ignores, so the result is the same
        // TIMESTAMP(...) expression.
        return sqlDateTime(_sDateTime, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 返回指定字段的年月日（不包括时分秒的日期）
     */
    @Override
    public String sqlDateField(String _sDateField) {
        return "DATE(" + _sDateField + ")";
    }

    /**
     * 获取连接三个字符串的SQL表达式
     */
    @Override
    public String sqlConcatStr(String _strSQL1, String _strSQL2, String _strSQL3) {
        // Nests two CONCAT calls because CONCAT here takes exactly two arguments.
        return "CONCAT(CONCAT(" + _strSQL1 + "," + _strSQL2 + ")," + _strSQL3 + ")";
    }

    /**
     * 返回获取系统日期的语法
     */
    @Override
    public String sqlGetSysDate() {
        // CURRENT TIMESTAMP is evaluated by the database, so the value comes from the database
        // server's clock rather than the application's.
        return "(CURRENT TIMESTAMP)";
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////升级处理方案
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * 是否可以删除表字段
     */
    @Override
    public boolean canDropField() {
        // Callers can check this before calling sqlDropField, which always throws for this
        // database.
        return false;
    }

    @Override
    public String sqlDropField(String _sTableName, String _sFieldNames) throws Exception {
        // The message is looked up by key through I18NMessage, with the Chinese text as the
        // fallback.
        throw new Exception(I18NMessage.get(DB2AS400DB.class, "DB2AS400DB.label1", "DB2 UDB AS400 不支持字段删除！"));
    }

    /**
     * 将用户输入的字符串转换为数据库能识别的字符串（主要针对oracle的变量中'的转换等）
     */
    @Override
    public String encodeStrToWrite(String _strSrc) {
        // Strings are returned unchanged; no quote escaping happens here.
        return _strSrc;
    }

    /**
     * 初始化分页查询中所需要的数据库函数，通常用来生成函数等需要在执行分页查询SQL之前进行的操作，略
     */
    @Override
    public String initQuerySQL(String _strSql, int _nStartIndex, int _nSize) {
        // No paging setup is done: the query comes back unchanged, and the start index and size
        // are unused.
        return _strSql;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    ////表数据库信息查询用的SQL方言
    /////////////////////////////////////////////////////////////////////////////////////
    /**
     * 获取查询指定用户下所有数据库表信息的SQL
     */
    @Override
    public String sqlQueryTableInfos(String _sOwnerUser) {
        // Returns null, as does the single-table variant below, so callers must handle having no
        // table-info query for this database.
        return null;
    }

    /**
     * 获取查询指定用户下指定数据库表信息的SQL
     */
    @Override
    public String sqlQueryTableInfo(String _sOwnerUser, String _sDBTableName) {
        return null;
    }

    /**
     * 提供生成数据id的信息获取语法
     */
    @Override
    public String sqlGetNextId() {
        // Also returns null, so this dialect offers no SQL for fetching the next id.
        return null;
    }

    @Override
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
                          int p_nFieldIndex) throws CMyException {
        // The JDBC 2 flag is ignored. Reading is delegated to CAS400CLOB by column index, and the
        // overload below does the same by column name.
        return CAS400CLOB.getClob(p_rsData, p_nFieldIndex);
    }

    @Override
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
                          String p_sFieldName) throws CMyException {
        return CAS400CLOB.getClob(p_rsData, p_sFieldName);
    }

    @Override
    public boolean setClob(Connection p_oConn, String p_sTableName,
                           String p_sWhere, String p_sIdFieldName, String p_sClobFieldName,
                           String p_sValue) throws CMyException {
        // Writes go through CAS400CLOB, which is given the table, where clause and id field; the
        // array overload below passes field names and values together.
        return CAS400CLOB.setClob(p_oConn, p_sTableName, p_sWhere,
                p_sIdFieldName, p_sClobFieldName, p_sValue);
    }

    @Override
    public boolean setClob(Connection p_oConn, String p_sTableName,
                           String p_sWhere, String p_sIdFieldName, String[] p_asFieldsAndValues)
            throws CMyException {
        return CAS400CLOB.setClob(p_oConn, p_sTableName, p_sWhere,
                p_sIdFieldName, p_asFieldsAndValues);
    }

    @Override
    public int getType() {
        return 6;
    }

}
