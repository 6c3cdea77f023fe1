/*
 * Computes MD5 digests for files under an application directory, keyed by each file's path
 * relative to that directory with forward slashes, and stores or compares them as Properties.
 * digest writes the map to the store file given to the constructor, digestAppMD5 returns it
 * instead, and getDifference loads the stored map and reports files that are new or whose content
 * changed. Each walk uses a FileFilter that descends into subdirectories, skips any directory
 * named .svn and always rejects, so listFiles only serves to visit files. All hashing shares the
 * instance's MessageDigest and read buffer, so concurrent calls on one instance would interleave
 * that state.
 */
package com.calbedor.util;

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

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 生成应用文件数字签名
 * </p>
 * <p>
 * Description: 生成应用文件MD5数字签名，数字签名文件为properties文件
 * </p>
 * 
 */
public class MD5Digest {

	private static Logger logger = Logger.getLogger(MD5Digest.class);

	private static final int BUFFER_LENGTH = 4096;
	/**
	 * Read buffer reused by every digest(File) call on this instance.
	 */
	private final byte BUFFER[] = new byte[BUFFER_LENGTH];
	private String m_sAppDir, m_sDigestStoreFile;
	/**
	 * Recreated by each walk and by digest(String); digest(File) resets it before each file, or
	 * creates it if no walk has run yet.
	 */
	private MessageDigest m_oDigest;

	/**
	 * @param appDir
	 * @param digestStoreFile
	 */
	public MD5Digest(String appDir, String digestStoreFile) {
		super();
		m_sAppDir = appDir;
		m_sDigestStoreFile = digestStoreFile;
	}

	public void digest() throws Exception {
		final Properties props = new Properties();
		File appDirF = new File(m_sAppDir);
		if (!appDirF.exists() || !appDirF.isDirectory()) {
			throw new Exception("Invlaid application dir: " + m_sAppDir);
		}

		// Root path length plus one for the separator, e.g. root /app (length 4) turns
		// /app/js/a.js into the key js/a.js.
		final int APP_DIR_LEN = appDirF.getAbsolutePath().length() + 1;
		m_oDigest = MessageDigest.getInstance("MD5");
		appDirF.listFiles(new FileFilter() {

			public boolean accept(File file) {
				if (file.isDirectory()) {
					if(!".svn".equals(file.getName())){
						// Recursing with the same filter reaches nested files; because accept
						// returns false, the listing results themselves are discarded.
						file.listFiles(this);
					}
				} else {
					// resourcename, digest
					String relativeName = file.getAbsolutePath().substring(APP_DIR_LEN).replace(File.separatorChar, '/');
					props.put(relativeName, digest(file));
				}
				return false;
			}
		});

		storeResult(props);
	}

	/**
	 * 为项目生成文件MD5数字签名信息，并返回
	 * 
	 * @param appDir
	 * @return
	 * @throws Exception
	 */
	public Properties digestAppMD5(String appDir) throws Exception {
		// Performs the same walk as digest(), but over the argument directory, returning the map
		// without writing it to the store file.
		final Properties props = new Properties();
		File appDirF = new File(appDir);
		if (!appDirF.exists() || !appDirF.isDirectory()) {
			throw new Exception("Invlaid application dir: " + appDir);
		}

		final int APP_DIR_LEN = appDirF.getAbsolutePath().length() + 1;
		m_oDigest = MessageDigest.getInstance("MD5");
		appDirF.listFiles(new FileFilter() {

			public boolean accept(File file) {
				if (file.isDirectory()) {
					if(!".svn".equals(file.getName())){
						file.listFiles(this);
					}
				} else {
					// resourcename, digest
					String relativeName = file.getAbsolutePath().substring(APP_DIR_LEN).replace(File.separatorChar, '/');
					props.put(relativeName, digest(file));
				}
				return false;
			}
		});

		return props;
	}

	/**
	 * One changed file: modified is true when the stored digest differs and false when no entry
	 * was stored, which toString shows as added. Equality and hash use only the name.
	 */
	public static class DifferenceRecord {
		private String m_sFileName;
		private boolean m_bModified;

		public DifferenceRecord(String fileName) {
			this(fileName, true);
		}

		public DifferenceRecord(String fileName, boolean modified) {
			m_sFileName = fileName;
			m_bModified = modified;
		}

		public String getName() {
			return m_sFileName;
		}

		public boolean isModified() {
			return m_bModified;
		}

		public boolean equals(Object oth) {
			if (this == oth) {
				return true;
			} else if (oth == null || !(oth instanceof DifferenceRecord)) {
				return false;
			} else {
				return m_sFileName.equals(((DifferenceRecord) oth).m_sFileName);
			}
		}

		public int hashCode() {
			return m_sFileName.hashCode();
		}

		public String toString() {
			return m_sFileName + ":" + (m_bModified ? "modified" : "added");
		}
	}// end of class define;

