/*
 * Rejects a request URL containing an angle bracket; null or empty URLs count as legal.
 */
package com.calbedor.dev4.security.util;

/**
 * 进行XSS验证工具
 */
public class  XSSUtil {

	public static boolean checkRequestURLIsLegal(String requestURL){
		if (requestURL == null || "".equals(requestURL))
		{
			return true;
		}
		// request url 里不能存在<>
		if(requestURL.indexOf("<") >= 0 || requestURL.indexOf(">") >= 0){
			return false;
		}
		else
		{
			return true;
		}
	}
}
