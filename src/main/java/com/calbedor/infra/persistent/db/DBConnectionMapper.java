/*
 * Looks up database connection settings by name, loading them lazily from the configuration server
 * on the first lookup and keeping them in a name-keyed map. Both lookup methods trigger the load,
 * which also checks that the configured default name matches a loaded entry. clear empties the map
 * and resets the flag, so the next lookup loads again.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.DreamFactory;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.HashMap;
import java.util.Map;

import org.aton.container.IClearable;

public class DBConnectionMapper implements IClearable
{
	/**
	 * 映射关系，key为连接配置名称，放入的值为DBConnectionConfig实例
	 */
	private Map m_hmDBConnectionConfig = new HashMap(8);

	/**
	 * 默认连接
	 */
	private String m_sDefaultConnection;

	/**
	 * 配置信息是否已经读入内存
	 */
	private boolean m_bLoaded;

	/**
	 * 获取DBConnectionMapper实例
	 */
	public static DBConnectionMapper getInstance()
	{
		return (DBConnectionMapper) DreamFactory
				.createObjectById("DBConnectionMapper");
	}

	/**
	 * 装载配置信息
	 */
	private synchronized void loadConnectionConfigColl()
	{
		// Checked again here because callers test the flag without holding the lock, so two
		// threads may both reach this method.
		if (m_bLoaded)
			return;

		DBConnectionConfigs connectionConfigs = XMLConfigServer
				.getInstance().getConfigObjects(DBConnectionConfigs.class)
				.get(0);
		for (int i = 0; i < connectionConfigs.size(); i++)
		{
			// A duplicate name overwrites the earlier entry, so the last configuration with that
			// name wins.
			m_hmDBConnectionConfig.put(connectionConfigs.get(i).getName(),
					connectionConfigs.get(i));
		}
		m_sDefaultConnection = connectionConfigs.getDefaultConnection();
		// If this throws, m_bLoaded stays false while the entries already put remain, and the next
		// lookup repeats the whole load.
		if (!m_hmDBConnectionConfig.containsKey(m_sDefaultConnection))
		{
			throw new RuntimeException(I18NMessage.get(
					DBConnectionMapper.class,"DBConnectionMapper.label1","默认的数据库连接属性[") + m_sDefaultConnection + I18NMessage.get(
					DBConnectionMapper.class,"DBConnectionMapper.label2","]并没有设置!"));
		}
		m_bLoaded = true;
	}

	public DBConnectionConfig getDBConnectionConfigByName(String connectionName)
	{
		if (m_bLoaded == false)
		{
			loadConnectionConfigColl();
		}
		// An unknown name gives null rather than an exception.
		return (DBConnectionConfig) m_hmDBConnectionConfig.get(connectionName);
	}

	/**
	 * 默认的数据库连接配置实例
	 */
	public DBConnectionConfig getDefaultDBConnectionConfig()
	{
		if (m_bLoaded == false)
		{
			loadConnectionConfigColl();
		}
		return (DBConnectionConfig) m_hmDBConnectionConfig
				.get(m_sDefaultConnection);
	}

	public void clear()
	{
		if (m_hmDBConnectionConfig != null)
		{
			m_hmDBConnectionConfig.clear();
		}
		m_bLoaded = false;
	}
}
