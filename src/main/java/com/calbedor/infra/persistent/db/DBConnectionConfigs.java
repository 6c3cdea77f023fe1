/*
 * Groups every configured database connection with the name of the default one; DBConnectionMapper
 * reads the first such object from the configuration server and indexes its entries by name.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

public class DBConnectionConfigs implements IConfigElement
{
    /**
     * 默认的数据库连接，对应于ConnectionConfig的name属性
     */
    private String m_sDefaultConnection;

    /**
     * 数据库连接配置集
     */
    private ArrayList m_arDBConnectionConfigColl = new ArrayList(8);

	/**
	 * The name is not stored: setName ignores its argument and getName always returns null.
	 */
	public void setName(String name)
	{}

	public String getName()
	{
		return null;
	}

    /**
     * Returns the list itself, not a copy, so additions made through it change what size and get
     * report.
     */
    public ArrayList getDBConnectionConfigColl()
    {
        return m_arDBConnectionConfigColl;
    }

    public void setDBConnectionConfigColl(ArrayList connectionConfigColl)
    {
        m_arDBConnectionConfigColl = connectionConfigColl;
    }

    public String getDefaultConnection()
    {
        return m_sDefaultConnection;
    }

    public void setDefaultConnection(String defaultConnection)
    {
        m_sDefaultConnection = defaultConnection;
    }

    public int size()
    {
        return m_arDBConnectionConfigColl.size();
    }

    /**
     * Each element must be a DBConnectionConfig or the cast throws ClassCastException; an index
     * outside 0 to size()-1 throws IndexOutOfBoundsException.
     */
    public DBConnectionConfig get(int i)
    {
        return (DBConnectionConfig) m_arDBConnectionConfigColl.get(i);
    }
}
