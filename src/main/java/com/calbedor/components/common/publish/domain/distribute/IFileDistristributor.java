package com.calbedor.components.common.publish.domain.distribute;

import com.calbedor.components.common.publish.persistent.distribute.PublishDistribution;

/**
 * 文件分发程序：把发布生成的本地文件送到一个输出通道（本地目录、FTP等）
 */
public interface IFileDistristributor {

	/**
	 * 所用输出通道配置（PublishDistribution）的ID
	 */
	public int getConfigID();

	/**
	 * 设置输出通道（目标根路径、服务器等）
	 */
	public void setTargetRoot(PublishDistribution _distribution) throws Exception;

	/**
	 * 分发文件
	 * 
	 * @param _sLocalFilePathName 本地文件（全路径）
	 * @param _sPathToSave 目标上相对于根路径的目录
	 * @param _bCheckDstFileExists 为true时目标文件已存在则不再分发
	 */
	public void distributeFile(String _sLocalFilePathName, String _sPathToSave, boolean _bCheckDstFileExists)
			throws Exception;

	/**
	 * 撤销（删除）目标上的文件
	 */
	public boolean withdrawFile(String _sFileName, String _sPath) throws Exception;

	/**
	 * 撤销（删除）目标上的目录
	 */
	public boolean withdrawPath(String _sPath) throws Exception;

	/**
	 * 在目标上改文件名
	 */
	public boolean renameFile(String _sSourceFile, String _sTargetFile, String _sFullDataPath) throws Exception;
}
