/*
 * Computes MD5 hashes for every regular file under an application directory, skipping any
 * directory named .svn, and keys each hash by its path relative to that root with '/' separators.
 * digest() writes the map to the store file, digestAppMD5 returns it, and getDifference hashes the
 * tree again and compares it with the store file to report added or changed files.
 * generaterDelListFile compares two stored maps without touching the disk tree. Every hash goes
 * through digest(File), which reuses the shared BUFFER and m_oDigest fields, so one instance
 * hashes one file at a time.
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
 * 生成应用目录下所有文件的MD5摘要属性文件
 */
public class MD5Digest {
	private static Logger logger = Logger.getLogger(MD5Digest.class);
	private static final int BUFFER_LENGTH = 4*1024;
	// 读取文件内容时共用的缓冲区
	private final byte[] BUFFER = new byte[BUFFER_LENGTH];

	/**
	 * Root scanned by digest() and getDifference(); digestAppMD5 takes its own root instead.
	 */
	private String m_sAppDir;
	/**
	 * Output of digest() and the reference map read by getDifference().
	 */
	private String m_sDigestStoreFile;

	private MessageDigest m_oDigest;

	/**
	 * 构造函数
	 * @param _sAppDir 应用路径
	 * @param _sWigestStoreFile 输出到properties文件路径
	 */
	public MD5Digest(String _sAppDir , String _sWigestStoreFile) {
		this.m_sAppDir = _sAppDir;
		this.m_sDigestStoreFile = _sWigestStoreFile;
	}

	/**
	 * 生成文件MD5摘要
	 * @throws Exception if any error occurs.
	 */
	public void digest () throws Exception {
		final Properties props = new Properties ();
		File fAppDir = new File (m_sAppDir);
		if (!fAppDir.exists () || !fAppDir.isDirectory ()) {
			throw new Exception ("Invlaid application dir: " + m_sAppDir);
		}

		// The +1 also skips the separator after the root, so for root /opt/app (8 chars) the
		// offset is 9 and /opt/app/WEB-INF/web.xml becomes WEB-INF/web.xml.
		final int APP_DIR_LEN = fAppDir.getAbsolutePath ().length () + 1;

		m_oDigest = MessageDigest.getInstance ("MD5");
		// The filter works as a visitor: accept always returns false, so listFiles returns
		// nothing, and the filter recurses by passing itself to listFiles on each subdirectory.
		// Returning false for .svn prunes that whole subtree.
		fAppDir.listFiles (new FileFilter () {
			public boolean accept (File pathname) {
				if (pathname.isDirectory ()) {
					if (".svn".equals (pathname.getName ())) {
						// 只对有效文件进行处理
						return false;
					}
					pathname.listFiles (this);
				} else {
					String sFileName = pathname.getAbsolutePath ();
					sFileName = sFileName.substring (APP_DIR_LEN);
					sFileName = sFileName.replace (File.separatorChar , '/');

					props.put (sFileName , digest (pathname));
				}
				return false;
			}
		});

		// Written only after the whole tree has been visited, so a failure during traversal leaves
		// the store file untouched.
		storeResult (props);
	}
	
	/**
	 * 根据应用目录，生成MD5摘要文件Properties对象
	 * 相较digest方法，该方法不写入文件，直接返回结果
	 * @param _sAppPath 应用路径
	 * @return 文件相对路径到MD5值的映射
	 */
	public Properties digestAppMD5 (String _sAppPath) throws Exception {
		// Same traversal as digest(), but rooted at the argument and returning the map without
		// writing any file.
		final Properties props = new Properties();
		File fAppDir = new File (_sAppPath);
		if (!fAppDir.exists () || !fAppDir.isDirectory ()) {
			throw new Exception ("Invlaid application dir: " + _sAppPath);
		}

		final int APP_DIR_LEN = fAppDir.getAbsolutePath ().length () + 1;

		m_oDigest = MessageDigest.getInstance ("MD5");
		fAppDir.listFiles (new FileFilter () {
			public boolean accept (File pathname) {
				if (pathname.isDirectory ()) {
					if (".svn".equals (pathname.getName ())) {
						// 只对有效文件进行处理
						return false;
					}
					pathname.listFiles (this);
				} else {
					String sFileName = pathname.getAbsolutePath ();
					sFileName = sFileName.substring (APP_DIR_LEN);
					sFileName = sFileName.replace (File.separatorChar , '/');

					props.put (sFileName , digest (pathname));
				}
				return false;
			}
		});

		return props;
	}

