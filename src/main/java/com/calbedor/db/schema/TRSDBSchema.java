/*
 * Exports the rows of every table known to the database manager as a script of INSERT statements,
 * written to a file. createDBDataInsertSQL prepares the target directory and a GBK writer. It then
 * walks the table names and passes each TableInfo, with that shared writer, to
 * createTableDataInsertSQL. That method selects all rows over a pooled connection and writes one
 * statement per row, built by createSQLFromRs. The database type given to the constructor decides
 * how date values are rendered, through the DBType it resolves, and whether statements end with a
 * semicolon.
 */
package com.calbedor.db.schema;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.DBTypes;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.infra.util.database.TableInfos;
import com.calbedor.infra.util.store.FileService;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * 数据库数据导出工具类
 * <p>
 * 类TRSDBSchema.java的实现描述：将数据库各表中的数据导出为INSERT语句脚本
 *
 */
public class TRSDBSchema{

    /**
     * Shared by all instances; records a failure of the whole export before it is rethrown.
     */
    private static Logger logger = Logger.getLogger(TRSDBSchema.class);
    /**
     * Source of table metadata and of the connection borrowed for each table; fetched once in the
     * constructor.
     */
    private DBManager m_oDBMgr = null;
    /**
     * Type code of the database the script is meant for, supplied by the caller separately from
     * the manager's own database; checked when each statement is terminated.
     */
    private int m_nDBType = 0;
    /**
     * Resolved from the type code; turns date and time values into literals for that database.
     */
    private DBType m_oDBType = null;

    /**
     * 构造函数
     *
     * @param _nDBType 生成脚本所针对的数据库类型
     */
    public TRSDBSchema(int _nDBType){
        m_oDBMgr = DBManager.getDBManager();
        m_nDBType = _nDBType;
        m_oDBType = DBTypes.getDBType(m_nDBType);
    }

