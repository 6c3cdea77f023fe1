/*
 * Installs one named fix package into the WCM installation under WCM_PATH. The constructor builds
 * every working path from WCM_PATH, the fix name and a timestamp. createtFixFiles downloads the
 * zip if needed and extracts it, and validFix checks the extracted folder layout. backUpFix copies
 * the installed files the fix would overwrite into a per-timestamp backup tree, and update applies
 * the database scripts, class files and web-app files, then writes a marker file so the fix is not
 * applied again. None of these methods checks that the others ran first, and progress text goes to
 * WCMUpdateProcessInfo.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.util.CMyString;
import com.calbedor.util.ExecSQLFileByAnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * WCM升级控制器实现
 * 
 */
public class WCMFixUpdater {

	private static Logger logger = Logger.getLogger(WCMFixUpdater.class);

	private String m_sFixName = null;

	/**
	 * Marker path relative to m_sWCMPath, built as PATH_FIX_ID + fix name + "." + EXT_FIX_ID;
	 * update treats its existence as "already applied".
	 */
	private String m_sFixIdFile = null;

	/**
	 * Ends with a separator once the constructor finishes, so every derived path appends names
	 * directly.
	 */
	private String m_sWCMPath = null;

	private String m_sFixParentPath = null;

	/**
	 * Extracted folder of this fix; the webapp, jar and db folders and the readme are all resolved
	 * against it.
	 */
	private String m_sFixPath = null;

	private String m_sTimestamp = null;

	/**
	 * Backup root for one run, WCM_PATH + PATH_BACKUP + timestamp, so each timestamp gets its own
	 * backup tree.
	 */
	private String m_sAbsolutBackupPath = null;
	
	private String m_sManualWorkInfo = null;

	private String m_sAntDBBuildFilePath = null;
	
	/**
	 * Static, so each constructor overwrites it and all instances share the value set by the most
	 * recent construction.
	 */
	private static String m_sAntPath = null;