	/**
	 * 针对标准文件，检测现有目录下的差异。
	 * @return Set 被修改或新增的文件清单。
	 * @throws Exception if any error occurs.
	 */
	@SuppressWarnings ("unchecked")
	public Set getDifference () throws Exception {
		// Ordered and deduplicated by the record's absolute path, which gives a sorted report.
		final Set result = new TreeSet (new Comparator () {
			@Override
			public int compare (Object o1 , Object o2) {
				DifferenceRecord r1 = (DifferenceRecord) o1;
				DifferenceRecord r2 = (DifferenceRecord) o2;
				return r1.getName ().compareTo (r2.getName ());
			}
		});
		File fAppDir = new File (this.m_sAppDir);
		if (!fAppDir.exists () || !fAppDir.isDirectory ()) {
			throw new Exception ("Invlaid application dir: " + this.m_sAppDir);
		}

		// 预先载入标准环境的信息
		final Properties props = loadStandardDigest ();

		final int APP_DIR_LEN = fAppDir.getAbsolutePath ().length () + 1;

		this.m_oDigest = MessageDigest.getInstance ("MD5");
		fAppDir.listFiles (new FileFilter () {
			@Override
			public boolean accept (File pathname) {
				if (pathname.isDirectory ()) {
					if (".svn".equals (pathname.getName ())) {
						// 只对有效文件进行处理
						return false;
					}
					pathname.listFiles (this);
				} else {
					String sFileName = pathname.getAbsolutePath ();
					sFileName = sFileName.substring (APP_DIR_LEN);
					sFileName = sFileName.replace (File.separatorChar , '/');

					// The lookup only matches if the store file was written with the same
					// relative, '/'-separated keys. Files listed in the store file but missing on
					// disk are never reported, because only files found on disk are visited.
					String standard = props.getProperty (sFileName);
					if (standard == null) { // 标准环境上没有这个文件，酱紫肯定是新增的了
						// Records keep the absolute path, not the relative key used for the
						// lookup.
						result.add (new DifferenceRecord (pathname.getAbsolutePath () , false));
					} else { // 标准环境上也这个文件，需要比较MD5值看是否有修改。
						String digest = digest (pathname);
						if (!standard.equals (digest)) { // 文件被修改了
							result.add (new DifferenceRecord (pathname.getAbsolutePath ()));
						}
					}
				}
				return false;
			}
		});

		return result;
	}

	/**
	 * Reads m_sDigestStoreFile; if it is missing, the FileNotFoundException propagates out of
	 * getDifference before any file is hashed.
	 */
	private Properties loadStandardDigest () throws Exception {
		Properties props = new Properties ();
		FileInputStream fins = null;
		try {
			fins = new FileInputStream (this.m_sDigestStoreFile);
			props.load (fins);
		} finally {
			if (fins != null) {
				try {
					fins.close ();
				} catch (Exception ignored) {
				}
			}
		}
		return props;
	}

	/**
	 * Equality and hash use only the file name, so two records for one path are equal whatever
	 * their modified flag.
	 */
	public static class DifferenceRecord {
		private String m_sFileName;
		private boolean m_bModified;

		public DifferenceRecord (String _sFileName) {
			this(_sFileName , true);
		}

		public DifferenceRecord (String _sFileName , boolean _bModified) {
			this.m_sFileName = _sFileName;
			this.m_bModified = _bModified;
		}

		public String getName () {
			return this.m_sFileName;
		}

		public boolean isModified () {
			return this.m_bModified;
		}

		@Override
		public boolean equals (Object another) {
			if (this == another)
				return true;
			if (another == null || !(another instanceof DifferenceRecord))
				return false;

			return this.m_sFileName.equals (((DifferenceRecord) another).m_sFileName);
		}

		@Override
		public int hashCode () {
			return this.m_sFileName.hashCode ();
		}

		@Override
		public String toString () {
			return this.m_sFileName + ":" + (this.m_bModified ? "modified" : "added");
		}
	}

