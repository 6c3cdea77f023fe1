/*
 * Extracts a template ZIP archive into a target directory, writing each file entry under a
 * converted name and recording where it went. doUnZipAnd must run before getAllFileNameIndex,
 * which returns null until then. The index maps each entry's destination path to the path actually
 * written. Any entry ending in TemplateTypeInfos.xml is stored under that fixed key instead, so a
 * later such entry replaces an earlier one. An entry whose path resolves outside the target
 * directory aborts the run, and the archive file is deleted in finally whether or not extraction
 * succeeded.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.PinyinHelper;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipInputStream;
import com.calbedor.infra.util.store.FileService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

class UnZipFile4Template extends CMyUnZipFile
{

	public UnZipFile4Template(String _sZipFile, String _sUnZipPath)
	{
		super(_sZipFile, _sUnZipPath);
	}

	public void doUnZipAnd() throws CMyException
	{
		String fn = getZipFile();
		if(!CMyFile.fileExists(fn))
			throw new CMyException(55, I18NMessage.get(com.calbedor.components.common.publish.domain.template.TemplateImporter.class, "TemplateImporter.label33", "\u6CA1\u6709\u627E\u5230\u6307\u5B9A\u7684\u538B\u7F29\u6587\u4EF6[") + fn + "]");
		String destDir = getUnZipPath();
		if(!CMyFile.fileExists(destDir))
			CMyFile.makeDir(destDir, true);
		InputStream fis = null;
		BufferedInputStream bis = null;
		ZipInputStream zis = null;
		try
		{
			boolean zFileSeperatorSalsh = '/' != File.pathSeparatorChar;
			byte buff[] = new byte[1024];
			int chunk = 0;
			OutputStream fos = null;
			String sWritedFn = null;
			String sFnEncoding = getFileNameEncoding();
			// The index is created anew on each call, so running a second extraction discards the
			// earlier mapping.
			m_hAllFileNameIndex = new Hashtable(10, 1.0F);
			fis = new FileService(fn).getInputStream();
			bis = new BufferedInputStream(fis);
			zis = new ZipInputStream(bis);
			ZipEntry entry;
			// Directory entries are skipped. Their folders are created from each file's path
			// below.
			for(entry = zis.getNextEntry(sFnEncoding); entry != null; entry = zis.getNextEntry(sFnEncoding))
				if(!entry.isDirectory())
				{
					fn = entry.getName();
					if(zFileSeperatorSalsh)
						fn = fn.replace('/', File.separatorChar);
					boolean zTypeInfo = fn.endsWith("TemplateTypeInfos.xml");
					// destDir is joined by plain concatenation, so it needs a trailing separator.
					// For example, "/t/" plus "a/b.htm" gives "/t/a/b.htm".
					fn = destDir + fn;
					// Canonical paths resolve "..", so an entry such as "../x" fails here before
					// any file is written.
					if(!isInsideDir(destDir, fn))
						throw new CMyException(200, "Invalid zip entry path: " + entry.getName());
					sWritedFn = PinyinHelper.convert(fn);
					String sPath = CMyFile.extractFilePath(sWritedFn);
					if(!CMyFile.pathExists(sPath))
						CMyFile.makeDir(sPath, true);
					try
					{
						fos = (new FileService(sWritedFn)).getOutputStream();
						// read returns -1 at the end of the current entry, so each output file
						// receives only that entry's bytes.
						while((chunk = zis.read(buff, 0, buff.length)) != -1) 
							fos.write(buff, 0, chunk);
					}
					finally
					{
						if(fos != null)
						{
							try
							{
								fos.flush();
							}
							catch(Exception e) { }
							try
							{
								fos.close();
							}
							catch(Exception e) { }
						}
					}
					if(zTypeInfo)
						m_hAllFileNameIndex.put("TemplateTypeInfos.xml", sWritedFn);
					else
						m_hAllFileNameIndex.put(fn, sWritedFn);
				}

		}
		catch(Exception ex)
		{
			throw new CMyException(200, I18NMessage.get(com.calbedor.components.common.publish.domain.template.TemplateImporter.class, "TemplateImporter.label34", "\u89E3\u538B\u6587\u4EF6\u3010") + getZipFile() + I18NMessage.get(com.calbedor.components.common.publish.domain.template.TemplateImporter.class, "TemplateImporter.label35", "\u3011\u5230\u76EE\u5F55\u3010") + getUnZipPath() + I18NMessage.get(com.calbedor.components.common.publish.domain.template.TemplateImporter.class, "TemplateImporter.label36", "\u3011\u5931\u8D25\uFF01"), ex);
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception e) { }
			}
			if(bis != null)
			{
				try
				{
					bis.close();
				}
				catch(Exception e) { }
			}
			if(zis != null)
			{
				try
				{
					zis.close();
				}
				catch(Exception e) { }
			}
			try
			{
				// The archive is deleted even when extraction failed. Errors during deletion are
				// ignored.
				CMyFile.deleteFile(getZipFile());
			}
			catch(Exception e) { }
		}
	}

	public Hashtable getAllFileNameIndex()
	{
		return m_hAllFileNameIndex;
	}

	private static boolean isInsideDir(String _sBaseDir, String _sFile) throws IOException
	{
		String sBase = new File(_sBaseDir).getCanonicalPath();
		String sFile = new File(_sFile).getCanonicalPath();
		// The trailing separator keeps a sibling directory such as "/t2" from matching the base
		// "/t".
		if(!sBase.endsWith(File.separator))
			sBase = sBase + File.separator;
		return sFile.startsWith(sBase);
	}

	private Hashtable m_hAllFileNameIndex;
}
