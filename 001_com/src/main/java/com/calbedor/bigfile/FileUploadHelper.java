/*
 * Coordinates resumable uploads of large files split into 512 KiB parts, each sent Base64-encoded
 * with its own MD5. Each part is written at its offset into a target file under the configured BF
 * directory, named from the user id and the original name. determinUploadedPart tells the client
 * which part to send next, and keeps progress either in per-file properties files or in
 * XWCMBIGFILEPART rows. saveData2File decodes, verifies, writes and re-reads each part; after the
 * last part it compares a random sample of part digests. One lazily created instance holds the
 * allowed extensions and the base directory read from ConfigServer.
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
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.infra.util.store.FileWrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileUploadHelper {
	private static final Logger LOG = Logger.getLogger(FileUploadHelper.class);

	/**
	 * 524288 bytes; part n (1-based) starts at byte (n-1)*PART_SIZE, and a file has
	 * ceil(size/PART_SIZE) parts.
	 */
	public static final int PART_SIZE = 512 * 1024;
	private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile FileUploadHelper instance;
	/**
	 * Static but filled by the constructor, which runs once for the singleton.
	 */
	private static final Set ALLOW_UPLOAD_FILES = new HashSet(64);
	/**
	 * The write loop runs while retryTimes >= 0, so a part gets up to six write-and-verify rounds.
	 */
	private static final int WRITE_RETRY_TIMES = 5;
	/**
	 * Stored failure count per part at which saveData2File throws instead of recording another
	 * failure.
	 */
	private static final int MAX_UPLOAD_TRY = 10;
	private static final int ONE_MEGBYTE = 1024 * 1024;
	/**
	 * Base directory for saved files; built from an empty path when BF is not configured.
	 */
	private final FileStore BF_DIR;

	private FileUploadHelper() {
		ConfigServer server = ConfigServer.getServer();
		String suffix = server.getInitProperty("FILE_UPLOAD_ALLOW_SUFFIX");
		if (suffix == null) {
			LOG.warn("No config: FILE_UPLOAD_ALLOW_SUFFIX");
			suffix = "";
		}
		suffix = suffix.toLowerCase();
		// Entries are lower-cased but not trimmed, so "doc, pdf" stores " pdf" with its space.
		ALLOW_UPLOAD_FILES.addAll(Arrays.asList(suffix.split(",")));

		String dir = server.getInitProperty("BF");
		if (dir == null) {
			dir = "";
			LOG.fatal("Error, the bigfiles dir did not config properly.");
		}
		BF_DIR = new FileService(dir);
	}

	public static FileUploadHelper getInstance() {
		if (instance == null) {
			synchronized (FileUploadHelper.class) {
				if (instance == null) {
					instance = new FileUploadHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Lower-cases the extension from CMyFile.extractFileExt and looks it up in the configured set;
	 * a null name is rejected.
	 */
	public boolean allowUploadFile(String filename) {
		if (filename == null) {
			return false;
		}
		String fileext = CMyFile.extractFileExt(filename);
		fileext = fileext.toLowerCase();
		return ALLOW_UPLOAD_FILES.contains(fileext);
	}

	/**
	 * Returns {next 1-based part index, part count}. When bWithSQL is true, progress is tracked in
	 * database rows; otherwise it is tracked in a properties file plus an index directory under
	 * BFPartDataHelper's paths.
	 */
	public String[] determinUploadedPart(User user, String filename,
			String fileDigest, long fileSize, boolean bWithSQL)
			throws WCMException {
		if (bWithSQL) {
			return determinUploadedPart(user, filename, fileDigest, fileSize);
		}
		String sSavedFileName = getSavedFileName(user.getId(), filename);
		BFPartDataHelper partHelper = new BFPartDataHelper(
				CMyFile.extractMainFileName(sSavedFileName));
		CMyFile.makeDir(partHelper.BF_PATH, true);
		int unUploadPartIndex = getNextPartIndexUnUploded(sSavedFileName, fileDigest);
		// Multiplying by 1d forces floating-point division, so a partial last part is counted:
		// 1,300,000 / 524288 = 2.48 gives 3.
		int partCount = (int) Math.ceil(fileSize / (PART_SIZE * 1d));
		// A result of 0, including when the saved file does not exist yet, starts the upload
		// afresh by writing the properties file and then asking for part 1.
		if (unUploadPartIndex == 0) {
			FileService bfIndexFile = new FileService(partHelper.BF_PATH,
					CMyFile.extractMainFileName(sSavedFileName) + ".properties");
			OutputStream fos = null;
			Properties properties = new Properties();
			properties.setProperty("FileDigest", fileDigest);
			properties.setProperty("PartCount", String.valueOf(partCount));
			properties.setProperty("CrUser", user.getName());
			properties.setProperty("CrTime", CMyDateTime.now().toString());
			try {
				fos = bfIndexFile.getOutputStream();
				properties.store(fos, null);
			} catch (IOException ex) {
				throw new WCMException("读文件时错误", ex);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception ex) {
				}
			}

			CMyFile.makeDir(partHelper.BF_INDEX_PATH, false);
            
            unUploadPartIndex = 1;
		}

		return new String[] { String.valueOf(unUploadPartIndex),
				String.valueOf(partCount) };
	}
	

	/**
	 * Same contract as the flag variant, with progress kept in XWCMBIGFILEPART: on a fresh start
	 * it saves one BigFilePart per part, indexed 1..partCount.
	 */
	public String[] determinUploadedPart(User user, String filename, String fileDigest, long fileSize) throws WCMException {
		DebugTimer timer = new DebugTimer();
		String savedFilename = getSavedFileName(user.getId(), filename);
		int unUploadPartIndex = getMinPartIndexUnUploaded(savedFilename, fileDigest);
		int partCount = (int) Math.ceil(fileSize / (PART_SIZE * 1d));
		if (unUploadPartIndex == 0) {
			BigFilePart part;
			int len = partCount;
			for (int i = 0; i < len; i++) {
				part = new BigFilePart();
				part.setPartIndex(i+ 1);
				part.setFileDigest(fileDigest);
				part.setFilename(savedFilename);
				part.setPartCount(partCount);
				part.save(user);
			}
			unUploadPartIndex = 1;
		}

		return new String[] { String.valueOf(unUploadPartIndex), String.valueOf(partCount) };
	}
	
	/**
	 * Walks the files listed in the index directory and returns the position of the first one
	 * whose Uploaded property is not "1". A missing property counts as not uploaded, and the file
	 * count is returned when all are marked.
	 */
	private int getNextPartIndexUnUploded(String sSavedFileName, String fileDigest) throws WCMException {
		FileStore savedFile = new FileService(BF_DIR, sSavedFileName);
		if (!savedFile.exists()) {
			return 0;
		}
		BFPartDataHelper partHelper = new BFPartDataHelper(CMyFile.extractMainFileName(sSavedFileName));
		FileStore[] files = new FileService(partHelper.BF_INDEX_PATH).listFiles();
		for (int i = 0; i<files.length; i++) {
			FileStore file = files[i];
			if (!file.exists()) {
				return i;
			}
			Properties properties = new Properties();
			InputStream in = null;
			try {
				in = file.getInputStream();
				properties.load(in);
			} catch (IOException e) {
				throw new WCMException("读文件错误", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignore) {
					}
				}
			}
			boolean bUploaded = "1".equals(properties.getProperty("Uploaded", "0"));
			if (!bUploaded) {
				return i;
			}
		}
		return files.length;
	}

    /**
     * Returns 0 when the saved file is absent; otherwise returns the lowest part index still
     * marked UPLOADED=0 for this name and digest.
     */
    private int getMinPartIndexUnUploaded(String filename, String fileDigest) throws WCMException {
    	FileStore savedFile = new FileService(BF_DIR, filename);
    	if (!savedFile.exists()) {
    		return 0;
    	}
    	
        String sql = "select min(PARTINDEX) from XWCMBIGFILEPART where FILENAME=? and FILEDIGEST=? and UPLOADED=0";
        DBManager dbman = DBManager.getDBManager();
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            int partIndex = 0;
            conn = dbman.getConnection();
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, filename);
            pstmt.setString(2, fileDigest);
            rs = pstmt.executeQuery();
            // MIN over no matching rows yields NULL, which getInt maps to 0.
            if (rs.next()) {
                partIndex = rs.getInt(1);
            }

            return partIndex;
        } catch (Exception e) {
            throw new WCMException(40,
            	"Failed to get partindex.", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignore) {}
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ignore) {}
            }
            if (conn != null) {
                try {
                    dbman.freeConnection(conn);
                } catch (Exception ignore) {}
            }
        }
    }

	/**
	 * Returns {next part index, part count}. {"0","0"} comes back when the part directory is
	 * missing, the index is outside 1..partCount, or the final check fails. A failed part returns
	 * its own index so the client resends it.
	 */
	public String[] saveData2File(User user, PartData partData)
			throws WCMException {
		
		String sSavedFilenName = getSavedFileName(user.getId(), partData.filename);
		
		BFPartDataHelper partHelper = new BFPartDataHelper(CMyFile.extractMainFileName(sSavedFilenName));
		FileStore bfFile = new FileService(partHelper.BF_PATH);
		if (!bfFile.exists()) {
			return new String[] { "0", "0" };
		}

		int nPartCount = partHelper.getPartCount(partData);
		if (partData.partIndex < 1 || partData.partIndex > nPartCount) {
			LOG.warn("The part index is out of range: " + partData.partIndex);
			return new String[] { "0", "0" };
		}
		byte[] data = BASE64DecoderStream.decode(partData.data);
		String digest = digestDataWithMD5(data);
		String partDigest = partData.partDigest;
		if (LOG.isDebugEnabled()) {
			LOG.debug("digest: " + digest);
			LOG.debug("partDigest: " + partDigest);
		}
		int partIndex = partData.partIndex;
		boolean writed = false;
		// Only bytes whose MD5 equals the client's partDigest are written; a mismatch goes
		// straight to the failure count.
		if (digest.equals(partDigest)) {
			FileStore savedFile = new FileService(BF_DIR, sSavedFilenName);
			// The long cast avoids int overflow: part 5000 starts at 4999*524288 = 2,620,915,712,
			// above Integer.MAX_VALUE.
			long startPointer = (partData.partIndex - 1) * (long) PART_SIZE;
			RandomAccessFile raf = null;
			int retryTimes = WRITE_RETRY_TIMES;
			// Each round writes, then re-opens the file read-only and compares the MD5 of what
			// landed on disk. A 200 ms pause follows every round, including the one that succeeds.
			while (!writed && (retryTimes >= 0)) {
				try {
					raf = new RandomAccessFile(new FileWrapper(savedFile), "rw");
					raf.seek(startPointer);
					raf.write(data);
				} catch (Exception ex) {
					// Earlier write errors are silent; only the last attempt logs.
					if (retryTimes == 0) {
						LOG.error("Failed to write data to file.", ex);
					}
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (Exception e) {
						}
					}
				}
				// check
				try {
					savedFile = new FileService(BF_DIR, sSavedFilenName);
					raf = new RandomAccessFile(new FileWrapper(savedFile), "r");
					raf.seek(startPointer);
					byte[] writedData = new byte[data.length];
					int len;
					// If read hits end of file before any byte, the pointer is still at
					// startPointer, so len is 0 and the check fails for a non-empty part. A short
					// read hashes the whole buffer, including its zero tail.
					if ((len = raf.read(writedData)) == -1) {
						len = (int) (raf.getFilePointer() - startPointer);
						digest = digestDataWithMD5(writedData, 0, len);
					} else {
						digest = digestDataWithMD5(writedData);
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug("check digest: " + digest);
					}
					writed = digest.equals(partDigest);
				} catch (Exception e) {
					LOG.error("Failed to check.", e);
				} finally {
					if (raf != null) {
						try {
							raf.close();
						} catch (Exception ignore) {
						}
					}
				}

				retryTimes--;
				sleepAWhile(200);
			}
		} // finished write

		if (writed) {
			// Decided before partIndex is incremented: part 3 of 3 is final and returns {"4","3"}.
			boolean finished = partIndex >= nPartCount;
			partHelper.saveBFParted(partData);
			partIndex++;
			if (finished) {
				String sSavedFileName = getSavedFileName(user.getId(), partData.filename);
				// Runs only after the last part has been recorded; if it fails, {"0","0"} is
				// returned and deleteBigFilePart is not called.
				boolean fileOK = randomCheck(sSavedFileName,
						partData.filename, partData.fileDigest, nPartCount);
				if (!fileOK) {
					LOG.warn("The file final check failed. Unmatched file.");
					return new String[] { "0", "0" };
				}
				// 删除文件块
				partHelper.deleteBigFilePart();
			}
		} else {
			// On a failed write or a digest mismatch, the stored try count for this part is
			// raised. Once it reaches MAX_UPLOAD_TRY, the method throws instead.
			int tryUploadCount = partHelper.getTryUploadCount(partData);
			if (tryUploadCount >= MAX_UPLOAD_TRY) {
				throw new WCMException(50,
					"Failed to upload the file data.");
			}
			tryUploadCount++;
			partHelper.saveBFPartFail(partData, tryUploadCount);
		}

		return new String[] { String.valueOf(partIndex),
				String.valueOf(nPartCount) };
	}

	/**
	 * Rejects the file if its on-disk size gives a different part count, or if any sampled part
	 * digest differs from the PartDigest recorded by BFPartDataHelper.
	 */
	private boolean randomCheck(String _sSavedFileName, String originalName, String fileDigest, int partCount)
			throws WCMException {
		FileStore file = new FileService(BF_DIR, _sSavedFileName);
		long filesize = file.length();
		int count = (int) Math.ceil(filesize / (PART_SIZE * 1d));
		if (count != partCount) {
			return false;
		}

		RandPartDigest randParDigest = getRandDigest(new FileWrapper(file), originalName, filesize, partCount);
		if (randParDigest == null) {
			return false;
		}

		count = randParDigest.getPartCount();
		int[] partIndexes = randParDigest.getPartIndexes();
		String[] partDigests = randParDigest.getPartDigests();
		for (int i = 0; i < count; i++) {
			int partIndex = partIndexes[i];
			String partDigest = partDigests[i];
			BFPartDataHelper partHelper = new BFPartDataHelper(CMyFile.extractMainFileName(_sSavedFileName));
			Map<String, String> part = partHelper.getBFPartInfo(_sSavedFileName, partIndex);
			if (part == null || !partDigest.equals(part.get("PartDigest"))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Computes a whole-file MD5 and the MD5s of up to 10 randomly chosen parts, returning null on
	 * any failure. The file hash covers the original name in GBK, the size as decimal text, and
	 * either the whole file or its first and last megabyte.
	 */
	private static RandPartDigest getRandDigest(File file, String originalName, long filesize, int partCount) {
		RandPartDigest result = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");

			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = originalName.getBytes("GBK");
			digest.update(buffer);
			buffer = String.valueOf(filesize).getBytes();
			digest.update(buffer);

			int buffSize = 10 * 1024;
			buffer = new byte[buffSize];
			if (filesize > ONE_MEGBYTE) {
				int len;
				// The loop reads 102 full 10 KiB buffers (1,044,480 bytes), leaving len = 4096 for
				// the tail read, for exactly 1 MiB in total.
				for (len = ONE_MEGBYTE; len > buffSize; len -= buffSize) {
					raf.read(buffer);
					digest.update(buffer);
				}
				if (len > 0) {
					raf.read(buffer, 0, len);
					digest.update(buffer, 0, len);
				}
				// Jumps to the last megabyte and reads to end of file.
				raf.seek(filesize - ONE_MEGBYTE);
				len = -1;
				while ((len = raf.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} else {
				int len = -1;
				while ((len = raf.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			}

			// Indices come from nextInt(partCount), so they are 0-based and may repeat; they are
			// stored 1-based.
			int checkCount = Math.min(partCount, 10);
			result = new RandPartDigest(checkCount);
			result.setFileDigest(byteToHexString(digest.digest()));
			Random random = new Random(System.currentTimeMillis());
			while (checkCount > 0) {
				int partIndex = random.nextInt(partCount);
				raf.seek(partIndex * (long) PART_SIZE);
				int len = -1;
				int expectedCount = PART_SIZE;
				// The last part is read to end of file. Other parts read exactly PART_SIZE bytes:
				// 51 full buffers (522,240 bytes) plus 2048 bytes.
				if ((partIndex + 1) == partCount) {
					while ((len = raf.read(buffer)) != -1) {
						digest.update(buffer, 0, len);
					}
				} else {
					while (expectedCount > buffSize) {
						raf.read(buffer);
						digest.update(buffer);
						expectedCount -= buffSize;
					}
					if (expectedCount > 0) {
						raf.read(buffer, 0, expectedCount);
						digest.update(buffer, 0, expectedCount);
					}
				}

				// MessageDigest.digest() resets the digest, so each part hash covers only that
				// part's bytes, not the file hash input.
				String partDigest = byteToHexString(digest.digest());
				if (LOG.isDebugEnabled()) {
					LOG.debug((partIndex + 1) + ":" + partDigest);
				}
				result.setPartDigest((partIndex + 1), partDigest);

				checkCount--;
			}
		} catch (Exception e) {
			LOG.error("Failed to calc rand part digest.", e);
			return null;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception ignore) {
				}
			}
		}

		return result;
	}

	/**
	 * Emits two lowercase hex characters per byte, high nibble first; masking with 0x0f after the
	 * shift drops sign extension, so byte -1 becomes "ff".
	 */
	private static String byteToHexString(byte[] data) {
		int len = data.length;
		StringBuffer result = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			byte oneByte = data[i];
			result.append(HEX_DIGITS[(oneByte >>> 4) & 0x0f]);
			result.append(HEX_DIGITS[oneByte & 0x0f]);
		}
		return result.toString();
	}

	private static String digestDataWithMD5(byte[] data) {
		return digestDataWithMD5(data, 0, data.length);
	}

	private static String digestDataWithMD5(byte[] data, int offset, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data, offset, length);
			return byteToHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Uh-oh~~~, No MD5 digest?");
			}
		
			// Fallback used only if the MD5 algorithm is unavailable; the bytes are turned into a
			// String with the platform default charset first.
			return new CMyEncrypt().getMD5OfStr(new String(data, offset, length));
		}
	}

	/**
	 * Deletes every XWCMBIGFILEPART row for the name; failures are only logged.
	 */
	private void clearPartData(String filename) {
		String sql = "delete from XWCMBIGFILEPART where FILENAME=?";
		DBManager dbman = DBManager.getDBManager();
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = dbman.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, filename);
			pstmt.executeUpdate();
		} catch (Exception e) {
			LOG.error("Failed to clear file partdata.", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ignore) {
				}
			}
			if (conn != null) {
				try {
					dbman.freeConnection(conn);
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * An interrupt during the pause is swallowed.
	 */
	private void sleepAWhile(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the id, digest, try count and part count for one part; returns null unless exactly one
	 * row matches.
	 */
	private BigFilePart findPart(String savedFilename, int partIndex) throws WCMException {
		WCMFilter filter = new WCMFilter("","FILENAME=? AND PARTINDEX=?","","BIGFILEPARTID,PARTDIGEST,TRYUPLOADCOUNT,PARTCOUNT");
		filter.addSearchValues(savedFilename);
		filter.addSearchValues(partIndex);
		filter.setMaxRowNumber(1);

		BigFileParts parts = new BigFileParts();
		parts.open(filter);
		if (parts.size() == 1) {
			return (BigFilePart) parts.getAt(0);
		}

		return null;
	}

	/**
	 * Builds "bf" + hashCode of "userId#filename" + "." + extension; the hash can be negative,
	 * giving names such as bf-123.zip.
	 */
	public String getSavedFileName(int userId, String filename) {
		String fileInfo = (userId + "#" + filename);
		return ("bf" + fileInfo.hashCode() + "." + CMyFile.extractFileExt(filename));
	}
}
