/*
 * Indexes the configured connections by name and answers lookups by name and of the default
 * connection. The first lookup after creation or after clear calls loadConnectionConfigColl. That
 * method fills the map from XMLConfigServer and then sets m_bLoaded, so the data is read once
 * until clear resets it.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.HashMap;
import java.util.Map;

import org.aton.container.IClearable;

public class DBConnectionMapper         
    implements IClearable
{           
    private Map m_hmDBConnectionConfig = new HashMap(8);

    private String m_sDefaultConnection;

    private boolean m_bLoaded;

    public static DBConnectionMapper getInstance()
    {
        // Delegates creation to DreamFactory under the id "DBConnectionMapper"; whether callers
        // share one object depends on that factory.
        return (DBConnectionMapper) DreamFactory.createObjectById("DBConnectionMapper");
    }

    /**
     * Synchronized and rechecks m_bLoaded, so threads that wait here do not load the data again
     * once another thread has finished.
     */
    private synchronized void loadConnectionConfigColl()
    {
        if (m_bLoaded)
        {
            return;
        }
        DBConnectionConfigs dbConfigs = (DBConnectionConfigs) XMLConfigServer
                .getInstance().getConfigObjects(DBConnectionConfigs.class)
                .get(0);
        for (int nConfigIndex = 0; nConfigIndex < dbConfigs.size(); nConfigIndex++)
        {
            // Uses HashMap.put, so when two configs share a name the later one in the list
            // replaces the earlier one.
            m_hmDBConnectionConfig.put(dbConfigs.get(nConfigIndex).getName(),
                    dbConfigs.get(nConfigIndex));
        }
        m_sDefaultConnection = dbConfigs.getDefaultConnection();
        // If the default name matches no entry, the exception leaves m_bLoaded false; the map
        // keeps the entries already put, and the next lookup tries the whole load again.
        if (!m_hmDBConnectionConfig.containsKey(m_sDefaultConnection))
        {
            throw new RuntimeException(I18NMessage.get(DBConnectionMapper.class,"DBConnectionMapper.label1","默认的数据库连接属性[") + m_sDefaultConnection
                    + I18NMessage.get(DBConnectionMapper.class,"DBConnectionMapper.label2","]并没有设置!"));
        }
        m_bLoaded = true;
    }

    public DBConnectionConfig getDBConnectionConfigByName(String _dbConnName)
    {
        if (!m_bLoaded)
        {
            loadConnectionConfigColl();
        }
        // Returns null for a name that is not configured.
        return (DBConnectionConfig) m_hmDBConnectionConfig.get(_dbConnName);
    }

    public DBConnectionConfig getDefaultDBConnectionConfig()
    {
        if (!m_bLoaded)
        {
            loadConnectionConfigColl();
        }
        return (DBConnectionConfig) m_hmDBConnectionConfig
                .get(m_sDefaultConnection);
    }
    
    public void clear() {
        if (m_hmDBConnectionConfig != null)
            m_hmDBConnectionConfig.clear();
        // Resetting the flag makes the next lookup reload from XMLConfigServer, so configuration
        // changes show up after clear.
        m_bLoaded = false;
    }
}
