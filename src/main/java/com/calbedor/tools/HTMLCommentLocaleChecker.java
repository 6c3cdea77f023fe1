package com.calbedor.tools;

/**
 * 用于定位于HTML注释<!-- -->中的中文（.html/.htm/.jsp文件）
 */
class HTMLCommentLocaleChecker implements ILocaleChecker {

	public boolean accept(LocaleInfo localeInfo) {
		String sFileName = localeInfo.getFileName().toLowerCase();
		// Only .jsp, .html and .htm files are considered, case-insensitively. Other files are
		// never accepted here.
		if (!sFileName.endsWith(".jsp") && !sFileName.endsWith(".html") && !sFileName.endsWith(".htm")) {
			return false;
		}
		String sContent = localeInfo.getContent();
		int nIndex = localeInfo.getIndexInContent();
		// 最后一个开始标记在最后一个结束标记之后，即位于未闭合的注释内
		return sContent.lastIndexOf("<!--", nIndex) > sContent.lastIndexOf("-->", nIndex);
	}
}
