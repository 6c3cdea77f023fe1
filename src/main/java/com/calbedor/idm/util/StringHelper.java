package com.calbedor.idm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 字符串工具
 */
public class StringHelper {

	public static boolean isEmpty(String str) {
		// Whitespace-only counts as empty; trim removes only characters up to U+0020.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * "true", "yes", "y", "on" and "1" (any case) are true; anything else, null included, is false.
	 */
	public static boolean parseBoolean(String str) {
		if (str == null) {
			return false;
		}
		String s = str.trim().toLowerCase();
		return "true".equals(s) || "yes".equals(s) || "y".equals(s) || "on".equals(s) || "1".equals(s);
	}

	/**
	 * @return 0 for an empty or non-numeric value
	 */
	public static long parseLong(String str) {
		if (isEmpty(str)) {
			return 0L;
		}
		try {
			// Values beyond the long range and decimals like "1.5" also give 0.
			return Long.parseLong(str.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * replaces every occurrence of oldStr in src by newStr
	 */
	public static String replaceStr(String src, String oldStr, String newStr) {
		if (src == null || oldStr == null || oldStr.length() == 0) {
			return src;
		}
		StringBuffer sb = new StringBuffer(src.length());
		int start = 0;
		int pos;
		while ((pos = src.indexOf(oldStr, start)) >= 0) {
			// A null newStr deletes the matches. The search resumes after each match, so "aaa"
			// with "aa" to "b" gives "ba".
			sb.append(src, start, pos).append(newStr == null ? "" : newStr);
			start = pos + oldStr.length();
		}
		sb.append(src.substring(start));
		return sb.toString();
	}

	/**
	 * splits at any of the delimiter characters, trimming each part and dropping empty ones.
	 * @return an empty array for an empty string or null
	 */
	public static String[] split(String str, String delim) {
		if (isEmpty(str)) {
			return new String[0];
		}
		List list = new ArrayList();
		// Each character of delim is a separator, and a run of them counts as one: "a,,b" with ","
		// gives [a, b].
		StringTokenizer st = new StringTokenizer(str, delim);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * bytes as hex pairs separated by blanks, for logs
	 */
	public static String toString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// Two lowercase hex digits per byte; masking with 0xf handles negative bytes, so -1
			// gives "ff".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static String toString(String[] strs) {
		return toString(strs, true, ",");
	}

	/**
	 * @param bracket whether to wrap the result in [ ]
	 */
	public static String toString(String[] strs, boolean bracket, String delim) {
		// A null array gives "null"; null elements print as null.
		if (strs == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer(64);
		if (bracket) {
			sb.append('[');
		}
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				sb.append(delim);
			}
			sb.append(strs[i]);
		}
		if (bracket) {
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * writes a map as key{kvDelim}value pairs joined by entryDelim, e.g. a~1|b~2
	 */
	public static String Map2String(Map map, String entryDelim, String kvDelim) {
		// Keys and values are written unescaped; one holding a delimiter is split differently by
		// String2Map.
		if (map == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(128);
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (sb.length() > 0) {
				sb.append(entryDelim);
			}
			sb.append(entry.getKey()).append(kvDelim).append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * the reverse of Map2String: "a:1;b:2" with ";" and ":" gives {a=1, b=2}; entries without the
	 * key delimiter are skipped
	 */
	public static Map String2Map(String str, String entryDelim, String kvDelim) {
		// A HashMap: the order of the entries is not kept.
		Map map = new HashMap();
		String[] entries = split(str, entryDelim);
		for (int i = 0; i < entries.length; i++) {
			int pos = entries[i].indexOf(kvDelim);
			// pos > 0 also skips entries starting with kvDelim (empty key), and a later duplicate
			// key overwrites an earlier one. Each character of entryDelim splits, but kvDelim must
			// match as a whole string.
			if (pos > 0) {
				map.put(entries[i].substring(0, pos).trim(), entries[i].substring(pos + kvDelim.length()).trim());
			}
		}
		return map;
	}
}
