/*
 * Installs one named fix package into the WCM installation under WCM_PATH. The constructor derives
 * every working path from WCM_PATH, the fix name and a timestamp. A caller would run
 * createtFixFiles to download and extract the zip, validFix to check its layout, backUpFix to save
 * the files it will overwrite, and then update. update applies database scripts, class files and
 * web files, then writes a per-fix marker file so the fix is not applied again. Database failures
 * do not stop the run; they are collected for getErrInfo.
 */
package com.calbedor.update.wcm;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.infra.util.CMyString;
import com.calbedor.util.ExecSQLFileByAnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 标准化升级程序：fix包的升级程序
 */
public class WCMFixUpdater {

	private static Logger logger = Logger.getLogger(WCMFixUpdater.class);
	private String m_sFixName = null;
	private String m_sFixIdFile = null;
	private String m_sWCMPath = null;
	private String m_sFixParentPath = null;
	private String m_sFixPath = null;
	private String m_sTimestamp = null;
	private String m_sAbsolutBackupPath = null;
	private String m_sManualWorkInfo = null;
	private String m_sAntDBBuildFilePath = null;
	/**
	 * Static, so each new instance overwrites the ant command shared by all instances.
	 */
	private static String m_sAntPath = null;

	public WCMFixUpdater(String _sFixName, String _sTimestamp) throws Exception {
		m_sFixName = _sFixName;
		m_sTimestamp = _sTimestamp;
		//初始化变量
		m_sFixIdFile = WCMUpdaterConstants.PATH_FIX_ID+m_sFixName+"."+WCMUpdaterConstants.EXT_FIX_ID;
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		// WCM_PATH must point to an existing directory, checked before the separator is appended.
		if (!CMyFile.fileExists(m_sWCMPath)){
			throw new Exception ("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【"+m_sWCMPath+"】");
		}		
		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
		m_sFixParentPath = m_sWCMPath+WCMUpdaterConstants.PATH_FIXS_EXTRACT;
		// The extracted fix lives in a folder named after the fix under the extract directory,
		// ending in a separator so sub-folder flags can be appended directly.
		m_sFixPath = m_sFixParentPath+ m_sFixName +File.separatorChar;
		// Backups are grouped by timestamp, so fixes run with the same timestamp share one backup
		// folder.
		m_sAbsolutBackupPath = m_sWCMPath + WCMUpdaterConstants.PATH_BACKUP + _sTimestamp;
		m_sAntDBBuildFilePath = m_sWCMPath + WCMUpdaterConstants.ANT_BUILD_DB_FILE;
		m_sAntPath = UpdateConfigManager.getCmdAnt();
	}
	
	public String getManualWorkInfo(){
		return m_sManualWorkInfo;
	}
	
	private StringBuffer m_sbErrorInfo = new StringBuffer();
	public String getErrInfo(){
		// Returns null instead of an empty string when no database error was recorded.
		if (m_sbErrorInfo==null || m_sbErrorInfo.length() ==0){
			return null;
		}
		return m_sbErrorInfo.toString();
	}


	/**
	 * 更新fix包，已经做过更新的不再更新
	 * @return 更新结果信息
	 */
	public String update() throws Exception {
		// The marker file written at the end of update is the only check for a completed fix, and
		// it skips the whole run, not just the database step.
		if (CMyFile.fileExists(m_sWCMPath +m_sFixIdFile)){
			return "系统已经做过更新";
		}
		// 更新DB
		try{
			updateDB();
		}catch (Exception ex){
			logger.error(m_sFixName + " 更新数据库失败！", ex);
			// This path is relative to WCM_PATH; it only tells the operator where to find the SQL
			// files to run by hand.
			String sSQLPath = WCMUpdaterConstants.PATH_FIXS_EXTRACT+File.separator+m_sFixName+File.separator+"db"+File.separatorChar;
			m_sbErrorInfo.append ("数据库更新执行失败，有可能是多次执行导致;\n也可能是ant环境没有配置好\n"+
					"请手工执行应用目录中的SQL文件！\n目录["+sSQLPath+"]\n"+
					"如果还有问题，请将WCM日志提供给研发人员解决！\n"+"执行过程中的错误信息【"+ex.getMessage()+"】\n");
		}
		
		// 更改下classes
		updateClasses();

		// 更改下App
		updateApp();

		// Null when the readme has no manual-work section, or only an empty one.
		m_sManualWorkInfo = readManualWork();
		// 完成修改fix标识以及日志
		String sFinishContent = ContextHelper.getLoginUser().getName()
				+ " 于【" + CMyDateTime.now() + "】 更新了Fix【" + m_sFixName + "】！";
		// Written only after classes and app were copied; an exception in those steps leaves no
		// marker, so the fix can be run again.
		CMyFile.writeFile(m_sWCMPath + m_sFixIdFile, sFinishContent);

		WCMUpdateProcessInfo.setCurrInfo(sFinishContent);
		return m_sFixName+" 更新完成！";
	}

