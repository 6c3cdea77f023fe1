package com.calbedor.dl.util;

/**
 * 字符串的小工具：空值转空串、去掉末尾的斜杠
 */
public class LangUtil {

	/**
	 * @return null时返回空串，否则原样返回
	 */
	public static String avoidNull(String _sValue) {
		return _sValue == null ? "" : _sValue;
	}

	/**
	 * 去掉末尾的"/"（可以有多个），如"http://host/app/"变为"http://host/app"；null原样返回
	 */
	public static String removeLastSlashChar(String _sValue) {
		if (_sValue == null) {
			return null;
		}
		String sValue = _sValue;
		// Every trailing slash goes, so "/" and "///" both become "".
		while (sValue.endsWith("/")) {
			sValue = sValue.substring(0, sValue.length() - 1);
		}
		return sValue;
	}
}
