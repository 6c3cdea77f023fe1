/*
 * Applies downloaded fix packages to a WCM installation. init reads WCM_PATH, moves an older
 * update folder under WEB-INF/updatefix and sets the download folder. initFixInfo loads two things
 * once per instance: the applied fix names, taken from the marker files, and the ordered fix names
 * and descriptions from index.txt. update runs two passes over the fixes not yet applied, first
 * validating and backing them all up, then applying each in index order. Errors, manual-work
 * notes, results and conflicts are kept in fields and written to log files named by one timestamp.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 修复包更新类
 */
public class WCMUpdateServer {
	private static Logger logger = Logger.getLogger(WCMFixUpdater.class);
	private String m_sWCMPath = null; // 当前WCM项目的路径
	private String m_sFixDownloadPath = null; // 修复包下载路径,就是WCMPath下的WEB-INF/updatefix/update/download目录

	/**
	 * Holds uppercase fix names from the WCMFIX marker files, plus names added during update;
	 * every membership check compares against these uppercase forms.
	 */
	private ArrayList m_arAlreadyFixs = new ArrayList(); // 已经更新过的补丁名称
	private ArrayList m_arAllFixNames = new ArrayList(); // WCM修复包名称（大写），有序存储(依次更新)
	/**
	 * Parallel to m_arAllFixNames: the description at index i belongs to the fix name at index i,
	 * so both lists are always filled together.
	 */
	private ArrayList m_arAllFixDescs = new ArrayList(); // 每个修复包的描述
	/**
	 * Stays null until update() has run the conflict comparison, so getConflictFiles() returns
	 * null before that.
	 */
	private ArrayList m_arConflictFiles;
	/**
	 * Set at the start of each update() call; names that run's result log, manual log, conflict
	 * log and backup folder.
	 */
	private String m_sTimestamp;

	/**
	 * Accumulates manual-work text across every update() call on this instance and is never
	 * cleared.
	 */
	private StringBuffer m_sbManualWorkInfo = new StringBuffer();

	/**
	 * WCMFIX修复包的错误信息
	 */
	private HashMap m_hErrorInfo = new HashMap();

	public WCMUpdateServer() throws Exception {
		init();
	}

	/**
	 * Overwrites the static URL_GET_FIX before init, so the new address applies to every later
	 * user of WCMUpdaterConstants, not only to this instance.
	 */
	public WCMUpdateServer(String url) throws Exception {
		WCMUpdaterConstants.URL_GET_FIX = url;
		init();
	}
	public String getManualWorkInfo(){
		return m_sbManualWorkInfo.toString();
	}
	public ArrayList getConflictFiles(){
		return m_arConflictFiles;
	}

