/*
 * Stores and reads per-part upload state for one big file as Java properties files in a working
 * folder derived from the configured BF root and the file's main name. The constructor fixes
 * BF_PATH and BF_INDEX_PATH once, so every read, write and delete on an instance targets that one
 * file's folders. Reads merge a base properties file under BF_PATH with an optional per-part file
 * under BF_INDEX_PATH, and the per-part values win. Writes replace one per-part file, and
 * deleteBigFilePart removes the whole BF_PATH tree.
 */
package com.calbedor.bigfile;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.jfree.util.Log;

/**
 * 大文件分片状态信息的读写，按大文件分目录存放。
 */
public class BFPartDataHelper{
	
	private String BF_FOLDER = "BigFileTemp";
	private String BF_PART_FOLDER = "BigFilePart";
	public String BF_PATH = null;
	public String BF_INDEX_PATH = null;
	
	/**
	 * Builds the paths as <BF>/BigFileTemp/<main name>, plus BigFilePart/ for the part index
	 * folder; for BF=/data and main name a on a '/' system, BF_PATH is /data/BigFileTemp/a and
	 * BF_INDEX_PATH is /data/BigFileTemp/a/BigFilePart/.
	 */
	public BFPartDataHelper(String fileName){
		String bfPath = ConfigServer.getServer().getInitProperty("BF");
		String mainFileName = CMyFile.extractMainFileName(fileName);
		BF_PATH = bfPath + File.separator + BF_FOLDER + File.separator + mainFileName;
		// The trailing separator lets getBFPartInfo append partIndex + ".properties" directly to
		// this string.
		BF_INDEX_PATH = BF_PATH + File.separator + BF_PART_FOLDER + File.separator;
	}
	public int getPartCount(PartData pd) throws WCMException {
		// PartCount has no fallback here, so if the key is missing, Integer.parseInt(null) throws
		// NumberFormatException rather than WCMException.
		return Integer.parseInt(getBFPartInfo(pd).get("PartCount"));
	}

	public int getTryUploadCount(PartData pd) throws WCMException {
		// showNull supplies "0" as the fallback, so a part file without TryUploadCount reads as
		// zero tries.
		return Integer.parseInt(CMyString.showNull(getBFPartInfo(pd).get("TryUploadCount"), "0"));
	}

	public String getPartDigest(PartData pd) throws WCMException {
		return getBFPartInfo(pd).get("PartDigest");
	}

	public Map<String, String> getBFPartInfo(PartData pd) throws WCMException {
		// A user must be logged in in the current context, because the saved server-side name is
		// derived from the user id and pd.filename before the two-argument overload is called with
		// pd.partIndex.
		User loginUser = ContextHelper.getLoginUser();
		String fileName = FileUploadHelper.getInstance().getSavedFileName(
				loginUser.getId(), pd.filename);

		return getBFPartInfo(fileName, pd.partIndex);
	}

	/**
	 * 读文件...
	 * 
	 * @param fileName
	 *            在服务器上的文件名
	 * @param partIndex
	 *            片段号
	 * @return 对应文件的片段信息。
	 * @throws WCMException
	 */
	public Map<String, String> getBFPartInfo(String fileName, int partIndex)
			throws WCMException {
		// The base file <BF_PATH>/<main name>.properties must exist: a missing file raises
		// FileNotFoundException, which becomes the WCMException below.
		String realPartProperties = CMyString.setStrEndWith(BF_PATH, File.separatorChar) + 
				CMyFile.extractMainFileName(fileName) + ".properties";
		String newVersionPartProperties = BF_INDEX_PATH + partIndex + ".properties";
		
		Properties pp = new Properties();
		Properties newpp = new Properties();
		FileInputStream fis = null;
		FileInputStream newfis = null;
		try {
			fis = new FileInputStream(realPartProperties);
			pp.load(fis);
 			// The per-part file is optional; when it is absent, only the base values are returned.
 			if (CMyFile.fileExists(newVersionPartProperties)) {
				newfis = new FileInputStream(newVersionPartProperties);
				newpp.load(newfis);
			}
		} catch (IOException e) {
			throw new WCMException("\u8bfb\u6587\u4ef6\u9519\u8bef", e);
		} finally {
			// Close failures are swallowed so they cannot replace the load result or the
			// WCMException already being thrown.
			try {
                if (fis != null) fis.close(); // 关闭文件
                if (newfis != null) newfis.close(); 
            } catch (Exception e) {
                ;
            }
		}
		// Per-part keys such as PartDigest, TryUploadCount and Uploaded override same-named base
		// keys, while PartCount, which saveBigFilePart never writes, comes from the base file.
		pp.putAll(newpp);
		@SuppressWarnings("unchecked")
		Map<String, String> res = (Map<String, String>) (Map) pp;
		return res;
	}

	/**
	 * 保存完成....
	 * 
	 * @param pd
	 *            文件数据.
	 * @throws WCMException
	 */
	public void saveBFParted(PartData pd) throws WCMException {
		// A finished part resets the try count to 0 and sets Uploaded to 1.
		saveBigFilePart(pd, 0, 1);
	}
	
	public void saveBFPartFail(PartData pd, int tryUploadCount)
			throws WCMException {
		// A failed part stores the given try count as is, so any increment must happen before this
		// call, and sets Uploaded to 0.
		saveBigFilePart(pd, tryUploadCount, 0);
	}

	public void saveBigFilePart(PartData pd, int tryUploadCount, int uploaded)
			throws WCMException {
		saveBigFilePart(pd.filename, pd.partIndex, pd.partDigest,
				tryUploadCount, uploaded);
	}

	/**
	 * Each call overwrites <BF_INDEX_PATH>/<partIndex>.properties with exactly these three keys
	 * and drops any earlier content; the folder must already exist, because FileOutputStream
	 * creates no directories and the failure becomes WCMException.
	 */
	public void saveBigFilePart(String fileName, int partIndex,
			String partDigest, int tryUploadCount, int uploaded)
			throws WCMException {
		/*
		 * 每次写到一个文件中.
		 */
		FileOutputStream fos = null;
		Properties pp = new Properties();
		// A null partDigest makes Properties.put throw NullPointerException.
		pp.put("PartDigest", partDigest);
		pp.put("TryUploadCount", String.valueOf(tryUploadCount));
		pp.put("Uploaded", String.valueOf(uploaded));
		try {
			fos = new FileOutputStream(new File(BF_INDEX_PATH, partIndex + ".properties"));
			pp.store(fos, null);
		} catch (IOException e) {
			throw new WCMException("\u5199\u6587\u4ef6\u5f02\u5e38", e);
		} finally {
			try {
                if (fos != null) fos.close(); // 关闭文件
            } catch (Exception e) {
                ;
            }
		}

	}

	/**
	 * 删除临时分片文件..
	 * @throws WCMException 
	 */
	public void deleteBigFilePart() throws WCMException {
		try {
			// Removes the base and per-part files in one step; a failure is only logged, not
			// propagated to the caller.
			CMyFile.deleteDir(BF_PATH);
		} catch (Exception e) {
			//不忽略，但是只写一个错误日志.
			Log.error("\u4e0a\u4f20\u6587\u4ef6\u5b8c\u6210\uff01\u5220\u9664\u4e34\u65f6\u788e\u7247\u65f6\u5b58\u5728\u95ee\u9898\uff0c\u8bf7\u624b\u5de5\u5220\u9664...",e);
		}
	}
}
