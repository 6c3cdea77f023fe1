/*
 * Represents one row of the WCMDBUPDATELOG table: a recorded change with its title, memo,
 * submitter, affected table, change type and a separate SQL text for each supported database.
 * Getters and setters read and write named properties through the BaseObj property map, and the
 * SQL texts are stored as CDBText values. getSQL picks the text for a requested database type. For
 * Oracle and SQL Server it also puts a line in front that prints the log's toString summary when
 * the script runs. DB_AUTO_COMMIT supplies the separator that script builders append after each
 * entry.
 */
package com.calbedor.db.update;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;

/**
 * 数据库更新日志对象，封装数据库更新时的SQL语句及提交人信息等。
 * <li>Title: 表达数据库表WCMDBUPDATELOG的每一行</li>
 */
public class DBUpdateLog extends BaseObj{
    /** 更新、修改*/
    public final static int TYPE_UPDATE = 1;
    /** 更新、新增*/
    public final static int TYPE_ADD = 2;
    /** SQL Server数据库类型 */
    public static final int DB_TYPE_SQL = 2;

    /**
     * These type codes select a branch in getSQL and, minus one, index DB_AUTO_COMMIT.
     */
    public static final int DB_TYPE_ORACLE = 1;

    public static final int DB_TYPE_DB2 = 3;

    public static final int DB_TYPE_SYBASE = 4;

    public static final int DB_TYPE_MYSQL = 7;

    /** 各数据库类型的提交语句，下标为数据库类型减1 */
    public final static String DB_AUTO_COMMIT[] = new String[100];

    /**
     * Only the five known codes get an entry and the other slots stay null; MySQL maps to an empty
     * string, so its commit line is blank.
     */
    static
    {
        DB_AUTO_COMMIT[DB_TYPE_SQL - 1] = "GO";
        DB_AUTO_COMMIT[DB_TYPE_ORACLE - 1] = "COMMIT;";
        DB_AUTO_COMMIT[DB_TYPE_DB2 - 1] = "COMMIT;";
        DB_AUTO_COMMIT[DB_TYPE_SYBASE - 1] = "GO";
        DB_AUTO_COMMIT[DB_TYPE_MYSQL - 1] = "";
    }

    // 以下是对象参数，都是静态的
    public final static int OBJ_TYPE = 3001;

    /**
     * Shared with DBUpdateLogs, so the single object and its collection map to the same table and
     * key.
     */
    public final static String DB_TABLE_NAME = "WCMDBUPDATELOG";

    public final static String DB_ID_NAME = "DBUPDATELOGID";

    /** 获取数据表名 */
    public String getDbTableName(){
        return DB_TABLE_NAME;
    }

    /** 获取主键名 */
    public String getIdFieldName(){
        return DB_ID_NAME;
    }

    /** 获取对象类型码 */
    public int getWCMType(){
        return OBJ_TYPE;
    }

    // 以下为属性的Gets，Sets方法

    /** 日志标题 */
    public String getTitle(){
        return getPropertyAsString("LOGTITLE");
    }

    /**
     * Writes LOGTITLE, the property that getTitle reads and that isValid requires before a new log
     * is accepted.
     */
    public boolean setTitile(String _sTitile) throws WCMException{
        return setProperty("LOGTITLE", _sTitile);
    }

    /** 更新备注 */
    public String getMemo(){
        return getPropertyAsString("LOGMEMO");
    }

    public boolean setMemo(String _sMemo) throws WCMException{
        return setProperty("LOGMEMO", _sMemo);
    }

    /** 提交人 */
    public String getSubmitor(){
        return getPropertyAsString("SUBMITOR");
    }

    /**
     * SUBMITOR is also required by isValid in add mode, and it appears in script headers when the
     * author option is on.
     */
    public boolean setSubmitor(String _sSubmitor) throws WCMException{
        return setProperty("SUBMITOR", _sSubmitor);
    }

    /** 更新、修改涉及到的表 */
    public String getTableName(){
        return getPropertyAsString("TABLENAME");
    }

    /** 更新、修改涉及到的表 */
    public boolean setTableName(String _sTableName) throws WCMException{
        return setProperty("TABLENAME", _sTableName);
    }

    /** 更新类型（TYPE_UPDATE或TYPE_ADD） */
    public int getType(){
        // An unset type reads as 0, which getTypeDesc reports as unknown.
        return getPropertyAsInt("LOGTYPE", 0);
    }
    public String getTypeDesc(){
    	// The case labels 1 and 2 are the values of TYPE_UPDATE and TYPE_ADD.
    	switch (getType())
    	{
    	case 1:return  I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label2", "修改");
    	case 2:return I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label1", "新增");
    	default:
    		return I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label3", "未知");
    	}
    		

    }

    /** 更新类型（TYPE_UPDATE或TYPE_ADD） */
    public boolean setType(int _nType) throws WCMException{
        return setProperty("LOGTYPE", _nType);
    }

