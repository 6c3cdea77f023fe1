/*
 * Receives one part of a file upload from a stream and writes it into a shared file under a
 * configured directory. readFileData parses a fixed 268-byte header (part index, part count, part
 * size, GBK file path), checks the path's extension against an allow list, then copies the rest of
 * the stream to offset (part - 1) times the maximum part size. The allow list and target directory
 * are static and loaded from configuration on the first construction. The header fields are
 * per-instance state that readHead must fill before allowUploadFile and readData use them, so one
 * instance handles one part at a time.
 */
package com.calbedor.bigfile;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileUploader {
    /**
     * System config key read by getMaxPartSize; its value is the largest part size in bytes.
     */
    private static final String KEY_MAXPARTSIZE = "FILEUPLOAER_MAX_PARTSIZE";
    private final static Logger LOG = Logger.getLogger(FileUploader.class);

    /** 读取buffer的长度 */
    private final static int BUFFER_SIZE = 1024 * 10;

    /** 容许上传的文件后缀名称，key固定小写字符 */
    private final static Set ALLOW_UPLOAD_FILES = new HashSet(32);

    private final static int ONE_MEGBYTE = 1024 * 1024;

    /**
     * Directory for assembled files, set by initIfNeed and read by readData.
     */
    private static FileStore BF_DIR;
    /** 文件分块总数 */
    private int m_nTotalPartCount;
    /**
     * 1-based index of the part carried by this request, taken from the header.
     */
    private int m_nCurrentPart;
    /**
     * Byte length of this part as declared by the header; readData requires exactly this many data
     * bytes.
     */
    private int m_nCurrentPartSize;

    /**
     * Trimmed file path from the header; its extension is checked against the allow list and its
     * hash names the target file.
     */
    private String m_sFileInfo;

    FileUploader() {
        initIfNeed();
    }

    /** 从Config中配置运行时参数 */
    private void initIfNeed() {
        // Once the set has entries, the static configuration is taken as loaded and the lock is
        // skipped.
        if (!ALLOW_UPLOAD_FILES.isEmpty()) {
            return;
        }
        synchronized (ALLOW_UPLOAD_FILES) {
            ConfigServer conf = ConfigServer.getServer();

            // 配置可上传大文件有哪些后缀名称
            String strSuffix = conf.getInitProperty("FILE_UPLOAD_ALLOW_SUFFIX");
            if (strSuffix == null) {
                LOG.warn("No config: FILE_UPLOAD_ALLOW_SUFFIX");
                strSuffix = "";
            }
            strSuffix = strSuffix.toLowerCase();
            // Splitting an empty value still adds one empty string, so the set becomes non-empty
            // and the setup does not run again.
            ALLOW_UPLOAD_FILES.addAll(Arrays.asList(strSuffix.split(",")));

            // 读取大文件临时存储的路径
            String strBFDir = conf.getInitProperty("BF");
            if (strBFDir == null) {
                strBFDir = "";
                LOG.fatal("Error, the bigfiles dir did not config properly.");
            }
            BF_DIR = new FileService(strBFDir);
        }
    }

    /**
     * 读取上传文件
     * 
     * @param ins 输入流
     * @return 成功返回包含生成文件名称的结果，否则返回相应的错误结果。
     * @throws IOException 
     */
    public Result readFileData(InputStream ins) throws IOException {
        // 解析头信息, 固定最大长度268字节
        boolean zOK = readHead(ins);
        // Each step runs only after the previous one succeeds, because allowUploadFile and
        // readData rely on the fields readHead sets.
        if (!zOK) {
            return Result.HEADER_ERROR;
        }

        zOK = allowUploadFile();
        if (!zOK) {
            return Result.FORBIDDEN_ERROR;
        }

        zOK = readData(ins);
        if (!zOK) {
            return Result.DATA_ERROR;
        }

        // The success message is "s-" followed by makeFileName's result, the same name readData
        // wrote the part to.
        return new Result(Result.FLAG_SUCCESS, "s-" + makeFileName(m_sFileInfo));
    }

    /**
     * 根据文件信息的哈希值生成文件名称，并附加原文件扩展名
     * 
     * @param sFileInfo
     * @return
     */
    public static String makeFileName(String sFileInfo) {
        // Every part of the same path maps to the same name, which is how separate requests write
        // into one file; a negative hash keeps its sign, giving a name such as "bf-42." plus the
        // extension.
        return "bf" + sFileInfo.hashCode() + "." + CMyFile.extractFileExt(sFileInfo);
    }

    /**
     * 从输入流中读取数据，写入到目标文件中当前块对应的位置。
     * 
     * @param ins 输入流
     * @return 写入的字节数与当前块字节长度一致返回true，否则返回false。
     */
    private boolean readData(InputStream ins) {
        RandomAccessFile rafToWrite = null;
        try {
            long nMaxPartSize = getMaxPartSize();
            FileStore file2Save = new FileService(BF_DIR, makeFileName(m_sFileInfo));

            rafToWrite = new RandomAccessFile(new FileWrapper(file2Save), "rw");
            // Offsets use the configured maximum rather than this part's size, so earlier parts
            // must be exactly that long to line up; e.g. part 3 with a 1,048,576-byte maximum
            // starts at 2,097,152. The int index is widened to long in the multiplication, so
            // large offsets do not overflow.
            rafToWrite.seek((m_nCurrentPart - 1) * nMaxPartSize);
            long startPointer = rafToWrite.getFilePointer();
            byte[] buffer = new byte[BUFFER_SIZE];
            // Counts down from the declared size; a read larger than what remains means the stream
            // carries more bytes than declared, and the part is rejected.
            long nRemaining = m_nCurrentPartSize;
            for (int iCount = ins.read(buffer); iCount != -1; //
                    iCount = ins.read(buffer)) {
                if (iCount > nRemaining) {
                    return false;
                }
                rafToWrite.write(buffer, 0, iCount);
                nRemaining -= iCount;
            }
            long endPointer = rafToWrite.getFilePointer();

            // Too few bytes also fails: a declared 1,000 with 900 received returns false, though
            // those 900 bytes stay written.
            return m_nCurrentPartSize == (endPointer - startPointer);
        } catch (Exception e) {
            LOG.error("Read upload file data failed.[FileInfo: " + m_sFileInfo + ", " + m_nCurrentPart
                    + "]", e);
        } finally {
            if (rafToWrite != null) {
                try {
                    rafToWrite.close();
                } catch (Exception e1) {
                }
            }
            // The input stream is closed here on every path, so the caller cannot read from it
            // afterwards.
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e2) {
                }
            }
        }

        return false;
    }
    /** 读取系统配置的单个文件最大分块大小 */
    public static int getMaxPartSize() {
        ConfigServer conf = ConfigServer.getServer();
        // 文件分块，缺省每块最大1M
        int nMaxPartSize = ONE_MEGBYTE;
        try {
            // A missing key yields "0" and a non-numeric value throws; both leave the 1 MiB
            // default, while "524288" gives 512 KiB.
            String strMax = conf.getSysConfigValue(KEY_MAXPARTSIZE, "0");
            nMaxPartSize = Integer.parseInt(strMax);
            if (nMaxPartSize <= 0) {
                nMaxPartSize = ONE_MEGBYTE; // 设置缺省值。
            }
        } catch (Exception e) {
        }
        
        return nMaxPartSize;
    }
    /**
     * 读取头信息
     * 
     * <pre>
     * 头信息构成（共268字节）：
     *   当前块索引(4) 文件块总个数(4) 当前块字节长度(4) 文件全路径字节(256, GBK)
     * 
     * 当前块在文件中的起始位置为：(m_nCurrentPart - 1) * 最大分块大小
     * </pre>
     */
    private boolean readHead(InputStream ins) {
        // Twelve bytes for the three integers plus 256 for the path.
        byte[] arHeadInfo = new byte[12 + 256];

        try {
            // A single read may return fewer than 268 bytes, so reads repeat until the header is
            // full or the stream ends.
            int nRead = 0;
            while (nRead < arHeadInfo.length) {
                int n = ins.read(arHeadInfo, nRead, arHeadInfo.length - nRead);
                if (n == -1) {
                    // If the stream ends early the unread bytes stay zero; a stream shorter than
                    // four bytes yields part index 0, which the validation below rejects.
                    break;
                }
                nRead += n;
            }
        } catch (IOException e) {
            LOG.error("Read upload headinfo faield.", e);
            return false;
        }

        // Integers are big-endian: bytes 00 00 01 00 at offsets 0 to 3 give part 256.
        m_nCurrentPart = byte2Int(arHeadInfo, 0, 4);
        m_nTotalPartCount = byte2Int(arHeadInfo, 4, 8);
        m_nCurrentPartSize = byte2Int(arHeadInfo, 8, 12);
        try {
            m_sFileInfo = new String(arHeadInfo, 12, 256, "GBK");
            // String.trim removes characters up to U+0020, so zero bytes and spaces padding the
            // 256-byte field are dropped.
            m_sFileInfo = m_sFileInfo.trim();
        } catch (UnsupportedEncodingException e) {
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("file upload: " + m_sFileInfo + ", part: " + m_nCurrentPart + ", total: "
                    + m_nTotalPartCount);
        }

        // The index must lie from 1 to the total; part 4 of 3, or any part of a total of 0, fails.
        if (m_nTotalPartCount <= 0 || m_nCurrentPart < 1 || m_nCurrentPart > m_nTotalPartCount) {
            LOG.error("Invalid upload part index.[FileInfo: " + m_sFileInfo + ", part: " + m_nCurrentPart
                    + ", total: " + m_nTotalPartCount + "]");
            return false;
        }
        // Zero is accepted; a size above the maximum would run into the next part's offset.
        if (m_nCurrentPartSize < 0 || m_nCurrentPartSize > getMaxPartSize()) {
            LOG.error("Invalid upload part size.[FileInfo: " + m_sFileInfo + ", size: " + m_nCurrentPartSize
                    + "]");
            return false;
        }

        return true;
    }

    /**
     * 检测上传文件的文件名称是否允许上传
     * 
     * @return
     */
    private boolean allowUploadFile() {
        String fileext = CMyFile.extractFileExt(m_sFileInfo);
        // Lowercasing matches the lowercased allow list, so "ZIP" and "zip" are treated alike.
        fileext = fileext.toLowerCase();

        return ALLOW_UPLOAD_FILES.contains(fileext);
    }

    /**
     * 把字节数组，转换为一整数。
     * 
     * @param b
     * @param begin
     * @param end
     * @return
     */
    private static int byte2Int(byte[] b, int begin, int end) {
        // Rejects ranges outside the array before any byte is read.
        if (begin < 0 || begin > end || end > b.length) {
            StringBuffer buff = new StringBuffer(128);
            buff.append("Index [").append(begin).append(", ").append(end);
            buff.append("] out of bounds [0, ").append(b.length).append(']');

            throw new IndexOutOfBoundsException(buff.toString());
        }

        int nResult = 0;
        for (int i = begin; i < end; i++) {
            // 移位量按32取模，因此对后续的4字节组同样适用
            int nTmpVal = b[i] << 8 * (3 - i);
            // The byte is sign-extended before shifting, so masking by its position in the 4-byte
            // group keeps only its eight bits; e.g. byte 0x90 at index 3 is -112, shifted by 0 and
            // masked to 0x90, which is 144.
            switch (i % 4) {
                case 0:
                    nTmpVal &= 0xFF000000;
                    break;
                case 1:
                    nTmpVal &= 0x00FF0000;
                    break;
                case 2:
                    nTmpVal &= 0x0000FF00;
                    break;
                case 3:
                    nTmpVal &= 0x000000FF;
                    break;
                default:
                    break;
            }
            nResult |= nTmpVal;
        }

        return nResult;
    }

    public static void main(String[] args) {

    }
}
