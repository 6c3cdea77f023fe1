package com.calbedor.infra.util.store;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地磁盘上的 {@link FileStore}
 */
public class FileService extends FileStore {

	private static final long serialVersionUID = 4460118457212800232L;

	public FileService(String _sPathName) {
		super(_sPathName);
	}

	public FileService(String _sParent, String _sChild) {
		super(_sParent, _sChild);
	}

	public FileService(FileStore _parent, String _sChild) {
		// A null parent gives just the child path, as with File(String, String).
		super(_parent == null ? null : _parent.getPath(), _sChild);
	}

	public FileStore getParentFileStore() {
		String sParent = getParent();
		// The parent comes from the path string only, so a relative single-name path has none.
		return sParent == null ? null : new FileService(sParent);
	}

	public FileStore[] listFiles() {
		// list() gives null when this is not a directory or the directory cannot be read.
		String[] names = list();
		if (names == null) {
			return null;
		}
		FileStore[] result = new FileStore[names.length];
		for (int i = 0; i < names.length; i++) {
			// Children keep this path's form, so a relative directory gives relative children.
			result[i] = new FileService(getPath(), names[i]);
		}
		return result;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(this);
	}

	public OutputStream getOutputStream() throws FileNotFoundException {
		// FileOutputStream creates the file or truncates an existing one.
		return new FileOutputStream(this);
	}
}