	private void updateApp() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".更新应用.......");
		String sUpdateAppPath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_WEBAPP
				+ File.separatorChar;
		if (!CMyFile.fileExists(sUpdateAppPath)){
			return;
		}
		//直接拷贝文件，将顶层目录覆盖进WCM目录中
		CMyFile.copyFileDir(sUpdateAppPath, m_sWCMPath, false);
		//更新MD5登记信息
		ConflictFilesOfWCMMaker oConflictFilesOfWCMMaker = new ConflictFilesOfWCMMaker();
		oConflictFilesOfWCMMaker.updateMD5Properties(m_sTimestamp,sUpdateAppPath);
	}
	
	// 备份fix将要替换的原文件，备份到m_sAbsolutBackupPath下
	public void backUpFix() throws Exception {
		String sUpdateAppPath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_WEBAPP
				+ File.separatorChar;
		if (CMyFile.fileExists(sUpdateAppPath)){
			// Each original file is backed up under the same relative path it has below WCM_PATH.
			backupFile (sUpdateAppPath, m_sWCMPath, m_sAbsolutBackupPath);
		}
		String sUpdateClassesPath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR
				+ File.separatorChar;
		if (CMyFile.fileExists(sUpdateClassesPath)){
			String sDstUpdatePath = m_sWCMPath+WCMUpdaterConstants.PATH_CLASS_UPDATE;
			// Class files are backed up under the same class-update sub-path inside the backup
			// folder, mirroring their install location.
			String sBackupPath = m_sAbsolutBackupPath+WCMUpdaterConstants.PATH_CLASS_UPDATE;
			//直接备份类文件
			backupFile (sUpdateClassesPath, sDstUpdatePath, sBackupPath);
		}		
	}
	
	private void updateClasses() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".更新Classes.......");
		String sUpdateClassesPath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR
				+ File.separatorChar;
		// 直接拷贝类文件
		if (!CMyFile.fileExists(sUpdateClassesPath)){
			return;
		}
		String sDstUpdatePath = m_sWCMPath+WCMUpdaterConstants.PATH_CLASS_UPDATE;
		CMyFile.copyFileDir(sUpdateClassesPath, sDstUpdatePath, false);//直接拷贝文件夹
		// 更新MD5登记信息
		ConflictFilesOfWCMMaker oConflictFilesOfWCMMaker = new ConflictFilesOfWCMMaker();
		// The MD5 registry is updated from the fix's source folder, under the same timestamp as
		// the backup.
		oConflictFilesOfWCMMaker.updateMD5Properties(m_sTimestamp,sUpdateClassesPath);
	}


	private void updateDB() throws Exception {
		String sUpdateDBSQLFilePath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_DB
				+ File.separatorChar;
		// A fix with no db folder skips the database step silently.
		if (!CMyFile.fileExists(sUpdateDBSQLFilePath)){
			return;
		}
		DBManager dbMgr = DBManager.getDBManager();
		// 判断该fix包是否更新过数据库，如果更新过则跳过
		String sAlreadyUpdateSQL = "select 1 from WCMDBUpdate where UpdInfo='"+String.valueOf(m_sFixName).replace("'", "''")+"'";
		int nResult = dbMgr.sqlExecuteIntQuery(sAlreadyUpdateSQL);
		// 已经更新过了, 不再更新
		if (nResult == 1) { 
			return;
		}
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".更新数据库.......");
		ExecSQLFileByAnt dbUpdater = new ExecSQLFileByAnt();
		String sUpdateDBLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS+ m_sTimestamp + "_db.log";
		// Runs the fix's SQL scripts through ant, logging to a file under the logs directory named
		// after the timestamp with a _db suffix.
		dbUpdater.execSQLFile(sUpdateDBSQLFilePath,sUpdateDBLog, m_sAntDBBuildFilePath, m_sAntPath,m_sFixName);
		// 更新完将fix包的更新日志写在数据库里面
		String sDBUpdateLog = "insert into WCMDBUpdate(UPDVERSION, UPDINFO, UPDUSER, UPDTIME) " +
							"values(?, ?, ?, ?)";
		Object[] pParameters = {Integer.valueOf("14304"), m_sFixName, 
				ContextHelper.getLoginUser().getName(), 
				CMyDateTime.now()};
		// The row is inserted only after the scripts succeed; if execSQLFile throws, no row is
		// written and the next run tries again.
		DBManager.getDBManager().sqlExecuteUpdate(
			new String[] { sDBUpdateLog }, pParameters);
	}
	
	
	public void validFix() throws Exception {
		// Fix目录是正确的命名，而且有根目录下面是明确的几个目录+Readme.txt
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".验证【"+m_sFixPath+"】合法性..........");
		StringBuffer sbErrorInfo = new StringBuffer();
		// A missing readme is recorded but does not stop the remaining checks.
		if (!CMyFile.fileExists(m_sFixPath+WCMUpdaterConstants.FILE_README)){
			sbErrorInfo.append("整理的FIX有问题，根目录下没有【"+WCMUpdaterConstants.FILE_README+"】文件]\n");
		}
		File oFixPath = new File(m_sFixPath);
		File[] pChildFiles = oFixPath.listFiles();
		// listFiles gives null when the folder is missing or not a directory, so validation stops
		// at once.
		if (pChildFiles==null){
			sbErrorInfo.append("整理的FIX有问题， 请确认包名称和根目录是否符合规范，可能是目录名没有大写 \n");
			throw new WCMException(sbErrorInfo.toString());
		}
		for(int i=0; i<pChildFiles.length; i++) {
			File oChildFile = pChildFiles[i];
			// Loose files at the fix root, such as the readme, are not checked.
			if(!oChildFile.isDirectory()) //只检查文件夹
				continue;
			String sFixChildPath = WCMUpdaterConstants.setStrEndWithPathFlag(oChildFile.getAbsolutePath());
			String sPathName = oChildFile.getName();
			if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_WEBAPP)
					||sPathName.equals(WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR)
					||sPathName.equals(WCMUpdaterConstants.FLAG_PATH_DB)) { //特殊目录
				if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR)) {
					// The class folder must hold a com package root.
					if(!(new File(sFixChildPath+"com"+File.separatorChar)).exists()) {
						sbErrorInfo.append("整理的FIX有问题，trswcmv6.jar没有com目录！["+sFixChildPath+"com]\n");
					}
				} else if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_DB)) {
					// All five database variants must be present, each one missing adding its own
					// message.
					String[] pDBFiles = {"db2.sql","mysql.sql","sqlserver.sql","sybase.sql","oracle.sql"};
					for(int nDBFileIndex=0; nDBFileIndex<pDBFiles.length; nDBFileIndex++) {
						String sDBFile = pDBFiles[nDBFileIndex];
						if(!(new File(sFixChildPath+sDBFile)).exists()) {
							sbErrorInfo.append("整理的FIX有问题，db目录中没有文件["+sDBFile+"]！["+sFixChildPath+sDBFile+"]\n");
						}
					}
				}
			} else
				sbErrorInfo.append("整理的FIX有问题，目录名["+sPathName+"]不符合规范！\n");
		}
		if(sbErrorInfo.length()>0) {
			throw new WCMException(sbErrorInfo.toString());
		}
	}

	public void createtFixFiles() throws Exception {
		// 如果已经存在Fix的文件夹，则直接认为已经从网络下载解压过了。
		File file = new File(m_sFixPath);
		// An existing extracted folder is trusted as is and neither the zip nor the download is
		// checked again.
		if ((file.exists()) && (file.isDirectory())) {
			return;
		}
		String sFixZIPFile = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD
				+ m_sFixName + ".zip";
		file = new File(sFixZIPFile);
		if (!file.exists()) {
			// 直接在线下载文件，如果失败，抛出异常
			if (CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)){
				throw new WCMException("当前模式为离线模式，请手工下载当前更新包["+m_sFixName+".zip]!");				
			}
			String sURL = WCMUpdaterConstants.URL_GET_FIX + m_sFixName + ".zip";
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".Download "+sURL+"..........");
			boolean bDownload = CMy3WLib.getFile(sURL, sFixZIPFile);	
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".Download "+sURL+" end!["+bDownload+"]");
			if (!bDownload) {
				throw new WCMException("下载FIX文件失败["+sURL+"]，可能网络原因，需要手工下载!");
			}
		}
		//解压
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".Extract " + sFixZIPFile+"..........");
		// Extracts into the parent folder, so the zip is expected to hold a top folder named after
		// the fix, which becomes m_sFixPath.
		CMyUnzip.unzip(sFixZIPFile, m_sFixParentPath, true);
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName+".Extract " + sFixZIPFile+" end!");
	}
	

	/**
	 * 备份文件
	 * 
	 * @param _sSrcFilePath
	 *            备份源文件路径（可以备份整个目录下的所有文件，但是备份文件名不能包含目录）
	 * @param _sUpdateDstFilePath
	 *            更新目的文件路径
	 * @param _sBackupFilePath
	 *            备份路径
	 * @throws Exception
	 */
	private void backupFile(String _sSrcFilePath, String _sUpdateDstFilePath,
			String _sBackupFilePath) throws Exception {
		_sSrcFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sSrcFilePath);
		_sUpdateDstFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sUpdateDstFilePath);
		_sBackupFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sBackupFilePath);
		// Walks the fix tree; for each entry that also exists in the install target, folders
		// recurse with all three paths extended by the name, and files copy the installed original
		// into the backup folder.
		File[] pNewFiles = new File(_sSrcFilePath).listFiles();
		for (int nNewFileIndex = 0; nNewFileIndex < pNewFiles.length; nNewFileIndex++) {
			File oFile = pNewFiles[nNewFileIndex];
			String sCurrFileOrPathName = oFile.getName();
			String sUpdateDstSubFileOrPath = _sUpdateDstFilePath
					+ sCurrFileOrPathName;
			boolean bDstExists = CMyFile.fileExists(sUpdateDstSubFileOrPath);
			// New files have no original, so nothing is backed up for them and nothing exists to
			// restore.
			if (bDstExists) {//需要备份的原文件，新增文件不备份
				if (oFile.isDirectory()) {//[A]如果子文件是文件夹，还要继续迭代
					backupFile(oFile.getAbsolutePath(),
							sUpdateDstSubFileOrPath, _sBackupFilePath
									+ sCurrFileOrPathName);
				} else {//[B]子文件是文件，直接备份原文件
					//如果原文件没有在备份文件夹存在，则备份
					if(!CMyFile.fileExists(_sBackupFilePath+ sCurrFileOrPathName))
						CMyFile.copyFile(sUpdateDstSubFileOrPath,_sBackupFilePath+ sCurrFileOrPathName,true);
				}
			}
		}
	}
	
	private String readManualWork()throws Exception{
		StringBuffer sbResult = new StringBuffer();
		String sResult ="";
		String sReadMeFile = m_sFixPath + WCMUpdaterConstants.FILE_README;
		FileReader fileReader = null;
		FileInputStream fis = null;
		BufferedReader buffReader = null;
		try {
			fis = new FileInputStream(sReadMeFile);
			buffReader = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
			String tmp = "";
			boolean bFindStartPos = false;
			// Collects trimmed non-blank lines between the first and second lines starting with
			// the manual-work heading; without a second heading it reads to the end of the file.
			while((tmp=buffReader.readLine())!=null){
				if(tmp==null || (tmp=tmp.trim()).length()==0){
					continue;
				}
				if(tmp.startsWith("#############更新后手工操作说明#")){
					if(bFindStartPos){
						break;
					}else{
						bFindStartPos = true;
						continue;
					}
				}
				if(bFindStartPos){
					sbResult.append(tmp);
					sbResult.append("\n");
				}
			}
			// Links are added only after all lines are joined, so a link token cannot span lines.
			sResult = autoAddLink(sbResult.toString());
		} catch (FileNotFoundException ex) {
			throw new CMyException(55,"要读取得文件没有找到",ex);
		} catch (IOException ex) {
			throw new CMyException(53,"读文件时错误",ex);
		}finally{
			try{
				if(fileReader!=null){
					fileReader.close();
				}
				if(buffReader!=null){
					buffReader.close();
				}
				if(fis!=null){
					fis.close();
				}
			}catch(Exception ex){
			}			
		}
		if(sResult.length()>0){
			return sResult;
		}
		return null;
	}
	
	private String autoAddLink(String _sContent){
		if(_sContent==null||_sContent.trim().length()==0){
			return _sContent;
		}
		// 将 ##http://host.example/path## 形式的地址转换成<a href='http://host.example/path'>链接
		Pattern oPattern = Pattern.compile("##(http|ftp|https)://[a-zA-Z0-9\\.\\-]+(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?##");
		Matcher oMatcher = oPattern.matcher(_sContent);
		List result = new ArrayList();
		// Collects every whole match, hashes included, so each can be replaced literally.
		while (oMatcher.find()) {
			result.add(oMatcher.group());
		}
		if(result.size()<=0){
			return _sContent;
		}
		for(int i=0;i<result.size();i++){
			String sCurrLink = result.get(i).toString();
			// 去掉首尾的##
			sCurrLink = sCurrLink.substring(2,sCurrLink.length()-2);
			String sNewStr = "<a href='"+sCurrLink+"' target='_blank'>"+sCurrLink+"</a>";
			// Replaces each match with an anchor that opens the address in a new window, its text
			// being the address itself.
			_sContent = CMyString.replaceStr(_sContent,(String)result.get(i),sNewStr);
		}
		return _sContent;
	}
}
