/*
 * Lazily creates one shared server object that reads TRS settings from ConfigServer and hands out
 * TRS connections through a TRSConnectionPool. getKMTRSServer triggers startup, and doStart runs
 * startWCMForTRS. That method fills the static settings and, when no local program is configured,
 * calls connectTRS, which rebuilds the pool through reConnectTRS and initConnectionPool. Settings,
 * pool and start flags are static, so all callers share them.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.TRSConnection;
import com.calbedor.infra.BaseServer;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 应用TRS服务的类<br>
 * 该类提供应用TRS(TRSServer)的连结池
 */
public class KMTRSServer extends BaseServer
{
	private static Logger logger = Logger.getLogger(KMTRSServer.class);	
	private static KMTRSServer m_oTRSServer = null;
	// 连接池对象
	protected static TRSConnectionPool connPool = null;
	
	// TRS服务器名字
	private static String m_sServer = "";
	// TRS服务器端口
	private static String m_sServerPort = "";
	// TRS服务器用户名
	private static String m_sUserName = "";
	// TRS服务器密码
	private static String m_sPassWord = "";
	
	/**
	 * Default for the local program setting; startWCMForTRS replaces it with the
	 * OPEN_TRS_SERVER_PROGRAM value, which may be null, and setPrepareStatments binds it as
	 * parameter 1.
	 */
	private static String m_sOpenTRSServerProgram = "C:\\Temp\\tbroker.exe";
	
	// 是否正在启动
	private static boolean m_bStarting = false;
	
	// 是否启动完成
	private static boolean m_bStarted = false;
	
	/**
	 * Starts the server when it is neither started nor starting, and throws a RuntimeException
	 * carrying getErrors() if it is still not started. The check repeats on every call, so a
	 * failed start is tried again the next time.
	 */
	public static KMTRSServer getKMTRSServer()
	{
		if(m_oTRSServer == null) {
			m_oTRSServer = new KMTRSServer();
		}	
		if (!m_oTRSServer.isStarted() && !m_oTRSServer.isStarting()) {
			m_oTRSServer.startup();
			if (!m_oTRSServer.isStarted()) {
				throw new java.lang.RuntimeException("TRS Server startup Error!"
						+ m_oTRSServer.getErrors());
			}
		}		
		return m_oTRSServer;
	}
	  
	public String getOpenProgram(){
		return m_sOpenTRSServerProgram;
	}
	  
	private KMTRSServer()
	{		
	}
	
	protected void doShutdown() {
		shutdownWCMForTRS();
	}

	protected boolean doStart() {
		return startWCMForTRS();
	}
	
	/**
	 * Closes the connections the pool tracks and clears the started flag, so a later
	 * startWCMForTRS call rereads the configuration. The pool object itself stays until
	 * initConnectionPool replaces it.
	 */
	public static boolean shutdownWCMForTRS() {
		if (connPool != null){
			connPool.closeAllConnections();
		}
		m_bStarted = false;
		
		m_bStarted = false;
		return true;
	}
	
	public static synchronized boolean startWCMForTRS() {
		// Once started, or while a start is under way, this returns true without rereading the
		// configuration.
		if(m_bStarted || m_bStarting) {
			return true;
		}
			
		m_bStarting = true;
		ConfigServer objWCMServer = ConfigServer.getServer();
		//判断属性值是否有效
        try {
            m_sServer = objWCMServer.getInitProperty("TRS_SERVER");
            m_sServerPort = objWCMServer.getInitProperty("TRS_SERVER_PORT");
            m_sUserName = objWCMServer.getInitProperty("TRS_USER");
            m_sPassWord = CMyString.showNull(objWCMServer.getInitProperty("TRS_PASSWORD"));
            // The password is not checked here. A missing server, port or user returns false, and
            // the finally block still clears m_bStarting so a later call can retry.
            if(m_sServer == null || m_sServerPort == null || m_sUserName == null) {
	    		System.out.println(I18NMessage.get(KMTRSServer.class, "KMTRSServer.label1", "TRS配置信息不全！"));
	            return false;
	    	} else {
	    		m_sOpenTRSServerProgram = objWCMServer.getInitProperty("OPEN_TRS_SERVER_PROGRAM");
	            // A null program value means the server runs remotely, so the pool is built. When
	            // the value is set, no pool is built here, yet the server is still marked started.
	            if(m_sOpenTRSServerProgram == null) {
	                //如果没有配置TRSServer需运行的程序，那么就当做TRSServer是在远程服务器上运行的
	                connectTRS(m_sServer, m_sServerPort, m_sUserName, m_sPassWord);
	            } 
	    	}
        } catch (Exception e) {
        	System.out.println(CMyDateTime.now() + I18NMessage.get(KMTRSServer.class, "KMTRSServer.label2", "：启动KMForTRS失败！"));
            e.printStackTrace();
            return false;
        } finally {
        	m_bStarting = false;
        }
        System.out.println(CMyDateTime.now() + I18NMessage.get(KMTRSServer.class, "KMTRSServer.label3", "：启动KMForTRS成功！"));
        m_bStarted = true;
		return true;
	}
	
