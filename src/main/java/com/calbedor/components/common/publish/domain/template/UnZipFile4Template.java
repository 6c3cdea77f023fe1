/*
 * Unpacks a template zip archive into a target directory, renames each extracted file through
 * PinyinHelper.convert, and records the old-to-new path mapping for later steps of template
 * import. doUnZipAnd streams every non-directory entry to disk and aborts on any entry whose
 * converted path falls outside the unzip directory. Once the archive has been found, the source
 * zip is deleted when extraction ends, whether it succeeded or failed. getAllFileNameIndex exposes
 * the mapping and returns null until doUnZipAnd has run.
 */
package com.calbedor.components.common.publish.domain.template;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnZipFile;
import com.calbedor.infra.util.PinyinHelper;
import com.calbedor.infra.util.jazzlib.ZipEntry;
import com.calbedor.infra.util.jazzlib.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * 在模板解压时指定的文件名英文编码
 * <p>
 */
class UnZipFile4Template extends CMyUnZipFile
{
    /**
     * 为后续转换模板信息提供的文件名索引。
    <br>key=原始文件名（没有转换pinyin之前的）；
    <br>value=经过转换的文件名，即存储在磁盘上的文件名。
     */
    private Hashtable m_hAllFileNameIndex = null;

    /**
     * 构造方法
     * @param sZipFile   String  指定要解压的文件
     * @param sUnZipPath String  指定要将解压的文件放到哪里
     */
    public UnZipFile4Template(String sZipFile, String sUnZipPath)
    {
        super(sZipFile, sUnZipPath);
    }

