/*
 * Keeps a capped set of CMyFtp connections to one FTP server and lends them out one caller at a
 * time. The constructor opens every connection up front. getConnection moves a connection from the
 * available list to the busy list, reconnecting it first if it has dropped. free moves it back and
 * wakes waiting callers. When nothing is available, getConnection either starts a background
 * thread (run) to open one more connection or waits. All shared state is guarded by the pool's own
 * monitor.
 */
package com.calbedor.infra.util.ftp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.DebugTimer;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.aton.container.IClearable;

public class FtpConnectionPool implements Runnable, IClearable {

    private static Logger s_logger = Logger.getLogger(FtpConnectionPool.class);

    /**
     * Idle connections, taken from and returned to the end of the list; totalConnections counts
     * these plus busyConnections against m_nMaxConnections.
     */
    private Vector availableConnections;
    private Vector busyConnections;
    /**
     * True while a background thread is opening a connection, so at most one creation runs at a
     * time.
     */
    private boolean m_bPending = false;
    /**
     * Never changed here, so getConnection always waits instead of throwing error 41.
     */
    private boolean waitIfBusy = true;
    /**
     * The default 20 is always replaced by the constructor argument.
     */
    private int m_nMaxConnections = 20;
    private String m_sLoginUser;
    private String m_sPassword;
    private String m_sServer;
    private String m_sRootPath;
    private boolean m_bPassiveMode = false;

    public FtpConnectionPool(String server, String username, String password, String sRootPath, boolean bPassiveMode, int nMaxConnections)
            throws CMyException {
        this.m_sServer = server;
        this.m_sPassword = password;
        this.m_sLoginUser = username;
        this.m_sRootPath = sRootPath;
        this.m_bPassiveMode = bPassiveMode;
        this.m_nMaxConnections = nMaxConnections;
        // Opens nMaxConnections connections immediately; if any one fails, the constructor throws
        // and the pool is never built.
        availableConnections = new Vector(m_nMaxConnections);
        busyConnections = new Vector();
        for (int i = 0; i < m_nMaxConnections; i++) {
            availableConnections.addElement(makeNewConnection());
        }
    }

    /**
     * Empties both lists, so totalConnections becomes 0; later getConnection calls rebuild
     * connections one at a time through the background thread.
     */
    public synchronized void clear() {
        closeConnections(availableConnections);
        availableConnections.clear();
        closeConnections(busyConnections);
        busyConnections.clear();
    }

    private void closeConnections(Vector connections) {
        // The catch sits outside the loop, so an exception on one connection skips every
        // connection after it.
        try {
            for (int i = 0; i < connections.size(); i++) {
                CMyFtp connection = (CMyFtp) connections.elementAt(i);
                if (connection.isConnected()) {
                    connection.Disconnect();
                }
                // Set on every connection, whether or not it was still connected.
                connection.setStopNoop(true);
            }
        } catch (Exception e) {
        }
    }

    public synchronized void free(CMyFtp connection) {
        busyConnections.removeElement(connection);
        availableConnections.addElement(connection);
        // Wakes callers blocked in getConnection's wait so they retry.
        notifyAll();
    }

    public synchronized CMyFtp getConnection() throws CMyException {
        CMyFtp existingConnection;
        if (!availableConnections.isEmpty()) {
            // Takes the last element, so the most recently freed connection is reused first.
            existingConnection = (CMyFtp) availableConnections.lastElement();
            int lastIndex = availableConnections.size() - 1;
            availableConnections.removeElementAt(lastIndex);
            if (!existingConnection.isConnected()) {
                s_logger.info(I18NMessage.get(FtpConnectionPool.class,"FtpConnectionPool.label1","再次连接FTP服务器![")+ existingConnection + "]");
                boolean bConnected = false;
                try {
                    bConnected = existingConnection.Connect(m_bPassiveMode);
                } finally {
                    if (!bConnected) {
                        availableConnections.addElement(existingConnection);
                    }
                }
                if (!bConnected) {
                    throw new CMyException(1000,I18NMessage.get(FtpConnectionPool.class, "FtpConnectionPool.label2", "建立ＦＴＰ连接不成功导致发布终止!"));
                }
            }
            busyConnections.addElement(existingConnection);
            return existingConnection;
        } else {
            // A new connection is started only while under the cap and with no creation already
            // pending; otherwise the caller just waits for free or run.
            if ((totalConnections() < m_nMaxConnections) && !m_bPending) {
                makeBackgroundConnection();
            } else if (!waitIfBusy) {
                throw new CMyException(41, "Connection limit reached");
            }
            try {
                // Released by notifyAll in free or run; an interrupt is ignored and simply leads
                // to a retry.
                wait();
            } catch (InterruptedException ie) {
            }
            // Retries from the top, which rechecks availability after waking.
            return getConnection();
        }
    }

    private void makeBackgroundConnection() {
        // Set before the thread starts and while the caller holds the lock, so a second caller
        // cannot start another creation.
        m_bPending = true;
        try {
            new Thread(this).start();
        } catch (OutOfMemoryError e) {
        }
    }

    private CMyFtp makeNewConnection() throws CMyException {
        DebugTimer dt = new DebugTimer();
        dt.start();
        CMyFtp connection = new CMyFtp();
        // The port is always "21".
        connection.setConnectionInfo(this.m_sServer, "21", this.m_sLoginUser, this.m_sPassword);
        connection.setRemotePath(this.m_sRootPath);
        if (!connection.Connect(m_bPassiveMode)) {
            throw new CMyException(1000,I18NMessage.get(FtpConnectionPool.class, "FtpConnectionPool.label2", "建立ＦＴＰ连接不成功导致发布终止!"));
        }
        dt.stop();
        s_logger.info(I18NMessage.get(FtpConnectionPool.class, "FtpConnectionPool.label3", "连接FTP所用时间为[") + dt.getTime()+I18NMessage.get(FtpConnectionPool.class,"FtpConnectionPool.label4","]毫秒!"));
        return (connection);
    }

    /**
     * Runs on the background thread: opening the connection happens outside the lock, and only
     * adding it to the list happens inside.
     */
    public void run() { // implement Runnable
        try {
            CMyFtp connection = makeNewConnection();
            synchronized (this) {
                availableConnections.addElement(connection);
                m_bPending = false;
                notifyAll();
            }
        } catch (Exception e) {
            // On failure it clears the pending flag and wakes waiters; they retry, which may start
            // another creation attempt.
            synchronized (this) {
                m_bPending = false;
                notifyAll();
            }
        }
    }

    public synchronized String toString() {
        String info = "FtpConnectionPool(" + m_sServer + "," + m_sLoginUser
                + "," + m_sPassword + "," + m_sRootPath + ")"
                + ", available=" + availableConnections.size() + ", busy="
                + busyConnections.size() + ", max=" + m_nMaxConnections;
        return (info);
    }

    public synchronized int totalConnections() {
        return (availableConnections.size() + busyConnections.size());
    }
}
