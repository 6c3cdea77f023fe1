/*
 * Accepts a locale hit when "font" occurs within the 20 characters before the nearest colon at or
 * before the hit.
 */
package com.calbedor.tools;

/**
 * 忽略style标签里的font字体进行多国语言化处理
 */
class StyleLocaleChecker implements ILocaleChecker {

	@Override
	public boolean accept(LocaleInfo oLocaleInfo) {
		String sLine = oLocaleInfo.getLine().toLowerCase();
		int nIndexInLine = oLocaleInfo.getIndexInLine();
		int nIndex = sLine.lastIndexOf(":", nIndexInLine);// 在字符串中 冒号之前的字符串
		/* 防止过滤掉style中的font属性<div style="float:left;font-size:16px">以及background-position:44px_42px; */
		if (nIndex != -1) {
			// Example: "font-size:16px" gives the window "font-size", so it returns true.
			String sSubstring = sLine.substring(Math.max(0, nIndex - 20), nIndex);
			if (sSubstring.indexOf("font") != -1) {
				return true;
			}			
		} 
		return false;
	}
	
}
