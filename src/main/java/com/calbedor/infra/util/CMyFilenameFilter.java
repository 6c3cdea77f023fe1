/*
 * Accepts file names that end with a given suffix, using the same test for FileStore listings and
 * for java.io.File listings.
 */
package com.calbedor.infra.util;

import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileStoreNameFilter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 文件过滤器
 * 
 */
public class CMyFilenameFilter implements FileStoreNameFilter, FilenameFilter {
	private String sExt;

	public CMyFilenameFilter(String _extendName) {
		sExt = _extendName;
	}

	public boolean accept(FileStore _dir, String _name) {
		// This is a plain case-sensitive suffix match with no dot added. For example, "xml" also
		// accepts "fooxml", and an empty suffix accepts every name.
		return _name.endsWith(sExt);
	}

	public boolean accept(File _dir, String _name) {
		return _name.endsWith(sExt);
	}
}
