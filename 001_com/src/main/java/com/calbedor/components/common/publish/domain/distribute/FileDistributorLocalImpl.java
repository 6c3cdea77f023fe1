/*
 * Copies publish files into a local directory tree and deletes files or folders from it, recording
 * each successful change through SimpleLogServer. setTargetRoot must run first, because it stores
 * the root that calFullPath prefixes to every relative path. calFullPath converts forward slashes
 * to the platform separator and ends the path with a separator, so callers append file names
 * directly. distributeFile creates the destination folder before copying, under a lock shared by
 * every instance. Renaming is not supported.
 */
package com.calbedor.components.common.publish.domain.distribute;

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

public class FileDistributorLocalImpl implements IFileDistristributor {
	private static final Logger logger = Logger
			.getLogger(FileDistributorLocalImpl.class.getName());
	/**
	 * Root directory set by setTargetRoot and read by calFullPath for every copy and delete.
	 */
	private String m_sRootDir = null;
	/**
	 * Static, so directory creation is serialized across all instances of this distributor, not
	 * just within one.
	 */
	private static Object s_locker = new Object();

	public FileDistributorLocalImpl() {
	}

	@Override
	public int getConfigID() {
		// Local distribution carries no configuration ID, so 0 is returned.
		return 0;
	}

	@Override
	public void setTargetRoot(PublishDistribution _distribution)
			throws Exception {
		// The data path is made to end with the platform separator so that calFullPath can append
		// relative paths to it directly.
		m_sRootDir = CMyString.setStrEndWith(_distribution.getDataPath(),
				File.separatorChar);
		if (m_sRootDir == null)
			throw new Exception("Root directory of local distribution target [ID="
					+ _distribution.getId() + "] not set!");
	}

	@Override
	public void distributeFile(String _sLocalFilePathName, String _sPathToSave,
			boolean _bCheckDstFileExits) throws Exception {
		String sDestPathName = calFullPath(_sPathToSave);		// to calculate the absolute path by the given relative one
		insurePathExists(sDestPathName);	// to ensure the saving folder is existed.
		sDestPathName += CMyFile.extractFileName(_sLocalFilePathName);		// to calculate the path name of the destination file.
		// With the check on, an existing destination file is left as it is, and the call returns
		// without copying or logging.
		if	(_bCheckDstFileExits){
			if(!CMyFile.fileExists(sDestPathName)){		//文件不存在时才进行复制操作
				//同时添加了文件分发的日志
				boolean isSuccess = false;
				// A log entry is written only when the copy reports success; a failed copy
				// raises an exception.
				isSuccess =CMyFile.copyFile(_sLocalFilePathName, sDestPathName);
				if (isSuccess){
					SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "", String.format("添加或修改文件[%s]，路径[%s]", CMyFile.extractFileName(_sLocalFilePathName), sDestPathName));
				}
				else
					throw new Exception("Failed to copy file [" + _sLocalFilePathName + "] to [" + sDestPathName + "]!");
			}
		}
		else{		//否则直接复制吧
			// Without the check, the copy is attempted whatever is already at the destination;
			// success is logged and failure throws.
			boolean isSuccess =false;
			isSuccess = CMyFile.copyFile(_sLocalFilePathName, sDestPathName);
			if (isSuccess){
				SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(), "", String.format("添加或修改文件[%s]，路径[%s]", CMyFile.extractFileName(_sLocalFilePathName), sDestPathName));
			}
			else
				throw new Exception("Failed to copy file [" + _sLocalFilePathName + "] to [" + sDestPathName + "]!");
		}
	}

	@Override
	public boolean withdrawFile(String _sFileName, String _sPath) {
		// Because calFullPath ends with a separator, the name is appended as is: root
		// "/data/pub/", path "a/b" and name "x.html" give "/data/pub/a/b/x.html".
		String sFilePathName = calFullPath(_sPath) + _sFileName; // to calculate the absolute path name of the file to be deleted
		if (logger.isDebugEnabled())
			logger.debug("to delete file [" + sFilePathName + "]");
		// 删除成功时记录日志
		boolean isSuccess = false;
		// A failed delete is not thrown; it is returned as false and is not logged.
		isSuccess = CMyFile.deleteFile(sFilePathName);
		if (isSuccess){
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),"", String.format("删除文件[%s]，路径[%s]", _sFileName, sFilePathName));
		}
		return isSuccess;
	}

	@Override
	public boolean withdrawPath(String _sPath) {
		String sPathName = calFullPath(_sPath);	// to calulate the aboslute path name of the path to be deleted
		if (logger.isDebugEnabled())
			logger.debug("to delete path [" + sPathName + "]");
		// 删除成功时记录日志
		boolean isSuccess =false;
		// Only a successful directory delete is logged; the result is returned to the caller
		// either way.
		isSuccess = CMyFile.deleteDir(sPathName);
		if (isSuccess){
			SimpleLogServer.distribute(LogConstant.Module.OTHERMODULE.desc, LogUserUtil.getLogUser(),"", String.format("删除文件路径[%s]", sPathName));
		}
		return isSuccess;
	}

	/**
	 * Expects a non-null sub path. On Windows, root "C:\pub\" and "a/b" give "C:\pub\a\b\".
	 */
	private String calFullPath(String _sSubPath) {
		if (File.separatorChar != '/') // to adapt to systems whose separator is not '/'
			_sSubPath = _sSubPath.replace('/', File.separatorChar);
		return m_sRootDir + CMyString.setStrEndWith(_sSubPath, File.separatorChar);
		
	}

	/**
	 * The first exists check avoids taking the lock when the folder is already there. The re-check
	 * inside the lock lets only one thread call mkdirs. The check after the lock turns a mkdirs
	 * that silently failed into WCMException code 50.
	 */
	private FileStore insurePathExists(String _sPath) throws WCMException {
		FileStore file = new FileService(_sPath);
		if (!file.exists()) {
			try {
				synchronized (s_locker) {
					if (!file.exists())
						file.mkdirs();
				}
			} catch (Exception ex) {
				throw new WCMException(50, "Failed to create directroy ["
						+ _sPath + "] on disk!", ex);
			}

			if (!file.exists())
				throw new WCMException(50, "Failed to create directroy ["
						+ _sPath + "] on disk!");
		}
		return file;
	}

	@Override
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {
		// Every call fails with a RuntimeException, whatever the arguments.
		throw new RuntimeException("Not supported method");
	}

}
