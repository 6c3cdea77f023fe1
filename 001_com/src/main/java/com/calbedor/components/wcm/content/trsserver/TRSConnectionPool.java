/*
 * Opens connections to a TRS server using the host, port, user and password held in static fields
 * set by the parameterized constructor. getConnection makes a new connection through
 * makeNewConnection on every call, retrying after short sleeps, and callers return it through
 * free, which closes it. The available and busy vectors are only read, cleared or reconnected
 * here. closeAllConnections, reopenAllConnection, totalConnections and toString act on whatever
 * those lists hold, synchronized on the pool.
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
	/**
	 * These fields are static, so every instance uses the values the most recent parameterized
	 * constructor assigned; the no-argument constructor leaves them unchanged.
	 */
	private static String m_sServer = "";
	private static String m_sServerPort = "";
	private static String m_sUserName = "";
	private static String m_sPassWord = "";
	private int maxConnections;
	/**
	 * The synchronized methods guard both lists with the pool's monitor, and closeAllConnections
	 * empties them after closing their entries.
	 */
	private Vector availableConnections = new Vector(), busyConnections = new Vector();
	
	public TRSConnectionPool() {	 
	}

	public TRSConnectionPool(
		String _sServer,
		String _sServerPort,
		String _sUserName,
		String _sPassWord,
		int initialConnections,
		int maxConnections,
		boolean waitIfBusy
		)
			throws Exception {
		m_sServer = _sServer;
		m_sServerPort = _sServerPort;	
		m_sUserName = _sUserName;
		m_sPassWord = _sPassWord;					
	}
	
	/**
	 * Both lists are null-checked before use. Each list is
	 * cleared after closing so its entries are not reused.
	 */
	public synchronized void closeAllConnections() {
		if (availableConnections != null) {
			closeConnections(availableConnections);
			availableConnections.clear();
		}
		if (busyConnections != null) {
			closeConnections(busyConnections);
			busyConnections.clear();
		}
	}

	/**
	 * One try wraps the whole loop, so the first close that throws ends it and later entries stay
	 * open; the error is only logged, and closeAllConnections still clears the list.
	 */
	private void closeConnections(Vector connections) {
		try {
			for (int i = 0; i < connections.size(); i++) {
				TRSConnection connection =
					(TRSConnection) connections.elementAt(i);
				if (!connection.isClosed()) {
					if(logger.isDebugEnabled()){
						logger.debug(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label1","关闭TRS连接(TRSConnectionPool.closeConnections)"));
					}
					connection.close();
				}
			}
		} catch (Exception sqle) {
			logger.error(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label2","关闭Connection失败！"), sqle);
		}
	}

	public void free(TRSConnection connection) {
		connection.close();
		connection = null;
	}
	
	/**
	 * A connection counts as usable when getConfig returns without throwing; any exception gives
	 * false.
	 */
	public boolean isValid(TRSConnection _currConnection){
		try{		
			_currConnection.getConfig();		 
			return true;
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Makes one attempt, then up to five more spaced 800 ms apart, so an unreachable server costs
	 * about four seconds of sleep plus connect time before null is returned; an interrupt during
	 * sleep propagates.
	 */
	public TRSConnection getConnection() throws Exception{
		TRSConnection conn;		
		conn = makeNewConnection();
		if (conn != null) {
			return conn;
		}
		
		for (int i = 0; i < 5; i++) {
				Thread.sleep(800);		
				conn = makeNewConnection();
				if (conn != null) {
					return conn;
				}
		}

		return null;			
	}

	/**
	 * Any failure while connecting is logged with server and port and turned into null, which is
	 * the signal getConnection retries on.
	 */
	private TRSConnection makeNewConnection() throws Exception {
		try {
			if(logger.isDebugEnabled()){
				logger.debug(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label8","：正在连接TRSServer........(TRSConnectionPool.makeNewConnection)"));
				logger.debug("m_sServer:" + m_sServer);
				logger.debug("m_sServerPort:" + m_sServerPort);											
			}
			
			TRSConnection trsConn = new TRSConnection();
			trsConn.connect(m_sServer,m_sServerPort,m_sUserName,m_sPassWord);
			trsConn.setAutoExtend("", "", "", 1);

			if(logger.isDebugEnabled()){
				logger.debug(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label9","：连接TRSServer完成！(TRSConnectionPool.makeNewConnection)"));
			}
			
			return trsConn;
		} catch (Exception ex) {
			logger.error(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label10","建立TRS连接[") + m_sServer +":" + m_sServerPort + I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label11","]失败！"), ex);
			return null;
		}
	}

	public void run() {
		
	}

	public synchronized String toString() {
		String info = "ConnectionPool(" + m_sServer + "," + m_sUserName +  "), available=" + availableConnections.size() + ", busy=" + busyConnections.size() + ", max=" + maxConnections;
		return (info);
	}

	public synchronized int totalConnections(){
		return availableConnections.size() + busyConnections.size();
	}	
	
	/**
	 * Reconnects only the available connections, in list order; i advances only after a successful
	 * reconnect, and the first failure is logged and rethrown, leaving later entries untouched.
	 */
	public synchronized void reopenAllConnection() throws Exception{
			TRSConnection connection;
			int i = 0;
			
			while(i < availableConnections.size()) 
			{				
					connection = (TRSConnection)availableConnections.get(i);
					try {					
						logger.debug(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label12","正在重新连接TRS...........(TRSConnectionPool.reopenAllConnection)"));
						connection.reconnect(m_sServer,m_sServerPort,m_sUserName,m_sPassWord); 
						logger.debug(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label13","重新连接完成！(TRSConnectionPool.reopenAllConnection)"));		
						i++;
					} catch (Exception ex) {
						logger.error(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label14","重新连接TRS发生异常！(TRSConnectionPool.reopenAllConnection)"), ex);
						throw ex;
					}			
			}			 
	}
}
