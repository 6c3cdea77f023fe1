/*
 * Copies the files of an application folder that differ from a stored MD5 record into a new
 * folder, keeping their relative layout. collect asks MediaFilesMD5Digest.getDifference for the
 * changed files. It then copies each modified file, and each added file only when
 * setCollectAddedFiles(true) was called, into a folder under the collect folder whose name holds
 * the current time. The setters must run before collect, which fills in the defaults and sets
 * m_fCollectDir and m_nAppDirLength for copyFile to use.
 */
package com.calbedor.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Set;

/**
 * 收集修改的文件到指定目录，生成新的部署目录
 */
public class ModifiedFilesCollector {

    private static final int BUFFER_LENGTH = 4096;

    private final byte[] BUFFER = new byte[BUFFER_LENGTH];

    // 应用根目录
    private String m_sAppDir;

    /**
     * collect sets this to the length of the absolute app path, and copyFile cuts that many
     * characters from each record's name to get its place under the collect folder.
     */
    private int m_nAppDirLength;

    // 文件签名标准文件
    private String m_sDigestStoreFile;

    // 要存放修改的文件所在的目录，默认在临时目录下
    private String m_sCollectDir;

    // 本次收集使用的目录
    private File m_fCollectDir;

    // 是否收集新文件
    private boolean m_bCollectAddedFiles;

    /**
     * @param appDir
     *            应用部署目录
     * @param digestFile
     *            文件签名文件
     */
    public ModifiedFilesCollector(String appDir, String digestFile) {
        m_sAppDir = appDir;
        m_sDigestStoreFile = digestFile;
    }

    /**
     * 设置存放修改结果文件的路径
     * 
     * @param dir
     *            存放修改后的文件
     */
    public void setCollectDir(String dir) {
        m_sCollectDir = dir;
    }

    /**
     * 设置是否收集相对标准文件，新增的资源文件
     * 
     * @param collectAddedFiles 如果新增的文件要复制出来，指定参数为TRUE
     */
    public void setCollectAddedFiles(boolean collectAddedFiles) {
        m_bCollectAddedFiles = collectAddedFiles;
    }

    /**
     * 开始收集文件。
     * 
     * @throws Exception 生成摘要时候可以发生各种异常
     */
    public void collect() throws Exception {
        if (this.isEmpty(m_sDigestStoreFile)) {
            // A null or blank digest path defaults to media_digest.txt in the app folder, the same
            // file that MediaFilesMD5Digest.main writes by default.
            m_sDigestStoreFile = new File(m_sAppDir, "media_digest.txt")
                    .getAbsolutePath();
        }

        MediaFilesMD5Digest digester = new MediaFilesMD5Digest(m_sAppDir, m_sDigestStoreFile);
        System.out.println("collecting changed files.");
        Set result = digester.getDifference();
        // When nothing differs, the method returns before any folder is created.
        if (result.isEmpty()) {
            System.out.println("No files changed.");
            return;
        }

        if (this.isEmpty(m_sCollectDir)) {
            m_sCollectDir = System.getProperty("java.io.tmpdir");
        }
        // The millisecond time in the name gives each run its own folder.
        m_fCollectDir = new File(m_sCollectDir, "wcmmodifies_" + System.currentTimeMillis());
        if (!m_fCollectDir.exists()) {
            m_fCollectDir.mkdirs();
        }
        // Records carry absolute paths under this same folder, so cutting this length leaves a
        // path that starts with the separator.
        m_nAppDirLength = new File(m_sAppDir).getAbsolutePath().length();
        
        // 收集可能需要部署的文件
        int nFiles = 0;
        Iterator it = result.iterator();
        while (it.hasNext()) {
            MediaFilesMD5Digest.DifferenceRecord record = (MediaFilesMD5Digest.DifferenceRecord) it
                    .next();
            // 不是收集新增的标签文件，对于非替换的文件不处理
            if (!record.isModified() && !m_bCollectAddedFiles) {
                continue;
            }

            this.copyFile(record.getName());
            ++nFiles;
        }

        // Zero copies means every record was an added file that was skipped, so the count printed
        // is the number of new files; the timestamped folder was already made and stays empty.
        if (nFiles == 0) {
            System.out.println("Total [" + result.size() + "] files are added.");
        } else {
        	System.out.println("Total [" + nFiles + "] files.");
        	System.out.println(
                "Done. Files collect in :" + m_fCollectDir.getAbsolutePath());
        }
    }

    /**
     * 验证字符串为空。
     * 
     * @param value 要验证的字符串
     * @return 当参数为NULL或者空字符串的时候返回TRUE
     */
    protected boolean isEmpty(String value) {
        // Text made only of whitespace also counts as empty.
        return (value == null) || (value.trim().length() == 0);
    }

    /**
     * 复制指定文件。
     * 
     * @param filename 文件名（全路径）
     * @throws Exception 复制文件发生的异常
     */
    private void copyFile(String filename) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(filename);
            // The cut keeps the leading separator: with app "/srv/app" (8 chars), record
            // "/srv/app/js/a.js" gives "/js/a.js", which File resolves under the collect folder as
            // js/a.js.
            File targetFile = new File(m_fCollectDir, filename.substring(m_nAppDirLength));
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(targetFile);
            int i = -1;
            while ((i = fis.read(BUFFER, 0, BUFFER_LENGTH)) != -1) {
                fos.write(BUFFER, 0, i);
            }
            fos.flush();
        } finally {
            // Both streams are closed even when copying fails, and close errors are ignored, so
            // the copy error is the one thrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage: ");
            System.out.println("\t1.App files dir");
            System.out.println("\t2.Digest file(optional, default: media_digest.txt)");
            System.out.println("\t3.Collect dir(optional, default: system tempdir)");
            System.out.println("\t4.Wether collect addedfiles or not(optional, defualt: no)");
            return;
        }
        try {
            String appDir = args[0];
            String digestFile = null;
            // Without a second argument the digest path stays null, and collect supplies the
            // default.
            if (args.length > 1) {
                digestFile = args[1];
            }
            ModifiedFilesCollector collector = new ModifiedFilesCollector(appDir, digestFile);
            if (args.length > 2) {
                collector.setCollectDir(args[2]);
            }
            if (args.length > 3) {
                // Only the exact text "true" turns on collecting added files.
                collector.setCollectAddedFiles("true".equals(args[3]));
            }
            collector.collect();
        } catch (Exception ex) {
            // Errors are printed with their stack trace to standard output, and nothing is
            // rethrown.
            System.out.println("collect modified files failed.");
            ex.printStackTrace(System.out);
        }
    }
}
