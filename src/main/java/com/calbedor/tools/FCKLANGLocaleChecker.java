package com.calbedor.tools;

/**
 * 用于定位编辑器语言包（FCKLang）的中文：行内在中文之前已出现FCKLang标记的，无须再国际化
 */
class FCKLANGLocaleChecker extends LineLocaleChecker {

	/**
	 * This is the only flag. Chinese text is skipped when "FCKLang" occurs before it on the same
	 * line.
	 */
	protected String[] getMyFlag() {
		return new String[] { "FCKLang" };
	}
}
