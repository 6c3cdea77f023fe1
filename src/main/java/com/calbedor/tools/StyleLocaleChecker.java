/*
 * Accepts a locale position when the last colon at or before it is preceded, within 20 characters,
 * by the text font in any case.
 */
package com.calbedor.tools;

class StyleLocaleChecker implements ILocaleChecker {

	/* (non-Javadoc)
	 * @see com.calbedor.tools.ILocaleChecker#accept(com.calbedor.tools.LocaleInfo)
	 */
	public boolean accept(LocaleInfo locale) {
		String line = locale.getLine().toLowerCase();
		int index = line.lastIndexOf(":", locale.getIndexInLine());
		if(index==-1)
			return false;
		// For font-family:x the colon sits at index 11, so the clause is font-family and the
		// position is accepted.
		String clause = line.substring(Math.max(0, index-20), index);
		if(clause.indexOf("font")!=-1)
			return true;
		return false;
	}

}
