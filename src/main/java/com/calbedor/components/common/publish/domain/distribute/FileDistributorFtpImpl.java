/*
 * Publishes local files to an FTP distribution target through an FtpMgr, and removes files or
 * directories from it. setTargetRoot must be called before the other operations. It takes the
 * manager for the target from the cache manager and stores the root directory that calFullPath
 * puts in front of every relative path. Uploads and withdrawals first call checkFtpReady, then
 * build a '/'-separated remote path and act on it. A failed upload throws, while deletions report
 * failure through their boolean result.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.ftp.FtpMgr;

import org.apache.log4j.Logger;

/**
 * FTP 分发管理, 直接上传文件至ftp目标点.
 *
 */
public class FileDistributorFtpImpl implements IFileDistristributor {
    private static final Logger logger = Logger.getLogger(FileDistributorFtpImpl.class.getName());

    private String m_sRootDir;

    private FtpMgr m_oFtpMgr = null;

    private FileDistributorFtpCacheMgr m_oFtpCacheMgr = null;

    private static Logger s_logger = Logger.getLogger(FileDistributorFtpImpl.class);

    public FileDistributorFtpImpl() {
        // The cache manager is fetched once per instance from DreamFactory by its id;
        // setTargetRoot needs it to look up the FtpMgr for each target.
        m_oFtpCacheMgr = (FileDistributorFtpCacheMgr) DreamFactory.createObjectById("FileDistributorFtpCacheMgr");
    }

    @Override
    public int getConfigID() {
        // Returns 0 whatever target setTargetRoot was given, unlike the distributors here that
        // return the target's id.
        return 0;
    }

    /**
     * 获取或创建FTP管理器, 初始化FTP服务根目录变量.
     */
    @Override
    public void setTargetRoot(PublishDistribution oTarget) {
        // The lookup result is stored without a check; if it is null, the next upload or
        // withdrawal fails in checkFtpReady with a WCMException.
        m_oFtpMgr = m_oFtpCacheMgr.lookupFtpMgr(oTarget);

        // The data path is made to end with '/', since calFullPath adds no separator between it
        // and the relative path.
        m_sRootDir = CMyString.setStrEndWith(oTarget.getDataPath(), '/');
    }

    /**
     * 发布文件(本地路径) sFile 到 sRelativeDir.
     *
     * @param sFile
     * @param sRelativeDir
     */
    @Override
    public void distributeFile(String sFile, String sRelativeDir, boolean bJustAdd) throws Exception {
        checkFtpReady();
        // The remote name is the full remote directory followed by the file-name part that
        // CMyFile.extractFileName takes from the local path.
        String sRemoteFileName = calFullPath(sRelativeDir) + CMyFile.extractFileName(sFile);

        if (logger.isDebugEnabled()) {
            logger.debug("to upload file [" + sFile + "] to [" + sRemoteFileName + "]" + " in " + "ftp://" + m_oFtpMgr.getServerHost());
        }
        // With bJustAdd set a file that the server already holds is not uploaded again.
        if(!bJustAdd || !m_oFtpMgr.fileExists(sRemoteFileName)){
            // A false result is thrown as an exception, so the caller learns the upload failed.
            boolean bResult = m_oFtpMgr.upload(sFile, sRemoteFileName);
            if (bResult) {
                // Successful uploads are written at WARN level in the
                // fileName/option/path/operationTime format the withdraw methods also use, so the
                // record appears even with debug logging off.
                logger.warn ("fileName[" + CMyFile.extractFileName(sFile) + "],option[addOrUpdateFile],path[" + sRemoteFileName + "],operationTime["+ CMyDateTime.now() + "]");
            } else {
                throw new WCMException("upload file [" + sFile + "] to [" + sRemoteFileName + "] in ftp://" + m_oFtpMgr.getServerHost() + " failed");
            }
        }
    }

    /**
     * 删除指定文件夹下的文件 fileName.
     *
     * @param fileName
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawFile(String fileName, String sRelativePath) throws Exception {
        if (!checkFtpReady()) {
            return false;
        }
        String sRemoteFileName = calFullPath(sRelativePath) + fileName;

        if (logger.isDebugEnabled()) {
            logger.debug("to remove file [" + sRemoteFileName + "] " + "from " + "ftp://" + m_oFtpMgr.getServerHost());
        }
        // Unlike a failed upload, a failed removal does not throw; the false result goes back to
        // the caller and no operation record is written.
        boolean flag = m_oFtpMgr.removeFile(sRemoteFileName);
        if(flag){
            logger.warn ("fileName[" + fileName + "],option[deleteFile],path[" + sRemoteFileName + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return flag;

    }

    /**
     * 删除指定文件夹 sRelativePath 下的所有发布文件.
     *
     * @param sRelativePath
     * @return
     * @throws Exception
     */
    @Override
    public boolean withdrawPath(String sRelativePath) throws Exception {
        if (!checkFtpReady()) {
            return false;
        }
        // The parameter is reused to hold the full remote directory, ending with '/', which is
        // what removePath receives.
        sRelativePath = calFullPath(sRelativePath);
        if (logger.isDebugEnabled()) {
            logger.debug("to remove path [" + sRelativePath + "] " + "from " + "ftp://" + m_oFtpMgr.getServerHost());
        }
        boolean flag = m_oFtpMgr.removePath(sRelativePath);
        if(flag){
            logger.warn ("option[deletePath],path[" + sRelativePath + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return flag;
    }

    /**
     * UNSUPPORTED 重命名.
     *
     * @param sOldName
     * @param sNewName
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean renameFile(String sOldName, String sNewName, String sRelativePath) throws Exception {
        // Every call throws RuntimeException, so a rename request sent to this distributor fails
        // at once.
        throw new RuntimeException("Not supported method");
    }

    /**
     * 检查 ftp 客户端状态是否正常.
     *
     * @throws com.calbedor.infra.common.WCMException
     */
    private boolean checkFtpReady() throws WCMException {
        // A missing manager, for example when setTargetRoot was never called, is logged and thrown
        // as WCMException with the localized message; otherwise the method returns true.
        if (m_oFtpMgr == null) {
            s_logger.error(I18NMessage.get(FileDistributorFtpImpl.class, "FileDistributorFtpImpl.label1", "当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
            throw new WCMException(I18NMessage.get(FileDistributorFtpImpl.class, "FileDistributorFtpImpl.label1", "当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
        }
        return true;
    }

    /**
     * 计算绝对路径.
     *
     * @param sRelativePath
     * @return 以 '/' 结尾的FTP绝对路径.
     */
    private String calFullPath(String sRelativePath) {
        // Backslashes become '/' before joining, so root "/www/" and relative "news\2" give
        // "/www/news/2/"; the root already ends with '/' from setTargetRoot.
        sRelativePath = sRelativePath.replace('\\', '/');
        return m_sRootDir + CMyString.setStrEndWith(sRelativePath, '/');
    }

}
