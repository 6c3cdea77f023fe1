/*
 * Creates a directory on disk when it is missing, serialised on one class-wide lock, and fails
 * with error 50 if the directory still does not exist afterwards.
 */
package com.calbedor.components.common.publish.domain.publisher;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

import org.apache.log4j.Logger;

public class PublishSyncGlobalTuner {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(PublishSyncGlobalTuner.class.getName());
	
	/**
	 * Static, so directory creation for all paths is serialised across the whole class.
	 */
	private static Object s_localPathLocker = new Object();
	/**
	 * 在磁盘上确保路径存在
	 * 如果不存在就创建该路径
	 * 创建过程做了同步处理
	 */
	public static FileStore insureLocalPathExists(String _sPath) throws WCMException{
		FileStore file = new FileService(_sPath);
		if( !file.exists()){
			try {
				synchronized(s_localPathLocker){
					//有可能在等待该锁的时候，其他线程已经创建了该路径
					if( !file.exists())
						file.mkdirs();
				}
			}catch (Exception e) {
				throw new WCMException(50, "Failed to create directroy ["+_sPath+"] on disk!", e);
			}	
			// Checked again outside the lock because mkdirs can finish without an exception and
			// still leave no directory.
			if( !file.exists())
				throw new WCMException(50, "Failed to create directroy ["+_sPath+"] on disk!");
		}
		return file;
	}
	
	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private PublishSyncGlobalTuner(){
	}
}
