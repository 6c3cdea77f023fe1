package com.calbedor.infra.support.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.Config;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.config.PathConfig;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * 系统文件的管理。系统保存的文件按用途分类，每类有两位的标识（W0 网页图片、P0 附件、U0 用户上传、ST 临时文件等），
 * 其本地、HTTP、FTP 根路径是类型为目录配置（10）的系统配置（关键字为标识，值为 "本地路径;HTTP路径;FTP路径"）。
 * <p>
 * 文件名为：标识 + 日期(yyyyMMdd) + 12 位序号 + 扩展名，如 U020110322488147345883.zip；
 * 文件存放在：根路径/标识yyyyMM/标识yyyyMMdd/，如 U0201103/U020110322/。
 */
public class FilesMan {

	private static final Logger logger = Logger.getLogger(FilesMan.class);

	/** 路径类型：本地 */
	public static final int PATH_LOCAL = 0;

	/** 路径类型：HTTP */
	public static final int PATH_HTTP = 1;

	/** 路径类型：FTP */
	public static final int PATH_FTP = 2;

	/** 模板附件的根目录的标识 */
	public static final String FLAG_TEMPLATE = "TM";

	private static final int FLAG_LENGTH = 2;

	private static final int DATE_LENGTH = 8;

	/**
	 * Created when first asked for; getFilesMan is synchronized so only one is made.
	 */
	private static FilesMan m_oFilesMan = null;

	/** 标识（大写）=&gt; PathConfig */
	private final Map m_mPathConfigs = new HashMap();

	/**
	 * Shared by all flags and dates; it only grows, so one process never hands out the same
	 * sequence twice.
	 */
	private long m_lLastSequence = 0;

	protected FilesMan() {
	}

	public static synchronized FilesMan getFilesMan() {
		if (m_oFilesMan == null) {
			m_oFilesMan = new FilesMan();
		}
		return m_oFilesMan;
	}

	// ================= 文件名 =================

	/**
	 * 文件名是否为指定标识的系统文件名（标识 + 8 位日期开头，不含目录）
	 */
	public static boolean isValidFile(String _sFileName, String _sPathFlag) {
		if (_sPathFlag == null || !isSystemFileName(_sFileName)) {
			return false;
		}
		// The case is ignored, so "u0" matches "U020110322…"; a flag longer than two characters
		// never matches.
		return _sFileName.regionMatches(true, 0, _sPathFlag, 0, FLAG_LENGTH) && _sPathFlag.length() == FLAG_LENGTH;
	}

	private static boolean isSystemFileName(String _sFileName) {
		// Only bare names are accepted: at least ten characters, with no '/' or '\'.
		if (_sFileName == null || _sFileName.length() < FLAG_LENGTH + DATE_LENGTH
				|| _sFileName.indexOf('/') >= 0 || _sFileName.indexOf('\\') >= 0) {
			return false;
		}
		// Characters 2 to 9 must be digits; whether they form a real date is not checked.
		for (int i = FLAG_LENGTH; i < FLAG_LENGTH + DATE_LENGTH; i++) {
			if (!Character.isDigit(_sFileName.charAt(i))) {
				return false;
			}
		}
		return Character.isLetterOrDigit(_sFileName.charAt(0)) && Character.isLetterOrDigit(_sFileName.charAt(1));
	}

	/**
	 * 系统文件名的标识（大写），不是系统文件名时为 null
	 */
	public String getFileFlag(String _sFileName) {
		if (!isSystemFileName(_sFileName)) {
			return null;
		}
		return _sFileName.substring(0, FLAG_LENGTH).toUpperCase().intern();
	}

	public String getNextFileName(String _sPathFlag, String _sFileExt) throws WCMException {
		return getNextFileName(_sPathFlag, _sFileExt, null, false);
	}

