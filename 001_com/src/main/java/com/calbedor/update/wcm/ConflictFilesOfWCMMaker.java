/*
 * Detects files under a directory tree whose MD5 digest differs from, or is absent from, a digest
 * list kept in a properties file under WCM_PATH, and refreshes that list. compare() loads the
 * digest list and the exclude lists in init(), then walks the tree recursively, building
 * slash-separated keys relative to the scanned root and collecting mismatching keys in
 * m_arConflictFiles. Both updateMD5Properties overloads back up the digest file into a
 * timestamp-named directory and then rewrite it. One stores digests of every file under an update
 * package directory; the other stores current digests for the collected conflict keys, running
 * compare() first when no list exists yet.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.util.MD5Digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 比较WCM文件与记录的MD5值，找出项目新增或定制的文件
 */
public class ConflictFilesOfWCMMaker {
    private String m_sWCMPath; // WCM路径的绝对路径

    private String m_sModifyFilePath; // 需要检查冲突文件的目录路径

    /**
     * Recorded digests keyed by path relative to the scanned root with '/' separators, e.g.
     * 'app/js/a.js'; loaded by init() and read by compare().
     */
    private Properties m_oAllFileMD5Properties;

    /**
     * Exclude settings whose NEED_IGNORE_PATHS and NEED_IGNORE_FILES entries are comma-separated
     * lists, split into m_arExcludePaths and m_arExcludeFiles.
     */
    private Properties m_oExcludeFileProperties;

    /**
     * Keys of changed or unrecorded files from the last compare(); null until compare() first
     * runs, which updateMD5Properties(String) uses as its signal to run it.
     */
    private ArrayList m_arConflictFiles;

    /**
     * Relative directory keys without a trailing slash, matched exactly against parent key plus
     * directory name.
     */
    private ArrayList m_arExcludePaths;

    /**
     * Relative file keys matched exactly; an excluded file is neither hashed nor reported.
     */
    private ArrayList m_arExcludeFiles;

    private static Logger logger = Logger.getLogger(ConflictFilesOfWCMMaker.class);

    /**
     * @param _sModifyFilePath
     */
    public ConflictFilesOfWCMMaker(String _sModifyFilePath) {
        m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        // The separator is added here so constant file names can be appended directly to
        // m_sWCMPath.
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
        this.m_sModifyFilePath = _sModifyFilePath;
    }

    public ConflictFilesOfWCMMaker() {
        m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
        // Scanning from WCM_PATH itself makes every conflict key relative to WCM_PATH.
        this.m_sModifyFilePath = m_sWCMPath;
    }

    /**
     * Set to true only when updateMD5Properties(String) starts compare() on its own, suppressing
     * per-file log lines; nothing in the code sets it back to false.
     */
    private boolean m_bNotPrintCompareInfo = false;

    /**
     * 更新MD5码文件
     * 把升级包路径下各文件的md5码写入MD5码文件
     * @param _sTimestamp
     *                升级到版本的时间戳
     * @throws Exception
     */
    public void updateMD5Properties(String _sTimestamp, String _updateFixPath) throws Exception {

        String sSrcPropertiesFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
        // sSrcPropertiesFile D:/TRSWCM70/infomaster/private/md5_xx.properties

        int nPos = sSrcPropertiesFile.lastIndexOf(File.separatorChar);
        // The split point is the last platform separator: the directory part keeps that separator,
        // then the timestamp directory is inserted, then the original file name follows.
        String sBackupPropertiesFile = sSrcPropertiesFile.substring(0, nPos + 1) + _sTimestamp
                + File.separatorChar + sSrcPropertiesFile.substring(nPos + 1);
        // sBackupPropertiesFile
        //D:/TRSWCM70/infomaster/private/20121026100008222/md5_xx.properties

        if (!CMyFile.fileExists(sBackupPropertiesFile)) {
            // A backup is made only when none exists for this timestamp, so repeated calls with
            // the same timestamp keep the first, pre-update copy.
            CMyFile.copyFile(sSrcPropertiesFile, sBackupPropertiesFile);
        }

        Properties oProperties = new Properties();
        // Existing entries are loaded first, so keys outside the package directory keep their
        // recorded digests.
        oProperties.load(new FileService(sSrcPropertiesFile)
                .getInputStream());

        // 处理updateFixPath下的md5
        setNewMD5Properties(_updateFixPath, "", oProperties);

        // Writes the merged set back over the source file; package files then count as unchanged
        // in the next compare().
        oProperties.store(
                new FileService(sSrcPropertiesFile)
                        .getOutputStream(),
                "wcmapp file md5 digest.");
    }

