package com.calbedor.components.video.util;

/**
 * 视频组件用到的字符串工具
 */
public class StringUtil {

	/** null 或空串 */
	public static boolean isEmpty(String _str) {
		return _str == null || _str.length() == 0;
	}

	public static boolean isNotEmpty(String _str) {
		return !isEmpty(_str);
	}

	/**
	 * 取 _sAfter 之后、_sBefore 之前的部分；_sAfter 为 null 或找不到时从头开始，_sBefore 为 null 或找不到时到末尾。_str 为 null 返回 null
	 */
	public static String substring(String _str, String _sAfter, String _sBefore) {
		if (_str == null) {
			return null;
		}
		int nStart = 0;
		if (_sAfter != null) {
			int nPos = _str.indexOf(_sAfter);
			if (nPos >= 0) {
				nStart = nPos + _sAfter.length();
			}
		}
		int nEnd = _str.length();
		if (_sBefore != null) {
			// The search for _sBefore starts after the _sAfter match, so an earlier _sBefore is
			// ignored. Example: ("a=1;b=2", "b=", ";") gives nStart 6, finds no ";", and returns
			// "2".
			int nPos = _str.indexOf(_sBefore, nStart);
			if (nPos >= 0) {
				nEnd = nPos;
			}
		}
		return _str.substring(nStart, nEnd);
	}
}
