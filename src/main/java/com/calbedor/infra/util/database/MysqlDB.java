/*
 * Maps JDBC type codes to MySQL column type names, publishes a fixed catalogue of MySQL DataType
 * constants, and builds MySQL SQL fragments for string concatenation, clob keyword search, date
 * literals and ALTER TABLE statements. sqlRenameField reads the column's current metadata through
 * DBManager so that the CHANGE COLUMN clause repeats its type, length, nullability and default.
 * Clob reads and writes go to CMysqlText; the write methods build a WHERE condition from the
 * primary key field. setStringFieldValue binds short strings with setString and longer ones as a
 * character stream.
 */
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

public class MysqlDB extends DBType {

    @Override
    protected void registerDBInfo() {
        // INTEGER, DOUBLE, NUMERIC, DECIMAL, VARCHAR, VARBINARY and CLOB each get several name
        // patterns here; some calls also pass a numeric limit. DBType receives them in exactly
        // this order.
        registerColumnType(Types.BIT, "bit");
        registerColumnType(Types.BOOLEAN, "BOOLEAN");
        registerColumnType(Types.BIGINT, "bigint");
        registerColumnType(Types.SMALLINT, "smallint");
        registerColumnType(Types.TINYINT, "tinyint");
        registerColumnType(Types.INTEGER, "integer");
        registerColumnType(Types.INTEGER, "int($l)");
        registerColumnType(Types.INTEGER, "int");
        registerColumnType(Types.FLOAT, "float");
        registerColumnType(Types.DOUBLE, "double precision");
        registerColumnType(Types.DOUBLE, "double");
        registerColumnType(Types.NUMERIC, "decimal($p,$s)");
        registerColumnType(Types.NUMERIC, "numeric($p,$s)");
        registerColumnType(Types.DECIMAL, "decimal($p,$s)");
        registerColumnType(Types.DECIMAL, "numeric($p,$s)");
        registerColumnType(Types.CHAR, "char($l)");
        registerColumnType(Types.LONGVARCHAR, 16777215, "mediumtext");
        registerColumnType(Types.CLOB, "text");
        registerColumnType(Types.VARCHAR, 65535, "varchar($l)");
        registerColumnType(Types.VARCHAR, 65535, "nvarchar($l)");
        registerColumnType(Types.VARBINARY, "varbinary($l)");
        registerColumnType(Types.LONGVARBINARY, 16777215, "mediumblob"); 
        registerColumnType(Types.VARBINARY, 65535, "blob");
        registerColumnType(Types.VARBINARY, 255, "tinyblob");
        registerColumnType(Types.BLOB, "longblob");
        registerColumnType(Types.CLOB, "longtext");
        registerColumnType(Types.DATE, "date");
        registerColumnType(Types.TIME, "time");
        registerColumnType(Types.TIMESTAMP, "timestamp");
    }
    

    public MysqlDB(){
    	// Both constructors pass true as the third argument; this one also fixes the name "Mysql"
    	// and the Connector/J driver class.
    	super("Mysql","com.mysql.jdbc.Driver",true);
    }

    public MysqlDB(String sName, String sDriver){
    	super(sName,sDriver,true);
    }
    
    /**
     * A type code alone does not identify a constant. VARCHAR, NVARCHAR and TINYTEXT share
     * Types.VARCHAR, TINYBLOB, BLOB and VARBINARY share Types.VARBINARY, and DATETIME and
     * TIMESTAMP share Types.TIMESTAMP.
     */
    public static final DataType BIT = new DataType("BIT", Types.BIT, 1);

