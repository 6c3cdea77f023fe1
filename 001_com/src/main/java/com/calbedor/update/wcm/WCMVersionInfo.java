/*
 * Reads the installed version text from the about page under the install root, preferring
 * about.jsp over about.html, and splits it at each dash. The first part is the main version and
 * the second is the fix level.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;
import com.calbedor.infra.util.store.FileService;

import java.io.File;

public class WCMVersionInfo {
	
	/**
	 * 从wcm版本文件里获取版本信息
	 * @return 
	 * 返回按"-"拆分的版本字符数组，
	 * 其中element[0]表示大版本，element[1]表示fix版本；
	 * 没有about文件时返回两个元素均为空的数组
	 * @throws Exception
	 */
	public static String[] getVersionInfo() throws Exception{
		String sWCMPath;
		sWCMPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		if (!CMyFile.fileExists(sWCMPath)) {
            throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【" + sWCMPath + "】");
        }
		// getProductInfo adds the trailing separator again, which changes nothing once it is
		// present.
		sWCMPath = CMyString.setStrEndWith(sWCMPath, File.separatorChar);
		return getProductInfo(sWCMPath);
	}
	
	/**
	 * Returns an array of two nulls when neither about file exists. Otherwise it returns whatever
	 * split yields, which can have fewer or more than two parts.
	 */
	private static String[] getProductInfo(String path){
		String sLineVersion = "";
		
        String sWCMPath = CMyString.setStrEndWith(path, File.separatorChar);
		
		/* 获取about相关文件路径 --*/
		String sAboutHtml = "app/main/about.html";
		String sAboutJsp = "app/main/about.jsp";
		
		sAboutHtml = sAboutHtml.replace('/', File.separatorChar);
		sAboutJsp = sAboutJsp.replace('/', File.separatorChar);
		
		/* 判断about文件是否存在 --*/
		boolean bHasTheJsp = new FileService(sWCMPath + sAboutJsp).exists();
		boolean bHasTheHtml = new FileService(sWCMPath + sAboutHtml).exists();
		
		// The jsp wins when both files exist, and the html is read only as a fallback.
		if(bHasTheJsp){
			sLineVersion = readFileReturnVersion(sWCMPath + sAboutJsp);
		}else if(bHasTheHtml){
			sLineVersion = readFileReturnVersion(sWCMPath + sAboutHtml);
		}
	
		String[] aVersionParts= new String[2];
		
		if (!CMyString.isEmpty(sLineVersion)) {
			aVersionParts = sLineVersion.split("-");
		}
		
		return aVersionParts;
	}
	
	private static String readFileReturnVersion(String aboutFilePath) {
		// The charset is detected per file before reading, so pages saved in different encodings
		// can still be matched against the keyword.
		String sCharset = CharsetDetector.detect(aboutFilePath);
		String sFileContent = "";
		try {
			sFileContent = CMyFile.readFile(aboutFilePath, sCharset);
		} catch (Exception e) {
			// The new exception carries only the path and drops the original cause.
			throw new RuntimeException("读取文件[" + aboutFilePath + "]出现异常");
		} 
		
		int nStartPosition = sFileContent.indexOf("版本");
		
		// "-1" is returned when the keyword is missing or no dash follows it.
		if(nStartPosition < 0){
			return "-1";
		}
		
		String sFileContentTemp = "";
		// The version starts three characters after the keyword, skipping its two characters and
		// one separator. For "版本：V7.0-1500-ABCDEFGHIJ" the 19-character window is
		// "V7.0-1500-ABCDEFGHI". The last dash is at index 9, so the result is "V7.0-1500", which
		// splits into "V7.0" and "1500".
		int nBegin = Math.min(nStartPosition + 3, sFileContent.length());
		sFileContentTemp = sFileContent.substring(nBegin, Math.min(nStartPosition + 12, sFileContent.length()));
		
		// A 9-character match on this exact text is returned as it is, without the cut at the last
		// dash.
		if(sFileContentTemp.equalsIgnoreCase("V6.5-1091")){
			return sFileContentTemp;
		}
		
		sFileContent = sFileContent.substring(nBegin, Math.min(nStartPosition + 22, sFileContent.length()));
		
		int nDashPosition = sFileContent.lastIndexOf("-");
		if(nDashPosition < 0){
			return "-1";
		}
		sFileContent = sFileContent.substring(0,nDashPosition);
		
		return sFileContent;
	}
	
}
