/*
 * Reorganizes a DB2 table through the ADMIN_CMD stored procedure to reclaim space left by deleted
 * rows. It borrows a connection from DBManager, runs one call, and always returns the connection.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 说明：由于程序可能会向表中插入大量数据，而随后又删除这些数据。
 * 这就可能保存旧数据和已删除数据占用的空间大小。<br>
 * 提供整理空间工具。在必要的时候（已删除的数据很多），
 * 对表空间进行整理可以降低磁盘使用量，提高访问速度。<BR>
 */
public class DB2ReorgUtil
{
    private static final int NO_SUCH_TABLE = -2211;

    public static void reorgTable(String table) throws WCMException
        {
        DBManager dbMgr = DBManager.getDBManager();
        Connection conn = null;
                CallableStatement pstmt = null;
        String sql = "call admin_cmd(?)";
        try
        {
            conn = dbMgr.getConnection();
                        pstmt = conn.prepareCall(sql);
            // The table name is concatenated into the command text, which goes to ADMIN_CMD as a
            // single string parameter.
            pstmt.setString(1,"reorg table "+ table);
            pstmt.execute();

        }
        catch (SQLException e)
        {
            // Error code -2211 is reported as a missing table; any other SQL error is wrapped with
            // its cause.
            if(NO_SUCH_TABLE == e.getErrorCode())
            {
                throw new WCMException("表["+table+"]不存在!");
            }
            throw  new WCMException("reorg failed.",e);
        }
        finally
        {
            // Close failures are swallowed so they cannot mask an exception already being thrown;
            // the statement is closed before the connection is freed.
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch(Exception e1)
                {
                }
            }
            if(conn != null)
            {
                try
                {
                    dbMgr.freeConnection(conn);
                }
                catch(Exception e2)
                {
                }
            }
        }
    }
}
