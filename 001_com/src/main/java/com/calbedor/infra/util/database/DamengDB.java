/*
 * DamengDB adapts the SQL Server–based database helper to the database reached through the driver
 * class passed in its constructors. It declares its own DataType constants and returns them,
 * together with types inherited from its parent, from getAllDataTypes. It also registers
 * JDBC-type-to-column-name mappings after the parent's, and builds DDL for adding fields and
 * renaming fields and tables. Its three setClob variants share one pattern: select the CLOB
 * columns of a row, write each locator with setString, then truncate it to the new length. They
 * throw CMyException with code 10 for bad arguments, 40 for SQL errors and 0 for any other error.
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

/**
 * 达梦数据库的操作处理类。
 *
 */
public class DamengDB extends SQLServerDB {
    // 数据类型定义

    public static final DataType NVARCHAR = new DataType("NVARCHAR", Types.VARCHAR, -4000);

    /**
     * The SQL name is CHAR with Types.CHAR, so sqlAddField emits char for this constant.
     */
    public static final DataType NCHAR = new DataType("CHAR", Types.CHAR, -4000);

    /**
     * Types.LONGVARCHAR sends this type to the text branch of sqlAddField.
     */
    public static final DataType NTEXT = new DataType("TEXT", Types.LONGVARCHAR, 16);

    public static final DataType TINYINT = new DataType("TINYINT", Types.TINYINT, 1);

    /**
     * DATE, TIME and TIMESTAMP all carry Types.TIMESTAMP, so sqlAddField emits datetime for each
     * of them.
     */
    public static final DataType DATE = new DataType("DATE", Types.TIMESTAMP, 8);

    public static final DataType TIME = new DataType("TIME", Types.TIMESTAMP, 8);

    public static final DataType TIMESTAMP = new DataType("TIMESTAMP", Types.TIMESTAMP, 8);

    public static final DataType INTEGER = new DataType("INTEGER", Types.INTEGER, 4);

    public static final DataType VARCHAR = new DataType("VARCHAR", Types.VARCHAR, -4000);

    public static final DataType VARCHAR2 = new DataType("VARCHAR2", Types.VARCHAR, -4000);

    /**
     * DOUBLE and DOUBLE2 are built without a length argument, and both reach the double branch of
     * sqlAddField through Types.DOUBLE.
     */
    public static final DataType DOUBLE = new DataType("DOUBLE", Types.DOUBLE);

    public static final DataType DOUBLE2 = new DataType("DOUBLE PRECISION", Types.DOUBLE);

    public static final DataType CLOB = new DataType("CLOB", Types.CLOB);

    /**
     * Unqualified names such as CHAR, NUMBER, TEXT, IMAGE, INT and DATETIME resolve to constants
     * inherited from the superclass, mixed with the ones declared above. getAllDataTypes hands
     * back this same array instance.
     */
    private static final DataType[] m_allDataTypes = {CHAR, VARCHAR, NUMBER, DATE, TEXT, IMAGE, INT, FLOAT, DATETIME, SMALLINT, TIMESTAMP, INTEGER, NUMERIC, BIGINT, TINYINT,
            DECIMAL, NVARCHAR, CLOB, VARCHAR2, DOUBLE, DOUBLE2};

    /**
     * -9 is the value of java.sql.Types.NVARCHAR, and sqlAddField matches the same value as a
     * literal case.
     */
    private static final int TYPES_NVARCHAR = -9;

    @Override
    public DataType[] getAllDataTypes() {
        return m_allDataTypes;
    }

    public DamengDB() {
        // A fixed database name and driver class are passed up to SQLServerDB.
        super("Dameng", "dm.jdbc.driver.DmDriver");
    }

    public DamengDB(String _sName, String _sDriverClass) {
        // Passes the same fixed name and driver class as the no-argument constructor.
        super("Dameng", "dm.jdbc.driver.DmDriver");
    }

    @Override
    public String sqlGetNextId() {
        return null;
    }

    @Override
    public String sqlQueryTableInfos(String _sOwnerUser) {
        return null;
    }

    @Override
    public String sqlQueryTableInfo(String _sOwnerUser, String _sDBTableName) {
        return null;
    }

    @Override
    protected void registerDBInfo() {
        // The parent's registrations run first, and the entries below follow for these standard
        // java.sql.Types codes: -7 BIT, -5 BIGINT, 5 SMALLINT, -6 TINYINT, 4 INTEGER, 1 CHAR, 12
        // VARCHAR, 6 FLOAT, 8 DOUBLE, 91/92/93 DATE/TIME/TIMESTAMP, -3 VARBINARY, 2 NUMERIC, 2004
        // BLOB and 2005 CLOB.
        super.registerDBInfo();
        registerColumnType(-7, "tinyint");
        registerColumnType(-5, "bigint");
        registerColumnType(5, "smallint");
        registerColumnType(-6, "smallint");
        registerColumnType(4, "int");
        registerColumnType(1, "char(1)");
        registerColumnType(12, "varchar($l)");
        registerColumnType(6, "float");
        registerColumnType(8, "double precision");
        registerColumnType(91, "timestamp");
        registerColumnType(92, "timestamp");
        registerColumnType(93, "timestamp");
        registerColumnType(-3, "varbinary($l)");
        registerColumnType(2, "numeric($p,$s)");
        registerColumnType(2004, "blob");
        registerColumnType(2005, "clob");
    }

