/*
 * Applies a named fix package to the WCM installation. It finds or downloads the zip and extracts
 * it, checks the folder layout, and backs up the files that will be overwritten. It then runs the
 * package's SQL through Ant and copies its class and webapp trees over the install. The
 * constructor builds every path from the WCM_PATH setting and the fix name. The other public
 * methods read the extracted folder that createtFixFiles produces, and backUpFix must run before
 * update, since update replaces the very files it saves. Progress goes to WCMUpdateProcessInfo,
 * database failures collect in an error buffer without stopping the update, and a marker file
 * written at the end makes later update calls return early.
 */
package com.calbedor.update.wcm;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyUnzip;
import com.calbedor.util.CMyString;
import com.calbedor.util.ExecSQLFileByAnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WCMFixUpdater {

	private static Logger logger = Logger.getLogger(WCMFixUpdater.class);

	private String m_sFixName = null;// 升级包名称
	private String m_sFixIdFile = null; // Fix更新完成后的标志文件
	private String m_sWCMPath = null; // WCM项目在硬盘上的主目录
	private String m_sFixParentPath = null; // Fix包所在目录的父目录
	private String m_sFixPath = null; // Fix包所在的目录
	private String m_sTimestamp = null;
	private String m_sAbsolutBackupPath = null; // 备份目录的完整路径
	private String m_sManualWorkInfo = null; // 记录Fix包中readme文件中需要手工进行的工作
	private String m_sAntDBBuildFilePath = null;
	private static String m_sAntPath = null;

	/**
	 * 初始化相关路径:当前项目的物理存储位置
	 *
	 * @param sFixName
	 *            升级包名称
	 * @param sTimestamp
	 *            本次更新的时间戳,用于备份和日志目录
	 */
	public WCMFixUpdater(String sFixName, String sTimestamp) throws Exception {
		// The name is appended to directories to build the extraction, download and marker paths,
		// so names with slashes, backslashes, "." or ".." are refused; a null name passes and
		// produces paths containing "null".
		if (sFixName != null && !isSingleNameComponent(sFixName)) {
			throw new Exception("升级包名称不合法【" + sFixName + "】");
		}
		m_sFixName = sFixName;
		m_sTimestamp = sTimestamp;
		// Relative to the WCM root: update() both tests for and writes this marker under
		// m_sWCMPath.
		m_sFixIdFile = WCMUpdaterConstants.PATH_FIX_ID + m_sFixName + "."
				+ WCMUpdaterConstants.EXT_FIX_ID; // 升级包完成后产生的标识符文件名
		// WCM项目在硬盘上的主目录
		m_sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");

		// The directory is checked before any constants are appended, so every derived path rests
		// on a location that existed at construction.
		if (!CMyFile.fileExists(m_sWCMPath)) {
			throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，"
					+ "确保WCM_Path设置正确！目前配置为【" + m_sWCMPath + "】");
		}

		m_sWCMPath = WCMUpdaterConstants.setStrEndWithPathFlag(m_sWCMPath);

		m_sFixParentPath = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_EXTRACT;
		// m_sFixPath ends with a separator, so sub-folder names and FILE_README are appended to it
		// directly.
		m_sFixPath = m_sFixParentPath + m_sFixName + File.separatorChar;
		// 备份目录的完整路径
		m_sAbsolutBackupPath = m_sWCMPath + WCMUpdaterConstants.PATH_BACKUP
				+ sTimestamp;
		m_sAntDBBuildFilePath = m_sWCMPath + WCMUpdaterConstants.ANT_BUILD_DB_FILE;
		// The field is static, so each construction replaces the Ant command seen by every
		// instance.
		m_sAntPath = UpdateConfigManager.getCmdAnt();
	}

	/**
	 * Stays null until update() has run readManualWork, and also when the readme has no
	 * manual-work section.
	 */
	public String getManualWorkInfo() {
		return m_sManualWorkInfo;
	}

	/**
	 * 判断名称是否为单一的文件名(不含目录分隔符,且不是"."或"..")
	 */
	private static boolean isSingleNameComponent(String sName) {
		// Both separators are refused on every platform, so a name with a backslash is rejected
		// even where backslash is a legal file-name character.
		if (sName.indexOf('/') >= 0 || sName.indexOf('\\') >= 0)
			return false;
		if (sName.equals(".") || sName.equals(".."))
			return false;
		// File.getName keeps only the last path component, so any name the platform would split
		// into parts no longer equals itself and is rejected.
		return new File(sName).getName().equals(sName);
	}

	// 记录程序执行过程中的 错误信息.
	private StringBuffer m_sbErrorInfo = new StringBuffer();

	/**
	 * Returns null rather than an empty string when nothing was recorded, so callers test for null
	 * to know whether the database step failed.
	 */
	public String getErrInfo() {
		if (m_sbErrorInfo == null || m_sbErrorInfo.length() == 0)

			return null;
		else
			return m_sbErrorInfo.toString();
	}

	/**
	 * 更新FIX包
	 *
	 * @return 更新结果信息
	 * @throws Exception
	 */
	public String update() throws Exception {
		// 标识文件已存在说明已经更新过
		if (CMyFile.fileExists(m_sWCMPath + m_sFixIdFile))
			return "系统已经做过更新";

		// A database failure is logged and recorded in m_sbErrorInfo but swallowed, so classes,
		// webapp files and the marker are still written and only getErrInfo reveals it.
		try {
			// 从数据表 WCMDBUpdate中查看数据库文件是否已更新
			updateDB();
		} catch (Exception e) {
			logger.error(m_sFixName + " 更新数据库失败！", e);
			// The path shown to the user is relative to the WCM root, unlike m_sFixPath.
			String sDBPath = WCMUpdaterConstants.PATH_FIXS_EXTRACT
					+ File.separator + m_sFixName + File.separator
					+ "db" + File.separatorChar;
			m_sbErrorInfo.append("数据库更新执行失败，有可能是多次执行导致;\n"
					+ "也可能是ant环境没有配置好" + "\n" + "请手工执行应用目录中的SQL文件！\n"
					+ "目录[" + sDBPath + "]\n"
					+ "如果还有问题，请将WCM日志提供给研发人员解决！\n" + "执行过程中的错误信息【"
					+ e.getMessage() + "】\n");
			// 无论数据库操作是否错误，均继续进行下面的操作
		}

		{// 复制文件到物理硬盘

			// 更新CLASS
			updateClasses();

			// 更新后台文件
			updateApp();

			// 找到手工操作[readme]文件中，需要手工进行的操作
			m_sManualWorkInfo = readManualWork();
		}
		// Reached only if the copy steps and readManualWork did not throw, so a failed run leaves
		// no marker and a later call retries. It needs a logged-in user, and the text becomes both
		// the marker content and the progress message.
		String sLoginInfo = ContextHelper.getLoginUser().getName() + " 于【"
				+ CMyDateTime.now() + "】 更新了Fix【" + m_sFixName + "】！";
		// 写一个.FIX的标识文件,升级成功
		CMyFile.writeFile(m_sWCMPath + m_sFixIdFile, sLoginInfo);
		WCMUpdateProcessInfo.setCurrInfo(sLoginInfo);

		return m_sFixName + " 更新完成！";
	}

	/**
	 * 复制Fix包中的webapp文件到应用目录中.
	 *
	 * @throws Exception
	 */
	private void updateApp() throws Exception {
		// The webapp folder is copied onto the WCM root itself, so its inner layout must mirror
		// the installation's.
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".更新应用.......");
		String sSourceDir = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_WEBAPP
				+ File.separatorChar;
		if (!CMyFile.fileExists(sSourceDir))// 不存在返回
			return;

		CMyFile.copyFileDir(sSourceDir, m_sWCMPath, false);

		// 复制MD5文件
		ConflictFilesOfWCMMaker cfwm = new ConflictFilesOfWCMMaker();
		// Refreshes the MD5 records for the tree just copied, keyed by this run's timestamp.
		cfwm.updateMD5Properties(m_sTimestamp, sSourceDir);
	}

	/**
	 * 备份FIX包待升级的内容
	 *
	 * @throws Exception
	 */
	public void backUpFix() throws Exception {
		// 在该方法中备份文件
		String sSourceDir = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_WEBAPP
				+ File.separatorChar;
		// Each tree is backed up from the same destination update() copies it to: webapp from the
		// WCM root, the jar folder from PATH_CLASS_UPDATE, each into a matching folder under the
		// timestamped backup path.
		if (CMyFile.fileExists(sSourceDir))// 判断是否存在
			backupFile(sSourceDir, m_sWCMPath, m_sAbsolutBackupPath);

		sSourceDir = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR
				+ File.separatorChar;
		if (CMyFile.fileExists(sSourceDir))
			backupFile(sSourceDir, m_sWCMPath + WCMUpdaterConstants.PATH_CLASS_UPDATE,
					m_sAbsolutBackupPath + WCMUpdaterConstants.PATH_CLASS_UPDATE);
	}

	// ----------------------------------------------------------------

	/**
	 * 将fix中的jar文件夹中的文件，copy到应用目录下的class文件夹中
	 *
	 * @throws Exception
	 */
	private void updateClasses() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".更新Classes.......");
		String sSourceDir = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR
				+ File.separatorChar;
		if (!CMyFile.fileExists(sSourceDir))// 不存在返回
			return;
		// This is the same class folder backUpFix saves from, so the two must stay in step.
		CMyFile.copyFileDir(sSourceDir, m_sWCMPath + WCMUpdaterConstants.PATH_CLASS_UPDATE,
				false);

		ConflictFilesOfWCMMaker cfwm = new ConflictFilesOfWCMMaker();
		cfwm.updateMD5Properties(m_sTimestamp, sSourceDir);
	}

	/**
	 * 检查FIXS中数据文件的内容是否更新,然后通过ant执行SQL文件更新.
	 *
	 * @throws Exception
	 */
	private void updateDB() throws Exception {
		// 不存在返回
		String sDBPackage = m_sFixPath + WCMUpdaterConstants.FLAG_PATH_DB + File.separatorChar; 
		// With no db folder nothing runs and no WCMDBUpdate row is written.
		if (!CMyFile.fileExists(sDBPackage))
			return;

		// 不存数据就执行此操作.
		if (DBManager.getDBManager().sqlExecuteIntQuery(
				"select 1 from WCMDBUpdate where UpdInfo='" + m_sFixName.replace("'", "''") + "'") == 1)
			return;

		{// 执行脚本
			// Reached only when the lookup for a WCMDBUpdate row whose UpdInfo equals the fix name
			// (single quotes doubled for the SQL literal) does not return 1.
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".更新数据库.......");
			ExecSQLFileByAnt sa = new ExecSQLFileByAnt();
			// The log lands in the logs folder as the timestamp plus "_db.log". If execSQLFile
			// throws, the insert below is skipped, so the fix is not recorded and a rerun tries
			// the SQL again.
			sa.execSQLFile(sDBPackage, m_sWCMPath + WCMUpdaterConstants.PATH_LOGS + m_sTimestamp
					+ "_db.log", m_sAntDBBuildFilePath, m_sAntPath,m_sFixName);
		}

		{// 更新WCMDBUpdate表中的数据.
			String sEditor = ContextHelper.getLoginUser().getName();
			int MAX_LENGTH = 10;
			// The editor name is cut to its first 10 characters, e.g. a 12-character name keeps
			// 10.
			if (sEditor.length() > MAX_LENGTH)
				sEditor = sEditor.substring(0, MAX_LENGTH);

			// UPDVERSION gets the same fixed value for every fix, while UPDINFO holds the fix name
			// that the lookup above matches on.
			Object params[] = new Object[] { Integer.valueOf(14304), m_sFixName,
					sEditor, CMyDateTime.now() };

			String ssql = "insert into WCMDBUpdate(UPDVERSION, UPDINFO, UPDUSER, UPDTIME) "
					+ "values(?, ?, ?, ?)";
			DBManager.getDBManager().sqlExecuteUpdate(new String[] { ssql },
					params);
		}
	}

	/**
	 * 验证Fixs包内容合法性
	 *
	 * @throws Exception
	 */
	public void validFix() throws Exception {
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".验证【" + m_sFixPath + "】合法性..........");
		// Problems are gathered and thrown together as one WCMException, except when the fix
		// folder cannot be listed.
		StringBuffer errer = new StringBuffer();

		// 检查readme文件是否存在
		if (!CMyFile.fileExists(m_sFixPath + WCMUpdaterConstants.FILE_README)) {
			errer.append("整理的" + m_sFixName + "有问题，根目录下没有【"
					+ WCMUpdaterConstants.FILE_README + "】文件]\n");
		}

		// listFiles returns null when the path is not a readable directory, which is how a missing
		// or misnamed extraction is caught.
		File[] files = new File(m_sFixPath).listFiles();

		// 检查是否是FIXS目录
		if (files == null) {
			errer.append("整理的" + m_sFixName
					+ "有问题， 请确认包名称和根目录是否符合规范，可能是目录名没有大写 \n");
			throw new WCMException(errer.toString());
		}

		File fRootDir = null;
		String sRootDirPath = null;
		String sRootDirName = null;
		for (int i = 0; i < files.length; i++) {
			fRootDir = files[i];
			// Plain files at the package root are ignored; only directories are checked.
			if (fRootDir.isDirectory()) {
				sRootDirPath = WCMUpdaterConstants.setStrEndWithPathFlag(fRootDir
						.getAbsolutePath());
				sRootDirName = fRootDir.getName();
				if (sRootDirName.equals(WCMUpdaterConstants.FLAG_PATH_WEBAPP)) {
					// webapp目录不做检查
					continue;
				} else if (sRootDirName.equals(WCMUpdaterConstants.FLAG_PATH_TRSWCMJAR)) {
					// 检查jar目录中是否有com目录
					if (!new File(sRootDirPath + "com" + File.separatorChar).exists()) {
						errer.append("整理的" + m_sFixName + "有问题，"
								+ "trswcmv6.jar"
								+ "没有com目录！[" + sRootDirPath + "com]\n");
					}
				} else if (sRootDirName.equals(WCMUpdaterConstants.FLAG_PATH_DB)) {
					// 检查db目录中的文件是否可用
					String[] sDBTypes = new String[] {
							"db2.sql", "mysql.sql",
							"sqlserver.sql",
							"sybase.sql", "oracle.sql"};
					// All five scripts are required, with one error per missing file, e.g. a db
					// folder holding only mysql.sql and oracle.sql yields three errors.
					for (int j = 0; j < sDBTypes.length; j++) {
						String sTmp = sDBTypes[j];
						// 检查是否存在要使用的数据库脚本.
						if (!new File(sRootDirPath + sTmp).exists()) {
							errer.append("整理的" + m_sFixName
									+ "有问题，db目录中没有文件[" + sTmp + "]！["
									+ sRootDirPath + sTmp + "]\n");
						}
					}
				} else {
					// 找到一个不合法的目录名，记录错误
					errer.append("整理的" + m_sFixName + "有问题，目录[" + sRootDirName
							+ "]不符合规范！\n");
				}
			}
		}
		if (errer.length() > 0) {
			throw new WCMException(errer.toString());
		}
	}

	/**
	 * 如果zip包存在，则直接解压包到解压路径中，
	 * 否则在下载所支持的情况下，自动从指定路径下载，
	 * 下载失败，则抛异常.
	 *
	 * @throws Exception
	 */
	public void createtFixFiles() throws Exception {
		// An existing extracted folder skips both the zip and the download, so whatever is already
		// there is reused as is.
		File extractDir = new File(m_sFixPath);
		if (extractDir.exists() && extractDir.isDirectory())
			return; // 不需要重新解压包, 因为包已经存在.

		// Fix所在的压缩包 zip, 不存在就尝试下载.
		String szip = m_sWCMPath + WCMUpdaterConstants.PATH_FIXS_DOWNLOAD
				+ m_sFixName + ".zip";
		if (!new File(szip).exists()) {// 尝试下载.
			// 1、判断是否能进行下载
			if (CMyString.isEmpty(WCMUpdaterConstants.URL_GET_FIX)) {
				// An empty URL_GET_FIX means offline mode, and the zip has to be placed in the
				// download folder by hand.
				throw new WCMException("当前模式为离线模式，请手工下载当前更新包["
						+ m_sFixName + ".zip]!");
			}
			String sDownloadURL = WCMUpdaterConstants.URL_GET_FIX + m_sFixName
					+ ".zip";
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Download "
					+ sDownloadURL + "..........");
			// The download is saved at the same zip path later runs look for, so it is fetched
			// only once.
			boolean bDownloadSuccess = CMy3WLib.getFile(sDownloadURL, szip);
			WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Download "
					+ sDownloadURL + " end![" + bDownloadSuccess + "]");
			if (!bDownloadSuccess) {
				throw new WCMException("下载FIX文件失败[" + sDownloadURL + "]，"
						+ "可能网络原因，需要手工下载!");
			}
		}

		// 执行解压操作
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Extract " + szip
				+ "..........");
		// 2.执行解压
		CMyUnzip.unzip(szip, m_sFixParentPath, true);

		// The zip was extracted into the parent folder, so it must contain a top folder named
		// after the fix for m_sFixPath to exist afterwards.
		WCMUpdateProcessInfo.setCurrInfo(m_sFixName + ".Extract " + szip
				+ " end!");

	}

	// Util methods.

	/**
	 * 方法目前只能是遍历pSourceDir下的文件和文件夹
	 *
	 * @param pSourceDir
	 * @param pTargetDir
	 * @param pBackupDir
	 * @throws Exception
	 */
	private void backupFile(String pSourceDir, String pTargetDir,
			String pBackupDir) throws Exception {
		// Walks the source tree only. Each entry already present in the target is saved:
		// directories by recursion with matching target and backup subpaths, files by copying the
		// installed target file, not the fix's copy.
		String sSourceDir = WCMUpdaterConstants.setStrEndWithPathFlag(pSourceDir);
		String sTargetDir = WCMUpdaterConstants.setStrEndWithPathFlag(pTargetDir);
		String sBackupDir = WCMUpdaterConstants.setStrEndWithPathFlag(pBackupDir);

		// 遍历备份源路径,将所有与目标目录重名的文件进行备份
		File sourceDir = new File(sSourceDir);
		File[] files = sourceDir.listFiles();

		File f = null;
		String sName = null;

		for (int i = 0; i < files.length; i++) {
			f = files[i];
			sName = f.getName();
			String sTargetPath = sTargetDir + sName;
			if (CMyFile.fileExists(sTargetPath)) { // 目标路径上若存在，则备份
				if (f.isDirectory()) {
					backupFile(f.getAbsolutePath(), sTargetPath, sBackupDir
							+ sName);
				} else {
					// An existing backup is never overwritten, so with the same timestamp the
					// first saved version is kept.
					if (!CMyFile.fileExists(sBackupDir + sName)) {
						CMyFile.copyFile(sTargetPath, sBackupDir + sName, true);
					}
				}
			}
		}
	}

	/**
	 * 从Fix包的readme文件中读取更新后需要手工操作的说明
	 *
	 * @return 读取的说明内容为空时返回null
	 * @throws Exception
	 */
	private String readManualWork() throws Exception {
		// Collects the trimmed, non-blank lines between the first and second marker lines; with no
		// second marker it reads to the end.
		StringBuffer info = new StringBuffer();
		String line = "";

		boolean bStart = false;

		String sFileName = m_sFixPath + WCMUpdaterConstants.FILE_README;
		FileReader fr = null;
		BufferedReader bRead = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(sFileName);
			// The readme is decoded as UTF-8 whatever the platform default.
			bRead = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

			while ((line = bRead.readLine()) != null) {
				if (line == null)
					continue;

				line = line.trim();
				// 跳过空行
				if (line.length() == 0)
					continue;

				// E.g. marker, "Restart server", a blank line, marker gives "Restart server\n".
				if ((line.startsWith("#############更新后手工操作说明#"))) {
					if (bStart) { // 读过了，无需再读.
						break;
					} else {
						bStart = true;
						continue;
					}
				}

				if (bStart) { // 若已经读到了内容.
					info.append(line);
					info.append("\n");
				}
			}

			String tmp = info.toString();
			// Returns null instead of an empty string when the section is missing or empty.
			return tmp.length() > 0 ? tmp : null;

		} catch (FileNotFoundException fnfe) {
			// A missing readme surfaces as CMyException code 55. Since update() reads it after
			// copying files, the marker is then not written.
			throw new CMyException(55, "要读取得文件没有找到", fnfe);
		} catch (IOException ie) {
			throw new CMyException(53, "读文件时错误", ie);
		} finally {
			try {
				if (fr != null) {
					fr.close();
					fr = null;
				}
				if (bRead != null) {
					bRead.close();
					bRead = null;
				}
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 将str中以##包围的URL替换为超链接.
	 *
	 */
	private String autoAddLink(String str) {
		// Each URL wrapped in ## on both sides becomes an anchor tag with target _blank whose href
		// and text are the URL without the markers.
		if (str == null || str.trim().length() == 0)
			return str;

		String sRegex = "##(http|ftp|https)://[a-zA-Z0-9\\.\\-]+(:\\d+)?"
				+ "(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?##";

		Matcher m = Pattern.compile(sRegex).matcher(str);
		List list = new ArrayList();
		while (m.find()) {
			list.add(m.group());
		}

		if (list.size() <= 0)
			return str;

		String sURL = null;
		String sURLLink = null;
		for (int i = 0; i < list.size(); i++) {
			sURL = list.get(i).toString();
			// Strips the two leading and two trailing # characters to recover the bare URL.
			sURL = sURL.substring(2, sURL.length() - 2);
			sURLLink = "<a href='" + sURL + "' target='_blank'>" + sURL
					+ "</a>";
			// 将包含超链接字符的文本进行替换.
			str = CMyString.replaceStr(str, (String) list.get(i), sURLLink);
		}
		return str;
	}
}