	public static boolean connectTRS(String m_sServer
			, String m_sServerPort
			, String m_sUserName
			, String m_sPassWord) {
		KMTRSServer.m_sServer = m_sServer;
		KMTRSServer.m_sServerPort = m_sServerPort;
		KMTRSServer.m_sUserName = m_sUserName;
		KMTRSServer.m_sPassWord = m_sPassWord;
		return reConnectTRS();
	}
		  
  	public static boolean reConnectTRS() {
  		try{
  			System.out.println(CMyDateTime.now() + I18NMessage.get(KMTRSServer.class, "KMTRSServer.label4", "：正在初始化TRS缓冲池........"));
  			boolean result=initConnectionPool();
  			System.out.println(CMyDateTime.now() + I18NMessage.get(KMTRSServer.class, "KMTRSServer.label5", "：初始化TRS缓冲池完成！"));
  			return result;
  		}catch (Exception e) {
  			System.out.println(I18NMessage.get(KMTRSServer.class, "KMTRSServer.label6", "初始化TRS缓冲池失败！(DocsFromTRSServer.reConnectTRS)"));
  			e.printStackTrace();
  			return false;
  		}
  	}
  
  	/**
  	 * Closes and drops any previous pool, then builds a new one from the current static settings.
  	 * A failure is logged and returned as false instead of being thrown.
  	 */
  	public static boolean initConnectionPool() {
  		try {
  			if (connPool != null) {
  				connPool.closeAllConnections();
  				connPool = null;
  			}
  			connPool = new TRSConnectionPool(m_sServer, m_sServerPort, m_sUserName, m_sPassWord, 10, 20, true);
  		} catch (Exception ex) {
  			System.out.println(I18NMessage.get(KMTRSServer.class, "KMTRSServer.label7", "TRS连接缓冲池初始化失败(KMTRSServer.initConnectionPool)"));
  			ex.printStackTrace();
  			return false;
  		}
  		return true;
  	}
  
  /**
   * The pool's free closes the connection, and each getConnection call opens a new one.
   */
  public void freeConnection(TRSConnection connection) {
	  connPool.free(connection);
  }
	
	/**
	 * Error code 1100 means no pool exists. Code 41 means either the pool threw, with the
	 * exception kept as the cause, or it returned null after its retries.
	 */
	public TRSConnection getConnection()
    throws WCMException
  {
		if (connPool == null) {
			throw new WCMException(1100
					, I18NMessage.get(KMTRSServer.class, "KMTRSServer.label8", "数据库连结缓冲池对象为空(KMTRSServer.getConnection)")
					);
	
		}

		TRSConnection conn = null;
		try {
			conn = connPool.getConnection();
		} catch (Exception e) {
			throw new WCMException(41
					, I18NMessage.get(KMTRSServer.class, "KMTRSServer.label9", "获取数据库连接时失败(KMTRSServer.getConnection)")
					, e
					);
		}
		if (conn == null)
			throw new WCMException(41
					, I18NMessage.get(KMTRSServer.class, "KMTRSServer.label10", "没有找到有效可用的数据库连接(KMTRSServer.getConnection)")
					);

		return conn;
	}
	
	/**
	 * Binds this server's settings and the filter's where, order and select clauses at fixed
	 * positions 1 to 6 and 8 to 11 of a caller-prepared statement. Position 7 is not set here, and
	 * positions 6 and 11 always get the string "false".
	 */
	public PreparedStatement setPrepareStatments(TRSToWCMFilter oTRSToWCMFilter
			, PreparedStatement stmt) throws SQLException {
		stmt.setString(1, this.m_sOpenTRSServerProgram);
		stmt.setString(6, "false");
		stmt.setString(2, this.m_sServer);
		stmt.setString(3, this.m_sServerPort);
		stmt.setString(4, this.m_sUserName);
		stmt.setString(5, this.m_sPassWord);
		logger.info("TRSWhere:" + oTRSToWCMFilter.getTRSWhere());
		stmt.setString(8, oTRSToWCMFilter.getTRSWhere());
		logger.info("TRSOrder:" + oTRSToWCMFilter.getTRSOrder());
		stmt.setString(9, oTRSToWCMFilter.getTRSOrder());
		stmt.setString(10, oTRSToWCMFilter.getTRSSelect());//select
		stmt.setString(11, "false");
		return stmt;
	}
}
