/*
 * Sends local files to an FTP server through an FtpConnection taken from a connection cache, and
 * renames and removes remote files and directories. setTargetRoot must run first: it stores the
 * ID, gets the connection and then revises the root into an absolute path ending with '/'. Until
 * then the connection is null and each public operation except getConfigID throws through
 * assertReady. Uploads are tried up to four times, and successful uploads and removals are written
 * to the operation log.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.uftp.FtpConnection;
import com.calbedor.infra.util.uftp.FtpConnectionCache;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import org.apache.log4j.Logger;

/*
 * 通过FTP方式对本地文件进行分发，包括文件上传、重命名以及文件和目录删除。
 */

public class FileDistributorImpFtpByTRS implements IFileDistristributor {
	private static final Logger s_logger = Logger
			.getLogger(FileDistributorImpFtpByTRS.class);

	private int m_iDistributionID;

	private String m_sRootDirectory;

	private FtpConnection m_oFtpConnection;

	/**
	 * The connection starts as null, so an instance is unusable until setTargetRoot has run.
	 */
	public FileDistributorImpFtpByTRS() {
		m_iDistributionID = 0;
		m_sRootDirectory = null;
		m_oFtpConnection = null;
	}

	private void assertReady() throws WCMException {
		if (m_oFtpConnection != null) {
			return;
		}
		s_logger.error(I18NMessage.get(FileDistributorImpFtpByTRS.class,
				"FileDistributorImpFtpByTRS.label1",
				"当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
		throw new WCMException(I18NMessage.get(FileDistributorImpFtpByTRS.class,
				"FileDistributorImpFtpByTRS.label1",
				"当前分发目标的FTP管理器有误！请检查配置以及FTP服务器上的权限设置！"));
	}

	public int getConfigID() {
		return m_iDistributionID;
	}

	public void setTargetRoot(PublishDistribution _distribution)
			throws Exception {
		m_iDistributionID = _distribution.getId();
		m_sRootDirectory = _distribution.getDataPath();
		// 从Cache中获取连接
		UftpConnectionCacheManager uccm = (UftpConnectionCacheManager) DreamFactory
				.createObjectById("UftpConnectionCacheManager");
		FtpConnectionCache cache = uccm.getConnectionCache(_distribution);
		m_oFtpConnection = cache.getConnectionWrapper();
		// Must follow the connection assignment, because relative roots are resolved through the
		// connection.
		reviseRootPath();
	}

	/**
	 * The data path must not be empty, since its first and last characters are read. Example:
	 * "/pub" is already absolute and only gains the '/' to become "/pub/"; a path not starting
	 * with '/' is first resolved by toAbsolutePath.
	 */
	private void reviseRootPath() throws Exception {
		if (m_sRootDirectory.charAt(0) != '/') {
			String sTemp = m_oFtpConnection.toAbsolutePath(m_sRootDirectory);
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("[" + m_sRootDirectory + "] revised to["
						+ sTemp + "]");
			}
			m_sRootDirectory = sTemp;
		}
		if (m_sRootDirectory.charAt(m_sRootDirectory.length() - 1) != '/') {
			String sTemp = m_sRootDirectory + '/';
			if (s_logger.isDebugEnabled()) {
				s_logger.debug("[" + m_sRootDirectory + "] revised to["
						+ sTemp + "]");
			}
			m_sRootDirectory = sTemp;
		}
	}

	/**
	 * Backslashes are turned into '/', and the result ends with '/' so that a file name can
	 * follow; for example, root "/pub/" and "a\b" give "/pub/a/b/".
	 */
	private String returnFullPath(String _sSubPath) {
		_sSubPath = _sSubPath.replace('\\', '/');
		return (m_sRootDirectory + CMyString.setStrEndWith(_sSubPath, '/'));
	}

	public void distributeFile(String sLocal, String sPath,
			boolean _bCheckDstFileExits) throws Exception {
		assertReady();
		String sRemote = returnFullPath(sPath)
				+ CMyFile.extractFileName(sLocal);
		if (s_logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("to upload file [").append(sLocal).append("] to [").append(sRemote).append("] in ").append(m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}
		// 按需检查目标文件是否已存在
		if (_bCheckDstFileExits) {
			if (m_oFtpConnection.hasTheFile(sRemote)) {
				if(s_logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer(512);
					sb.append("The file [").append(sRemote).append("] has exists!");
					s_logger.debug(sb.toString());
				}
				return; // 目标文件已存在
			}
		}
		boolean bSuccess = false;
		int nCount = 0;
		int nMaxCount = 4;
		// The loop runs at most 4 attempts. An exception on the 4th attempt is rethrown. A false
		// result is retried; if the count runs out without success, a WCMException is thrown.
		while (!bSuccess) {
			nCount++;
			try {
				bSuccess = m_oFtpConnection.uploadFile(sLocal, sRemote);
				if(bSuccess) {
					SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),
							"", String.format("添加或修改文件[%s]，路径[%s]", CMyFile.extractFileName(sLocal), sRemote));
				}
				if(s_logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer(512);
					sb.append("Upload file [").append(sRemote).append("] end!");
					s_logger.debug(sb.toString());
				}
			} catch (Exception e) {
				// A failed attempt is logged and the next one starts at once, with no delay
				// between tries.
				bSuccess = false;
				if (nCount >= nMaxCount) {
					throw e;
				}
				StringBuffer sb = new StringBuffer(512);
				sb.append("Try to upload file [").append(sLocal).append("] to [").append(sRemote).append("] in ").append(m_oFtpConnection.getFtpConfig()).append("again");
				s_logger.error(sb);
				s_logger.error("Error Info", e);
			}
			// Trace: false on attempts 1 to 3 and true on attempt 4 breaks out here with success;
			// false on all four throws the WCMException with a count of 4.
			if (nCount >= nMaxCount) {
				if (!bSuccess) {
					throw new WCMException("Upload file [" + sLocal + "] to [" + sRemote + "] failed after " + nCount + " attempts");
				}
				break;
			}

		}

	}