	/**
	 * 生成指定文件的MD5摘要信息
	 * 
	 * @param file 文件
	 * @return 十六进制形式的MD5值
	 */
	public String digest (File file) {
		FileInputStream fins = null;
		// The whole file is buffered in memory before hashing; the initial capacity comes from
		// file.length() cast to int.
		ByteArrayOutputStream baos = new ByteArrayOutputStream ((int) file.length ());
		try {
			fins = new FileInputStream (file);
			int len = -1;

			while ((len = fins.read (this.BUFFER , 0 , BUFFER_LENGTH)) != -1) {
				baos.write (this.BUFFER , 0 , len);
			}
			baos.flush ();
		} catch (Exception ignored) {
		} finally {
			if (fins != null) {
				try {
					fins.close ();
				} catch (Exception ignored) {
				}
			}
		}

		// reset clears any state left by an earlier hash on this shared instance.
		if (this.m_oDigest != null) {
			this.m_oDigest.reset ();
		} else {
			try {
				m_oDigest = MessageDigest.getInstance ("MD5");
			} catch (Exception ex) {
				logger.error ("Fail to instance MD5 Dig" , ex);
			}
		}

		this.m_oDigest.update (baos.toByteArray ());
		// Signum 1 forces a non-negative value. toString(16) drops leading zero nibbles, so a hash
		// starting with byte 0x0a yields a 31-character string. Stored and recomputed values are
		// formatted the same way, so the equality check in getDifference still lines up.
		BigInteger bigInt = new BigInteger (1 , this.m_oDigest.digest ());

		return bigInt.toString (16);
	}

	/**
	 * 传入文件名，生成该文件的MD5摘要信息
	 * @param _sFile 文件路径
	 * @return 十六进制形式的MD5值，文件不存在时返回空串
	 */
	public String digest (String _sFile) throws Exception {
		File file = new File(_sFile);
		// A missing path or a directory yields an empty string rather than an exception.
		if (!file.exists() || !file.isFile()) {
			return "";
		}
		
		m_oDigest = MessageDigest.getInstance("MD5");
		return digest(file);
	}
	
	/**
	 * 根据两个properties文件，生成差异文件列表
	 * @param _sAppMD5File 现有应用MD5文件路径
	 * @param _sStandardMD5File 标准应用MD5文件路径
	 * @param _sDelListFile 差异文件列表输出
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void generaterDelListFile(String _sAppMD5File, String _sStandardMD5File,String _sDelListFile) throws Exception {
		Properties propsApp = new Properties();
		propsApp.load(new FileInputStream(new File(_sAppMD5File)));
		
		Properties propsStandard = new Properties();
		propsStandard.load(new FileInputStream(new File(_sStandardMD5File)));
		
		// Keys present in the app map but absent from the standard map are copied with their app
		// hash. Only key presence is compared, not hash values.
		Enumeration propertyNames = propsApp.propertyNames();
		Properties propsDel = new Properties();
		while (propertyNames.hasMoreElements()) {
			String sKey = (String) propertyNames.nextElement();
			if (propsStandard.containsKey(sKey)) {
				// 存在标准文件列表当中， 说明标准文件列表中有这个文件
				continue;
			}
			
			// 标准文件列表当中并没有这个这个文件，则说明这个文件应该予以删除
			propsDel.put(sKey, propsApp.get(sKey));
		}
		
		storeResult(propsDel, _sDelListFile);
	}

	/**
	 * 将MD5摘要信息转化为properties文件
	 * @param props properties
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void storeResult (Properties props) throws FileNotFoundException , IOException {
		storeResult(props , this.m_sDigestStoreFile);
	}
	
	private void storeResult (Properties props, String _sDigestStoreFile) throws FileNotFoundException , IOException {
		FileOutputStream fos = null;
		try {
			File file = new File(_sDigestStoreFile);
			// 父目录不存在时先创建
			File parent = file.getParentFile();
			// Creates missing parent directories so a store path in a new folder can be written.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			
			fos = new FileOutputStream(file);
			props.store(fos,"wcmapp file md5 digest.");

		} finally {
			if (fos != null) {
				try {
					fos.close ();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * 主方法
	 * @param args the folder of the applications, then their names (defaults: the ones written here)
	 */
	public static void main (String[] args) {
		// Names are appended directly to the root, so the root must end with a separator, e.g.
		// ".../webapps/" + "wcm" hashes ".../webapps/wcm" into ".../webapps/wcm.properties".
		String appRootDir = args.length > 0 ? args[0] : "D:\\Example\\ExampleWCM\\Tomcat\\webapps\\";
		String []sAppPath = new String[]{
				"wcm",
		};
		// Any further arguments replace the default application list.
		if (args.length > 1) {
			sAppPath = new String[args.length - 1];
			System.arraycopy(args, 1, sAppPath, 0, sAppPath.length);
		}

		// One exception ends the loop, so later applications are not processed.
		try {
			MD5Digest digest;
			for (int i=0;i<sAppPath.length;i++) {
				digest = new MD5Digest(appRootDir+sAppPath[i], appRootDir+sAppPath[i]+".properties");
				digest.digest();
				System.out.println("generate media files MD5 datas finished!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
