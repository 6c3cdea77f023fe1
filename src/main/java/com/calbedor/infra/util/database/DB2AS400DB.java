/*
 * Maps generic JDBC type codes and SQL fragments onto DB2 UDB AS400 syntax for the shared DBType
 * framework. registerDBInfo registers column-type templates with $l, $p and $s placeholders, and
 * the getTypeName override caps NUMERIC precision at 31 before delegating to the base class, which
 * the int-typed sqlAddField relies on. The remaining methods emit dialect text such as nested
 * CONCAT calls, TIMESTAMP literals, DATE() comparisons and CURRENT TIMESTAMP. CLOB reads and
 * writes are handed to CAS400CLOB, and dropping a field is refused.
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
 * DB2 UDB AS400相关数据类型映射
 */
public class DB2AS400DB extends DBType
{
    private static final String DRIVER_NAME = "com.ibm.as400.access.AS400JDBCDriver";
    private static final int NUMERIC_MAX_LEN = 31; // numeric的长度最大只可以到31

    public DB2AS400DB()
    {
        super("DB2 UDB AS400", DRIVER_NAME, false);
    }

    public DB2AS400DB(String sName, String sDrivierName, boolean bAutoCommit)
    {
        super(sName, sDrivierName, false);
    }

    /**
     * TINYINT and BIT both map to smallint, CHAR is fixed at one character, and VARBINARY is
     * stored as a varchar for bit data.
     */
    protected void registerDBInfo()
    {
        registerColumnType(java.sql.Types.BIT, "smallint");
        registerColumnType(java.sql.Types.BIGINT, "bigint");
        registerColumnType(java.sql.Types.SMALLINT, "smallint");
        registerColumnType(java.sql.Types.TINYINT, "smallint");
        registerColumnType(java.sql.Types.INTEGER, "integer");
        registerColumnType(java.sql.Types.CHAR, "char(1)");
        registerColumnType(java.sql.Types.VARCHAR, "varchar($l)");
        registerColumnType(java.sql.Types.FLOAT, "float");
        registerColumnType(java.sql.Types.DOUBLE, "double");
        registerColumnType(java.sql.Types.DATE, "date");
        registerColumnType(java.sql.Types.TIME, "time");
        registerColumnType(java.sql.Types.TIMESTAMP, "timestamp");
        registerColumnType(java.sql.Types.VARBINARY, "varchar($l) for bit data");
        registerColumnType(java.sql.Types.NUMERIC, "numeric($p,$s)");
        registerColumnType(java.sql.Types.BLOB, "blob($l)");
        registerColumnType(java.sql.Types.CLOB, "clob($l)");
    }

    /**
     * A value of exactly "?" stays a bind placeholder so the caller binds the pattern later; any
     * other value is SQL-filtered and wrapped in % wildcards, e.g. field BODY with value abc gives
     * BODY like '%abc%'.
     */
    public String sqlFilterForClob(String fieldName, String value)
    {
        String str = null;
        if ("?".equals(value))
            str = "?";
        else
            str = "'%" + CMyString.filterForSQL(value) + "%'";
        return fieldName + " like " + str;
    }

    public String sqlConcatStr(String strOp1, String strOp2)
    {
        return "CONCAT(" + strOp1 + "," + strOp2 + ")";
    }
  
    public String sqlAddField(String sTable, String sField,
                              String sType, int nLen, boolean bCanNull,
                              String sDefault, int nMaxLen)
    {
        DataType dt = getDataType(sType);
        // An unknown type name yields null instead of a statement.
        if (dt == null)
            return null;
        // Integer types are widened one step (INTEGER to bigint, SMALLINT to integer); NUMERIC
        // becomes decimal sized by the type's maximum length, capped at 31, which replaces the
        // caller's nLen.
        switch (dt.getType())
        {
        case java.sql.Types.INTEGER:
            sType = "bigint";
            nLen = dt.getMaxLength();
            break;
        case java.sql.Types.SMALLINT: //5
            sType = "integer";
            nLen = dt.getMaxLength();
            break;
        case java.sql.Types.FLOAT:
            sType = "float";
            nLen = dt.getMaxLength();
            break;
        case java.sql.Types.NUMERIC: //2
            sType = "decimal";
            // For example, if the type reports a maximum length of 38, nLen becomes 31.
            nLen = Math.min(dt.getMaxLength(), NUMERIC_MAX_LEN);
            break;
        case java.sql.Types.VARCHAR:
            sType = "varchar";
            break;
        // Both DATE and TIMESTAMP columns are added as timestamp.
        case java.sql.Types.TIMESTAMP:
        case java.sql.Types.DATE:
            sType = "timestamp";
            break;
        }
        StringBuffer stmt = new StringBuffer(128);
        stmt.append("alter table ");
        stmt.append(sTable.toUpperCase());
        stmt.append(" add ");
        stmt.append(sField.toUpperCase());
        stmt.append(' ');
        stmt.append(sType);
        // The size suffix is written only when the type takes a user length, e.g. table doc, field
        // title, varchar, nLen 50, nMaxLen 0 gives alter table DOC add TITLE varchar(50); a
        // positive nMaxLen becomes a second argument.
        if (dt.isLengthDefinedByUser())
        {
            stmt.append('(').append(nLen);
            if (nMaxLen > 0)
                stmt.append(',').append(nMaxLen);
            stmt.append(')');
        }
        return stmt.toString();
    }

