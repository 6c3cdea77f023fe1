/*
 * Builds SQL text and DDL for one database dialect: string concatenation, CLOB search filters,
 * add/rename/modify column statements, date conversion, row-range paging and catalog queries. It
 * also declares the dialect's column data types and reads and writes CLOB columns through JDBC.
 * The static DataType constants feed the two arrays returned by getAllDataTypes and
 * getSupportedDataTypes, and sqlAddField resolves a type name through the inherited getDataType
 * before building its statement. The CLOB writers select the target columns with "for update" on a
 * caller-supplied connection, write each value, then close only the statement and result set.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The constructors pass a fixed dialect name, driver class name and flag to DBType.
 */
public class OscarDB extends DBType {
    public OscarDB() {
        super("Oscar", "com.oscar.Driver", true);
    }

    public OscarDB(String jdbcDriverClass, String jdbcDriverVersion) {
        super("Oscar", "com.oscar.Driver", true);
    }

    /**
     * Maps java.sql.Types codes to DDL templates, for example 12 (VARCHAR) to "varchar($l)" and 2
     * (NUMERIC) to "numeric($p,$s)". Type 1 (CHAR) is always registered as the fixed width
     * "char(1)".
     */
    protected void registerDBInfo() {
        registerColumnType(1, "char(1)");
        registerColumnType(-7, "bit");
        registerColumnType(-5, "bigint");
        registerColumnType(5, "smallint");
        registerColumnType(-6, "tinyint");
        registerColumnType(4, "int");
        registerColumnType(12, "varchar($l)");
        registerColumnType(6, "float");
        registerColumnType(8, "double precision");
        registerColumnType(91, "date");
        registerColumnType(92, "time");
        registerColumnType(93, "timestamp");
        registerColumnType(-3, "varbinary($l)");
        registerColumnType(2, "numeric($p,$s)");
        registerColumnType(3, "decimal($p,$s)");
        registerColumnType(2004, "blob");
        registerColumnType(2005, "clob");
    }

    /**
     * Strings are written unchanged, with no dialect-specific encoding.
     */
    public String encodeStrToWrite(String str) {
        return str;
    }

    /**
     * Returns false, which reports that this dialect does not write text directly.
     */
    public boolean canWriteTextDirectly() {
        return false;
    }

    /**
     * The third constructor argument here, and in the constants below, is passed through to
     * DataType as given. VARCHAR, NVARCHAR and VARCHAR2 all share type code 12.
     */
    public static final DataType CHAR = new DataType("CHAR", 1, -4000);

    public static final DataType VARCHAR = new DataType("VARCHAR", 12, -4000);
    
    public static final DataType NVARCHAR = new DataType("NVARCHAR", 12, -4000);

    public static final DataType VARCHAR2 = new DataType("VARCHAR2", 12, -4000);

    public static final DataType NUMERIC = new DataType("NUMERIC", 2, -38);

    public static final DataType NUMBER = new DataType("NUMBER", 2, -38);

    public static final DataType INT = new DataType("INT", 4, 4);

    public static final DataType SMALLINT = new DataType("SMALLINT", 5, 2);

    public static final DataType FLOAT = new DataType("FLOAT", 6, 38);

    public static final DataType DOUBLE = new DataType("DOUBLE", 8);

    public static final DataType TINYINT = new DataType("TINYINT", -6, 1);

    public static final DataType DATE = new DataType("DATE", 91,4);

    public static final DataType TIMESTAMP = new DataType("TIMESTAMP", 93,8);

    public static final DataType CLOB = new DataType("CLOB", 2005);

    public static final DataType BLOB = new DataType("BLOB", 2004);

    public static final DataType DECIMAL = new DataType("DECIMAL", 3,9);

    public static final DataType BIGINT = new DataType("BIGINT", -5,8);

    /**
     * DATETIME repeats TIMESTAMP's code 93 and value 8, so both names describe the same kind of
     * column.
     */
    public static final DataType DATETIME = new DataType("DATETIME", 93,8);