    /**
     * 获取对应数据库平台的SQL语句
     *
     * @param _nDBType 安装的数据库平台类型
     */
    public String getSQL(int _nDBType) throws WCMException{
        String currSql = null;

        switch (_nDBType)
        {
            case DB_TYPE_ORACLE:
                // 补齐结尾分号，并在执行前输出日志提要
                currSql = getOracleSQL();
                // A semicolon is appended only when the text contains none at all: DROP TABLE X
                // becomes DROP TABLE X;, while text that already holds a semicolon anywhere is
                // left unchanged.
                if (currSql != null && currSql.indexOf(";") < 0)
                {
                    currSql += ";";
                }
                // A missing Oracle text becomes empty, so the entry still prints its summary line.
                currSql = CMyString.showNull(currSql, "");
                // The summary passes through filterForSQL before it is placed inside quotes; its
                // output shows only when server output is on, which DBUpdateLogMgr turns on for
                // Oracle scripts.
                currSql = "exec dbms_output.put_line('"
                        + CMyString.filterForSQL(toString()) + "');\n"
                        + currSql;
                break;
            // The print line is followed by GO, so the summary runs as its own batch ahead of the
            // stored SQL Server text.
            case DB_TYPE_SQL:
                currSql = "print '" + CMyString.filterForSQL(toString())
                        + "'\n GO \n";
                currSql += getSQLServerSQL();
                break;
            case DB_TYPE_DB2:
                // The DB2, Sybase and MySQL texts are returned as stored, with no prefix, and are
                // null when the property is absent.
                currSql = getDB2SQL();
                break;
            case DB_TYPE_SYBASE:
                currSql = getSysbaseSQL();
                break;
            case DB_TYPE_MYSQL:
                currSql = getMysqlSQL();
                break;
            default:
                // Any code outside the five handled ones is rejected with error code 10.
                throw new WCMException(
                        10,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label4",
                                "不支持传入的数据库类型！"));
        }
        return currSql;
    }

    public String getSQLServerSQL() {
        // The property holds a CDBText wrapper; null means the property is absent.
        CDBText txtValue = (CDBText) getProperty("SQLSERVER");
        if (txtValue == null)
        {
            return null;
        }
        return txtValue.getText();
    }

    public boolean setSQLServerSQL(String _sSQLServerSQL) throws WCMException {
        // The text is wrapped in a CDBText tagged with the connected database's type code, not
        // with the platform this column is for.
        return setProperty("SQLSERVER", new CDBText(getDBManager()
                .getDBTypeAsInt(), _sSQLServerSQL));
    }

    public String getOracleSQL(){
        CDBText txtValue = (CDBText) getProperty("ORACLESQL");
        if (txtValue == null)
        {
            return null;
        }
        return txtValue.getText();
    }

    public boolean setOracleSQL(String _sOracleSQL) throws WCMException{
        return setProperty("ORACLESQL", new CDBText(getDBManager()
                .getDBTypeAsInt(), _sOracleSQL));
    }

    public String getDB2SQL(){
        CDBText txtValue = (CDBText) DBUpdateLog.this.getProperty("DB2SQL");
        if (txtValue == null)
        {
            return null;
        }
        return txtValue.getText();
    }

    public boolean setDB2SQL(String _sDB2SQL) throws WCMException{
        return setProperty("DB2SQL", new CDBText(getDBManager()
                .getDBTypeAsInt(), _sDB2SQL));
    }

    public String getSysbaseSQL(){
        // The property name is spelled SYSBASESQL, the same as in the setter below.
        CDBText txtValue = (CDBText) DBUpdateLog.this
                .getProperty("SYSBASESQL");
        if (txtValue == null)
        {
            return null;
        }
        return txtValue.getText();
    }

    public boolean setSysbaseSQL(String _sSysbaseSQL) throws WCMException{
        return setProperty("SYSBASESQL", new CDBText(getDBManager()
                .getDBTypeAsInt(), _sSysbaseSQL));
    }

    public String getMysqlSQL(){
        CDBText txtValue = (CDBText) DBUpdateLog.this.getProperty("MYSQL");
        if (txtValue == null)
        {
            return null;
        }
        return txtValue.getText();
    }

    public boolean setMysqlSQL(String _sMysqlSQL) throws WCMException{
        return setProperty("MYSQL", new CDBText(getDBManager()
                .getDBTypeAsInt(), _sMysqlSQL));
    }

    public boolean isValid() throws WCMException{
        // Checks run only in add mode; otherwise the object is accepted. Each required property is
        // tested in turn and the first missing one throws error 1106, so the memo and the Oracle,
        // DB2, Sybase and MySQL texts are optional.
        if (this.isAddMode())
        {
            if (getProperty("LOGTITLE") == null)
                throw new WCMException(
                        1106,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label5",
                                "属性Titile没有设置(DBUpdateLog.isValid)"));
            if (getProperty("SUBMITOR") == null)
                throw new WCMException(
                        1106,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label6",
                                "属性Submitor没有设置(DBUpdateLog.isValid)"));
            if (getProperty("TABLENAME") == null)
                throw new WCMException(
                        1106,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label7",
                                "属性TableName没有设置(DBUpdateLog.isValid)"));
            if (getProperty("LOGTYPE") == null)
                throw new WCMException(
                        1106,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label8",
                                "属性Type没有设置(DBUpdateLog.isValid)"));
            if (getProperty("SQLSERVER") == null)
                throw new WCMException(
                        1106,
                        I18NMessage.get(DBUpdateLog.class, "DBUpdateLog.label9",
                                "属性SQLServerSQL没有设置(DBUpdateLog.isValid)"));
        }
        return true;
    }

    /**
     * 获得一个DBUpdate类对象
     */
    public final static DBUpdateLog findById(int _nId) throws WCMException{
        // Ids of zero or below return null without a lookup.
        if (_nId <= 0)
            return null;
        return (DBUpdateLog) BaseObj.findById(DBUpdateLog.class, _nId);
    }

    public final static DBUpdateLog createNewInstance() throws WCMException{
        return (DBUpdateLog) BaseObj.createNewInstance(DBUpdateLog.class);
    }

    public final static DBUpdateLog findByKey(Object _oKey)
            throws WCMException{
        return (DBUpdateLog) BaseObj.findByKey(DBUpdateLog.class, _oKey);
    }

    /**
     * 显示日志提要
     */
    public String toString(){
        // Example: id 12 with title Add index gives DBUpdate-12 Add index; getSQL embeds this
        // summary in the Oracle and SQL Server output.
        return "DBUpdate-" + getId() + " " + getTitle();
    }
}
