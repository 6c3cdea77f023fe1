/*
 * Subclasses LineLocaleChecker, giving "//" as the only flag getMyFlag returns.
 */
package com.calbedor.tools;

class ScriptLineCommentLocaleChecker extends LineLocaleChecker {

	/* (non-Javadoc)
	 * @see com.calbedor.tools.LineLocaleChecker#getMyFlag()
	 */
	protected String[] getMyFlag() {
		return new String[]{"//"};
	}
}
