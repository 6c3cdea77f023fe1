/*
 * Accepts a locale hit when its line holds a flag or its position lies inside or before a
 * wcmant:param tag.
 */
package com.calbedor.tools;

class WCMAntParamLocaleChecker extends LineLocaleChecker{
	protected String[] getMyFlag() {
		//wcmant:param属性
		return new String[] { "WCMAnt:param", "validatorlang" };
	}

	public boolean accept(LocaleInfo info) {
		String sLine = info.getLine();
		String[] myFlag = getMyFlag();
		for (int i = 0; i < myFlag.length; i++)
			if (sLine.indexOf(myFlag[i].toLowerCase()) != -1)
				return true;
		
		String sLCaseContent = info.getContent().toLowerCase();
		int nIndexInContent = info.getIndexInContent();
		int tTempA = sLCaseContent.lastIndexOf("<", nIndexInContent);
		int tTempB = sLCaseContent.lastIndexOf("wcmant:param", nIndexInContent );
		int tTempC = sLCaseContent.lastIndexOf("</", nIndexInContent);
		int tTempD = sLCaseContent.indexOf("wcmant:param", nIndexInContent );
		int tTempE = sLCaseContent.indexOf("<", nIndexInContent);
		//如果是属性中，返回true
		if( tTempA < tTempB && tTempC < tTempA ){
			return true;
		}
		if(tTempE == -1 && tTempD > tTempE )
			return true;
		if( tTempD > -1 && tTempD<tTempE)
			return true;
		return false;
	}
}
