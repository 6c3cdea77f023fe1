package com.calbedor.infra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipOutputStream;

/**
 * 生成压缩包：setZipFileName 指定压缩包，addToZip 加入文件或目录，done() 写出压缩包。
 * <ul>
 * <li>加入文件时，项名为文件名（或给定的项名）；</li>
 * <li>加入目录时，项为目录中的文件；_bWithDirName 为 true 时项名前加上该目录的名称；
 * setZipWithChildDirPath(true) 时连同各级子目录中的文件一起加入（项名带子目录的相对路径），否则只加入目录下直接的文件；</li>
 * <li>不存在的文件、空路径被跳过，同名的项只保留先加入的。</li>
 * <li>文件的内容在加入时读取（调用者可以随后删除该文件，如导出模板时的临时文件）。</li>
 * </ul>
 */
public class CMyZip {

	private static final Logger logger = Logger.getLogger(CMyZip.class);

	private String m_sZipFileName;

	private String m_sEncoding = CMyString.ENCODING_DEFAULT;

	/**
	 * This is read only by done, so it covers the subfolder items of every folder added earlier,
	 * whatever the setting was when they were added.
	 */
	private boolean m_bZipWithChildDirPath = false;

	/** 待加入的项：{源路径, 项名(可为 null), 是否带目录名, 加入时读取的文件内容(目录为 null)} */
	private final List m_arItems = new ArrayList();

	public CMyZip() {
	}

