/*
 * Copies published files into a local directory tree and deletes files or whole directories from
 * it. setTargetRoot stores a root ending with the platform separator, and calFullPath joins it
 * with each relative path. distributeFile creates the destination directory under a class-wide
 * lock, then copies and throws when the copy fails. The withdraw methods return false on failure
 * instead. Renaming always throws, and getConfigID always returns 0.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 本地发布管理器的实现. 直接复制文件至本地发布目标点.
 *
 */
public class FileDistributorLocalImpl  implements IFileDistristributor{
    private static final Logger logger = Logger.getLogger(FileDistributorLocalImpl.class.getName());

    private String m_sRootDir;

    private static Object s_locker = new Object();

    @Override
    public int getConfigID() {
        return 0;
    }

    @Override
    public void setTargetRoot(PublishDistribution oTarget) throws Exception {
        // The data path gets a trailing platform separator so calFullPath can join relative paths
        // directly.
        m_sRootDir = CMyString.setStrEndWith(oTarget.getDataPath(), File.separatorChar);

        if (m_sRootDir == null)
            throw new Exception("Root directory of local distribution target [ID=" + oTarget.getId() + "] not set!");
    }

    /**
     * 分发文件directly.
     * @param sFile
     * @param sRelativePath
     * @param bJustAdd
     * @throws Exception
     */
    @Override
    public void distributeFile(String sFile, String sRelativePath, boolean bJustAdd) throws Exception {
        sRelativePath = calFullPath(sRelativePath);
        // insurePathExists creates the destination directory if needed or throws WCMException, so
        // the copy below always has a directory to write into.
        insurePathExists(sRelativePath);

        String sDestFile = sRelativePath + CMyFile.extractFileName(sFile);
        // With bJustAdd an existing destination file is kept and nothing is copied; in both
        // branches a failed copy throws, unlike a failed delete.
        if(bJustAdd){
            if (!CMyFile.fileExists(sDestFile)){
                boolean bResult = CMyFile.copyFile(sFile, sDestFile);
                if (bResult) {
                    logger.warn ("fileName[" + CMyFile.extractFileName(sFile) + "],option[addOrUpdateFile],path[" + sDestFile + "],operationTime["+ CMyDateTime.now() + "]");
                } else {
                    throw new Exception("Failed to copy file [" + sFile + "] to [" + sDestFile + "]!");
                }
            }
        }else{
            boolean bResult = CMyFile.copyFile(sFile, sDestFile);
            if (bResult) {
                logger.warn ("fileName[" + CMyFile.extractFileName(sFile) + "],option[addOrUpdateFile],path[" + sDestFile + "],operationTime["+ CMyDateTime.now() + "]");
            } else {
                throw new Exception("Failed to copy file [" + sFile + "] to [" + sDestFile + "]!");
            }
        }
    }

    /**
     * 删除文件.
     * @param sDelFileName
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawFile(String sDelFileName, String sRelativePath) {
        String sFullFileName = calFullPath(sRelativePath) + sDelFileName;

        if (logger.isDebugEnabled()) {
            logger.debug("to delete file [" + sFullFileName + "]");
        }

        // A false result is returned to the caller without throwing, and only a successful
        // deletion writes the WARN operation record.
        boolean bResult = CMyFile.deleteFile(sFullFileName);
        if (bResult) {
            logger.warn ("fileName[" + sDelFileName + "],option[deleteFile],path[" + sFullFileName + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }

    /**
     * 删除文件夹.
     * @param sRelativePath
     * @return
     */
    @Override
    public boolean withdrawPath(String sRelativePath) {
        sRelativePath = calFullPath(sRelativePath);

        if (logger.isDebugEnabled()) {
            logger.debug("to delete path [" + sRelativePath + "]");
        }
        // The directory itself is deleted through CMyFile.deleteDir and the result returned; a
        // false result is not thrown.
        boolean bResult = CMyFile.deleteDir(sRelativePath);
        if (bResult) {
            logger.warn ("option[deletePath],path[" + sRelativePath + "],operationTime["+ CMyDateTime.now() + "]");
        }
        return bResult;
    }

    /**
     * 计算文件的绝对路径.
     * @param sRelativePath
     * @return
     */
    private String calFullPath(String sRelativePath) {
        // Only '/' is converted, and only where the separator differs, so on Windows root
        // "D:\pub\" and relative "a/b" give "D:\pub\a\b\".
        if (File.separatorChar != '/')
        {
            sRelativePath = sRelativePath.replace('/', File.separatorChar);
        }
        return m_sRootDir + CMyString.setStrEndWith(sRelativePath, File.separatorChar);
    }

    /**
     * 如果目标路径不存在, 则创建目标路径.
     * @param sDestPath
     * @return
     */
    private File insurePathExists(String sDestPath) throws WCMException
    {
        File oFile = new File(sDestPath);
        if (oFile.exists()) {
            return oFile;
        }

        try
        {
            // The static lock serializes directory creation among instances of this class, and the
            // repeated existence test skips mkdirs when another thread created the directory
            // first.
            synchronized (s_locker) {
                if (oFile.exists() == false) {
                    oFile.mkdirs();
                }
            }
        } catch (Exception oError) {
            throw new WCMException(50, "Failed to create directroy [" + sDestPath + "] on disk!", oError);
        }

        // mkdirs signals failure only through its ignored return value, so a directory still
        // missing afterwards is reported as WCMException with code 50.
        if (oFile.exists() == false) {
            throw new WCMException(50, "Failed to create directroy [" + sDestPath + "] on disk!");
        }
        return oFile;
    }

    @Override
    public boolean renameFile(String sOldName, String sNewName, String sRelativePath)
            throws Exception {
        // Every call throws RuntimeException, so renaming is not available with this distributor.
        throw new RuntimeException("Not supported method");
    }

}
