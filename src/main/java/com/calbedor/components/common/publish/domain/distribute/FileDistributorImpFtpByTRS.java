/*
 * Distributes files to an FTP target through an FtpConnection wrapper taken from
 * UftpConnectionCacheManager for each target. setTargetRoot must run first. It stores the target
 * id, obtains the connection and turns the data path into an absolute root ending with '/', which
 * returnFullPath puts in front of every relative path. distributeFile, renameFile, withdrawFile
 * and withdrawPath each begin with assertReady, which throws when no connection is set. Uploads
 * are tried up to four times before failing, whereas rename and delete results go back to the
 * caller as booleans.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.uftp.FtpConnection;

import org.apache.log4j.Logger;

public class FileDistributorImpFtpByTRS implements IFileDistristributor{
    /**
     * 日志.
     */
    private static final Logger s_logger = Logger.getLogger(FileDistributorImpFtpByTRS.class);

    /**
     * 当前分发目标的ID.
     */
    private int m_iDistributionID = 0;

    /**
     * 分发目标文件目录.
     */
    private String m_sRootDirectory = null;

    /**
     * Null until setTargetRoot runs; assertReady rejects every operation while it stays null.
     */
    private FtpConnection m_oFtpConnection = null;


    /**
     * 验证FTP客户端状态是否正常.
     * @throws com.calbedor.infra.common.WCMException
     */
    private void assertReady() throws WCMException {
        // A set connection is accepted without further checks; only a null one is logged and
        // thrown as WCMException with the localized message.
        if (m_oFtpConnection != null)
            return;
        else{
            s_logger.error(I18NMessage.get(FileDistributorImpFtpByTRS.class, "FileDistributorImpFtpByTRS.label1", "当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
            throw new WCMException(I18NMessage.get(FileDistributorImpFtpByTRS.class, "FileDistributorImpFtpByTRS.label1", "当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
        }
    }

    /**
     * 返回分发目标ID, 用于检测分发目标是否变化.
     */
    @Override
    public int getConfigID() {
        // Returns the id of the last target given to setTargetRoot, or 0 before any call.
        return m_iDistributionID;
    }

    /**
     * 更新分发目标.
     */
    @Override
    public void setTargetRoot(PublishDistribution oTarget) throws Exception {
        m_iDistributionID = oTarget.getId();

        m_sRootDirectory = oTarget.getDataPath();

        // A cache manager is fetched from DreamFactory on every call and asked for this target's
        // connection cache; its wrapper becomes the connection used by all later operations.
        m_oFtpConnection = ((UftpConnectionCacheManager) DreamFactory.createObjectById("UftpConnectionCacheManager"))
                .getConnectionCache(oTarget)
                .getConnectionWrapper();

        // This must come after the connection is assigned, because a relative root is resolved
        // through that connection.
        reviseRootPath();
    }

    /**
     * 将分发文件夹调整为绝对路径.
     *
     * @throws Exception
     */
    private void reviseRootPath() throws Exception {
        // The data path must be non-empty, since charAt(0) on an empty string throws
        // StringIndexOutOfBoundsException; a path not starting with '/' is resolved by the
        // connection's toAbsolutePath.
        if (m_sRootDirectory.charAt(0) != '/') {
            String sAbsolutePath = m_oFtpConnection.toAbsolutePath(m_sRootDirectory);
            if (s_logger.isDebugEnabled())
                s_logger.debug("[" + m_sRootDirectory + "] revised to[" + sAbsolutePath + "]");

            m_sRootDirectory = sAbsolutePath;
        }

        // A trailing '/' is added so returnFullPath can join without a separator, e.g. "/home/pub"
        // becomes "/home/pub/".
        if (m_sRootDirectory.charAt(m_sRootDirectory.length() - 1) != '/') {
            String sAbsolutePath = m_sRootDirectory + '/';

            if (s_logger.isDebugEnabled())
                s_logger.debug("[" + m_sRootDirectory + "] revised to[" + sAbsolutePath + "]");

            m_sRootDirectory = sAbsolutePath;
        }
    }

    /**
     * 计算FTP服务器上的绝对路径.
     *
     * @param sRelativePath
     * @return
     */
    private String returnFullPath(String sRelativePath) {
        // Backslashes become '/' and a trailing '/' is ensured, so root "/home/pub/" and relative
        // "news\2" give "/home/pub/news/2/".
        sRelativePath = sRelativePath.replace('\\', '/');
        return m_sRootDirectory + CMyString.setStrEndWith(sRelativePath, '/');
    }


    /**
     * 上传文件至FTP目标点.
     */
    @Override
    public void distributeFile(String sFile, String sRelativePath, boolean bJustAdd) throws Exception {
        assertReady();

        // Only the file-name part of the local path is kept, appended to the remote directory.
        String sRemoteFileName = returnFullPath(sRelativePath) + CMyFile.extractFileName(sFile);

        if (s_logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(512);
            buffer.append("to upload file [");
            buffer.append(sFile);
            buffer.append("] to [");
            buffer.append(sRemoteFileName);
            buffer.append("] in ");
            buffer.append(m_oFtpConnection.getFtpConfig());
            s_logger.debug(buffer.toString());
        }
        // 如果目标文件存在, 则直接退出
        if (bJustAdd && m_oFtpConnection.hasTheFile(sRemoteFileName)) {
            if (s_logger.isDebugEnabled()) {
                StringBuffer buffer = new StringBuffer(512);
                buffer.append("The file [");
                buffer.append(sRemoteFileName);
                buffer.append("] has exists!");
                s_logger.debug(buffer.toString());
            }
            return;
        }

        boolean bResult = false;
        int iAttemptCount = 0;
        // A false return or an exception is retried; once the limit is reached without success a
        // WCMException is thrown.
        int iMaxAttemptCount = 4; // 最多尝试4次
        // The loop goes round again immediately after each failed attempt, with no pause between
        // attempts.
        while (!bResult) {
            iAttemptCount++;

            try {
                // 上传文件
                bResult = m_oFtpConnection.uploadFile(sFile, sRemoteFileName);
                if (bResult) {
                    s_logger.warn ("fileName[" + CMyFile.extractFileName(sFile) + "],option[addOrUpdateFile],path[" + sRemoteFileName + "],operationTime["+ CMyDateTime.now() + "]");
                }

                if (s_logger.isDebugEnabled()) {
                    StringBuffer buffer = new StringBuffer(512);
                    buffer.append("Upload file [");
                    buffer.append(sRemoteFileName);
                    buffer.append("] end!");
                    s_logger.debug(buffer.toString());
                }
            } catch (Exception oError) {
                bResult = false;

                // On the fourth attempt the caught exception is rethrown as is, not wrapped in
                // WCMException; exceptions on earlier attempts are logged at ERROR level and the
                // upload is tried again.
                if (iAttemptCount >= iMaxAttemptCount)
                    throw oError;

                StringBuffer buffer = new StringBuffer(512);
                buffer.append("Try to upload file [");
                buffer.append(sFile);
                buffer.append("] to [");
                buffer.append(sRemoteFileName);
                buffer.append("] in ");
                buffer.append(m_oFtpConnection.getFtpConfig());
                buffer.append("again");
                s_logger.error(buffer);
                s_logger.error("Error Info", oError);
            }

            // With the limit of 4, false results on attempts 1 to 3 loop again; on attempt 4 a
            // false result throws WCMException and a true one leaves through break.
            if (iAttemptCount >= iMaxAttemptCount) {
                if (!bResult)
                    throw new WCMException("Upload file [" + sFile + "] to [" + sRemoteFileName + "] failed after " + iAttemptCount + " attempts");
                break;
            }
        }
    }

    @Override
    public boolean renameFile(String sOldName, String sNewName, String sRelativePath) throws Exception {
        assertReady();

        // The parameter is reused to hold the full remote directory, to which the old and the new
        // name are both appended.
        sRelativePath = returnFullPath(sRelativePath);
        String sOldFile = sRelativePath + sOldName;
        String sNewFile = sRelativePath + sNewName;

        if (s_logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(512);
            buffer.append("to rename file [");
            buffer.append(sOldFile);
            buffer.append("] to [");
            buffer.append(sNewFile);
            buffer.append("] on ");
            buffer.append(m_oFtpConnection.getFtpConfig());

            s_logger.debug(buffer.toString());
        }

        boolean bResult = m_oFtpConnection.renameFile(sOldFile, sNewName);
        return bResult;
    }

    /**
     * 删除指定的FTP文件.
     *
     * @param sFileName
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawFile(String sFileName, String sRelativePath) throws Exception {
        assertReady();

        String sRemoteFileName = returnFullPath(sRelativePath) + sFileName;

        if (s_logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(512);
            buffer.append("to remove file [");
            buffer.append(sRemoteFileName);
            buffer.append("] from ");
            buffer.append(m_oFtpConnection.getFtpConfig());
            s_logger.debug(buffer.toString());
        }
        // The deletion result is returned as is; only a successful removal writes the WARN
        // operation record.
        boolean bResult = m_oFtpConnection.deleteFile(sRemoteFileName);
        if (bResult) {
            s_logger.warn ("fileName[" + sFileName + "],option[deleteFile],path[" + sRemoteFileName + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }

    /**
     * 删除指定的FTP文件夹.
     *
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawPath(String sRelativePath) throws Exception {
        assertReady();

        sRelativePath = returnFullPath(sRelativePath);
        if (s_logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer(512);
            buffer.append("to remove path [");
            buffer.append(sRelativePath);
            buffer.append("] from ");
            buffer.append(m_oFtpConnection.getFtpConfig());
            s_logger.debug(buffer.toString());
        }

        // The directory handed to deleteDirectory is absolute and ends with '/'; a false result is
        // returned without throwing.
        boolean bResult = m_oFtpConnection.deleteDirectory(sRelativePath);
        if (bResult) {
            s_logger.warn ("option[deletePath],path[" + sRelativePath + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }
}
