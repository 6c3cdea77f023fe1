/*
 * Distributes files to a local directory tree. setTargetRoot records the target id and a root
 * ending with the platform separator, and reviseDestPath joins that root with each relative path.
 * Uploads create missing directories under a class-wide lock before copying, and files can be
 * renamed or deleted in place. Withdrawing a directory does not delete it; it is renamed within
 * its parent to the name PublishConstants.makeDeletedPathName gives, so its contents stay on disk.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

import org.apache.log4j.Logger;

/**
 *  文件分发管理, 直接上传文件至本地的目录.
 *
 */
public class FileDistributorImpFileLocal  implements IFileDistristributor{

    /**
     * 日志.
     */
    private static final Logger s_logger = Logger.getLogger(FileDistributorImpFileLocal.class);

    /**
     * 类级对象锁.
     */
    private static final Object s_locker = new Object();

    /**
     * 本地分发目标ID.
     */
    private int m_iDistributionID = 0;

    /**
     * 分发目标文件目录.
     */
    private String m_sRootDirectory = null;


    /**
     * 当前分发目标的ID.
     */
    @Override
    public int getConfigID() {
        // Returns the id stored by the last setTargetRoot call, or 0 before any call.
        return m_iDistributionID;
    }

    /**
     * 获取并验证本地目录.
     */
    @Override
    public void setTargetRoot(PublishDistribution oTarget) throws Exception {
        m_iDistributionID = oTarget.getId();
        // The platform separator is appended so reviseDestPath can join relative paths without
        // adding one, e.g. "/data/site" becomes "/data/site/" on Unix.
        m_sRootDirectory = CMyString.setStrEndWith(oTarget.getDataPath(), File.separatorChar);

        if (CMyString.isEmpty(m_sRootDirectory))
            throw new Exception("Root directory of local distribution target [ID=" + oTarget.getId() + "] not set!");
    }

    /**
     * 直接将文件复制到本地目标目录.
     */
    @Override
    public void distributeFile(String sFile, String sRelativePath, boolean bJustAdd) throws Exception {
        sRelativePath = reviseDestPath(sRelativePath);

        // The destination directory must exist before copying; insureDestPath creates it or throws
        // WCMException.
        insureDestPath(sRelativePath);

        String sDestFile = sRelativePath + CMyFile.extractFileName(sFile);
        // With bJustAdd set, an existing destination file is left as it is and nothing is copied
        // or logged.
        if (bJustAdd && CMyFile.fileExists(sDestFile))
            return;

        // A false result from copyFile is not raised as an error here; it only means no operation
        // record is written.
        boolean bResult = CMyFile.copyFile(sFile, sDestFile, true);
        if (bResult) {
            s_logger.warn ("fileName[" + CMyFile.extractFileName(sFile) + "],option[addOrUpdateFile],path[" + sDestFile + "],operationTime["+ CMyDateTime.now() + "]");
        }
    }

    /**
     * 重命名目标文件.
     */
    @Override
    public boolean renameFile(String sOldName, String sNewName, String sRelativePath) throws Exception {
        sRelativePath = reviseDestPath(sRelativePath);

        String sOldFile = sRelativePath + sOldName;
        String sNewFile = sRelativePath + sNewName;

        if (s_logger.isDebugEnabled())
            s_logger.debug("to rename [" + sOldFile + "] to [" + sNewFile + "]");

        // Both names are joined to the same directory, so root "/data/", path "a" and names
        // "x.htm", "y.htm" move "/data/a/x.htm" to "/data/a/y.htm".
        return CMyFile.moveFile(sOldFile, sNewFile);
    }

    /**
     * 删除指定发布文件.
     *
     * @param sFileName
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawFile(String sFileName, String sRelativePath) throws Exception {
        String sDelFileName = reviseDestPath(sRelativePath) + sFileName;
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("to delete file [" + sDelFileName + "]");
        }
        boolean bResult = CMyFile.deleteFile(sDelFileName);
        if (bResult) {
            s_logger.warn ("fileName[" + sFileName + "],option[deleteFile],path[" + sDelFileName + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }

    /**
     * 删除发布目录.
     *
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawPath(String sRelativePath) throws Exception {
        sRelativePath = reviseDestPath(sRelativePath);

        if (s_logger.isDebugEnabled())
            s_logger.debug("to delete path [" + sRelativePath + "]");
        // The directory is renamed rather than deleted; see renamePath.
        boolean bResult = renamePath(sRelativePath);
        if (bResult) {
            s_logger.warn ("option[deletePath],path[" + sRelativePath + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }

    private boolean renamePath(String sFullPath) {
        File oDirectory = new File(sFullPath);
        // A directory that does not exist counts as already withdrawn, so the call reports
        // success.
        if (!oDirectory.exists() && !oDirectory.isDirectory())
            return true;

        // The full path ends with a separator, but File drops the trailing one, so for "/data/a/"
        // the parent is "/data" and the new name is derived from "a".
        return oDirectory.renameTo(new File(oDirectory.getParentFile(), PublishConstants.makeDeletedPathName(oDirectory.getName())));
    }

    /**
     * 计算文件的绝对路径.
     *
     * @param sRelativePath
     * @return
     */
    private String reviseDestPath(String sRelativePath) {
        // Only '/' is converted, and only where the platform separator differs, so on Windows root
        // "D:\pub\" and relative "a/b" give "D:\pub\a\b\".
        if (File.separatorChar != '/')
            sRelativePath = sRelativePath.replace('/', File.separatorChar);
        return m_sRootDirectory + CMyString.setStrEndWith(sRelativePath, File.separatorChar);
    }

    /**
     * 确认文件夹存在, 若文件夹不存在则创建.
     *
     * @param sDestPath
     */
    private void insureDestPath(String sDestPath) throws WCMException {
        // 已存在则直接返回
        if (new File(sDestPath).exists())
            return;

        // 创建目录过程加锁
        try {
            // The lock is static, so all instances of this class serialize directory creation;
            // existence is tested again inside because another thread may have created the
            // directory meanwhile.
            synchronized (s_locker) {
                File oFile = new File(sDestPath);
                if (!oFile.exists())
                    oFile.mkdirs();
            }
        } catch (Exception oError) {
            throw new WCMException(50, "Failed to create directroy [" + sDestPath + "] on disk!", oError);
        }

        // mkdirs reports failure only through its return value, which is ignored above, so
        // existence is checked once more and a still missing directory throws.
        if (new File(sDestPath).exists() == false)
            throw new WCMException(50, "Failed to create directroy [" + sDestPath + "] on disk![Double Check]");

        return;
    }
}
