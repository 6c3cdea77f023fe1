/*
 * Gives callers simple FTP operations backed by an FtpConnectionPool. init must run first, because
 * every other method uses the pool it creates. Each operation borrows a connection, makes one
 * CMyFtp call, and returns the connection to the pool in a finally block, so it goes back even
 * when the call throws.
 */
package com.calbedor.infra.util.ftp;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;

public class FtpMgr implements IFtpMgr {

    private FtpConnectionPool m_ftpConnectionPool;
    private String m_sServerHost;
    private boolean m_bCheckWriteAuth = false;

    public void init(String server, String username, String password,
                     String sRootPath, boolean bPassiveMode,
                     int nMaxConnections) throws CMyException {
        m_ftpConnectionPool = new FtpConnectionPool(server, username, password,
                sRootPath, bPassiveMode, nMaxConnections);
        // When enabled, creating a "_test_" directory checks that the account may write; it is
        // removed again, so the next check can create it.
        if (isCheckWriteAuth()) {
            // 测试权限.建立测试目录.
            CMyFtp cf = m_ftpConnectionPool.getConnection();
            // If makeDirectory returns false or anything throws, the whole pool is cleared and
            // init fails; m_sServerHost then stays unset.
            try {
                if (!cf.makeDirectory("_test_")) {
                    throw new CMyException(I18NMessage.get(FtpMgr.class,
                            "FtpMgr.label1", "不能创建目录！"));
                } else {
                    cf.removeDirectory("_test_");
                    // The test connection is freed only on success; on failure clear closes it
                    // along with the rest.
                    m_ftpConnectionPool.free(cf);
                }
            } catch (Exception e) {
                try {
                    m_ftpConnectionPool.clear();
                } catch (Exception ex) {
                }
                // A CMyException is rethrown unchanged, and anything else is wrapped in an
                // unchecked RuntimeException.
                if (e instanceof CMyException) {
                    throw (CMyException) e;
                }
                throw new RuntimeException(e);
            }
        }
        m_sServerHost = server;
    }

    public String getServerHost() {
        return m_sServerHost;
    }

    public void clear() {
        m_ftpConnectionPool.clear();
    }

    public boolean upload(String localFileName, String remoteFileName)
            throws CMyException {
        CMyFtp connection = m_ftpConnectionPool.getConnection();
        try {
            return connection.uploadFile(localFileName, remoteFileName);
        } finally {
            m_ftpConnectionPool.free(connection);
        }
    }

    public boolean removePath(String sPath) throws Exception {
        CMyFtp connection = m_ftpConnectionPool.getConnection();
        try {
            return connection.removeDirectory(sPath);
        } finally {
            m_ftpConnectionPool.free(connection);
        }
    }

    public boolean removeFile(String sFileName) throws Exception {
        CMyFtp connection = m_ftpConnectionPool.getConnection();
        try {
            return connection.removeFile(sFileName, true);
        } finally {
            m_ftpConnectionPool.free(connection);
        }
    }

    public boolean fileExists(String sFileName) throws Exception {
        CMyFtp connection = m_ftpConnectionPool.getConnection();
        try {
            // The file's folder lists its files as "a.htm,b.gif,"; a missing folder lists nothing.
            int nPos = sFileName.lastIndexOf('/') + 1;
            return ("," + connection.listFiles(sFileName.substring(0, nPos))).indexOf("," + sFileName.substring(nPos) + ",") >= 0;
        } finally {
            m_ftpConnectionPool.free(connection);
        }
    }

    public boolean isCheckWriteAuth() {
        return m_bCheckWriteAuth;
    }

    /**
     * Must be set before init, since only init reads it.
     */
    public void setCheckWriteAuth(boolean bCheckWriteAuth) {
        m_bCheckWriteAuth = bCheckWriteAuth;
    }
}
