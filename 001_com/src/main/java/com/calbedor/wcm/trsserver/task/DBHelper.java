/*
 * Reads the column names and JDBC types of a table by running "select *" capped at one row and
 * reading the result metadata. Each column becomes a DBFieldInfo pair, in column order. The result
 * set and statement are closed, and the connection is handed back to DBManager, on every path.
 */
package com.calbedor.wcm.trsserver.task;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;

/**
 * 数据库操作类
 */
public class DBHelper
{
    private static Logger logger = Logger.getLogger(DBHelper.class);

    /**
     * 数据库字段信息
     */
    static public class DBFieldInfo
    {
        /**
         * 字段名
         */
        private String m_sName;
        /**
         * 字段类型
         */
        private int m_nType;

        /**
         * 构造函数
         * @param _sName 字段名
         * @param _nType 字段类型
         */
        public DBFieldInfo(String _sName, int _nType)
        {
            m_sName = _sName;
            // Holds a java.sql.Types code as filled in by queryDBFields.
            m_nType = _nType;
        }

        /**
         * 获取字段类型
         * @return 字段类型
         */
        public int getType()
        {
            return m_nType;
        }

        /**
         * 获取字段名
         * @return 字段名
         */
        public String getName()
        {
            return m_sName;
        }
    }

    /**
     * 获取数据库表字段信息
     * @param _sTableName 表名
     * @return 字段信息
     * @throws WCMException 数据库执行错误
     */
    public static DBFieldInfo[] queryDBFields(String _sTableName) throws WCMException
    {
        DBManager dbManager = DBManager.getDBManager();
        // The table name is inserted verbatim. An unknown name makes execution fail, which
        // surfaces as a WCMException.
        String SQL = "select * from " + _sTableName;
        Connection oConn = null;
        PreparedStatement oPreStmt = null;
        ResultSet result = null;
        try 
        {
            //执行SQL语句
            oConn = dbManager.getConnection();
            oPreStmt = oConn.prepareStatement(SQL);
            // Only metadata is needed, so at most one row is fetched; an empty table still yields
            // its columns.
            oPreStmt.setMaxRows(1);
            result = oPreStmt.executeQuery();
            // 遍历结果集的字段元数据
            ResultSetMetaData metaData = result.getMetaData();
            // JDBC columns are 1-based. Example: three columns 1..3 fill array slots 0..2.
            DBFieldInfo[] pDFieldInfos = new DBFieldInfo[metaData.getColumnCount()];
            int nSize = metaData.getColumnCount();
            for (int i = 1; i <= nSize; i++)
            {
                //数组下标
                int nNo = i - 1;

                //类型:(java.sql.Types)
                int nType = metaData.getColumnType(i);
                //名字
                String sName = metaData.getColumnName(i);

                pDFieldInfos[nNo] = new DBFieldInfo(sName, nType);
            }
            return pDFieldInfos;
        } catch(Exception ex)
        {
            // Any failure, including an SQL error, is rethrown wrapped together with its cause.
            throw new WCMException("Fail to query!", ex);
        } finally
        {
            // The result set is closed first, then the statement, then the connection is freed. A
            // close failure is only logged, so it never hides the returned array or the exception.
            if(result != null)
            {
                try
                {
                    result.close();
                } catch(Exception e)
                {
                    logger.error("Failed to close result", e);
                }
            }
            if(oPreStmt != null)
            {
                try
                {
                    oPreStmt.close();
                } catch(Exception ex)
                {
                    logger.error("Failed to close prepared statement", ex);
                }
            }
            // The connection goes back through the manager rather than being closed directly.
            if(oConn != null)
                dbManager.freeConnection(oConn);
        }
    }
}
