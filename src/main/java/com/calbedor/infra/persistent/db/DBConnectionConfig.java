/*
 * Holds the settings of one named database connection pool: the driver-type class name, URL, user,
 * password, pool sizes, timing values and connection-testing switches, each read and written
 * through plain accessors. The one method with logic, getDBType, turns the stored class name into
 * a DBType instance by reflection on first use and keeps that instance for later calls. The name
 * set here is the key DBConnectionMapper uses when it indexes all loaded configurations.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.persistent.IConfigElement;
import com.calbedor.infra.util.database.DBType;

public class DBConnectionConfig implements IConfigElement
{
    /**
     * 数据库连接配置名称
     */
    private String m_sName;
    /**
     * 数据库类型实现类名称
     */
    private String m_sClassName;
    /**
     * 数据库连接URL
     */
    private String m_sConnectionURL;
    /**
     * 连接用户
     */
    private String m_sConnectionUser;
    /**
     * 连接密码
     */
    private String m_sConnectionPassword;
    /**
     * 缓冲方式
     */
    private String m_sCacheScheme;
    /**
     * 初始连接个数
     */
    private int m_nInitConnects;
    /**
     * 最大连接个数
     */
    private int m_nMaxConnects;
    /**
     * 连接的生存时间
     */
    private int m_iTimeToLiveOverUse = -1;
    /**
     * 当没有有效连接时是否等待
     */
    private boolean m_bWaitIfBusy = false;
    /**
     * 是否处理Clob字段
     */
    private boolean m_bDowithClob = false;
    /**
     * 是否要在获取连接时记录堆栈跟踪信息
     */
    private boolean m_zTraceAssign = false;
    /**
     * 自动验证SQL语句
     */
    private String m_sTestSQL;
    /**
     * 表明每次分派连接时是否自动验证连接池中的连接有效性
     */
    private boolean m_zTestOnAssign;
    /**
     * 表明是否在连接池维护中自动验证；
     */
    private boolean m_zTestOnIdle = false;
    /**
     * 连接池中空闲连接的最大存活时间
     */
    private int m_iMaxIdleTime;
    /**
     * 监视间隔时间
     */
    private int m_iMonitorInterval;
    /**
     * 最大的孤立连接存活时间
     */
    private int m_iMaxOrphanTime;

    /**
     * 数据库类型
     */
    private DBType m_oDbType = null;

    /**
     * The name should be unique among the loaded configurations, because DBConnectionMapper keys
     * its map by it and a later entry with the same name replaces an earlier one.
     */
    public void setName(String name)
    {
        m_sName = name;
    }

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
        m_bWaitIfBusy = waitIfBusy;
    }

    public int getInitConnects()
    {
        return m_nInitConnects;
    }

    /**
     * Nothing here checks that the initial count stays within the maximum count or is
     * non-negative; callers get back whatever was set.
     */
    public void setInitConnects(int initConnects)
    {
        m_nInitConnects = initConnects;
    }

    public int getMaxConnects()
    {
        return m_nMaxConnects;
    }

    public void setMaxConnects(int maxConnects)
    {
        m_nMaxConnects = maxConnects;
    }

    public String getClassName()
    {
        return m_sClassName;
    }

    public void setClassName(String className)
    {
        m_sClassName = className;
    }

    public String getConnectionPassword()
    {
        return m_sConnectionPassword;
    }

    public void setConnectionPassword(String connectionPassword)
    {
        m_sConnectionPassword = connectionPassword;
    }

    public String getConnectionURL()
    {
        return m_sConnectionURL;
    }

    public void setConnectionURL(String connectionURL)
    {
        m_sConnectionURL = connectionURL;
    }

    public String getConnectionUser()
    {
        return m_sConnectionUser;
    }

    public void setConnectionUser(String connectionUser)
    {
        m_sConnectionUser = connectionUser;
    }

    public boolean isDowithClob()
    {
        return m_bDowithClob;
    }

    public void setDowithClob(boolean dowithClob)
    {
        m_bDowithClob = dowithClob;
    }

    /**
     * Loads the class named by getClassName, creates it with its no-argument constructor and
     * caches it in m_oDbType, so only the first successful call uses reflection. A missing class,
     * a class that is not a DBType or a failing constructor all surface as a RuntimeException
     * naming the class, with the cause attached.
     */
    public DBType getDBType()
    {
        try
        {
            // Once an instance is cached, changing the class name with setClassName has no effect,
            // because the non-null cached value is returned as is.
            if (m_oDbType == null)
            {
                // A null class name makes Class.forName throw, which the catch below turns into
                // the same RuntimeException.
                Class clazz = Class.forName(getClassName());
                synchronized (clazz)
                {
                    // newInstance needs an accessible no-argument constructor, and the cast throws
                    // ClassCastException for a class that is not a DBType.
                    m_oDbType = (DBType) clazz.newInstance();
                }
            }
            return m_oDbType;
        } catch (Exception e)
        {
            throw new RuntimeException(I18NMessage.get(DBConnectionConfig.class,"DBConnectionConfig.label1","无法将[") + getClassName() + I18NMessage.get(DBConnectionConfig.class,"DBConnectionConfig.label2","]构造成相应数据类型的实例"), e);
        }
    }

    public void setTraceAssign(boolean zTraceAssign)
    {
        m_zTraceAssign = zTraceAssign;
    }

    public boolean isTraceAssign()
    {
        return m_zTraceAssign;
    }

    /**
     * Unlike the other numeric settings, which start at 0, this one holds -1 until a value is set.
     */
    public void setTimeToLiveOverUse(int m_iTimeToLiveOverUse)
    {
        this.m_iTimeToLiveOverUse = m_iTimeToLiveOverUse;
    }

    public int getTimeToLiveOverUse()
    {
        return m_iTimeToLiveOverUse;
    }

    public void setCacheScheme(String m_sCacheScheme)
    {
        this.m_sCacheScheme = m_sCacheScheme;
    }

    public String getCacheScheme()
    {
        return m_sCacheScheme;
    }

    public String getTestSQL()
    {
        return m_sTestSQL;
    }

    public void setTestSQL(String m_sTestSQL)
    {
        this.m_sTestSQL = m_sTestSQL;
    }

    public boolean isTestOnAssign()
    {
        return m_zTestOnAssign;
    }

    /**
     * This switch has no explicit initializer, so like the other test switches it is false until
     * set.
     */
    public void setTestOnAssign(boolean m_zTestOnAssign)
    {
        this.m_zTestOnAssign = m_zTestOnAssign;
    }

    public int getMaxIdleTime()
    {
        return m_iMaxIdleTime;
    }

    public void setMaxIdleTime(int m_iMaxIdleTime)
    {
        this.m_iMaxIdleTime = m_iMaxIdleTime;
    }

    public int getMonitorInterval()
    {
        return m_iMonitorInterval;
    }

    public void setMonitorInterval(int m_iMonitorInterval)
    {
        this.m_iMonitorInterval = m_iMonitorInterval;
    }

    public boolean isTestOnIdle()
    {
        return m_zTestOnIdle;
    }

    public void setTestOnIdle(boolean m_zTestOnIdle)
    {
        this.m_zTestOnIdle = m_zTestOnIdle;
    }

    public int getMaxOrphanTime()
    {
        return m_iMaxOrphanTime;
    }

    public void setMaxOrphanTime(int m_iMaxOrphanTime)
    {
        this.m_iMaxOrphanTime = m_iMaxOrphanTime;
    }

}
