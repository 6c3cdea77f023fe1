/*
 * Gives the DBType abstraction its GBase behaviour. It registers JDBC-type-to-column-name
 * templates, builds SQL text in this dialect (nested CONCAT calls, instr-based text filters, ALTER
 * TABLE statements, DateDiff day filters) and hands large-text reads and writes to CMysqlText. Two
 * static DataType arrays list every type and a supported subset, and their getters return them as
 * they are. sqlRenameField reads live column metadata through DBManager and checks
 * TYPE_CRPARAMS_COUNTER to decide how many size parameters to repeat. setStringFieldValue doubles
 * backslashes before binding and binds values longer than 300 characters as a character stream.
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

/**
 * GBase类，该类作为DBType的实现，提供对GBase的支持
 */
public class GBaseDB extends DBType {

        /**
         * Delegates to the two-argument constructor with the name "gbase" and the GBase JDBC
         * driver class.
         */
        public GBaseDB() {
            this("gbase", "com.gbase.jdbc.Driver");
        }

        /**
         * Passes true as the third constructor argument of DBType for every instance.
         */
        public GBaseDB(String _sName, String _sDriverClass) {
            super(_sName, _sDriverClass, true);
        }

        /**
         * INTEGER, DOUBLE, NUMERIC, DECIMAL, VARCHAR, VARBINARY and CLOB are each registered more
         * than once. How those duplicates are resolved is decided by registerColumnType in DBType.
         * Calls that carry a number pass it as a size bound with the template.
         */
        protected void registerDBInfo() {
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

            // 0xFFFFFF is 16777215, the bound given for the mediumtext entry; the same bound is
            // used for mediumblob below.
            registerColumnType(Types.LONGVARCHAR, 0xFFFFFF, "mediumtext");

            registerColumnType(Types.CLOB, "text");
            registerColumnType(Types.VARCHAR, 65535, "varchar($l)");
            registerColumnType(Types.VARCHAR, 65535, "nvarchar($l)");
            registerColumnType(Types.VARBINARY, "varbinary($l)");

            registerColumnType(Types.LONGVARBINARY, 0xFFFFFF, "mediumblob");
            registerColumnType(Types.VARBINARY, 65535, "blob");
            registerColumnType(Types.VARBINARY, 255, "tinyblob");
            registerColumnType(Types.BLOB, "longblob");
            registerColumnType(Types.CLOB, "longtext");

            registerColumnType(Types.DATE, "date");
            registerColumnType(Types.TIME, "time");
            registerColumnType(Types.TIMESTAMP, "timestamp");
        }

        /**
         * Returns the text unchanged; backslash escaping for bound parameters is done in
         * setStringFieldValue instead.
         */
        public String encodeStrToWrite(String _strSrc) {
            return _strSrc;
        }

        /**
         * 是否能直接写数据库, GBase不能直接写
         */
        public boolean canWriteTextDirectly() {
            return false;
        }

        //-----------------------------------------------------------
        // 获得对方数据库支持的全部数据类型及支持的数据类型
        //-----------------------------------------------------------
        public DataType[] getAllDataTypes() {
            return m_allDataTypes;
        }

        public DataType[] getSupportedDataTypes() {
            return m_supportedDataTypes;
        }

        //-----------------------------------------------------------
        public String sqlConcatStr(String _strSQL1, String _strSQL2) {
            // Arguments are inserted verbatim and must already be valid SQL expressions; for
            // example ("a","b") gives CONCAT(a,b).
            return new StringBuilder("CONCAT(").append(_strSQL1).append(",").append(_strSQL2).append(")").toString();
        }

        public String sqlConcatStr(String _strSQL1, String _strSQL2, String _strSQL3) {
            // CONCAT is nested because each call joins two operands; ("a","b","c") gives
            // CONCAT(CONCAT(a,b),c).
            return new StringBuilder("CONCAT(CONCAT(").append(_strSQL1).append(",").append(_strSQL2).append("),").append(_strSQL3).append(")").toString();
        }

        public String sqlConcatStr(String[] _strSQLs) {
            // Needs at least two elements, because indexes 0 and 1 are read before any length
            // check; a shorter array throws ArrayIndexOutOfBoundsException.
            String sRet = new StringBuilder("CONCAT(").append(_strSQLs[0]).append(",").append(_strSQLs[1]).append(")").toString();
            for (int i = 2; i < _strSQLs.length; ++i) {
                // Each further element wraps the result so far; {a,b,c,d} becomes
                // CONCAT(CONCAT(CONCAT(a,b),c),d).
                sRet = new StringBuilder("CONCAT(").append(sRet).append(",").append(_strSQLs[i]).append(")").toString();
            }
            return sRet;
        }

