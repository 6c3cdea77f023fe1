/*
 * Opens TRSConnections on demand from server settings held in static fields, so constructing any
 * instance changes the settings for every instance. getConnection calls makeNewConnection and
 * retries up to five more times with a pause between tries. closeAllConnections, totalConnections,
 * toString and reopenAllConnection operate on the available and busy lists under the instance
 * lock.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.TRSConnection;
import com.calbedor.infra.I18NMessage;

import java.util.Vector;

import org.apache.log4j.Logger;

public class TRSConnectionPool implements Runnable
{	
	private static Logger logger = Logger.getLogger(TRSConnectionPool.class);
	
	public boolean IS_DEBUG = true;

	// TRS服务器名字
	private static String m_sServer = "";
	// TRS服务器端口
	private static String m_sServerPort = "";
	// TRS服务器用户名
	private static String m_sUserName = "";
	// TRS服务器密码
	private static String m_sPassWord = "";
	// 最大连结数
	private int maxConnections;
	// 可用的TRS连结集合
	private Vector availableConnections = new Vector();
	// 使用中的TRS连结集合
	private Vector busyConnections = new Vector();

	public TRSConnectionPool() {
	}
	
	/**
	 * Stores the four settings into the static fields read by makeNewConnection, toString and
	 * reopenAllConnection.
	 */
	public TRSConnectionPool(String m_sServer
			, String m_sServerPort
			, String m_sUserName
			, String m_sPassWord
			, int initialConnections
			, int maxConnections
			, boolean waitIfBusy) throws Exception {
		TRSConnectionPool.m_sServer = m_sServer;
		TRSConnectionPool.m_sServerPort = m_sServerPort;
		TRSConnectionPool.m_sUserName = m_sUserName;
		TRSConnectionPool.m_sPassWord = m_sPassWord;		
	}
	
	/**
	 * Closes and then clears both lists. It is synchronized so the other synchronized methods
	 * cannot change the lists midway.
	 */
	public synchronized void closeAllConnections() {
		if (availableConnections != null) {
			//关闭可用连接池对象
			closeConnections(availableConnections);
			availableConnections.clear();
		}
		
		if (busyConnections != null) {
			closeConnections(busyConnections);
			busyConnections.clear();
		}
	}
	
	/**
	 * An exception from any close is caught outside the loop, so it ends the loop and later
	 * entries stay open, though closeAllConnections clears the list anyway. Connections that are
	 * already closed are skipped.
	 */
	private void closeConnections(Vector connections) {
		try {
			for (int i = 0; i < connections.size(); i++) {
				TRSConnection connection = (TRSConnection) connections.elementAt(i);
				if (!connection.isClosed()){
					if(logger.isDebugEnabled()){
						logger.debug(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label1", "关闭TRS连接(TRSConnectionPool.closeConnections)"));
					}
					connection.close();
				}
			}
		} catch (Exception e) {
			logger.error(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label2", "关闭Connection失败！"), e);
		}
	}

	public void free(TRSConnection connection) {
		connection.close();
		connection=null;
	}

	/**
	 * Probes the connection with getConfig; any exception counts as invalid.
	 */
	public boolean isValid(TRSConnection connection){
		try	{
			connection.getConfig();		
			return true;
    	} catch(Exception e){
    		return false;
    	}
    }
  
	/**
	 * Makes at most six attempts: one at once and five more, each after an 800 ms sleep, so a
	 * caller can wait about 4 s before getting null. Connect failures do not escape because
	 * makeNewConnection turns them into null, but an interrupted sleep does throw.
	 */
	public TRSConnection getConnection() throws Exception {
		TRSConnection connection = makeNewConnection();
		if (connection != null) {
			return connection;				
		}else{
			for (int i = 0; i < 5; i++) {
				Thread.sleep(800);
				connection = makeNewConnection();
				if (connection != null) {
					return connection;
				}
			}
		}
		return null;
	}

	/**
	 * Each call opens a fresh connection with the current static settings and calls setAutoExtend
	 * on it. A failure is logged with the server and port and yields null.
	 */
	private TRSConnection makeNewConnection() throws Exception {
		try {
			if(logger.isDebugEnabled()){
				logger.debug(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label8", "：正在连接TRSServer........(TRSConnectionPool.makeNewConnection)"));
	            logger.debug("m_sServer:" + m_sServer);
	            logger.debug("m_sServerPort:" + m_sServerPort);
	        }
	        TRSConnection conn = new TRSConnection();
	        conn.connect(m_sServer, m_sServerPort, m_sUserName
	                , m_sPassWord);
	        conn.setAutoExtend("", "", "", 1);
			if(logger.isDebugEnabled()) {
				logger.debug(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label9", "：连接TRSServer完成！(TRSConnectionPool.makeNewConnection)"));
			}
			return conn;
		} catch (Exception e) {		
			logger.error(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label10", "建立TRS连接[") 
					+ m_sServer + ":" + m_sServerPort +I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label11", "]失败！"), e);
			return null;
		}
	}
	
	public void run() {
		return;
	}
	
	public synchronized String toString() {
		return "ConnectionPool(" + m_sServer + "," + m_sUserName + ")"
		+ ", available=" + availableConnections.size()
		+ ", busy=" + busyConnections.size() + ", max=" + maxConnections;
	}
	
	public synchronized int totalConnections() {
		return availableConnections.size() + busyConnections.size();
	}
	
	//重新连接所有可用的TRS连接
	public synchronized void reopenAllConnection() throws Exception {
		// Reconnects each available connection in place with the current static settings. The
		// first failure is logged and rethrown, which leaves the later connections untouched.
		for (int i = 0; i < availableConnections.size(); i++) {
			TRSConnection conn = (TRSConnection) availableConnections.get(i);
			try {
				logger.debug(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label12", "正在重新连接TRS...........(TRSConnectionPool.reopenAllConnection)"));
				conn.reconnect(m_sServer, m_sServerPort, m_sUserName, m_sPassWord);
				logger.debug(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label13", "重新连接完成！(TRSConnectionPool.reopenAllConnection)"));
			} catch (Exception ex) {
				logger.error(I18NMessage.get(TRSConnectionPool.class, "TRSConnectionPool.label14", "重新连接TRS发生异常！(TRSConnectionPool.reopenAllConnection)"), ex);
				throw ex;
			}
		}
	}
}