    /**
     * Holds all 18 constants declared above, in no particular order.
     */
    private static final DataType[] m_allDataTypes = { CHAR, VARCHAR, NUMBER,
            DATE, NUMERIC, INT, FLOAT, TIMESTAMP, SMALLINT, DATETIME, BIGINT,
            TINYINT, DECIMAL, CLOB, BLOB, VARCHAR2, DOUBLE, NVARCHAR };

    /**
     * Returns the shared static array itself, so any change a caller makes to its elements is seen
     * by every caller.
     */
    public DataType[] getAllDataTypes() {
        return m_allDataTypes;
    }

    /**
     * A subset of four of the declared types. It is package-visible and returned as the same
     * shared array by getSupportedDataTypes.
     */
    final static DataType[] m_supportedDataTypes = { NUMBER, VARCHAR2, CLOB, DATE };

    public DataType[] getSupportedDataTypes() {
        return m_supportedDataTypes;
    }

    public String sqlConcatStr(String strOp1, String strOp2)
    {
    	return "CONCAT("+strOp1+","+strOp2+")";
    }
    public String sqlConcatStr(String strOp1, String strOp2, String strOp3)
    {
        return "CONCAT(CONCAT("+strOp1+","+strOp2+"),"+strOp3+")";
    }
    /**
     * Nests CONCAT from the left. For {"a","b","c"} the result is CONCAT(CONCAT(a,b),c). strs must
     * hold at least two elements, because strs[0] and strs[1] are read before the loop runs.
     */
    public String sqlConcatStr(String[] strs)
    {
        String returnStr = null;
        returnStr = "CONCAT("+strs[0]+","+strs[1]+")";
        for(int i=2;i<strs.length;i++)
        {
            returnStr = "CONCAT("+returnStr+","+strs[i]+")";
        }
        return returnStr;
    }
	/**
	 * Builds a predicate that is true when the pattern occurs in the CLOB column. For field BODY
	 * and pattern "?" the result is " dbms_lob.instr(BODY,?, 1, 1)>0 ".
	 */
	public String sqlFilterForClob(String strFieldName, String strPattern)
    {
		String strDealedPattern = null ;
		// An exact "?" is kept as a JDBC bind placeholder so the caller can bind the value. Any
		// other pattern is passed through filterForSQL and quoted as a literal.
		if ( strPattern.equals("?") )
			strDealedPattern = "?" ;
		else
			strDealedPattern = "'" + CMyString.filterForSQL(strPattern) + "'" ;

		StringBuffer buffSQL = new StringBuffer( " dbms_lob.instr(" );
    	buffSQL.append( strFieldName + "," ) ;
    	buffSQL.append( strDealedPattern ) ;
    	buffSQL.append( ", 1, 1)>0 " ) ;
    	return buffSQL.toString();
    }