        /**
         * 构造判断SQL语句，判断大文本字段的内容
         */
        public String sqlFilterForClob(String _sFieldName, String _sValue) {
            String sValue;
            // A literal "?" is kept bare so a PreparedStatement can bind it later. A null value
            // throws NullPointerException here.
            if (_sValue.equals("?")) {
                sValue = "?";
            } else {
                // Any other value is passed through CMyString.filterForSQL and then wrapped in
                // single quotes.
                sValue = new StringBuilder("'").append(CMyString.filterForSQL(_sValue)).append("'").toString();
            }
            // For field BODY and value abc the result is instr(BODY,'abc')>0 with a trailing
            // space, which matches rows whose text contains the value.
            return new StringBuilder("instr(").append(_sFieldName).append(",").append(sValue).append(")>0 ").toString();
        }

        public String sqlAddField(String _sTableName,
                String _sFieldName,
                String _sFieldType,
                int _nMaxLength,
                boolean _bNullable,
                String _sDefaultValue,
                int _nScale) {
            DataType dataType = getDataType(_sFieldType);
            // A type name that getDataType does not recognise produces null instead of a
            // statement, so callers must check the result.
            if (dataType == null) {
                return null;
            }
            String sFieldType = _sFieldType;
            int nMaxLength = _nMaxLength;
            String strSQL = new StringBuilder("ALTER TABLE ").append(_sTableName).append(" ADD ").append(_sFieldName).append(" ").append(sFieldType).toString();
            // A size is written only for types whose length is set by the user; a positive scale
            // adds a second number, so length 10 with scale 2 gives "(10, 2)".
            if (dataType.isLengthDefinedByUser()) {
                if (_nScale > 0) {
                    strSQL = new StringBuilder(strSQL).append("(").append(nMaxLength).append(", ").append(_nScale).append(")").toString();
                } else {
                    strSQL = new StringBuilder(strSQL).append("(").append(nMaxLength).append(")").toString();
                }
            }

            // A nullable column gets NULL and any default value passed in is dropped; a default is
            // written only for NOT NULL columns.
            if (_bNullable) {
                strSQL = new StringBuilder(strSQL).append(" NULL").toString();
            } else {
                if (_sDefaultValue != null) {
                    strSQL = new StringBuilder(strSQL).append(" DEFAULT ").toString();
                    // Character defaults are filtered and quoted, and other defaults are appended
                    // raw. For example, a VARCHAR of length 50 with default x gives ALTER TABLE T
                    // ADD NAME VARCHAR(50) DEFAULT 'x' NOT NULL.
                    if (dataType.isCharData()) {
                        strSQL = new StringBuilder(strSQL).append("'").append(CMyString.filterForSQL(_sDefaultValue)).append("'").toString();
                    } else {
                        strSQL = new StringBuilder(strSQL).append(_sDefaultValue).toString();
                    }
                }
                strSQL = new StringBuilder(strSQL).append(" NOT NULL ").toString();
            }

            return strSQL;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.calbedor.infra.util.database.DBType#sqlRenameTable(java.lang.String,
         *      java.lang.String)
         */
        public String sqlRenameTable(String _sOldTableName, String _sNewTableName) {
            // Both table names go through CMyString.filterForSQL before they are placed after
            // ALTER TABLE and rename to.
            return new StringBuilder("ALTER TABLE ").append(CMyString.filterForSQL(_sOldTableName)).append(" rename to ").append(CMyString.filterForSQL(_sNewTableName)).toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.calbedor.infra.util.database.DBType#sqlRenameField(java.lang.String,
         *      java.lang.String, java.lang.String)
         */
        public String sqlRenameField(String _sTableName, String _sOldFieldName, String _sNewFieldName) throws WCMException {
            DBManager dbman = DBManager.getDBManager();
            // The current definition is read from the live database metadata, because change
            // column must restate the full type, nullability and default.
            FieldInfo field = dbman.getFieldInfo(_sTableName, _sOldFieldName);
            if (field == null) {
                // A missing column raises WCMException with code 40 instead of producing a
                // statement.
                throw new WCMException(40, new StringBuilder().append("No such field: ").append(_sOldFieldName).append(", TABLE=").append(_sTableName).toString());
            }

            StringBuffer buff = new StringBuffer(128);
            buff.append("alter table ");
            buff.append(CMyString.filterForSQL(_sTableName));
            buff.append(" change column ");
            // The old and new column names are appended as given, while the table name above is
            // filtered.
            buff.append(_sOldFieldName);
            buff.append(' ');
            buff.append(_sNewFieldName);

            String typeName = field.getDataTypeName();
            // The type name is lowercased to match the map keys; a type that is not in the map
            // gives null and no parentheses are written.
            String count = (String) TYPE_CRPARAMS_COUNTER.get(typeName.toLowerCase());
            buff.append(' ');
            buff.append(typeName);
            buff.append(' ');
            // For count "1" only the length is repeated; count "2" adds the scale. A decimal
            // column of length 10 and scale 2 becomes "... DECIMAL (10,2)", with a space before
            // the parenthesis from the preceding append.
            if ("1".equals(count)) {
                buff.append('(');
                buff.append(field.getDataLength());
                buff.append(')');
            } else if ("2".equals(count)) {
                buff.append('(');
                buff.append(field.getDataLength());
                buff.append(',');
                buff.append(field.getDataScale());
                buff.append(')');
            }

            if (!field.isNullable()) {
                buff.append(" not null");
            }
            // 如果字段有默认值,也要加上
            String defautlValue = field.getDataDefault();
            // An empty default is skipped. A character default is wrapped in quotes exactly as
            // read from the metadata, and other defaults are written unquoted.
            if (field.getDataDefault() != null && defautlValue.length() > 0) {
                buff.append(" default ");
                if (field.getDataType().isCharData()) {
                    buff.append("'");
                    buff.append(defautlValue);
                    buff.append("'");
                } else {
                    buff.append(defautlValue);
                }
            }
            return buff.toString();
        }

