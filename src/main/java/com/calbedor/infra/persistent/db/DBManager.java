/*
 * Runs the program's database access through one shared DBManager that owns a connection pool, a
 * cache of table structures, an ID manager and a set of SQL keywords. getDBManager starts the
 * instance on first use, and doStart runs init in a fixed order: license key check, default
 * connection config, pool, site-count check, table cache, ID manager, keywords. Each sqlExecute
 * helper borrows a connection with getConnection, binds parameters (mostly through the static
 * setParameters), reads the result, then closes the statement and hands the connection back with
 * freeConnection. doShutdown releases the same parts, after which the lazy getters can rebuild the
 * pool, table cache and ID manager on demand.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.database.CDBText;
import com.calbedor.infra.util.database.ConnectionPool;
import com.calbedor.infra.util.database.DBIdManager;
import com.calbedor.infra.util.database.DBType;
import com.calbedor.infra.util.database.FieldInfo;
import com.calbedor.infra.util.database.TableInfo;
import com.calbedor.infra.util.database.TableInfos;
import com.calbedor.key.wcm.BaseWCMKeyUtil;
import com.calbedor.util.dbcp.ConnectionCache;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

public class DBManager extends BaseServer {
    private static final Logger logger = Logger.getLogger(DBManager.class.getName());

	/**
	 * Pool that every helper borrows from; null before initDBPool and after closeDBPool, in which
	 * case getDBPool rebuilds it while freeConnection does nothing.
	 */
	protected ConnectionPool m_oDBPool = null;

	/**
	 * Cached table structures, built lazily by getTableInfos; release only clears it, so a restart
	 * reloads into the same object.
	 */
	private TableInfos m_oTableInfos;
	/**
	 * Set to null on release and recreated by getDBIdManager or initDBIdManager.
	 */
	private DBIdManager m_oDbIdManager = null;
	/**
	 * Taken from DBConnectionMapper's default entry in loadConfig and set to null by clearConfig,
	 * so getDBType, initDBPool and the table loaders need a started manager.
	 */
	private DBConnectionConfig m_oDBConnConfig;
	/**
	 * Created eagerly but not started; getDBManager calls startup on it the first time it is
	 * requested.
	 */
	private static DBManager m_oDBManager = new DBManager();

	/**
	 * Upper-cased keyword strings; stays null until initDBKeywords creates it, so isKeywords and
	 * iteratorKeywords need a completed start first.
	 */
	private Set m_oDBKeywords = null;

    /**
     * Returns true for an empty name, so callers treat it like a reserved word; otherwise the name
     * is trimmed and upper-cased first, e.g. " while " is looked up as WHILE.
     */
    public boolean isKeywords(String fieldName) {
        if (CMyString.isEmpty(fieldName)) {
            return true;
        } else {
            String keyword = fieldName.trim().toUpperCase();
            return m_oDBKeywords.contains(keyword);
        }
    }

	/**
	 * Starts the instance on first use or after a shutdown; if isStarted is still false after
	 * startup it prints to stderr and returns null rather than throwing, so callers must handle a
	 * null manager.
	 */
	public static DBManager getDBManager() {
		if (!m_oDBManager.isStarted()) {
			m_oDBManager.startup();
			if (!m_oDBManager.isStarted()) {
				System.err.println(I18NMessage.get(DBManager.class,"DBManager.label1","系统启动异常,数据库启动失败!"));
				return null;
			}
		}
		return m_oDBManager;
	}

	private void loadConfig() {
		// The pool and table loaders read their URL, user and database type from this config, so
		// init must call it before initDBPool.
		this.setDBConfig(DBConnectionMapper.getInstance().getDefaultDBConnectionConfig());
	}

	private void clearConfig() {
		// Clears the mapper as well as the local field, so the next loadConfig has to read the
		// config again.
		DBConnectionMapper.getInstance().clear();
		this.setDBConfig(null);
	}

	/**
	 * The order matters: the pool is built from the config loadConfig sets, loadSystemInfo counts
	 * sites through that pool, and the table and ID loaders borrow pool connections. A false
	 * return stops the later steps, while exceptions from the pool, table or ID loading propagate
	 * to the caller.
	 */
	private boolean init() throws WCMException {
		if (!initConfig()) {
			return false;
		}
		loadConfig();
		this.initDBPool();
		if (!loadSystemInfo()) {
			return false;
		}
		this.initTableInfos();
		this.initDBIdManager();
        this.initDBKeywords();
		return true;
	}

	/**
	 * 初始化控制点
	 * 
	 * @return
	 */
	private boolean initConfig() {
		// Succeeds only if BaseWCMKeyUtil.getInstance does not throw; the message of any exception
		// goes to stderr and startup stops.
		try {
			BaseWCMKeyUtil.getInstance();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 获取系统信息，校验注册码限制的站点数
	 */
	private boolean loadSystemInfo() {
		// Compares the registered site limit with the number of rows in WCMWebSite and returns
		// false, which stops init, when the key is rejected or the limit is exceeded.
		BaseWCMKeyUtil util = null;
		try {
			util = BaseWCMKeyUtil.getInstance();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return false;
		}
		// A negative level fails startup, 0 means no site limit, and a positive value is the
		// largest site count allowed.
		int nVersionLevel = util.func2();
		// 负数 非正确注册码
		if (nVersionLevel < 0) {
			System.out.println(I18NMessage.get(DBManager.class,"DBManager.label2","注册码有问题，非法使用！\n"));
			return false;
		}
		switch (nVersionLevel) {
		case 0:// 0 不限站点数
			break;
		default:// 正整数,限定最大站点数
			// 获取当前站点数
			int nSiteCount = 0;
			try {

				// sqlExecuteIntQuery returns -999 when no row comes back, which also falls into
				// the at-most-zero branch and is accepted as no sites yet.
				nSiteCount = this.sqlExecuteIntQuery("select count(*) num from WCMWebSite");
				if(nSiteCount<=0)
					break;// 站点数小于等于0时认为尚无站点
			} catch (Throwable e) {
				System.out.println(I18NMessage.get(DBManager.class,"DBManager.label4","注册码有问题，获取站点数不通过！\n"));
				return false;
			}
			// Equal counts pass: with level 5, five sites start and six sites stop startup.
			if (nSiteCount <= nVersionLevel) {
				break;
			}
			System.out.println(I18NMessage.get(DBManager.class,"DBManager.label3","站点数超出当前注册码限制，如需增加，请与ACME公司联系，感谢您使用ACME产品！\n"));
			return false;
		}

		return true;
	}

    /**
     * Loads the driver's own keyword list and then the entries of the WCMDBKeyWords resource
     * bundle; failures are only logged, so startup goes on with whatever was collected.
     */
    private void initDBKeywords() {
        Connection conn = null;
        String keywords = null;

        try {
            conn = getConnection();
            // The set is created only after a connection was obtained, so if getConnection throws
            // it keeps its previous value, which is null on the first start.
            m_oDBKeywords = new HashSet(100);
            //数据库自带关键字
            DatabaseMetaData meta = conn.getMetaData();
            // getSQLKeywords returns one comma-separated string; each entry is trimmed and
            // upper-cased to match the lookup form used by isKeywords.
            keywords = meta.getSQLKeywords();
            String[] keywordlist = keywords.split(",");
            String entry = null;
            for (String rawdata : keywordlist) {
                entry = rawdata.trim().toUpperCase();
                m_oDBKeywords.add(entry);
            }

            //配置文件中自定义的关键字
            ResourceBundle keyset = ResourceBundle.getBundle("WCMDBKeyWords");
            Enumeration enums = keyset.getKeys();
            while (enums.hasMoreElements()) {
                // Bundle keys are added as they are, with no trim or upper-casing, so they only
                // match isKeywords lookups when written in upper case.
                m_oDBKeywords.add(enums.nextElement());
            }
        } catch (Exception ex) {
            logger.error("init DB keywords fail!", ex);
        } finally {
            freeConnection(conn);
        }
    }

    /**
     * Returns a copy, so changes the caller makes do not reach the shared set.
     */
    public Set getDBKeywords() {
        Set back = new HashSet(m_oDBKeywords.size());
        back.addAll(m_oDBKeywords);
        return back;
    }

    /**
     * Unlike getDBKeywords this iterates the live set, so calling remove on the iterator changes
     * the keywords seen by every caller.
     */
    public Iterator iteratorKeywords() {
        return m_oDBKeywords.iterator();
    }

	/**
	 * 释放所有资源
	 */
	private void release() {
		// The ID manager and table cache go first, then the pool is closed, and the config is
		// cleared only after that.
		this.clearDBIdManager();
		this.clearTableInfos();
		this.closeDBPool();
		this.clearConfig();
        this.clearDBKeywords();
	}

    private void clearDBKeywords() {
        if (m_oDBKeywords != null) {
            m_oDBKeywords.clear();
        }
    }

	/**
	 * 初始化连接池
	 * 
	 * @throws WCMException
	 */
	private synchronized void initDBPool() throws WCMException {
		if (this.m_oDBPool != null) {
			return;
		}
		// A database type without a driver class fails with code 10 before any connection is
		// attempted.
		if (this.getDBConnConfig().getDBType().getDriverClass() == null) {
			throw new WCMException(10, I18NMessage.get(DBManager.class,"DBManager.label5","初始化信息配置：DBTYPE指定的数据库类型无效（值=")
					+ this.getDBConnConfig() + "）");
		}
		try {
			// An SQLException from building the pool is logged with the URL and rethrown as code
			// 41 carrying the whole config.
			this.m_oDBPool = new ConnectionPool(this.getDBConnConfig());
		} catch (SQLException e) {
			logger.error(I18NMessage.get(DBManager.class,"DBManager.label6","连接缓冲池初始化失败: \nDB:")
					+ this.getDBConnConfig().getConnectionURL(), e);
			throw new WCMException(41, I18NMessage.get(DBManager.class,"DBManager.label7","连接数据库出现异常！数据库信息为：")
					+ this.getDBConnConfig(), e);
		}
		logger.info(I18NMessage.get(DBManager.class,"DBManager.label8","连接缓冲池初始化成功: DBURL=")
				+ this.getDBConnConfig().getConnectionURL());
	}

	/**
	 * 关闭连接池
	 */
	private void closeDBPool() {
		if (this.m_oDBPool == null) {
			return;
		}
		// Setting the field to null afterwards lets getDBPool build a fresh pool and makes
		// freeConnection a no-op.
		this.m_oDBPool.close();
		this.m_oDBPool = null;
	}

	/**
	 * 获取数据库配置项
	 * 
	 * @return
	 */
	public DBConnectionConfig getDBConnConfig() {
		return m_oDBConnConfig;
	}

	public void setDBConfig(DBConnectionConfig oDBConfig) {
		this.m_oDBConnConfig = oDBConfig;
	}

    /**
     * May build the pool lazily through getDBPool; both a failing pool and a null connection
     * become WCMException code 41, so a caller never gets null.
     */
    public Connection getConnection() throws WCMException {
		Connection oConn = null;
		try {
			oConn = this.getDBPool().getConnection();
		} catch (Exception e) {
			throw new WCMException(41, I18NMessage.get(DBManager.class,"DBManager.label9","获取数据库连接时失败(Application.getConnection)"), e);
		}
		if (oConn == null) {
			throw new WCMException(41, I18NMessage.get(DBManager.class,"DBManager.label10","没有找到有效可用的数据库连接(Application.getConnection)"));
		}
		return oConn;
	}

	/**
	 * 获取指定数据库表的指定字段信息
	 * 
	 * @param sTable
	 * @param sField
	 * @return FieldInfo
	 * @throws WCMException
	 */
	public FieldInfo getFieldInfo(String sTable, String sField) throws WCMException {
		// getTableInfos loads the whole cache first if it has not been built yet.
		return this.getTableInfos().getFieldInfo(sTable, sField);
	}

	/**
	 * 获取指定数据库表信息
	 * 
	 * @param sTableName
	 * @return TableInfo
	 * @throws WCMException
	 */
	public TableInfo getTableInfo(String sTableName) throws WCMException {
		return this.getTableInfos().getTableInfo(sTableName);
	}

	// //////////////////////////////////////////////////////////////////
	//
	//
	// 向系统其它部分提供的接口封装
	//	
	//	
	// //////////////////////////////////////////////////////////////////

	public DBType getDBType() {
		// Reads the current config, so it needs a loaded config, as after a successful start.
		return this.getDBConnConfig().getDBType();
	}

	public int getDBTypeAsInt() {
		return this.getDBType().getType();
	}

	/**
	 * 初始化缓存的数据表结构
	 * 
	 * @throws WCMException
	 */
	private synchronized void initTableInfos() throws WCMException {
		if (this.m_oTableInfos == null) {
			this.m_oTableInfos = new TableInfos();
		} else {
			this.m_oTableInfos.clear();
		}
		Connection oConn = null;
		try {
			// Takes a connection straight from the pool rather than through getConnection, so a
			// null connection would reach load instead of raising code 41.
			oConn = this.getDBPool().getConnection();
			this.m_oTableInfos.load(oConn, this.getDBConnConfig().getDBType(), this.getDBConnConfig().getConnectionUser().toUpperCase());
			logger.info(I18NMessage.get(DBManager.class,"DBManager.label11","装载数据库字段配置信息成功！"));
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label12","装载数据库字段配置信息失败(Application.start)"), e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
		}
	}

	/**
	 * Adds one table to the cache; the name is trimmed, and a null or blank name fails with code
	 * 10 before a connection is taken.
	 */
	public void notifyAddTable(String sDBTableName) throws WCMException {
		if (sDBTableName == null || (sDBTableName = sDBTableName.trim()).length() == 0) {
			throw new WCMException(10, I18NMessage.get(DBManager.class,"DBManager.label13","无效的数据库名称!"));
		}

		Connection oConn = this.getConnection();
		try {
			this.getTableInfos().notifyAddTable(oConn, this.getDBType(), this.getDBConnConfig().getConnectionUser().toUpperCase(), sDBTableName);
		} catch (CMyException e) {
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label32","装载指定表[") + sDBTableName + I18NMessage.get(DBManager.class,"DBManager.label33","]失败！"), e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
		}
	}

	/**
	 * Passes the name on without trimming or checks and only updates the local cache, with no
	 * cluster message.
	 */
	public void notifyRemoveTable(String sTableName) throws WCMException {
		this.getTableInfos().notifyRemoveTable(sTableName);
	}

	/**
	 * 清空缓存的数据表结构
	 */
	private synchronized void clearTableInfos() {
		// Keeps the TableInfos object and only empties it, so later loads refill the same
		// instance.
		if (this.m_oTableInfos == null) {
			return;
		}
		this.m_oTableInfos.clear();
	}

	/**
	 * 初始化缓存的数据库ID信息
	 * 
	 * @throws WCMException
	 */
	private synchronized void initDBIdManager() throws WCMException {
		Connection oConn = null;
		if (this.m_oDbIdManager == null) {
			this.m_oDbIdManager = new DBIdManager();
		}

		try {
			oConn = this.getDBPool().getConnection();
			// 加载数据库ID字段信息
			this.m_oDbIdManager.load(oConn, this.getDBType().sqlGetNextId());
			logger.info(I18NMessage.get(DBManager.class,"DBManager.label14","装载数据库ID字段信息成功！"));
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label15","装载数据库ID字段信息失败(Application.start)"), e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
		}
	}

	/**
	 * 清空缓存的数据库ID信息
	 */
	private synchronized void clearDBIdManager() {
		if (this.m_oDbIdManager == null) {
			return;
		}
		// Only the reference is dropped; getDBIdManager builds and loads a new one on the next
		// call.
		this.m_oDbIdManager = null;
	}

	/**
	 * When the pool is null, for example after shutdown, the connection is not passed anywhere.
	 */
	public void freeConnection(Connection oConn) {
		if (this.m_oDBPool == null) {
			return;
		}
		this.m_oDBPool.free(oConn);
	}

	/**
	 * Builds the pool if needed through getDBPool, so calling it can open database connections.
	 */
	public String toDBInfo() throws WCMException {
		return I18NMessage.get(DBManager.class,"DBManager.label16","当前数据库信息为：\nDBConfig:") + this.getDBConnConfig() + "\n" + "DBPool:" + this.getDBPool() + "\n" + "TableInfos:" + this.m_oTableInfos + "\n";
	}

	public ConnectionCache getConnectionCache() throws WCMException {
		return this.getDBPool().getConnectionCache();
	}

	/**
	 * Lazily builds the pool; every connection request goes through here.
	 */
	private ConnectionPool getDBPool() throws WCMException {
		if (this.m_oDBPool == null) {
			this.initDBPool();
		}
		return this.m_oDBPool;
	}

	public DBIdManager getDBIdManager() throws WCMException {
		// Rebuilds and reloads the ID data from the database when it was cleared by a shutdown.
		if (this.m_oDbIdManager == null) {
			this.initDBIdManager();
		}
		return this.m_oDbIdManager;
	}

	public TableInfos getTableInfos() throws WCMException {
		// A lazy rebuild runs the full initTableInfos load, which reads every table.
		if (this.m_oTableInfos == null) {
			this.initTableInfos();
		}
		return this.m_oTableInfos;
	}

	/**
	 * Hook that BaseServer's shutdown path is expected to call.
	 */
	protected void doShutdown() {
		this.release();
	}

	/**
	 * Hook for startup; its result is what getDBManager later sees through isStarted.
	 */
	protected boolean doStart() throws WCMException {
		return this.init();
	}

	/**
	 * 执行存储过程
	 * 
	 * @param sProcName
	 * @return boolean
	 * @throws WCMException
	 */
	public boolean sqlExecUpdateProcedure(String sProcName) throws WCMException {
		if (sProcName == null) {
			return false;
		}

		Connection oConn = null;
		CallableStatement oCallStatement = null;
		try {
			oConn = this.getConnection();
			oCallStatement = oConn.prepareCall("{ call " + sProcName + "  }");
			return oCallStatement.execute();
		} catch (Exception e) {
			// Any failure, including getting the connection, becomes code 1100 carrying the
			// procedure name.
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label17","执行指定的存储过程失败") + sProcName + "（Application._sqlExecUpdateProcedure）", e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
			if (oCallStatement != null) {
				try {
					oCallStatement.close();
				} catch (Exception ee) {
				}
				;
			}
		}
	}

	/**
	 * 执行SQL查询语句
	 * 
	 * @param sSQL
	 * @return ResultSet
	 * @throws WCMException
	 */
	public ResultSet sqlExecuteQuery(String sSQL) throws WCMException {
		return this.sqlExecuteQuery(sSQL, 0);
	}

	/**
	 * SQL shorter than five characters returns null without touching the database; nMaxRows of
	 * zero or less leaves the row count unlimited.
	 */
	public ResultSet sqlExecuteQuery(String sSQL, int nMaxRows) throws WCMException {
		if (sSQL.length() < 5) {
			return null;
		}
		Connection oConn = null;
		Statement stmt = null;
		try {
			oConn = this.getConnection();

			stmt = oConn.createStatement();
			if (nMaxRows > 0) {
				stmt.setMaxRows(nMaxRows);
			}
			// The rows are copied into a disconnected CachedRowSet, so the result stays readable
			// after the statement is closed and the connection freed in finally.
			CachedRowSet oRowSet = RowSetProvider.newFactory().createCachedRowSet();
			oRowSet.populate(stmt.executeQuery(sSQL));
			return oRowSet;
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label18","查询数据失败app._sqlExecuteQuery：SQL=") + sSQL, e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label18","查询数据失败app._sqlExecuteQuery：SQL=") + sSQL, e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ee) {
				}
			}
			if (oConn != null) {
				this.freeConnection(oConn);
			}
		}
	}

	/**
	 * 执行SQL查询语句，返回第一个整数
	 * 
	 * @param sSQL
	 * @return int
	 * @throws WCMException
	 */
	public int sqlExecuteIntQuery(String sSQL) throws WCMException {

		if (sSQL.length() < 5) {
			return -999;
		}

		int nReturn = -999;
		Connection oConn = null;
		Statement oStatement = null;
		ResultSet oRS = null;

		try {
			oConn = this.getConnection();

			oStatement = oConn.createStatement();
			// Only the first row is read, so the driver is told to send at most one.
			oStatement.setMaxRows(1);
			oRS = oStatement.executeQuery(sSQL);
			if (oRS.next()) {
				nReturn = oRS.getInt(1);
			}
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label18","查询数据失败app._sqlExecuteQuery：SQL=") + sSQL, e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label18","查询数据失败app._sqlExecuteQuery：SQL=") + sSQL, e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oStatement != null) {
					oStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
		return nReturn;
	}

	/**
	 * 执行SQL查询语句，返回第一个整数
	 * 
	 * @param oFilter
	 * @return int
	 * @throws WCMException
	 */
	public int sqlExecuteIntQuery(WCMFilter oFilter) throws WCMException {
		// A null filter returns -999; otherwise the filter's SQL and search values go to the
		// parameterized overload.
		if (oFilter == null) {
			return -999;
		}
		return this.sqlExecuteIntQuery(oFilter.toSQL(), oFilter.getSearchValues());
	}

	/**
	 * 执行SQL查询语句，返回第一个整数
	 * 
	 * @param sSQL
	 * @param lsSearch
	 * @return int
	 * @throws WCMException
	 */
	public int sqlExecuteIntQuery(String sSQL, List lsSearch) throws WCMException {

		int nReturn = -999;
		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(sSQL);
			oPrepStatement.setMaxRows(1);
			DBManager.setParameters(oPrepStatement, lsSearch);
			oRS = oPrepStatement.executeQuery();
			if (oRS.next()) {
				nReturn = oRS.getInt(1);
			}
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
		return nReturn;
	}

	/**
	 * 执行SQL查询语句,返回第一个长整数
	 * 
	 * @param sSQL
	 * @param lsSearchValues
	 * @param defaultValue
	 * @return
	 * @throws WCMException
	 */
	public long sqlExecuteQuery(String sSQL, List lsSearchValues, long defaultValue) throws WCMException {

		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(sSQL);
			oPrepStatement.setMaxRows(1);
			DBManager.setParameters(oPrepStatement, lsSearchValues);
			oRS = oPrepStatement.executeQuery();
			if (!oRS.next()) {
				return defaultValue;
			}

			return oRS.getLong(1);
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
	}

	/**
	 * Int twin of the long version: defaultValue on no row, 0 for a SQL NULL.
	 */
	public int sqlExecuteQuery(String sSQL, List lsSearchValues, int defaultValue) throws WCMException {

		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(sSQL);
			oPrepStatement.setMaxRows(1);
			DBManager.setParameters(oPrepStatement, lsSearchValues);
			oRS = oPrepStatement.executeQuery();
			if (!oRS.next()) {
				return defaultValue;
			}

			return oRS.getInt(1);
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + sSQL, e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
	}

	/**
	 * 执行SQL查询语句，返回结果集中第一个整数值数组
	 * 
	 * @param oFilter
	 * @return int[]
	 * @throws WCMException
	 */
	public int[] sqlExecuteIntsQuery(WCMFilter oFilter) throws WCMException {

		if (oFilter == null) {
			return new int[0];
		}
		WCMFilter oFilterCount = new WCMFilter(oFilter);
		oFilterCount.setSelect("count(" + oFilterCount.getSelect() + ")");
		int nICount = this.sqlExecuteIntQuery(oFilterCount);
		if (nICount <= 0) {
			return new int[0];
		}

		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;

		// The array is sized from the count; count(column) skips NULL values, so more rows can
		// arrive than counted, which the growth step below absorbs.
		int[] nRtVal = new int[nICount];
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(oFilter.toSQL());
			DBManager.setParameters(oPrepStatement, oFilter.getSearchValues());
			int nReturn = 0;
			oRS = oPrepStatement.executeQuery();
			while (oRS.next()) {
				// Each row past the counted size grows the array by one; if fewer rows arrive than
				// counted, the trailing slots stay 0.
				if (nReturn >= nRtVal.length) {
					int[] nArrTemp = new int[nRtVal.length + 1];
					System.arraycopy(nRtVal, 0, nArrTemp, 0, nRtVal.length);
					nRtVal = nArrTemp;
				}
				nRtVal[nReturn++] = oRS.getInt(1);
			}
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}

		return nRtVal;
	}

	/**
	 * String twin of sqlExecuteIntsQuery: count first, then fill; extra rows grow the array by one
	 * each and unfilled trailing slots stay null.
	 */
	public String[] sqlExecuteStringsQuery(WCMFilter oFilter) throws WCMException {
		if (oFilter == null) {
			return new String[0];
		}
		WCMFilter oFilterCount = new WCMFilter(oFilter);
		oFilterCount.setSelect("count(" + oFilterCount.getSelect() + ")");
		int nICount = this.sqlExecuteIntQuery(oFilterCount);
		if (nICount <= 0) {
			return new String[0];
		}

		String[] sRtVal = new String[nICount];

		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(oFilter.toSQL());
			DBManager.setParameters(oPrepStatement, oFilter.getSearchValues());
			int nReturn = 0;
			oRS = oPrepStatement.executeQuery();
			while (oRS.next()) {
				if (nReturn >= sRtVal.length) {
					String[] sArrTemp = new String[sRtVal.length + 1];
					System.arraycopy(sRtVal, 0, sArrTemp, 0, sRtVal.length);
					sRtVal = sArrTemp;
				}
				sRtVal[nReturn++] = oRS.getString(1);
			}
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
		return sRtVal;
	}

	/**
	 * 执行SQL查询语句，返回COUNT(1)结果
	 * 
	 * @param oFilter
	 * @return int
	 * @throws WCMException
	 */
	public int sqlExecuteCountQuery(WCMFilter oFilter) throws WCMException {

		if (oFilter == null) {
			return -999;
		}
		int nICount = -999;
		Connection oConn = null;
		PreparedStatement oPrepStatement = null;
		ResultSet oRS = null;
		try {
			oConn = this.getConnection();
			oPrepStatement = oConn.prepareStatement(oFilter.toCountSQL());
			oPrepStatement.setMaxRows(1);
			DBManager.setParameters(oPrepStatement, oFilter.getSearchValues());

			oRS = oPrepStatement.executeQuery();
			if (oRS.next()) {
				nICount = oRS.getInt(1);
			}
		} catch (SQLException e) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label19","查询数据失败：SQL=") + oFilter.toSQL(), e);
		} finally {
			try {
				if (oConn != null) {
					this.freeConnection(oConn);
				}
				if (oPrepStatement != null) {
					oPrepStatement.close();
				}
				if (oRS != null) {
					oRS.close();
				}
			} catch (Exception e) {
			}
			;
		}
		return nICount;
	}

	/**
	 * 执行SQL更新语句
	 * 
	 * @param aSQL
	 * @return 最后一条语句的更新记录数
	 * @throws WCMException
	 */
	public int sqlExecuteUpdate(String[] aSQL) throws WCMException {

		if (aSQL.length < 1) {
			return 0;
		}

		Connection oConn = null;
		java.sql.Statement oStatement = null;
		int i = -1;
		int n = 0;
		try {
			oConn = this.getConnection();
			oStatement = oConn.createStatement();
			// There is no commit or rollback here, so whether earlier statements stay applied
			// after a later one fails depends on the connection's auto-commit setting.
			for (i = 0; i < aSQL.length; i++) {
				if (aSQL[i] != null) {
					n = oStatement.executeUpdate(aSQL[i]);
				}
			}
			return n;
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label20","执行SQL语句失败") + (i >= 0 ? ":" + aSQL[0] : "") + "（Application._sqlExecuteUpdate）", e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
			if (oStatement != null) {
				try {
					oStatement.close();
				} catch (Exception ee) {
				}
				;
			}
		}
	}

	/**
	 * 执行SQL更新语句
	 * 
	 * @param sSQL
	 * @return 更新记录数
	 * @throws WCMException
	 */
	public int sqlExecuteUpdate(String sSQL) throws WCMException {

		if (sSQL == null) {
			return 0;
		}

		Connection oConn = null;
		java.sql.Statement oStatement = null;
		int nReturn = 0;
		try {
			oConn = this.getConnection();
			oStatement = oConn.createStatement();
			return oStatement.executeUpdate(sSQL);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label20","执行SQL语句失败") + sSQL + "（Application._sqlExecuteUpdate）", e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
			if (oStatement != null) {
				try {
					oStatement.close();
				} catch (Exception ee) {
				}
				;
			}
		}
	}

	/**
	 * 执行SQL语句，参数为整数
	 * 
	 * @param aSQL
	 * @param xValues
	 * @throws WCMException
	 */
	public void sqlExecuteUpdate(String[] aSQL, int[] xValues) throws WCMException {
		Connection oConn = this.getConnection();
		PreparedStatement preStatement = null;
		int i = -1;
		try {
			// Only logs when auto-commit is off and runs the statements anyway.
			if (!oConn.getAutoCommit()) {
				logger.error("sqlExecuteUpdate not  autocommit");
			}
			for (i = 0; i < aSQL.length; i++) {
				if (aSQL[i] != null) {
					// Each statement is prepared, run and closed before the next, so at most one
					// is open at a time.
					preStatement = oConn.prepareStatement(aSQL[i]);

					// Fill params
					for (int j = 0; j < xValues.length; j++) {
						preStatement.setInt(j + 1, xValues[j]);
					}

					preStatement.executeUpdate();
					preStatement.close();
					preStatement = null;
				}
			}
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(DBManager.class,"DBManager.label21","执行") + aSQL[i] + I18NMessage.get(DBManager.class,"DBManager.label22","失败！"), e);
		} finally {
			if (preStatement != null) {
				try {
					preStatement.close();
				} catch (Exception e2) {
				}
			}

			this.freeConnection(oConn);
		}
	}

	/**
	 * The same as sqlExecuteUpdate(String[], int[]), with the statements last.
	 */
	public void sqlExecuteUpdate(int[] xValues, String... aSQL) throws WCMException {
		sqlExecuteUpdate(aSQL, xValues);
	}

	/**
	 * The same as sqlExecuteUpdate(String[], Object[]), with the statements last.
	 */
	public void sqlExecuteUpdate(Object[] xValues, String... aSQL) throws WCMException {
		sqlExecuteUpdate(aSQL, xValues);
	}

	/**
	 * The cast is needed: without it the call would resolve to this same String[] overload and
	 * recurse forever instead of reaching the Object[] version.
	 */
	public void sqlExecuteUpdate(String[] aSQL, String[] xValues) throws WCMException {
		sqlExecuteUpdate(aSQL, (Object[]) xValues);
	}

	/**
	 * 执行SQL语句，参数执行加载
	 * 
	 * @param aSQL
	 * @param xValues
	 * @throws WCMException
	 */
	public void sqlExecuteUpdate(String[] aSQL, Object[] xValues) throws WCMException {
		Connection oConn = this.getConnection();
		PreparedStatement preStatement = null;
		int i = 0;
		int j = 0;
		try {
			for (i = 0; i < aSQL.length; i++) {
				if (aSQL[i] != null) {
					preStatement = oConn.prepareStatement(aSQL[i]);
					// Fill params
					for (j = 0; j < xValues.length; j++) {
						if (xValues[j] instanceof CMyDateTime) {
							preStatement.setTimestamp(j + 1, ((CMyDateTime) xValues[j]).toTimestamp());
						} else {
							preStatement.setObject(j + 1, xValues[j]);
						}
					}

					preStatement.executeUpdate();
					preStatement.close();
					preStatement = null;
				}
			}
		} catch (Exception e) {
			// j is the index of the parameter being set; if executeUpdate fails after all
			// parameters are set, j equals xValues.length, so with three values the message names
			// parameter #4.
			throw new WCMException(I18NMessage.get(DBManager.class,"DBManager.label23","设置Paramer#") + (j + 1) + I18NMessage.get(DBManager.class,"DBManager.label24","失败！\nSQL=") + aSQL[i], e);
		} finally {
			if (preStatement != null) {
				try {
					preStatement.close();
				} catch (Exception e) {
				}
			}
			this.freeConnection(oConn);
		}
	}

	/**
	 * 设置preparedStatement参数
	 * 
	 * @param oPrepStatement
	 * @param lsSearchValues
	 * @throws WCMException
	 */
	public static void setParameters(PreparedStatement oPrepStatement, List lsSearchValues) throws WCMException {
		if (oPrepStatement == null || lsSearchValues == null || lsSearchValues.size() <= 0) {
			return;
		}

		int nICur = 0;
		// String binding depends on the singleton's database type, so this static call can start
		// the manager through getDBManager.
		DBType type = DBManager.getDBManager().getDBType();
		Object oBlockValue = null;
		try {
			for (nICur = 0; nICur < lsSearchValues.size(); nICur++) {
				oBlockValue = lsSearchValues.get(nICur);
				// A null entry is skipped without binding, though its position still counts, so
				// later values keep their indexes.
				if (oBlockValue == null) {
					continue;
				}
				if (oBlockValue instanceof java.lang.Long) {
					oPrepStatement.setLong(nICur + 1, ((Long) oBlockValue).longValue());
				} else if (oBlockValue instanceof java.lang.Float) {
					oPrepStatement.setFloat(nICur + 1, ((Float) oBlockValue).floatValue());
				} else if (oBlockValue instanceof java.lang.Double) {
					oPrepStatement.setDouble(nICur + 1, ((Double) oBlockValue).doubleValue());
				} else if (oBlockValue instanceof java.lang.Integer) {
					oPrepStatement.setInt(nICur + 1, ((Integer) oBlockValue).intValue());
				} else if (oBlockValue instanceof java.lang.String) {
					// 字符串由数据库类型负责设置
					type.setStringFieldValue(oPrepStatement, nICur + 1, (String) oBlockValue);
				} else if (oBlockValue instanceof com.calbedor.infra.util.CMyDateTime) {
					oPrepStatement.setTimestamp(nICur + 1, ((CMyDateTime) oBlockValue).toTimestamp());
				} else if (oBlockValue instanceof CDBText) {
					// CDBText is bound as a plain string of its text.
					oPrepStatement.setString(nICur + 1, ((CDBText) oBlockValue).getText());
				} else {
					// This exception is thrown inside the try, so the catch below wraps it again
					// with code 0 and the index and value in the message.
					throw new WCMException(1103, I18NMessage.get(DBManager.class,"DBManager.label25","未知的对象") + (nICur + 1) + I18NMessage.get(DBManager.class,"DBManager.label26","属性类型"));
				}
			}
		} catch (SQLException sqle) {
			throw new WCMException(40, I18NMessage.get(DBManager.class,"DBManager.label27","查询数据库，填写PreparedStatement参数[Index=") + (nICur + 1) + ", value=" + oBlockValue + I18NMessage.get(DBManager.class,"DBManager.label28","]时出错"), sqle);
		} catch (Exception e) {
			throw new WCMException(0, I18NMessage.get(DBManager.class,"DBManager.label27","查询数据库，填写PreparedStatement参数[Index=") + (nICur + 1) + ", value=" + oBlockValue + I18NMessage.get(DBManager.class,"DBManager.label28","]时出错"), e);
		}
	}

	/**
	 * 执行SQL查询，返回整型数值
	 * 
	 * @param sSQL
	 * @param xValues
	 * @return
	 * @throws WCMException
	 */
	public int sqlExecuteIntQuery(String sSQL, int[] xValues) throws WCMException {
		int result = -999;

		Connection oConn = this.getConnection();
		PreparedStatement preStatement = null;
		ResultSet oRs = null;

		try {
			preStatement = oConn.prepareStatement(sSQL);

			// Fill params
			for (int j = 0; j < xValues.length; j++) {
				preStatement.setInt(j + 1, xValues[j]);
			}
			preStatement.setMaxRows(1);
			oRs = preStatement.executeQuery();
			if (oRs.next()) {
				result = oRs.getInt(1);
			}

			// Closing and setting to null here leaves nothing for finally to close on the normal
			// path.
			oRs.close();
			oRs = null;

			preStatement.close();
			preStatement = null;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(DBManager.class,"DBManager.label29","执行SQL失败！"), e);
		} finally {
			if (oRs != null) {
				try {
					oRs.close();
				} catch (Exception e) {
				}
			}
			if (preStatement != null) {
				try {
					preStatement.close();
				} catch (Exception e) {
				}
			}

			this.freeConnection(oConn);
		}
		return result;
	}

	/**
	 * 执行SQL查询，返回字符型
	 * 
	 * @param sSQL
	 * @param xValues
	 * @return
	 * @throws WCMException
	 */
	public String sqlExecuteStringQuery(String sSQL, int[] xValues) throws WCMException {
		String result = null;

		Connection oConn = this.getConnection();
		PreparedStatement preStatement = null;
		ResultSet oRs = null;

		try {
			preStatement = oConn.prepareStatement(sSQL);

			// Fill params
			for (int j = 0; j < xValues.length; j++) {
				preStatement.setInt(j + 1, xValues[j]);
			}
			preStatement.setMaxRows(1);
			oRs = preStatement.executeQuery();
			if (oRs.next()) {
				result = oRs.getString(1);
			}

			oRs.close();
			oRs = null;

			preStatement.close();
			preStatement = null;
		} catch (Exception e) {
			throw new WCMException(I18NMessage.get(DBManager.class,"DBManager.label29","执行SQL失败！"), e);
		} finally {
			if (oRs != null) {
				try {
					oRs.close();
				} catch (Exception e) {
				}
			}
			if (preStatement != null) {
				try {
					preStatement.close();
				} catch (Exception e) {
				}
			}

			this.freeConnection(oConn);
		}
		return result;
	}

	/**
	 * 为PreparedStatement对象设置参数
	 * 
	 * @param oPrepStatement
	 * @param oFilter
	 * @throws WCMException
	 */
	public static void setParameters(PreparedStatement oPrepStatement, WCMFilter oFilter) throws WCMException {
		if (oPrepStatement == null || oFilter == null) {
			return;
		}

		DBManager.setParameters(oPrepStatement, oFilter.getSearchValues());
	}

	/**
	 * 重新装载DB信息
	 * 
	 * @throws WCMException
	 */
	public void reloadTableInfo(String tableName) throws WCMException {
		// Defaults to sending the reload to other cluster nodes after the local reload.
		this.reloadTableInfo(tableName, true);
	}

	/**
	 * reload the dbd information of the specific table
	 * 
	 * @param tableName
	 * @throws WCMException
	 */

	public void reloadTableInfo(String tableName, boolean notifyCluster) throws WCMException {
		// Reloads one table into the cache, ignoring a null or blank name, and then, if asked,
		// tells the cluster to reload it too.
		if (tableName == null || (tableName = tableName.trim()).length() == 0) {
			return;
		}

		Connection oConn = this.getConnection();
		try {
			this.getTableInfos().load(oConn, this.getDBType(), this.getDBConnConfig().getConnectionUser().toUpperCase(), tableName);
		} catch (Exception e) {
			// Only the non-broadcasting form retries: after 300 ms it loads once more on the same
			// connection, and if that also fails the first exception is thrown as code 1100.
			if (!notifyCluster) {
				logger.warn("Reload failed, sleep 300ms & take a second shot.", e);
				try {
					Thread.sleep(300);
					//重新执行一次，以便提高集群集中信息时的成功率;
					this.getTableInfos().load(oConn, this.getDBType(), this.getDBConnConfig().getConnectionUser().toUpperCase(), tableName);
					return;
				} catch (Exception ie) {
				}
			}
			throw new WCMException(1100, I18NMessage.get(DBManager.class,"DBManager.label32","装载指定表[") + tableName + I18NMessage.get(DBManager.class,"DBManager.label33","]失败！"), e);
		} finally {
			if (oConn != null) {
				this.freeConnection(oConn);
			}
		}
		// The broadcast runs only after the local reload succeeded, and the non-broadcasting form
		// stops here.
		if (!notifyCluster) {
			return;
		}
		// Cluster: notify other nodes to reload these!
		try {
			// The sender comes from DreamFactory by its id; the message name RELOAD.TABLE and the
			// table name go to the other nodes, and a failure is thrown even though the local
			// cache is already reloaded.
			IClusterMsgCenter msgSender = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
			msgSender.send("RELOAD.TABLE", new String[] { tableName });
		} catch (Exception e) {
			throw new WCMException("集群广播消息失败！", e);
		}
    }

    public static void main(String[] args) {
        // getDBManager already starts the manager here, so the later startup call runs on a
        // started instance.
        System.out.println(DBManager.getDBManager().isKeywords("WHILE"));
		try {
			DBManager.getDBManager().setServerName(I18NMessage.get(DBManager.class,"DBManager.label34","数据库管理器！"));
			DBManager.getDBManager().startup();
			logger.info(DBManager.getDBManager().toDBInfo());
			DBManager.getDBManager().shutdown();

		} catch (Exception e) {
			logger.error(I18NMessage.get(DBManager.class,"DBManager.label35","测试失败！"), e);
		}

	}

}