	/**
	 * 一个新的系统文件名
	 * @param _dtDate 文件名中的日期，为 null 时取当天
	 * @param _bWithPath 为 true 时返回含本地目录的完整路径（目录不存在时建立）
	 */
	public String getNextFileName(String _sPathFlag, String _sFileExt, CMyDateTime _dtDate, boolean _bWithPath)
			throws WCMException {
		String sFlag = checkFlag(_sPathFlag);
		// ".zip" and " zip " both become "zip"; an empty extension adds no dot.
		String sExt = _sFileExt == null ? "" : _sFileExt.trim();
		if (sExt.startsWith(".")) {
			sExt = sExt.substring(1);
		}
		CMyDateTime dtDate = (_dtDate == null || _dtDate.isNull()) ? CMyDateTime.now() : _dtDate;
		String sPrefix = sFlag + dtDate.toString("yyyyMMdd");
		String sPath = null;
		while (true) {
			String sName = sPrefix + nextSequence() + (sExt.length() > 0 ? "." + sExt : "");
			// The directory depends only on the flag and the date, which every name in the loop
			// shares, so it is mapped once.
			if (sPath == null) {
				sPath = mapFilePath(sName, PATH_LOCAL);
			}
			// A name already on disk is skipped and the next sequence is tried.
			if (!CMyFile.fileExists(sPath + sName)) {
				if (!_bWithPath) {
					return sName;
				}
				// The directory is made only when the full path is returned; a bare name may point
				// into a directory that does not exist yet.
				if (!CMyFile.makeDir(sPath, true)) {
					throw new WCMException(CMyFile.ERR_FILEOP_FAIL, I18NMessage.get(FilesMan.class,
							"FilesMan.label1", "无法建立目录：") + sPath);
				}
				return sPath + sName;
			}
		}
	}

	/**
	 * 一个新的系统文件的完整本地路径（目录已建立）
	 */
	public String getNextFilePathName(String _sPathFlag, String _sFileExt) throws WCMException {
		return getNextFileName(_sPathFlag, _sFileExt, null, true);
	}

	/**
	 * 12 位序号：当天的毫秒数（8 位）加 4 位计数，同一进程中不重复
	 */
	private synchronized String nextSequence() {
		// Milliseconds since midnight UTC times 10000, e.g. 12:00:00.000 gives 432000000000. The
		// largest value, 863999990000, still has 12 digits, and up to 10000 names per millisecond
		// stay ahead of the clock.
		long lNow = System.currentTimeMillis() % (24L * 3600 * 1000) * 10000;
		m_lLastSequence = Math.max(m_lLastSequence + 1, lNow);
		// The number is zero-padded to 12 digits, e.g. 5 becomes "000000000005".
		String sSequence = "000000000000" + (m_lLastSequence % 1000000000000L);
		return sSequence.substring(sSequence.length() - 12);
	}

	private static String checkFlag(String _sPathFlag) throws WCMException {
		if (_sPathFlag == null || _sPathFlag.trim().length() != FLAG_LENGTH) {
			throw new WCMException(10, I18NMessage.get(FilesMan.class, "FilesMan.label2", "无效的文件标识：") + _sPathFlag);
		}
		return _sPathFlag.trim().toUpperCase();
	}

	// ================= 路径 =================

	/**
	 * 标识的路径配置；没有配置（或配置无法读取、格式不对）时为 null
	 */
	public PathConfig getPathConfig(String _sPathFlag) {
		if (_sPathFlag == null || _sPathFlag.trim().length() != FLAG_LENGTH) {
			return null;
		}
		String sFlag = _sPathFlag.trim().toUpperCase();
		// Only the map is locked; two threads may both read the config, and the later put wins.
		synchronized (m_mPathConfigs) {
			PathConfig pathConfig = (PathConfig) m_mPathConfigs.get(sFlag);
			if (pathConfig != null) {
				return pathConfig;
			}
		}
		try {
			Config config = ConfigServer.getServer().getSysConfig(sFlag);
			// A missing config, or one of another type, is not cached, so it is read again on the
			// next call.
			if (config == null || config.getType() != Config.TYPE_FILE_PATH) {
				return null;
			}
			PathConfig pathConfig = new PathConfig(config.getValue());
			synchronized (m_mPathConfigs) {
				m_mPathConfigs.put(sFlag, pathConfig);
			}
			return pathConfig;
		} catch (WCMException ex) {
			logger.error("can not read the path config [" + sFlag + "]", ex);
			return null;
		}
	}