        /**
         * Supplies "modify" to DBType as the keyword for statements that alter a column.
         */
        protected String keywordsModifyField() {
            return "modify";
        }

        //-----------------------------------------------------------
        // 时间函数相关
        //-----------------------------------------------------------
        /**
         * 获取当前系统时间串的函数
         */
        public String sqlGetSysDate() {
            // The current time is taken from the database server through now(), not from the
            // application clock.
            return "now()";
        }

        /**
         * 实现按天过虑记录
         *
         * @return 按天过滤的SQL语句
         */
        public String sqlFilterOneDay(String _sFieldName, String _sDateTime, String _sFormat) {
            // DateDiff returning 0 matches rows whose date falls on the same day as the given
            // value. _sFormat is ignored, and the date string is quoted without escaping.
            return new StringBuilder("DateDiff(").append(_sFieldName).append(",'").append(_sDateTime).append("')=0").toString();
        }

        public String sqlDateTime(String _sDateTime, String _sFormat) {
            // _sFormat is ignored; the value is used as a quoted literal, so it must already be in
            // a form the database can parse.
            return new StringBuilder("'").append(_sDateTime).append("'").toString();
        }

        public String sqlDate(String _sDateTime) {
            return new StringBuilder("'").append(_sDateTime).append("'").toString();
        }

        public String sqlDateField(String _sDateField) {
            // Date columns need no conversion function in this dialect, so the field expression is
            // returned unchanged.
            return _sDateField;
        }

        /**
         * 不对查询的SQL语句做处理, 直接返回原语句
         */
        public String initQuerySQL(String _strSql, int _nStartIndex, int _nSize) {
            // _nStartIndex and _nSize are ignored, so the returned statement selects the full
            // result and no paging clause is added.
            return _strSql;
        }

        public String sqlQueryTableInfos(String _sOwnerUser) {
            return null;
        }

        public String sqlQueryTableInfo(String _sOwnerUser, String _sDBTableName) {
            return null;
        }

