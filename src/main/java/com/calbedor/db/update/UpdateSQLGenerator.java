/*
 * Finds the newest update time in the wcmdbupdate table of a named data source and generates the
 * SQL Server and Oracle update scripts from that time onward. main resolves the data source name
 * to a DBConnectionConfig. getLastUpdateTime opens a plain DriverManager connection from that
 * config, reads one timestamp and closes every JDBC resource. The timestamp is then passed as the
 * single argument of SQLServerUpdateSQL.main, which writes both script files.
 */
package com.calbedor.db.update;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBConnectionMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 根据数据源配置映射表，读取某数据源最后一次更新的时间，并生成从该时间起的更新脚本.
 * <p>
 * <b>本类只支持MS SQLServer和Oracle</b>
 * <p>
 * <b>使用说明：
 * <ul>
 * <li>以命令参数指定数据源名称，如不指定则默认使用LocalSQLServer.
 * <li>执行时，系统将读取wcmdbupdate表中的时间字段.
 * </ul>
 * 
 */
public class UpdateSQLGenerator
{
    /**
     * 根据数据源配置生成对应的脚本.
     * @param args 第一个参数为要操作的数据源名称.
     */
    public static void main(String[] args) throws Exception
    {
        //默认对本地数据源进行操作.
        String dbNameTarget = "LocalSQLServer";
        // The JVM always supplies a non-null array, so only the length needs checking; any
        // arguments after the first are ignored.
        if (args.length > 0)
        {
            dbNameTarget = args[0];
        }
        
        //获取数据源对象.
        DBConnectionConfig dbConfig = DBConnectionMapper.getInstance().getDBConnectionConfigByName(dbNameTarget);
        //读取最后一次更新脚本的时间.
		String lastUpdateTime = getLastUpdateTime(dbConfig);
		System.out.println("lastUpdateTime=" + lastUpdateTime);
        // SQLServerUpdateSQL.main catches its own exceptions, so control reaches the message below
        // whenever getLastUpdateTime returned a value.
        SQLServerUpdateSQL.main(new String[]{lastUpdateTime});
		System.out.println(I18NMessage.get(UpdateSQLGenerator.class,
			"UpdateSQLGenerator.label1", 
			"已成功生成针对数据源 [")
			+ dbNameTarget
			+ I18NMessage.get(UpdateSQLGenerator.class,
			"UpdateSQLGenerator.label2", 
			"] 的更新脚本."));
    }
    /**
     * 读取wcmdbupdate表中最新一条记录的更新时间（取前19个字符）.
     */
    private static String getLastUpdateTime(DBConnectionConfig dbConfig) throws Exception
    {
        // Descending order puts the newest row first, and only that row is read below.
        String sql = "select * from wcmdbupdate order by updtime desc";
        // The connection is opened before the try block, so a failure here propagates as a
        // RuntimeException and there is nothing to close yet.
        Connection conn = getDBConnection(dbConfig.getDBType().getDriverClass(), dbConfig.getConnectionURL(), 
            dbConfig.getConnectionUser(), dbConfig.getConnectionPassword());
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try
        {
            pStmt = conn.prepareStatement(sql);
            rs = pStmt.executeQuery();
            
            if (rs.next())
            {
                String lastUpdTime = rs.getString("updtime");
            	// A row whose updtime is SQL NULL comes back as a Java null.
            	if (lastUpdTime == null)
            	{
            		throw new Exception(I18NMessage.get(UpdateSQLGenerator.class,
						"UpdateSQLGenerator.label3", 
						"wcmdbupdate最后的更新记录竟然没有updtime!!"));
            	}
                // Keeps the "yyyy-MM-dd HH:mm:ss" part that SQLServerUpdateSQL.main parses, e.g.
                // "2006-10-04 11:11:21.0" becomes "2006-10-04 11:11:21"; a value shorter than 19
                // characters throws StringIndexOutOfBoundsException.
                return lastUpdTime.substring(0, 19);
            }
            else
            {
                throw new Exception(I18NMessage.get(UpdateSQLGenerator.class,
        			"UpdateSQLGenerator.label4", 
        			"wcmdbupdate表竟然连一条数据表更新记录都没有!!"));
            }
        }catch(Exception ee)
        {
            ee.printStackTrace(System.err);
            // The exception is logged and then rethrown unchanged, so main still fails and the
            // finally block still runs.
            throw ee;
        }finally
        {
            // Resources close in reverse order of creation, and each helper swallows its own
            // SQLException, so a failed close never skips the ones after it.
            closeResultSet(rs);
            closeStatement(pStmt);
            closeConnection(conn);
        }
    }
    /**
     * 直接从DriverManager中取得一个JDBCDriver连接. 
     */
    private static Connection getDBConnection(String driver, String url, String user, String pwd)
    {
        try
        {
            // Loading the driver class lets it register with DriverManager before getConnection is
            // called.
            Class.forName(driver);
        } catch (Throwable ex)
        {
            System.err.println("load JDBC Driver: [" + driver + "] fail!");
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.toString(), ex);
        }
        Connection conn = null;
        try
        {
            conn = DriverManager.getConnection(url, user, pwd);
        } catch (Throwable ex)
        {
            // The password is masked in the log, while the URL and user are printed.
            System.err.println("DriverManager.getConnection(" + url + ", " 
                + user + ", ******) fail! jdbcDriver=" + driver);
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.toString(), ex);
        }
        return conn;
    }
    
    /**
     * 关闭JDBC结果集.
     * @param rs 代表要被关闭的结果集.
     */
    private static void closeResultSet(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 关闭JDBC Statement
     * @param stmt 代表要被关闭的JDBCStatement
     */
    private static void closeStatement(Statement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 关闭JDBC Connection
     * @param conn 代表要被关闭的JDBC Connection
     */
    private static void closeConnection(Connection conn)
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }
}