	/**
	 * 标识的根路径（以分隔符结尾）；没有配置或路径类型无效时为 null
	 * @param _nPathType 0 本地、1 HTTP、2 FTP
	 */
	public String getPathConfigValue(String _sPathFlag, int _nPathType) {
		PathConfig pathConfig = getPathConfig(_sPathFlag);
		if (pathConfig == null) {
			return null;
		}
		switch (_nPathType) {
		case PATH_LOCAL:
			return pathConfig.getLocalPath();
		case PATH_HTTP:
			return pathConfig.getHttpPath();
		case PATH_FTP:
			return pathConfig.getFtpPath();
		default:
			return null;
		}
	}

	/**
	 * 目录配置增加或修改后更新缓存
	 */
	public void refreshPathConfig(Config _config) throws WCMException {
		String sFlag = checkFlag(_config.getConfigKey());
		PathConfig pathConfig = new PathConfig(_config.getValue());
		synchronized (m_mPathConfigs) {
			m_mPathConfigs.put(sFlag, pathConfig);
		}
	}

	public void removePathConfig(String _sPathFlag) {
		if (_sPathFlag != null) {
			synchronized (m_mPathConfigs) {
				// The key is trimmed and uppercased the same way getPathConfig stores it.
				m_mPathConfigs.remove(_sPathFlag.trim().toUpperCase());
			}
		}
	}

	/**
	 * 系统文件所在的目录（以分隔符结尾），如 "/data/webpic/W0201103/W020110322/"
	 * @param _nPathType 0 本地、1 HTTP、2 FTP
	 */
	public String mapFilePath(String _sFileName, int _nPathType) throws WCMException {
		String sFlag = getFileFlag(_sFileName);
		if (sFlag == null) {
			throw new WCMException(10, I18NMessage.get(FilesMan.class, "FilesMan.label4", "不是系统文件名：") + _sFileName);
		}
		String sRoot = getPathConfigValue(sFlag, _nPathType);
		if (sRoot == null) {
			throw new WCMException(10, I18NMessage.get(FilesMan.class, "FilesMan.label5", "没有文件标识的目录配置：") + sFlag);
		}
		// Local paths use the platform separator; HTTP and FTP paths use '/'.
		char chSeparator = _nPathType == PATH_LOCAL ? File.separatorChar : '/';
		// For "U020110322488147345883.zip" this gives "U0201103" and "U020110322"; the directories
		// keep the case the file name has.
		String sMonth = _sFileName.substring(0, FLAG_LENGTH + 6);
		String sDay = _sFileName.substring(0, FLAG_LENGTH + DATE_LENGTH);
		return CMyString.setStrEndWith(sRoot, chSeparator) + sMonth + chSeparator + sDay + chSeparator;
	}

	/**
	 * 文件的本地完整路径：系统文件名映射到它的目录，其他名称原样作为路径
	 */
	private String toLocalPath(String _sFileName) throws WCMException {
		// A name with no flag, or whose flag has no config, is used as a path as it is.
		if (getFileFlag(_sFileName) != null && getPathConfig(getFileFlag(_sFileName)) != null) {
			return mapFilePath(_sFileName, PATH_LOCAL) + _sFileName;
		}
		return _sFileName;
	}

