/*
 * Uploads files to, and removes files and directories from, a remote FTP server for one
 * distribution target. It works through an FtpMgr that it looks up from a
 * FileDistributorFtpCacheMgr, which it gets from DreamFactory when the object is built.
 * setTargetRoot must run first, because it picks the manager and the root directory that every
 * remote path is built on. Each operation checks the manager with checkFtpReady, joins the root
 * and sub path in calFullPath, calls the manager, and writes a warn-level audit line only when the
 * call reports success. Renaming always throws.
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

public class FileDistributorFtpImpl implements IFileDistristributor{

	private static final Logger logger = Logger.getLogger(FileDistributorFtpImpl.class.getName());

	private String m_sRootDir;

	/**
	 * Null until setTargetRoot runs. While it is null, checkFtpReady throws on every upload or
	 * removal.
	 */
	private FtpMgr m_oFtpMgr = null;
	private FileDistributorFtpCacheMgr m_oFtpCacheMgr = null;

	private static Logger s_logger = Logger.getLogger(FileDistributorFtpImpl.class);
	public FileDistributorFtpImpl(){
		m_oFtpCacheMgr = (FileDistributorFtpCacheMgr)DreamFactory.createObjectById("FileDistributorFtpCacheMgr");
	}

	public int getConfigID() {
		return 0;
	}

	public void setTargetRoot(PublishDistribution _distribution) {
		m_oFtpMgr = m_oFtpCacheMgr.lookupFtpMgr(_distribution);
		// The data path gets a trailing '/', so calFullPath can append the sub path directly.
		m_sRootDir = CMyString.setStrEndWith(_distribution.getDataPath(), '/');
	}

	public void distributeFile(String _sLocalFilePathName,String _sPathToSave, boolean _bCheckDstFileExits) throws Exception {
		checkFtpReady();
		
		// Only the file name of the local path is kept. The remote directory comes entirely from
		// the sub path under the root.
		String sRemoteFile = calFullPath(_sPathToSave)+CMyFile.extractFileName(_sLocalFilePathName);
		if(logger.isDebugEnabled()){
			logger.debug("to upload file ["+_sLocalFilePathName
					+"] to ["+sRemoteFile+"] in ftp://"
					+m_oFtpMgr.getServerHost());
		}

		// With the existence check set, a file that the server already holds is not sent again.
		if(!_bCheckDstFileExits || !m_oFtpMgr.fileExists(sRemoteFile)){
			boolean isSuccess = false;
			// A false result is not turned into an exception here, so the caller returns normally
			// whether or not the upload worked.
			isSuccess = m_oFtpMgr.upload(_sLocalFilePathName,sRemoteFile);
			if(isSuccess){
				logger.warn("fileName["+CMyFile.extractFileName(_sLocalFilePathName)+"],"
						+"option["+"addOrUpdateFile"+"],"
						+"path["+sRemoteFile+"],"
						+"operationTime["+CMyDateTime.now()+"]");
			}
		}
	}

	public boolean withdrawFile(String _sFileName, String _sPath) throws Exception {
		// checkFtpReady either returns true or throws, so a missing manager reaches the caller as
		// a WCMException.
		if(!checkFtpReady()){
			return false;
		}

		String sRemoteFile = calFullPath(_sPath)+_sFileName;
		if(logger.isDebugEnabled()){
			logger.debug("to remove file ["+sRemoteFile+"] from ftp://"+m_oFtpMgr.getServerHost());
		}

		boolean isSuccess = false;
		isSuccess = m_oFtpMgr.removeFile(sRemoteFile);
		if(isSuccess){
			logger.warn("fileName["+_sFileName+"],"
					+"option["+"deleteFile"+"],"
					+"path["+sRemoteFile+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		return isSuccess;
	}

	public boolean withdrawPath(String _sPath) throws Exception {
		if(!checkFtpReady()){
			return false;
		}

		String sRemotePath = calFullPath(_sPath);
		if( logger.isDebugEnabled()){
			logger.debug("to remove path ["+sRemotePath+"] from ftp://"+m_oFtpMgr.getServerHost());
		}

		boolean isSuccess = false;
		// Removing the whole remote directory is left to FtpMgr.removePath, and its result is
		// passed back unchanged.
		isSuccess = m_oFtpMgr.removePath(sRemotePath);
		if(isSuccess){
			logger.warn("option["+"deletePath"+"],"
					+"path["+sRemotePath+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		return isSuccess;
	}
	/**
	 * When no FTP manager has been set, logs and throws the same localized message under key
	 * FileDistributorFtpImpl.label1. Otherwise returns true.
	 */
	private boolean checkFtpReady() throws WCMException{
		if(null!=m_oFtpMgr)
			return true;

		s_logger.error(I18NMessage.get(FileDistributorFtpImpl.class,
				"FileDistributorFtpImpl.label1","当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
		throw new WCMException(I18NMessage.get(FileDistributorFtpImpl.class,
				"FileDistributorFtpImpl.label1","当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
	}

	private String calFullPath(String _sSubPath){
		// Backslashes become '/' for FTP, so a sub path such as "a\b\c" becomes "a/b/c" before it
		// is appended to the root with a trailing '/'.
		_sSubPath = _sSubPath.replace('\\', '/');

		return m_sRootDir + CMyString.setStrEndWith( _sSubPath, '/');
	}

	/**
	 * Always throws RuntimeException, because this target offers no rename.
	 */
	public boolean renameFile(String _sSourceFile, String _sTargetFile, String _sFullDataPath) throws Exception
	{
		throw new RuntimeException("Not supported method");
	}
}