	/**
	 * Throws before deriving any path when WCM_PATH does not exist on disk.
	 */
	public WCMFixUpdater(String _sFixName, String _sTimestamp)
			throws Exception {
		this.m_sFixName = _sFixName;
		this.m_sTimestamp = _sTimestamp;
		this.m_sFixIdFile = WCMUpdaterConstants.PATH_FIX_ID + _sFixName + "."
				+ WCMUpdaterConstants.EXT_FIX_ID;
		this.m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		if (!CMyFile.fileExists(m_sWCMPath)) {
			throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【" + m_sWCMPath
					+ "】");
		}
		this.m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);

		this.m_sFixParentPath = m_sWCMPath
				+ WCMUpdaterConstants.PATH_FIXS_EXTRACT;
		this.m_sFixPath = m_sFixParentPath + m_sFixName + File.separatorChar;

		this.m_sAbsolutBackupPath = m_sWCMPath + WCMUpdaterConstants.PATH_BACKUP
				+ _sTimestamp;

		this.m_sAntDBBuildFilePath = m_sWCMPath
				+ WCMUpdaterConstants.ANT_BUILD_DB_FILE;
		this.m_sAntPath = UpdateConfigManager.getCmdAnt();
	}
	
	public String getManualWorkInfo(){
		return this.m_sManualWorkInfo;
	}

	/**
	 * Filled only by a failed database step in update; getErrInfo turns an empty buffer into null.
	 */
	private StringBuffer m_sbErrorInfo=new StringBuffer();
	public String getErrInfo(){
		if(m_sbErrorInfo==null||m_sbErrorInfo.length()==0){
			return null;
		}
		return m_sbErrorInfo.toString();
	}
	/**
	 * 更新Fix
	 * 
	 * @throws Exception
	 *             更新过程中的任何错误，向上抛出
	 */
	public String update() throws Exception {

		// 检查，是否已经更新过
		if(CMyFile.fileExists(m_sWCMPath + m_sFixIdFile)){
			// 已经升级
			return "系统已经做过更新";
		}

		// 数据库更新失败只记录错误信息，不中断后续更新
		try {
			// The database step runs first and its failure is only recorded, so the classes and
			// app steps still run and the marker is written even when the SQL failed.
			this.updateDB();
		} catch (Exception _oDBExp) {
			logger.error(m_sFixName + " 更新数据库失败！", _oDBExp);
			
			// This path lacks the WCM_PATH prefix and is only shown to the user, so it is relative
			// to the installation folder.
			String sSQLPath = WCMUpdaterConstants.PATH_FIXS_EXTRACT	+ File.separator +m_sFixName +	File.separator + "db"+ File.separatorChar ;
			m_sbErrorInfo.append("数据库更新执行失败，有可能是多次执行导致;\n也可能是ant环境没有配置好\n请手工执行应用目录中的SQL文件！\n目录["+sSQLPath+"]\n如果还有问题，请将WCM日志提供给研发人员解决！\n执行过程中的错误信息【"+_oDBExp.getMessage()+"】\n");
		}
		
		// Exceptions from the classes, app and readme steps propagate and skip the marker write,
		// so a later update call runs the whole sequence again.
		this.updateClasses();
		// 复制平台应用文件到平台目录
		this.updateApp();
		// 保留手工操作说明
		m_sManualWorkInfo = this.readManualWork();

		// Needs a logged-in user, because getLoginUser().getName() is dereferenced here and in
		// updateDB.
		String sFinishContent = ContextHelper.getLoginUser().getName() + " 于【"
				+ CMyDateTime.now() + "】 更新了Fix【"
				+ this.m_sFixName  + "】！";
		CMyFile.writeFile(m_sWCMPath + m_sFixIdFile, sFinishContent);
		WCMUpdateProcessInfo.setCurrInfo(sFinishContent);
		return m_sFixName  + " 更新完成！";
	}

	
	/**
	 * 复制Fix中的应用文件到平台目录
	 */
	private void updateApp() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName
				+ ".更新应用.......");
		// Copies the fix's webapp folder over the WCM_PATH root and returns early when the fix has
		// no such folder.
		String sUpdateAppPath = m_sFixPath
				+ WCMUpdaterConstants.FLAG_PATH_WEBAPP
				+ File.separatorChar;

		if (!CMyFile.fileExists(sUpdateAppPath)) {
			return;
		}
		// 复制文件
		CMyFile.copyFileDir(sUpdateAppPath, m_sWCMPath, false);
		ConflictFilesOfWCMMaker oConflictFilesOfWCMMaker = new ConflictFilesOfWCMMaker();
		oConflictFilesOfWCMMaker.updateMD5Properties(m_sTimestamp,
				sUpdateAppPath);
	}

	/**
	 * Useful only before update, because it saves the destination files that exist now. The webapp
	 * tree is backed up against the WCM_PATH root, and the jar tree against PATH_CLASS_UPDATE
	 * under both WCM_PATH and the backup root, matching where updateClasses copies.
	 */
	public void backUpFix() throws Exception {
		String sUpdateAppPath = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_WEBAPP + File.separatorChar ;
		if(CMyFile.fileExists(sUpdateAppPath)){
			backupFile(sUpdateAppPath,m_sWCMPath,m_sAbsolutBackupPath);
		}
		
		String sUpdateClassesPath = m_sFixPath
		+ WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR + File.separatorChar;
		if(CMyFile.fileExists(sUpdateClassesPath)){
			String sDstUpdatePath = m_sWCMPath+WCMUpdaterConstants.PATH_CLASS_UPDATE;
			String sBackupPath = m_sAbsolutBackupPath + WCMUpdaterConstants.PATH_CLASS_UPDATE;
			backupFile(sUpdateClassesPath,sDstUpdatePath,sBackupPath);		 
		}
	}
	
	/**
	 * 更新Classes
	 * @throws Exception
	 */
	private void updateClasses() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName
				+ ".更新Classes.......");
		String sUpdateClassesPath = m_sFixPath
				+ WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR + File.separatorChar;
		if (!CMyFile.fileExists(sUpdateClassesPath)) {
			return;
		}
		//update 
		String sDstUpdatePath = m_sWCMPath+WCMUpdaterConstants.PATH_CLASS_UPDATE;
		// copy to class update path
		CMyFile.copyFileDir(sUpdateClassesPath,sDstUpdatePath, false);
		ConflictFilesOfWCMMaker oConflictFilesOfWCMMaker = new ConflictFilesOfWCMMaker();
		oConflictFilesOfWCMMaker.updateMD5Properties(m_sTimestamp,
				sUpdateClassesPath);
	}

	/**
	 * 更新数据库
	 */
	private void updateDB() throws Exception {
		// Skipped when the fix has no db folder, or when WCMDBUpdate already has a row whose
		// UpdInfo equals the fix name.
		String sUpdateDBSQLFilePath = m_sFixPath
				+ WCMUpdaterConstants.FLAG_PATH_DB + File.separatorChar;
		if (!CMyFile.fileExists(sUpdateDBSQLFilePath)) {
			return;
		}
		DBManager dbMgr = DBManager.getDBManager();
		// 已经执行过该Fix的数据库更新，则不再执行
		String sFixNameForSQL = m_sFixName == null ? null : m_sFixName.replace("'", "''");
		String sAlreadyUpdateSQL = "select 1 from WCMDBUpdate where UpdInfo='" + sFixNameForSQL + "'";
		if(dbMgr.sqlExecuteIntQuery(sAlreadyUpdateSQL)==1){
			return;
		}
		
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".更新数据库.......");
		// 使用ANT脚本执行SQL文件
		ExecSQLFileByAnt dbUpdater = new ExecSQLFileByAnt();
		// One log per run, named from the timestamp; a timestamp T gives PATH_LOGS + "T_db.log".
		String sUpdateDBLog = m_sWCMPath + WCMUpdaterConstants.PATH_LOGS
						+ m_sTimestamp + "_db.log";
		dbUpdater.execSQLFile(sUpdateDBSQLFilePath, sUpdateDBLog,m_sAntDBBuildFilePath,m_sAntPath,m_sFixName);
		 
		// 更新WCMDBUpdate表
		String sDBUpdateLog = "insert into WCMDBUpdate(UPDVERSION, UPDINFO, UPDUSER, UPDTIME) values(?, ?, ?, ?)";

		String sUpdateUser = ContextHelper.getLoginUser().getName();
		// Truncates the user name to 10 characters; a 14-character name keeps its first 10.
		int nMaxUserNameLen = 10;
		sUpdateUser = sUpdateUser.length()>nMaxUserNameLen?sUpdateUser.substring(0,nMaxUserNameLen):sUpdateUser;
		
		Object[] pParameters = { Integer.valueOf("14304"),
				m_sFixName, sUpdateUser, CMyDateTime .now() };
		// The row is inserted only after execSQLFile returns normally, so a failed script leaves
		// no row and the next update runs the scripts again.
		DBManager.getDBManager().sqlExecuteUpdate(new String[] {
				sDBUpdateLog, }, pParameters);
	}

	/**
	 * Collects every layout problem and then throws one WCMException with all messages. Only an
	 * unlistable folder throws at once.
	 */
	public void validFix() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".验证【" + m_sFixPath
				+ "】合法性..........");
		StringBuffer sbErrorInfo = new StringBuffer();
		// 检查ReadMe文件是否存在
		if (!CMyFile.fileExists(m_sFixPath + WCMUpdaterConstants.FILE_README)) {
			sbErrorInfo.append("整理的"+m_sFixName+"有问题，根目录下没有【"+WCMUpdaterConstants.FILE_README+"】文件]\n");
		}
		
		FileStore oFixPath = new FileService(m_sFixPath);
		FileStore[] pChildFiles = oFixPath.listFiles();
		if(pChildFiles==null){
			sbErrorInfo.append("整理的"+m_sFixName+"有问题， 请确认包名称和根目录是否符合规范，可能是目录名没有大写 \n");
			// Without a listing nothing else can be checked, so this throws immediately and
			// includes the readme message if there was one.
			throw new WCMException(sbErrorInfo.toString());
		}
		for(int i=0;i<pChildFiles.length;i++){
			FileStore  oChildFile = pChildFiles[i];
			// Plain files at the top level are ignored; only directory names are checked.
			if(!oChildFile.isDirectory()){//如果修复包下有其它不是目录的文件，暂不处理
				continue;
			}
			
			String sFixChildPath = WCMUpdaterConstants.setStrEndWithPathFlag(oChildFile.getAbsolutePath());
			String sPathName = oChildFile.getName();
			if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_WEBAPP)){
				//应用目录下的所有目录，暂不处理
				continue ;
			}else if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR)){
				//trswcmv6.jar目录下必须有com目录
				if(!new FileService(sFixChildPath+"com"+File.separatorChar).exists()){
					sbErrorInfo.append("整理的"+m_sFixName+"有问题，trswcmv6.jar没有com目录！["+sFixChildPath+"com]\n");
				}
			}else if(sPathName.equals(WCMUpdaterConstants.FLAG_PATH_DB)){
				// All five database scripts must be present, whichever database is in use.
				String [] pDBFiles = new String[]{"db2.sql","mysql.sql","sqlserver.sql","sybase.sql","oracle.sql"};
				for(int nDBFileIndex=0;nDBFileIndex<pDBFiles.length;nDBFileIndex++){
					String sDBFile = pDBFiles[nDBFileIndex];
					if(!new FileService(sFixChildPath+sDBFile).exists()){
						sbErrorInfo.append("整理的"+m_sFixName+"有问题，db目录中没有文件["+sDBFile+"]！["+sFixChildPath+sDBFile+"]\n");
					}
				}
			}else{
				// Any other directory name fails, because the three accepted names are compared
				// with case-sensitive equals.
				sbErrorInfo.append("整理的"+m_sFixName+"有问题，目录名["+sPathName+"]不符合规范！\n");
			}
		}
		if(sbErrorInfo.length()>0){
			throw new WCMException(sbErrorInfo.toString());
		}
		
	}
	/**
	 * Each stage is skipped when its result already exists: an extracted folder skips everything,
	 * and an existing zip skips the download. An empty URL_GET_FIX means offline mode and throws.
	 */
	public void createtFixFiles() throws Exception {

		/* 如果已解压的目录存在，则不再处理 */
		FileStore oFile = new FileService(m_sFixPath);
		if (oFile.exists() && oFile.isDirectory()) {
			return;
		}

		String sFixZIPFile = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD + m_sFixName + ".zip";
		oFile  = new FileService(sFixZIPFile);
		if(!oFile.exists()){ 
			/* 如果没有已经下载的一样的fix的压缩文件，则需要重新下载 */
			/* 检查下载地址是否配置 */
			if(CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)){
				throw new WCMException("当前模式为离线模式，请手工下载当前更新包[" + this.m_sFixName + ".zip]!");
			}
			
			// Download URL is the base URL plus the fix name plus ".zip", saved under
			// PATH_FIXS_DOWNLOAD with the same file name.
			String sURL = WCMUpdaterConstants.URL_GET_FIX +  this.m_sFixName + ".zip";
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Download " + sURL + "..........");
			boolean bDownload = CMy3WLib.getFile(sURL, sFixZIPFile);
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Download " + sURL + " end![" + bDownload+ "]");
			if(!bDownload){
				throw new WCMException("下载FIX文件失败[" + sURL + "]，可能网络原因，需要手工下载!");
			}
		}
		
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Extract " + sFixZIPFile + "..........");
		/* 解压文件包，目标目录,是否强制覆盖（如果有多处覆盖，后面选择强制覆盖，则保存最后一处内容） */

		CMyUnzip myUnzip = new CMyUnzip();
		myUnzip.setStrictFile ("");
		myUnzip.setZipFile(sFixZIPFile);
		// Extracts into the parent of m_sFixPath, so the later steps find files only if the
		// archive's top folder has the fix name.
		myUnzip.unzip(m_sFixParentPath,true);
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Extract " + sFixZIPFile + " end!");
	}

	// 备份将被更新覆盖的目标文件
	private void backupFile(String _sSrcFilePath, String _sUpdateDstFilePath, String _sBackupFilePath
	) throws Exception {
	
		// 统一路径以分隔符结尾
		_sSrcFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sSrcFilePath);
		// Trailing separators let child names be appended directly in the loop and in the
		// recursion.
		_sUpdateDstFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sUpdateDstFilePath); 
		_sBackupFilePath = WCMUpdaterConstants.setStrEndWithPathFlag(_sBackupFilePath); 
		// 遍历源地址文件
		FileStore[] pNewFiles = (new FileService(_sSrcFilePath)).listFiles();

		// Walks the fix tree rather than the installed tree, so only installed entries that the
		// fix would overwrite are saved. Files the fix adds have nothing to back up.
		for (int nNewFileIndex = 0; nNewFileIndex < pNewFiles.length; nNewFileIndex++) {
			FileStore  oFile = pNewFiles[nNewFileIndex];
			String sCurrFileOrPathName = oFile.getName();

			String sUpdateDstSubFileOrPath = _sUpdateDstFilePath  + sCurrFileOrPathName;

			// 如果目标不存在，则不用备份
			boolean bDstExists = CMyFile.fileExists(sUpdateDstSubFileOrPath);
			if (bDstExists) {

				// Recurses with the same child name appended to both the destination and the
				// backup path, so the backup mirrors the installed layout.
				if (oFile.isDirectory()) {
					// 文件夹，递归备份
					backupFile(oFile.getAbsolutePath(), sUpdateDstSubFileOrPath,
							_sBackupFilePath + sCurrFileOrPathName);
				} else {
					// 文件
					// 判断目标备份文件是否存在，如果不存在，则备份目标文件；如果存在，则不需要备份
					if (!CMyFile.fileExists(_sBackupFilePath + sCurrFileOrPathName)) {
						// An existing backup copy is kept, so running the backup twice with one
						// timestamp never replaces the original file with an already-updated one.
						CMyFile.copyFile(sUpdateDstSubFileOrPath,_sBackupFilePath + sCurrFileOrPathName,true);
					}
				}
			}
		}
	}

	 
	/**
	 * 读取手工操作说明
	 * @throws Exception
	 */
	private String readManualWork() throws Exception {
		StringBuffer sbResult = new StringBuffer();

		String sResult = "";		
		String sReadMeFile = m_sFixPath
				+ WCMUpdaterConstants.FILE_README;
		FileReader fileReader = null;
		InputStream fis = null;
		BufferedReader buffReader = null;
		try {
			fis = new FileService(sReadMeFile).getInputStream();
			// The readme is decoded as UTF-8 regardless of the platform default.
			buffReader = new BufferedReader(new InputStreamReader(fis ,"utf-8"));
			String sLine;
			// Collects the trimmed, non-blank lines between the first two lines that start with
			// the marker heading. For example, intro, marker, " step 1 ", blank, "step 2", marker
			// gives "step 1\nstep 2\n". Without a closing marker, reading continues to the end of
			// the file.
			boolean bFindStartPos = false;
			while((sLine = buffReader.readLine()) != null){
				if (sLine == null) {
					continue;
				}
				sLine = sLine.trim();
				if (sLine.length() == 0) {
					continue;//空行不处理
				}
				if(!sLine.startsWith("#############更新后手工操作说明#")){
					if (bFindStartPos) {
						sbResult.append(sLine);
						sbResult.append("\n");
					}
				} else {
					if (bFindStartPos) {
						break;
					} else {
						bFindStartPos = true;
					}
				}
				
			}
			sResult = sbResult.toString();
		} catch (FileNotFoundException ex) {
			// A missing readme propagates out of update after the classes and app files have been
			// copied but before the marker is written.
			throw new CMyException(55,
					"要读取得文件没有找到", ex);
		} catch (IOException ex) {
			throw new CMyException(53, "读文件时错误",
					ex);
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if(buffReader != null){
					buffReader.close();
				}
				if(fis != null){
					fis.close();
				}
			} catch (Exception oIgnoreEx) {

			}
		}
		// Returns null rather than an empty string when no marker section or no content was found.
		if (sResult.length() > 0) {
			return sResult;
		}
		return null;
	}
	
	private String autoAddLink(String _sContent){
		if(_sContent == null||_sContent.trim().length()==0){
			return _sContent;
		}
		String sRegObjNum = "##(http|ftp|https)://[a-zA-Z0-9\\.\\-]+(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?##"; 	
		Pattern oPattern = Pattern.compile(sRegObjNum);
		Matcher oMatcher= oPattern.matcher(_sContent);
		List result = new ArrayList();
		while(oMatcher.find()){
			result.add(oMatcher.group());
		}
		
		if(result.size()<=0){
			return _sContent;
		}
		
		for(int i=0;i<result.size();i++){
			String sCurrLink = result.get(i).toString();
			sCurrLink = sCurrLink.substring(2,sCurrLink.length()-2);
			String sNewStr =  "<a href='"+sCurrLink+"' target='_blank'>"+sCurrLink+"</a>";
			_sContent = CMyString.replaceStr(_sContent,(String)result.get(i),sNewStr);
		}	
		return _sContent;
	}
}
