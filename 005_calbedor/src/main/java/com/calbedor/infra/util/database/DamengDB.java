/*
 * Adapts the SQL Server dialect for the Dameng database by extending SQLServerDB with a fixed name
 * and driver class. It redefines the N-prefixed character types as plain VARCHAR, CHAR and TEXT,
 * adds a varchar column mapping, and builds its own ALTER TABLE statement for new columns.
 */
package com.calbedor.infra.util.database;

import java.sql.Types;

import com.calbedor.infra.util.CMyString;

/**
* 达梦数据库: 语法同sqlserver类似
**/
public class DamengDB extends SQLServerDB {
    /**
     * Maps the N-prefixed string type onto the plain VARCHAR name and type code.
     */
    public static final DataType NVARCHAR = new DataType("VARCHAR",
            Types.VARCHAR, -4000);

    public static final DataType NCHAR = new DataType("CHAR",
            Types.CHAR, -4000);

    public static final DataType NTEXT = new DataType("TEXT", Types.LONGVARCHAR,
            16);

    /**
     * Same value as java.sql.Types.NVARCHAR, so the switch in sqlAddField treats national varchar
     * types like VARCHAR.
     */
    private static final int TYPES_NVARCHAR = -9;

    public DamengDB() {
        super("Dameng", "dm.jdbc.driver.DmDriver");
    }

    public DamengDB(String driverType, String driverName) {
        super("Dameng", "dm.jdbc.driver.DmDriver");
    }

    @Override
    public String sqlGetNextId() {
        return null;
    }


    @Override
    public String sqlQueryTableInfos(String tableName) {
        return null;
    }

    @Override
    public String sqlQueryTableInfo(String tableName, String columnName) {
        return null;
    }

    @Override
    protected void registerDBInfo() {
        // The parent's registrations run first, and the varchar mapping is registered after them.
        super.registerDBInfo();
        registerColumnType(Types.VARCHAR, "varchar($l)");
    }

    @Override
    public String sqlAddField(String tableName, String columnName, String dataType,int typeLength, boolean notnull, String defaultValue, int decimalDigit) {
        // A type name that getDataType cannot resolve yields null rather than a statement.
        DataType dt = getDataType(dataType);
        if (dt == null)
            return null;

        StringBuffer alterSql = new StringBuffer(128);
        alterSql.append("alter table ");
        alterSql.append(tableName.toUpperCase());
        alterSql.append(" add ").append(columnName.toUpperCase());
        // Float, numeric and integer types take their length from the data type's maximum, while
        // other types keep typeLength; a type code outside the switch adds no type name.
        int ftlenth = typeLength;
        switch (dt.getType()) {
            case Types.FLOAT:
                alterSql.append(" float ");
                ftlenth = dt.getMaxLength();
                break;
            case Types.VARCHAR:
            case TYPES_NVARCHAR:
                alterSql.append(" varchar ");
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                alterSql.append(" datetime ");
                break;
            case Types.NUMERIC:
            case Types.INTEGER:
                alterSql.append(" int ");
                ftlenth = dt.getMaxLength();
                break;
        }

        // Length appears only when the data type reports a user-defined length. For example, a
        // VARCHAR column with typeLength 50 gives "varchar (50)", and a decimalDigit of 2 would
        // make it "(50,2)".
        if (dt.isLengthDefinedByUser()) {
            alterSql.append('(').append(ftlenth);
            if (decimalDigit > 0)
                alterSql.append(',').append(decimalDigit);
            alterSql.append(')');
        }

        if (defaultValue != null) {
            alterSql.append(" DEFAULT ");
            // Character defaults are quoted and passed through CMyString.filterForSQL; other
            // defaults are appended unquoted.
            if (dt.isCharData()) {
                alterSql.append("'");
                alterSql.append(CMyString.filterForSQL(defaultValue));
                alterSql.append("'");
            }
            else
                alterSql.append(defaultValue);
        }
        return alterSql.toString();
    }
}
