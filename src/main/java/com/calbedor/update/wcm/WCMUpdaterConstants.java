/*
 * Central paths, file names and the fix server URL used by the updater. Most paths are relative to
 * the WCM installation path and built with the platform separator. The fields are public, static
 * and not final, so they can be changed at runtime, as the server's URL constructor does.
 */
package com.calbedor.update.wcm;

import java.io.File;

/**
 * WCM更新器常量集合
 */
public class WCMUpdaterConstants
{
	/**
	 * FIX文件更新发布服务器地址
	 */
	public static String URL_GET_FIX="http://203.0.113.10/fix/";
	/**
	 * trswcm.jar的标志文件路径
	 */
	public static  String FLAG_PATH_TRSWCMJAR = "trswcmv6.jar";
	/**
	 * CMS/WEB 服务的标志文件路径
	 */
	public static  String FLAG_PATH_WEBAPP = "webapp";
	/**
	 * 数据库源文件的标志文件路径
	 */
	public static  String FLAG_PATH_DB = "db";
	/**
	 * 日志文件存储路径
	 */
	public static  String PATH_LOGS = "update" + File.separatorChar + "logs"+ File.separatorChar;
	/**
	 * 备份文件存储路径
	 */
	public static  String PATH_BACKUP = "update" + File.separatorChar+ "backup" + File.separatorChar;
	/**
	 * FIX包下载路径
	 */
	public static String PATH_FIXS_DOWNLOAD = "update" + File.separatorChar+ "download" + File.separatorChar;
	/**
	 * ANTBUILD数据库脚本构建工程文件的路径
	 */
	public static  String ANT_BUILD_DB_FILE = "WEB-INF" + File.separatorChar+ "classes" + File.separatorChar+ "updatefix" + File.separatorChar +"build.xml";
	/**
	 * FIX包解压路径
	 */
	public static String PATH_FIXS_EXTRACT = "update" + File.separatorChar+ "fixes" + File.separatorChar;
	/**
	 * FIX包ID路径
	 */
	public static String PATH_FIX_ID = "fix" + File.separatorChar;
	/**
	 * WEBCMS JAVA更新路径
	 */
	public static String PATH_CLASS_UPDATE = "WEB-INF" + File.separatorChar + "classes"+ File.separatorChar;
	/**
	 * WCM全部JAVA类文件的MD5校验文件
	 */
	public static String FILE_MD5_WCM = "update"+ File.separatorChar+"md5"+File.separatorChar+"wcm14304_MD5.properties";
	/**
	 * Same file name as FILE_MD5_WCM, one level deeper in a "default" subfolder.
	 */
	public static String DEFAULT_FILE_MD5_WCM = "update"+ File.separatorChar+"md5"+File.separatorChar+"default"+File.separatorChar+"wcm14304_MD5.properties";
	/**
	 * WCM不需要更新的类文件的校验MD5的文件
	 */
	public static String FILE_MD5_WCM_EXCLUDE="update"+ File.separatorChar+"md5"+File.separatorChar+"wcm14304_special_files.properties";
	/**
	 * Same file name as FILE_MD5_WCM_EXCLUDE, kept in the "default" subfolder.
	 */
	public static String DEFAULT_FILE_MD5_WCM_EXCLUDE="update"+ File.separatorChar+"md5"+File.separatorChar+"default"+File.separatorChar+"wcm14304_special_files.properties";
	/**
	 * 每个FIX包的索引文件名称
	 */
	public static String FILE_FIX_INDEX="index.txt";
	/**
	 * 读取FIX包的readme文件名
	 */
	public static String FILE_README="readme.txt";
	/**
	 * FIX包ID文件后缀名
	 */
	public static String EXT_FIX_ID="WCMFIX";
	
	/**
	 * Unlike the other paths, this one is written with a forward slash on every platform.
	 */
	public  static  String UPDATE_CONFIG_PATH="updatefix/config.properties";
	
	public static String setStrEndWithPathFlag(String _sPath)
	{
		// First converts every separator to the platform's own kind, so a mixed path comes out
		// uniform.
		if(File.separatorChar=='\\'){
			_sPath=_sPath.replace('/', '\\');
		}
		else{
			_sPath=_sPath.replace('\\', '/');
		}
		
		// A null path throws NullPointerException and an empty one throws
		// StringIndexOutOfBoundsException. Examples: on Unix "/opt/wcm" becomes "/opt/wcm/"; on
		// Windows "D:/wcm" becomes "D:\wcm\".
		char nEndChar = _sPath.charAt(_sPath.length() - 1);
		
		if (nEndChar == '/' || nEndChar == '\\')
		{
			return _sPath;
		}
		else
		{
			return _sPath + File.separatorChar;
		}
	}
}
