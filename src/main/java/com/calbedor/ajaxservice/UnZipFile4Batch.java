/*
 * Extracts a zip archive into a target directory, writing each file under a pinyin-converted path
 * and recording a map from the original full path to the written one. setFilters must be called
 * before doUnZipAnd for its extension filter to apply. Entries that would land outside the target
 * directory, before or after conversion, are skipped. The archive file is deleted when extraction
 * ends, whether it succeeded or not. The two getters expose the map from the last run as is or
 * sorted by descending key.
 */
package com.calbedor.ajaxservice;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.PinyinHelper;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

class UnZipFile4Batch extends CMyUnZipFile
{
	/**
	 * Maps each original full path to its converted path; null until doUnZipAnd runs and rebuilt
	 * on each run.
	 */
	private Hashtable			m_hAllFileNameIndex		= null;

	private List				m_filters				= null;

	/**
	 * Becomes true only after setFilters receives a non-empty array; until then every file is
	 * extracted.
	 */
	private boolean				m_zFiltered				= false;

	public UnZipFile4Batch(String sZipPath, String sUnZipPath)
	{
		super(sZipPath, sUnZipPath);
	}

	/**
	 * 测试文件的后缀名是否在过滤器中
	 * 
	 * @param path
	 * @return true : 后缀名在过滤器中 false : 不在过滤器中
	 */
	private boolean include(String path)
	{
		String ext = CMyFile.extractFileExt(path);
		// Filters are stored lower-cased and the extension is lower-cased here, so a filter given
		// as JPG and an extension Jpg both compare as jpg.
		return m_filters.indexOf(ext.toLowerCase()) != -1;
	}

	/**
	 * 设置文件过滤器
	 * 
	 * @param filters
	 *            文件后缀名过滤
	 */
	public void setFilters(String[] filters)
	{
		// A null or empty array leaves any earlier filter in force.
		if (filters == null || filters.length == 0)
			return;
		m_filters = new ArrayList(filters.length);
		for (int i = 0, size = filters.length; i < size; i++)
		{
			m_filters.add(filters[i].toLowerCase());
		}
		m_zFiltered = true;
	}

