package com.calbedor.infra.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;

/**
 * 文件操作：路径与文件名的拆分，文件的读写、复制、移动、删除，目录的建立与遍历，类路径资源的定位。
 * 出错时抛出的 CMyException 的错误号：21 文件操作失败、24 读文件失败、25 写文件失败、26 文件不存在、27 复制失败。
 */
public class CMyFile {

	private static final Logger logger = Logger.getLogger(CMyFile.class);

	public static final int ERR_FILEOP_FAIL = 21;

	public static final int ERR_FILEOP_READ = 24;

	public static final int ERR_FILEOP_WRITE = 25;

	public static final int ERR_FILE_NOTFOUND = 26;

	public static final int ERR_FILEOP_COPY = 27;

	private static final int BUFFER_SIZE = 8192;

	private static int m_nTempSeq = 0;

	// ================= 路径与文件名 =================

	public static boolean fileExists(String _sPathFileName) {
		// Null or empty names are never found. A directory also counts as existing here.
		return _sPathFileName != null && _sPathFileName.length() > 0 && new File(_sPathFileName).exists();
	}

	/**
	 * 目录是否存在
	 */
	public static boolean pathExists(String _sPath) {
		return _sPath != null && _sPath.length() > 0 && new File(_sPath).isDirectory();
	}

	private static int lastSeparator(String _sPath) {
		// Both separators are accepted so Windows and Unix paths split alike. The result is -1
		// when there is none.
		return Math.max(_sPath.lastIndexOf('/'), _sPath.lastIndexOf('\\'));
	}

	/**
	 * 路径中的文件名（去掉目录部分），如 "d:/a/b.txt" =&gt; "b.txt"
	 */
	public static String extractFileName(String _sFilePathName) {
		return extractFileName(_sFilePathName, null);
	}

	/**
	 * 以指定分隔符取文件名；分隔符为 null 时 / 与 \ 都作为分隔符
	 */
	public static String extractFileName(String _sFilePathName, String _sSeparator) {
		if (_sFilePathName == null) {
			return null;
		}
		int nPos = _sSeparator == null ? lastSeparator(_sFilePathName) : _sFilePathName.lastIndexOf(_sSeparator);
		int nLen = _sSeparator == null ? 1 : _sSeparator.length();
		// The whole separator is skipped, e.g. "a::b" with "::" gives "b".
		return nPos < 0 ? _sFilePathName : _sFilePathName.substring(nPos + nLen);
	}

	/**
	 * 路径中的目录部分（含结尾的分隔符），如 "d:/a/b.txt" =&gt; "d:/a/"；没有目录时为空串
	 */
	public static String extractFilePath(String _sFilePathName) {
		if (_sFilePathName == null) {
			return null;
		}
		int nPos = lastSeparator(_sFilePathName);
		return nPos < 0 ? "" : _sFilePathName.substring(0, nPos + 1);
	}

	/**
	 * 扩展名（不含点），如 "a/b.tar.gz" =&gt; "gz"；没有扩展名时为空串
	 */
	public static String extractFileExt(String _sFilePathName) {
		if (_sFilePathName == null) {
			return null;
		}
		String sName = extractFileName(_sFilePathName);
		int nPos = sName.lastIndexOf('.');
		// Only the name part is searched, so a dot in a directory is ignored: "a.b/c" gives "".
		// "a." also gives "".
		return nPos < 0 ? "" : sName.substring(nPos + 1);
	}

	/**
	 * 主文件名（不含目录与扩展名），如 "a/b.txt" =&gt; "b"
	 */
	public static String extractMainFileName(String _sFilePathName) {
		if (_sFilePathName == null) {
			return null;
		}
		String sName = extractFileName(_sFilePathName);
		int nPos = sName.lastIndexOf('.');
		return nPos < 0 ? sName : sName.substring(0, nPos);
	}

	/**
	 * 去掉扩展名（保留目录），如 "a/b.txt" =&gt; "a/b"
	 */
	public static String excludeFileExt(String _sFilePathName) {
		if (_sFilePathName == null) {
			return null;
		}
		int nPos = _sFilePathName.lastIndexOf('.');
		// A dot at or before the last separator belongs to a directory, so "a.b/c" is returned
		// unchanged.
		return nPos <= lastSeparator(_sFilePathName) ? _sFilePathName : _sFilePathName.substring(0, nPos);
	}

