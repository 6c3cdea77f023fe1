/*
 * Records an MD5 hex hash for every regular file under an application folder, and later compares
 * the folder against that record. digest walks the tree, skipping any ".svn" folder and the store
 * file itself, keys each hash by its path relative to the folder with '/' separators, and writes
 * the result as a properties file. getDifference walks the tree the same way and reports files
 * missing from the store as added and files whose hash differs as modified. Both walks share one
 * MessageDigest and one read buffer on the instance, so the private digest(File) depends on a
 * public method having set the digest first. generaterDelListFile separately writes the keys of
 * one properties file that a second one lacks.
 */
package com.calbedor.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * 静态资源文件摘要生成工具。<br>
 * 遍历指定应用根目录（跳过.svn目录），取得所有非文件夹文件的MD5散列值，保存到摘要文件中。
 */
public class MediaFilesMD5Digest {

    private static final int BUFFER_LENGTH = 4096;

    /**
     * Every file read by this instance reuses this buffer, so calls on one instance must run one
     * at a time.
     */
    private final byte[] BUFFER = new byte[BUFFER_LENGTH];

    // 应用根目录
    private String m_sAppDir;

    // 标准比较文件
    private String m_sDigestStoreFile;

    // 文件签名算法实现
    private MessageDigest m_oDigest;

    /**
     * 构造MD5摘要生成器
     * 
     * @param appDir
     *            应用根目录
     * @param digestFile 摘要比较文件
     */
    public MediaFilesMD5Digest(String appDir, String digestFile) {
        m_sAppDir = appDir;
        m_sDigestStoreFile = digestFile;
    }

    /**
     * 开始生成摘要。
     * 
     * @throws Exception 生成摘要时候可以发生各种异常
     */
    public void digest() throws Exception {
        final Properties props = new Properties();
        final File file = new File(m_sAppDir);
        if (!file.exists() || !file.isDirectory()) {
            throw new Exception("Invlaid application dir: " + m_sAppDir);
        }

        // The +1 drops the separator after the root: for "/srv/app" (8 chars) the value is 9, so
        // "/srv/app/js/a.js" yields "js/a.js".
        final int APP_DIR_LEN = file.getAbsolutePath().length() + 1;
        final String STORE_PATH = new File(m_sDigestStoreFile).getAbsolutePath();
        // Set before the walk, because the private digest(File) uses this field without creating
        // it.
        m_oDigest = MessageDigest.getInstance("MD5");
        file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    if (".svn".equals(file.getName())) {
                        return false;
                    }
                    file.listFiles(this);
                    return false;
                }
                // Skips the store file itself, which sits inside the walked tree when the default
                // name is used.
                if (file.getAbsolutePath().equals(STORE_PATH)) {
                    return false;
                }

