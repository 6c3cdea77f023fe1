package com.calbedor.infra.util.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件存储中的一个文件或目录。系统通过它读写文件与遍历目录（取得输入输出流、列出 FileStore），
 * 本地磁盘上的实现为 {@link FileService}。它也是一个 java.io.File，可交给按 File 处理的代码。
 */
public abstract class FileStore extends File {

	private static final long serialVersionUID = -6503377366290016370L;

	protected FileStore(String _sPathName) {
		super(_sPathName);
	}

	protected FileStore(String _sParent, String _sChild) {
		super(_sParent, _sChild);
	}

	/**
	 * 上级目录，没有时为 null
	 */
	public abstract FileStore getParentFileStore();

	/**
	 * 目录中的各项；不是目录时为 null
	 */
	public abstract FileStore[] listFiles();

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public boolean renameTo(FileStore _dest) {
		// A null target gives false instead of an exception from File.renameTo.
		return _dest != null && super.renameTo(_dest);
	}

	/**
	 * A null filter returns every entry; a non-directory returns null.
	 */
	public FileStore[] listFiles(FileStoreFilter _filter) {
		FileStore[] files = listFiles();
		if (files == null || _filter == null) {
			return files;
		}
		List result = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (_filter.accept(files[i])) {
				result.add(files[i]);
			}
		}
		// Kept entries are in the same order as listFiles().
		return (FileStore[]) result.toArray(new FileStore[result.size()]);
	}

	public FileStore[] listFiles(FileStoreNameFilter _filter) {
		FileStore[] files = listFiles();
		if (files == null || _filter == null) {
			return files;
		}
		List result = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			// The filter gets this directory and the bare name, not the child FileStore.
			if (_filter.accept(this, files[i].getName())) {
				result.add(files[i]);
			}
		}
		return (FileStore[]) result.toArray(new FileStore[result.size()]);
	}
}
