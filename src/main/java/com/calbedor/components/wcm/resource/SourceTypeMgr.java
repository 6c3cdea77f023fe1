/*
 * Reads a GBK-encoded "name:value" config file under the application root to set three public
 * static settings: whether source types are supported, the list of source type names and the
 * manager group ids. The static block loads it when the class initializes, and loadSourceConfig
 * can be called again to reload. A reload overwrites only the settings found in the file. When
 * support is off, both arrays are cleared, so isSourceMgr then answers false for every user.
 */
package com.calbedor.components.wcm.resource;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.util.CMyString;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class SourceTypeMgr {
	private static Logger logger = Logger.getLogger(SourceTypeMgr.class);
	
	//配置文件名称
	private static String SOURCE_CONFIG_FILE = "source.config.ini";
	private static String SOURCE_SUPPORTTYPE_PARAM_NAME="SourceSupportType";
	private static String SOURCE_TYPES_PARAM_NAME="SourceTypes";
	private static String SOURCE_MGR_PARAM_NAME="SourceMgrerGroups";
	/**
	 * 稿源类型列表
	 */
	public static String[] SOURCE_TYPE_ARRAY;
	/**
	 * 稿源管理者组Id
	 */
	public static int[] SOURCE_MGRER_ID_ARRAY;
	/**
	 * 是否支持稿源分类
	 */
	public static  boolean SOURCE_SUPPORT_TYPE=true;

	static{
		// If the file is missing or unreadable, the error is only logged and the defaults stay:
		// support on, both arrays null.
		loadSourceConfig();
	}
	public static void loadSourceConfig(){
		FileReader fr = null;
		FileInputStream fi = null;
		BufferedReader fo = null;
		try
		{
			fi = new FileInputStream(ConfigConstants.DIR_APPROOT+SOURCE_CONFIG_FILE);
			fo =new BufferedReader(new InputStreamReader(fi,"GBK"));
			String strBuffer;

			while ( (strBuffer=fo.readLine()) != null )
			{
				strBuffer = strBuffer.trim();
				// Blank lines and lines starting with '#' are skipped as comments.
				if ((strBuffer.length() == 0) || (strBuffer.charAt(0) == '#')) continue;
				// The setting name is matched as a case-insensitive prefix, and the value is
				// whatever follows the first colon after it. For example, "sourcesupporttype :
				// TRUE" sets true, and any other value sets false.
				if(strBuffer.length()>SOURCE_SUPPORTTYPE_PARAM_NAME.length() && 
						strBuffer.substring(0, SOURCE_SUPPORTTYPE_PARAM_NAME.length()).equalsIgnoreCase(SOURCE_SUPPORTTYPE_PARAM_NAME)){
					int nValueBegin=strBuffer.indexOf(':', SOURCE_SUPPORTTYPE_PARAM_NAME.length());
					// A line with no colon after the name is ignored, and its other checks are
					// skipped.
					if(nValueBegin<0) continue;
					SOURCE_SUPPORT_TYPE=strBuffer.substring(nValueBegin+1).trim().equalsIgnoreCase("true"); 
				}
				if(strBuffer.length()>SOURCE_TYPES_PARAM_NAME.length() && 
						strBuffer.substring(0, SOURCE_TYPES_PARAM_NAME.length()).equalsIgnoreCase(SOURCE_TYPES_PARAM_NAME)){
					int nValueBegin=strBuffer.indexOf(':', SOURCE_TYPES_PARAM_NAME.length());
					if(nValueBegin<0) continue;
					SOURCE_TYPE_ARRAY=CMyString.split(strBuffer.substring(nValueBegin+1).trim(), ","); 
				}			
				if(strBuffer.length()>SOURCE_MGR_PARAM_NAME.length() && 
						strBuffer.substring(0, SOURCE_MGR_PARAM_NAME.length()).equalsIgnoreCase(SOURCE_MGR_PARAM_NAME)){
					int nValueBegin=strBuffer.indexOf(':', SOURCE_MGR_PARAM_NAME.length());
					if(nValueBegin<0) continue;
					SOURCE_MGRER_ID_ARRAY=CMyString.splitToInt(strBuffer.substring(nValueBegin+1).trim(), ","); 
				}			
			}
		}
		catch(Exception e)
		{
			logger.error(I18NMessage.get(SourceTypeMgr.class, "SourceTypeMgr.label1", "初始化来源设置发生异常!"), e);
		}
		finally
		{
			try {
				if (fr != null) fr.close();
				if (fo != null) fo.close();
				if (fi != null) fi.close();
			} catch (Exception ex2) {
			}
		}
		// This runs after parsing, so a disabled setting overrides any type list or group ids read
		// from the file.
		if(!SOURCE_SUPPORT_TYPE){
			SOURCE_TYPE_ARRAY=null;
			SOURCE_MGRER_ID_ARRAY=null;
		}
	}
	/**
	 * 当前用户是否是稿源的分组管理员
	 * @param objUser 当前用户
	 * @return 用户属于稿源管理者组时返回true
	 */
	public static boolean isSourceMgr(User objUser){
		// The result is true as soon as any configured group id is found among the user's groups.
		// Any exception, such as a null user, is printed and treated as not a manager.
		if (!SOURCE_SUPPORT_TYPE || SOURCE_MGRER_ID_ARRAY==null) return false;
		try{
			Groups objGroups=objUser.getGroups();
			for(int i=0;i<SOURCE_MGRER_ID_ARRAY.length;i++){
				if (objGroups.indexOf(SOURCE_MGRER_ID_ARRAY[i])>=0)
					return true;
			}
			return false;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	public static void main(String args[]){
		System.out.println(SOURCE_SUPPORT_TYPE);
		for(int i=0;SOURCE_TYPE_ARRAY!=null && i<SOURCE_TYPE_ARRAY.length;i++)
			System.out.println(SOURCE_TYPE_ARRAY[i]);
		for(int i=0;SOURCE_MGRER_ID_ARRAY!=null && i<SOURCE_MGRER_ID_ARRAY.length;i++)
			System.out.println(SOURCE_MGRER_ID_ARRAY[i]);

	}
}