	/**
	 * 比较应用目录和标准的数字签名，将不一致的文件名以绝对路径存放到结果集中
	 * 
	 * @return 树集类型，其内部对象是{@link DifferenceRecord}
	 */
	public Set getDifference() throws Exception {
		// Ordered by name only, so a second record with an equal name is not added.
		final TreeSet os = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				DifferenceRecord dr1 = (DifferenceRecord) o1;
				DifferenceRecord dr2 = (DifferenceRecord) o2;
				return dr1.getName().compareTo(dr2.getName());
			}
		});

		File appDirF = new File(m_sAppDir);
		if (!appDirF.exists() || !appDirF.isDirectory()) {
			throw new Exception("Invlaid application dir: " + m_sAppDir);
		}

		// The store file must exist; opening a missing file throws FileNotFoundException out of
		// this method.
		Properties p = loadStandardDigest();
		final Properties props = p;
		final int APP_DIR_LEN = appDirF.getAbsolutePath().length() + 1;
		m_oDigest = MessageDigest.getInstance("MD5");

		// just support add and modify, not delete
		appDirF.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					if(!".svn".equals(file.getName())){
						file.listFiles(this);
					}
				} else {
					String relativeName = file.getAbsolutePath().substring(APP_DIR_LEN).replace(File.separatorChar, '/');
					// The lookup uses the relative key, but the record holds the absolute path;
					// files whose digest matches produce no record.
					String sigValue = props.getProperty(relativeName);
					// not exists, just add
					if (sigValue == null) {
						os.add(new DifferenceRecord(file.getAbsolutePath(),false));
					} else {//modify
						String digest = digest(file);
						if (!sigValue.equals(digest)){
							os.add(new DifferenceRecord(file.getAbsolutePath()));
						}
					}
				}
				return false;
			}
		});

		return os;
	}

	private Properties loadStandardDigest() throws Exception {
		Properties p = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(m_sDigestStoreFile);
			p.load(fis);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return p;
	}

	public String digest(File file) {
		String sResult = "";
		FileInputStream fis = null;
		// The whole file is buffered in memory, sized from file.length(), before it is hashed.
		ByteArrayOutputStream os = new ByteArrayOutputStream((int) file.length());

		try {
			fis = new FileInputStream(file);
			int len = -1;
			while ((len = fis.read(BUFFER, 0, BUFFER_LENGTH)) != -1) {
				os.write(BUFFER, 0, len);
			}
			os.flush();
		} catch (Exception ex) {
			// 读取失败时按已读取的内容计算
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}

		if (m_oDigest != null) {
			m_oDigest.reset();
		}
		else {
			try {
				m_oDigest = MessageDigest.getInstance("MD5");
			}catch(Exception ex){
				logger.error("Fail to instance MD5 Dig",ex);
			}
		}
		m_oDigest.update(os.toByteArray());
		// BigInteger drops leading zeros, e.g. a digest whose first byte is 0x0a yields 31 hex
		// characters rather than 32; stored and fresh values both come from this method, so they
		// still compare equal.
		sResult = new BigInteger(1, m_oDigest.digest()).toString(16);
		return sResult;
	}

	/**
	 * 生成单个文件的MD5，如果文件不存在则返回空字符串
	 * 
	 * @param sFileName
	 * @return 文件的MD5数字签名，为十六进制格式
	 * @throws Exception
	 */
	public String digest(String sFileName) throws Exception {
		// Returns an empty string for a missing path or a directory; otherwise creates a fresh MD5
		// instance before hashing.
		File fTemp = new File(sFileName);
		if (fTemp.exists() && fTemp.isFile()) {
			m_oDigest = MessageDigest.getInstance("MD5");
			return digest(fTemp);
		}
		return "";
	}

	/**
	 * 将第一个MD5数字签名文件中有而第二个文件中没有的项写入结果文件
	 * 
	 * @param bigPropertiesFileName
	 * @param smallPropertiesFileName
	 * @param resultFileName
	 * @throws Exception
	 */
	public void generaterDelListFile(String bigPropertiesFileName, String smallPropertiesFileName, String resultFileName)
			throws Exception {

		// Keeps the entries, with their digests, whose keys occur only in the first file, e.g.
		// keys a and b against a file holding only a give a result holding b.
		Properties bigProperties = new Properties();
		bigProperties.load(new FileInputStream(new File(bigPropertiesFileName)));
		Properties smallProperties = new Properties();
		smallProperties.load(new FileInputStream(new File(smallPropertiesFileName)));

		Enumeration en = bigProperties.propertyNames();
		String eleName = "";

		Properties resultProperties = new Properties();
		while (en.hasMoreElements()) {
			eleName = (String) en.nextElement();
			if (!smallProperties.containsKey(eleName)) {
				resultProperties.put(eleName, bigProperties.get(eleName));
			}
		}
		storeResult(resultProperties, resultFileName);
	}

	private void storeResult(Properties p) throws FileNotFoundException, IOException {
		storeResult(p, m_sDigestStoreFile);
	}

	/**
	 * Creates missing parent directories, then overwrites any existing file with the properties.
	 */
	private void storeResult(Properties p, String storeFilename) throws FileNotFoundException, IOException {
		FileOutputStream fos = null;
		try {
			File storeF = new File(storeFilename);
			File parentF = storeF.getParentFile();
			if (parentF != null && !parentF.exists()) {
				parentF.mkdirs();
			}
			fos = new FileOutputStream(storeF);
			p.store(fos, "wcmapp file md5 digest.");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Builds the digest file for each listed application, storing it beside the application
	 * directory as that name plus .properties.
	 */
	public static void main(String args[])
	 {
		String appsDir = "D:\\TRS\\TRSWCMV65_07221\\Tomcat\\webapps\\";
		String arrApps[] = { "wcm"};
		try {
			for (int i = 0; i < arrApps.length; i++) {
				new MD5Digest(appsDir + arrApps[i], appsDir + arrApps[i] + ".properties").digest();
				System.out.println("generate media files MD5 datas finished!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
}
