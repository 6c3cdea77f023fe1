/*
 * Keeps one shared database manager that owns a connection pool, cached table and field metadata,
 * an ID field loader and a set of SQL keywords, and offers helpers that run SQL on pooled
 * connections. getDBManager() starts the shared instance when it is not running, and doStart()
 * hands the work to init(). init() loads the default connection config, builds the pool, then
 * loads table infos, the ID data and keywords in that order, and each of those loaders borrows a
 * connection from the pool. The query and update helpers take a connection, run their statements,
 * read or copy the result and hand the connection back in a finally block; the parameterised ones
 * bind values through setParameters. doShutdown() undoes init() through release(), and
 * reloadTableInfo() refreshes one table and can broadcast the change to the cluster.
 */
package com.calbedor.infra.persistent.db;

import com.calbedor.DreamFactory;
import com.calbedor.cluster.IClusterMsgCenter;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.InjectSQLHelper;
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
import com.calbedor.util.dbcp.ConnectionCache;

import java.sql.CallableStatement;
import java.sql.Connection;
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

/*
 * DBManager: 数据库系统管理工具
 * 通过getDBManager()获取共享实例，未启动时会自动调用startup()。
 */

public class DBManager extends BaseServer {

	private static final Logger logger = Logger.getLogger(DBManager.class
			.getName());

	/**
	 * Created lazily by initDBPool and set back to null by closeDBPool; while it is null,
	 * freeConnection ignores the connections it is given.
	 */
	protected ConnectionPool m_oDBPool = null;
	/**
	 * Filled by initTableInfos, which clears and refills an existing object rather than replacing
	 * it, so references already handed out see the new contents.
	 */
	private TableInfos m_oTableInfos; // 数据库字段配置信息对象
	/**
	 * Set to null on shutdown; getDBIdManager creates and loads it again the next time it is asked
	 * for.
	 */
	private DBIdManager m_oDbIdManager = null; // 数据库ID字段对象
	/**
	 * Default connection config set by loadConfig. The pool, the database type and the user name
	 * used for metadata all come from it, so it must be set before initDBPool runs.
	 */
	private DBConnectionConfig m_oDBConnConfig;

	/**
	 * Created when the class loads; getDBManager always returns this one instance, or null.
	 */
	private static DBManager m_oDBManager = new DBManager(); // 本类实例
	/**
	 * Holds driver keywords trimmed and upper-cased, plus the keys of the WCMDBKeyWords bundle
	 * exactly as written; it stays null until initDBKeywords first builds it.
	 */
	private Set m_oDBKeywords = null;// 数据库所有关键字
	
	/**
	 * Null or blank names count as keywords, so such names are refused. Other names are trimmed
	 * and upper-cased before the lookup, so " while " matches "WHILE". Bundle keys are stored
	 * without upper-casing, so a lower-case bundle key never matches.
	 */
	public boolean isKeywords(String _sFieldName) {
		if(CMyString.isEmpty(_sFieldName))
			return true;
		String sFieldName = _sFieldName.trim().toUpperCase();
		return m_oDBKeywords.contains(sFieldName);
	}

    /**
     * Starts the shared instance on first use. If it still reports that it has not started, the
     * method prints an error and returns null, so callers have to handle a null result.
     */
    public static DBManager getDBManager() {
    	if(!m_oDBManager.isStarted()) {
    		m_oDBManager.startup();
    		if(!m_oDBManager.isStarted()){
    			System.err.println(I18NMessage.get(DBManager.class,
                "DBManager.label1",  
                "系统启动异常,数据库启动失败!")); 
    			return null;
    		}
    	}
    	return m_oDBManager;
    }
    
    /**
     * Takes the default config from DBConnectionMapper; everything init() does after this step
     * reads it.
     */
    private void loadConfig() {
    	setDBConfig(DBConnectionMapper.getInstance().getDefaultDBConnectionConfig());
    }
    
    /**
     * Clears the mapper's cache and drops the config, so getDBConnConfig returns null until
     * loadConfig runs again.
     */
    private void clearConfig() {
    	DBConnectionMapper.getInstance().clear();
    	setDBConfig(null);
    }
    /**
     * 初始化所有的相关信息
     * 
     * @return 初始化成功与否
     */
    private boolean init() throws WCMException {
    	
		// 初始化配置
		if (!initConfig()) {
			// Returns before any config or pool exists; doStart passes this false straight back.
			return false;
		}
		
		// 装载默认的数据库连接配置
		loadConfig();

		// 创建数据库连接池
		initDBPool();

		//初始化系统信息
		if(!loadSystemInfo())
			return false;
		
		// 装载数据库字段配置信息
		initTableInfos();

		// 装载ID字段信息
		initDBIdManager();
		
		//加载数据库所有关键字
		initDBKeywords();
		// Reached only when every step passed. Failures in the pool, table or ID loading throw
		// WCMException instead of returning false, while a keyword loading failure is only logged.
		return true;
    }

	/**
	 * Always returns true as written, so init() goes on to loadConfig.
	 */
	private boolean initConfig() {
		return true;
	}
	
	/**
	 * Always returns true as written, so init() goes on to load table infos.
	 */
	private boolean loadSystemInfo(){
		return true;
	}