	/**
	 * 模板附件的目录（以分隔符结尾）：模板目录（TM）下 "宿主类型_宿主ID"
	 * @param _bMakeDir 是否建立本地目录
	 */
	public String getTemplateAppendixPath(int _nRootType, int _nRootId, int _nPathType, boolean _bMakeDir)
			throws WCMException {
		String sRoot = getPathConfigValue(FLAG_TEMPLATE, _nPathType);
		if (sRoot == null) {
			throw new WCMException(10, I18NMessage.get(FilesMan.class, "FilesMan.label5", "没有文件标识的目录配置：")
					+ FLAG_TEMPLATE);
		}
		char chSeparator = _nPathType == PATH_LOCAL ? File.separatorChar : '/';
		String sPath = CMyString.setStrEndWith(sRoot, chSeparator) + _nRootType + "_" + _nRootId + chSeparator;
		// Directories are made only for local paths.
		if (_bMakeDir && _nPathType == PATH_LOCAL && !CMyFile.makeDir(sPath, true)) {
			throw new WCMException(CMyFile.ERR_FILEOP_FAIL, I18NMessage.get(FilesMan.class, "FilesMan.label1",
					"无法建立目录：") + sPath);
		}
		return sPath;
	}

	// ================= 文件操作 =================

	public boolean fileExists(String _sFileName) {
		try {
			return CMyFile.fileExists(toLocalPath(_sFileName));
		} catch (WCMException ex) {
			return false;
		}
	}

	/**
	 * 删除文件（系统文件名或完整路径）；文件不存在时返回 true
	 */
	public boolean deleteFile(String _sFileName) {
		try {
			return CMyFile.deleteFile(toLocalPath(_sFileName));
		} catch (WCMException ex) {
			logger.warn("can not delete file [" + _sFileName + "]", ex);
			return false;
		}
	}

	/**
	 * 把任意文件复制为指定标识的新系统文件（扩展名不变）
	 * @param _bReturnPath 为 true 时返回新文件的完整路径，否则返回新文件名
	 */
	public String copyFile(String _sSrcFilePathName, String _sPathFlag, boolean _bReturnPath) throws WCMException {
		return transfer(_sSrcFilePathName, _sPathFlag, _bReturnPath, false);
	}

	/**
	 * 把任意文件移动为指定标识的新系统文件
	 */
	public String moveFile(String _sSrcFilePathName, String _sPathFlag, boolean _bReturnPath) throws WCMException {
		return transfer(_sSrcFilePathName, _sPathFlag, _bReturnPath, true);
	}

	/**
	 * 把系统文件复制为指定标识的新系统文件，返回新文件名
	 */
	public String copyWCMFile(String _sFileName, String _sPathFlag) throws WCMException {
		return transfer(toLocalPath(_sFileName), _sPathFlag, false, false);
	}

	/**
	 * 把系统文件移动为指定标识的新系统文件
	 * @param _bReturnPath 为 true 时返回新文件的完整路径，否则返回新文件名
	 */
	public String moveWCMFile(String _sFileName, String _sPathFlag, boolean _bReturnPath) throws WCMException {
		return transfer(toLocalPath(_sFileName), _sPathFlag, _bReturnPath, true);
	}

	private String transfer(String _sSrcPath, String _sPathFlag, boolean _bReturnPath, boolean _bMove)
			throws WCMException {
		if (!CMyFile.fileExists(_sSrcPath)) {
			throw new WCMException(CMyFile.ERR_FILE_NOTFOUND, I18NMessage.get(FilesMan.class, "FilesMan.label6",
					"文件不存在：") + _sSrcPath);
		}
		// The new file keeps the source extension and is named under the target flag; its
		// directory is made.
		String sDstPath = getNextFileName(_sPathFlag, CMyFile.extractFileExt(_sSrcPath), null, true);
		try {
			if (_bMove) {
				CMyFile.moveFile(_sSrcPath, sDstPath);
			} else {
				CMyFile.copyFile(_sSrcPath, sDstPath, true, true);
			}
		} catch (CMyException ex) {
			// The error number of the file operation is kept.
			throw new WCMException(ex.getErrNo(), ex.getMyMessage(), ex);
		}
		return _bReturnPath ? sDstPath : CMyFile.extractFileName(sDstPath);
	}
}
