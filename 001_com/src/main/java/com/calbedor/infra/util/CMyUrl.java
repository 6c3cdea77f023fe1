/*
 * Extracts pieces of a URL string with regular expressions: the file name after the last slash
 * without any query, or the directory path ending in "/". Empty or null input gives "" from both
 * methods.
 */
package com.calbedor.infra.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CMyUrl
{
	/**
	 * <p> 从URL中提取文件名
	 *
	 * @param sUrl 提交的URL
	 * @return 提取之后的文件名
	 */
	public static String extractFileName(String sUrl)
	{
		// 特殊情况时返回空串
		if (CMyString.isEmpty(sUrl))
		{
			return "";
		}
		// 去掉前面的http信息
		String strURL = sUrl.replaceFirst("^https?://", "");
		// 特殊情况时返回空串
		int nIndex = strURL.lastIndexOf('/');
		if (nIndex < 0 && strURL.length() != sUrl.length())
		{
			return "";
		}
		try
		{
			// 去掉参数部分，获取URL的文件名（如百度新闻的New.html?tn=news）
			Pattern p1 = Pattern.compile("(?s)/?([^/\\s]*?)(\\?[^?\\s]*)?$");
			Matcher m1 = p1.matcher(strURL);
			if (!m1.find())
			{
				return "";
			}
			String sParams = m1.group(1);
			return sParams;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * <p> 从URL中提取路径部分（去掉协议、主机和文件名），以"/"结尾
	 */
	public static String extractUrlPath(String sUrl){
		if (CMyString.isEmpty(sUrl)){
			return "";
		}
		String sPath = sUrl.replaceFirst("(?i)^https?://[^/:]*:?[^/]*", "");
		int lastSlash = sPath.lastIndexOf("/");
		if(lastSlash<0){
			return "/";
		}
		return sPath.substring(0,lastSlash)+"/";
	}
}
