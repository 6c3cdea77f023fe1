/*
 * Receives one piece of a large file that was split into parts and writes it into the right place
 * of a single file under a configured directory. readFileData runs the steps in order: readHead
 * parses a fixed 268-byte header into the instance fields, allowUploadFile checks the name's
 * extension against a shared whitelist, and readData copies the rest of the stream to the offset
 * given by the part number. The whitelist and target directory are static and are loaded from
 * configuration the first time an instance is built. The per-part fields make each instance hold
 * the state of one request.
 */
package com.calbedor.bigfile;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 大文件分片上传，将上传的片段写入临时目录中的文件。
 */
public class FileUploader {
	/**
	 * System config key read by getMaxPartSize to limit the size of one part.
	 */
	private static final String KEY_MAXPARTSIZE = "FILEUPLOAER_MAX_PARTSIZE";
	
	private static final Logger LOG = Logger.getLogger(FileUploader.class);

	private static final int BUFFER_SIZE = 10240;
	
	/**
	 * Lower-cased extensions that may be uploaded; shared by all instances and filled by
	 * initIfNeed.
	 */
	private static final Set ALLOW_UPLOAD_FILES = new HashSet(32);
	
	private static final int ONE_MEGBYTE = 1024 * 1024;
	
	/**
	 * Directory that receives the assembled files, taken from the "BF" init property.
	 */
	private static File BF_DIR;
	
	/**
	 * 全部片段数
	 */
	private int m_nTotalPartCount;
	
	/**
	 * 当前片段数
	 */
	private int m_nCurrentPart;
	
	/**
	 * 当前片段大小
	 */
	private int m_nCurrentPartSize;
	
	/**
	 * 当前文件
	 */
	private String m_sFileInfo;
	
	FileUploader() {
	    initIfNeed();
	}
	
	private void initIfNeed() {
	    // An empty set means configuration is not loaded yet. A missing suffix property still adds
	    // one empty-string entry, so loading is not repeated.
	    if (!ALLOW_UPLOAD_FILES.isEmpty()) {
	        return;
	    }
		synchronized(ALLOW_UPLOAD_FILES) {
			ConfigServer config = ConfigServer.getServer();
			String sValue = config.getInitProperty("FILE_UPLOAD_ALLOW_SUFFIX");
			if (sValue == null) {
				LOG.warn("No config: FILE_UPLOAD_ALLOW_SUFFIX");
				sValue = "";
			}
			sValue = sValue.toLowerCase();
			// "pdf,DOC" becomes {"pdf", "doc"}, so allowUploadFile can compare without regard to
			// case.
			ALLOW_UPLOAD_FILES.addAll(Arrays.asList(sValue.split(",")));		
			sValue = config.getInitProperty("BF");
			if (sValue == null) {
			    sValue = "";
			    LOG.fatal("Error, the bigfiles dir did not config properly.");
			}
			BF_DIR = new File(sValue);
		}		
	}
	
	/**
	 * 读取文件头及文件数据
	 */
	public Result readFileData(InputStream input)throws IOException {
		// The header must be parsed first because the extension check and readData both use the
		// fields it sets.
		if (! readHead(input)) {
			return Result.HEADER_ERROR;
		}
		if(!allowUploadFile()){
			return Result.FORBIDDEN_ERROR;
		}
		if (! readData(input)) {
			return Result.DATA_ERROR;
		}
		return new Result(Result.FLAG_SUCCESS, "s-" + makeFileName(m_sFileInfo));
	}
	
	public static String makeFileName(String filename) {
        // The name depends only on the client file name, so every part of the same file maps to
        // the same target file. hashCode may be negative, giving a name such as "bf-42.txt".
        return "bf" + filename.hashCode() + "." + CMyFile.extractFileExt(filename);
	}
	
	/**
	 * 读取文件数据
	 */
	private boolean readData(InputStream input){
		RandomAccessFile raf = null;
		try {
			long lMaxPartSize = getMaxPartSize();
			File file = new File(BF_DIR, makeFileName(m_sFileInfo));
			raf = new RandomAccessFile(file, "rw");
			// Each earlier part is taken to fill exactly the maximum part size, so part 3 with a
			// 1048576-byte limit starts at offset 2097152. The product is computed as a long, so
			// large part numbers do not overflow int.
			raf.seek((m_nCurrentPart - 1) * lMaxPartSize);
			long lStart = raf.getFilePointer();
			byte[] buff = new byte[BUFFER_SIZE];
			int len = input.read(buff);
			while (len != -1) {
				// Rejects the part as soon as the bytes written so far plus the next chunk would
				// pass the size declared in the header.
				if (raf.getFilePointer() - lStart + len > m_nCurrentPartSize) {
					return false;
				}
				raf.write(buff, 0, len);
				len = input.read(buff);
			}
			long lEnd = raf.getFilePointer();
			// Succeeds only when the stream supplied exactly the declared size; a short stream
			// falls through to false.
			if(m_nCurrentPartSize==(lEnd-lStart)){
				return true;
			}
		} catch (Exception e) {
			LOG.error("Read upload file data failed.[FileInfo: " + this.m_sFileInfo + ", " + this.m_nCurrentPart + "]" , e);
		} finally{
			// The finally block runs on every return, so both the file and the caller's stream are
			// closed here.
			if(raf!=null){
				try {
					raf.close();
				} catch (Exception e) {}
			}
			if(input!=null){
				try {
					input.close();
				} catch (Exception e) {}
			}
		}
		return false;	
	}		

