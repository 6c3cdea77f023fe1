/*
 * Copies files into, and withdraws files and directories from, a directory tree on the local file
 * system rooted at the distribution's data path. setTargetRoot records the distribution id and
 * root and must run before the other calls. reviseDestPath then turns each slash-separated sub
 * path into a full platform path under that root. Uploads first create missing directories under a
 * class-wide lock, and files are deleted outright. Withdrawing a directory renames it instead of
 * removing it. Successful changes are written as warn-level audit lines.
 */
package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.PublishConstants;
import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 本地文件分发实现类
 */	
public class FileDistributorImpFileLocal implements IFileDistristributor {

	private static final Logger s_logger = Logger
			.getLogger(FileDistributorImpFileLocal.class);

	/**
	 * Shared by all instances, so concurrent publishes into the same missing directory create it
	 * one at a time.
	 */
	private static final Object s_locker = new Object();

	private int m_iDistributionID;
	private String m_sRootDirectory;

	public int getConfigID() {
		return m_iDistributionID;
	}

	/**
	 * 根据PublishDistribution设置分发配置信息
	 * @param _distribution PublishDistribution
	 * @throws Exception 
	 */
	public void setTargetRoot(PublishDistribution _distribution) throws Exception {
		m_iDistributionID = _distribution.getId();
		
		m_sRootDirectory = CMyString.setStrEndWith(_distribution.getDataPath(), File.separatorChar);

		// An empty root is rejected here, so no later call can build a path that begins directly
		// with the sub path.
		if(CMyString.isEmpty(m_sRootDirectory)){
			throw new Exception("Root directory of local distribution target [ID="+_distribution.getId()+"] not set!") ;
		}
	}

	public void distributeFile(String _sLocal, String _sPath,
			boolean _bCheckDstFileExits) throws Exception {
		
		String sDestPathName = reviseDestPath(_sPath);
		// The directory is created before the file name is added, so once insureDestPath returns,
		// the copy has an existing parent.
		insureDestPath(sDestPathName);

		sDestPathName += CMyFile.extractFileName(_sLocal);
		
		// With the existence check set, an existing destination is left untouched and nothing is
		// logged.
		if(_bCheckDstFileExits && CMyFile.fileExists(sDestPathName))
			return;

		boolean isSuccess = false;
		
		isSuccess = CMyFile.copyFile(_sLocal,sDestPathName,true );
		if(isSuccess){
			s_logger.warn("fileName["+CMyFile.extractFileName(_sLocal)+"],"
					+"option["+"addOrUpdateFile"+"],"
					+"path["+sDestPathName+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
	}
	
	public boolean renameFile(String _sSourceFile, String _sTargetFile,
			String _sFullDataPath) throws Exception {

        String sDestPath = reviseDestPath(_sFullDataPath);
        
        // Source and target are names in the same directory under the root, so this is a rename in
        // place, done as a move.
        String sSourcePathName = sDestPath + _sSourceFile;
        String sTragetPathName = sDestPath + _sTargetFile;

        if(s_logger.isDebugEnabled()){
            s_logger.debug("to rename ["+sSourcePathName+"] to ["+sTragetPathName+"]");
        }
        
        return CMyFile.moveFile(sSourcePathName,sTragetPathName);
	}

	public boolean withdrawFile(String _sFile, String _sPath) throws Exception {
		String sFilePathName = reviseDestPath(_sPath)+_sFile;

		if(s_logger.isDebugEnabled()){
			s_logger.debug("to delete file ["+sFilePathName+"]");
		}

		boolean isSuccess = false;
		isSuccess = CMyFile.deleteFile(sFilePathName);
		if(isSuccess){
			s_logger.warn("fileName["+_sFile+"],"
					+"option["+"deleteFile"+"],"
					+"path["+sFilePathName+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		
		return isSuccess;
	}

	public boolean withdrawPath(String _sPath)  throws Exception  {
		String sPathName = reviseDestPath(_sPath);
		
		if(s_logger.isDebugEnabled()){
			s_logger.debug("to delete path ["+sPathName+"]");
		}
		
		boolean isSuccess = false;

		// Withdrawing a directory keeps its content on disk under a new name (see renamePath).
		isSuccess = renamePath(sPathName);
		if(isSuccess){
			s_logger.warn("option["+"deletePath"+"],"
					+"path["+sPathName+"],"
					+"operationTime["+CMyDateTime.now()+"]");
		}
		
		return isSuccess;
	}

	/**
	 * 将目录重命名为已删除目录名，而非直接删除
	 */
	private boolean renamePath(String path) {
	    FileStore file = new FileService(path);
	    // A path that neither exists nor is a directory counts as already withdrawn, so the method
	    // returns true.
	    if(!file.exists() && !file.isDirectory())
		{
			return true;
		}
	    // The new name comes from PublishConstants.makeDeletedPathName applied to the last path
	    // element, and it stays under the same parent.
	    return file.renameTo(new FileService(file.getParentFileStore(),
	                    PublishConstants.makeDeletedPathName(file.getName())));
	}

	/**
	 * 获取子路径的全路径
	 */	
	private String reviseDestPath(String _sSubPath) {
		
		// On a platform whose separator is not '/', such as Windows, "a/b" becomes "a\b" before
		// the root and a trailing separator are added.
		if(File.separatorChar!='/'){
			_sSubPath = _sSubPath.replace('/',File.separatorChar);
		}

		return (m_sRootDirectory + CMyString.setStrEndWith(_sSubPath,
				File.separatorChar));
	}

	/**
	 * 确保路径存在，不存在则创建
	 */
	private void insureDestPath(String _sPath) throws WCMException {
		
		FileStore file = new FileService(_sPath);
		// Fast path: returns without taking the lock when the directory is already there.
		if(file.exists()){
			return;
		}

		try {
			synchronized (s_locker) {
				// A fresh FileService is made inside the lock, so the check sees a directory that
				// another thread has just created.
				file = new FileService(_sPath);
				if(!file.exists()){
					file.mkdirs();
				}
			}
		}catch(Exception ex){
			throw new WCMException(50,"Failed to create directroy ["+_sPath+"] on disk!",ex);
		}

		// Checked again after the lock, so a creation that ends without an exception but leaves no
		// directory is still reported. Error code 50 is used for both failures.
		file = new FileService(_sPath);
		if(!file.exists()){
			throw new WCMException(50,
					"Failed to create directroy ["+_sPath+"] on disk![Double Check]");
		}
	}
}