	/**
	 * 加载数据库的所有关键字，包括自定义的关键字
	 */
	private void initDBKeywords() {
		// Borrows a pooled connection to read driver metadata; the finally block returns it even
		// when loading fails.
		Connection conn = null;
		try {
			conn = getConnection();
			// A new set replaces the old one, so a second start does not keep entries from the
			// earlier run.
			m_oDBKeywords = new HashSet(100);
			// The driver returns a comma-separated list, so "limit, merge" gives LIMIT and MERGE
			// after trimming and upper-casing.
			String sKeywords = conn.getMetaData().getSQLKeywords();
			// 获取数据库关键字
			String[] pKeywords = sKeywords.split(",");
			String kw = null;
			for (int i = 0, len = pKeywords.length; i < len; i++) {
				kw = pKeywords[i].trim().toUpperCase();
				m_oDBKeywords.add(kw);
			}
			// 如果有自定义关键字，那么也进行添加
			ResourceBundle rb = ResourceBundle.getBundle("WCMDBKeyWords");
			Enumeration enuKeys = rb.getKeys();
			while (enuKeys.hasMoreElements()) {
				m_oDBKeywords.add(enuKeys.nextElement());
			}
		} catch (Exception e) {
			// The failure is logged, not thrown, so startup carries on. If getConnection failed
			// before the set was created, the field keeps its earlier value, which is null on the
			// first start.
			logger.error("init DB keywords fail!", e);
			return;
		} finally {
			freeConnection(conn);
		}
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the shared set.
	 */
	public Set getDBKeywords() {
		Set result = new HashSet(m_oDBKeywords.size());
		result.addAll(m_oDBKeywords);
		return result;
	}
	
	/**
	 * Unlike getDBKeywords, this walks the live shared set.
	 */
	public Iterator iteratorKeywords() {
		return m_oDBKeywords.iterator();
	}

	/**
	 * Tears down what init() built: the ID data, table infos, pool, config and keywords. The pool
	 * is closed before the config is cleared.
	 */
	private void release() {
		// 清空数据库ID字段信息
		clearDBIdManager();

		// 清空系统内存中的数据库字段信息
		clearTableInfos();

		// 关闭连接池
		closeDBPool();
		// 清空配置信息
		clearConfig();
		// 清空数据库关键字
		clearDBKeywords();
	}

	/**
	 * Empties the set but keeps it, so after shutdown isKeywords returns false for any name that
	 * is not blank.
	 */
	private void clearDBKeywords() {
		if (m_oDBKeywords != null) {
			m_oDBKeywords.clear();
		}
	}

    /**
     * Synchronized, with a null check inside, so concurrent first calls from getDBPool build only
     * one pool. An unknown driver class gives error code 10, and a SQLException while creating the
     * pool gives code 41.
     */
    private synchronized void initDBPool() throws WCMException {
    	// 已经创建以后就不再需要重新创建
    	if(m_oDBPool != null) 
    		return;
        // Needs the config set by loadConfig; with none loaded, getDBConnConfig() returns null and
        // this call fails.
        DBType currDBType=getDBConnConfig().getDBType();
        String sDriverClass=currDBType.getDriverClass();
        if(sDriverClass==null)
       	 throw new WCMException(
                    10,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label5",  
                    "初始化信息配置：DBTYPE指定的数据库类型无效（值=")+getDBConnConfig()+"）");
        try {
            // The pool is built from the whole connection config.
            m_oDBPool = new ConnectionPool(getDBConnConfig());
        } catch (SQLException ex) {
            logger.error(I18NMessage.get(DBManager.class,
            "DBManager.label6",  
            "连接缓冲池初始化失败: \nDB:")+getDBConnConfig().getConnectionURL(),ex);
            throw new WCMException(
                    41,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label7",  
                    "连接数据库出现异常！数据库信息为：")+getDBConnConfig(),ex);
        }
        
