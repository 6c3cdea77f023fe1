/*
 * Handles resumable uploads of large files in 512 KB parts, all written into one file under the
 * configured BF directory and named from the user id and the original name. A client first calls
 * determinUploadedPart to learn the next part to send and the part count, with progress kept
 * either in per-part property files through BFPartDataHelper or in the XWCMBIGFILEPART table.
 * saveData2File then decodes each Base64 part, checks its MD5 against the client's, writes it at
 * its offset, reads it back to re-check, and records success or a retry count. After the last
 * part, randomCheck compares digests of randomly sampled parts with the recorded ones. The
 * singleton's constructor reads the allowed suffixes and the BF path from ConfigServer.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.BASE64DecoderStream;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyEncrypt;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.DebugTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileUploadHelper {
    private static final Logger LOG = Logger.getLogger(FileUploadHelper.class);

    /**
     * 分片大小
     */
    public static final int PART_SIZE = 512 * 1024;

    /**
     * Lower-case digits give 32-character lower-case MD5 strings.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
                                    '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile FileUploadHelper INSTANCE;

    /**
     * Static and filled by the constructor from the comma-separated, lower-cased suffix setting.
     */
    private static final Set ALLOW_UPLOAD_FILES = new HashSet(64);

    /**
     * 数据写文件出错时的默认重试次数
     */
    private static final int WRITE_RETRY_TIMES = 5;
    /**
     * 某部分文件上传尝试的最大次数
     */
    private static final int MAX_UPLOAD_TRY = 10;
    /**
     * 1048576 bytes, used both as the size threshold and as the head and tail length hashed in
     * getRandDigest.
     */
    private static final int ONE_MEGBYTE = 1 * 1024 * 1024;

    /**
     * 保存上传文件到文件系统
     */
    private final File BF_DIR;

    private FileUploadHelper() {
        ConfigServer conf = ConfigServer.getServer();
        String suffix = conf.getInitProperty("FILE_UPLOAD_ALLOW_SUFFIX");
        if (suffix == null) {
            LOG.warn("No config: FILE_UPLOAD_ALLOW_SUFFIX");
            suffix = "";
        }
        suffix = suffix.toLowerCase();
        // Entries are not trimmed, so "jpg, png" stores " png" with its leading space.
        ALLOW_UPLOAD_FILES.addAll(Arrays.asList(suffix.split(",")));
        String BFPath = conf.getInitProperty("BF");
        if (BFPath == null) {
            BFPath = "";
            LOG.fatal("Error, the bigfiles dir did not config properly.");
        }
        BF_DIR = new File(BFPath);
    }

    public static FileUploadHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (FileUploadHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FileUploadHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Matches the lower-cased extension against the configured suffixes; a null name is rejected.
     */
    public boolean allowUploadFile(String filename) {
        if (filename == null) {
            return false;
        }
        filename = CMyFile.extractFileExt(filename).toLowerCase();
        return ALLOW_UPLOAD_FILES.contains(filename);
    }

    /**
     * 判断当前需要上传的分片
     * @param user
     * @param filename 上传的文件名
     * @param fileDigest MD5码
     * @param fileSize 文件大小
     * @param dbStorage
     * @return
     * @throws WCMException
     */
    public String[] determinUploadedPart(User user, String filename,
            String fileDigest, long fileSize, boolean dbStorage)
            throws WCMException {
        // With database storage, progress lives in table rows; otherwise it is kept as property
        // files under the part directory.
        if (dbStorage) {
            return determinUploadedPart(user, filename, fileDigest, fileSize);
        }

        String fName = getSavedFileName(user.getId(), filename);
        // The part directory is named after the saved name without its extension.
        BFPartDataHelper partHelper =
                new BFPartDataHelper(CMyFile.extractMainFileName(fName));
        CMyFile.makeDir(partHelper.BF_PATH, true);
        int partIndex = getNextPartIndexUnUploded(fName, fileDigest);
        // Floating-point division makes ceil round up a partial last part, e.g. 1,048,577 bytes
        // gives 3.
        int partCount = (int ) Math.ceil(fileSize / (double) PART_SIZE);
        if (partIndex == 0) {  //重新分片上传
            // Stores the digest, part count, creator and time for the upload that starts from part
            // 1.
            File metaData = new File(partHelper.BF_PATH,
                CMyFile.extractMainFileName(fName) + ".properties");  //保持与数据库版本一致
            Properties props = null;
            FileOutputStream fos = null;
            props = new Properties();
            props.setProperty("FileDigest", fileDigest);
            props.setProperty("PartCount", String.valueOf(partCount));
            props.setProperty("CrUser", user.getName());
            props.setProperty("CrTime", CMyDateTime.now().toString());
            try {
                fos = new FileOutputStream(metaData);
                props.store(fos, null);
            } catch (IOException thr) {
                throw new WCMException("读文件时错误", thr);
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (Exception ignore) {}
            }
            // The index directory holds one status file per part, which getNextPartIndexUnUploded
            // scans on later calls.
            CMyFile.makeDir(partHelper.BF_INDEX_PATH, false);
            partIndex = 1;  //we start with 1
        }
        // Returns the next 1-based part index and the part count, both as strings.
        return new String[]{String.valueOf(partIndex), String.valueOf(partCount)};
    }

    /**
     * 判断当前需要上传的分片
     * @param user
     * @param filename 上传的文件名
     * @param fileDigest MD5码
     * @param fileSize 文件大小
     * @return
     * @throws WCMException
     */
    public String[] determinUploadedPart(User user, String filename,
            String fileDigest, long fileSize)
            throws WCMException {
        DebugTimer timer = new DebugTimer();
        String fName = getSavedFileName(user.getId(), filename);
        // Zero means no saved file exists yet, so the upload starts from scratch.
        int partIndex = getMinPartIndexUnUploaded(fName, fileDigest);
        int partCount = (int ) Math.ceil(fileSize / (double) PART_SIZE);
        if (partIndex == 0) {  //重新分片上传
            //XXX, 验证MD5, 比较是否为一个文件, 如果是属于断点续传, 则不需要覆盖掉旧信息
            //这个主要用于初次
            for (int i = 0, iLen = partCount; i < iLen; i++) {
                // Inserts one row per part, numbered 1 to partCount, carrying the digest, saved
                // name and count.
                BigFilePart part = new BigFilePart();
                part.setPartIndex(i + 1);
                part.setFileDigest(fileDigest);
                part.setFilename(fName);
                part.setPartCount(partCount);
                part.save(user);
            }
            partIndex = 1;  //we start with 1
        }
        return new String[]{String.valueOf(partIndex), String.valueOf(partCount)};
    }

    /**
     * 获取当前需要上传的分片索引(文件名)
     * @param fName 保存的文件名
     * @param fileDigest MD5码
     * @return 如果需要上传的分片索引当做1. 对于返回0, 表示是第一次上传该MD5码对应的文件
     */
    private int getNextPartIndexUnUploded(final String fName,
            final String fileDigest) throws WCMException {
        // A missing data file is reported as 0, a first upload.
        File serverFile = new File(BF_DIR, fName);
        if (!serverFile.exists()) {  //第一次上传该文件
            return 0;
        }
        //如果存在与客户端上传的文件对应的文件，MD5应该是一致的。
        BFPartDataHelper helper =
                new BFPartDataHelper(CMyFile.extractMainFileName(fName));
        File path = new File(helper.BF_INDEX_PATH);
        File[] partFiles = path.listFiles();
        // Orders names by length first, then alphabetically, so "2" comes before "10" as numbers
        // would.
        Arrays.sort(partFiles, new Comparator() {
            public int compare(Object o1, Object o2) {
                String n1 = ((File) o1).getName();
                String n2 = ((File) o2).getName();
                if (n1.length() != n2.length()) {
                    return n1.length() - n2.length();
                }
                return n1.compareTo(n2);
            }
        });
        // Scans files in part order and returns the 1-based position of the first one not marked
        // Uploaded=1.
        for (int i = 0; i < partFiles.length; i++) {
            File partFile = partFiles[i];
            if (!partFile.exists()) {
                //返回的index从1开始, 文件从0开始
                return i + 1;
            }
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(partFile);
                props.load(fis);
            } catch (IOException thr) {
                throw new WCMException("读文件错误", thr);
            } finally {
                if (fis != null) try { fis.close(); } catch (Exception ignore) {}
            }
            // A missing Uploaded key counts as not uploaded, so that part is the one returned.
            if (!"1".equals(props.getProperty("Uploaded", "0"))) {
                return i + 1;
            }
        }
        //所有的文件都已上传完毕, 但最后一部分(PartIndex=partCount), 即最后一部分还没有
        return partFiles.length;
    }

    /**
     * 获取当前需要上传的分片索引(文件名)
     * @param fName 保存的文件名
     * @param fileDigest MD5码
     * @return 如果需要上传的分片索引当做1. 对于返回0, 表示是第一次上传该MD5码对应的文件
     */
    private int getMinPartIndexUnUploaded(final String fName,
            final String fileDigest) throws WCMException {
        //如果存在与客户端上传的文件对应的文件，MD5应该是一致的。
        File serverFile = new File(BF_DIR, fName);
        if (!serverFile.exists()) {  //第一次上传该文件
            return 0;
        }
        // Picks the lowest part number still flagged as not uploaded for this name and digest.
        final String sql = "select min(PARTINDEX) from XWCMBIGFILEPART" +
                " where FILENAME=? and FILEDIGEST=? and UPLOADED=0";
        DBManager dbMgr = DBManager.getDBManager();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = dbMgr.getConnection();
            ps = conn.prepareStatement(sql);  //default TYPE_FORWORD_ONLY
            ps.setString(1, fName);
            ps.setString(2, fileDigest);
            rs = ps.executeQuery();
            // When no row matches, MIN yields SQL NULL, which getInt reads as 0.
            int minIndex = 0;
            if (rs.next()) {
                minIndex = rs.getInt(1);
            }
            return minIndex;
        }
        catch (Exception ex) {
            // Any driver or pool failure is wrapped with code 40.
            throw new WCMException(40,
                    "Failed to get partindex.", ex);
        } finally {
            if (rs != null) try { rs.close(); } catch (Exception ignore) {}
            if (ps != null) try { ps.close(); } catch (Exception ignore) {}
            // The connection goes back through the DBManager instead of being closed directly.
            if (conn != null) try { dbMgr.freeConnection(conn); } catch (Exception ignore) {}
        }
    }

    /**
     * 保存分片数据
     * @param user
     * @param data
     * @return
     * @throws WCMException
     */
    public String[] saveData2File(User user, PartData data)
            throws WCMException {
        //将数据存储到文件
        String fName = getSavedFileName(user.getId(), data.filename);
        BFPartDataHelper helper =
                new BFPartDataHelper(CMyFile.extractMainFileName(fName));
        File dir = new File(helper.BF_PATH);
        // Without a part directory, no upload was started for this name, so {"0","0"} is returned
        // without writing anything.
        if (!dir.exists()) {  //该文件还没在后台生成, 所以暂时还未初始化, 那么就需要这部分客户端代码不对.
            return new String[]{"0", "0"};
        }
        int partCount = helper.getPartCount(data);
        // The digest is taken over the decoded bytes, which must match the client's partDigest
        // before anything is written.
        byte[] digestData = BASE64DecoderStream.decode(data.data);
        final String digest = digestDataWithMD5(digestData);
        final String partDigest = data.partDigest;
        if (LOG.isDebugEnabled()) {
            LOG.debug("digest: " + digest);
            LOG.debug("partDigest: " + partDigest);
        }
        int partIndex = data.partIndex;
        boolean partedSuccez = false;  //默认分段上传文件失败
        if (digest.equals(partDigest)) {  // MD5已经匹配
            File tmpFile = new File(BF_DIR, fName);
            // The long cast keeps large offsets from overflowing int: part 3 starts at 2 * 524288
            // = 1048576.
            long seekPos = (data.partIndex - 1) * (long ) PART_SIZE;
            RandomAccessFile raf = null;
            // Starting at 5 and looping while it is at least 0 allows up to six write-and-verify
            // rounds, each followed by a 200 ms pause.
            int writeTry = WRITE_RETRY_TIMES;
            while (!partedSuccez && writeTry >= 0) {
                try {
                    // Mode "rw" creates the file if it is absent, and writing past the end extends
                    // it.
                    raf = new RandomAccessFile(tmpFile, "rw");
                    raf.seek(seekPos);
                    raf.write(digestData);  //这里文件的createTime发生变化
                } catch (Exception thr) {
                    // Only the last attempt logs, so earlier failures retry silently.
                    if (writeTry == 0) {
                        LOG.error("Failed to write data to file.", thr);
                    }
                } finally {
                    try {
                        if (raf != null) raf.close();
                    } catch (Exception ignore) {
                        raf = null;
                    }
                }
                try {
                    tmpFile = new File(BF_DIR, fName);
                    // Verification reopens the file read-only and re-reads the same range, so
                    // success means the bytes on disk match the client digest.
                    raf = new RandomAccessFile(tmpFile, "r");
                    raf.seek(seekPos);
                    byte[] checkData = new byte[digestData.length];
                    String checkDigest = null;
                    if (raf.read(checkData) == -1) {  //最后一个分片, 则需重新计算, 防止checkData脏数据
                        checkDigest = digestDataWithMD5(checkData, 0,
                            (int ) (raf.getFilePointer() - seekPos));
                    } else {
                        checkDigest = digestDataWithMD5(checkData);
                    }
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("check digest: " + checkDigest);
                    }
                    // The loop ends as soon as the read-back digest equals the client's part
                    // digest.
                    partedSuccez = checkDigest.equals(partDigest);
                } catch (Exception thr) {
                    LOG.error("Failed to check.", thr);
                } finally {
                    try {
                        if (raf != null) raf.close();
                    } catch (Exception ignore) {
                        raf = null;
                    }
                }
                sleepAWhile(200);
                --writeTry;
            }
        }
        if (partedSuccez) {
            //检查是否上传完毕
            boolean uploadCompleted = (partIndex >= partCount);
            helper.saveBFParted(data);  //但是参数可能是脏的，未排除
            // The returned index then names the next part the client should send.
            ++partIndex;
            if (uploadCompleted) {
                // The whole-file check runs only after the last part; on mismatch the data stays
                // on disk and {"0","0"} is returned.
                if (!randomCheck(getSavedFileName(user.getId(), data.filename),
                        data.filename, data.fileDigest, partCount)) {
                    LOG.warn("The file final check failed. Unmatched file.");
                    //不删除数据
                    return new String[]{"0", "0"};
                }
                // Part tracking is deleted only after the random check passes.
                helper.deleteBigFilePart();
            }
        } else {  //写文件失败，重传几次
            // After a failed write the returned index stays the same, so the client resends this
            // part; once the stored count reaches 10 the call throws with code 50.
            int tryCount = helper.getTryUploadCount(data);
            if (tryCount >= MAX_UPLOAD_TRY) {
                    throw new WCMException(
                        50,
                        "Failed to upload the file data.");
                }
                tryCount += 1;
            helper.saveBFPartFail(data, tryCount);
        }
        return new String[]{String.valueOf(partIndex),
                String.valueOf(partCount) };
    }

    /**
     * 完成上传, 随机抽取文件上传正确
     * @param savedFileName 已上传的文件名称
     * @param originFileName 源文件名称
     * @param fileDigest 源文件MD5码
     * @param partCount 总分片数
     * @return 完全上传成功返回true, 否则false.
     */
    private boolean randomCheck(
            final String savedFileName,
            final String originFileName,
            final String fileDigest,
            final int partCount) throws WCMException {
        // The file length must give exactly the expected part count, e.g. 3 parts allow lengths
        // from 1,048,577 to 1,572,864 bytes.
        File uploadFileObj = new File(BF_DIR, savedFileName);
        long fileSize = uploadFileObj.length();
        int fileSizePartCount = (int ) Math.ceil(fileSize / (double) FileUploadHelper.PART_SIZE);
        if (partCount != fileSizePartCount) {
            return false;
        }
        // 随机抽取文件片检查
        RandPartDigest pd = getRandDigest(uploadFileObj, originFileName, fileSize, partCount);
        // Null means reading or hashing failed, which counts as a failed check.
        if (pd == null) {  //计算发生错误
            return false;
        }
        int randomCount = pd.getPartCount();
        int[] randomParts = pd.getPartIndexes();
        String[] randomDigests = pd.getPartDigests();
        // Each sampled part's digest must equal the PartDigest recorded for that part index;
        // missing info fails the check.
        for (int j = 0; j < randomCount; j++) {
            int pIndex = randomParts[j];
            String pDigest = randomDigests[j];
            String fName = savedFileName;
            BFPartDataHelper helper =
                    new BFPartDataHelper(CMyFile.extractMainFileName(fName));
            Map partInfo = helper.getBFPartInfo(savedFileName, pIndex);
            if (partInfo == null 
                    || !pDigest.equals(partInfo.get("PartDigest"))) {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param file
     * @param fileSize
     * @param partCount
     * @return 计算发现错误, 返回null
     */
    private static RandPartDigest getRandDigest(File file,
            String fileName, long fileSize, int partCount) {
        // The whole-file digest mixes the name's GBK bytes, the decimal size, and either the whole
        // content or, above 1 MiB, the first and last 1 MiB; the tail read overlaps the head when
        // the file is under 2 MiB.
        RandPartDigest digest = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(fileName.getBytes("GBK"));
            md.update(String.valueOf(fileSize).getBytes());

            int bytesRead = 10240;
            byte[] bs = new byte[bytesRead];
            if (fileSize > ONE_MEGBYTE) {  //check>1M
                int leftsize = ONE_MEGBYTE;
                // The head is read in 102 full 10240-byte chunks (1044480 bytes), then one last
                // read of 4096.
                while (leftsize > bytesRead) {
                    raf.read(bs);
                    md.update(bs);
                    leftsize -= bytesRead;
                }
                if (leftsize > 0) {
                    raf.read(bs, 0, leftsize);
                    md.update(bs, 0, leftsize);
                }

                raf.seek(fileSize - ONE_MEGBYTE);
                int len = -1;
                while ((len = raf.read(bs)) != -1) {
                    md.update(bs, 0, len);
                }
            } else {   
                int len = -1;
                while ((len = raf.read(bs)) != -1) {
                    md.update(bs, 0, len);
                }
            }

            // random check parts
            int randomCount = Math.min(partCount, 10);
            // Samples up to 10 parts; indexes are drawn with replacement, so one part can be drawn
            // more than once.
            digest = new RandPartDigest(randomCount);
            // digest() also resets md, so each later part digest covers only that part's bytes.
            String fDigest = byteToHexString(md.digest());
            digest.setFileDigest(fDigest);
            Random random = new Random(System.currentTimeMillis());
            while (randomCount > 0) {
                // The 0-based draw is seeked as pIndex * PART_SIZE and stored as pIndex + 1 to
                // match 1-based part numbers.
                int pIndex = random.nextInt(partCount);
                raf.seek(pIndex * (long ) PART_SIZE); //seek至partFile头部
                int leftsize = PART_SIZE;
                // The last part is read to end of file because it can be shorter than PART_SIZE.
                if (pIndex + 1 == partCount) { //the last part
                    int dataLen = -1;
                    while ((dataLen = raf.read(bs)) != -1) {
                        md.update(bs, 0, dataLen);
                    }
                } else {
                    // A full part is 51 chunks of 10240 (522240 bytes) plus a final 2048-byte
                    // read.
                    while (leftsize > bytesRead) {
                        raf.read(bs);
                        md.update(bs);
                        leftsize -= bytesRead;
                    }
                    if (leftsize > 0) {
                        raf.read(bs, 0, leftsize);
                        md.update(bs, 0, leftsize);
                    }
                }
                String prtDigest = byteToHexString(md.digest());
                if (LOG.isDebugEnabled()) {
                    LOG.debug((pIndex + 1) + ":" + prtDigest);
                }
                digest.setPartDigest(pIndex + 1, prtDigest);
                --randomCount;
            }
        } catch (Exception thr) {
            // Any failure, including a missing MD5 provider, makes the result null.
            LOG.error("Failed to calc rand part digest.", thr);
            digest = null;
        } finally {
            try {
                if (raf != null) raf.close();
            } catch (Exception ignore) {}
        }
        return digest;
    }

    /**
     * Two characters per byte, high nibble first: 0xAB gives "ab", and masking after the unsigned
     * shift handles negative bytes.
     */
    private static String byteToHexString(byte[] b) {
        int len = b.length;
        StringBuffer out = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            out.append(HEX_DIGITS[(b[i] >>> 4) & 0x0f]);
            out.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return out.toString();
    }

    private static String digestDataWithMD5(byte[] data) {
        return digestDataWithMD5(data, 0, data.length);
    }

    /**
     * Hashes only data[start, start + length); if MD5 is unavailable, it falls back to CMyEncrypt
     * applied to those bytes decoded as a platform-charset string.
     */
    private static String digestDataWithMD5(byte[] data, int start, int length) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, start, length);
            digest = byteToHexString(md.digest());
        } catch (NoSuchAlgorithmException nex1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Uh-oh~~~, No MD5 digest?");
            }
            digest = new CMyEncrypt().getMD5OfStr(new String(data, start, length));
         }
        return digest;
    }

    /**
     * Removes every part row for the saved name; errors are logged, not thrown.
     */
    private void clearPartData(String filename) {
        final String sql = "delete from XWCMBIGFILEPART where FILENAME=?";
        DBManager dbMgr = DBManager.getDBManager();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = dbMgr.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, filename);
            ps.executeUpdate();
        }
        catch (Exception thr) {
            LOG.error("Failed to clear file partdata.", thr);
        } finally {
            if (ps != null) try { ps.close(); } catch (Exception ignore) {}
            if (conn != null) try { dbMgr.freeConnection(conn); } catch (Exception ignore) {}
        }
    }

    /**
     * Interruption is swallowed, so the pause simply ends early.
     */
    private void sleepAWhile(int millisec) {
        try {
            Thread.sleep(millisec);
        } catch (Exception ignore) {}
    }

    /**
     * Loads at most one row for the name and 1-based index with the listed columns, or returns
     * null when none matches.
     */
    private BigFilePart findPart(String filename, int partIndex)
        throws WCMException {
        WCMFilter filter = new WCMFilter("", "FILENAME=? AND PARTINDEX=?", "",
                "BIGFILEPARTID,PARTDIGEST,TRYUPLOADCOUNT,PARTCOUNT");
        filter.addSearchValues(filename);
        filter.addSearchValues(partIndex);
        filter.setMaxRowNumber(1);
        BigFileParts parts = new BigFileParts();
        parts.open(filter);
        if (parts.size() == 1) {
            return (BigFilePart ) parts.getAt(0);
        }
        return null;
    }
    
    /**
     * 根据用户ID和文件名生成保存的文件名
     * @param userId
     * @param filename
     * @return
     */
    public String getSavedFileName(final int userId, final String filename) {
        // The same user id and name always yield the same key, which is how later calls find
        // earlier progress.
        final String key = userId + "#" + filename;
        // The hash may be negative, giving names such as "bf-12345.zip"; the original extension is
        // kept.
        return ("bf" + key.hashCode() + "." + CMyFile.extractFileExt(filename));
    }

}
