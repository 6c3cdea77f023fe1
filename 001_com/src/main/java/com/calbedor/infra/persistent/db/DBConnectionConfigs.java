/*
 * Holds the list of connection configs together with the name of the default connection.
 * DBConnectionMapper reads the first such object from XMLConfigServer and walks it with size and
 * get. Because setName ignores its input and getName returns null, this element carries no name of
 * its own.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.infra.config.persistent.IConfigElement;

import java.util.ArrayList;

public class DBConnectionConfigs
    implements IConfigElement
{
    private String m_sDefaultConnection;

    private ArrayList m_arDBConnectionConfigColl;

    public DBConnectionConfigs()
    {
        // Starts with an empty list, so size is 0 and not a NullPointerException until a caller
        // replaces the list.
        m_arDBConnectionConfigColl = new ArrayList(8);
    }

    /*
	 * (non Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#setName(String)
	 */
    public void setName(String _sName)
    {
        ;
    }

    /*
	 * (non Javadoc)
	 * 
	 * @see com.calbedor.infra.config.persistent.IConfigElement#getName()
	 */
    public String getName()
    {
        return null;
    }

    public ArrayList getDBConnectionConfigColl()
    {
        // Returns the stored list itself, so changes made through it are seen by size and get.
        return m_arDBConnectionConfigColl;
    }

    public void setDBConnectionConfigColl(ArrayList connectionConfig)
    {
        m_arDBConnectionConfigColl = connectionConfig;
    }

    public String getDefaultConnection()
    {
        return m_sDefaultConnection;
    }

    public void setDefaultConnection(String defaultConnection)
    {
        this.m_sDefaultConnection = defaultConnection;
    }

    public int size()
    {
        return m_arDBConnectionConfigColl.size();
    }

    public DBConnectionConfig get(int _nIndex)
    {
        // Casts the element; a non-DBConnectionConfig entry raises ClassCastException, and an
        // index outside 0 to size-1 raises IndexOutOfBoundsException.
        return (DBConnectionConfig) m_arDBConnectionConfigColl.get(_nIndex);
    }
}