	/**
	 * 指定要生成的压缩包，并建立其所在的目录
	 */
	public void setZipFileName(String _sZipFileName) throws CMyException {
		if (CMyString.isEmpty(_sZipFileName)) {
			throw new CMyException(10, I18NMessage.get(CMyZip.class, "CMyZip.label1", "没有指定压缩文件名"));
		}
		// The absolute form gives a plain name like "a.zip" the working folder as its parent
		// instead of null. The folder is created now, before any item is added.
		File parent = new File(_sZipFileName).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new CMyException(CMyFile.ERR_FILEOP_FAIL,
					I18NMessage.get(CMyZip.class, "CMyZip.label2", "无法建立压缩文件所在的目录：") + parent);
		}
		m_sZipFileName = _sZipFileName;
	}

	/**
	 * 项名的字符编码，缺省 UTF-8
	 */
	public void setEncoding(String _sEncoding) {
		if (!CMyString.isEmpty(_sEncoding)) {
			m_sEncoding = _sEncoding.trim();
		}
	}

	public void setZipWithChildDirPath(boolean _bZipWithChildDirPath) {
		m_bZipWithChildDirPath = _bZipWithChildDirPath;
	}

	public void addToZip(String _sPath) {
		addToZip(_sPath, false);
	}

	public void addToZip(String _sPath, boolean _bWithDirName) {
		if (!CMyString.isEmpty(_sPath)) {
			File dir = new File(_sPath);
			if (dir.isDirectory()) {
				// a folder is read when it is added as well (exporters delete their temporary folders before done)
				addDirItems(dir, _bWithDirName ? dir.getName() + "/" : "", false);
				return;
			}
			// Items added here carry four fields. The fifth, marking files from subfolders, is set
			// only for folder contents, which is why done checks the array length.
			m_arItems.add(new Object[] { _sPath, null, Boolean.valueOf(_bWithDirName), readFile(_sPath) });
		}
	}

	/**
	 * The files of a folder as items under the prefix (those of its subfolders marked: done takes them as
	 * setZipWithChildDirPath says then); an empty folder with a name stays as a folder entry.
	 */
	private void addDirItems(File _dir, String _sPrefix, boolean _bChild) {
		File[] files = _dir.listFiles();
		// Only an empty subfolder, or an empty added folder with _bWithDirName, gets an item. Its
		// name ends in "/" and its content is empty, so done writes a folder entry.
		if ((files == null || files.length == 0) && _sPrefix.length() > 0) {
			m_arItems.add(new Object[] { _dir.getPath(), _sPrefix, Boolean.FALSE, new byte[0], Boolean.valueOf(_bChild) });
		}
		for (int i = 0; files != null && i < files.length; i++) {
			if (!files[i].isDirectory()) {
				m_arItems.add(new Object[] { files[i].getPath(), _sPrefix + files[i].getName(), Boolean.FALSE,
						readFile(files[i].getPath()), Boolean.valueOf(_bChild) });
			} else {
				addDirItems(files[i], _sPrefix + files[i].getName() + "/", true);
			}
		}
	}

	/**
	 * 以指定的项名加入一个文件
	 */
	public void addToZip(String _sFile, String _sEntryName) {
		if (!CMyString.isEmpty(_sFile)) {
			m_arItems.add(new Object[] { _sFile, _sEntryName, Boolean.FALSE, readFile(_sFile) });
		}
	}

	/** 文件的内容；目录、不存在或读不出的文件为 null */
	private static byte[] readFile(String _sPath) {
		File file = new File(_sPath);
		try {
			// The whole file stays in memory until done. A failed read yields null, and done then
			// reads the file again.
			return file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : null;
		} catch (IOException ex) {
			logger.warn("read failed: " + file, ex);
			return null;
		}
	}

	/**
	 * 写出压缩包
	 */
	public void done() throws CMyException {
		// The output file is opened, and any existing one overwritten, before the items are looked
		// at. With no items an empty archive is written.
		if (m_sZipFileName == null) {
			throw new CMyException(10, I18NMessage.get(CMyZip.class, "CMyZip.label1", "没有指定压缩文件名"));
		}
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(m_sZipFileName));
			zos.setEncoding(m_sEncoding);
			Set names = new HashSet();
			for (int i = 0; i < m_arItems.size(); i++) {
				Object[] item = (Object[]) m_arItems.get(i);
				if (item.length > 4 && ((Boolean) item[4]).booleanValue() && !m_bZipWithChildDirPath)
					continue;
				File source = new File((String) item[0]);
				// Content read at add time wins, so a file deleted after being added is still
				// written.
				if (!source.exists() && item[3] == null) {
					logger.warn("skip missing file: " + source);
					continue;
				}
				// Only a folder given to addToZip with an entry name gets here. Its files are read
				// now, and the entry name is not used.
				if (item[3] == null && source.isDirectory()) {
					String sPrefix = ((Boolean) item[2]).booleanValue() ? source.getName() + "/" : "";
					addDirectory(zos, names, source, sPrefix);
				} else {
					// With _bWithDirName a file is named after its parent folder, e.g.
					// "/tmp/exp/a.xml" becomes "exp/a.xml".
					String sName = item[1] != null ? (String) item[1]
							: (((Boolean) item[2]).booleanValue() && source.getParentFile() != null
									? source.getParentFile().getName() + "/" : "") + source.getName();
					addFile(zos, names, source, sName, (byte[]) item[3]);
				}
			}
			// finish writes the end of the archive. close in finally then releases the file even
			// after a failed item, and a failure to close is only logged.
			zos.finish();
		} catch (IOException ex) {
			throw new CMyException(CMyFile.ERR_FILEOP_WRITE,
					I18NMessage.get(CMyZip.class, "CMyZip.label3", "生成压缩文件失败：") + m_sZipFileName, ex);
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ex) {
					logger.warn("close zip failed", ex);
				}
			}
		}
	}

	private void addDirectory(ZipOutputStream _zos, Set _names, File _dir, String _sPrefix) throws IOException {
		File[] files = _dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (m_bZipWithChildDirPath) {
					addDirectory(_zos, _names, files[i], _sPrefix + files[i].getName() + "/");
				}
			} else {
				addFile(_zos, _names, files[i], _sPrefix + files[i].getName(), null);
			}
		}
	}

	private void addFile(ZipOutputStream _zos, Set _names, File _file, String _sName, byte[] _content) throws IOException {
		// Names are compared after backslashes become slashes, so "a\b.txt" and "a/b.txt" count as
		// duplicates and the later one is dropped.
		String sName = _sName.replace('\\', '/');
		if (!_names.add(sName)) {
			logger.warn("skip duplicate zip entry: " + sName);
			return;
		}
		ZipEntry entry = new ZipEntry(sName);
		// For a file that no longer exists, lastModified gives 0.
		entry.setTime(_file.lastModified());
		_zos.putNextEntry(entry);
		if (_content != null) {
			_zos.write(_content, 0, _content.length);
			_zos.closeEntry();
			return;
		}
		// Reached for folder files from addDirectory and for files that could not be read when
		// they were added.
		InputStream in = new FileInputStream(_file);
		try {
			byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = in.read(buffer)) > 0) {
				_zos.write(buffer, 0, nRead);
			}
		} finally {
			in.close();
		}
		_zos.closeEntry();
	}
}
