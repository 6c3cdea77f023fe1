/*
 * Accepts a line only if the LineLocaleChecker base accepts it for the LocaleServer.getString
 * marker and no '+' follows the first Chinese character.
 */
package com.calbedor.tools;

/**
 * <p>
 * 文件名称： LocaleServerLocaleChecker.java
 * </p>
 * <p>
 * 功能说明：检查LocaleServer.getString所在行，中文字符之后出现'+'拼接时不接受
 * </p>
 */
class LocaleServerLocaleChecker extends LineLocaleChecker {
	/** 
	 * @see com.calbedor.tools.LineLocaleChecker#getMyFlag()
	 */
	@Override
	protected String[] getMyFlag() {
		return new String[] { "LocaleServer.getString" };
	}
	/** 
	 * @see com.calbedor.tools.LineLocaleChecker#accept(com.calbedor.tools.LocaleInfo)
	 */
	@Override
	public boolean accept(LocaleInfo aInfo) {
		if(!super.accept(aInfo)) {
			return false;
		}
		int index = aInfo.getIndexInLine();
		String line = aInfo.getLine();
		// For example, in `LocaleServer.getString("a", "名称") + x` a '+' follows 名, so the line is
		// rejected.
		int iTmp = line.indexOf('+',index);
		return iTmp == -1 ? true : false;
	}
}
