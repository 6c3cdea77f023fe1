/*
 * Holds the fix download address and the relative paths that the updater joins to the WCM root,
 * each built with the platform separator, so on Unix PATH_LOGS becomes
 * WEB-INF/updatefix/update/logs/. The fields are static and not final, so a change such as
 * WCMUpdateServer replacing URL_GET_FIX is seen by every later reader. setStrEndWithPathFlag
 * prepares a root path for these joins.
 */
package com.calbedor.update.wcm;

import java.io.File;

/**
 * 存放基本的更新配置信息
 */
public class WCMUpdaterConstants {
	public static String URL_GET_FIX = "http://updates.example/fix70/"; // 下载补丁的地址
	public static String FLAG_PATH_TRSWCMJAR = "trswcmv6.jar"; // 标志路径
	public static String FLAG_PATH_WEBAPP = "webapp"; // 标志路径
	public static String FLAG_PATH_DB = "db"; // 标志路径，处理数据库变动文件
	public static String PATH_UPDATE_FIX = "WEB-INF"+File.separatorChar+"updatefix"; 
	public static String PATH_LOGS       = PATH_UPDATE_FIX + File.separatorChar+ "update" + File.separatorChar
			+ "logs" + File.separatorChar;
	public static String PATH_BACKUP     = PATH_UPDATE_FIX + File.separatorChar+ "update" + File.separatorChar
			+ "backup" + File.separatorChar;
	public static String PATH_FIXS_DOWNLOAD = PATH_UPDATE_FIX + File.separatorChar
			+ "update" + File.separatorChar + "download" + File.separatorChar;
	public static String ANT_BUILD_DB_FILE = PATH_UPDATE_FIX + File.separatorChar+ "build.xml"; // 执行数据库更新的ANT构建文件
	public static String PATH_FIXS_EXTRACT = PATH_UPDATE_FIX + File.separatorChar
			+ "update" + File.separatorChar + "fixes" + File.separatorChar; // 单个FIX解压的路径
	/**
	 * Relative to the WCM root; a file named NAME.WCMFIX in it marks fix NAME as applied.
	 */
	public static String PATH_FIX_ID = "fix"+File.separatorChar; //在fix目录下存放每个补丁的记录文件
	public static String PATH_CLASS_UPDATE = "WEB-INF"+File.separatorChar+"classes"+File.separatorChar;
	public static String FILE_MD5_WCM = PATH_UPDATE_FIX
			+ File.separatorChar + "update" + File.separatorChar + "md5"
			+ File.separatorChar + "wcm14304_MD5.properties";
	public static String DEFAULT_FILE_MD5_WCM = PATH_UPDATE_FIX
			+ File.separatorChar + "update" + File.separatorChar + "md5"
			+ File.separatorChar + "default" + File.separatorChar
			+ "wcm14304_MD5.properties";
	public static String FILE_MD5_WCM_EXCLUDE = PATH_UPDATE_FIX
			+ File.separatorChar + "update" + File.separatorChar + "md5"
			+ File.separatorChar + "wcm14304_special_files.properties";
	public static String DEFAULT_FILE_MD5_WCM_EXCLUDE = PATH_UPDATE_FIX
			+ File.separatorChar + "update" + File.separatorChar + "md5"
			+ File.separatorChar + "default" + File.separatorChar
			+ "wcm14304_special_files.properties";
	public static String FILE_FIX_INDEX = "index.txt"; // 更新包包含的index文件
	public static String FILE_README = "readme.txt"; // 每个补丁包等描述信息
	/**
	 * Stored without a dot; WCMUpdateServer subtracts one extra character when cutting it off so
	 * the dot goes too.
	 */
	public static String EXT_FIX_ID = "WCMFIX"; // fix扩展名
	public static String UPDATE_CONFIG_PATH = PATH_UPDATE_FIX+File.separatorChar+"config.properties";

	/**
	 * Turns every slash into the platform separator and appends one if the path does not already
	 * end with a slash, so on Windows D:/wcm becomes D:\wcm\. A null path throws
	 * NullPointerException, and an empty one throws StringIndexOutOfBoundsException from
	 * charAt(-1).
	 */
	public static String setStrEndWithPathFlag(String sPath) {
		if (File.separatorChar == '\\') {
			sPath = sPath.replace('/', '\\');
		} else {
			sPath = sPath.replace('\\', '/');
		}
		char sLast = sPath.charAt(sPath.length()-1);
		if (sLast != '/' && sLast != '\\')
			sPath += File.separatorChar;
		return sPath;
	}
}
