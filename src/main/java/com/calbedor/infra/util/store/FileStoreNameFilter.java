package com.calbedor.infra.util.store;

/**
 * 按所在目录与文件名过滤 {@link FileStore#listFiles(FileStoreNameFilter)} 的结果
 */
public interface FileStoreNameFilter {
	/**
	 * _dir is the directory being listed; return true to keep the name.
	 */
	boolean accept(FileStore _dir, String _sName);
}
