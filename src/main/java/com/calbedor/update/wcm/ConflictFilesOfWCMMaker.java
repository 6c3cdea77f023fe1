/*
 * Finds files that differ from a recorded set of MD5 digests, keyed by slash-separated paths
 * relative to a scan root, and keeps those digests up to date. compare() must run first: init()
 * loads the digest file and the exclude lists, then a recursive walk hashes each file and records
 * as a conflict any file whose digest differs or is missing. updateMD5Properties(timestamp) runs
 * that comparison silently if it has not run yet. It then backs up the digest file into a
 * timestamp folder and rewrites the entries for the conflicts. The other overload rehashes every
 * file under a fix directory into the same digest file.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.util.MD5Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

//对比文件，找出修改过的文件
public class ConflictFilesOfWCMMaker{

	/**
	 * Taken from the WCM_PATH setting and forced to end with a path separator, so file names can
	 * be appended directly.
	 */
	private String m_sWCMPath;						//WCM程序路径
	private String m_sModifyFilePath;						//需要对比的文件路径
	private Properties m_oAllFileMD5Properties;			//文件MD5签名集合
	private Properties m_oExcludeFileProperties;		//排除的文件配置集合，该集合中的文件不进行对比
	private ArrayList m_arConflictFiles;			//存在冲突的文件
	private ArrayList m_arExcludePaths;				//排除的目录
	private ArrayList m_arExcludeFiles;
	private static Logger logger = Logger.getLogger(ConflictFilesOfWCMMaker.class);
	/**
	 * The given path becomes the scan root; digest keys and conflict entries are relative to it.
	 */
	public ConflictFilesOfWCMMaker(String _sModifyFilePath){
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
		m_sModifyFilePath = _sModifyFilePath;
	}
	/**
	 * Without an argument the scan root is the WCM program path itself.
	 */
	public ConflictFilesOfWCMMaker(){
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);
		m_sModifyFilePath = m_sWCMPath;
	}
	/**
	 * 根据指定的fix目录中的文件，更新MD5配置文件中的对应的签名信息
	 * @param _sTimestamp				时间戳
	 * @param _updateFixPath			fix文件所在目录
	 * @throws Exception
	 */
	public void updateMD5Properties(String _sTimestamp,String _updateFixPath) throws Exception{
		//备份原MD5文件
		String sSrcPropertiesFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
		// The backup goes into a timestamp folder beside the file: for a source A/B/f.properties
		// and timestamp T, the backup is A/B/T/f.properties.
		int nPos = sSrcPropertiesFile.lastIndexOf(java.io.File.separatorChar);
		String sBackupPropertiesFile = sSrcPropertiesFile.substring(0, nPos+1) + 
										_sTimestamp + File.separatorChar + sSrcPropertiesFile.substring(nPos+1);
		// An existing backup is kept, so repeated calls with the same timestamp preserve the first
		// saved copy.
		if(!CMyFile.fileExists(sBackupPropertiesFile)){
			CMyFile.copyFile(sSrcPropertiesFile, sBackupPropertiesFile);	
		}
		Properties oProperties = new Properties();
		oProperties.load(new FileInputStream(sSrcPropertiesFile));
		// An empty prefix makes the keys relative to _updateFixPath, so a fix file lands on the
		// same key as the program file it replaces.
		setNewMD5Properties(_updateFixPath,"",oProperties);
		oProperties.store(new FileOutputStream(sSrcPropertiesFile),"wcmapp file md5 digest.");
	}
	/**
	 * Recurses through a directory and sets a digest for each file found; unlike compare, it
	 * consults no exclude list.
	 */
	private void setNewMD5Properties(String _sFilePath,String _sLevelName,Properties _oProperties){
		File oPath = new File(_sFilePath);
		// A missing path or a plain file adds nothing.
		if( oPath == null || !oPath.exists() || !oPath.isDirectory()) return;
		File oCurrFileOrPath;
		File[] pFiles = oPath.listFiles();
		for(int i=0; i<pFiles.length; i++){
			oCurrFileOrPath = pFiles[i];
			if(oCurrFileOrPath.getName().startsWith(".")) continue;  //跳过以.开头的目录和文件
			if( oCurrFileOrPath.isDirectory() ){
				// Keys always use '/' whatever the platform: file b.jsp inside folder a gets the
				// key a/b.jsp.
				setNewMD5Properties(oCurrFileOrPath.getAbsolutePath(),_sLevelName+oCurrFileOrPath.getName()+'/',_oProperties);
			} else{
				String sFileKey = _sLevelName + oCurrFileOrPath.getName();
				MD5Digest md5Digest = new MD5Digest(null, null);
				String sCurrMD5 = md5Digest.digest(oCurrFileOrPath);
				_oProperties.setProperty(sFileKey, sCurrMD5);
			}
		}
	}
	/**
	 * WCM程序升级过程中，自动更新MD5配置文件中冲突文件对应的签名信息
	 * @param _sTimestamp				时间戳
	 * @throws Exception
	 */
	public void updateMD5Properties(String _sTimestamp) throws Exception{
		// The quiet flag is left set, so later compare() calls on this instance also log nothing.
		if(m_arConflictFiles == null){
			m_bNotPrintCompareInfo = true;
			compare();
		}
		//备份原MD5文件
		String sSrcPropertiesFile = m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM;
		int nPos = sSrcPropertiesFile.lastIndexOf(java.io.File.separatorChar);
		String sBackupPropertiesFile = sSrcPropertiesFile.substring(0, nPos+1) + 
										_sTimestamp + File.separatorChar + sSrcPropertiesFile.substring(nPos+1);
		// Unlike the fix-directory overload, this overwrites any backup already saved under the
		// same timestamp.
		CMyFile.copyFile(sSrcPropertiesFile, sBackupPropertiesFile);
		Properties oProperties = new Properties();
		oProperties.load(new FileInputStream(sSrcPropertiesFile));
		// Only conflict entries are rewritten, and unrecorded files are added; all other keys keep
		// their stored digests.
		int nSize = m_arConflictFiles.size();
		for(int i=0; i<nSize; i++){
			String sConflictFileName = (String)m_arConflictFiles.get(i);
			// Conflict keys are relative to the scan root, so they are joined to that root.
			String sAbsoluteCnflictFileName = WCMUpdaterConstants
					.setStrEndWithPathFlag(m_sModifyFilePath) + sConflictFileName;
			MD5Digest md5Digest = new MD5Digest(null, null);
			String sNewMD5 = md5Digest.digest(sAbsoluteCnflictFileName);
			oProperties.setProperty(sConflictFileName, sNewMD5);
		}
		oProperties.store(new FileOutputStream(sSrcPropertiesFile),"wcmapp file md5 digest.");
	}
	/**
	 * 对比文件当前的MD5签名与记录的签名。如果有区别，则说明存在冲突文件，进行记录
	 * @return ArrayList			所有存在冲突文件的集合
	 * @throws Exception
	 */
	public ArrayList compare() throws Exception{
		// init() resets the conflict list and reloads both property files, so each call starts
		// from a fresh state.
		init();	
		compare(m_sModifyFilePath, "");
		return m_arConflictFiles;
	}
	
	/**
	 * If a working property file is absent, its default copy is copied into place before loading.
	 */
	private void init() throws IOException, FileNotFoundException, CMyException{
		m_arConflictFiles = new ArrayList();
		/*1、加载修改后的md5签名文件，对比修改，用*/
		m_oAllFileMD5Properties = new Properties();
		if(!CMyFile.fileExists(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM) ){
			CMyFile.copyFile(m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM
					,m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM);
		}
		m_oAllFileMD5Properties.load(new FileInputStream(m_sWCMPath+WCMUpdaterConstants.FILE_MD5_WCM));
		/*2、加载配置文件，获得不需要进行修改对比的文件的配置*/
		m_oExcludeFileProperties = new Properties();
		if(!CMyFile.fileExists(m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE)){
			CMyFile.copyFile(m_sWCMPath + WCMUpdaterConstants.DEFAULT_FILE_MD5_WCM_EXCLUDE
					,m_sWCMPath + WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE);
		}
		m_oExcludeFileProperties.load(new FileInputStream(
				m_sWCMPath+WCMUpdaterConstants.FILE_MD5_WCM_EXCLUDE));
		/*1、初始化排除的目录*/
		String [] pExcludePath = m_oExcludeFileProperties.getProperty("NEED_IGNORE_PATHS").split("\\,");
		m_arExcludePaths = new ArrayList(pExcludePath.length);
		for(int i=0; i<pExcludePath.length; i++){
			m_arExcludePaths.add(pExcludePath[i].trim());
		}
		/*2、初始化排除的文件名*/
		String [] pExcludeFile = m_oExcludeFileProperties.getProperty("NEED_IGNORE_FILES").split("\\,");
		m_arExcludeFiles = new ArrayList(pExcludeFile.length);
		for(int i=0; i<pExcludeFile.length; i++){
			m_arExcludeFiles.add(pExcludeFile[i].trim());
		}
	}
	/**
	 * 判断指定目录，是否属于需要忽略的目录
	 * @param _sParentPath		当前目录所属的上级目录
	 * @param _sCurrPathName	当前目录的路径或名字
	 * @return	true - _sCurrPathName属于需要忽略的目录
	 */
	private boolean isIgnorePath(String _sParentPath,String _sCurrPathName){
		//排除app/application目录下，存在数字目录的情况，此类目录不需要进行升级对比
		if("app/application/".equals(_sParentPath)){
			try
			{
				Integer.parseInt(_sCurrPathName);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		// The parent prefix ends with '/', so app/ plus foo is checked as app/foo.
		return  m_arExcludePaths.contains(_sParentPath+_sCurrPathName);
	}
	/**
	 * 判断当前文件名是否是需要忽略的文件名
	 * @param _sFileName 文件名
	 * @return true - 忽略
	 */
	private boolean isIgnoreFile(String _sFileName){
		return  m_arExcludeFiles.contains(_sFileName);
	}
	
	/**
	 * Set by updateMD5Properties to suppress the per-file log lines.
	 */
	private boolean m_bNotPrintCompareInfo = false;
	private void compare(String _sCurrFilePath, String _sLevelName){
		File oPath = new File(_sCurrFilePath);
		if( oPath == null || !oPath.exists() || !oPath.isDirectory()) return;
		File oCurrFileOrPath;
		File[] pFiles = oPath.listFiles();
		for(int i=0; i<pFiles.length; i++){
			oCurrFileOrPath = pFiles[i];
			// Dot-named files and folders are neither hashed nor descended into.
			if(oCurrFileOrPath.getName().startsWith(".")) continue;  //跳过以.开头的目录和文件
			if( oCurrFileOrPath.isDirectory() ){
				// Excluded folders are pruned before descent, so nothing beneath them is hashed or
				// reported.
				boolean bIgnore = isIgnorePath(_sLevelName, oCurrFileOrPath.getName());
				if( !bIgnore )	
					compare(oCurrFileOrPath.getAbsolutePath(), _sLevelName+oCurrFileOrPath.getName()+'/');
			} else{
				String sFileKey = _sLevelName + oCurrFileOrPath.getName();
				if( isIgnoreFile(sFileKey) )  continue;
				//需要变更对比的文件，求MD5签名，并进行对比
				MD5Digest md5Digest = new MD5Digest(null, null);
				String sCurrMD5 = md5Digest.digest(oCurrFileOrPath);
				String sSrcMD5 = m_oAllFileMD5Properties.getProperty(sFileKey);
				// A null stored digest means the file is unrecorded, which also counts as a
				// conflict.
				if( !sCurrMD5.equals(sSrcMD5) ){
					m_arConflictFiles.add(sFileKey);
					if(!m_bNotPrintCompareInfo){
						if(sSrcMD5 == null){
							// No recorded digest, so the file is reported as new.
							logger.info("【"+sFileKey+"】"+"为项目新增！");
						}else{
							// A recorded digest that differs, so the file is reported as
							// customized.
							logger.info("【"+sFileKey+"】"+"为项目定制！");
						}
					}
				}
			}
		}
	}
}