    public static final DataType BOOLEAN = new DataType("BOOLEAN", Types.BOOLEAN, 1);
    public static final DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);
    public static final DataType SMALLINT = new DataType("SMALLINT", Types.SMALLINT, 2);
    public static final DataType INTEGER = new DataType("INT", Types.INTEGER, 4);
    public static final DataType BIGINT = new DataType("BIGINT", Types.BIGINT, 8);
    public static final DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);
    public static final DataType DECIMAL = new DataType("DECIMAL", Types.DECIMAL, 9);
    public static final DataType NUMERIC = new DataType("NUMERIC", Types.NUMERIC, 9);

    public static final DataType CHAR = new DataType("CHAR", Types.CHAR);
    public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR,-4000);
    public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR,-4000);
    public static final DataType TINYTEXT = new DataType("TINYTEXT", Types.VARCHAR,8);
    public static final DataType TEXT = new DataType("TEXT", Types.CLOB);
    public static final DataType MEDIUMTEXT = new DataType("MEDIUMTEXT",Types.LONGVARCHAR); 
    public static final DataType LONGTEXT = new DataType("LONGTEXT",Types.CLOB); 

    public static final DataType VARBINARY = new DataType("VARBINARY", Types.VARBINARY);

    public static final DataType TINYBLOB = new DataType("TINYBLOB", Types.VARBINARY);
    public static final DataType BLOB = new DataType("BLOB", Types.VARBINARY);
    public static final DataType MEDIUBLOB = new DataType("MEDIUMBLOB", Types.LONGVARBINARY); 
    public static final DataType LONGBLOB = new DataType("LONGBLOB", Types.BLOB); 

    public static final DataType DATE = new DataType("DATE", Types.DATE);
    public static final DataType TIME = new DataType("TIME", Types.TIME);
    public static final DataType DATETIME = new DataType("DATETIME", Types.TIMESTAMP);
    public static final DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP);

    /**
     * Holds all 25 constants declared above, with NVARCHAR placed last.
     */
    private static final DataType[] m_allDataTypes = {BIT,  
    	BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT, FLOAT, DECIMAL, NUMERIC,
    	CHAR, VARCHAR, TINYTEXT,TEXT, MEDIUMTEXT, LONGTEXT,
    	VARBINARY, TINYBLOB,BLOB,MEDIUBLOB,LONGBLOB,
    	DATE, TIME, DATETIME,TIMESTAMP,NVARCHAR};

    /**
     * Returns the static array itself, so a caller that writes into it changes the result for
     * every MysqlDB instance.
     */
    public DataType[] getAllDataTypes() {
        return m_allDataTypes;
    }
    /**
     * A subset of eight text and blob constants, package-private, returned as-is by
     * getSupportedDataTypes.
     */
    static final DataType[] m_supportedDataTypes = { TINYTEXT, TEXT, MEDIUMTEXT,LONGTEXT,
        TINYBLOB,MEDIUBLOB,LONGBLOB, NVARCHAR };

    public DataType[] getSupportedDataTypes() {
        return m_supportedDataTypes;
    }

    public String sqlConcatStr(String strOp1, String strOp2) {
        return "CONCAT("+strOp1 + "," + strOp2+")";
    }

    public String sqlConcatStr(String strOp1, String strOp2, String strOp3) {
        return "CONCAT(CONCAT("+strOp1 + "," + strOp2+"),"+strOp3+")";
    }

    /**
     * Nests pairwise CONCAT calls from the left, e.g. {"a","b","c"} gives CONCAT(CONCAT(a,b),c);
     * fewer than two elements throws ArrayIndexOutOfBoundsException.
     */
    public String sqlConcatStr(String[] strOps) {
        String sBase = "CONCAT("+strOps[0]+","+strOps[1]+")";
        for (int i = 2; i < strOps.length; i++) {
            sBase = "CONCAT("+sBase+","+strOps[i]+")";
        }
        return sBase;
    }

    public String sqlFilterForClob(String sFieldName,String sKeyword) {
    	String sCurKeyWord;
    	// A keyword of exactly "?" is kept as a bind placeholder for a PreparedStatement; any
    	// other keyword is escaped and quoted as a literal. A null keyword throws
    	// NullPointerException here.
    	if(sKeyword.equals("?")) {
			sCurKeyWord = "?";
    	}else{
			sCurKeyWord = "'" + CMyString.filterForSQL(sKeyword) + "'";
    	}
        return "instr(" + sFieldName +","
                        + sCurKeyWord + ")>0 ";
    }
    
    @Override
    public boolean canDropField() {
        return true;
    }
    
    /**
     * Returns null when getDataType does not recognise sDataType. Length is appended only for
     * user-defined-length types, and a second value is added when lPrecision is positive; e.g.
     * "DECIMAL", 10, 2 gives "ALTER TABLE t ADD f DECIMAL(10, 2)". A nullable column never gets a
     * DEFAULT clause.
     */
    public String sqlAddField(String sTableName, String sFieldName,
            String sDataType, int nLength, boolean bNullable,
            String sDefValue, int lPrecision) {
        DataType datatype = getDataType(sDataType);
        if (datatype == null) {
            return null;
        }
        String sDataTypeDefine = sDataType ;
        int nLengthDefine = nLength;
        String sSQL = "ALTER TABLE " + sTableName + " ADD " + sFieldName + " "
                + sDataTypeDefine;
        
        if (datatype.isLengthDefinedByUser()) {
            if (lPrecision > 0) {
                sSQL += "(" + nLengthDefine + ", " + lPrecision + ")";
            } else {
                sSQL += "(" + nLengthDefine + ")";
            }
        }
        if (bNullable) {
            sSQL += " NULL";
        }else{
        	if(sDefValue != null) {
        		sSQL +=" DEFAULT ";
				// Character types get the default escaped and quoted; other types have it inserted
				// verbatim, e.g. 0.
				if(datatype.isCharData()){//字符串默认值
					sSQL += "'"+CMyString.filterForSQL(sDefValue)+"'";
				}else{
					sSQL+=sDefValue;
				}
        	}
            sSQL +=" NOT NULL ";
        }
        return sSQL;
    }

    /**
     * Unlike sqlAddField, both table names here pass through filterForSQL.
     */
    public String sqlRenameTable(String sXXX, String sYYY) {
        return "ALTER TABLE "
                + CMyString.filterForSQL(sXXX) + " rename to "
                + CMyString.filterForSQL(sYYY);
    }
    
    /**
     * Keys are lower-case type names and values are the string "1" or "2". sqlRenameField uses the
     * value to decide how many size values it writes after the type.
     */
    private static final Map TYPE_CRPARAMS_COUNTER = new HashMap();// 用于描述列类型需要几个参数，用来创建指定类型的列的SQL语句用

    static {
		TYPE_CRPARAMS_COUNTER.put("varbinary", "1");
		TYPE_CRPARAMS_COUNTER.put("binary", "1");
		TYPE_CRPARAMS_COUNTER.put("char", "1");
		TYPE_CRPARAMS_COUNTER.put("varchar", "1");
		TYPE_CRPARAMS_COUNTER.put("numeric", "2");
		TYPE_CRPARAMS_COUNTER.put("decimal", "2");
    }

	/**
	 * Throws WCMException with code 40 when DBManager has no metadata for the column. The old and
	 * new column names are inserted unfiltered.
	 */
	public String sqlRenameField(String tablename, String oldfield, String newfield) throws WCMException {
	    DBManager dbmgr = DBManager.getDBManager();
	    FieldInfo fi = dbmgr.getFieldInfo(tablename, oldfield);
	    if (fi == null) {
	        throw new WCMException(40, "No such field: " + oldfield + ", TABLE=" + tablename);
	    }

	    StringBuffer sql = new StringBuffer(128);
	    sql.append("alter table ");
	    sql.append(CMyString.filterForSQL(tablename));
		sql.append(" change column ");
	    sql.append(oldfield);
	    sql.append(' ');
	    sql.append(newfield);

        String typename = fi.getDataTypeName();
        // Lower-casing makes the lookup case-insensitive. Types missing from the map get a null
        // count, so no parentheses are written.
        String crparamscount = (String) TYPE_CRPARAMS_COUNTER.get((typename.toLowerCase()));

        sql.append(' ');
        sql.append(typename);
        sql.append(' ');
        
        // Example: a VARCHAR column of length 50 gives "alter table t change column a b VARCHAR
        // (50)", with a space before the parenthesis. A DECIMAL adds the scale, e.g. "(10,2)".
        if ("1".equals(crparamscount)) {
            sql.append('(');
            sql.append(fi.getDataLength());
            sql.append(')');
        } else if ("2".equals(crparamscount)) {
            sql.append('(');
            sql.append(fi.getDataLength());
            sql.append(',');
            sql.append(fi.getDataScale());
            sql.append(')');
        }

        if (!fi.isNullable()) {
            sql.append(" not null");
        }

        String defaultDatavalue = fi.getDataDefault();
        // An empty default string is treated like no default, so no default clause is written.
        if (fi.getDataDefault() != null && defaultDatavalue.length() > 0) {
            sql.append(" default ");
            if (fi.getDataType().isCharData()) {
            	sql.append("'");
            	sql.append(CMyString.filterForSQL(defaultDatavalue));
            	sql.append("'");
            }else{
            	sql.append(defaultDatavalue);            	
            }
        }
	    return sql.toString();
	}    
    
    @Override
	protected String keywordsModifyField() {
		// Gives the keyword DBType uses when it builds modify-column SQL for MySQL.
		return "modify";
	}

	@Override
    public String sqlGetSysDate() {
        return "now()";
    }

    @Override
    public String sqlFilterOneDay(String sFieldName,
            String sDate, String sPattern) {
        // Matches rows whose field falls on the same calendar day as sDate; sPattern is not used,
        // so sDate must already be in a form MySQL accepts.
        return "DateDiff("+sFieldName+",'"+CMyString.filterForSQL(sDate)+"')=0";
    }
    @Override
	public String sqlDateTime(String sDate, String sPattern) {
		return "'" + CMyString.filterForSQL(sDate) + "'";
	}
    @Override
	public String sqlDate(String sDate) {
		return "'" + CMyString.filterForSQL(sDate) + "'";
	}
    
    @Override
    public String sqlDateField(String sColumn) {
		return sColumn;
	}

	@Override
    public String initQuerySQL(String sSQL, int nPage, int nSize) {
        return sSQL;
    }

    @Override
    public String sqlQueryTableInfos(String sTableName) {
        return null;
    }

    @Override
    public String sqlQueryTableInfo(String sTableName,
            String sFields) {
        return null;
    }
	

	@Override
	public String getClob(ResultSet rs, boolean bOracleDB,
			int nFieldSequenceInTable) throws CMyException {
		// bOracleDB is ignored in both getClob overloads; reading is handled by CMysqlText.
		return CMysqlText.getClob(rs, nFieldSequenceInTable);
	}

	@Override
	public String getClob(ResultSet rs, boolean bOracleDB,
			String sFieldName) throws CMyException {
		return CMysqlText.getClob(rs, sFieldName);
	}
	@Override
	public boolean setClob(Connection cn, String sTable, String sField, 
    		String sPKField, String sKeyValue,String sClob) throws CMyException {
		// Builds the condition "pk=value" with the key value appended unquoted and unescaped.
		return CMysqlText.setClob(cn, sTable, sPKField + "=" + sKeyValue, sPKField, sField, sClob);
    }  
	
	@Override
	public boolean setClob(Connection con, String sTable, String sField,  
    		String sPKField, String[] ids, String sText) throws CMyException {
    	// Joins ids into an IN list, e.g. pk "id" with {"3","7"} gives "id in (3,7)"; the ids are
    	// not quoted.
    	return CMysqlText.setClob(con, sTable, sPKField + " in (" + CMyString.join(ids, ",") + ")", sPKField, sField, sText);
    }	
	
	
	@Override
	public String sqlGetNextId() {
		return null;
	}
	@Override
	public int getType() {
		return 7;
	}

	@Override
	public boolean canWriteTextDirectly() {
		return false;
	}
	
	@Override
	public String encodeStrToWrite(String sStr) {
		return sStr;
	}
	
	@Override
	public void setStringFieldValue(PreparedStatement pstmt, int idx, String sValue) throws Exception{
		
		// A null value is bound with setString because MySQL cannot take a null character stream.
		if (sValue == null) {// mysql无法处理null的setCharacterStream
			pstmt.setString(idx,sValue);
			return;
		}

		// Copies each character unchanged, so sRet always equals sValue; the doubled capacity only
		// presizes the buffer.
		int aLen = sValue.length();
		StringBuffer sRet = new StringBuffer(aLen * 2);
		char sChar;
		for (int i = 0; i < aLen; i++) {
			sChar = sValue.charAt(i);
			sRet.append(sChar);
		}
		// Values of up to 300 characters go through setString. A 301-character value takes the
		// setCharacterStream branch, with its exact length passed.
		if(sRet.length()<=300){//较短的字符串直接用setString写入
			pstmt.setString(idx,sRet.toString());
			return;
		}
		pstmt.setCharacterStream(idx,new StringReader(sRet.toString()), sRet.length());
	}
	

}
