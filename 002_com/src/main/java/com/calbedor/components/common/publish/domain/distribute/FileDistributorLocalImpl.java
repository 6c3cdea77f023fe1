/*
 * Copies files into, and deletes files and directories from, a local directory tree rooted at the
 * distribution's data path. setTargetRoot must run first, since calFullPath puts that root in
 * front of every sub path after converting '/' to the platform separator. Uploads create missing
 * directories under a class-wide lock before copying, and withdrawing a path deletes the directory
 * itself. Successful changes produce a warn-level audit line. getConfigID reports 0 for every
 * target, and renaming is not supported.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;

import org.apache.log4j.Logger;

public class FileDistributorLocalImpl implements IFileDistristributor {

	private static final Logger logger = Logger.getLogger(FileDistributorLocalImpl.class.getName());

	private String m_sRootDir;

	public int getConfigID() {
		return 0;
	}

	public void setTargetRoot(PublishDistribution _distribution) throws Exception {
		// The root is stored with a trailing platform separator, so calFullPath can append sub
		// paths directly.
		m_sRootDir = CMyString.setStrEndWith(_distribution.getDataPath(), File.separatorChar);

		if(m_sRootDir==null){
			throw new Exception("Root directory of local distribution target [ID="+_distribution.getId()+"] not set!") ;
		}
	}

	public void distributeFile(String _sLocalFilePathName,String _sPathToSave,
			boolean _bCheckDstFileExits) throws Exception {
		
		String sDestPathName = calFullPath(_sPathToSave);
		
		// Creates the destination directory before the copy. If this fails, a WCMException with
		// code 50 is thrown and nothing is copied.
		insurePathExists(sDestPathName);

		sDestPathName += CMyFile.extractFileName(_sLocalFilePathName);
		
		// With the existence check set, an existing destination is kept and nothing is logged.
		// Otherwise the copy always runs.
		if(_bCheckDstFileExits){
			if(!CMyFile.fileExists(sDestPathName)){
				boolean isSuccess = false;
				isSuccess = CMyFile.copyFile(_sLocalFilePathName,sDestPathName);
				if(isSuccess){
					logger.warn("fileName["+CMyFile.extractFileName(_sLocalFilePathName)+"],"
							+"option["+"addOrUpdateFile"+"],"
							+"path["+sDestPathName+"],"
							+"operationTime["+CMyDateTime.now()+"]");
				}
			}
		}else{
			boolean isSuccess = false;
			isSuccess = CMyFile.copyFile(_sLocalFilePathName,sDestPathName);
			if(isSuccess){
				// This branch logs the caller's sub path, while the checked branch logs the full
				// destination.
				logger.warn("fileName["+CMyFile.extractFileName(_sLocalFilePathName)+"],"
						+"option["+"addOrUpdateFile"+"],"
						+"path["+_sPathToSave+"],"
						+"operationTime["+CMyDateTime.now()+"]");
			}
		}
	}

	public boolean withdrawFile(String _sFileName, String _sPath) {

		String sFilePathName = calFullPath(_sPath)+_sFileName;

		if(logger.isDebugEnabled()){
			logger.debug("to delete file ["+sFilePathName+"]");
		}

		boolean isSuccess = false;
		isSuccess = CMyFile.deleteFile(sFilePathName);
		if(isSuccess){
			logger.warn("fileName["+_sFileName+"],"
					+"option["+"deleteFile"+"],"
					+"path["+sFilePathName+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		
		return isSuccess;
	}

	public boolean withdrawPath(String _sPath)  {
		String sPathName = calFullPath(_sPath);
		if(logger.isDebugEnabled()){
			logger.debug("to delete path ["+sPathName+"]");
		}

		boolean isSuccess = false;
		// Deletes the directory through CMyFile.deleteDir and returns its result, unlike the
		// rename used by FileDistributorImpFileLocal.
		isSuccess = CMyFile.deleteDir(sPathName);
		if(isSuccess){
			logger.warn("option["+"deletePath"+"],"
					+"path["+sPathName+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		
		return isSuccess;
	}

	private String calFullPath(String _sSubPath){
		// On platforms such as Windows, "a/b/c" becomes "a\b\c" before the root is put in front.
		if(File.separatorChar!='/'){
			_sSubPath = _sSubPath.replace('/',File.separatorChar);
		}

		return m_sRootDir + CMyString.setStrEndWith( _sSubPath, File.separatorChar);
	}

	/**
	 * Private to this class, so it does not serialize against the separate lock in
	 * FileDistributorImpFileLocal.
	 */
	private static Object s_locker = new Object();

	/**
	 * Double-checked creation. An existing directory returns at once; otherwise mkdirs runs under
	 * the lock. A final existence test then reports a creation that ended without an exception but
	 * left no directory.
	 */
	private FileStore insurePathExists(String _sPath) throws WCMException {
		FileStore file = new FileService(_sPath);
		if(file.exists()){
			return file;
		}

		try {
			synchronized (s_locker) {
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		} catch (Exception ex) {
			throw new WCMException(50,
					"Failed to create directroy [" + _sPath + "] on disk!", ex);
		}

		if (!file.exists()) {
			throw new WCMException(50,
					"Failed to create directroy [" + _sPath + "] on disk!");
		}
		return file;
	}

	/**
	 * Always throws RuntimeException, because rename is not offered for this target.
	 */
	public boolean renameFile(String _sSourceFile, String _sTargetFile, String _sFullDataPath) throws Exception
	{
		throw new RuntimeException("Not supported method");
	}
}