    @Override
    public String sqlAddField(String tableName, String fieldName, String fieldType, int maxLength, boolean _bNullable, String defaultValue, int scale) {
        DataType dataType = getDataType(fieldType);
        // An unknown field type yields null instead of SQL text.
        if (dataType == null) {
            return null;
        }
        StringBuffer sql = new StringBuffer(128);
        sql.append("alter table ");
        // Table and field names are upper-cased before they go into the statement.
        sql.append(tableName.toUpperCase());
        sql.append(" add ").append(fieldName.toUpperCase());
        int nMaxLength = maxLength;
        // For float and integer types, the length comes from the DataType, not from the
        // caller's maxLength.
        switch(dataType.getType()) {
            case 6:
                sql.append(" float ");
                nMaxLength = dataType.getMaxLength();
                break;
            // Both the VARCHAR code 12 and the NVARCHAR code -9 produce varchar.
            case 12:
            case -9:
                sql.append(" varchar ");
                break;
            // Types.DATE (91) and Types.TIMESTAMP (93) both produce datetime.
            case 91:
            case 93:
                sql.append(" datetime ");
                break;
            case 4:
                sql.append(" int ");
                nMaxLength = dataType.getMaxLength();
                break;
            case 2:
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
                sql.append(" double ");
                break;
            case Types.BIGINT:
                sql.append(" bigint ");
                break;
            case Types.SMALLINT:
                sql.append(" smallint ");
                break;
        }
        // The length part is appended only for types whose length the user defines. For example,
        // maxLength 10 with scale 2 gives (10,2), while a scale of 0 or less gives just (10).
        if (dataType.isLengthDefinedByUser()) {
            sql.append('(').append(nMaxLength);
            if (scale > 0) {
                sql.append(',').append(scale);
            }
            sql.append(')');
        }
        // A blank default is skipped. For character types, the default is wrapped in single quotes
        // after CMyString.filterForSQL. For other types it is appended unchanged, so 0 gives
        // DEFAULT 0.
        if (defaultValue != null && defaultValue.trim().length() > 0) {
            sql.append(" DEFAULT ");
            if (dataType.isCharData()) {
                sql.append("'");
                sql.append(CMyString.filterForSQL(defaultValue));
                sql.append("'");
            } else {
                sql.append(defaultValue);
            }
        }
        return sql.toString();
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean canWriteTextDirectly() {
        return false;
    }

    /**
     * 读取CLOB字段内容
     */
    @Override
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2, int p_nFieldIndex) throws CMyException {
        try {
            // The column text is read with getString rather than through a Clob object, and
            // p_bJdbcIs2 is not used. An SQLException becomes CMyException code 40.
            return p_rsData.getString(p_nFieldIndex);
        } catch (SQLException e) {
            throw new CMyException(40, "读取大字段内容失败.");
        }
    }

    /**
     * 读取CLOB字段内容
     */
    @Override
    public String getClob(ResultSet p_rsData, boolean p_bJdbcIs2, String p_sFieldName) throws CMyException {
        try {
            // This is the same read as the index-based overload, but by column name.
            return p_rsData.getString(p_sFieldName);
        } catch (SQLException e) {
            throw new CMyException(40, "读取大字段内容失败.");
        }
    }

