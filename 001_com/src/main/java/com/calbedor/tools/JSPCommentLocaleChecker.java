/*
 * Accepts a locale hit only in a .jsp file, and only when the last "<%--" before the hit's
 * position comes after the last "--%>", meaning the hit sits inside an open JSP comment.
 */
package com.calbedor.tools;

/**
 * jsp中多行注释中的语言属性检查器
 * 
 */
class JSPCommentLocaleChecker implements ILocaleChecker {

	/**
	 * 只有当是jsp文件，并且处于jsp注释当中，接受其为JSP注释当中的中文信息
	 */
	public boolean accept(LocaleInfo oLocaleInfo) {
		String sFileName = oLocaleInfo.getFileName();

		// 不是jsp文件，肯定不是jsp注释当中的信息
		if (!sFileName.endsWith(".jsp")) {
			return false;
		}

		String sContent = oLocaleInfo.getContent();
		int nIndexInContent = oLocaleInfo.getIndexInContent();

		int nCommentStartPos = sContent.lastIndexOf("<%--", nIndexInContent);
		int nCommentEndPos = sContent.lastIndexOf("--%>", nIndexInContent);
		// When neither marker is present both are -1, so the result is false.
		return (nCommentStartPos > nCommentEndPos);
	}
}