	public String getTimestamp(){
		return m_sTimestamp;
	}
	/**
	 * 更新补丁
	 */
	public String update() throws Exception {
		initFixInfo();

		// The same timestamp is passed to every WCMFixUpdater, so all backups of this run share
		// one folder that the conflict comparison below reads.
		m_sTimestamp = CMyDateTime.now().toString("yyyyMMddHHmmss");
		String m_sLogFileName = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp + ".log";
		
		StringBuffer sbResult = new StringBuffer();
		// Every pending fix is created, validated and backed up before any fix is applied; an
		// exception here is logged and rethrown, so this call applies no fix at all.
		try {
			// 先进行验证和备份工作
			int iFixCount = m_arAllFixNames.size();
			for (int i = 0; i < iFixCount; i++) { // 这里保证按照WCMFIX存在的顺序执行
				String sFixName = (String) m_arAllFixNames.get(i);
				if (m_arAlreadyFixs.contains(sFixName))
					continue;
				WCMFixUpdater updater = new WCMFixUpdater(sFixName, m_sTimestamp);
				updater.createtFixFiles();
				updater.validFix();
				updater.backUpFix();
			}
			this.m_arConflictFiles = new ConflictFilesOfWCMMaker(m_sWCMPath+
					WCMUpdaterConstants.PATH_BACKUP+m_sTimestamp+File.separatorChar).compare();
			// 将预更新补丁包标记为已更新
			m_arAlreadyFixs.add("UPDATEPREDOWITH");
		} catch (Exception e) {
			CMyFile.writeFile(m_sLogFileName, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
			throw e;
		}

		// 再逐个执行更新
		try {
			int iFixCount = m_arAllFixNames.size();
			for (int i = 0; i < iFixCount; i++) { // 这里保证按照WCMFIX存在的顺序执行
				String sFixName = (String) m_arAllFixNames.get(i);
				
				if (m_arAlreadyFixs.contains(sFixName))
					continue;
				// A fresh updater per fix; getErrInfo() and getManualWorkInfo() are read only
				// after its update() has run.
				WCMFixUpdater updater = new WCMFixUpdater(sFixName, m_sTimestamp);
				sbResult.append("============="+sFixName+" 更新结果========\n");
				sbResult.append(updater.update());
				sbResult.append("\n");
				String sErrorInfo = updater.getErrInfo();
				if (sErrorInfo != null) {
					// An error does not stop the loop: the fix is still recorded as applied below
					// and later fixes are still tried.
					m_hErrorInfo.put(sFixName, sErrorInfo);
					sbResult.append(sErrorInfo + "\n");
				} 
				if(updater.getManualWorkInfo()!=null){
					m_sbManualWorkInfo.append("============="+sFixName+" 手工更新说明========\n");
					m_sbManualWorkInfo.append(updater.getManualWorkInfo());
				}
				// Recording the name keeps a repeated update() call on the same instance from
				// applying it again.
				m_arAlreadyFixs.add(sFixName);
			}
			if(m_sbManualWorkInfo!=null&&m_sbManualWorkInfo.length()>0){
				CMyFile.writeFile(m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp+"_manual.log", m_sbManualWorkInfo.toString());
			}
			CMyFile.writeFile(m_sLogFileName, sbResult.toString());
			return sbResult.toString();
		} catch (Exception e) {
			CMyFile.writeFile(m_sLogFileName, "Fail to update fix!\n" + CMyException.getStackTraceText(e));
			throw e;
		}finally{
			if(m_arConflictFiles != null && m_arConflictFiles.size()>0){
				String sConflictFileName = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp+"_conflict.log";
				// The capacity assumes about 100 characters per path and only sizes the buffer.
				StringBuffer sbConflictFiles = new StringBuffer(100*m_arConflictFiles.size());
				int size = m_arConflictFiles.size();
				for(int i=0;i<size;i++){
					sbConflictFiles.append(m_arConflictFiles.get(i));
					sbConflictFiles.append("\n");
				}
				CMyFile.writeFile(sConflictFileName, sbConflictFiles.toString());
			}
		}
	}

	/**
	 * 获取补丁信息
	 */
	public String getCurrFixInfo() throws Exception {
		return getCurrFixInfo(true);
	}

	/**
	 * Lists fixes from the last index.txt entry to the first; with bShowAll false, applied fixes
	 * are left out.
	 */
	public String getCurrFixInfo(boolean bShowAll) throws Exception {
		initFixInfo();

		StringBuffer sbFixInfo = new StringBuffer();
		for (int i = m_arAllFixNames.size() - 1; i >= 0; i--) {
			String sFixName = (String) m_arAllFixNames.get(i);
			if (m_arAlreadyFixs.contains(sFixName) && (bShowAll == false)) {
				continue;
			}
			String sIsUpdated = "尚未更新";
			if (m_arAlreadyFixs.contains(sFixName)) {
				sIsUpdated = "已经更新";
			} else {
				// Only unapplied entries get the unupdate span, so the returned text is meant for
				// HTML display.
				sIsUpdated = "<span class=\"unupdate\">" + sIsUpdated + "</span>";
			}
			sbFixInfo.append("\n");
			sbFixInfo.append(sFixName + " 更新情况：" + sIsUpdated);
			sbFixInfo.append("\n");
			sbFixInfo.append("FIX描述：" + m_arAllFixDescs.get(i));
			sbFixInfo.append("\n");
		}
		return sbFixInfo.toString();
	}

	/**
	 * 获取需要更新的补丁信息
	 */
	public HashMap getNeedUpdateFixes() throws Exception {
		initFixInfo();

		// A HashMap keeps no order, so callers get the pending fixes but not their index.txt
		// order.
		HashMap hasUpdateFix = new HashMap();
		int iFixCount = m_arAllFixNames.size();
		for (int i = 0; i < iFixCount; i++) { // 这里保证按照WCMFIX存在的顺序执行
			String sFixName = (String) m_arAllFixNames.get(i);
			if (m_arAlreadyFixs.contains(sFixName))
				continue;
			hasUpdateFix.put(sFixName, m_arAllFixDescs.get(i)); // 放入未更新过的fix
		}
		return hasUpdateFix;
	}

	/**
	 * 获取所有的补丁信息
	 */
	public ArrayList getAllFixes() {
		// Returns the live list, which stays empty until a method that calls initFixInfo has run.
		return m_arAllFixNames;
	}

	public boolean isUpdated(String sFixName) {
		// Stored names are uppercase, so the argument is uppercased; a null name throws
		// NullPointerException.
		return m_arAlreadyFixs.contains(sFixName.toUpperCase());
	}

	public boolean hasError(String sFixName) {
		return m_hErrorInfo.containsKey(sFixName.toUpperCase());
	}

	public String getErrorInfo(String sFixName) {
		return (String) m_hErrorInfo.get(sFixName.toUpperCase());
	}

	// ---------------------------------------------------------------------

	/**
	 * 初始化补丁信息
	 */
	private void initFixInfo() throws Exception {
		// If index.txt yielded no fixes, the list stays empty and the load runs again on the next
		// call.
		if (m_arAllFixNames.size() > 0) // 如果所有的补丁信息已经获取，就不再获取
			return;
		// 初始化已经更新的FIX,读取fix文件夹中的FIX记录文件
		File fFix = new File(m_sWCMPath + WCMUpdaterConstants.PATH_FIX_ID);
		if(fFix.exists()){
			File[] fixFiles = CMyFile.listFiles(fFix.getAbsolutePath(),WCMUpdaterConstants.EXT_FIX_ID);
			for(int i=0;i<fixFiles.length;i++){
				String idNameUpper = fixFiles[i].getName().toUpperCase();
				// Strips the extension and its dot: for ABC.WCMFIX the length 10 minus 6 minus 1
				// gives 3, leaving ABC.
				m_arAlreadyFixs.add(
				idNameUpper.substring(0,idNameUpper.length()-WCMUpdaterConstants.EXT_FIX_ID.length()-1));
			}
		}
		makeWCMAllFixInfo();
	}

	/**
	 * 验证是否存在或能连接上index.txt这个补丁包内包含的补丁信息
	 */
	public boolean validUploadFixIndexFile() {
		// Returns true only when downloading URL_GET_FIX plus index.txt into the download folder
		// succeeds; an empty URL gives false without trying.
		if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)) {
			String sIndexPath = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX; // 就是上传目录中有index文件在内的虚拟路径
			String sLocalPath = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
			try {
				CMy3WLib.getFile(sIndexPath, sLocalPath);
				return true;
			} catch (Exception e) {
				logger.error("从【 " + sIndexPath + "】下载index.txt失败!", e);
			}
		}
		return false;
	}
	public boolean isExistsIndexFile(){
		return CMyFile.fileExists(m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX);
	}
	/**
	 * 初始化补丁信息
	 */
	private void makeWCMAllFixInfo() throws Exception {
		String sIndexFileName = m_sFixDownloadPath + WCMUpdaterConstants.FILE_FIX_INDEX;
		// A failed download is only logged; reading then falls back to any index.txt already in
		// the download folder.
		if (!CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)) {
			String sIndexPath = WCMUpdaterConstants.URL_GET_FIX + WCMUpdaterConstants.FILE_FIX_INDEX; // 就是上传目录中有index文件在内的虚拟路径
			try {
				CMy3WLib.getFile(sIndexPath, sIndexFileName);
			} catch (Exception e) {
				logger.error("从【 " + sIndexPath + "】下载index.txt失败!", e);
			}
		}
		FileReader fReader = null;
		FileInputStream fis = null;
		BufferedReader breader = null;
		try {
			//使用UTF-8读取此文件，防止因为使用系统默认编码读取导致因系统编码与目标文件编码不一致引起乱码
			fis = new FileInputStream(sIndexFileName);
			breader = new BufferedReader(
					new InputStreamReader(fis,"UTF-8"));
			String sLine = null;
			//UTF编码文件文件开头会有BOM头问题
			boolean isFirstLine = true;
			// Each non-blank line is a name, a space, then a description: fix001 adds x gives name
			// FIX001 and description adds x, and line order sets the apply order.
			while((sLine=breader.readLine())!=null){
				if(isFirstLine){
					//取出BOM头信息
					sLine = removeBomHeaderIfExists(sLine);
					isFirstLine = false;
				}
				sLine=sLine==null?null:sLine.trim();
				if(sLine==null||sLine.length()==0){
					continue;
				}
				int splitIndex = sLine.indexOf(' ');
				// After trim a line cannot start with a space, so this rejects lines that contain
				// no space.
				if(splitIndex<=0){
					throw new Exception("index.txt有一行不符合规则！["+sLine+"]");
				}
				String sFixName = sLine.substring(0, splitIndex).toUpperCase();
				// Rejects names such as ../x or a/b that do not resolve to an entry directly
				// inside the download folder.
				if(!isDirectChildName(m_sFixDownloadPath, sFixName)){
					throw new Exception("index.txt有一行不符合规则！["+sLine+"]");
				}
				m_arAllFixNames.add(sFixName);
				m_arAllFixDescs.add(sLine.substring(splitIndex+1));
			}
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass; in the
			// other order the offline message would never be produced.
			throw new CMyException(55,
					"要读取的文件没有找到，可能当前环境是离线环境，需要手工下载文件", e);
		} catch (IOException e) {
			throw new CMyException(53, "读文件时错误", e);
		} finally {
			try {
				if (fReader != null) {
					fReader.close();
				}
				if (breader != null) {
					breader.close();
				}
				if(fis != null){
					fis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 判断名称是否为指定目录下的直接子项（不含路径分隔符或上级目录引用）
	 */
	private static boolean isDirectChildName(String sBasePath, String sName) throws IOException {
		// The string checks run first, and the canonical comparison catches what they miss: a name
		// of . resolves to the base itself, whose parent is not the base, so it is rejected.
		if (sName.indexOf('/') >= 0 || sName.indexOf('\\') >= 0 || sName.indexOf("..") >= 0) {
			return false;
		}
		File base = new File(sBasePath).getCanonicalFile();
		File target = new File(base, sName).getCanonicalFile();
		return base.equals(target.getParentFile());
	}

	/**
	 * 将一个字符串开头的bom字符去除（如果有的话）
	 * 
	 */
	private static String removeBomHeaderIfExists(String line) {
		if(line == null){
			return null;
		}
        String result = line;
        if (result.length() > 0) {
            char topChar = result.charAt(0);
            // Loops so that several leading BOM characters are all removed; a line made only of
            // them comes back empty and is then skipped as blank.
            while((topChar == '\uFEFF' || topChar == '\uFFFE')){
                result = result.substring(1);
                if (result.length() == 0) {
                    return result;
                }else{
                	topChar = result.charAt(0);
                }
            }
        }
        return result;
    } 
	/**
	 * 初始化更新类，首先读取配置
	 */
	private void init() throws Exception {
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// Adds a trailing separator so joins such as m_sWCMPath plus PATH_LOGS form valid paths.
		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
		if (!CMyFile.fileExists(m_sWCMPath)) {
			throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【" + m_sWCMPath + "】");
		}
		// Runs before the download path is set, because it moves an older update folder under
		// WEB-INF/updatefix.
		moveOldUpdatePath();
		m_sFixDownloadPath = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD;
	}

	private void moveOldUpdatePath() throws CMyException {
		String sOldUpdateFixPath = m_sWCMPath + WCMUpdaterConstants.PATH_UPDATE_FIX;
		// Skips the move when WEB-INF/updatefix/update already exists and WCM_PATH/update/fixes
		// does not.
		if(CMyFile.fileExists(sOldUpdateFixPath+File.separatorChar+"update")&&!CMyFile.fileExists(
				m_sWCMPath+"update"+File.separatorChar+"fixes")){
			return ;
		}
		try{
			// The copy comes first; if it throws, nothing under WCM_PATH/update has been deleted
			// yet.
			CMyFile.copyFileDir(m_sWCMPath+"update", sOldUpdateFixPath, true);
		}catch(CMyException e){
			throw new CMyException("转移历史的update目录出现异常！", e);
		}
		File[] files = new File(m_sWCMPath+"update").listFiles();
		for(int i=0;i<files.length;i++){
			File file = files[i];
			// Only the util entry stays in WCM_PATH/update; every other file or folder there is
			// deleted after the copy.
			if("util".equals(file.getName())){
				continue;
			}
			CMyFile.deleteDir(file.getAbsoluteFile());
		}
	}

	
	
}