    /**
     * 创建反映数据库初始化数据的INSERT INTO语句
     *
     * @param _sFileName 输出的文件名(包括路径)
     * @return 始终返回null
     * @throws Exception
     */
    public String createDBDataInsertSQL(String _sFileName) throws Exception{
        // 确保输出脚本所在的目录存在
        String sPath = CMyFile.extractFilePath(_sFileName);
        // Only a missing directory is created; an existing one is reused.
        if (!CMyFile.pathExists(sPath))
        {
            CMyFile.makeDir(sPath, true);
        }
        OutputStream fos = new FileService(_sFileName).getOutputStream();
        // GBK encoding fixes the byte form of any non-ASCII text in the exported values, so the
        // script must be read back as GBK.
        Writer outWriter = new OutputStreamWriter(fos,"GBK");
        try
        {
            // 遍历所有表信息，将每张表的数据写成INSERT语句
            TableInfos oTableInfos = m_oDBMgr.getTableInfos();
            // Wraps the table-name collection so it can be walked as an Enumeration; tables are
            // written in the order that collection yields them.
            Enumeration enTableNames = java.util.Collections.enumeration(oTableInfos.getTableNames());
            while (enTableNames.hasMoreElements())
            {
                String sTableName = (String) enTableNames.nextElement();
                TableInfo tableInfo = oTableInfos.getTableInfo(sTableName);
                // A name with no table info is skipped rather than failing the export.
                if (tableInfo == null)
                {
                    continue;
                }
                // 将该表数据的INSERT语句写入文件
                createTableDataInsertSQL(tableInfo, outWriter);
            }
        }
        catch (Exception e)
        {
            // The failure is logged with its stack trace and then rethrown unchanged, so the
            // caller still gets the original exception after finally has closed the file.
            logger.error(I18NMessage.get(TRSDBSchema.class,
                    "TRSDBSchema.label1", "产生数据维护脚本出现异常！"), e);
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (outWriter != null)
                {
                    // Buffered text is flushed before closing; errors while closing are swallowed
                    // so they cannot replace an exception already being thrown.
                    outWriter.flush();
                    outWriter.close();
                }
                if (fos != null)
                    fos.close();
            }
            catch (Exception e1)
            {
            }
        }
        // Callers receive null on success; the result lives only in the file.
        return null;
    }

    /**
     * 从表中获取相应数据并转化成sql语句
     *
     * @param _tableInfo
     * @param _writer
     *            语句输出目标
     * @return
     * @throws WCMException
     */
    private String createTableDataInsertSQL(TableInfo _tableInfo, Writer _writer)
            throws WCMException{
        Connection oConn = null;
        Statement oStmt = null;
        ResultSet rsData = null;
        ResultSetMetaData rsmdData = null;
        // Selects every column of every row with no ordering, so rows appear in the order the
        // database returns them.
        String strSQL = "select * from " + _tableInfo.getTableName();
        try
        {
            oConn = m_oDBMgr.getConnection();
            oStmt = oConn.createStatement();
            rsData = oStmt.executeQuery(strSQL);
            while (rsData.next())
            {
                // Metadata is fetched once, on the first row, and reused for every later row of
                // the same result set; an empty table writes nothing.
                if (rsmdData == null)
                {
                    rsmdData = rsData.getMetaData();
                }
                // Each row becomes one line written straight to the shared writer, so the table's
                // script text is not accumulated in memory.
                _writer.write(createSQLFromRs(_tableInfo.getTableName(), rsData,
                        rsmdData));
            }
        }
        catch (SQLException ex)
        {
            // SQL failures are reported with code 40 and other failures with code 0; both carry
            // the query text, which identifies the table.
            throw new WCMException(
                    40,
                    I18NMessage.get(TRSDBSchema.class, "TRSDBSchema.label2",
                            "获取数据时失败（") + this.getClass().getName()
                            + ".createTableDataInsertSQL)：SQL=" + strSQL, ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(
                    0,
                    I18NMessage.get(TRSDBSchema.class, "TRSDBSchema.label2",
                            "获取数据时失败（") + this.getClass().getName()
                            + ".refresh)：createTableDataInsertSQL=" + strSQL, ex);
        }
        finally
        {
            try
            {
                // The result set and statement are closed before the connection goes back to the
                // manager; a close failure is ignored so the connection is still freed.
                if (rsData != null)
                    rsData.close();
                if (oStmt != null)
                    oStmt.close();
            }
            catch (Exception e1)
            {
            }
            if (oConn != null)
                m_oDBMgr.freeConnection(oConn);
        }
        return null;
    }

    /**
     * 从结果集中转成SQL语句。
     *
     * @param _sTableName
     * @param _rsData
     *            结果集
     * @param _rsmdData
     *            结果集元数据，可为空
     */
    private String createSQLFromRs(String _sTableName, ResultSet _rsData,
                                   ResultSetMetaData _rsmdData) throws WCMException{
        String sFieldNames = null;
        String sFieldValues = null;
        try
        {
            if (_rsData == null)
                return null;
            String sFieldName;
            String sTemp;
            String objValue;
            // Falls back to the result set's own metadata when the caller passes none.
            ResultSetMetaData rsmdData = (_rsmdData != null) ? _rsmdData
                    : _rsData.getMetaData();
            int nColCount = rsmdData.getColumnCount();
            for (int i = 1; i <= nColCount; i++)
            {
                // Column labels are upper-cased and used as the column names of the INSERT.
                sFieldName = rsmdData.getColumnLabel(i).toUpperCase();
                objValue = null;
                // Each branch either sets the literal text for the column or uses continue to
                // leave a SQL NULL column out of both the name list and the value list.
                switch (rsmdData.getColumnType(i))
                {
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.SMALLINT:
                    case Types.DOUBLE:
                        // Numbers are copied in the driver's string form without quotes.
                        objValue = _rsData.getString(i);
                        if (_rsData.wasNull())
                            continue;
                        break;
                    case Types.CHAR:
                    case Types.VARCHAR:
                        sTemp = _rsData.getString(i);
                        if (_rsData.wasNull() || sTemp == null)
                            continue;
                        // Text is quoted after embedded quotes are doubled, e.g. it's becomes
                        // 'it''s'.
                        objValue = "'" + filterForSQLValue(sTemp) + "'";
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                    case Types.TIME:
                        Timestamp date = _rsData.getTimestamp(i);
                        if (_rsData.wasNull() || date == null)
                            continue;
                        // The timestamp is formatted to whole seconds and passed with a matching
                        // format mask, so the DBType can wrap it in that database's date literal;
                        // fractional seconds are dropped.
                        objValue = m_oDBType.sqlDateTime(new CMyDateTime(date
                                .getTime()).toString("yyyy-MM-dd HH:mm:ss"),
                                "YYYY-MM-DD HH24:MI:SS");
                        break;
                    case Types.CLOB:
                    case Types.LONGVARCHAR:
                        // Large text columns are always written as the empty_clob() placeholder,
                        // whatever they contain, and null values are not skipped here.
                        objValue = "empty_clob()";
                        break;
                    default:
                        // Any other column type is read with getString and quoted like text.
                        sTemp = _rsData.getString(i);
                        if (_rsData.wasNull() || sTemp == null)
                            continue;
                        objValue = "'" + filterForSQLValue(sTemp) + "'";
                        break;
                }
                // The first included column starts both lists and later ones are appended after
                // commas, which keeps names and values in the same order.
                if (sFieldNames == null)
                {
                    sFieldNames = sFieldName;
                    sFieldValues = objValue;
                }
                else
                {
                    sFieldNames += "," + sFieldName;
                    sFieldValues += "," + objValue;
                }
            }
        }
        catch (SQLException ex)
        {
            throw new WCMException(
                    40,
                    I18NMessage.get(TRSDBSchema.class, "TRSDBSchema.label3",
                            "从数据库中读取对象信息时出错（")
                            + this.getClass().getName() + ".createSQLFromRs).",
                    ex);
        }
        catch (Exception ex)
        {
            throw new WCMException(
                    0,
                    I18NMessage.get(TRSDBSchema.class, "TRSDBSchema.label3",
                            "从数据库中读取对象信息时出错（")
                            + this.getClass().getName() + ".createSQLFromRs).",
                    ex);
        }
        // A row whose columns were all SQL NULL yields no statement.
        if (sFieldNames == null)
            return null;
        // Example: columns ID INTEGER 5, NAME VARCHAR it's and NOTE null give insert into T
        // (ID,NAME) values(5,'it''s'); followed by a newline, with the semicolon left out for type
        // 2.
        String sInsertSQL = "insert into " + _sTableName + " (" + sFieldNames
                + ") values(" + sFieldValues + ")";
        // SQL Server（类型2）的脚本语句不以分号结尾
        if (m_nDBType != 2)
        {
            sInsertSQL += ';';
        }
        sInsertSQL += '\n';
        return sInsertSQL;
    }

    /**
     * 对单个SQL属性值进行过滤。 把一个属性值中的单引号替换成两个单引号
     */
    private String filterForSQLValue(String _sValue){
        // replaceAll treats its first argument as a regular expression, but a lone quote has no
        // special meaning there, so every quote is doubled.
        String sValue = _sValue.replaceAll("'", "''");

        return sValue;
    }
}