    /**
     * Returns null when the type name does not resolve. Otherwise it returns a single "ALTER TABLE
     * ... ADD( ... )" statement.
     */
    public String sqlAddField(String strTableName, String strFieldName,
            String strDataTypeName, int nDataTypeLength, boolean bCanBeNull,
            String strDefaultValue, int iPrecision) {
        DataType datatype = getDataType(strDataTypeName);
        if (datatype == null)
            return null;
        // Types that the switch does not handle, such as CLOB, BLOB or BIGINT, keep the name
        // exactly as the caller passed it.
        String strTypeName = strDataTypeName;
        int nSqlDataType = nDataTypeLength;
        boolean fIsVarchar = false;
        switch (datatype.getType()) {
        case Types.NUMERIC:
            strTypeName = "NUMERIC";
            break;

        case Types.INTEGER:
            strTypeName = "INTEGER";
            break;

        case Types.SMALLINT:
            strTypeName = "SMALLINT";
            break;

        case Types.FLOAT:
            strTypeName = "FLOAT";
            break;

        case Types.VARCHAR:
            fIsVarchar = true;
            strTypeName = "VARCHAR";
            break;

        case Types.DATE:
            strTypeName = "DATE";
            break;

        case Types.TIMESTAMP:
            strTypeName = "TIMESTAMP";
            break;
        }
        StringBuffer buff = new StringBuffer();
        buff.append("ALTER TABLE " + strTableName + " ADD( " + strFieldName
                + " " + strTypeName);
        // A length suffix is added only when the resolved type allows a user-defined length. A
        // VARCHAR-coded type with length 10000 is capped to VARCHAR(8000).
        if (datatype.isLengthDefinedByUser()) {
            if (fIsVarchar && (nSqlDataType > 8000))
                nSqlDataType = 8000;
            // A positive iPrecision adds a second number. For example, length 10 with precision 2
            // gives "(10, 2)", and a precision of zero or less gives "(10)".
            if(iPrecision > 0)
            {
            	buff.append("("+nSqlDataType+", "+iPrecision+")");
            }else{
            	buff.append("("+nSqlDataType+")");
            }
        }
        // A nullable column gets " NULL" and never a default. A default value is emitted only on
        // the NOT NULL path.
        if (bCanBeNull) {
            buff.append(" NULL");
        } else {
            if (strDefaultValue != null) {
                buff.append(" DEFAULT ");
                // Defaults for character types are passed through filterForSQL and single-quoted.
                // Other defaults are appended verbatim, so numeric text such as 0 stays unquoted.
                if (datatype.isCharData())
                    buff.append("'"
                            + CMyString.filterForSQL(strDefaultValue) + "'");
                else
                    buff.append(strDefaultValue);
            }
            buff.append(" NOT NULL ");
        }
        buff.append(")");
        return buff.toString();
    }
    /**
    * 生成修改表名的SQL语句
    * @param strSrcTableName 源表名
    * @param strTgtTableName 目标表名
    * @return 返回生成的SQL
    */
    public String sqlRenameTable(String strSrcTableName,String strTgtTableName)
    {
        // Both table names go through filterForSQL before they are placed into the "ALTER TABLE
        // src rename to tgt" statement.
        StringBuffer buf = new StringBuffer();
        buf.append("ALTER TABLE ");
        buf.append(CMyString.filterForSQL(strSrcTableName));
        buf.append(" rename to ");
        buf.append(CMyString.filterForSQL(strTgtTableName));
        return buf.toString();
    }
    /**
     * 生成修改字段名的SQL语句
    * @param strTableName 表名
    * @param strSrcFieldName 源字段名
    * @param strTgtFieldName 目标字段名
     * @return 修改字段名的SQL语句
     */
    public String sqlRenameField(String strTableName,String strSrcFieldName,String strTgtFieldName)
    {
        // Only the table name goes through filterForSQL. The two column names are appended as
        // given.
        StringBuffer buf = new StringBuffer();
        buf.append("ALTER TABLE ");
        buf.append(CMyString.filterForSQL(strTableName));
        buf.append(" rename column ");
        buf.append(strSrcFieldName);
        buf.append(" to ");
        buf.append(strTgtFieldName);
        return buf.toString();
    }

    /**
     * Supplies the keyword that sqlModifyField places after the table name, so overriding this
     * changes the statement sqlModifyField builds.
     */
    protected String keywordsModifyField()
    {
        return "modify";
    }
    
    /**
     * 生成获取系统当前日期表达式
     * @return 系统时间
     */
    public String sqlGetSysDate()
    {
        return "SYSDATE";
    }
    
	/**
	* 生成按指定日期过滤的表达式
	* @param strColumnName 列名
	* @param strDate 日期
	* @param strFormat 格式
	* @return 过滤表达式
	*/
	public String sqlFilterOneDay( String strColumnName, String strDate, String strFormat )
	{
        // Compares the column with LIKE against a to_date conversion of strDate using strFormat.
        // Both strings are embedded inside single quotes as given.
        return strColumnName + " like to_date('" + strDate + "','" +strFormat+ "')";
	}
    
    /**
     * 把字符串日期格式助手为日期串
     * @param strDatetime 日期字符串
     * @param strFormat 日期格式
     * @return 日期格式串
     */
    public String sqlDateTime(String strDatetime, String strFormat)
    {
        // Both arguments are placed inside quotes unchanged. For example,
        // ("2020-01-02","yyyy-MM-dd") gives to_date('2020-01-02','yyyy-MM-dd').
        return "to_date('"+strDatetime+"','"+ strFormat +"')";
    }