    /**
     * 向CLOB字段写内容.
     */
    @Override
    public boolean setClob(Connection p_oConn, String p_sTableName, String p_sWhere, String p_sIdFieldName, String p_sClobFieldName, String p_sValue) throws CMyException {
        // Empty names or an empty where clause fail with code 10. A null among these arguments
        // fails with NullPointerException from length() before this check.
        if (p_sClobFieldName.length() < 1 || p_sTableName.length() < 1 || p_sWhere.length() < 1 || p_sIdFieldName.length() < 1) {
            throw new CMyException(10, "参数无效");
        }
        if (p_sValue == null) {
            // 如果传入的值为null,则不对Clob字段操作
            return true;
        }
        // 写入Clob
        StringBuffer sql = new StringBuffer(128);
        // The statement selects the single CLOB column, and the caller's where text is appended as
        // given.
        sql.append("select ").append(p_sClobFieldName);
        sql.append(" from ").append(p_sTableName);
        sql.append(" where ").append(p_sWhere);
        PreparedStatement pstmt = null;
        ResultSet rsData = null;
        try {
            pstmt = p_oConn.prepareStatement(sql.toString());
            rsData = pstmt.executeQuery();
            // Only the first matching row is written. When no row matches, nothing is written and
            // the method still returns true.
            if (rsData.next()) {
                Clob clob = rsData.getClob(1);
                clob.setString(1, p_sValue);
                // setString overwrites from position 1, and truncate drops the old tail. An old
                // value of abcdef with new value xy becomes xycdef, then xy.
                clob.truncate(p_sValue.length());
            }
            return true;
        } catch (SQLException ex) {
            throw new CMyException(40, "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错", ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * 向CLOB字段写内容.
     */
    @Override
    public boolean setClob(Connection p_oConn, String p_sTableName, String p_sWhere, String p_sIdFieldName, String[] p_asFieldsAndValues) throws CMyException {
        int length = p_asFieldsAndValues.length;
        // The array alternates field name and value, so an odd length fails with code 10. An empty
        // array passes this check but then fails with ArrayIndexOutOfBoundsException when index 0
        // is read below.
        if ((length & 1) != 0) {
            throw new CMyException(10, "CLOB字段名和字段值数组参数无效");
        }
        // 写入Clob
        StringBuffer sql = new StringBuffer(128);
        sql.append("select ");
        sql.append(p_asFieldsAndValues[0]);
        // Names sit at even indexes. For {A, x, B, y} the statement begins with select A,B.
        for (int i = 2; i < length; i = i + 2) {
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
            if (rsData.next()) {
                Clob clob = null;
                int colIndex = 1;
                // Values sit at odd indexes, while colIndex counts 1, 2 and onward in select-list
                // order. A null value becomes an empty string, so that CLOB is cleared to length
                // 0.
                for (int i = 1; i < length; i = i + 2) {
                    String value = p_asFieldsAndValues[i];
                    if (value == null) {
                        value = "";
                    }
                    clob = rsData.getClob(colIndex++);
                    clob.setString(1, value);
                    clob.truncate(value.length());
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new CMyException(40, "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错", ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * 向CLOB字段写内容.
     */
    @Override
    public boolean setClob(Connection p_oConn, String p_sTableName, String p_sIdFieldName, int nObjId, String[] p_asFieldsAndValues) throws CMyException {
        int length = p_asFieldsAndValues.length;
        // The array layout and odd-length check are the same as in the where-clause overload.
        if ((length & 1) != 0) {
            throw new CMyException(10, "CLOB字段名和字段值数组参数无效");
        }
        // 写入Clob
        StringBuffer sql = new StringBuffer(128);
        sql.append("select ");
        sql.append(p_asFieldsAndValues[0]);
        for (int i = 2; i < length; i = i + 2) {
            sql.append(',').append(p_asFieldsAndValues[i]);
        }
        sql.append(" from ");
        sql.append(p_sTableName);
        // This overload matches the row on its id field through a placeholder instead of a
        // caller-supplied where clause.
        sql.append(" where ").append(p_sIdFieldName);
        sql.append("=?");
        PreparedStatement pstmt = null;
        ResultSet rsData = null;
        try {
            pstmt = p_oConn.prepareStatement(sql.toString());
            // nObjId is bound to the single placeholder with setInt.
            pstmt.setInt(1, nObjId);
            rsData = pstmt.executeQuery();
            if (rsData.next()) {
                Clob clob = null;
                int colIndex = 1;
                // Each value is written to its column in select-list order, a null value clears
                // its CLOB, and only the first matching row is touched.
                for (int i = 1; i < length; i = i + 2) {
                    String value = p_asFieldsAndValues[i];
                    if (value == null) {
                        value = "";
                    }
                    clob = rsData.getClob(colIndex++);
                    clob.setString(1, value);
                    clob.truncate(value.length());
                }
            }
            return true;
        } catch (SQLException ex) {
            throw new CMyException(40, "写入CLOB字段时出错", ex);
        } catch (Exception ex) {
            throw new CMyException(0, "写入CLOB字段时出错", ex);
        } finally {
            if (rsData != null) {
                try {
                    rsData.close();
                } catch (Exception ex) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    protected String keywordsModifyField() {
        return "MODIFY";
    }

    @Override
    public String sqlRenameField(String _sTableName, String _sOldFieldName, String _sNewFieldName) {
        // For example, the arguments t, a and b give alter table T alter column A rename  to B,
        // with all names upper-cased.
        StringBuffer sql = new StringBuffer(128);
        sql.append("alter table ");
        sql.append(_sTableName.toUpperCase());
        sql.append(" alter column ");
        sql.append(_sOldFieldName.toUpperCase());
        sql.append(" rename  to ");
        sql.append(_sNewFieldName.toUpperCase());
        return sql.toString();
    }

    @Override
    public String sqlRenameTable(String _sOldTableName, String _sNewTableName) {
        // For example, old and new give alter table OLD rename to NEW.
        StringBuffer sql = new StringBuffer(128);
        sql.append("alter table ");
        sql.append(_sOldTableName.toUpperCase());
        sql.append(" rename to ");
        sql.append(_sNewTableName.toUpperCase());
        return sql.toString();
    }
}
