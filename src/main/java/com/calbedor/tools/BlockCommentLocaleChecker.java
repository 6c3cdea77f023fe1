package com.calbedor.tools;

/**
 * Rejects nothing itself; the decision is whether the position lies inside a block comment.
 */
class BlockCommentLocaleChecker implements ILocaleChecker{

	public boolean accept(LocaleInfo li) {
		String content = li.getContent();
		int idx = li.getIndexInContent();
		// 位于未闭合的多行注释内
		return content.lastIndexOf("/*", idx) > content.lastIndexOf("*/", idx);
	}

}
