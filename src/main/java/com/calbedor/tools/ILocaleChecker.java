package com.calbedor.tools;

/**
 * 中文检查器：判断一行中文字符是否可以不做国际化处理（如注释、样式、已国际化的调用）。
 * LocaleAnalyzer依次询问各检查器，任一接受即跳过该行。
 */
public interface ILocaleChecker {
	/**
	 * @param localeInfo 中文字符及其所在行的信息
	 * @return true表示该中文无须国际化
	 */
	public boolean accept(LocaleInfo localeInfo);
}