    /**
     * @see com.calbedor.infra.util.database.DBType#sqlAddField(String, String, int, int, boolean, String, int)
     */
    public String sqlAddField(String sTable,
                              String sField,
                              int nType, int nLen, boolean bCanNull,
                              String sDefault, int nMaxLen) throws WCMException
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append("alter table ");
        sb.append(sTable.toUpperCase());
        sb.append(" add ");
        sb.append(sField.toUpperCase());
        sb.append(' ');
        // nLen serves as both length and precision and nMaxLen as scale, so the NUMERIC cap in
        // getTypeName below also applies to columns added through this method.
        sb.append(getTypeName(nType, nLen, nLen, nMaxLen));
        return sb.toString();
    }

    /**
     * <p>修改目标类型名称，保证Numeric类型长度小于等于31 </p>
     * @see com.calbedor.infra.util.database.DBType#getTypeName(int, int, int, int)
     */
    public String getTypeName(int nType, int nLen, int nPrec, int nScale)
            throws WCMException
    {
        // For example, a NUMERIC request with precision 38 is sent to the base class with
        // precision 31; other types and smaller precisions pass through unchanged.
        if (java.sql.Types.NUMERIC == nType && nPrec > NUMERIC_MAX_LEN)
        {
            nPrec = NUMERIC_MAX_LEN;
        }
        return super.getTypeName(nType, nLen, nPrec, nScale);
    }
    
    public String sqlConcatStr(String[] strings)
    {
        // Expects at least two strings, because the first two are read directly; each further
        // string wraps the result again, so {a,b,c} gives CONCAT(CONCAT(a,b),c).
        String result = "CONCAT(" + strings[0] + "," + strings[1] + ")";
        for (int i = 2; i < strings.length; i++)
        {
            result = "CONCAT(" + result + "," + strings[i] + ")";
        }
        return result;
    }

    public boolean canWriteTextDirectly()
    {
        return false;
    }

    /**
     * Each constant pairs a DB2 type name with a JDBC type code and a length; several names share
     * one code, e.g. DATE, TIME and DATETIME all report TIMESTAMP.
     */
    public static final DataType SMALLINT = new DataType("SMALLINT",
            Types.SMALLINT, 2);

    public static final DataType INT = new DataType("INTEGER", Types.INTEGER, 4);

    public static final DataType BIGINT = new DataType("BIGINT", Types.BIGINT,
            8);

    public static final DataType NUMERIC = new DataType("NUMERIC",
            Types.NUMERIC, -38);

    public static final DataType DECIMAL = new DataType("DECIMAL",
            Types.DECIMAL, 9);

    public static final DataType REAL = new DataType("REAL", Types.REAL, 4);

    public static final DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);

    public static final DataType CHAR = new DataType("CHAR", Types.CHAR, -254);

    public static final DataType VARCHAR = new DataType("VARCHAR",
            Types.VARCHAR, -32672);

    public static final DataType CLOB = new DataType("CLOB", Types.CLOB, 16);

    public static final DataType DBCLOB = new DataType("DBCLOB", Types.CLOB, 16);
    
    public static final DataType BLOB = new DataType("BLOB", Types.LONGVARBINARY, 16);

    public static final DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);

    public static final DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);

    public static final DataType TIMESTAMP = new DataType("TIMESTAMP",  
            Types.TIMESTAMP, 8);

    public static final DataType UNIQUEIDENTIFIER = new DataType("UNIQUEIDENTIFIER",
            Types.BIGINT, 16);

    public static final DataType SQL_VARIRANT = new DataType("SQL_VARIRANT",
            Types.VARBINARY);

    public static final DataType NVARCHAR = new DataType("NVARCHAR",
            Types.VARCHAR, -32672);

    public static final DataType NINT = new DataType("INT", Types.INTEGER, 4);

    public static final DataType DATETIME = new DataType("DATETIME",
            Types.TIMESTAMP, 8);

    //定义所有类型
    static final DataType[] m_allDataTypes =
        { SMALLINT, INT, BIGINT, DECIMAL, REAL, FLOAT, CHAR, VARCHAR, CLOB,
                           DBCLOB,BLOB,DATE, TIME, TIMESTAMP,NUMERIC,
                NVARCHAR, NINT };

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every instance.
     */
    public DataType[] getAllDataTypes()
    {
        return m_allDataTypes;
    }

    static final DataType[] m_supportedDataTypes =
        { SMALLINT, INT, DECIMAL, VARCHAR, CLOB, TIMESTAMP };

    /**
     * Only these six types are offered as supported, a subset of the full list above.
     */
    public DataType[] getSupportedDataTypes()
    {
        return m_supportedDataTypes;
    }
    
  
    /**
     * 产生选取给定日期的一整天的记录的SQL谓词
     * <P> 字段类型分为 DATE 和DATETIME</P>
     * @param sDateField  日期字段名
     * @param sDate       给定日期，具体的字符串格式请查看sqlDateTime
     * @param sFormat     日期格式，参照JAVA的日期定义，如yyyy-MM-dd HH
     * @return SQL谓词
     */
    public String sqlFilterOneDay(String sDateField, String sDate,
            String sFormat)
    {
        // Subtracting two DATE values gives zero only when both fall on the same day, so a row
        // matches at any time within that date.
        return "(DATE(" + sDateField + ")-DATE('" + sDate + "'))=0";
    }

    public String sqlDateTime(String sDateTime, String sFormat)
    {
        // Turns the Java-style pattern yyyy-MM-dd HH:mm:ss into DB2's yyyy-MM-dd-HH.mm.ss
        // timestamp string, e.g. a space before the hour becomes a hyphen and each colon a dot.
        sDateTime = sDateTime.replace(' ', '-');
        sDateTime = sDateTime.replace(':', '.');
        return "TIMESTAMP('" + sDateTime + "')";
    }

    public String sqlDate(String sDate)
    {
        // A date-only string has no space or colon, so it reaches TIMESTAMP() unchanged.
        return sqlDateTime(sDate, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * 返回提取日期字段中的日期部分
     * @param sDateField    日期字段名
     * @return SQL 谓词        
     */
    public String sqlDateField(String sDateField)
    {
        return "DATE(" + sDateField + ")";
    }

    public String sqlConcatStr(String strOp1, String strOp2, String strOp3)
    {
        // Nests two CONCAT calls, because each CONCAT here takes exactly two operands.
        return "CONCAT(CONCAT(" + strOp1 + "," + strOp2 + ")," + strOp3 + ")";
    }

    public String sqlGetSysDate()
    {
        // The parentheses let the special register be embedded anywhere an expression is expected.
        return "(CURRENT TIMESTAMP)";
    }

    public boolean canDropField()
    {
        // DB2 AS400 不允许字段删除
        return false;
    }
    
    public String sqlDropField(String sTable, String sField) throws Exception
    {
        // Always throws, matching canDropField returning false; the message is looked up by key
        // with the Chinese text as its default.
        throw new Exception(I18NMessage.get(DB2AS400DB.class, "DB2AS400DB.label1", "DB2 UDB AS400 不支持字段删除！")); // DB2 AS400 不允许字段删除
    }
    
    public String encodeStrToWrite(String sSrc)
    {
        //need do nothing
        return sSrc;
    }
    
    public String initQuerySQL(String sSQL, int nStartRecord, int nPageSize)
    {
        // no paging clause is added; the query is returned unchanged
        return sSQL;
    }
    
    public String sqlQueryTableInfos(String sTable)
    {
        
            return null;
    }
    
    public String sqlQueryTableInfo(String sTable, String sField)
    {
       return null;

    }
    
    public String sqlGetNextId()
    {
        return null;
    }
    
    public int getType()
    {
        return 6;
    }

        
    //獲取CLOB字段內容
    public String getClob(ResultSet rs, boolean bSpecialPriorToVersion4,
            int nIndex) throws CMyException
    {
        // CLOB reading is delegated by column index; the version flag is not passed on.
        return CAS400CLOB.getClob(rs,nIndex);
    }

    public String getClob(ResultSet rs, boolean bSpecialPriorToVersion4,String fieldName) throws CMyException
    {
       return CAS400CLOB.getClob(rs,fieldName);
    }
    
    public boolean setClob(Connection conn, String tableName,
            String fieldName, String keyFieldName, String key,
            String value) throws CMyException
    {
        // Writes one CLOB value into the row whose key field equals key, via CAS400CLOB.
        return CAS400CLOB.setClob(conn,tableName,fieldName,keyFieldName,key,value);
    }
    public boolean setClob(Connection conn, String tableName,
            String fieldName, String keyFieldName, String[] keys)
            throws CMyException
    {
        // The array form passes several keys to CAS400CLOB in one call instead of a single value.
        return CAS400CLOB.setClob(conn,tableName,fieldName,keyFieldName,keys);
    }

}