        public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
                int p_nFieldIndex) throws CMyException {
            // p_bJdbcIs2 is ignored; CMysqlText reads the column by its index.
            return CMysqlText.getClob(p_rsData, p_nFieldIndex);
        }

        public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2,
                String p_sFieldName) throws CMyException {
            return CMysqlText.getClob(p_rsData, p_sFieldName);
        }

        public boolean setClob(Connection p_oConn, String p_sTableName,
                String p_sWhere, String p_sIdFieldName, String p_sClobFieldName,
                String p_sValue) throws CMyException {
            // Writing large text is delegated to CMysqlText with the connection, table, where
            // clause and id field unchanged.
            return CMysqlText.setClob(p_oConn, p_sTableName, p_sWhere,
                    p_sIdFieldName, p_sClobFieldName, p_sValue);
        }

        public boolean setClob(Connection p_oConn, String p_sTableName,
                String p_sWhere, String p_sIdFieldName,
                String[] p_asFieldsAndValues) throws CMyException {
			// This form takes the fields and their values together in a single array and passes it
			// on unchanged.
			return CMysqlText.setClob(p_oConn, p_sTableName, p_sWhere,
					p_sIdFieldName, p_asFieldsAndValues);
		}

        public String sqlGetNextId() {
            return null;
        }

        public int getType() {
            return 10;
        }

        public void setStringFieldValue(PreparedStatement _preStat, int _nIndex,
                String _sValue) throws Exception {
            // A null value is bound directly, skipping the escaping and the length check.
            if ( _sValue == null ) {
                _preStat.setString(_nIndex, _sValue);
                return;
            }
            // 反斜杠需要转义
            int nLen = _sValue.length();
            // Twice the input length is the worst case, reached when every character is a
            // backslash.
            StringBuffer sbValue = new StringBuffer(nLen * 2);
            for (int nValueIndex = 0; nValueIndex < nLen; ++nValueIndex) {
                sbValue.append(_sValue.charAt(nValueIndex));
                // Each backslash is doubled, so a\b is bound as a\\b.
                if (_sValue.charAt(nValueIndex) == '\\') {
                    sbValue.append('\\');
                }
            }
            // 较长的值以字符流方式写入
            if ( sbValue.length() <= 300 ) {
               _preStat.setString(_nIndex, sbValue.toString());
               return;
            }
            StringReader stringReader = new StringReader(sbValue.toString());
            // The stream length is the escaped length, so the driver reads exactly the text that
            // was built.
            _preStat.setCharacterStream(_nIndex, stringReader,
                    sbValue.length());
        }

        public boolean canDropField() {
            // Reports that columns can be dropped on this database.
            return true;
        }

        //------------------------------------------------------------
        // 对外提供的与数据库数据类型相关的内嵌分类
        //------------------------------------------------------------
        /**
         * 数值型数据局 BIT 对应 JDBC Types.BIT
         */
        public static final DataType BIT = new DataType("BIT", Types.BIT, 1);

        /**
         * 数值型数据局 BOOLEAN 对应 JDBC Types.BOOLEAN
         */
        public static final DataType BOOLEAN = new DataType("BOOLEAN",
                Types.BOOLEAN, 1);

        /**
         * 数值型数据局 TINYINT 对应 JDBC Types.TINYINT
         */
        public static final DataType TINYINT = new DataType("TINYINT",
                Types.TINYINT, 1);

        /**
         * 数值型数据局 SMALLINT 对应 JDBC Types.SMALLINT
         */
        public static final DataType SMALLINT = new DataType("SMALLINT",
                Types.SMALLINT, 2);

        /**
         * 数值型数据局 INTEGER 对应 JDBC Types.INTEGER
         */
        public static final DataType INTEGER = new DataType("INT",
                Types.INTEGER, 4);

        /**
         * 数值型数据局 BIGINT 对应 JDBC Types.BIGINT
         */
        public static final DataType BIGINT = new DataType("BIGINT", Types.BIGINT,
                8);

        /**
         * 数值型数据局 FLOAT 对应 JDBC Types.FLOAT
         */
        public static final DataType FLOAT = new DataType("FLOAT", Types.FLOAT, 8);

        /**
         * 数值型数据局 DECIMAL 对应 JDBC Types.DECIMAL
         */
        public static final DataType DECIMAL = new DataType("DECIMAL",
                Types.DECIMAL, 9);

        /**
         * 数值型数据局 NUMERIC 对应 JDBC Types.NUMERIC
         */
        public static final DataType NUMERIC = new DataType("NUMERIC",
                Types.NUMERIC, 9);

        // /////////////////////////////////////////////////////
        /**
         * 字符型数据类 CHAR 对应 JDBC Types.CHAR
         */
        public static final DataType CHAR = new DataType("CHAR", Types.CHAR);

        /**
         * 字符型数据类 VARCHAR 对应 JDBC Types.VARCHAR
         */
        public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR,
                -1 * 4000);

        /**
         * 字符型数据类 TINYTEXT 对应 JDBC Types.VARCHAR
         */
        public static final DataType TINYTEXT = new DataType("TINYTEXT", Types.VARCHAR,
                8);

        /**
         * 字符型数据类 TEXT 对应 JDBC Types.VARCHAR
         */
        public static final DataType TEXT = new DataType("TEXT", Types.VARCHAR);

        /**
         * 字符型数据类 MEDIUMTEXT 对应 JDBC Types.LONGVARCHAR
         */
        public static final DataType MEDIUMTEXT = new DataType("MEDIUMTEXT",
                Types.LONGVARCHAR);

        /**
         * 字符型数据类 LONGTEXT 对应 JDBC Types.CLOB
         */
        public static final DataType LONGTEXT = new DataType("LONGTEXT",
                Types.CLOB);

        // /////////////////////////////////////////////////////

        //二进制数据类型

        public static final DataType VARBINARY = new DataType("VARBINARY",
                Types.VARBINARY);

        /**
         * TINYBLOB, BLOB and VARBINARY all use Types.VARBINARY and differ only by their type name.
         */
        public static final DataType TINYBLOB = new DataType("TINYBLOB",
                Types.VARBINARY);

        public static final DataType BLOB = new DataType("BLOB",
                Types.VARBINARY);

        /**
         * The field MEDIUBLOB carries the type name "MEDIUMBLOB"; both arrays below refer to it
         * under this field name.
         */
        public static final DataType MEDIUBLOB = new DataType("MEDIUMBLOB",
                Types.LONGVARBINARY);

        /**
         * LONGBLOB uses Types.BLOB, which matches the longblob name registered for BLOB in
         * registerDBInfo.
         */
        public static final DataType LONGBLOB = new DataType("LONGBLOB",
                Types.BLOB);
        // 日期时间数据类型

        public static final DataType DATE = new DataType("DATE", Types.DATE);

        public static final DataType TIME = new DataType("TIME", Types.TIME);

		/**
		 * DATETIME and TIMESTAMP share Types.TIMESTAMP; only the type name tells them apart.
		 */
		public static final DataType DATETIME = new DataType("DATETIME",
				Types.TIMESTAMP);

		public static final DataType TIMESTAMP = new DataType("TIMESTAMP",
				Types.TIMESTAMP);

        /**
         * NVARCHAR uses the same JDBC type and third argument as VARCHAR. Like every DataType
         * here, it must be declared before the arrays that list it, because static fields are
         * initialised in source order and a later declaration would leave null in the array.
         */
        public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -1 * 4000);

        /**
         * 产品提供的全部数据类型
         */
        private static final DataType[] m_allDataTypes = new DataType[]{GBaseDB.BIT,
        GBaseDB.BOOLEAN,
        GBaseDB.TINYINT,
        GBaseDB.SMALLINT,
        GBaseDB.INTEGER,
        GBaseDB.BIGINT,
        GBaseDB.FLOAT,
        GBaseDB.DECIMAL,
        GBaseDB.NUMERIC,
        GBaseDB.CHAR,
        GBaseDB.VARCHAR,
        GBaseDB.TINYTEXT,
        GBaseDB.TEXT,
        GBaseDB.MEDIUMTEXT,
        GBaseDB.LONGTEXT,
        GBaseDB.VARBINARY,
        GBaseDB.TINYBLOB,
        GBaseDB.BLOB,
        GBaseDB.MEDIUBLOB,
        GBaseDB.LONGBLOB,
        GBaseDB.DATE,
        GBaseDB.TIME,
        GBaseDB.DATETIME,
        GBaseDB.TIMESTAMP,
        GBaseDB.NVARCHAR};

        /**
         * 产品支持的全部数据类型
         */
        static final DataType[] m_supportedDataTypes = new DataType[]{
                GBaseDB.TINYTEXT,
                GBaseDB.TEXT,
                GBaseDB.MEDIUMTEXT,
                GBaseDB.LONGTEXT,
                GBaseDB.TINYBLOB,
                GBaseDB.MEDIUBLOB,
                GBaseDB.LONGBLOB,
                GBaseDB.NVARCHAR
        };

        /**
         * Maps a lowercase type name to the number of size parameters, as the string "1" or "2",
         * that sqlRenameField must repeat. Names that are not in the map get none.
         */
        private static final Map TYPE_CRPARAMS_COUNTER = new HashMap();

        static {
            // Keys must stay lowercase because sqlRenameField lowercases the type name before the
            // lookup.
            TYPE_CRPARAMS_COUNTER.put("varbinary", "1");
            TYPE_CRPARAMS_COUNTER.put("binary", "1");
            TYPE_CRPARAMS_COUNTER.put("char", "1");
            TYPE_CRPARAMS_COUNTER.put("varchar", "1");
            TYPE_CRPARAMS_COUNTER.put("numeric", "2");
            TYPE_CRPARAMS_COUNTER.put("decimal", "2");
        }
    }
