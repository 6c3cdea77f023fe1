package com.calbedor.infra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipFile;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.jazzlib.ZipEntry;

/**
 * 读取与解开压缩包：setZipFile 指定压缩包，getItems/getItem 取其中的项，unzip 解到指定目录。
 * 项名按 setEncoding 给出的编码解出（项带 UTF-8 标志时按 UTF-8），缺省 UTF-8。
 */
public class CMyUnzip {

	private String m_sZipFile;

	private String m_sEncoding = CMyString.ENCODING_DEFAULT;

	public CMyUnzip() {
	}

	public void setZipFile(String _sZipFile) {
		m_sZipFile = _sZipFile;
	}

	public void setEncoding(String _sEncoding) {
		if (!CMyString.isEmpty(_sEncoding)) {
			m_sEncoding = _sEncoding.trim();
		}
	}

	/**
	 * Each public call opens and closes its own ZipFile, so setZipFile and setEncoding take effect
	 * on the next call.
	 */
	private ZipFile open() throws CMyException {
		if (!CMyFile.fileExists(m_sZipFile)) {
			throw new CMyException(CMyFile.ERR_FILE_NOTFOUND,
					I18NMessage.get(CMyUnzip.class, "CMyUnzip.label1", "压缩文件不存在：") + m_sZipFile);
		}
		try {
			// An unknown encoding name makes Charset.forName throw an unchecked exception, not
			// CMyException.
			return new ZipFile(new File(m_sZipFile), Charset.forName(m_sEncoding));
		} catch (IOException ex) {
			throw new CMyException(CMyFile.ERR_FILEOP_READ,
					I18NMessage.get(CMyUnzip.class, "CMyUnzip.label2", "读取压缩文件失败：") + m_sZipFile, ex);
		}
	}

	/**
	 * 压缩包中的所有项（{@link ZipEntry}）
	 */
	public Enumeration<ZipEntry> getItems() throws CMyException {
		ZipFile zip = open();
		try {
			Vector<ZipEntry> items = new Vector<ZipEntry>();
			// Entries are copied out before the archive is closed in finally, so the returned
			// enumeration stays usable.
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				items.add(toEntry((java.util.zip.ZipEntry) e.nextElement()));
			}
			return items.elements();
		} finally {
			close(zip);
		}
	}

	/**
	 * 指定名称的项，没有时为 null
	 */
	public ZipEntry getItem(String _sName) throws CMyException {
		ZipFile zip = open();
		try {
			java.util.zip.ZipEntry entry = zip.getEntry(_sName);
			return entry == null ? null : toEntry(entry);
		} finally {
			close(zip);
		}
	}

	/**
	 * 把压缩包解到指定目录（保持各项的相对路径）
	 * @param _bOverWrite 目录中已有同名文件时是否覆盖
	 */
	public void unzip(String _sDestPath, boolean _bOverWrite) throws CMyException {
		File destDir = new File(_sDestPath);
		ZipFile zip = open();
		try {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				java.util.zip.ZipEntry entry = (java.util.zip.ZipEntry) e.nextElement();
				File target = new File(destDir, entry.getName());
				// Both paths are made absolute and normalized, so an entry such as "../x" that
				// resolves outside destDir is refused. The first such entry stops the whole run,
				// and files already written stay in place.
				if (!target.getAbsoluteFile().toPath().normalize().startsWith(destDir.getAbsoluteFile().toPath().normalize())) {
					throw new IOException("压缩包中的项超出目标目录：" + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An existing file is kept as it is, including its modification time.
				if (target.exists() && !_bOverWrite) {
					continue;
				}
				// The parent is at least destDir. A failed mkdirs shows up as an IOException from
				// FileOutputStream.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int nRead;
					while ((nRead = in.read(buffer)) > 0) {
						out.write(buffer, 0, nRead);
					}
				} finally {
					in.close();
					out.close();
				}
				// getTime is -1 when the entry has no time, and then the file keeps the time it
				// was written.
				if (entry.getTime() > 0) {
					target.setLastModified(entry.getTime());
				}
			}
		} catch (IOException ex) {
			throw new CMyException(CMyFile.ERR_FILEOP_WRITE, I18NMessage.get(CMyUnzip.class, "CMyUnzip.label4",
					"解压文件失败：") + m_sZipFile + " => " + _sDestPath, ex);
		} finally {
			close(zip);
		}
	}

	/**
	 * 把压缩包解到指定目录
	 */
	public static void unzip(String _sZipFile, String _sDestPath, boolean _bOverWrite) throws CMyException {
		CMyUnzip unzip = new CMyUnzip();
		unzip.setZipFile(_sZipFile);
		unzip.unzip(_sDestPath, _bOverWrite);
	}

	private static ZipEntry toEntry(java.util.zip.ZipEntry _entry) {
		ZipEntry entry = new ZipEntry(_entry.getName());
		entry.setTime(_entry.getTime());
		// A size of -1 means unknown, and the copy's size is then left unset.
		if (_entry.getSize() >= 0) {
			entry.setSize(_entry.getSize());
		}
		return entry;
	}

	private static void close(ZipFile _zip) {
		try {
			_zip.close();
		} catch (IOException ex) {
			// 只读的压缩包，关闭失败不影响结果
		}
	}
}