	public boolean renameFile(String _sSourceFile,String _sTargetFile, String _sFullDataPath) throws Exception {
		assertReady();
		
		String sRemotePath = returnFullPath(_sFullDataPath);
		
		String sSourcePathName = sRemotePath + _sSourceFile;
		String sTragetPathName = sRemotePath + _sTargetFile;
		
		if(s_logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("to rename file [").append(sSourcePathName).append("] to [");
			sb.append(sTragetPathName).append("] on ").append(m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}
		// The connection gets the full source path but only the bare target name, and the full
		// target path is used only in the debug message. The rename is not written to the
		// operation log.
		return m_oFtpConnection.renameFile(sSourcePathName, _sTargetFile);
	}

	public boolean withdrawFile(String sFile, String sPath) throws Exception {
		assertReady();
		String sRemoteFile = returnFullPath(sPath) + sFile;
		if (s_logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("to remove file [").append(sRemoteFile).append("]");
			sb.append(" from ").append(m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}
		boolean isSuccess = false;
		// The result of deleteFile is returned as it is, and only a success is logged.
		isSuccess = m_oFtpConnection.deleteFile(sRemoteFile);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件[%s]，路径[%s]", sFile, sRemoteFile));
		}
		return isSuccess;
	}

	public boolean withdrawPath(String sPath) throws Exception {
		assertReady();
		String sRemotePath = returnFullPath(sPath);
		if (s_logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer(512);
			sb.append("to remove path [").append(sRemotePath).append("]");
			sb.append(" from ").append(m_oFtpConnection.getFtpConfig());
			s_logger.debug(sb.toString());
		}
		boolean isSuccess = false;
		// The path handed over ends with '/' because returnFullPath builds it.
		isSuccess = m_oFtpConnection.deleteDirectory(sRemotePath);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件路径[%s]", sRemotePath));
		}
		return isSuccess;
	}
}
