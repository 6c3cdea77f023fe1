/*
 * Checks lines for the LocaleServer.getString marker, and on top of the parent's test it rejects
 * any line that has a + at or after the index the LocaleInfo reports.
 */
package com.calbedor.tools;

/**
 * 多语言本地化处理器
 */
class LocaleServerLocaleChecker extends LineLocaleChecker
{

	protected String[] getMyFlag()
	{
		return new String[]{"LocaleServer.getString"};
	}
	
	public boolean accept(LocaleInfo oLocaleInfo)
	{
		if(!super.accept(oLocaleInfo))return false;

		String sLine = oLocaleInfo.getLine();
		int nIndexInLine = oLocaleInfo.getIndexInLine();
		//此处对标记之后存在+号的行忽略处理
		return sLine.indexOf('+',nIndexInLine) == -1;
	}
}
