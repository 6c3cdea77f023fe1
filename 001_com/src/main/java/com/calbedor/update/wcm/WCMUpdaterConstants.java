/*
 * Holds the shared settings for the updater as public static fields: the fix download address,
 * path segments relative to the install root, and file names. None of the fields is final, so
 * assignments such as the one in the WCMUpdateServer constructor change them for the whole
 * process.
 */
package com.calbedor.update.wcm;

import java.io.File;

public class WCMUpdaterConstants
{
	/**
	 * Base address for downloads. index.txt is fetched by appending FILE_FIX_INDEX, so the value
	 * has to end with a slash.
	 */
	public static String URL_GET_FIX = "http://updates.example/fix70/";
	
	//war包根目录下trswcmv6.jar路径标识
	public static String FLAG_PATH_TRSWCMJAR = "trswcmv6.jar";
	
	//war包根目录标识
	public static String FLAG_PATH_WEBAPP = "webapp";
	
	// db 目录.
	public static String FLAG_PATH_DB = "db";
	
	// 存放下载的fix文件以及解压的文件目录的根目录
	public static String PATH_UPDATE_FIX = "WEB-INF" + File.separatorChar + "updatefix";
	
	// logs目录
	public static String PATH_LOGS =  WCMUpdaterConstants.PATH_UPDATE_FIX + File.separatorChar
			                        + "update" + File.separatorChar + "logs" + File.separatorChar;
	
	// 备份目录
	public static String PATH_BACKUP = WCMUpdaterConstants.PATH_UPDATE_FIX + File.separatorChar + "update"
			                         + File.separatorChar + "backup" + File.separatorChar;
	
	// fix下载目录
	public static String PATH_FIXS_DOWNLOAD = WCMUpdaterConstants.PATH_UPDATE_FIX + File.separatorChar + "update"
			                                 + File.separatorChar + "download" + File.separatorChar;
	
	// build.xml 文件
	public static String ANT_BUILD_DB_FILE = WCMUpdaterConstants.PATH_UPDATE_FIX + File.separatorChar + "build.xml";
	
	// 当前更新的fix解压后存放的目录
	public static String PATH_FIXS_EXTRACT = PATH_UPDATE_FIX + File.separatorChar + "update" + File.separatorChar + "fixes" + File.separatorChar;
	
	// 记录已更新fix的目录
	public static String PATH_FIX_ID = "fix"+ File.separatorChar;
	
	// webapp/WEB-INF/classes(更新路径)
	public static String PATH_CLASS_UPDATE = "WEB-INF"+ File.separatorChar + "classes" + File.separatorChar;
	
	// wcm md5文件
	public static String FILE_MD5_WCM = PATH_UPDATE_FIX + File.separatorChar + "update"
									  + File.separatorChar + "md5" + File.separatorChar + "wcm14304_MD5.properties";
	
	// 默认的wcm md5文件
	public static String DEFAULT_FILE_MD5_WCM = PATH_UPDATE_FIX + File.separatorChar + "update"
									  		  + File.separatorChar + "md5" + File.separatorChar+"default" + File.separatorChar + "wcm14304_MD5.properties";
	
	// 【不对比md5文件】配置文件
	public static String FILE_MD5_WCM_EXCLUDE = PATH_UPDATE_FIX + File.separatorChar + "update"
											  + File.separatorChar + "md5" + File.separatorChar +"wcm14304_special_files.properties";
	
	// 默认的【不对比md5文件】配置文件
	public static String DEFAULT_FILE_MD5_WCM_EXCLUDE = PATH_UPDATE_FIX + File.separatorChar + "update"
													  + File.separatorChar + "md5" + File.separatorChar +"default" + File.separatorChar+"wcm14304_special_files.properties";
		
	// index
	public static String FILE_FIX_INDEX = "index.txt";
	
	// readme
	public static String FILE_README = "readme.txt";
	
	// id
	public static String EXT_FIX_ID = "WCMFIX";
	
	// update config...
	public static String UPDATE_CONFIG_PATH = PATH_UPDATE_FIX + File.separatorChar+"config.properties";
	// 设置字符串以路径标记结尾
	public static String setStrEndWithPathFlag(String _sPath) {
		// Backslashes and slashes are first converted to the local separator, and then one
		// separator is added if the path does not already end with one. For example, on Windows
		// "C:/wcm" becomes "C:\wcm\". A null or empty argument throws, from replace or from
		// charAt.
		if (File.separatorChar == '\\') {
			_sPath = _sPath.replace('/', '\\');
		}
		else {
			_sPath = _sPath.replace('\\', '/');
		}
		char nEndChar = _sPath.charAt(_sPath.length() - 1);
		if (nEndChar != '/' && nEndChar != '\\') {
			return _sPath + File.separatorChar;
		}
		return _sPath;
	}
}
