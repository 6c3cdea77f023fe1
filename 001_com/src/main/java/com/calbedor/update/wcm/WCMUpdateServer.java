/*
 * Finds which fixes are still to be applied and applies them under the install root read from the
 * WCM_PATH setting. The list of fix names and descriptions comes from a downloaded index.txt, and
 * fixes that have an id file in the fix directory count as applied. update() makes two passes over
 * the pending fixes in index order: the first extracts, validates and backs up every fix and then
 * builds the conflict list, and the second applies each fix through WCMFixUpdater while collecting
 * results, errors and manual steps. initFixInfo loads the fix lists once per instance for update,
 * getCurrFixInfo and getNeedUpdateFixes. All log files are named by the run timestamp.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class WCMUpdateServer {
    private static Logger logger = Logger.getLogger(WCMFixUpdater.class);
    private String m_sWCMPath = null;
    private String m_sFixDownloadPath = null;
    
    // 磁盘上所有已经更新FIX
    private ArrayList m_arAlreadyFixs = new ArrayList();
    // 从index.txt中读取所有FIX
    private ArrayList m_arAllFixNames = new ArrayList();
    /**
     * Parallel to m_arAllFixNames: index i holds the description of the fix at index i there,
     * because makeWCMAllFixInfo fills both lists on the same line.
     */
    private ArrayList m_arAllFixDescs = new ArrayList();

    /**
     * Stays null until update() finishes its first pass and runs the conflict comparison.
     */
    private ArrayList m_arConflictFiles;

    /**
     * Set at the start of each update() as yyyyMMddHHmmss. It names the backup directory and the
     * plain, manual and conflict log files of that run.
     */
    private String m_sTimestamp;
    
    /**
     * Only appended to, so manual steps from several update() calls on one instance pile up here.
     */
    private StringBuffer m_sbManualWorkInfo = new StringBuffer();
    // 用于记录Fixes更新过程中的出错信息
    private HashMap m_hErrorInfo = new HashMap();
    
    /**
     * init() may throw if the configured path does not exist, and it may migrate the old update
     * directory before the object is usable.
     */
    public WCMUpdateServer() throws Exception {
        init();
    }
    
    /**
     * URL_GET_FIX is a static field, so the new address holds for every instance and every later
     * download in the process, not just this one.
     */
    public WCMUpdateServer(String _sGetFixURL) throws Exception {
        // 重新设置URL
        WCMUpdaterConstants.URL_GET_FIX = _sGetFixURL;
        init();
    }
    
    public String getManualWorkInfo() {
        return m_sbManualWorkInfo.toString();
    }

    /**
     * Returns null until update() has passed its first stage.
     */
    public ArrayList getConflictFiles() {
        return m_arConflictFiles;
    }

    public String getTimestamp() {
        return m_sTimestamp;
    }

    /**
     * The first pass finishes for every pending fix before any fix is applied, so a failure in
     * extraction, validation or backup stops the run before the second pass changes files. In both
     * passes, fixes already in m_arAlreadyFixs are skipped. On failure the update log holds the
     * stack trace and the exception is thrown again.
     */
    public String update() throws Exception {
        // 初始化所有FIX信息
        initFixInfo();
        m_sTimestamp = CMyDateTime.now().toString("yyyyMMddHHmmss");
        String sUpdateLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp + ".log";
        StringBuffer sbResult = new StringBuffer();
        // 1.准备阶段,解压FIX包,并验证所有的FIX包是否有效
        try {
            int nSize = m_arAllFixNames.size();
            for (int i = 0; i < nSize; i++) {
                String sCurrFixName = (String) m_arAllFixNames.get(i);
                if (!m_arAlreadyFixs.contains(sCurrFixName)) {
                    // Each pass builds a fresh WCMFixUpdater for the same name and timestamp. The
                    // apply pass therefore depends only on what the first pass left on disk under
                    // that timestamp.
                    WCMFixUpdater updater = new WCMFixUpdater(sCurrFixName, m_sTimestamp);
                    updater.createtFixFiles();
                    // 验证FIX包是否完整
                    updater.validFix();
                    // 备份路径中的目标文件
                    updater.backUpFix();
                }
            }
            // The comparison runs on the timestamped backup directory that the backUpFix calls
            // above have just filled.
            ConflictFilesOfWCMMaker oConfilctFilesOfWCMMaker = new ConflictFilesOfWCMMaker(m_sWCMPath
                    + WCMUpdaterConstants.PATH_BACKUP + m_sTimestamp + File.separatorChar);
            m_arConflictFiles = oConfilctFilesOfWCMMaker.compare();
            // This marker name is added to the applied list. An index entry with exactly this name
            // is skipped by the second pass and reported as updated by isUpdated.
            m_arAlreadyFixs.add("UPDATEPREDOWITH");
        } catch (Exception e) {
            // The second try block is never entered after this throw, so no conflict log is
            // written when the first pass fails.
            CMyFile.writeFile(sUpdateLog, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
            throw e;
        }
        // 2.执行阶段,实际的更新.
        try {
            int nSize = m_arAllFixNames.size();
            for (int i = 0; i < nSize; i++) {
                String sCurrFixName = (String) m_arAllFixNames.get(i);
                if (!m_arAlreadyFixs.contains(sCurrFixName)) {
                    WCMFixUpdater updater = new WCMFixUpdater(sCurrFixName, m_sTimestamp);
                    sbResult.append("=============" + sCurrFixName + " 更新结果========" + "\n");
                    sbResult.append(updater.update());
                    sbResult.append("\n");
                    // The map key is the uppercase fix name, which matches the way hasError and
                    // getErrorInfo uppercase their argument.
                    String sErrorInfo = updater.getErrInfo();
                    if (sErrorInfo != null) {
                        m_hErrorInfo.put(sCurrFixName, sErrorInfo);
                        sbResult.append(sErrorInfo + "\n");
                    }
                    if (updater.getManualWorkInfo() != null) {
                        m_sbManualWorkInfo.append("=============" + sCurrFixName + " 手工更新说明========" + "\n");
                        m_sbManualWorkInfo.append(updater.getManualWorkInfo());
                    }
                    // The fix is marked as applied even when the updater reported error text. A
                    // second update() on this instance will not retry it.
                    m_arAlreadyFixs.add(sCurrFixName);
                }
            }
            // 保存需要人为处理的信息
            if (m_sbManualWorkInfo != null && m_sbManualWorkInfo.length() > 0) {
                String sManualLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp + "_manual.log";
                CMyFile.writeFile(sManualLog, m_sbManualWorkInfo.toString());
            }
            // 保存更新日志
            CMyFile.writeFile(sUpdateLog, sbResult.toString());
            return sbResult.toString();
        } catch (Exception e) {
            CMyFile.writeFile(sUpdateLog, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
            throw e;
        } finally {
            // 记录冲突文件日志
            if (m_arConflictFiles != null && m_arConflictFiles.size() > 0) {
                String sConflictLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp + "_conflict.log";
                // Starting capacity assumes about 100 characters per conflict entry. The buffer
                // grows if entries are longer.
                StringBuffer sbConflictLogContent = new StringBuffer(m_arConflictFiles.size() * 100);
                int nSize = m_arConflictFiles.size();
                for (int i = 0; i < nSize; i++) {
                    sbConflictLogContent.append(m_arConflictFiles.get(i));
                    sbConflictLogContent.append("\n");
                }
                CMyFile.writeFile(sConflictLog, sbConflictLogContent.toString());
            }
        }
    }
    
    public String getCurrFixInfo() throws Exception {
        return getCurrFixInfo(true);
    }
    
    /**
     * Walks the index from last entry to first, so the text lists fixes in reverse index order.
     * With false, only pending fixes appear. A pending fix is wrapped in an HTML span, so callers
     * are expected to render the text as HTML.
     */
    public String getCurrFixInfo(boolean _bContainUpdated) throws Exception {
        initFixInfo();
        StringBuffer sbFixInfo = new StringBuffer();
        for (int i = m_arAllFixNames.size() - 1; i >= 0; i--) {
            String sCurrFixName = (String) m_arAllFixNames.get(i);
            if (!m_arAlreadyFixs.contains(sCurrFixName) || _bContainUpdated) {
                String sCurrUpdatedInfo = m_arAlreadyFixs.contains(sCurrFixName) ? "已经更新"
                        : "<span class=\"unupdate\">尚未更新</span>";
                sbFixInfo.append("\n");
                sbFixInfo.append(sCurrFixName + " 更新情况：" + sCurrUpdatedInfo);
                sbFixInfo.append("\n");
                sbFixInfo.append("FIX描述：" + m_arAllFixDescs.get(i));
                sbFixInfo.append("\n");
            }
        }
        return sbFixInfo.toString();
    }
    
    /**
     * Returns pending fixes as a map from uppercase name to description. Being a HashMap, it does
     * not keep index order.
     */
    public HashMap getNeedUpdateFixes() throws Exception {
        initFixInfo();
        HashMap hResult = new HashMap();
        int nSize = m_arAllFixNames.size();
        for (int i = 0; i < nSize; i++) {
            String sCurrFixName = (String) m_arAllFixNames.get(i);
            if (!m_arAlreadyFixs.contains(sCurrFixName)) {
                hResult.put(sCurrFixName, m_arAllFixDescs.get(i));
            }
        }
        return hResult;
    }

    /**
     * Returns the live internal list, which stays empty until a method that calls initFixInfo has
     * run.
     */
    public ArrayList getAllFixes() {
        return this.m_arAllFixNames;
    }
    
    /**
     * The argument is uppercased because every stored fix name was uppercased when it was loaded.
     */
    public boolean isUpdated(String _sFixKey) {
        return m_arAlreadyFixs.contains(_sFixKey.toUpperCase());
    }
    
    public boolean hasError(String _sFixKey) {
        return m_hErrorInfo.containsKey(_sFixKey.toUpperCase());
    }
    
    /**
     * Returns null when no error text was recorded for that fix.
     */
    public String getErrorInfo(String _sFixKey) {
        return (String) m_hErrorInfo.get(_sFixKey.toUpperCase());
    }
    
    // 读取当前系统已经更新过的FIX信息
    private void initFixInfo() throws Exception {
        // The guard tests only the name list, so an index with no fix lines causes a reload, with
        // a new download attempt, on every call.
        if (m_arAllFixNames.size() > 0) {
            // 已经加载过了
            return;
        }
        FileStore oFixIdsDiretoryFile = new FileService(m_sWCMPath + WCMUpdaterConstants.PATH_FIX_ID);
        if (oFixIdsDiretoryFile.exists()) {
            FileStore[] pFixIdFiles = CMyFile.listFiles(oFixIdsDiretoryFile.getAbsolutePath(), WCMUpdaterConstants.EXT_FIX_ID);
            for (int i = 0; i < pFixIdFiles.length; i++) {
                // The suffix and the dot before it are removed. For example, FIX100.WCMFIX has
                // length 13, 13 - 6 - 1 = 7, and the result is FIX100.
                String sName = pFixIdFiles[i].getName().toUpperCase();
                // 去掉扩展名
                m_arAlreadyFixs.add(sName.substring(0, sName.length() - WCMUpdaterConstants.EXT_FIX_ID.length() - 1));
            }
        }
        // 读取所有FIX信息
        makeWCMAllFixInfo();

    }

    /**
     * Returns true only when the index file was downloaded. An empty URL gives false, and a
     * download failure is logged and also gives false.
     */
    public boolean validUploadFixIndexFile() {
        if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)) {
            String sURL = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX;
            // 下载
            String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
            try {
                CMy3WLib.getFile(sURL, sLocalFixIndexFile);
                return true;
            } catch (Exception e) {
                logger.error("从【 " + sURL + "】下载index.txt失败!", e);
            }
        }
        return false;
    }

    /**
     * Checks only the local copy and does not contact the server.
     */
    public boolean isExistsIndexFile() {
        String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
        return CMyFile.fileExists(sLocalFixIndexFile);
    }

    // 读取所有的FIX信息
    private void makeWCMAllFixInfo() throws Exception {
        // 首先去服务器上下载最新的index.txt
        String sLocalFixIndexFile = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
        // A failed download is only logged, so parsing goes on with whatever local copy exists. If
        // none exists and opening it throws FileNotFoundException, the caller gets CMyException
        // code 55.
        if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)) {
            String sURL = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX;
            // 下载
            try {
                CMy3WLib.getFile(sURL, sLocalFixIndexFile);
            } catch (Exception e) {
                logger.error("从【 " + sURL + "】下载index.txt失败!", e);
            }
        }
        FileReader fileReader = null;
        InputStream fis = null;
        BufferedReader buffReader = null;
        try {
            // 解决文件中含有BOM头字符问题
            fis = new FileService(sLocalFixIndexFile).getInputStream();
            // The index is always decoded as UTF-8. That is why a leading byte order mark shows up
            // as a character that has to be stripped.
            buffReader = new BufferedReader(new InputStreamReader(fis, "utf-8"));

            String sLine;
            int nPos;
            boolean zFirstLine = true;
            while ((sLine = buffReader.readLine()) != null) {
                // Only the first line can carry a byte order mark, so later lines skip this step.
                if(zFirstLine)
                {
                    // 一般用记事本打开的文件,会有BOM头字符信息,此处读取文件内容时把它忽略掉
                    sLine = removeBomHeaderIfExists(sLine);
                    zFirstLine = false;
                }
                if(sLine == null || (sLine = sLine.trim()).length() == 0)
                {
                    // 忽略空白行
                    continue;
                }
                // The first space separates name from description. For "FIX100 adds export" the
                // name is FIX100 and the description is "adds export", and any further spaces stay
                // in the description. A non-blank line with no space makes the whole load throw.
                nPos = sLine.indexOf(' ');
                if (nPos > 0) {
                    // 格式: FIX名称 空格 FIX描述
                    m_arAllFixNames.add(sLine.substring(0, nPos).toUpperCase());
                    m_arAllFixDescs.add(sLine.substring(nPos + 1));
                }
                else {
                    throw new Exception("index.txt有一行不符合规则！[" + sLine + "]");
                }
            }
        } catch (FileNotFoundException ex) {
            throw new CMyException(55, "要读取的文件没有找到，可能当前环境是离线环境，需要手工下载文件", ex);
        } catch (IOException ex) {
            throw new CMyException(53, "读文件时错误", ex);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (buffReader != null) {
                    buffReader.close();
                }
                if(fis != null){
                    fis.close();
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
    }
    
    /**
     * Removes any leading run of U+FEFF or U+FFFE characters. A line made only of them becomes
     * empty and is then skipped as blank by the caller.
     */
    private static String removeBomHeaderIfExists(String _sLine) {
        if (_sLine == null) {
            return null;
        }
        String line = _sLine;
        if (line.length() > 0) {
            char ch = line.charAt(0);
            // char 65279(\ufeff)
            // char 65534(\ufffe)
            while ((ch == 65279) || (ch == 65534)) {
               line = line.substring(1);
               if (line.length() == 0) {
            	   return line;           
               }
               ch = line.charAt(0);
            }
        }
          
        return line;
    }
    
    /**
     * The root is given a trailing separator so that the relative constants can be appended
     * directly. Migration runs before the download path is set, because that path lies inside the
     * migrated directory.
     */
    private void init() throws Exception {
        m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
        m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
        if (!CMyFile.fileExists(m_sWCMPath)) {
            throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【" + m_sWCMPath + "】");
        }
        // 目录迁移，将WEB-INF/update拷贝到WEB-INF/updatefix中去
        moveOldUpdatePath();
        m_sFixDownloadPath = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD;
    }
    
    /**
     * 目录迁移。将更新目录WEB-INF/update迁移至WEB-INF/updatefix中去
     */
    private void moveOldUpdatePath() throws CMyException {
        String sNewUpdatePath = m_sWCMPath + WCMUpdaterConstants.PATH_UPDATE_FIX;
        // Migration is skipped only when the new location already has an update subdirectory and
        // the old update directory has no fixes subdirectory. In every other case the old
        // directory is copied over again.
        if (CMyFile.fileExists(sNewUpdatePath + File.separator + "update") &&
                !CMyFile.fileExists(m_sWCMPath + "update" + File.separator + "fixes")) {
            return;
        }
        
        try {
            CMyFile.copyFileDir(m_sWCMPath + "update", sNewUpdatePath, true);
        } catch (CMyException e) {
            throw new CMyException("转移历史的update目录出现异常！", e);
        }
        // After copying, every entry of the old update directory is deleted except util.
        FileStore updateFile = new FileService(m_sWCMPath + "update");
        FileStore[] files = updateFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            FileStore file = files[i];
            if ("util".equals(file.getName())) {
                continue;
            }
            
            CMyFile.deleteDir(file);
        }
    }
}
