/*
 * Opens connections to a TRS server whose address and credentials sit in static fields shared by
 * every instance, so the most recently constructed pool decides where all instances connect.
 * getConnection does not hand out pooled connections: each call opens a new one through
 * makeNewConnection, with retries, and free closes it again. The available and busy vectors are
 * used only by the bulk close and reconnect methods and by the counters in toString and
 * totalConnections.
 */
package com.calbedor.components.wcm.content.trsserver;

import com.eprobiti.trs.TRSConnection;
import com.calbedor.infra.I18NMessage;

import java.util.Vector;

import org.apache.log4j.Logger;

public class TRSConnectionPool implements Runnable {
    private static Logger logger = Logger.getLogger(TRSConnectionPool.class);
    public boolean IS_DEBUG = true;

    /**
     * Static, so one value serves every instance; empty strings until the seven-argument
     * constructor runs.
     */
    private static String m_sServer = "";
    private static String m_sServerPort = "";
    private static String m_sUserName = "";
    private static String m_sPassWord = "";
    private int maxConnections; // 最大连接数
    private Vector availableConnections = new Vector(), busyConnections = new Vector(); // 所有连接

    /**
     * 无参数的构造方法
     */
    public TRSConnectionPool() {
    }

    /**
     * Writes the four connection settings into the static fields, which also changes where every
     * existing instance connects.
     */
    public TRSConnectionPool(String _sServer, String _sServerPort,
            String _sUserName, String _sPassWord, int initialConnections,
            int maxConnections, boolean waitIfBusy) throws Exception {
        TRSConnectionPool.m_sServer = _sServer;
        TRSConnectionPool.m_sServerPort = _sServerPort;
        TRSConnectionPool.m_sUserName = _sUserName;
        TRSConnectionPool.m_sPassWord = _sPassWord;
    }

    /**
     *
     * 功能:关闭所有连接。
     */
    public synchronized void closeAllConnections() {
        // Connections are closed before the vector is cleared, because clearing first would drop
        // the only references to still-open connections.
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
     *
     * 功能:关闭指定连接集中的所有连接。
     *
     * @param connections --
     *            连接集。
     */
    private void closeConnections(Vector connections) {
        // A single try wraps the whole loop, so an exception on one connection ends the loop and
        // the connections after it stay open in this call; the failure is only logged.
        try {
            for (int i = 0; i < connections.size(); i++) {
                TRSConnection connection = (TRSConnection) connections
                        .elementAt(i);
                // Connections that are already closed are skipped, so calling this twice does not
                // close them again.
                if (!connection.isClosed()) {
                    if(logger.isDebugEnabled())
					{
						logger.debug(
								I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label1", "关闭TRS连接(TRSConnectionPool.closeConnections)")
						);
					}
                    connection.close();
                }
            }
        } catch (Exception sqle) {
        	logger.error(
					I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label2", "关闭Connection失败！")
					, sqle);
        }
    }

    /**
     *
     * 功能:关闭指定的连接。
     *
     * @param connection
     *            连接。
     */
    public void free(TRSConnection connection) {
    	// The connection is closed, not put back into any vector, so every connection from
    	// getConnection ends its life here.
    	connection.close();
    	connection = null;
    }

    /**
     * 功能:检查指定连接的有效性。
     *
     */
    public boolean isValid(TRSConnection _currConnection) {
        try {
            // getConfig serves only as a probe: its result is discarded and any exception from it
            // makes the connection count as invalid.
            _currConnection.getConfig();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 功能:从连接池中得到一个可用的连接。
     *
     */
    public TRSConnection getConnection() throws Exception {
        // Worst case is six attempts with five 800 ms sleeps, about 4 s plus connect time, before
        // null is returned. An interrupt during the sleep propagates as an exception rather than
        // ending in null.
        TRSConnection conn = makeNewConnection();
        if (conn != null) {
            return conn;
        }
        // 如果失败，重试５次
        for (int i = 0; i < 5; ++i) {
            Thread.sleep(800);
            conn = makeNewConnection();
            if (conn != null) {
                return conn;
            }
        }
        return null;
    }

    /**
     *
     * 功能:生成新的连接。
     *
     */
    private TRSConnection makeNewConnection() throws Exception {
        try {
        	if(logger.isDebugEnabled())
			{
				logger.debug(
						I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label8", "：正在连接TRSServer........(TRSConnectionPool.makeNewConnection)")
				);
				logger.debug("m_sServer:" + m_sServer);
				logger.debug("m_sServerPort:" + m_sServerPort);
			}
            TRSConnection trsConn = new TRSConnection();
            trsConn
                    .connect(m_sServer, m_sServerPort, m_sUserName, m_sPassWord);
            // The auto-extend setting is applied on every new connection before it is returned; an
            // exception here is handled like a connect failure.
            trsConn.setAutoExtend("", "", "", 1);
            if(logger.isDebugEnabled())
			{
				logger.debug(
						I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label9", "：连接TRSServer完成！(TRSConnectionPool.makeNewConnection)")
				);
			}
            return trsConn;
        } catch (Exception ex) {
            // Failures are logged with server and port and turned into null, which is what lets
            // getConnection retry.
            logger.error(I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label10", "建立TRS连接[")
            +m_sServer + ":" + m_sServerPort + I18NMessage.get(TRSConnectionPool.class,"TRSConnectionPool.label11", "]失败！"),ex);
            return null;
        }

    }

    public void run() {
    }

    public synchronized String toString() {
        // The two vectors start empty and are filled nowhere in the code shown, so the
        // counts here and in totalConnections stay zero unless they are set elsewhere.
        String info = "ConnectionPool(" + m_sServer + "," + m_sUserName + ")"
                + ", available=" + availableConnections.size() + ", busy="
                + busyConnections.size() + ", max=" + maxConnections;
        return info;
    }

    public synchronized int totalConnections() {
        return (availableConnections.size() + busyConnections.size());
    }

    /**
     * 功能:重新打开所有连接。
     *
     */
    public synchronized void reopenAllConnection() throws Exception {

        // The index advances only after a successful reconnect, and any failure is rethrown, so
        // the loop cannot spin on one connection; connections after the failing one are not
        // reconnected.
        for (int i = 0; i < availableConnections.size();) {
            TRSConnection connection = (TRSConnection) availableConnections
                    .get(i);
            try {
            	logger.debug(
						I18NMessage.get(
								TRSConnectionPool.class,
								"TRSConnectionPool.label12",
								"正在重新连接TRS...........(TRSConnectionPool.reopenAllConnection)")
				);
                connection.reconnect(m_sServer, m_sServerPort, m_sUserName, m_sPassWord);
                logger.debug(
						I18NMessage.get(
								TRSConnectionPool.class,
								"TRSConnectionPool.label13",
								"重新连接完成！(TRSConnectionPool.reopenAllConnection)")
				);
                ++i;
            } catch (Exception ex) {
            	logger.error(
						I18NMessage.get(
								TRSConnectionPool.class,
								"TRSConnectionPool.label14",
								"重新连接TRS发生异常！(TRSConnectionPool.reopenAllConnection)")
						, ex);
                throw ex;
            }
        }
    }
}
