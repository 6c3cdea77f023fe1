package com.calbedor.infra.util.store;

import java.io.File;

/**
 * 把 {@link FileStore} 当作 java.io.File 交给只接受 File 的类库（RandomAccessFile、ImageIO 等）
 */
public class FileWrapper extends File {

	private static final long serialVersionUID = -3151361497264016547L;

	public FileWrapper(FileStore _file) {
		// Only the absolute path is kept; the wrapper is a plain File and does not use the
		// FileStore streams or listing.
		super(_file.getAbsolutePath());
	}
}
