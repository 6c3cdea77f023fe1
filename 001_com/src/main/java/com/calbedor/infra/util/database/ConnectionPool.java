/*
 * Builds and starts a connection cache from a DBConnectionConfig, then hands out connections from
 * it and shuts it down. The constructor copies the driver, URL, user and decrypted password into
 * the cache, picks a cache scheme and wait time, clamps pool sizes, sets test options and calls
 * start last, once every setting is in place. Each borrowed connection goes out through
 * getConnection and comes back through free, while close ends the whole cache.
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
*
* 数据库连接池
* 基于com.trs.util.dbcp中的连接池处理机制，隐藏详细的实现细节
*/
public class ConnectionPool {
    private ConnectionCache m_oDataSource;

    public ConnectionPool(DBConnectionConfig config) throws SQLException {
        ConnectionCacheFactory factory = ConnectionCacheFactory.getInstance();
        m_oDataSource = factory.createConnectionCache();
        m_oDataSource.setDriverClassName(config.getDBType().getDriverClass());
        m_oDataSource.setURL(config.getConnectionURL());
        m_oDataSource.setUserName(config.getConnectionUser());
        m_oDataSource.setPassWord(ConnectPasswordEncrypter.deEncrypt(config.getConnectionPassword()));
        m_oDataSource.setTraceAssign(config.isTraceAssign());
        m_oDataSource.setTTLOverUse(config.getTimeToLiveOverUse());
        // An explicit cache scheme string wins over the wait-if-busy flag. Without one, waiting
        // callers get scheme 3 with an unbounded wait of -1, and non-waiting callers get scheme 2
        // with the cache's default max wait.
        if(config.getCacheScheme()!=null){
            m_oDataSource.setCacheScheme(getCacheScheme(config.getCacheScheme()));
            m_oDataSource.setMaxWait(getMaxWaitTime(config.getCacheScheme()));
        }else{
            if(config.isWaitIfBusy()){
                // FIXED_WAIT
                m_oDataSource.setCacheScheme(3);
                m_oDataSource.setMaxWait(-1);
            }else{
                // FIXED_FAIL
                m_oDataSource.setCacheScheme(2);
            }
        }
        int initialConnections = config.getInitConnects();
        int maxConnections = config.getMaxConnects();
        // The initial count may not exceed the maximum: init 10 with max 5 gives a min limit and
        // min spare of 5.
        if (initialConnections > maxConnections) {
            initialConnections = maxConnections;
        }
        m_oDataSource.setMaxLimit(maxConnections);
        m_oDataSource.setMinLimit(initialConnections);
        m_oDataSource.setMaxSpare(maxConnections);
        m_oDataSource.setMinSpare(initialConnections);
        m_oDataSource.setTestSQL(CMyString.showNull(config.getTestSQL()));
        m_oDataSource.setTestOnAssign(config.isTestOnAssign());
        boolean zTestOnIdle = config.isTestOnIdle();
        m_oDataSource.setTestOnIdle(zTestOnIdle);
        // Monitor interval and max idle time are set only when idle testing is on, and both config
        // values are multiplied by 60, so 5 becomes 300.
        if (zTestOnIdle) {
            int iMonitorInterval = config.getMonitorInterval() * 60;
            m_oDataSource.setMonitorInterval(iMonitorInterval);
            int iMaxIdleTime = config.getMaxIdleTime() * 60;
            m_oDataSource.setMaxIdleTime(iMaxIdleTime);
        }

        // Unlike the idle settings, the orphan time is passed on without scaling.
        m_oDataSource.setMaxOrphanTime(config.getMaxOrphanTime());

        m_oDataSource.start();
    }

    // 1: DYNAMIC_GROW, 2: FIXED_FAIL, 3: FIXED_WAIT
    private int getCacheScheme(String sCacheScheme){
        // Matches by prefix, so "FIXED_WAIT:30" gives 3, and an unrecognised name also falls back
        // to 3.
        if(sCacheScheme!=null){
            if(sCacheScheme.startsWith("DYNAMIC_GROW")){
                return 1;
            }else if(sCacheScheme.startsWith("FIXED_FAIL")){
                return 2;
            }else if(sCacheScheme.startsWith("FIXED_WAIT")){
                return 3;
            }
        }
        return 3;
    }

    /**
     * Reads the number after "FIXED_WAIT:" and multiplies it by 1000, so "FIXED_WAIT:30" gives
     * 30000. A missing or unparsable number, or any other scheme, gives -1.
     */
    private int getMaxWaitTime(String sCacheScheme){
        if(sCacheScheme!=null&&sCacheScheme.startsWith("FIXED_WAIT:")){
            try{
                return 1000*Integer.parseInt(sCacheScheme.substring("FIXED_WAIT:".length()));
            }catch(Exception ex){
                return -1;
            }
        }
        return -1;
    }

    /**
     * Errors while closing the cache are swallowed, so this call never throws.
     */
    public void close() {
        try {
            m_oDataSource.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Closes a connection obtained from getConnection. Null is ignored and close errors are
     * swallowed.
     */
    public void free(Connection _conn) {
        if (_conn != null) {
            try {
                _conn.close();
            } catch (Exception _ex) {}
        }
    }

    public Connection getConnection() throws SQLException {
        return m_oDataSource.getConnection();
    }

    @Override
    public String toString() {
        return m_oDataSource.toString();
    }

    public ConnectionCache getConnectionCache() {
        return m_oDataSource;
    }
}