    /**
     * 开始解压
     */
    @Override
    public void doUnZipAnd() throws CMyException
    {
        String sZipFile = getZipFile();
        // A missing zip is reported with code 55 before anything else is touched; the zip-deleting
        // finally block below is not reached in that case.
        if (!CMyFile.fileExists(sZipFile))
        {
            throw new CMyException(55,I18NMessage.get(TemplateImporter.class,
                "TemplateImporter.label33","没有找到指定的压缩文件[") + sZipFile + "]");
        }

        String sUnZipPath = getUnZipPath();
        // The unzip directory is created, with its parents, when it does not exist yet.
        if (!CMyFile.fileExists(sUnZipPath))
            CMyFile.makeDir(sUnZipPath, true);

        // 获取目录中的文件名，并将每个文件的中文名称替换为拼音名称，如果需要的话。
        FileInputStream fis = null;
        BufferedInputStream bfis = null;
        ZipInputStream zfis = null;
        try
        {
            // 是不是Win系统

        boolean isWinSys = ('/' != File.pathSeparatorChar);
            byte[] buff = new byte[1024];
            int len = 0;
        FileOutputStream fos = null;
            ZipEntry zipEntry = null;
            String zipEntryName = null;
            String destFileName = null;
            String destFilePath = null;
            String fileNameEncoding=getFileNameEncoding();
        // The index is recreated on each call, so it reflects only the latest extraction.
        m_hAllFileNameIndex = new Hashtable(10, 1);

        fis = new FileInputStream(sZipFile);
            bfis = new BufferedInputStream(fis);
            zfis = new ZipInputStream(bfis);
            // Entries are read in archive order, with names decoded using the encoding from
            // getFileNameEncoding. Directory entries are skipped because each file's parent
            // directories are created on demand below.
            for (zipEntry = zfis.getNextEntry(fileNameEncoding); zipEntry != null;
                  zipEntry = zfis.getNextEntry(fileNameEncoding))
            {
                if (zipEntry.isDirectory())
                {
                    continue;
                }
                zipEntryName = zipEntry.getName();
                // When isWinSys is true, each '/' in the entry name is replaced by
                // File.separatorChar before the name is joined to the unzip path.
                if (isWinSys)
                {
                    zipEntryName = zipEntryName.replace('/',
                            File.separatorChar);
                }
                // The TemplateTypeInfos.xml test uses the name before conversion, so the index key
                // chosen below does not depend on how the name is converted.
                boolean isTypeInfos = zipEntryName.endsWith("TemplateTypeInfos.xml");
                // Plain concatenation with no separator added: unzip path /tmp/u/ and entry
                // a/b.htm give /tmp/u/a/b.htm, which is the index key for ordinary files.
                destFileName = sUnZipPath + zipEntryName;

                // 新的带拼音名称的目标文件名
                zipEntryName = PinyinHelper.convert(destFileName);
                // The check runs on the converted path, the one actually written, so a name
                // containing ../ that would escape the unzip directory aborts the whole
                // extraction.
                if (!isInsideDir(sUnZipPath, zipEntryName))
                {
                    throw new CMyException(200, "Invalid entry in zip file: ["
                        + zipEntry.getName() + "]");
                }

                destFilePath = CMyFile.extractFilePath(zipEntryName);
                if (!CMyFile.pathExists(destFilePath))
                {
                    // 如果文件父目录没有,在建立dest下的自目录,如./dest/xxx
                    CMyFile.makeDir(destFilePath, true);
                }
                try
                {
                    // Each entry is copied in 1024-byte chunks until read returns -1 at the end of
                    // the entry; flush and close errors are ignored so they do not replace a write
                    // error.
                    fos = new FileOutputStream(zipEntryName);
                    while ((len = zfis.read(buff, 0, buff.length))!=-1)
                    {
                        fos.write(buff, 0, len);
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
                        catch (Exception e)
                        {}
                        try
                        {
                            fos.close();
                        }
                        catch (Exception e)
                        {}
                    }
                }

                // Every TemplateTypeInfos.xml entry is stored under that fixed key, so when
                // several exist the last one extracted wins; other files are keyed by their full
                // unconverted path.
                if (isTypeInfos)
                {
                    m_hAllFileNameIndex.put(
"TemplateTypeInfos.xml", zipEntryName);
}
                else
                {
                    m_hAllFileNameIndex.put(destFileName, zipEntryName);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including the outside-directory check, is rethrown as code 200 with the
            // zip and target paths in the message; files already extracted are left in place.
            throw new CMyException(200,I18NMessage.get(TemplateImporter.class,
            	"TemplateImporter.label34","解压文件【") + getZipFile()
                + I18NMessage.get(TemplateImporter.class,
                "TemplateImporter.label35","】到目录【") + getUnZipPath()
                + I18NMessage.get(TemplateImporter.class,
                "TemplateImporter.label36","】失败！"),
                e);
        }
        finally
        {
        if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ee)
                {}
            }
            if (bfis != null)
            {
                try
                {
                    bfis.close();
                }
                catch (Exception ee)
                {}
            }
            if (zfis != null)
            {
                try
                {
                    zfis.close();
                }
                catch (Exception ee)
                {}
            }

            // Runs after the streams are closed, on success and on failure alike; a failed delete
            // is ignored.
            try
            {
                // 删除原始压缩文件。
                CMyFile.deleteFile(getZipFile());
            }
            catch (Exception ex1)
            {}
        }
    }

    @Override
    public Hashtable getAllFileNameIndex()
    {
        return m_hAllFileNameIndex;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The separator is
     * appended to the base so that a sibling sharing a prefix does not pass: base /data/tpl
     * accepts /data/tpl/x.htm but rejects /data/tpl2/x.htm. The base directory itself also fails,
     * since its canonical form lacks the trailing separator.
     */
    private static boolean isInsideDir(String sBaseDir, String sFile)
        throws IOException
    {
        String sBase = new File(sBaseDir).getCanonicalPath();
        String sTarget = new File(sFile).getCanonicalPath();
        if (!sBase.endsWith(File.separator))
        {
            sBase = sBase + File.separator;
        }
        return sTarget.startsWith(sBase);
    }
}
