/*
 * Sends files to, renames files on, and removes files and directories from a remote FTP server for
 * one distribution target. It uses an FtpConnection from the per-distribution FtpConnectionCache
 * held by UftpConnectionCacheManager. setTargetRoot must run first: it records the id, gets the
 * connection, and then turns the root into an absolute path ending in '/'. Every public operation
 * calls assertReady, builds the remote path with returnFullPath and hands the work to the
 * connection. Uploads can be skipped when the remote file exists and are tried up to four times.
 * Successful changes are written as warn-level audit lines.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.uftp.FtpConnection;
import com.calbedor.infra.util.uftp.FtpConnectionCache;

import org.apache.log4j.Logger;

public class FileDistributorImpFtpByTRS implements IFileDistristributor {

	private static final Logger s_logger = Logger
			.getLogger(FileDistributorImpFtpByTRS.class);

	private int m_iDistributionID = 0;

	private String m_sRootDirectory = null;

	/**
	 * Set by setTargetRoot. reviseRootPath and every remote operation depend on it.
	 */
	private FtpConnection m_oFtpConnection = null;

	/**
	 * When no connection was obtained, logs and throws the localized message under key
	 * FileDistributorImpFtpByTRS.label1.
	 */
	private void assertReady() throws WCMException {
		if(null!=m_oFtpConnection)
			return;

		s_logger.error(I18NMessage.get(FileDistributorImpFtpByTRS.class,
				"FileDistributorImpFtpByTRS.label1","当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
		throw new WCMException(I18NMessage.get(FileDistributorImpFtpByTRS.class,
				"FileDistributorImpFtpByTRS.label1","当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
	}


	public int getConfigID() {
		return this.m_iDistributionID;
	}

	public void setTargetRoot(PublishDistribution _distribution) throws Exception {
		this.m_iDistributionID = _distribution.getId();
		
		this.m_sRootDirectory = _distribution.getDataPath();

		UftpConnectionCacheManager uccm = (UftpConnectionCacheManager)DreamFactory.createObjectById("UftpConnectionCacheManager");
		FtpConnectionCache cache = uccm.getConnectionCache(_distribution);
		m_oFtpConnection = cache.getConnectionWrapper();
		// Runs after the connection is set, because a relative root is resolved by the connection
		// itself.
		reviseRootPath();
	}

	private void reviseRootPath() throws Exception{
		// An empty data path makes charAt(0) throw StringIndexOutOfBoundsException, so a non-empty
		// root is a precondition. A root that does not start with '/' is passed to toAbsolutePath.
		if(this.m_sRootDirectory.charAt(0)!='/'){
			String sTemp = this.m_oFtpConnection.toAbsolutePath(this.m_sRootDirectory);
			if(s_logger.isDebugEnabled()){
				s_logger.debug("["+this.m_sRootDirectory+"] revised to["+sTemp+"]");
			}
			
			this.m_sRootDirectory = sTemp;
		}
		// Adds the trailing '/', so "/www/site" becomes "/www/site/" and sub paths can be appended
		// directly.
		if(this.m_sRootDirectory.charAt(this.m_sRootDirectory.length()-1)!='/'){
			String sTemp = this.m_sRootDirectory +'/';
			if(s_logger.isDebugEnabled()){
				s_logger.debug("["+this.m_sRootDirectory+"] revised to["+sTemp+"]");
			}
			this.m_sRootDirectory = sTemp;
		}
	}

	private String returnFullPath(String _sSubPath){
		// Backslashes become '/', so "a\b" becomes "a/b" before the trailing '/' is added.
		_sSubPath = _sSubPath.replace('\\', '/');
		
		return (this.m_sRootDirectory + CMyString.setStrEndWith( _sSubPath, '/'));
	}

	public void distributeFile(String sLocal, String sPath,
			boolean _bCheckDstFileExits) throws Exception {
		assertReady();

		// Only the local file's name is kept. The remote directory comes from the sub path.
		String sRemote = returnFullPath(sPath)+CMyFile.extractFileName(sLocal);

		if(s_logger.isDebugEnabled()){
			StringBuffer sb = new StringBuffer(512);
			sb.append("to upload file [");
			sb.append(sLocal);
			sb.append("] to [");
			sb.append(sRemote);
			sb.append("] in ");
			sb.append(this.m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}


		if(_bCheckDstFileExits){
			if(this.m_oFtpConnection.hasTheFile(sRemote)){
				if(s_logger.isDebugEnabled()){
					StringBuffer sb = new StringBuffer(512);
					sb.append("The file [");
					sb.append(sRemote);
					sb.append("] has exists!");
					s_logger.debug(sb.toString());
				}
				return;
			}
		}
		// Worked case: attempts one to three throw and are logged, the fourth returns true, and
		// the method returns normally. If the fourth had also thrown, that exception would be
		// rethrown unchanged.
		boolean bSuccess = false;
		int nCount = 0;
		int nMaxCount = 4;
		// A false return with no exception ends the loop only at the count limit, so up to 4
		// attempts happen and then an exception is thrown.
		while (!bSuccess) {
			nCount++;
			try {
				bSuccess = this.m_oFtpConnection.uploadFile(sLocal, sRemote);
				if (bSuccess) {
					s_logger.warn("fileName["
							+ CMyFile.extractFileName(sLocal) + "]," + "option["
							+ "addOrUpdateFile" + "]," + "path[" + sRemote
							+ "]," + "operationTime[" + CMyDateTime.now() + "]");
				}
				if (s_logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer(512);
					sb.append("Upload file [");
					sb.append(sRemote);
					sb.append("] end!");
					s_logger.debug(sb.toString());
				}
			} catch (Exception e) {
				bSuccess = false;
				// On the fourth attempt the original exception goes to the caller instead of the
				// WCMException below.
				if (nCount >= nMaxCount) {
					throw e;
				}
				StringBuffer sb = new StringBuffer(512);
				sb.append("Try to upload file [");
				sb.append(sLocal);
				sb.append("] to [");
				sb.append(sRemote);
				sb.append("] in ");
				sb.append(this.m_oFtpConnection.getFtpConfig());
				sb.append("again");
				s_logger.error(sb);
				s_logger.error("Error Info",e);
			}
			// Reached when an attempt returns without throwing, and it ends the loop once the
			// fourth attempt is done.
			if (nCount >= nMaxCount)
				break;
		}
		// Reached when the last attempt returned false, whatever the earlier attempts did.
		if (!bSuccess) {
			throw new WCMException("Failed to upload file [" + sLocal + "] to [" + sRemote + "]");
		}
	}
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {
		assertReady();
		
        String sRemotePath = returnFullPath(_sFullDataPath);
        
        String sSourcePathName = sRemotePath + _sSourceFile;
        String sTragetPathName = sRemotePath + _sTargetFile;

        if(s_logger.isDebugEnabled()){
    		StringBuffer sb = new StringBuffer(512);
    		sb.append("to rename file [");
    		sb.append(sSourcePathName);
    		sb.append("] to [");
    		sb.append(sTragetPathName);
    		sb.append("] on ");
    		sb.append(this.m_oFtpConnection.getFtpConfig());
            s_logger.debug(sb.toString());
        }

        // The connection gets the full source path but only the bare target name. The full target
        // path is used only in the debug message.
        return this.m_oFtpConnection.renameFile(sSourcePathName, _sTargetFile);
	}

	public boolean withdrawFile(String sFile, String sPath) throws Exception {
		assertReady();

		String sRemoteFile = returnFullPath(sPath) + sFile;

		if(s_logger.isDebugEnabled()){
			StringBuffer sb = new StringBuffer(512);
			sb.append("to remove file [");
			sb.append(sRemoteFile);
			sb.append("] from ");
			sb.append(this.m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}

		boolean isSuccess = false;
		isSuccess = this.m_oFtpConnection.deleteFile(sRemoteFile);
		if (isSuccess) {
			s_logger.warn("fileName[" + sFile + "]," + "option[" + "deleteFile"
					+ "]," + "path[" + sRemoteFile + "]," + "operationTime["
					+ CMyDateTime.now() + "]");
		}

		return isSuccess;
	}

	public boolean withdrawPath(String sPath) throws Exception {
		assertReady();

		String sRemotePath = returnFullPath(sPath);

		if(s_logger.isDebugEnabled()){
			StringBuffer sb = new StringBuffer(512);
			sb.append("to remove path [");
			sb.append(sRemotePath);
			sb.append("] from ");
			sb.append(this.m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}

		boolean isSuccess = false;
		// Unlike the local-disk target FileDistributorImpFileLocal, which renames, the remote
		// directory is deleted here. The connection's result is returned as is.
		isSuccess = this.m_oFtpConnection.deleteDirectory(sRemotePath);
		if (isSuccess) {
			s_logger.warn("option[" + "deletePath" + "]," + "path[" + sRemotePath + "],"
					+ "operationTime[" + CMyDateTime.now() + "]");
		}

		return isSuccess;
	}
}