	/**
	 * 把字符串日期格式助手为日期串
	 * @param str 日期字符串
	 * @return 日期定义串
	 */
	public String sqlDate( String str )
	{
		// Delegates to sqlDateTime with a fixed 24-hour date-time format, so str must match that
		// layout.
		return sqlDateTime(str, "yyyy-MM-dd HH24:MI:SS" );
	}    

    /**
     * 把日期字段的值转换为合适的值
     *@param strValueOrName 字段名称或值
     *@return 转换后的值
     */
    public String sqlDateField(String strValueOrName)
    {
        // Date fields need no conversion in this dialect, so the name or value is returned as is.
        return strValueOrName;
    }

    /**
     * 根据查询语句，及记录范围，生成一个翻页查询语句。
     * @param strSQLQuery 标准SQL查询语句
     * @param nStart 查询范围from
     * @param nRowCount 查询记录数，为9999时不限制上限
     * @return 支持翻页的查询语句
     */
    public String initQuerySQL(String strSQLQuery,int nStart,int nRowCount)
    {
        StringBuffer buf = new StringBuffer();
        // A row count of exactly 9999 selects the unbounded form. Any other value, including zero
        // or a negative number, uses the bounded form.
        if(nRowCount != 9999)
        {
	        // Numbers the inner query's rows with rownum from 1, keeps those below
	        // nStart+nRowCount, then keeps those at or above nStart. With nStart 11 and nRowCount
	        // 10 this returns rows 11 to 20.
	        buf.append("select * from (" +
	                "select my_table.*,rownum as my_rownum from("+
	                strSQLQuery+") my_table where rownum<"+
	                (nStart+nRowCount)+") where my_rownum>="+nStart);
        }else{
        	// Only the lower bound my_rownum>=nStart applies, so every row from nStart onward is
        	// returned.
        	buf.append("select * from (" +
	                "select my_table.*,rownum as my_rownum from("+strSQLQuery+") my_table "+
	                ") where my_rownum>="+nStart);
        }
        return buf.toString();
    }

    
    /**
     * 获取数据库指定用户下的所有表的字段信息
     * @param strSchemaName 数据库用户名
     * @return 数据库中的字段信息(记录按表名、字段名排序)
     */
    public String sqlQueryTableInfos(String strSchemaName)
    {
        // The schema name is upper-cased and embedded unescaped. Each row carries a constant
        // COLUMN_ID of 22, and rows are ordered by table name and then column name.
        String strSQL = "SELECT *,22  AS COLUMN_ID "
            +" FROM ALL_TAB_COLUMNS"
            +" WHERE OWNER='"+strSchemaName.toUpperCase()+"'"
            +" ORDER BY TABLE_NAME,COLUMN_NAME";
        return strSQL;
    }

    /**
     * 获取数据库指定用户下的指定表的字段信息
     * @param strSchemaName 数据库用户名
     * @param strTableName 表名
     * @return 数据库中的字段信息(记录按表名、字段名排序)
     */
    public String sqlQueryTableInfo(String strSchemaName, String strTableName)
    {
        // Same as sqlQueryTableInfos, but also filters on the upper-cased table name.
        String strSQL = "SELECT *,22  AS COLUMN_ID "
            +" FROM ALL_TAB_COLUMNS"
            +" WHERE OWNER='"+strSchemaName.toUpperCase()+"'"
            +" AND TABLE_NAME='"+strTableName.toUpperCase()+"'"
            +" ORDER BY TABLE_NAME,COLUMN_NAME";
        return strSQL;
    }

    
    /**
     * 获取CLOB中的字符串内容.
     * 
     * @param rs 查询SQL的结果集
     * @param fNCLOB 是否为国家字符大字段类型(NCLOB)
     * @param nPosition CLOB字段在结果集中的位置
     * @return 返回CLOB的字符串内容
     * @throws CMyException 从结果集中读取CLOB时，可能抛出的异常
     */
    public String getClob(ResultSet rs, boolean fNCLOB, int nPosition)
		throws CMyException
    {
    	try
    	{
    		// The CLOB is read as a plain string by column index. Any SQLException is replaced by
    		// a CMyException with code 40.
    		return rs.getString(nPosition);
    	}catch(SQLException e)
    	{
    		throw new CMyException(40,"\u8bfb\u53d6\u5927\u5b57\u6bb5\u5185\u5bb9\u5931\u8d25.");
    	}
    }

