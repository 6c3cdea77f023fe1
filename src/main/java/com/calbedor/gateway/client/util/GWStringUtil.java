package com.calbedor.gateway.client.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 *
 */
public class GWStringUtil {
	    
	/**
	 * Shared static state. isNumberic uses its own local pattern and matcher.
	 */
	private static Pattern pattern;
    private static Matcher matcher;	
	
	/**
	 * 判断是否为数字
	 * 
	 * @param number
	 * @return
	 */
	public static boolean isNumberic(String number) {
		// Null counts as not numeric, so callers need no separate null check.
		if (number == null) {
			return false;
		}

		// Whole-string match of one or more ASCII digits. "" and "1.5" give false, "007" gives
		// true.
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(number);
		return matcher.matches();
	}
	
	/**
	 * 判断是否为空字符串或者null
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// trim() strips leading and trailing spaces, so "  " counts as empty.
		if( str == null || str.trim().length() == 0 ) {
			return true;
		}
		 
		return false;
	}

	
}
