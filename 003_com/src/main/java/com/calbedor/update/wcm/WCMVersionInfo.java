/*
 * Reports the product version. It reads about.jsp under WCM_PATH/app/main, or about.html there
 * when the jsp is absent, takes the text after 版本 and returns it split on hyphens.
 */
package com.calbedor.update.wcm;

import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CharsetDetector;

import java.io.File;

public class WCMVersionInfo {
	
	/**
	 * 返回版本信息
	 * @return
	 * @throws Exception
	 */
	public static String[] getVersionInfo() throws Exception{
        String sPath = ConfigServer.getServer().getInitProperty("WCM_PATH");
		if (!CMyFile.fileExists(sPath)) {
			throw new Exception("请修改WEB-INF/classes/TRSWCMApp.ini文件，确保WCM_Path设置正确！目前配置为【" + sPath + "】");
		}
		return getProductInfo(CMyString.setStrEndWith(sPath, File.separatorChar));
	}
	/**
	 * With neither file present it returns two nulls; otherwise it returns the pieces split on
	 * hyphens, so V6.5-1091 gives V6.5 and 1091, and the -1 returned for a file without 版本 gives
	 * an empty string and 1.
	 */
	private static String[] getProductInfo(String sWholePath) {
		sWholePath = CMyString.setStrEndWith(sWholePath, File.separatorChar);
		String subPath = "app/main/about.html";
		subPath = subPath.replace('/', File.separatorChar);
		String subPath2 = "app/main/about.jsp";
		subPath2 = subPath2.replace('/', File.separatorChar);
		File file2 = new File(sWholePath + subPath2);
        File file = new File(sWholePath + subPath);
		String version = "";
		if (file2.exists()) {
			version = readFileReturnVersion(sWholePath + subPath2);
		}else if(file.exists()){
			version = readFileReturnVersion(sWholePath + subPath);
		}
		String[] aAboutInfo = new String[2];
		// 版本号按“-”拆分
		if (!CMyString.isEmpty(version)){
			aAboutInfo = version.split("-");
    	}
		return aAboutInfo;
    }
	private static String readFileReturnVersion(String path) {
		// 读取文件内容放到result
		String result = "";
		String charset = CharsetDetector.detect(path);
		try {
			result = CMyFile.readFile(path,charset);
		} catch (Exception e) {
			throw new RuntimeException("读取文件[" + path + "]出现异常");
		}
		// Offset 3 skips the two characters of 版本 plus one following character. A nine-character
		// slice is checked for exactly V6.5-1091; otherwise nineteen characters are taken and cut
		// before their last hyphen.
		int nIndex = result.indexOf("版本");
		if (nIndex < 0) return "-1";
		// 获取版本号
		String resultTemp = result.substring(nIndex + 3, nIndex + 12);
		if(resultTemp.equalsIgnoreCase("V6.5-1091")){
			return resultTemp;
		}
		resultTemp = result.substring(nIndex + 3, nIndex + 22);
		return resultTemp.substring(0, resultTemp.lastIndexOf("-"));
	}
	
}
