/*
 * Builds a connection pool from a DBConnectionConfig. The constructor copies the driver, URL,
 * user, decrypted password, sizing, test and idle settings onto a ConnectionCache from
 * ConnectionCacheFactory, then starts it. The other methods delegate to that cache or act on the
 * connection handed in.
 */
package com.calbedor.infra.util.database;

import com.calbedor.infra.persistent.db.ConnectPasswordEncrypter;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.util.CMyString;
import com.calbedor.util.dbcp.ConnectionCache;
import com.calbedor.util.dbcp.ConnectionCacheFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 类功能描述：接口类中使用连接池的实现类ConnectionPool，
 *   通过 ConnectionCacheFactory 创建 ConnectionCache，对接口程序来说是透明的。 
 */
public class ConnectionPool{
	
    // 连接池管理对象
    private ConnectionCache m_oDataSource 
    = ConnectionCacheFactory.getInstance().createConnectionCache();


    //构造函数, 设置连接池管理对象

    public ConnectionPool(DBConnectionConfig cfg) throws SQLException{
        super();
        
        // 设置连接池管理对象的参数
        m_oDataSource.setDriverClassName(cfg.getDBType().getDriverClass());
        m_oDataSource.setURL(cfg.getConnectionURL());
        m_oDataSource.setUserName(cfg.getConnectionUser());
        m_oDataSource.setPassWord(ConnectPasswordEncrypter.deEncrypt(cfg.getConnectionPassword()));
        m_oDataSource.setTraceAssign(cfg.isTraceAssign());
        m_oDataSource.setTTLOverUse(cfg.getTimeToLiveOverUse());


        // 设置连接池参数
        if (cfg.getCacheScheme() != null) {
			// A scheme string takes precedence over the waitIfBusy flag. getCacheScheme maps its
			// prefix to 1, 2 or 3, and getMaxWaitTime supplies the wait.
			m_oDataSource.setCacheScheme(getCacheScheme(cfg.getCacheScheme()));
			m_oDataSource.setMaxWait(getMaxWaitTime(cfg.getCacheScheme()));
        } else {
	        // Without a scheme string, waiting maps to scheme 3 with no wait limit (-1), and not
	        // waiting maps to scheme 2, where no max wait is set.
	        if (cfg.isWaitIfBusy()) {
				// 一有连接释放，就可以使用
				m_oDataSource.setCacheScheme(3);
				m_oDataSource.setMaxWait(-1);
			} else {
				// 达到最大值，立即失败
				m_oDataSource.setCacheScheme(2);
	        }
        }
        int minCon = cfg.getInitConnects(), maxCon = cfg.getMaxConnects();
        // The initial count is capped at the maximum, so 10 initial with 5 max becomes 5. The
        // spare limits reuse the same two numbers.
        if (minCon > maxCon)
            minCon = maxCon;
        m_oDataSource.setMaxLimit(maxCon);
        m_oDataSource.setMinLimit(minCon);
        m_oDataSource.setMaxSpare(maxCon);
        m_oDataSource.setMinSpare(minCon);
          //   设置数据库测试用SQL语句
		m_oDataSource.setTestSQL( CMyString.showNull(cfg.getTestSQL()) );
          //   设置是否在作为连接返回用户以前采用测试 SQL 语句测试连接
		m_oDataSource.setTestOnAssign(cfg.isTestOnAssign());
          //   设置是否周期性检测连接池中的连接
		boolean testOnIdle = cfg.isTestOnIdle();
		m_oDataSource.setTestOnIdle(testOnIdle);
		// Monitor interval and idle time are configured in minutes and multiplied by 60 here, so 5
		// becomes 300. Neither is set when idle testing is off.
		if (testOnIdle) {
			// 设置监测的周期（单位 s）
			int monitorInterval = cfg.getMonitorInterval() * 60;
			m_oDataSource.setMonitorInterval(monitorInterval);
			int idleMinutes = cfg.getMaxIdleTime() * 60;
			m_oDataSource.setMaxIdleTime(idleMinutes);
		}
		m_oDataSource.setMaxOrphanTime( cfg.getMaxOrphanTime() );
		m_oDataSource.start();
		
    }
    
    	private int getCacheScheme(String schemeValue) {
		if ( schemeValue != null  ) {
			if (schemeValue.startsWith("DYNAMIC_GROW")) {
				return 1;
			} else if (schemeValue.startsWith("FIXED_FAIL")) {
				return 2;
			} else if (schemeValue.startsWith("FIXED_WAIT")) {
				return 3;
			}
		}
		// A null or unrecognised scheme string falls back to 3, the same as FIXED_WAIT. Because
		// matching is by prefix, "FIXED_WAIT:30" also maps to 3.
		return 3;
	}

	// 从 "FIXED_WAIT:<秒数>" 中取得最长等待时间（毫秒），无法解析时返回 -1
	private int getMaxWaitTime(String cacheScheme) {
		if (cacheScheme != null && cacheScheme.startsWith("FIXED_WAIT:")) {
			try {
				// "FIXED_WAIT:30" gives 30 * 1000 = 30000 ms. FIXED_WAIT without the colon, or any
				// other scheme, gives -1.
				return Integer.parseInt(cacheScheme
						.substring("FIXED_WAIT:".length())) * 1000;
			} catch (Exception error) {
				;
			}
		}

		return -1;
	}

    public void close()
    {
        try {
            m_oDataSource.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignores null and swallows any error from close, so callers can use it unconditionally in
     * finally blocks.
     */
    public void free(Connection connection){
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    public Connection getConnection() throws SQLException
    {
        return m_oDataSource.getConnection();
    }
    
    @Override
    public String toString(){
        return m_oDataSource.toString();
    }
    
    /**
     * 获取连接池管理对象
     */
    public ConnectionCache getConnectionCache(){
        return m_oDataSource;
    }
}