	/** 为了实现文件名拼音化而重写该方法 */
	public void doUnZipAnd() throws CMyException
	{
		String sZipFile = getZipFile();
		if (!CMyFile.fileExists(sZipFile))
			throw new CMyException(55, I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label18", "没有找到指定的压缩文件[") + sZipFile + "]");

		String sUnZipPath = getUnZipPath();
		if (!CMyFile.fileExists(sUnZipPath))
			CMyFile.makeDir(sUnZipPath, true);
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ZipInputStream zis = null;
		try
		{
			// 文件分隔符：jaz要求统一采用 / 来传递文件路径
			boolean blnIsSeperator = '/' != File.pathSeparatorChar;
			byte[] buf = new byte[1024];
			ZipEntry zipEntry;
			int nNumRead;
			FileOutputStream fos = null;
			String sFileName = null;
			String sFullFileName = null;
			String sFullFileNameCN = null;
			String sFilePath = null;

			String sCharset = getFileNameEncoding();
			// Entry names are decoded with GBK when no encoding is configured.
			if (CMyString.isEmpty(sCharset))
				sCharset = "GBK";

			m_hAllFileNameIndex = new Hashtable(10, 1);
			fis = new FileInputStream(sZipFile);
			bis = new BufferedInputStream(fis);
			zis = new ZipInputStream(bis);

			zipEntry = zis.getNextEntry(sCharset);
			while (zipEntry != null)
			{
				// 忽略目录项，只解压文件
				if (!zipEntry.isDirectory())
				{
					sFileName = zipEntry.getName();
					// 文件分隔符进行转换
					if (blnIsSeperator)
						sFileName = sFileName.replace('/', File.separatorChar);
					// The target path is joined without a separator, so it is expected to end with
					// one.
					sFullFileName = sUnZipPath + sFileName;

					// Entries are advanced before each continue because the normal advance is at
					// the loop's end; skipping it would reread the same entry.
					if (m_zFiltered && !include(sFullFileName))
					{
						zipEntry = zis.getNextEntry(sCharset);
						continue;
					}

					// 完成重命名
					sFullFileNameCN = PinyinHelper.convert(sFullFileName);

					// 只允许解压到目标目录之内
					if (!isInsideDir(sUnZipPath, sFullFileName) || !isInsideDir(PinyinHelper.convert(sUnZipPath), sFullFileNameCN))
					{
						// An entry that resolves outside the target, such as one containing ../,
						// is skipped without error.
						zipEntry = zis.getNextEntry(sCharset);
						continue;
					}

					// 获得文件夹路径名字
					sFilePath = CMyFile.extractFilePath(sFullFileNameCN);
					if (!CMyFile.pathExists(sFilePath))
						CMyFile.makeDir(sFilePath, true);

					try
					{
						// The file is written under the converted name, while the index key stays
						// the unconverted path.
						fos = new FileOutputStream(sFullFileNameCN);
						while ((nNumRead = zis.read(buf, 0, buf.length)) != -1)
						{
							fos.write(buf, 0, nNumRead);
						}
					}
					finally
					{
						if (fos != null)
						{
							try
							{
								fos.flush();
							}
							catch (Exception x)
							{}
							try
							{
								fos.close();
							}
							catch (Exception x)
							{}
						}
					}
					// An entry is recorded only after its data was written and its stream closed.
					m_hAllFileNameIndex.put(sFullFileName, sFullFileNameCN);
				}
				zipEntry = zis.getNextEntry(sCharset);
			}
		}
		catch (Exception x)
		{
			// Any failure, including an I/O error midway, surfaces as code 200 naming the archive
			// and target; files already written remain on disk.
			throw new CMyException(200, I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label19", "解压文件【") + getZipFile() + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label20", "】到目录【") + getUnZipPath() + I18NMessage.get(PhotoServiceProvider.class, "PhotoServiceProvider.label21", "】失败！"), x);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception x)
				{}
			}
			if (bis != null)
			{
				try
				{
					bis.close();
				}
				catch (Exception x)
				{}
			}
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (Exception x)
				{}
			}
			try
			{
				// Runs in finally, so the archive is removed on success and on failure alike, and
				// deletion errors are ignored.
				CMyFile.deleteFile(getZipFile());
			}
			catch (Exception x)
			{}
		}
	}

	private static boolean isInsideDir(String sBaseDir, String sPath) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links; the added trailing separator keeps a
		// sibling like /base2 from passing as inside /base.
		String sBase = new File(sBaseDir).getCanonicalPath();
		String sTarget = new File(sPath).getCanonicalPath();
		if (!sBase.endsWith(File.separator))
			sBase = sBase + File.separator;
		return sTarget.startsWith(sBase);
	}

	public Hashtable getAllFileNameIndex()
	{
		return m_hAllFileNameIndex;
	}

	/**
	 * 对文件进行排序
	 */
	public SortedMap getSortedFileNameIndex()
	{
		// The copy is built on each call and sorted by reversed string comparison, so keys come
		// out in descending order, e.g. "b.jpg" before "a.jpg". An empty or missing index gives an
		// empty map.
		SortedMap map = new TreeMap(new Comparator()
		{

			public int compare(Object o1, Object o2)
			{
				String first = String.valueOf(o1);
				String second = String.valueOf(o2);
				return second.compareTo(first);
			}
		});
		if (m_hAllFileNameIndex != null && !m_hAllFileNameIndex.isEmpty())
		{
			Object key = null;
			for (Iterator keys = m_hAllFileNameIndex.keySet().iterator(); keys.hasNext();)
			{
				key = keys.next();
				map.put(key, m_hAllFileNameIndex.get(key));
			}
		}
		return map;
	}
}
