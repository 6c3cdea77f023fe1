/*
 * Wraps a ConnectionPool to a database given by URL and credentials, taking driver class, cache
 * scheme and CLOB handling from the platform's default connection config. connect must run before
 * getConnection, which throws otherwise. Connections go back through freeConnection, and close
 * discards the pool so connect can build a new one.
 */
package com.calbedor.mobile;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBConnectionConfig;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.database.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

public class MyDBManager {

	ConnectionPool				m_oDBPool			= null;

	public void connect(String url, String userName, String password) throws Exception {
		// A second connect is ignored while a pool exists, even with other arguments.
		if (m_oDBPool != null)
			return;
		//构建连接配置
		DBConnectionConfig config=makeDBConfig(url, userName, password);
		try {
			// The pool opens 5 connections at start and allows at most 20, as set in makeDBConfig.
			m_oDBPool = new ConnectionPool(config);
		} catch (SQLException ex) {
			throw new WCMException(41, "连接数据库出现异常！数据库信息为：" + config, ex);
		}
	}
	
	/**
	 * 构建数据库连接配置
	 * @param url
	 * @param userName
	 * @param password
	 * @return
	 */
	private DBConnectionConfig makeDBConfig(String url, String userName, String password) {
		//获取当前数据库连接配置(后台默认配置,不需要修改)
		DBConnectionConfig defaultConfig=DBManager.getDBManager().getDBConnConfig();
		//构建新的连接配置
		DBConnectionConfig config=new DBConnectionConfig();
		// 数据库连接字符串
		config.setConnectionURL(url);
		// 数据库用户名
		config.setConnectionUser(userName);
		// 数据库密码
		config.setConnectionPassword(password);
		// 数据库驱动类名
		config.setClassName(defaultConfig.getClassName());
		// 是否模拟缓存
		config.setCacheScheme(defaultConfig.getCacheScheme());
		// 是否处理大文本字段
		config.setDowithClob(defaultConfig.isDowithClob());
		// 初始化是创建5个连接
		config.setInitConnects(5);
		// 最多创建20个连接
		config.setMaxConnects(20);
		
		return config;
	}
	public Connection getConnection() throws Exception {
		if (m_oDBPool == null)
			throw new Exception("Please connect db！");

		Connection conn = null;

		try {
			conn = m_oDBPool.getConnection();
		} catch (Exception exception) {
			throw new WCMException(41,
					I18NMessage.get(DBManager.class, "DBManager.label9", "获取数据库连接时失败(Application.getConnection)"), exception);
		}
		// A null from the pool is treated as no usable connection and raised as code 41.
		if (conn == null) {
			throw new WCMException(41,
					I18NMessage.get(DBManager.class, "DBManager.label10", "没有找到有效可用的数据库连接(Application.getConnection)"));
		}
		return conn;
	}

	public void freeConnection(Connection conn) {
		// Does nothing after close has run.
		if (m_oDBPool == null)
			return;
		m_oDBPool.free(conn);
	}

	public void close() {
		if (m_oDBPool == null)
			return;
		m_oDBPool.close();
		// Clearing the field lets a later connect create a fresh pool.
		m_oDBPool = null;
	}

}