	/**
	 * 获取切分片段的大小限制
	 */
	public static int getMaxPartSize(){
		ConfigServer config =ConfigServer.getServer();
        int nMaxPartSize = ONE_MEGBYTE;
        try {
            // A missing, zero, negative or unparsable value falls back to 1048576: "524288" gives
            // 524288, while "abc" gives 1048576.
            nMaxPartSize = Integer.parseInt(config.getSysConfigValue(KEY_MAXPARTSIZE, "0"));
            if (nMaxPartSize <= 0) {
                nMaxPartSize = ONE_MEGBYTE;
            }
        } catch (Exception ex) {}	
        return nMaxPartSize;
	}
	
	/**
	 * 读取文件头<br>
	 * 头信息长度为4+4+4+256=268<br>
	 * 用于读取当前片段数，总片段数，当前片段大小，文件名
	 */
	private boolean readHead(InputStream is){
		byte[] byteInfo = new byte[268];
		try {
			// 一次read可能读不满268字节，循环读取直至读满或流结束
			int nRead = 0;
			// If the stream ends early, the unread header bytes stay zero, so the part-number
			// check then rejects part 0.
			while (nRead < byteInfo.length) {
				int n = is.read(byteInfo, nRead, byteInfo.length - nRead);
				if (n == -1) {
					break;
				}
				nRead += n;
			}
		} catch (IOException e) {
			LOG.error("Read upload headinfo faield.", e);
			return false;
		}	

		//读取共4字节，当前数据部分数
		this.m_nCurrentPart = byte2Int(byteInfo,0,4);
		//读取共4字节，本次提交的总数据部分数
		this.m_nTotalPartCount = byte2Int(byteInfo,4,8);
		//读取共4字节，当前数据片段大小
		this.m_nCurrentPartSize=byte2Int(byteInfo,8,12);
		//读取共256字节，当前文件名
		try{
			this.m_sFileInfo=new String(byteInfo,12,256,"GBK");
			// trim drops the NUL padding after the name, since it strips characters up to U+0020.
			this.m_sFileInfo=this.m_sFileInfo.trim();
		}catch(UnsupportedEncodingException e){

		}
		
		if (LOG.isDebugEnabled()) {
			LOG.info("file upload: " + m_sFileInfo + ", part: " + m_nCurrentPart + ", total: " + m_nTotalPartCount);			
		}
		
		// Part numbers are 1-based and may not exceed the total; for example, part 4 of 3 is
		// rejected.
		if (m_nTotalPartCount < 1 || m_nCurrentPart < 1 || m_nCurrentPart > m_nTotalPartCount) {
			LOG.error("Invalid upload part index.[FileInfo: " + m_sFileInfo + ", part: " + m_nCurrentPart + ", total: " + m_nTotalPartCount + "]");
			return false;
		}
		// The upper limit keeps a part from running into the next part's region, which readData
		// places at fixed multiples of the maximum size.
		if (m_nCurrentPartSize < 0 || m_nCurrentPartSize > getMaxPartSize()) {
			LOG.error("Invalid upload part size.[FileInfo: " + m_sFileInfo + ", size: " + m_nCurrentPartSize + "]");
			return false;
		}
		
		return true;			
	}
	
	/**
	 * 判断是否允许上传该文件
	 */
	private boolean allowUploadFile(){
		// The extension is lower-cased so that "A.PDF" matches "pdf".
		String sExt=CMyFile.extractFileExt(m_sFileInfo).toLowerCase();
		return ALLOW_UPLOAD_FILES.contains(sExt);
	}
	
	/**
	 * 字节流转换为整数（高位在前）
	 * @param b 字节数组
	 * @param ibeg 起始位置（含）
	 * @param iend 结束位置（不含）
	 */
	private static int byte2Int(byte[] b,int ibeg,int iend){
		if (ibeg < 0 || ibeg > iend || iend > b.length) {
			StringBuffer sb = new StringBuffer(128);
			sb.append("Index [").append(ibeg).append(", ").append(iend);
			sb.append("] out of bounds [0, ").append(b.length).append(']');
			throw new IndexOutOfBoundsException(sb.toString());
		}
		
		int ret = 0;
		for(int i=ibeg;i<iend;i++){
			// Each byte is shifted toward its place and then masked to 8 bits, which removes the
			// sign extension of negative bytes. At offset 0, the bytes 00 00 01 2C give 300.
			int tmp=b[i]<<8*(3-i);
			switch(i%4){
				case 0: tmp&=0xff000000;
				break;
				case 1: tmp&=0x00ff0000;
				break;
				case 2: tmp&=0x0000ff00;
				break;
				case 3: tmp&=0x000000ff;
				break;
				default:
			}
			ret|=tmp;
		}
		return ret;		
	}
	
	public static void main(String[] args) {
	}		
}