    /**
     * 遍历路径内的文件，设置值到properties中
     */
    private void setNewMD5Properties(String _sFilePath, String _sLevelName,
            Properties _oProperties) {

        FileStore oPath = new FileService(_sFilePath);

        // A missing or non-directory path simply adds nothing.
        if (!oPath.exists() || !oPath.isDirectory())
            return;

        FileStore[] pFiles = oPath.listFiles();
        for (int i = 0; i < pFiles.length; i++) {
            FileStore oCurrFileOrPath = (FileStore) pFiles[i];
            // Names starting with '.' are skipped for files and directories alike, so hidden
            // subtrees are never hashed.
            if (oCurrFileOrPath.getName().startsWith(".")) {
                continue;
            }

            if (oCurrFileOrPath.isDirectory()) // 是目录，遍历后继续
            {
                // The level name grows by one segment per depth: scanning 'pkg' with level ''
                // reaches 'pkg/app/a.js' with level 'app/' and key 'app/a.js', the same key form
                // compare() builds.
                setNewMD5Properties(oCurrFileOrPath.getAbsolutePath(), _sLevelName
                        + oCurrFileOrPath.getName() + '/', _oProperties);
            } else // 是文件，记录当前的MD5值
            {
                String sFileKey = _sLevelName + oCurrFileOrPath.getName();
                // 产生文件的MD5值
                MD5Digest md5Digest = new MD5Digest(null, null);
                String sCurrMD5 = md5Digest.digest(oCurrFileOrPath);

                // Overwrites any existing entry for the key; the exclude lists are not consulted
                // on this path.
                _oProperties.setProperty(sFileKey, sCurrMD5);
            }
        }
    }

    /**
     * 更新MD5码文件
     * 把项目变化部分（即新增或者项目改造部分）的md5码自动变更为当前文件的md5码，不会变更升级包导致的变化
     * 
     * @param _sTimestamp
     *                升级到版本的时间戳
     * @throws Exception
     */
    public void updateMD5Properties(String _sTimestamp) throws Exception {
        // A null list means compare() has not run on this instance, so it is run here silently; an
        // existing list is reused even if files changed since.
        if (m_arConflictFiles == null) {
            m_bNotPrintCompareInfo = true;
            this.compare();
        }

        String sSrcPropertiesFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
        // sSrcPropertiesFile D:/TRSWCM70/infomaster/private/md5_xx.properties

        int nPos = sSrcPropertiesFile.lastIndexOf(File.separatorChar);
        // Same backup path as the other overload, but the copy below is unconditional, so a second
        // call with the same timestamp replaces the earlier backup.
        String sBackupPropertiesFile = sSrcPropertiesFile.substring(0, nPos + 1) + _sTimestamp
                + File.separatorChar + sSrcPropertiesFile.substring(nPos + 1);
        // sBackupPropertiesFile
        //D:/TRSWCM70/infomaster/private/20121026100008222/md5_xx.properties

        CMyFile.copyFile(sSrcPropertiesFile, sBackupPropertiesFile);

        Properties oProperties = new Properties();
        oProperties.load(new FileService(sSrcPropertiesFile).getInputStream());

        // Only conflict keys get new digests; every other entry stays as loaded.
        int nSize = m_arConflictFiles.size();
        for (int i = 0; i < nSize; i++) {
            String sConflictFileName = (String) m_arConflictFiles.get(i); 
            // Conflict keys are relative to m_sModifyFilePath, so they are joined to that root.
            String sAbsoluteCnflictFileName = WCMUpdaterConstants
                    .setStrEndWithPathFlag(m_sModifyFilePath) + sConflictFileName;
            MD5Digest md5Digest = new MD5Digest(null, null);
            String sNewMD5 = md5Digest.digest(sAbsoluteCnflictFileName);
            oProperties.setProperty(sConflictFileName, sNewMD5);
        }

        oProperties.store(new FileService(sSrcPropertiesFile)
                .getOutputStream(),
                "wcmapp file md5 digest.");
    }

    public ArrayList compare() throws Exception {
        // init() rebuilds the conflict list and reloads both properties files on every call, so
        // each compare() reflects the files on disk at that moment.
        this.init();

        this.compare(m_sModifyFilePath, "");

        return m_arConflictFiles;
    }

