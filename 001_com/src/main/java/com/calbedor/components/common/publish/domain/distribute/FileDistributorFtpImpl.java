/*
 * Sends local files to an FTP target and removes files or directories there, building every remote
 * path from the distribution's data path. setTargetRoot must run first: it takes an FtpMgr from
 * the cache manager created in the constructor and makes the root end with '/'. Until then the
 * manager is null, and each operation stops with a WCMException from checkFtpReady. Successful
 * uploads and removals are written to the operation log, and renaming is not supported.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.ftp.FtpMgr;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import org.apache.log4j.Logger;

/**
 * 通过FTP分发文件
 * 
 * */
public class FileDistributorFtpImpl implements IFileDistristributor {
	private static final Logger logger = Logger.getLogger(FileDistributorFtpImpl.class.getName());

	/**
	 * Always returns 0 rather than the distribution's ID, so FileDistributorImpUnion.onDelete
	 * matches this member only when asked to delete ID 0.
	 */
	public int getConfigID() {
		return 0;
	}

	private String m_sRootDir;

	private FtpMgr m_oFtpMgr = null;

	/**
	 * Created once per instance and asked for a manager each time setTargetRoot is called.
	 */
	private FileDistributorFtpCacheMgr m_oFtpCacheMgr = null;

	public FileDistributorFtpImpl() {
		m_oFtpCacheMgr = (FileDistributorFtpCacheMgr) DreamFactory
				.createObjectById("FileDistributorFtpCacheMgr");
	}

	public void setTargetRoot(PublishDistribution _distribution) {
		// If the cache hands back null, nothing fails here; the failure comes at the next
		// operation through checkFtpReady.
		m_oFtpMgr = m_oFtpCacheMgr.lookupFtpMgr(_distribution);
		m_sRootDir = CMyString.setStrEndWith(_distribution.getDataPath(), '/');
	}

	public void distributeFile(String _sLocalFilePathName, String _sPathToSave,
			boolean _bCheckDstFileExits) throws Exception {
		checkFtpReady();
		// Example: root "/data/", sub path "a\\b" and local "c:/x/f.html" give "/data/a/b/f.html".
		// The root was made to end with '/' in setTargetRoot.
		String sRemoteFile = calFullPath(_sPathToSave)
				+ CMyFile.extractFileName(_sLocalFilePathName);
		if (logger.isDebugEnabled()) {
			logger.debug("to upload file [" + _sLocalFilePathName + "] to [" + sRemoteFile + "] in ftp://" + m_oFtpMgr.getServerHost());
		}
		// When the existence check is requested, a file that the server already holds is not
		// sent again.
		if (!_bCheckDstFileExits || !m_oFtpMgr.fileExists(sRemoteFile)) {
			boolean isSuccess = false;
			// An upload failure returns false and is thrown as an exception; only the success is
			// written to the operation log.
			isSuccess = m_oFtpMgr.upload(_sLocalFilePathName, sRemoteFile);
			if (isSuccess) {
				SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
						LogUserUtil.getLogUser(), "",
						String.format("添加或修改文件[%s]，路径[%s]",
								CMyFile.extractFileName(_sLocalFilePathName),
								sRemoteFile));
			} else {
				throw new WCMException("upload file [" + _sLocalFilePathName + "] to [" + sRemoteFile
						+ "] in ftp://" + m_oFtpMgr.getServerHost() + " failed");
			}
		}
	}

	public boolean withdrawFile(String _sFileName, String _sPath)
			throws Exception {
		if (!checkFtpReady()) {
			return false;
		}
		String sRemoteFile = calFullPath(_sPath) + _sFileName;
		if (logger.isDebugEnabled()) {
			logger.debug("to remove file [" + sRemoteFile + "] from ftp://" + m_oFtpMgr.getServerHost());
		}
		boolean isSuccess = false;
		// The removal result is passed back unchanged, and only a success is written to the
		// operation log.
		isSuccess = m_oFtpMgr.removeFile(sRemoteFile);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件[%s]，路径[%s]", _sFileName, sRemoteFile));
		}
		return isSuccess;

	}

	public boolean withdrawPath(String _sPath) throws Exception {
		if (!checkFtpReady()) {
			return false;
		}
		String sRemotePath = calFullPath(_sPath);
		if (logger.isDebugEnabled()) {
			logger.debug("to remove path [" + sRemotePath + "] from ftp://" + m_oFtpMgr.getServerHost());
		}
		boolean isSuccess = false;
		// Removes the directory that calFullPath builds, so the remote path sent here ends with
		// '/'.
		isSuccess = m_oFtpMgr.removePath(sRemotePath);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件路径[%s]", sRemotePath));
		}
		return isSuccess;
	}

	private static Logger s_logger = Logger
			.getLogger(FileDistributorFtpImpl.class);

	/**
	 * Returns true when a manager is set; otherwise it logs the message and throws, so callers get
	 * an exception rather than a false result.
	 */
	private boolean checkFtpReady() throws WCMException {
		if (m_oFtpMgr != null) {
			return true;
		}
		s_logger.error(I18NMessage.get(FileDistributorFtpImpl.class,
				"FileDistributorFtpImpl.label1",
				"当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
		throw new WCMException(I18NMessage.get(FileDistributorFtpImpl.class,
				"FileDistributorFtpImpl.label1",
				"当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
	}

	/**
	 * Backslashes become '/' so that Windows-style sub paths give valid FTP paths, and the result
	 * is made to end with '/' so that a file name can be appended directly.
	 */
	private String calFullPath(String _sSubPath) {
		_sSubPath = _sSubPath.replace('\\', '/');
		return m_sRootDir + CMyString.setStrEndWith(_sSubPath, '/');
	}

	@Override
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {
		throw new RuntimeException("Not supported method");
	}
}
