/*
 * Holds the settings for one named database connection, as read through the IConfigElement
 * interface: the name of a DBType class, the URL, user and password, pool sizes, and the values
 * for testing, idle limits and monitoring of connections. Almost every member is a plain getter or
 * setter. The one exception is getDBType, which on its first call builds an instance of the class
 * named by getClassName and caches it. DBConnectionMapper stores each of these objects under its
 * getName value.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;
import com.calbedor.infra.util.database.DBType;

public class DBConnectionConfig
    implements IConfigElement
{
    /**
     * Key under which DBConnectionMapper stores this config; the configured default connection
     * name has to equal one of these keys.
     */
    private String m_sName;

    /**
     * Fully qualified name of a DBType implementation that getDBType instantiates by reflection,
     * so it needs an accessible no-argument constructor.
     */
    private String m_sClassName;

    private String m_sConnectionURL;

    private String m_sConnectionUser;

    private String m_sConnectionPassword;
    
    private String m_sCacheScheme;

    private int m_nInitConnects;

    private int m_nMaxConnects;
    
    //超过该时限后被连接池回收,默认为-1
    private int m_iTimeToLiveOverUse = -1;

    private boolean m_bWaitIfBusy;

    private boolean m_bDowithClob;
    
    private boolean m_zTraceAssign;
    
    //用于测试的SQL语句
    private String  m_sTestSQL;
    
    //是否在分配连接的时候进行连接测试
    private boolean m_zTestOnAssign;
    
    //是否在回收连接的时候进行连接测试
    private boolean m_zTestOnIdle;
    
    //连接最大的空闲时间
    private int m_iMaxIdleTime;
    
    //连接监控线程在被唤醒前等待的秒数。
    private int m_iMonitorInterval;
    
    //在监控线程唤醒后，发现超过MaxIdleSeconds规定时间的连接处于空闲状态，
    //但是，被应用程序忽略而没有被放回连接池的连接承诺在多少秒之内就放回连接池中
    private int m_iMaxOrphanTime;

    /**
     * Cache for getDBType; stays null until the first successful call and is never reset
     * afterwards.
     */
    private DBType m_oDbType = null;

    /*
	 * (non Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(String)
	 */
    public void setName(String _sName)
    {
        m_sName = _sName;
    }

    /*
	 * (non Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
    public String getName()
    {
        return m_sName;
    }

    public boolean isWaitIfBusy()
    {
        return m_bWaitIfBusy;
    }

    public void setWaitIfBusy(boolean waitIfBusy)
    {
        this.m_bWaitIfBusy = waitIfBusy;
    }

    public int getInitConnects()
    {
        return m_nInitConnects;
    }

    public void setInitConnects(int initConnects)
    {
        this.m_nInitConnects = initConnects;
    }

    public int getMaxConnects()
    {
        return m_nMaxConnects;
    }

    public void setMaxConnects(int maxConnects)
    {
        this.m_nMaxConnects = maxConnects;
    }

    public String getClassName()
    {
        return m_sClassName;
    }

    public void setClassName(String className)
    {
        this.m_sClassName = className;
    }

    public String getConnectionPassword()
    {
        return m_sConnectionPassword;
    }

    public void setConnectionPassword(String connectionPassword)
    {
        this.m_sConnectionPassword = connectionPassword;
    }

    public String getConnectionURL()
    {
        return m_sConnectionURL;
    }

    public void setConnectionURL(String connectionURL)
    {
        this.m_sConnectionURL = connectionURL;
    }

    public String getConnectionUser()
    {
        return m_sConnectionUser;
    }

    public void setConnectionUser(String connectionUser)
    {
        this.m_sConnectionUser = connectionUser;
    }

    public boolean isDowithClob()
    {
        return m_bDowithClob;
    }

    public void setDowithClob(boolean dowithClob)
    {
        this.m_bDowithClob = dowithClob;
    }

    public DBType getDBType()
    {
        try
        {
            // Only the first call resolves and builds the class; later calls return the cached
            // instance, so changing the class name after that has no effect on the result.
            if (m_oDbType == null)
            {
                Class clazz = Class.forName(getClassName());
                synchronized (clazz)
                {
                    // Class.newInstance is used, so the class must be public with a public
                    // no-argument constructor. The cast fails if the class does not implement
                    // DBType.
                    m_oDbType = (DBType) clazz.newInstance();
                }

            }
            return m_oDbType;
        } catch (Exception ex)
        {
            // Any failure here becomes a RuntimeException naming the class and carrying the
            // original cause: a null or unknown class name, a failed construction, or a class that
            // is not a DBType. Its message comes from I18NMessage, with the Chinese text as the
            // default.
            throw new RuntimeException(I18NMessage.get(DBConnectionConfig.class,"DBConnectionConfig.label1","无法将[") + getClassName()
                    + I18NMessage.get(DBConnectionConfig.class,"DBConnectionConfig.label2","]构造成相应数据类型的实例"), ex);
        }
    }

    public boolean isTraceAssign()
    {
        return m_zTraceAssign;
    }

    public void setTraceAssign(boolean traceAssign)
    {
        m_zTraceAssign = traceAssign;
    }

    /**
     * 超过该时限后被连接池回收
     * @return
     */
    public int getTimeToLiveOverUse()
    {
        return m_iTimeToLiveOverUse;
    }

    public void setTimeToLiveOverUse(int timeToLiveOverUse)
    {
        m_iTimeToLiveOverUse = timeToLiveOverUse;
    }

    /**
     * 此属性将决定连接池使用私有还是共享同一连接池<br>
     * @return
     */
    public String getCacheScheme()
    {
        return m_sCacheScheme;
    }

    public void setCacheScheme(String cacheScheme)
    {
        m_sCacheScheme = cacheScheme;
    }

    /**
     * 连接测试sql语句
     * @return
     */
    public String getTestSQL()
    {
        return m_sTestSQL;
    }

    public void setTestSQL(String testSQL)
    {
        m_sTestSQL = testSQL;
    }

    public boolean isTestOnAssign()
    {
        return m_zTestOnAssign;
    }

    public void setTestOnAssign(boolean testOnAssign)
    {
        m_zTestOnAssign = testOnAssign;
    }

    /**
     * 连接最大的空闲时间
     * @return
     */
    public int getMaxIdleTime()
    {
        return m_iMaxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime)
    {
        m_iMaxIdleTime = maxIdleTime;
    }

    /**
     * 连接监控线程在被唤醒前等待的秒数。
     * @return
     */
    public int getMonitorInterval()
    {
        return m_iMonitorInterval;
    }

    public void setMonitorInterval(int monitorInterval)
    {
        m_iMonitorInterval = monitorInterval;
    }

    public boolean isTestOnIdle()
    {
        return m_zTestOnIdle;
    }

    public void setTestOnIdle(boolean testOnIdle)
    {
        m_zTestOnIdle = testOnIdle;
    }

    /**
     * 在监控线程唤醒后，发现超过MaxIdleSeconds规定时间的连接处于空闲状态，
     * 但是，被应用程序忽略而没有被放回连接池的连接承诺在多少秒之内就放回连接池中
     * @return
     */
    public int getMaxOrphanTime()
    {
        return m_iMaxOrphanTime;
    }

    public void setMaxOrphanTime(int maxOrphanTime)
    {
        m_iMaxOrphanTime = maxOrphanTime;
    }

}
