/*
 * Accepts a locale hit when any flag from the subclass's getMyFlag occurs in the hit's line before
 * the hit's index.
 */
package com.calbedor.tools;

/**
 * （在单行上）中文是否为javascript或者html文件信息的检查器
 * 
 */
abstract class LineLocaleChecker implements ILocaleChecker {

	/**
	 * 获得当前检查器所支持的标记信息，
	 */
	protected abstract String[] getMyFlag();

	/**
	 * 当行中在中文之前出现了当前检查器所支持的标记时，接受该中文信息
	 */
	public boolean accept(LocaleInfo oLocaleInfo) {
		String sLine = oLocaleInfo.getLine();
		int nIndexInLine = oLocaleInfo.getIndexInLine();

		String[] flags = getMyFlag();
		for (int i = 0; i < flags.length; i++) {
			// Only the flag is lowercased, not the line, so uppercase text in the line does not
			// match. indexOf checks only the flag's first occurrence.
			int nFlagIndex = sLine.indexOf(flags[i].toLowerCase());
			if (nFlagIndex != -1 && nFlagIndex < nIndexInLine) {

				return true;
			}
		}
		return false;
	}
}
