package com.calbedor.infra.util.store;

/**
 * 按文件本身过滤 {@link FileStore#listFiles(FileStoreFilter)} 的结果
 */
public interface FileStoreFilter {
	/**
	 * Return true to keep the entry.
	 */
	boolean accept(FileStore _file);
}
