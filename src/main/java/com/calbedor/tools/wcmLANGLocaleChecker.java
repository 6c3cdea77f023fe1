/*
 * Accepts a hit in a .js file, or inside a <script> block of another file, only when no '+'
 * follows it on its line.
 */
package com.calbedor.tools;

class wcmLANGLocaleChecker extends LineLocaleChecker {
	//js文件排除带+的行
	//jsp文件排除跟wcmlang有关的
	protected String[] getMyFlag() {
		return new String[] {  };
	}

	public boolean accept(LocaleInfo info) {
		if (info.getFileName().endsWith(".js"))
			return findPlusChar(info);
		String sLCaseContent = info.getContent().toLowerCase();
        int nIndexInContent = info.getIndexInContent();
        int tTempA = sLCaseContent.lastIndexOf("<script", nIndexInContent);
        int tTempB = sLCaseContent.lastIndexOf("</script>", nIndexInContent);
        // A later "<script" than "</script>" before the position means a script block is still
        // open there.
        if( tTempA > tTempB ){
        	return findPlusChar(info);
        }
		return false;
	}
	
	private boolean findPlusChar(LocaleInfo info){
		return (info.getLine()).indexOf('+', info.getIndexInLine()) == -1;
	}


}