        logger.info(I18NMessage.get(DBManager.class,
        "DBManager.label8",  
        "连接缓冲池初始化成功: DBURL=")+getDBConnConfig().getConnectionURL());
    }
    
    /**
     * Does nothing when no pool exists. Setting the field to null lets getDBPool build a fresh
     * pool later.
     */
    private void closeDBPool() {
        if (m_oDBPool==null) return;
        m_oDBPool.close();
        m_oDBPool=null;
    }

    public DBConnectionConfig getDBConnConfig(){
    	return this.m_oDBConnConfig;
    }
    
    public void setDBConfig(DBConnectionConfig config){
    	this.m_oDBConnConfig = config;
    }

	/**
	 * Goes through getDBPool, so the first call can create the pool. A pool error and a null
	 * connection both end in error code 41. Callers return the connection with freeConnection.
	 */
	public Connection getConnection() throws WCMException {
		Connection oConn = null;
		try {
			oConn = getDBPool().getConnection();
		} catch (Exception ex) {
			throw new WCMException(41,
					I18NMessage.get(DBManager.class,
                    "DBManager.label9",  
                    "获取数据库连接时失败(Application.getConnection)"), ex);
		}
		if (oConn == null) {
			throw new WCMException(41,
					I18NMessage.get(DBManager.class,
                    "DBManager.label10",  
                    "没有找到有效可用的数据库连接(Application.getConnection)"));
		}
		return oConn;
	}
	
	/**
	 * Reads from the cached TableInfos, which are loaded on first use.
	 */
	public FieldInfo getFieldInfo(String _tableName, String _fieldName) throws WCMException{
		return getTableInfos().getFieldInfo(_tableName, _fieldName);
	}

	/**
	 * Also loads the TableInfos if they are not cached yet.
	 */
	public TableInfo getTableInfo(String _tableName) throws WCMException{
		return getTableInfos().getTableInfo(_tableName);
	}

    /**
     * Reads the type from the current config, so it needs loadConfig to have run.
     */
    public DBType getDBType() {
    	return getDBConnConfig().getDBType();
    }
	
	public int getDBTypeAsInt() {
		return getDBType().getType();
	}

	// 装载数据库字段配置信息
	private synchronized void initTableInfos() throws WCMException {
		// A second call keeps the same object and clears it, so references already handed out see
		// it refilled.
		if (m_oTableInfos == null) {
			m_oTableInfos = new TableInfos();
		} else
			m_oTableInfos.clear();

		Connection oConn = null;
		try { // 加载数据库中所有的表信息
			oConn = getDBPool().getConnection();
			// The connection user is passed upper-cased, so user "wcm" is passed as "WCM".
			m_oTableInfos.load(oConn, getDBConnConfig().getDBType(),
					getDBConnConfig().getConnectionUser().toUpperCase());
			logger.info(I18NMessage.get(DBManager.class,
                    "DBManager.label11",  
                    "装载数据库字段配置信息成功！"));
		} catch (Exception ex) {
			// Any failure, including a missing config or a failed connection, becomes error 1100.
			throw new WCMException(1100, I18NMessage.get(
                    DBManager.class, "DBManager.label12",  "装载数据库字段配置信息失败(Application.start)"),
					ex);
		} finally {
			if (oConn != null)
				freeConnection(oConn);
		}
	}
	
	/**
	 * A null or blank name raises code 10. The name is trimmed first, so " T " registers table
	 * "T".
	 */
	public void notifyAddTable(String _sTableName) throws WCMException{
		if(_sTableName==null || (_sTableName=_sTableName.trim()).length()==0){
			throw new WCMException(10,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label13",  
					"无效的数据库名称!"));
		}
		
		// Taken before the try block; if this throws, there is no connection to free.
		Connection conn = getConnection();
		try{
			// Loads the single table with the same database type and upper-cased user that
			// initTableInfos uses.
			getTableInfos().notifyAddTable(conn, getDBType(), getDBConnConfig().getConnectionUser().toUpperCase(), _sTableName);
		}catch(CMyException e){
			throw new WCMException(1100, I18NMessage.get(
                    DBManager.class, "DBManager.label32",  "装载指定表[")+_sTableName+I18NMessage.get(DBManager.class, "DBManager.label33",  "]失败！"), e);
		}finally{
			if(conn!=null)
				freeConnection(conn);
		}
	}

	/**
	 * Uses no connection; only the name is passed to the cached TableInfos.
	 */
	public void notifyRemoveTable(String _sTableName) throws WCMException{
		getTableInfos().notifyRemoveTable(_sTableName);
	}
	// 清空系统内存中的数据库字段信息
	private synchronized void clearTableInfos() {
		// Clears in place. getTableInfos reloads only when the field is null, so it will not
		// refill this object until initTableInfos runs again.
		if (m_oTableInfos == null)
			return;
		m_oTableInfos.clear();
	}

	// 装载ID字段信息
	private synchronized void initDBIdManager() throws WCMException {
		// Unlike TableInfos, the ID manager is created once and loaded again on every call. The
		// next-ID SQL comes from the current DBType.
		if (m_oDbIdManager == null)
			m_oDbIdManager = new DBIdManager();
		Connection oConn = null;
		try {
			oConn = getDBPool().getConnection();
			m_oDbIdManager.load(oConn, getDBType().sqlGetNextId());
			logger.info(I18NMessage.get(DBManager.class,
                    "DBManager.label14",  
                    "装载数据库ID字段信息成功！"));
		} catch (Exception ex) {
			throw new WCMException(1100, I18NMessage.get(
                    DBManager.class, "DBManager.label15",  "装载数据库ID字段信息失败(Application.start)"),
					ex);
		} finally {
			if (oConn != null)
				freeConnection(oConn);
		}
	}

    // 清空ID管理器
	private synchronized void clearDBIdManager() {
		if (m_oDbIdManager == null)
			return;
		// Dropping the reference, rather than clearing it, makes getDBIdManager rebuild and reload
		// it on the next request.
		m_oDbIdManager = null;
	}

    // 释放一个连接
    public void freeConnection(Connection _oConn) {
        // After closeDBPool this does nothing, so connections handed back after shutdown are
        // ignored here.
        if (m_oDBPool==null) return ;
        m_oDBPool.free(_oConn);
    }

    // 取得描述当前数据库信息的字符串
    public String toDBInfo() throws WCMException {
        String sInfo=I18NMessage.get(DBManager.class,
                "DBManager.label16",  
        		"当前数据库信息为：\nDBConfig:") + getDBConnConfig() + "\nDBPool:" +
                         getDBPool() + "\nTableInfos:" + m_oTableInfos + "\n";
        return sInfo;
    }

	/**
	 * Also creates the pool if it does not exist yet.
	 */
	public ConnectionCache getConnectionCache() throws WCMException {
		return getDBPool().getConnectionCache();
	}

    /**
     * Lazy entry point to the pool used by getConnection and the loaders.
     */
    private ConnectionPool getDBPool() throws WCMException {
    	if (m_oDBPool == null)
    		initDBPool();
    	return m_oDBPool;
    }
    
    /**
     * Rebuilds the ID manager after clearDBIdManager has set it to null.
     */
    public DBIdManager getDBIdManager() throws WCMException {
    	if(m_oDbIdManager == null)
    		initDBIdManager();
    	return m_oDbIdManager;
    }
    
    /**
     * Loads everything only when the field is null. An object that was cleared but still exists is
     * returned empty.
     */
    public TableInfos getTableInfos() throws WCMException {
    	if(m_oTableInfos == null)
    		initTableInfos();
    	return m_oTableInfos;
    }
    
	@Override
	protected void doShutdown() {
		// Shutdown hook; it frees everything init() built.
		release();
	}

	@Override
	protected boolean doStart() throws WCMException {
		// init()'s false result or WCMException goes back to whoever called the hook.
		return init();
	}
	
	 //********************************辅助函数： 执行SQL语句**********************//

    /**
     * 执行指定的存储过程
     * 
     * @param _strProc
     *            存储过程调用语句
     * @throws WCMException
     */
    public boolean sqlExecUpdateProcedure(String _strProc) throws WCMException {
        // A null call string returns false without touching the database.
        if (_strProc == null)
            return false;

        Connection oConn = null;
		CallableStatement proc = null;
		try {
			oConn = getConnection();
			// The text is wrapped in JDBC call escape syntax, so "p_clean(3)" becomes "{ call
			// p_clean(3)  }".
			proc = oConn.prepareCall("{ call " + _strProc + "  }");
			// execute() returns true only when the first result is a result set, so a procedure
			// that only updates gives false.
			return proc.execute();
		} catch (Exception ex) {
			throw new WCMException(1100,
					I18NMessage.get(DBManager.class,
                    "DBManager.label17",  
                    "执行指定的存储过程失败") + _strProc +
							 "（Application._sqlExecUpdateProcedure）", ex);
		} finally {
			// The connection goes back to the pool first, and then the statement is closed.
			if (oConn != null)
				freeConnection(oConn);
			if (proc != null) {
				try {
					proc.close();
				} catch (Exception ex) {
				}
			}
		}
    }

    /**
     * 执行查询语句，不限制记录数
     * 
     * @param _strSQL
     *            SQL语句
     * @return 查询结果
     * @throws WCMException
     */
    public ResultSet sqlExecuteQuery(String _strSQL) throws WCMException {
        // A limit of 0 means no row limit.
        return sqlExecuteQuery(_strSQL, 0);
    }

    /**
     * 执行查询语句，此查询语句可以查询至多_nMaxSize个记录
     * 
     * @param _strSQL
     *            SQL语句
     * @param _nMaxSize
     *            最大记录数，如小于1表示查询所有复合条件的记录
     * @return 查询结果集合
     * @throws WCMException
     */
    public ResultSet sqlExecuteQuery(String _strSQL,int _nMaxSize) throws WCMException {
        // SQL shorter than 5 characters returns null without running; a null SQL throws
        // NullPointerException here.
        if (_strSQL.length() < 5)
            return null;
        //SQL注入漏洞检测
        InjectSQLHelper.validSQL(_strSQL, null);
        Connection oConn = null;
        java.sql.Statement oStmt = null;
        ResultSet rsData = null;
        
        try {
            oConn = getConnection();

            oStmt = oConn.createStatement();
            // Only positive limits are applied, so 0 or -1 returns every row.
            if(_nMaxSize>0)
            	oStmt.setMaxRows(_nMaxSize);
            // Rows are copied into a disconnected CachedRowSet, so the caller can still read them
            // after the statement closes and the connection goes back to the pool in finally.
            CachedRowSet oRowSet = RowSetProvider.newFactory().createCachedRowSet();
            oRowSet.populate(oStmt.executeQuery(_strSQL));
            rsData = oRowSet;
        } catch (SQLException ex) { // SQL异常
            // A SQLException maps to code 40 and any other failure to code 0; both messages carry
            // the SQL text.
            throw new WCMException(40,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label18",  
                    "查询数据失败app._sqlExecuteQuery：SQL=") + _strSQL, ex);
        }catch (Exception ex) { // 其他异常
            throw new WCMException(0,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label18",  
                    "查询数据失败app._sqlExecuteQuery：SQL=") + _strSQL, ex);
        }finally {
			if (oStmt != null)
				try { oStmt.close(); } catch (Exception ex) { }
			if (oConn != null)
				freeConnection(oConn);
        }
        return rsData;
    }

    /**
     * 执行查询语句，此查询语句只查询一个整形数字，如下列形式的语句： select key from xxx where
     * yyy=zzz
     * 
     * @param _strSQL
     *            查询语句
     * @return -999：表示语句无效或没有查询到结果
     * @throws WCMException
     */
    public int sqlExecuteIntQuery(String _strSQL) throws WCMException {
        // Short SQL and a query with no row both give -999.
        if (_strSQL.length() < 5) return -999;
        //SQL注入漏洞检测
        InjectSQLHelper.validSQL(_strSQL, null);
        int nResult = -999;

        Connection oConn = null;
        java.sql.Statement oStmt = null;
        ResultSet rsData = null;

        try {
            oConn = getConnection();

            oStmt = oConn.createStatement();
			// Only the first column of the first row is read.
			oStmt.setMaxRows(1);

            rsData = oStmt.executeQuery(_strSQL);

            // A SQL NULL in that column gives 0 from getInt, not -999.
            if (rsData.next())  nResult = rsData.getInt(1);
        } catch (SQLException ex) { // SQL异常
            throw new WCMException(40,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label18",  
                    "查询数据失败app._sqlExecuteQuery：SQL=") + _strSQL, ex);
        }catch (Exception ex) { // 其他异常
            throw new WCMException(0,
                    I18NMessage.get(DBManager.class,
                    "DBManager.label18",  
                    "查询数据失败app._sqlExecuteQuery：SQL=") + _strSQL, ex);
        }
        finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
        }
        return nResult;
    }

	/**
	 * 执行查询语句，此查询语句只查询一个整形数字，如下列形式的语句： select key from xxx where
	 * yyy=zzz
	 * 
	 * @param _filter
	 *            查询条件
	 * @return -999：表示条件为空或没有查询到结果
	 * @throws WCMException
	 */
	public int sqlExecuteIntQuery(WCMFilter _filter) throws WCMException {
		// A null filter gives -999. Otherwise the filter's SQL and search values go to the
		// PreparedStatement variant below, with no length check.
		if(_filter==null) {
			return -999;
		}
		String sSQL=_filter.toSQL();
		List lParameters=_filter.getSearchValues();
		return sqlExecuteIntQuery(sSQL,lParameters);
	}

	/**
	 * setParameters binds the list in order, so element i goes to placeholder i+1.
	 */
	public int sqlExecuteIntQuery(String _sSQL, List _lParameters) throws WCMException {
		//SQL注入漏洞检测
		InjectSQLHelper.validSQL(_sSQL, _lParameters);
		
		int nResult = -999;
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		try {
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_sSQL);
			oStmt.setMaxRows(1);
			setParameters(oStmt, _lParameters);
			
			rsData = oStmt.executeQuery();

			if (rsData.next())
				nResult = rsData.getInt(1);
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
		return nResult;
	}

	/**
	 * _lDefault is returned only when no row matches; a NULL first column gives 0 from getLong
	 * instead.
	 */
	public long sqlExecuteQuery(String _sSQL, List _lParameters, long _lDefault) throws WCMException {
		//SQL注入漏洞检测
		InjectSQLHelper.validSQL(_sSQL, _lParameters);
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
			
		try {
			
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_sSQL);
			//Long类型数据的获取只有一个
			oStmt.setMaxRows(1);
			setParameters(oStmt, _lParameters);
			
			rsData = oStmt.executeQuery();

			if (rsData.next())
				return rsData.getLong(1);
			else
				return _lDefault;
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Picked over the long variant by the type of the third argument: passing 0 calls this one,
	 * passing 0L calls the long one. A NULL column gives 0, not the default.
	 */
	public int sqlExecuteQuery(String _sSQL, List _lParameters, int _lDefault) throws WCMException {
		//SQL注入漏洞检测
		InjectSQLHelper.validSQL(_sSQL, _lParameters);
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
			
		try {
			
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_sSQL);
			//Int类型数据的获取只有一个
			oStmt.setMaxRows(1);
			setParameters(oStmt, _lParameters);
			
			rsData = oStmt.executeQuery();

			if (rsData.next())
				return rsData.getInt(1);
			else
				return _lDefault;
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _sSQL, ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 该方法使用了两次与数据库的交互
	 * 
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public int[] sqlExecuteIntsQuery(WCMFilter _filter) throws WCMException {
		// A null filter gives an empty array.
		if(_filter == null) {
			return new int[0];
		}
		
		// 交互一：获取查询结果数量
		WCMFilter countFilter = new WCMFilter(_filter);
		countFilter.setSelect("count("+countFilter.getSelect()+")");
		int nCount = sqlExecuteIntQuery(countFilter);
		
		// A count of 0, or -999 when no row came back, returns an empty array without a second
		// query.
		if(nCount <= 0) {
			return new int[0];
		}
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		
		// Sized from the count. If more rows arrive in the second query, the array grows one slot
		// per extra row; if fewer arrive, the trailing slots stay 0.
		int[] pResults = new int[nCount];
		// 交互二：获取记录内容
		try {
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_filter.toSQL());
			setParameters(oStmt, _filter.getSearchValues());
			
			int index = 0;
			rsData = oStmt.executeQuery();
			while(rsData.next()) {
				if(index >= pResults.length) {
					int[] pTemp = new int[pResults.length+1];
					System.arraycopy(pResults, 0, pTemp, 0, pResults.length);
					pResults = pTemp;
				}
				
				// Reads the first column as an int, so a SQL NULL is stored as 0.
				pResults[index++] = rsData.getInt(1);
			}
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40, I18NMessage.get(
					DBManager.class, "DBManager.label19", "查询数据失败：SQL=")
					+ _filter.toSQL(), ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _filter.toSQL(), ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
		
		// 两次交互的结果
		return pResults;
	}
	
	/**
	 * 该方法使用了两次与数据库的交互
	 * 
	 * @param _filter
	 * @return
	 * @throws WCMException
	 */
	public String[] sqlExecuteStringsQuery(WCMFilter _filter) throws WCMException {
		if(_filter == null) {
			return new String[0];
		}
		
		// 交互一：获取查询结果数量
		WCMFilter countFilter = new WCMFilter(_filter);
		// Same count step as the int version, so DOCID is counted as count(DOCID).
		countFilter.setSelect("count("+countFilter.getSelect()+")");
		int nCount = sqlExecuteIntQuery(countFilter);
		
		if(nCount <= 0) {
			return new String[0];
		}
		
		// Sized from the count. Extra rows grow the array one slot each, and missing rows leave
		// trailing null entries.
		String[] pResults = new String[nCount];
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		
		// 交互二：获取记录内容		
		try {
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_filter.toSQL());
			setParameters(oStmt, _filter.getSearchValues());
			
			int index = 0;
			rsData = oStmt.executeQuery();
			while(rsData.next()) {
				if(index >= pResults.length) {
					String[] pTemp = new String[pResults.length+1];
					System.arraycopy(pResults, 0, pTemp, 0, pResults.length);
					pResults = pTemp;
				}
				
				// Reads the first column as a string, so a SQL NULL stays null.
				pResults[index++] = rsData.getString(1);
			}
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40, I18NMessage.get(
					DBManager.class, "DBManager.label19", "查询数据失败：SQL=")
					+ _filter.toSQL(), ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _filter.toSQL(), ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
		
		// 两次交互的结果
		return pResults;
	}
	
	/**
	 * Counts in one round trip using the filter's own toCountSQL; a null filter or no row gives
	 * -999.
	 */
	public int sqlExecuteCountQuery(WCMFilter _filter) throws WCMException {
		if(_filter==null) {
			return -999;
		}
		
		int nResult = -999;
		
		Connection oConn = null;
		PreparedStatement oStmt = null;
		ResultSet rsData = null;
		try {
			oConn = getConnection();

			oStmt = oConn.prepareStatement(_filter.toCountSQL());
			oStmt.setMaxRows(1);
			setParameters(oStmt, _filter.getSearchValues());
			
			rsData = oStmt.executeQuery();

			if (rsData.next())
				nResult = rsData.getInt(1);
		} catch (SQLException ex) { // SQL异常
			throw new WCMException(40,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _filter.toSQL(), ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class, "DBManager.label19",
							"查询数据失败：SQL=")
							+ _filter.toSQL(), ex);
		} finally {
			try {
				if (oConn != null)
					freeConnection(oConn);
				if (oStmt != null)
					oStmt.close();
				if (rsData != null)
					rsData.close();
			} catch (Exception ex) {
			}
		}
		return nResult;
	}
    
    /**
     * 执行指定的SQL数据更新语句组
     * 
     * @param _strSQLs
     *            待执行的SQL语句
     * @return 最后一条语句影响到的记录数
     * @throws WCMException
     */
    public int sqlExecuteUpdate(String[] _strSQLs) throws WCMException {
    	
        // An empty array returns 0; a null array throws NullPointerException.
        if(_strSQLs.length< 1) return 0;
        Connection oConn = null;
        Statement oStmt = null;
        // i starts at -1 so the error message can tell whether the loop had begun.
        int i=-1,nRet = 0;
        try {
            oConn = getConnection();
       
            oStmt = oConn.createStatement();
            // All statements share one Statement and run in order, and null entries are skipped.
            // Only the last update count is returned, so counts 3 and then 1 return 1. Statements
            // that ran before a failure stay applied when the connection auto-commits.
            for(i=0;i<_strSQLs.length;i++){
            	if(_strSQLs[i] != null)
            		nRet =oStmt.executeUpdate(_strSQLs[i]);
            }
            return nRet;
        } 
        catch (Exception ex) { // 其他异常
            throw new WCMException(1100,
                    I18NMessage.get(DBManager.class,
            "DBManager.label20",  "执行SQL语句失败")+(i>=0 ? (":"+_strSQLs[0]):"")+"（Application._sqlExecuteUpdate）",ex);
        } finally {
        	if (oConn != null)
        		freeConnection(oConn);
        	try {
                if (oStmt!=null) oStmt.close();
        	} catch (Exception ex2) {
        	}
        }
    }
    
    /**
     * 执行指定的SQL数据更新语句
     * 
     * @param _strSQL
     *            待执行的SQL语句
     * @return 影响到的记录数
     * @throws WCMException
     */
    public int sqlExecuteUpdate(String _strSQL) throws WCMException{
		// A null SQL returns 0 without taking a connection.
		if(_strSQL == null) return 0;
		Connection oConn = null;
	    Statement oStmt = null;
		int nRet = 0;
		try {
		    oConn = getConnection();
			oStmt = oConn.createStatement();
			nRet =  oStmt.executeUpdate(_strSQL);
			return nRet;
		}catch(Exception ex){
            throw new WCMException(1100,
                    I18NMessage.get(DBManager.class,
            "DBManager.label20",  "执行SQL语句失败")+_strSQL+"（Application._sqlExecuteUpdate）",ex);
		}finally {
        	if (oConn != null)
        		freeConnection(oConn);
        	try {
                if (oStmt!=null) oStmt.close();
        	} catch (Exception ex2) {
        	}
		}
	}
    
    /**
     * 使用PreparedStatement的方式执行指定的SQL语句组，所有语句使用同样的整型参数
     * 
     * @see #sqlExecuteUpdate(String[], int[])
     * @param _pParamerters
     * @param _pUpdateSQL
     * @throws WCMException
     */
    public void sqlExecuteUpdate(int[] _pParamerters,String... _pUpdateSQL) throws WCMException{
    	// Varargs form; it calls the String[], int[] variant with the arguments swapped.
    	sqlExecuteUpdate(_pUpdateSQL, _pParamerters);
    }
    
    /**
     * 使用PreparedStatement的方式执行指定的SQL语句组，_pParamerters为参数值，
     * 每条语句都使用同样的参数，逐条执行。
     * 
     * 使用PreparedStatement可以减少例如(')这样的字符的转义错误。
     * @param _pUpdateSQL
     * @param _pParamerters
     * @throws WCMException
     */
    public void sqlExecuteUpdate(String[] _pUpdateSQL,int[] _pParamerters)throws WCMException{
    	// Taken before the try block; if this throws, there is nothing to free.
    	Connection conn=getConnection();
    	PreparedStatement preStm=null;
    	int i=-1;
    	try {
    		// Only logs when auto-commit is off. The statements still run, and no commit is issued
    		// here.
    		if(!conn.getAutoCommit())
    			logger.error("sqlExecuteUpdate not  autocommit");
    		for(i=0;i<_pUpdateSQL.length;i++){
    			if(_pUpdateSQL[i] != null){
					// Each non-null statement gets its own PreparedStatement with every int bound
					// in order, so parameters {5,7} set ?1=5 and ?2=7 on each statement.
					preStm =conn.prepareStatement(_pUpdateSQL[i]);
					for(int j=0;j<_pParamerters.length;j++)
						preStm.setInt(j+1, _pParamerters[j]);
					preStm.executeUpdate();
					preStm.close();
					// Closed and set to null after each statement, so the finally block only
					// closes one left open by a failure.
					preStm=null;
    			}
    		}
    	}	catch (Exception e) {
    		// i points at the statement that failed.
    		throw new WCMException(I18NMessage.get(DBManager.class,
            "DBManager.label21",  "执行")+_pUpdateSQL[i]+I18NMessage.get(DBManager.class,
            "DBManager.label22",  "失败！"),e);
		}finally{
			if(preStm!=null){
				try{
					preStm.close();
				}catch(Exception e){
				//不处理
				}
			}
			freeConnection(conn);
		}
    }
    
    /**
     * 执行指定的sql语句
     * @see #sqlExecuteUpdate(String[], Object[])
     * @param _pUpdateSQL
     * @param _pParamerters
     * @throws WCMException
     */
    public void sqlExecuteUpdate(String[] _pUpdateSQL,String[] _pParamerters)throws WCMException{
    	// The casts pick the String[], Object[] overload, so this method does not call itself.
    	sqlExecuteUpdate((String[])_pUpdateSQL,(Object[])_pParamerters);
    }


    
    /**
     * 执行指定的sql语句
     * @see #sqlExecuteUpdate(String[], Object[])
     * @param _pParamerters
     * @param _pUpdateSQL
     * @throws WCMException
     */
    public void sqlExecuteUpdateNew(Object[] _pParamerters,String... _pUpdateSQL)throws WCMException{
    	// Same forwarding as sqlExecuteUpdate(Object[], String...), with the arguments swapped
    	// into the String[], Object[] order.
    	sqlExecuteUpdate(_pUpdateSQL, _pParamerters);
    }
    
    /**
     * 使用PreparedStatement的方式执行指定的SQL语句组，所有语句使用同样的参数
     * 
     * 参数类型为Object，参数按照类型进行赋值
     * @see #sqlExecuteUpdate(String[], Object[])
     * @param _pParamerters
     * @param _pUpdateSQL
     * @throws WCMException
     */
    public void sqlExecuteUpdate(Object[] _pParamerters, String... _pUpdateSQL)throws WCMException{
    	// Varargs form; it calls the String[], Object[] variant with the arguments swapped.
    	sqlExecuteUpdate(_pUpdateSQL, _pParamerters);
    }
    
    
    /**
     * 使用PreparedStatement的方式执行指定的SQL语句组，_pParamerters为参数值，
     * 每条语句都使用同样的参数，逐条执行。
     * 
     * 使用PreparedStatement可以减少例如(')这样的字符的转义错误。
     * 
     * 参数类型为Object，参数按照类型进行赋值
     * @param _pUpdateSQL
     * @param _pParamerters
     * @throws WCMException
     */
    public void sqlExecuteUpdate(String[] _pUpdateSQL,Object[] _pParamerters)throws WCMException{
    	Connection conn=getConnection();
    	PreparedStatement preStm=null;
    	int i=0;
    	int j=0;
    	try {
    		for(i=0;i<_pUpdateSQL.length;i++){
    			if(_pUpdateSQL[i] != null){
					preStm =conn.prepareStatement(_pUpdateSQL[i]);
					for(j=0;j<_pParamerters.length;j++) {
						// CMyDateTime is bound as a Timestamp; every other value goes through
						// setObject and the driver's type mapping.
						if(_pParamerters[j] instanceof CMyDateTime) {
							preStm.setTimestamp(j+1, ((CMyDateTime)_pParamerters[j]).toTimestamp());
						} else
							preStm.setObject(j+1, _pParamerters[j]);
					}
					preStm.executeUpdate();
					preStm.close();
					preStm=null;
    			}
    		}
    	}	catch (Exception e) {
    		// j+1 names the parameter being set. When executeUpdate itself fails, it is one past
    		// the last parameter, so two parameters report #3.
    		throw new WCMException(I18NMessage.get(DBManager.class,
            "DBManager.label23",  "设置Paramer#")+(j+1)+I18NMessage.get(DBManager.class,
            "DBManager.label24",  "失败！\nSQL=")+_pUpdateSQL[i],e);
		}finally{
			if(preStm!=null){
				try{
					preStm.close();
				}catch(Exception e){
				//不处理
				}
			}
			freeConnection(conn);
		}
    }
	
	/**
	 * 为创建了的PreparedStatement对象设置参数
	 * 
	 * @param _oPreStmt
	 *            JDBC预查询对象
	 * @param listSearchValues
	 *            参数列表对象
	 * @throws WCMException
	 *             WCM自定义异常
	 */
	public static void setParameters(PreparedStatement _oPreStmt,
			List listSearchValues) throws WCMException {
		// Nothing is bound for a null statement or for a null or empty list.
		if ((_oPreStmt == null) || (listSearchValues == null)
				|| (listSearchValues.size() <= 0))
			return;

		// Goes through getDBManager, which can start the shared instance and returns null if that
		// fails.
		DBType currDbType = getDBManager().getDBType();// 获取当前数据库的类型
		int i = 0;
		Object value = null;

		try {
		// 为PreparedStatement填写参数
			i = 0;
			int nSize=listSearchValues.size();
			for (; i < nSize; i++) {
				value = listSearchValues.get(i);
				// A null value calls no setter, but the position still moves on, so [5, null, "x"]
				// binds only ?1 and ?3.
				if (value == null){
					//NULL类型不用处理
				}else{
					if (value instanceof Long) // Long的处理
						_oPreStmt.setLong(i + 1, ((Long) value).longValue());
					else if (value instanceof Float) // Float的处理
						_oPreStmt.setFloat(i + 1, ((Float) value).floatValue());
					else if (value instanceof Double) // Double的处理
						_oPreStmt.setDouble(i + 1, ((Double) value)
								.doubleValue());
					else if (value instanceof Integer) // Integer的处理
						_oPreStmt.setInt(i + 1, ((Integer) value).intValue());
					else if (value instanceof String) // String的处理
						currDbType.setStringFieldValue(_oPreStmt, i + 1,
								(String) value);

				    else if (value instanceof CMyDateTime) // CMyDateTime的处理
					_oPreStmt.setTimestamp(i + 1, ((CMyDateTime) value)
							.toTimestamp());
				    else if(value instanceof CDBText) // CDBText的处理
				    	_oPreStmt.setString(i+1, ((CDBText)value).getText());
				    else {
						// Types not handled here, such as Boolean or Short, raise code 1103 with
						// the 1-based index; the catch (Exception) below wraps it again under code
						// 0.
						throw new WCMException(1103,
								I18NMessage.get(DBManager.class,
                                "DBManager.label25",  
                                "未知的对象")
										+ (i + 1)
										+ I18NMessage.get(DBManager.class,
                                "DBManager.label26",  "属性类型"));
				    }
			    }
			}
		} catch (SQLException ex) { // SQL异常
			// The message gives the 1-based index and the value that failed.
			throw new WCMException(40,
					I18NMessage.get(DBManager.class,
	                "DBManager.label27",  
	                "查询数据库，填写PreparedStatement参数[Index=")
							+ (i + 1) + ", value=" + value
							+ I18NMessage.get(DBManager.class,
	                "DBManager.label28",  "]时出错"), ex);
		} catch (Exception ex) { // 其他异常
			throw new WCMException(0,
					I18NMessage.get(DBManager.class,
	                "DBManager.label27",  
	                "查询数据库，填写PreparedStatement参数[Index=")
							+ (i + 1) + ", value=" + value
							+ I18NMessage.get(DBManager.class,
	                "DBManager.label28",  "]时出错"), ex);
		}
	}

    /**
     * 执行查询语句，此查询语句只查询一个整形数字，如下列形式的语句： select key from xxx where
     * yyy=zzz
     * 
     * 使用PreparedStatement的方式执行语句，可以减少例如(')这样的字符的转义错误。
     * 
     * @param _sQuerySQL
     *            查询语句
     * @param _pParamerters
     *            整型参数
     * @return -999：表示没有查询到结果
     * @throws WCMException
     */
    public int sqlExecuteIntQuery(String _sQuerySQL, int[] _pParamerters) throws WCMException {
    	
    	//SQL注入漏洞检测
    	InjectSQLHelper.validSQL(_sQuerySQL, _pParamerters);
    	
        // -999 is returned when no row matches.
        int nResult = -999;

        Connection conn = getConnection();
        PreparedStatement  preStm=null;
        ResultSet rsData = null;

        try {
        	preStm =conn.prepareStatement(_sQuerySQL);
        	// Binds the ints in order, then limits the result to one row.
        	for(int j=0;j<_pParamerters.length;j++)
        		preStm.setInt(j+1, _pParamerters[j]);
        	preStm.setMaxRows(1);
            rsData = preStm.executeQuery();
            if (rsData.next()) nResult = rsData.getInt(1);
            rsData.close();
            rsData=null;
            // Closed and set to null on success, so the finally block has nothing left to close.
            preStm.close();
            preStm=null;
        } 
        catch (Exception e) {
        	// Any failure, including a SQLException, is wrapped with the general "SQL failed"
        	// message.
        	throw new WCMException(I18NMessage.get(DBManager.class,
            "DBManager.label29",  "执行SQL失败！"), e);
        }
        finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception e2) {
				}
			}
			if (preStm != null) {
				try {
					preStm.close();
				} catch (Exception e2) {
				}
			}
			freeConnection(conn);
        }
        return nResult;
    }
    
    /**
     * 执行查询语句，此查询语句只查询一个字符串，如下列形式的语句： select key from xxx where
     * yyy=zzz
     * 
     * 使用PreparedStatement的方式执行语句，可以减少例如(')这样的字符的转义错误。
     * 
     * @param _sQuerySQL
     *            查询语句
     * @param _pParamerters
     *            整型参数
     * @return null:表示没有查询到结果
     * @throws WCMException
     */
    public String sqlExecuteStringQuery(String _sQuerySQL, int[] _pParamerters) throws WCMException {
    	//SQL注入漏洞检测
    	InjectSQLHelper.validSQL(_sQuerySQL, _pParamerters);
    	
        // Stays null when no row matches or the column is SQL NULL.
        String sResult = null;

        Connection conn = getConnection();
        PreparedStatement  preStm=null;
        ResultSet rsData = null;

        try {
        	preStm =conn.prepareStatement(_sQuerySQL);
        	for(int j=0;j<_pParamerters.length;j++) {
        		preStm.setInt(j+1, _pParamerters[j]);
        	}
        	preStm.setMaxRows(1);
            rsData = preStm.executeQuery();
            // Only the first column of the first row is read.
            if (rsData.next()) sResult = rsData.getString(1);
            rsData.close();
            rsData = null;
            preStm.close();
            preStm = null;
        } catch (Exception e) {
        	throw new WCMException(I18NMessage.get(DBManager.class,
            "DBManager.label29",  "执行SQL失败！"), e);
        } finally {
			if (rsData != null) {
				try {
					rsData.close();
				} catch (Exception e2) {
				}
			}
			if (preStm != null) {
				try {
					preStm.close();
				} catch (Exception e2) {
				}
			}
			freeConnection(conn);
        }
        return sResult;
    }

	/**
	 * 为创建了的PreparedStatement对象设置参数
	 * 
	 * @param _oPreStmt
	 *            JDBC预查询对象
	 * @param filter
	 *            WCMfilter
	 * @throws WCMException
	 *             WCM自定义异常
	 */
	public static void setParameters(PreparedStatement _oPreStmt,
			WCMFilter filter) throws WCMException {
		// A null statement or filter leaves the statement untouched.
		if ((_oPreStmt == null) || (filter == null)) {
			return;
		}
		
		// The filter's search values are bound in order by the List variant.
		List listSearchValues=filter.getSearchValues();
		setParameters(_oPreStmt,listSearchValues);
		return;
	}

	/**
	 * 重新载入一个表的配置信息，会修改系统内存中相关数据库字段配置对象
	 */
	public void reloadTableInfo(String _sTableName) throws WCMException {
		// Broadcasts the reload to the cluster by default.
		reloadTableInfo(_sTableName,true);
	}
	
	/**
	 * 重新载入一个表的配置信息，会修改系统内存中相关数据库字段配置对象
	 * @param _sTableName 表名
	 * @param _bSendMsgOfCluster 是否向集群群发消息，一般针对表结构发生变化时需要向其他节点广播消息
	 */
	public void reloadTableInfo(String _sTableName, boolean _bSendMsgOfCluster) throws WCMException {
		// A null or blank name is ignored without an error.
		if(_sTableName==null || (_sTableName=_sTableName.trim()).length()==0)
			return;
		Connection oConn = getConnection();
		try { // 加载指定表的信息
			getTableInfos().load(oConn, getDBType(), getDBConnConfig().getConnectionUser().toUpperCase(), _sTableName);	
		} catch (Exception ex) {
			// Only a reload without broadcast gets a single retry after 300 ms on the same
			// connection. A successful retry returns, and the finally block still frees the
			// connection; a failed retry falls through to error 1100 carrying the first exception.
			if(!_bSendMsgOfCluster) { //重载失败，稍事休息，再次重载
				logger.warn("Reload failed, sleep 300ms & take a second shot.", ex);
				try {
					Thread.sleep(300);
					getTableInfos().load(oConn, getDBType(), getDBConnConfig().getConnectionUser().toUpperCase(), _sTableName);
					return;
				} catch(Exception exx) {
					//do nothing.
				}
			}
			throw new WCMException(1100, I18NMessage.get(
                    DBManager.class, "DBManager.label32",  "装载指定表[")+_sTableName+I18NMessage.get(DBManager.class, "DBManager.label33",  "]失败！"), ex);
		} finally {
			if (oConn != null)
				freeConnection(oConn);
		}
		
		// Reached only after a successful load; the broadcast happens only when it was asked for.
		if(!_bSendMsgOfCluster)
			return;
	
		// 通过集群消息中心群发消息
		try {
			// The message center is built by DreamFactory from the id "IClusterMsgCenter", and the
			// table name is sent with the "RELOAD.TABLE" message.
			IClusterMsgCenter clusterMsgCenter = (IClusterMsgCenter) DreamFactory.createObjectById("IClusterMsgCenter");
			clusterMsgCenter.send("RELOAD.TABLE", new String[]{_sTableName});	
		} catch (Exception e) {
			// Any broadcast failure is wrapped in WCMException after the local reload has already
			// succeeded.
			throw new WCMException("集群广播消息失败！", e);
		}
	}
	
    /**
     * 测试程序
     */
    public static void main(String[] args) {
    	// getDBManager starts the instance here, before the explicit startup call below; if that
    	// start fails, it returns null and this line throws.
    	System.out.println(DBManager.getDBManager().isKeywords("WHILE"));
    	try{
    		DBManager.getDBManager().setServerName(I18NMessage.get(DBManager.class,
            "DBManager.label34",  "数据库管理器！"));
    		DBManager.getDBManager().startup();
    		logger.info(DBManager.getDBManager().toDBInfo());
    		DBManager.getDBManager().shutdown();
    	} catch (Exception ex) {
    		logger.error(I18NMessage.get(DBManager.class,
            "DBManager.label35",  "测试失败！"), ex);
    	}
    }
}
