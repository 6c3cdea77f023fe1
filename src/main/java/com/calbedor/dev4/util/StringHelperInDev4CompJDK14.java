package com.calbedor.dev4.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 字符串工具（兼容JDK1.4，不用泛型和正则）
 */
public class StringHelperInDev4CompJDK14 {

	/**
	 * 按分隔符（非正则）拆分字符串，空的片段不保留；null拆分为空数组
	 */
	public static String[] split(String str, String delim) {
		// For example, split("a,,b,", ",") gives [a, b]. Empty pieces disappear, so "1..2" has two
		// segments.
		List list = splitToList(str, delim);
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * 拆分后去掉每段两端的空白，空的片段不保留
	 */
	public static String[] splitAndTrim(String str, String delim) {
		String[] array = split(str, delim);
		List list = new ArrayList(array.length);
		for (int i = 0; i < array.length; i++) {
			String s = array[i].trim();
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * The delimiter is plain text, not a regex. A null or empty delimiter returns the whole string
	 * as one element, or nothing if the string is empty.
	 */
	public static List splitToList(String str, String delim) {
		List list = new ArrayList();
		if (str == null) {
			return list;
		}
		if (delim == null || delim.length() == 0) {
			if (str.length() > 0) {
				list.add(str);
			}
			return list;
		}
		int nStart = 0;
		int nPos;
		while ((nPos = str.indexOf(delim, nStart)) >= 0) {
			if (nPos > nStart) {
				list.add(str.substring(nStart, nPos));
			}
			nStart = nPos + delim.length();
		}
		if (nStart < str.length()) {
			list.add(str.substring(nStart));
		}
		return list;
	}

	/**
	 * Duplicate entries collapse into one, and a null array gives an empty set.
	 */
	public static Set StringArrayToSet(String[] array) {
		Set set = new HashSet();
		if (array != null) {
			set.addAll(Arrays.asList(array));
		}
		return set;
	}

}
