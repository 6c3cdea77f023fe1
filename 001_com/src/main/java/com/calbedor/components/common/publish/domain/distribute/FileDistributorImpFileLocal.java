/*
 * Copies files into a local directory tree rooted at the distribution's data path, and deletes or
 * renames files there. Withdrawing a directory does not delete it: the directory is renamed to the
 * name PublishConstants.makeDeletedPathName gives. setTargetRoot must run first to store the ID
 * and the root, which is made to end with the platform separator. Every sub path is converted to
 * that separator before use, and directory creation is serialised through one lock that all
 * instances share.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 通过直接操作磁盘分发文件
 * */
public class FileDistributorImpFileLocal implements IFileDistristributor {
	private static final Logger s_logger = Logger
			.getLogger(FileDistributorImpFileLocal.class);

	/**
	 * Static, so threads working for different distributions still take turns creating
	 * directories.
	 */
	private static final Object s_locker = new Object();
	
	private int m_iDistributionID;

	private String m_sRootDirectory;

	public int getConfigID() {
		return m_iDistributionID;
	}

	public void setTargetRoot(PublishDistribution _distribution)
			throws Exception {
		m_iDistributionID = _distribution.getId();
		m_sRootDirectory = CMyString.setStrEndWith(_distribution.getDataPath(),
				File.separatorChar);
		// The ID is already stored when this throws, but the root keeps whatever value it got.
		if (CMyString.isEmpty(m_sRootDirectory)) {
			throw new Exception("Root directory of local distribution target "
					+ "[ID=" + _distribution.getId() + "] not set!");
		}
	}

	public void distributeFile(String _sLocal, String _sPath,
			boolean _bCheckDstFileExits) throws Exception {
		String sDestPathName = reviseDestPath(_sPath);
		insureDestPath(sDestPathName);// 确保目录先存在
		sDestPathName += CMyFile.extractFileName(_sLocal);
		// When the check is requested and the file is present, the method returns without copying
		// or logging, though the directory has already been made.
		if (_bCheckDstFileExits && CMyFile.fileExists(sDestPathName)) {
			return;
		}
		boolean isSuccess = false;
		// Only a successful copy is logged; a false result from copyFile ends the method without
		// an exception.
		isSuccess = CMyFile.copyFile(_sLocal, sDestPathName, true);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("添加或修改文件[%s]，路径[%s]",
							CMyFile.extractFileName(_sLocal), sDestPathName));
		}
	}

	@Override
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {
		String sDestPath = reviseDestPath(_sFullDataPath);
		String sSourcePathName = sDestPath + _sSourceFile;
		String sTragetPathName = sDestPath + _sTargetFile;

		// The rename is written to the operation log only when debug logging is on, and the move
		// happens either way.
		if (s_logger.isDebugEnabled()) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("重命名[%s]到[%s]", sSourcePathName, sTragetPathName));
		}
		// Source and target share the directory built from _sFullDataPath, so this renames the
		// file within one folder.
		return CMyFile.moveFile(sSourcePathName, sTragetPathName);
	}

	public boolean withdrawFile(String _sFile, String _sPath) throws Exception {
		String sFilePathName = reviseDestPath(_sPath) + _sFile;
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("to delete file [" + sFilePathName + "]");
		}
		boolean isSuccess = false;
		isSuccess = CMyFile.deleteFile(sFilePathName);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件[%s]，路径[%s]", _sFile, sFilePathName));
		}
		return isSuccess;
	}

	public boolean withdrawPath(String _sPath) throws Exception {
		String sPathName = reviseDestPath(_sPath);
		if (s_logger.isDebugEnabled()) {
			s_logger.debug("to delete path [" + sPathName + "]");
		}
		boolean isSuccess = false;
		// Directories are withdrawn by renaming them, not by deleting them.
		isSuccess = renamePath(sPathName);
		if (isSuccess) {
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc,
					LogUserUtil.getLogUser(), "",
					String.format("删除文件路径[%s]", sPathName));
		}
		return isSuccess;
	}

	private boolean renamePath(String path) {
		FileStore file = new FileService(path);
		// A path that is neither present nor a directory counts as already withdrawn, so true is
		// returned.
		if (!file.exists() && !file.isDirectory()) {
			return true;
		}
		// The new name is made from the last path element and placed beside the old one in the
		// same parent.
		return file.renameTo(new FileService(file.getParentFileStore(),
				PublishConstants.makeDeletedPathName(file.getName())));
	}

	/**
	 * Example on Windows: root "D:\pub\" and sub path "a/b" give "D:\pub\a\b\"; on a system whose
	 * separator is '/', the sub path is left unchanged.
	 */
	private String reviseDestPath(String _sSubPath) {
		if (File.separatorChar != '/') {
			_sSubPath = _sSubPath.replace('/', File.separatorChar);
		}
		return m_sRootDirectory
				+ CMyString.setStrEndWith(_sSubPath, File.separatorChar);
	}

	private void insureDestPath(String _sPath) throws WCMException {
		FileStore file = new FileService(_sPath);
		// The check outside the lock lets the common case, a directory that already exists, skip
		// the lock.
		if (file.exists()) {
			return;
		}
		try {
			synchronized(s_locker){
				// The directory is checked again under the lock, because another thread may have
				// created it while this one waited.
				file = new FileService(_sPath);
				if(!file.exists()){
					file.mkdirs();
				}
			}
		} catch (Exception ex) {
			throw new WCMException(50,
					"Failed to create directroy [" + _sPath + "] on disk!", ex);
		}
		// The result of mkdirs is not read, so existence is checked afterwards and a missing
		// directory raises WCMException code 50.
		file = new FileService(_sPath);
		if (!file.exists()) {
			throw new WCMException(50,
					"Failed to create directroy [" + _sPath + "] on disk!"
							+ "[Double Check]");
		}
	}
}