                // 此处取得相对路径，在部署到服务器的时候，此路径对应与Web应用根目录起始的资源路径
                String name = file.getAbsolutePath().substring(APP_DIR_LEN);
                // Keys use '/' on every system, so a store written on one system matches a walk on
                // another.
                name = name.replace(File.separatorChar, '/');
                props.put(name, digest(file));
                return false;
            }
        });
        // Overwrites the store file with the hashes from this walk only.
        storeResult(props);
    }

    /**
     * 找出与比较文件相比，文件有变化的部分。
     * 
     * @return 变化的资源文件列表
     * @throws Exception 数据比较过程中发生的异常
     */
    public Set getDifference() throws Exception {
        // Records are ordered and deduplicated by absolute path only, so the returned set comes
        // sorted by path.
        final TreeSet result = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                DifferenceRecord r1 = (DifferenceRecord) o1;
                DifferenceRecord r2 = (DifferenceRecord) o2;
                return r1.getName().compareTo(r2.getName());
            }
        });
        final File file = new File(m_sAppDir);
        if (!file.exists() || !file.isDirectory()) {
            throw new Exception("Invlaid application dir: " + m_sAppDir);
        }

        // Throws if the store file cannot be opened, so digest must have written one first.
        final Properties props = loadStandardDigest();
        final int APP_DIR_LEN = file.getAbsolutePath().length() + 1;
        final String STORE_PATH = new File(m_sDigestStoreFile).getAbsolutePath();
        m_oDigest = MessageDigest.getInstance("MD5");
        // Only files that exist now are visited, so a file listed in the store but since deleted
        // yields no record.
        file.listFiles(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    if (".svn".equals(f.getName())) {
                        return false;
                    }

                    f.listFiles(this);
                    return false;
                }
                if (f.getAbsolutePath().equals(STORE_PATH)) {
                    return false;
                }

                // 此处取得相对路径，在部署到服务器的时候，此路径对应与Web应用根目录起始的资源路径
                String name = f.getAbsolutePath().substring(APP_DIR_LEN);
                name = name.replace(File.separatorChar, '/');
                // A path missing from the store becomes an added record with modified false, and
                // its hash is never computed.
                String md5 = props.getProperty(name);
                if (md5 == null) {
                    // Records keep the absolute path, and ModifiedFilesCollector cuts that path
                    // back to a relative one when copying.
                    result.add(new DifferenceRecord(f.getAbsolutePath(), false));
                    return false;
                }

                String currentMD5 = digest(f);
                if (!md5.equals(currentMD5)) {
                    result.add(new DifferenceRecord(f.getAbsolutePath()));
                    return false;
                }

                return false;
            }
        });
        return result;
    }

    /**
     * 加载标准标签验证信息
     * 
     * @return 标准标签验证信息
     * @throws Exception 加载标准验证文件时候发生的异常
     */
    private Properties loadStandardDigest() throws Exception {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            fis = new FileInputStream(m_sDigestStoreFile);
            props.load(fis);
        } finally {
            // Errors from close are swallowed, but a failure to open or parse still reaches the
            // caller.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
        return props;
    }

    /**
     * 为文件摘要比对提供的结果类
     */
    public static class DifferenceRecord {

        private String m_sFileName;

        // 是否存在修改过的文件
        private boolean m_bModified;

        /**
         * @param name
         *            存在修改的文件名
         */
        public DifferenceRecord(String name) {
            // A record built with one argument always means a modified file.
            this(name, true);
        }

        /**
         * @param name
         *            文件名
         * @param modified
         *            是否为修改过的文件(如果变化比较结果参数为是)
         */
        public DifferenceRecord(String name, boolean modified) {
            m_sFileName = name;
            m_bModified = modified;
        }

        /**
         * 获取文件名，包括文件所在路径
         * 
         * @return 文件路径
         */
        public String getName() {
            return m_sFileName;
        }

        /**
         * 如果源文件数据有变化，代表此变化指定的是修改了源文件，否则表示新建文件
         * 
         * @return 如果源文件数据有变化，代表此变化指定的是修改了源文件，否则表示新建文件
         */
        public boolean isModified() {
            return m_bModified;
        }

        /**
         * Equality and the hash code use the file name only, so an added record and a modified
         * record for the same path count as equal.
         */
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null || !(other instanceof DifferenceRecord)) {
                return false;
            }

            return m_sFileName.equals(((DifferenceRecord) other).m_sFileName);
        }

        public int hashCode() {
            return m_sFileName.hashCode();
        }

        public String toString() {
            // A record with modified false prints as, for example, "/srv/app/js/a.js:added".
            return m_sFileName + ":" + (m_bModified ? "modified" : "added");
        }
    }

    /**
     * 取单个文件MD5校验码
     * 
     * @param file
     *            文件
     * @return MD5校验码
     */
    private String digest(File file) {
        FileInputStream fis = null;
        // The buffer is sized from file.length(), so the whole file is held in memory before
        // hashing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                (int) file.length());
        // A read error is swallowed, so the hash then covers only the bytes read before the error,
        // possibly none.
        try {
            fis = new FileInputStream(file);
            int i = -1;
            while ((i = fis.read(BUFFER, 0, BUFFER_LENGTH)) != -1) {
                baos.write(BUFFER, 0, i);
            }
            baos.flush();
        } catch (Exception ex) {
            // ignore.
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
        // reset clears anything left on the shared digest by an earlier call.
        m_oDigest.reset();
        m_oDigest.update(baos.toByteArray());
        // Signum 1 keeps the value positive, and toString(16) drops leading zeros, so a hash whose
        // first byte is 0x0a gives a string that starts with "a" and is shorter than 32
        // characters; store and compare both use this form, so they still match.
        return new BigInteger(1, m_oDigest.digest()).toString(16);
    }

    /**
     * 单独获取一个文件的MD5
     * 
     * @param filename 文件名
     * @return 文件的MD5校验和
     * @throws Exception 生成摘要时候可以发生的各种异常
     */
    public String digest(String filename) throws Exception {
        File file = new File(filename);
        // A missing path or a folder returns "" instead of throwing.
        if ((!file.exists()) || (!file.isFile())) {
            return "";
        }

        // The digest is created here because this entry point can be called without digest or
        // getDifference.
        m_oDigest = MessageDigest.getInstance("MD5");
        return digest(file);
    }

    /**
     * 比较两个标准文件的内容差别，将<code>source</code>中除了<code>ext</code>存在的其他所有记录存入
     * <code>result</code>文件中。
     * 
     * @param source 比较源文件
     * @param ext 扩展排除列表文件
     * @param result 比较结果列表
     * @throws Exception 比较发生的异常
     */
    public void generaterDelListFile(String source, String ext, String result)
            throws Exception {
        Properties sources = new Properties();
        sources.load(new FileInputStream(new File(source)));
        Properties exts = new Properties();
        exts.load(new FileInputStream(new File(ext)));
        Enumeration enu = sources.propertyNames();
        Properties results = new Properties();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            // Keys present in ext are dropped whatever their values; the other keys keep their
            // values from source.
            if (exts.containsKey(key)) {
                continue;
            }
            results.put(key, sources.get(key));
        }
        // The result gets the same header as a digest store, and missing parent folders are
        // created.
        storeResult(results, result);
    }

    /**
     * 保存摘要结果到文件中。
     * 
     * @param props 资源摘要散列表
     * @throws FileNotFoundException 文件找不到异常
     * @throws IOException 文件输出IO异常
     */
    private void storeResult(Properties props) throws FileNotFoundException,
            IOException {
        storeResult(props, m_sDigestStoreFile);
    }

    /**
     * 将处理完毕的资源文件记录放到<code>filename</code>指定的文件中。
     * 
     * @param props 资源摘要散列表
     * @param filename 摘要存储文件
     * @throws FileNotFoundException 文件找不到异常
     * @throws IOException 文件输出IO异常
     */
    private void storeResult(Properties props, String filename)
            throws FileNotFoundException, IOException {
        FileOutputStream fos = null;
        try {
            File outputFile = new File(filename);
            File parentDir = outputFile.getParentFile();
            // A bare file name has no parent, so in that case no folder is created.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            fos = new FileOutputStream(outputFile);
            // Properties.store writes the header line, a timestamp comment line and escaped
            // key=value pairs.
            props.store(fos, "wcmapp file md5 digest.");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void main(String[] args) {
        String appDir = args[0];
        String digestFile = null;
        if (args.length > 1) {
            digestFile = args[1];
        } else {
            // The default store lies inside the walked folder, which is why both walks skip
            // STORE_PATH.
            digestFile = appDir + File.separator + "media_digest.txt";
        }
        MediaFilesMD5Digest digester = new MediaFilesMD5Digest(appDir,
                digestFile);
        try {
            digester.digest();
        } catch (Exception e) {
            // Failures are only printed, and the process still ends normally.
            e.printStackTrace();
        }
    }
}