	/**
	 * URL 中的文件名（去掉查询串与锚点），如 "http://h/a/b.jsp?x=1" =&gt; "b.jsp"
	 */
	public static String extractHttpFileName(String _sURL) {
		if (_sURL == null) {
			return null;
		}
		String sURL = _sURL;
		int nPos = sURL.indexOf('?');
		if (nPos >= 0) {
			sURL = sURL.substring(0, nPos);
		}
		nPos = sURL.indexOf('#');
		if (nPos >= 0) {
			sURL = sURL.substring(0, nPos);
		}
		// A URL that ends with "/" gives an empty name.
		return sURL.substring(sURL.lastIndexOf('/') + 1);
	}

	/**
	 * 一个不重复的临时文件名（不含目录）
	 */
	public static synchronized String getTempFileName() {
		// The sequence wraps at 10000, so names repeat only after 10000 calls within one
		// millisecond. The method is synchronized so two callers never read the same counter
		// value.
		m_nTempSeq = (m_nTempSeq + 1) % 10000;
		return "tmp" + System.currentTimeMillis() + "_" + m_nTempSeq + ".tmp";
	}

	/**
	 * 类路径中资源文件的完整路径，如 "TRSWCMApp.ini" =&gt; ".../WEB-INF/classes/TRSWCMApp.ini"；找不到时为 null
	 */
	public static String mapResouceFullPath(String _sResourceName) {
		if (_sResourceName == null) {
			return null;
		}
		String sName = _sResourceName.replace('\\', '/');
		// ClassLoader.getResource names must not start with a slash.
		while (sName.startsWith("/")) {
			sName = sName.substring(1);
		}
		// The context loader is tried first because it can see application resources that this
		// class's loader cannot.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader == null ? null : loader.getResource(sName);
		if (url == null) {
			url = CMyFile.class.getClassLoader().getResource(sName);
		}
		// Resources inside a jar have no file path, so anything other than a file: URL gives null.
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			// toURI decodes escapes such as %20. The getPath fallback keeps them as they are.
			return new File(url.toURI()).getAbsolutePath();
		} catch (URISyntaxException ex) {
			return new File(url.getPath()).getAbsolutePath();
		}
	}

	// ================= 读写 =================

	public static String readFile(String _sFileName) throws CMyException {
		return readFile(_sFileName, CMyString.ENCODING_DEFAULT);
	}

	/**
	 * 按指定编码读出文件的全部文字（去掉 UTF-8 的 BOM）
	 */
	public static String readFile(String _sFileName, String _sEncoding) throws CMyException {
		byte[] bytes = readBytesFromFile(_sFileName);
		String sEncoding = CMyString.isEmpty(_sEncoding) ? CMyString.ENCODING_DEFAULT : _sEncoding;
		int nOffset = 0;
		// The BOM is dropped only for UTF encodings. Under any other encoding those three bytes
		// are ordinary text.
		if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb
				&& (bytes[2] & 0xff) == 0xbf && sEncoding.toUpperCase().startsWith("UTF")) {
			nOffset = 3;
		}
		try {
			return new String(bytes, nOffset, bytes.length - nOffset, sEncoding);
		} catch (UnsupportedEncodingException ex) {
			throw new CMyException(ERR_FILEOP_READ, message("CMyFile.label1", "读文件失败：") + _sFileName, ex);
		}
	}

	public static byte[] readBytesFromFile(String _sFileName) throws CMyException {
		// A directory passes this check, but opening it fails and is reported as error 24.
		if (!fileExists(_sFileName)) {
			throw new CMyException(ERR_FILE_NOTFOUND, message("CMyFile.label2", "文件不存在：") + _sFileName);
		}
		InputStream in = null;
		try {
			in = new FileInputStream(_sFileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toByteArray();
		} catch (IOException ex) {
			throw new CMyException(ERR_FILEOP_READ, message("CMyFile.label1", "读文件失败：") + _sFileName, ex);
		} finally {
			close(in);
		}
	}

	public static boolean writeFile(String _sFileName, String _sContent) throws CMyException {
		return writeFile(_sFileName, _sContent, CMyString.FILE_WRITING_ENCODING);
	}

	/**
	 * 以指定编码把文字写入文件（覆盖原有内容），需要时建立所在目录
	 */
	public static boolean writeFile(String _sFileName, String _sContent, String _sEncoding) throws CMyException {
		// Both an unsupported encoding and a failed write surface as error 25. The method either
		// returns true or throws.
		String sEncoding = CMyString.isEmpty(_sEncoding) ? CMyString.FILE_WRITING_ENCODING : _sEncoding;
		OutputStream out = null;
		try {
			byte[] bytes = (_sContent == null ? "" : _sContent).getBytes(sEncoding);
			File file = new File(_sFileName);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				// The result of mkdirs is not checked. If it fails, opening the stream below
				// throws instead.
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(bytes);
			out.flush();
			return true;
		} catch (IOException ex) {
			throw new CMyException(ERR_FILEOP_WRITE, message("CMyFile.label3", "写文件失败：") + _sFileName, ex);
		} finally {
			close(out);
		}
	}

	// ================= 复制、移动、删除 =================

	public static boolean copyFile(String _sSrcFile, String _sDstFile) throws CMyException {
		return copyFile(_sSrcFile, _sDstFile, true, true);
	}

	public static boolean copyFile(String _sSrcFile, String _sDstFile, boolean _bOverWrite) throws CMyException {
		return copyFile(_sSrcFile, _sDstFile, _bOverWrite, true);
	}

	/**
	 * 复制文件。目标为已有目录时复制到该目录下、文件名不变
	 * @param _bOverWrite 目标已存在时是否覆盖；不覆盖时不复制并返回 false
	 * @param _bCreatePath 目标所在目录不存在时是否建立
	 * @return 是否复制了文件
	 */
	public static boolean copyFile(String _sSrcFile, String _sDstFile, boolean _bOverWrite, boolean _bCreatePath)
			throws CMyException {
		if (!fileExists(_sSrcFile) || new File(_sSrcFile).isDirectory()) {
			throw new CMyException(ERR_FILE_NOTFOUND, message("CMyFile.label2", "文件不存在：") + _sSrcFile);
		}
		File dst = new File(_sDstFile);
		if (dst.isDirectory()) {
			dst = new File(dst, new File(_sSrcFile).getName());
		}
		// This must come before opening the streams: FileOutputStream truncates its target, which
		// here would be the source file itself.
		if (dst.getAbsoluteFile().equals(new File(_sSrcFile).getAbsoluteFile())) {
			return true;
		}
		// An existing target is left alone, and false tells the caller nothing was copied.
		if (dst.exists() && !_bOverWrite) {
			return false;
		}
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			if (!_bCreatePath || !parent.mkdirs()) {
				throw new CMyException(ERR_FILEOP_COPY, message("CMyFile.label4", "复制文件失败：")
						+ _sSrcFile + " => " + _sDstFile);
			}
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(_sSrcFile);
			out = new FileOutputStream(dst);
			copyStream(in, out);
			out.flush();
		} catch (IOException ex) {
			throw new CMyException(ERR_FILEOP_COPY, message("CMyFile.label4", "复制文件失败：") + _sSrcFile
					+ " => " + _sDstFile, ex);
		} finally {
			close(in);
			close(out);
		}
		// This runs after the streams are closed so that the write does not overwrite the copied
		// time. Its result is ignored.
		dst.setLastModified(new File(_sSrcFile).lastModified());
		return true;
	}

	/**
	 * 复制整个目录（含子目录）到目标目录下
	 * @param _bOverWrite 目标中已有的文件是否覆盖
	 */
	public static boolean copyFileDir(String _sSrcPath, String _sDstPath, boolean _bOverWrite) throws CMyException {
		File src = new File(_sSrcPath);
		if (!src.isDirectory()) {
			throw new CMyException(ERR_FILE_NOTFOUND, message("CMyFile.label2", "文件不存在：") + _sSrcPath);
		}
		File dst = new File(_sDstPath);
		// The target directory is created even when the source directory is empty.
		if (!dst.exists() && !dst.mkdirs()) {
			throw new CMyException(ERR_FILEOP_COPY, message("CMyFile.label4", "复制文件失败：") + _sSrcPath
					+ " => " + _sDstPath);
		}
		File[] files = src.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(dst, files[i].getName());
			if (files[i].isDirectory()) {
				copyFileDir(files[i].getPath(), target.getPath(), _bOverWrite);
			} else {
				// With _bOverWrite false, files that already exist are skipped without error.
				copyFile(files[i].getPath(), target.getPath(), _bOverWrite, true);
			}
		}
		return true;
	}

	/**
	 * 移动文件（先改名，不能改名时复制后删除原文件），目标已存在时覆盖
	 */
	public static boolean moveFile(String _sSrcFile, String _sDstFile) throws CMyException {
		File src = new File(_sSrcFile);
		if (!src.exists()) {
			throw new CMyException(ERR_FILE_NOTFOUND, message("CMyFile.label2", "文件不存在：") + _sSrcFile);
		}
		File dst = new File(_sDstFile);
		// A directory given as the source is renamed to the target path, not moved inside it.
		if (dst.isDirectory() && src.isFile()) {
			dst = new File(dst, src.getName());
		}
		if (dst.getAbsoluteFile().equals(src.getAbsoluteFile())) {
			return true;
		}
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (dst.isFile()) {
			// An existing target file is deleted first so the rename can take its place. The
			// rename's behaviour with an existing target depends on the platform.
			dst.delete();
		}
		if (src.renameTo(dst)) {
			return true;
		}
		// When the rename fails, for example across file systems, the code copies and then
		// deletes. The return value then reflects only the deletion of the source.
		if (src.isDirectory()) {
			copyFileDir(src.getPath(), dst.getPath(), true);
			return deleteDir(src);
		}
		copyFile(src.getPath(), dst.getPath(), true, true);
		return src.delete();
	}

	/**
	 * 删除文件；文件不存在时返回 true
	 */
	public static boolean deleteFile(String _sFileName) {
		if (_sFileName == null) {
			return false;
		}
		File file = new File(_sFileName);
		// A missing file counts as deleted. False means it exists and could not be removed.
		return !file.exists() || file.delete();
	}

	/**
	 * 删除目录及其中的一切；目录不存在时返回 true
	 */
	public static boolean deleteDir(String _sPath) {
		return _sPath != null && deleteDir(new File(_sPath));
	}

	public static boolean deleteDir(File _dir) {
		if (_dir == null) {
			return false;
		}
		if (!_dir.exists()) {
			return true;
		}
		File[] files = _dir.listFiles();
		// Children are removed first because a directory can only be deleted when it is empty.
		// Failures are logged, and the result comes only from the final delete.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDir(files[i]);
			} else if (!files[i].delete()) {
				logger.warn("can not delete file: " + files[i]);
			}
		}
		return _dir.delete();
	}

	/**
	 * 建立目录
	 * @param _bCreateParent 是否同时建立不存在的上级目录
	 */
	public static boolean makeDir(String _sPath, boolean _bCreateParent) {
		File dir = new File(_sPath);
		if (dir.isDirectory()) {
			return true;
		}
		boolean bOk = _bCreateParent ? dir.mkdirs() : dir.mkdir();
		// mkdir returns false if another thread created the directory first, so the directory is
		// checked again before reporting failure.
		if (!bOk && !dir.isDirectory()) {
			logger.warn("can not make directory: " + _sPath);
			return false;
		}
		return true;
	}

	// ================= 遍历 =================

	/**
	 * 目录中指定扩展名的文件（扩展名可带点，不分大小写），目录不存在时为空数组
	 */
	public static FileStore[] listFiles(String _sPath, String _sFileExt) {
		FileStore[] files = new FileService(_sPath).listFiles();
		if (files == null) {
			return new FileStore[0];
		}
		// An empty extension selects every file. A leading dot is dropped, so ".JPG" and "jpg"
		// both match "a.jpg".
		String sExt = _sFileExt == null ? "" : _sFileExt;
		if (sExt.startsWith(".")) {
			sExt = sExt.substring(1);
		}
		List result = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && (sExt.length() == 0 || sExt.equalsIgnoreCase(extractFileExt(files[i].getName())))) {
				result.add(files[i]);
			}
		}
		return (FileStore[]) result.toArray(new FileStore[result.size()]);
	}

	/**
	 * 目录中的子目录，目录不存在时为空数组
	 */
	public static FileStore[] listSubDirectories(String _sPath) {
		FileStore[] files = new FileService(_sPath).listFiles();
		if (files == null) {
			return new FileStore[0];
		}
		List result = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				result.add(files[i]);
			}
		}
		return (FileStore[]) result.toArray(new FileStore[result.size()]);
	}

	/**
	 * 是否为可读的图片文件，且宽、高不小于给定值（给 0 时不限）
	 */
	public static boolean validImageFile(String _sFileName, int _nMinWidth, int _nMinHeight) {
		try {
			BufferedImage image = ImageIO.read(new File(_sFileName));
			// ImageIO.read returns null for a format it cannot read. Because sizes are never
			// negative, a minimum of 0 never rejects an image.
			return image != null && image.getWidth() >= _nMinWidth && image.getHeight() >= _nMinHeight;
		} catch (IOException ex) {
			return false;
		}
	}

	// ================= 内部 =================

	private static void copyStream(InputStream _in, OutputStream _out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int nRead;
		// read returns -1 at the end of the stream. With a non-empty buffer it never returns 0, so
		// this loop ends exactly at EOF.
		while ((nRead = _in.read(buffer)) > 0) {
			_out.write(buffer, 0, nRead);
		}
	}

	private static void close(java.io.Closeable _closeable) {
		if (_closeable != null) {
			try {
				// Close failures are only logged, so a close inside finally never hides the
				// exception that was already thrown.
				_closeable.close();
			} catch (IOException ex) {
				logger.warn("close failed", ex);
			}
		}
	}

	private static String message(String _sKey, String _sDefault) {
		return I18NMessage.get(CMyFile.class, _sKey, _sDefault);
	}
}