    /**
     * 获取CLOB中的字符串内容.
     * 
     * @param rs 查询SQL的结果集
     * @param fNCLOB 是否UNICODE字符集
     * @param strColumnName CLOB字段名
     * @return 返回CLOB的字符串内容
     * @throws CMyException 抛出的异常
     */
    public String getClob(ResultSet rs, boolean fNCLOB, String strColumnName)
    		throws CMyException
    {
    	try
    	{
    		// Reads the column by name. It converts errors in the same way as the index-based
    		// overload.
    		return rs.getString(strColumnName);
    	}catch(SQLException e)
    	{
    		throw new CMyException(40,"\u8bfb\u53d6\u5927\u5b57\u6bb5\u5185\u5bb9\u5931\u8d25.");
    	}
    }

    /**
	 * 保存大字段内容
	 * 
	 * @param connDatabase ：已经建立的数据库联接
	 * @param strTable ：表名
	 * @param strConfition ：条件定义
	 * @param strPrimaryKeyName ：主键名
	 * @param strClobColName ：大字段名
	 * @param strClobContent ：大字段内容
	 * @return fSuccess：是否成功
	 * @throws CMyException 参数无效或写入CLOB时，可能抛出的异常
	 */
    public boolean setClob(Connection connDatabase, String strTable, String strConfition,
    	                   String strPrimaryKeyName,
    	                   String strClobColName, String strClobContent)
    	throws CMyException
    {
    	// All four names must be non-empty. A failure throws code 10 before any database work is
    	// done.
    	if( (strClobColName.length()<1) || (strTable.length()<1)
    			|| (strConfition.length()<1)
    			|| (strPrimaryKeyName.length()<1) )
    	{
    		throw new CMyException(10,"\u53c2\u6570\u65e0\u6548");
    	}
    	boolean fSuccess = false;
    	// A null content is treated as nothing to write and succeeds without touching the
    	// database.
    	if(strClobContent==null)
    		return true;

    	StringBuffer queryBuf = new StringBuffer(128);
    	// The "for update" clause makes the query lock the matched row while its CLOB is changed.
    	// For example, this builds "select BODY from T where ID=5 for update".
    	queryBuf.append("select ").append(strClobColName);
    	queryBuf.append(" from ").append(strTable);
    	queryBuf.append(" where ").append(strConfition);
    	queryBuf.append(" for update");

    	Clob clob = null;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
        	// 设置CLOB字段的值
            ps = connDatabase.prepareStatement(queryBuf.toString());
            rs = ps.executeQuery();
            // Only the first matching row is written, with its CLOB overwritten starting at
            // position 1. When no row matches, nothing is written and the method still returns
            // true.
            if (rs.next())
            {
            	clob = rs.getClob(1);
                clob.setString(1,strClobContent);
            }
            fSuccess = true;
        }catch(SQLException e)
        {
    		// SQLExceptions map to code 40 and any other exception maps to code 0. Both keep the
    		// original as the cause.
    		throw new CMyException(40,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }catch(Exception e)
        {
    		throw new CMyException(0,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }
        finally
        {
        	// Closes the result set and statement, ignoring errors on close. The connection is
        	// neither closed nor committed here, so it stays owned by the caller.
        	if(rs!=null)
        		try { rs.close(); } catch(Exception e1){}
        	if(ps!=null)
        		try { ps.close(); } catch(Exception e1){}
        }
        return fSuccess;
    }
    
    /**
	 * 保存多个大字段内容
	 * 
	 * @param connDatabase ：已经建立的数据库联接
	 * @param strTable ：表名
	 * @param strConfition ：条件定义
	 * @param strPrimaryKeyName ：主键名
	 * @param strNamesAndValues ：大字段名和大字段内容交替排列的数组
	 * @return fSuccess：是否成功
	 * @throws CMyException 参数无效或写入CLOB时，可能抛出的异常
	 */
    public boolean setClob(Connection connDatabase, String strTable, String strConfition,
    	                   String strPrimaryKeyName,
    	                   String[] strNamesAndValues)
    	throws CMyException
    {
    	// Names sit at even indices and values at odd ones, so an odd length throws code 10. The
    	// array must still hold at least one pair, because index 0 is read before the try block.
    	int nTokens = strNamesAndValues.length;
    	if( (nTokens&1)!= 0)
    	{
    		throw new CMyException(10,"CLOB\u5b57\u6bb5\u540d\u548c\u5b57\u6bb5\u503c\u6570\u7ec4\u53c2\u6570\u65e0\u6548");
    	}

    	StringBuffer queryBuf = new StringBuffer(128);
    	// Selects every named column in array order. For example, {"A","x","B","y"} gives "select
    	// A,B from ... for update".
    	queryBuf.append("select ").append(strNamesAndValues[0]);
    	for(int i=2;i<nTokens;i+=2)
    		queryBuf.append(',').append(strNamesAndValues[i]);

    	queryBuf.append(" from ").append(strTable);
    	queryBuf.append(" where ").append(strConfition);
    	queryBuf.append(" for update");

    	Clob clob;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
        	// 设置CLOB字段的值
            ps = connDatabase.prepareStatement(queryBuf.toString());
            rs = ps.executeQuery();
            if (rs.next())
            {
            	int nFieldIdx = 1;
                // Value i belongs to result column (i+1)/2. In the example above, column 1
                // receives "x" and column 2 receives "y".
                for(int i=1;i<nTokens;i+=2)
                {
                	String strClobContent = strNamesAndValues[i];
                	// A null value is written as an empty string rather than skipped, so that
                	// column is still overwritten.
                	if(strClobContent==null)
                		strClobContent = "";
            		clob = rs.getClob(nFieldIdx++);
                    clob.setString(1,strClobContent);
                }
            }
            // Returns true whether or not a row matched. Only an exception signals a failure.
            return true;
        }catch(SQLException e)
        {
    		throw new CMyException(40,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }catch(Exception e)
        {
    		throw new CMyException(0,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }
        finally
        {
        	if(rs!=null)
        		try { rs.close(); } catch(Exception e1){}
        	if(ps!=null)
        		try { ps.close(); } catch(Exception e1){}
        }
    }
    
    /**
     * 获取序列下一值，本数据库不提供，返回null
     * 
     * @return 返回结果SQL
     */
    public String sqlGetNextId()
    {
        // Returns null because this dialect has no sequence expression, so callers must be ready
        // for a null result.
        return null;
    }
    /**
     * 获取数据库类型标识
     * @return 数据库类型标识
     */
    public int getType()
    {
        return 11;
    }
    /**
     * 设置字符串类型列的指定值
     * 
     * @param psInsert 预定义SQL
     * @param paramNum 参数编号
     * @param strValue 参数值
     */
    public void setStringFieldValue(PreparedStatement psInsert, int paramNum, String strValue) throws Exception
    {
        psInsert.setString(paramNum,strValue);
    }   
    /**
     * 是否支持drop字段
     * @return 是否支持drop字段
     */
    public boolean canDropField() 
    {
        return true;
    }   
    /**
     * 设置CLOB字符参数值
     * @param connDatabase 连接实例
     * @param strTableName 表名
     * @param strPrimaryKey 主键名
     * @param nPKValue 主键值
     * @param strClobFieldName CLOB字段名
     * @param strClobString CLOB值
     * @return 返回操作是否成功
     */
    public boolean setClob(Connection connDatabase, String strTableName, String strPrimaryKey,
			    	       int nPKValue, String strClobFieldName, String strClobString)
    	throws CMyException
	{ 
		// Unlike the array overload, a null string returns true at once instead of writing an
		// empty string.
		if(strClobString==null)
			return true;

		// Wraps the single column and value into a one-pair array and reuses the key-based array
		// overload.
		return setClob(	connDatabase,
						 strTableName, 
						 strPrimaryKey,
						 nPKValue,
						 new String[]{strClobFieldName,strClobString}	);
	}
    /**
     * 设置CLOB字符参数值
     * @param connDatabase 连接实例
     * @param strTableName 表名
     * @param strPrimaryKey 主键名
     * @param nPKValue 主键值
     * @param strNamesAndValues Clob字段名称和CLOB数据组
     * @return 返回操作是否成功
     */
	public boolean setClob( Connection connDatabase, String strTableName, String strPrimaryKey,
							int nPKValue, String[] strNamesAndValues)
    	throws CMyException
	{ 
    	int nTokens = strNamesAndValues.length;
    	if( (nTokens&1)!= 0)
    	{
    		throw new CMyException(10,"CLOB\u5b57\u6bb5\u540d\u548c\u5b57\u6bb5\u503c\u6570\u7ec4\u53c2\u6570\u65e0\u6548");
    	}

    	StringBuffer queryBuf = new StringBuffer(128);
    	queryBuf.append("select ").append(strNamesAndValues[0]);
    	for(int i=2;i<nTokens;i+=2)
    		queryBuf.append(',').append(strNamesAndValues[i]);

    	queryBuf.append(" from ").append(strTableName);
    	// Restricts the query to one primary-key value through a bind parameter. The key value is
    	// not concatenated into the SQL.
    	queryBuf.append(" where ").append(strPrimaryKey).append("=?");
    	queryBuf.append(" for update");

    	Clob clob;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
        	// 设置CLOB字段的值
            ps = connDatabase.prepareStatement(queryBuf.toString());
            // Binds the key as an int to the only placeholder, which must be set before
            // executeQuery runs.
            ps.setInt(1, nPKValue);
            rs = ps.executeQuery();
            if (rs.next())
            {
            	int nFieldIdx = 1;
                for(int i=1;i<nTokens;i+=2)
                {
                	String strClobContent = strNamesAndValues[i];
                	if(strClobContent==null)
                		strClobContent = "";
            		clob = rs.getClob(nFieldIdx++);
                    clob.setString(1,strClobContent);
                }
            }
            return true;
        }catch(SQLException e)
        {
    		throw new CMyException(40,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }catch(Exception e)
        {
    		throw new CMyException(0,"\u5199\u5165CLOB\u5b57\u6bb5\u65f6\u51fa\u9519", e);
        }
        finally
        {
        	if(rs!=null)
        		try { rs.close(); } catch(Exception e1){}
        	if(ps!=null)
        		try { ps.close(); } catch(Exception e1){}
        }
	}
    /**
     * 生成修改字段的SQL
     * @param strTableName 表名
     * @param strColName 列名
     * @param nDataType 数据类型
     * @param nPrecision 精度
     * @param bCanIsNull 是否允许为空
     * @param nDataScale 小数位数
     * @return 修改字段SQL
     */
    public String sqlModifyField(String strTableName, String strColName,
            int nDataType,int nPrecision, boolean bCanIsNull,int nDataScale) throws WCMException
    {
        // Builds "ALTER TABLE t modify (col TYPE )". The type text comes from the inherited
        // getTypeName, and nPrecision is passed to it in two argument positions.
        StringBuffer strBuffer = new StringBuffer(128);
        strBuffer.append("ALTER TABLE ");
        strBuffer.append(strTableName);
        strBuffer.append(" ");
        strBuffer.append(keywordsModifyField());
        strBuffer.append(" (");
        strBuffer.append(strColName);
        strBuffer.append(" ");
        strBuffer.append(getTypeName(nDataType,nPrecision,nPrecision,nDataScale));
        strBuffer.append(" )");
        return strBuffer.toString();
    }
}