    private void init() throws IOException, FileNotFoundException, CMyException {
        m_arConflictFiles = new ArrayList();
        m_oAllFileMD5Properties = new Properties();

        //如果MD5码文件不存在，则以默认的MD5码文件为模版。
        if (!CMyFile.fileExists(m_sWCMPath
                + WCMUpdaterConstants.FILE_MD5_WCM)) {
            // When the digest file is absent, the default one is copied in as the starting record
            // before loading; the exclude file below is handled the same way.
            CMyFile.copyFile(
                    m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM, m_sWCMPath
                            + WCMUpdaterConstants.FILE_MD5_WCM);
        }
        m_oAllFileMD5Properties.load(new FileService(
                m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM)
                .getInputStream());

        m_oExcludeFileProperties = new Properties();
        if (!CMyFile.fileExists(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE)) {
            CMyFile.copyFile(
                    m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM_EXCLUDE,
                    m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE);
        }
        m_oExcludeFileProperties.load(new FileService(m_sWCMPath
                + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE)
                .getInputStream());

        // 添加需要忽略的目录
        String[] pExcludePath = m_oExcludeFileProperties.getProperty(
                "NEED_IGNORE_PATHS").split("\\,");
        // Each comma-separated entry is trimmed, so 'a/b, c/d' yields 'a/b' and 'c/d'. The
        // property must be present, since split is called directly on its value.
        m_arExcludePaths = new ArrayList(pExcludePath.length);
        for (int i = 0; i < pExcludePath.length; i++) {
            m_arExcludePaths.add(pExcludePath[i].trim());
        }
        // 添加需要忽略的文件
        String[] pExcludeFile = m_oExcludeFileProperties
                .getProperty("NEED_IGNORE_FILES").split("\\,");
        m_arExcludeFiles = new ArrayList(pExcludeFile.length);
        for (int i = 0; i < pExcludeFile.length; i++) {
            m_arExcludeFiles.add(pExcludeFile[i].trim());
        }
    }

    /**
     * app/application/下以数字命名的目录及配置的排除目录都忽略
     */
    private boolean isIgnorePath(String _sParentPath, String _sCurrPathName) {

        // Directly under 'app/application/', any name Integer.parseInt accepts is skipped: '12' or
        // '-3' returns true. 'abc' throws, is caught, and falls through to the exclude-list check
        // on 'app/application/abc'.
        if ("app/application/".equals(_sParentPath)) {
            try {
                Integer.parseInt(_sCurrPathName);
                return true;
            } catch (Exception e) {
                // ignore it.
            }
        }
        return m_arExcludePaths.contains(_sParentPath + _sCurrPathName);
    }

    private boolean isIgnoreFile(String _sFileName) {
        return m_arExcludeFiles.contains(_sFileName);
    }

    /**
     * 比较文件当前的MD5值与记录的MD5值
     */
    private void compare(String _sCurrFilePath, String _sLevelName) {
        FileStore oPath = new FileService(_sCurrFilePath);

        // Same silent return as setNewMD5Properties for a missing or non-directory path.
        if (!oPath.exists() || !oPath.isDirectory()) {
            return;
        }

        FileStore[] pFiles = oPath.listFiles();
        for (int i = 0; i < pFiles.length; i++) {
            FileStore oCurrFileOrPath = (FileStore)pFiles[i];
            if (oCurrFileOrPath.getName().startsWith(".")) {
                continue;
            }

            if (oCurrFileOrPath.isDirectory()) // 是目录，遍历后继续
            {
                boolean bIgnore = isIgnorePath(_sLevelName, oCurrFileOrPath
                        .getName());
                // An ignored directory is skipped together with its entire subtree.
                if (!bIgnore) // 不是忽略目录才递归比较
                {
                    compare(oCurrFileOrPath.getAbsolutePath(), _sLevelName
                            + oCurrFileOrPath.getName() + '/');
                }
            } else // 是文件，比较MD5值是否改变
            {
                String sFileKey = _sLevelName + oCurrFileOrPath.getName();
                // Exclusion is checked by full relative key, e.g. 'WEB-INF/web.xml', not by bare
                // file name.
                if (isIgnoreFile(sFileKey)) // 对排除的文件不再比较
                {
                    continue;
                }

                // 产生文件的MD5值
                MD5Digest md5Digest = new MD5Digest(null, null);
                // A key absent from the record gives a null sSrcMD5, which equals() never matches,
                // so new files are reported as conflicts alongside modified ones.
                String sCurrMD5 = md5Digest.digest((oCurrFileOrPath));
                // 获取保存的旧的MD5值
                String sSrcMD5 = m_oAllFileMD5Properties.getProperty(sFileKey);

                // 比较MD5值
                if (!sCurrMD5.equals(sSrcMD5)) {// 改变文件
                    m_arConflictFiles.add(sFileKey);
                    if (!m_bNotPrintCompareInfo) {
                        // A null recorded digest and a differing one produce different log
                        // messages.
                        if (sSrcMD5 == null) {
                            logger.info("\u3010" + sFileKey + "\u3011\u4e3a\u9879\u76ee\u65b0\u589e\uff01");
                        } else {
                            logger.info("\u3010" + sFileKey + "\u3011\u4e3a\u9879\u76ee\u5b9a\u5236\uff01");
                        }
                    }
                }
            }
        }
    }
}
