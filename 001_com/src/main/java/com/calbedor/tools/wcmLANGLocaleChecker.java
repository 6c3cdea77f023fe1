/*
 * Accepts a match only when it sits in script code, meaning a .js file or a place after an
 * unclosed <script in other files, and no '+' follows it on its line.
 */
package com.calbedor.tools;

/**
 * <p>Title: 处理${wcmlang:chn}之类的国际化的问题</p>
 *
 */

class wcmLANGLocaleChecker extends LineLocaleChecker {

    protected String[] getMyFlag() {
      return new String[]{};
    }

    /**
     * 接受中文的真正判断
     */
    public boolean accept(LocaleInfo oLocaleInfo) {
       //针对js文件进行处理
       String sName = oLocaleInfo.getFileName();
       if(sName.endsWith(".js"))return findPlusChar(oLocaleInfo);

       //在JS外
      String sContent = oLocaleInfo.getContent().toLowerCase();
      int nIndexInContent = oLocaleInfo.getIndexInContent();
      int nJSBegin = sContent.lastIndexOf("<script" , nIndexInContent);
      int nJSEnd = sContent.lastIndexOf("</script>" , nIndexInContent);
      // Inside a script block when the last <script before the match comes after the last
      // </script>; text outside scripts is never accepted.
      if(nJSBegin > nJSEnd){
        //位于<script后面
        return findPlusChar(oLocaleInfo);
      }
      return false;
    }
    
    //判断是否有+号
    private boolean findPlusChar(LocaleInfo oLocaleInfo){
        String sLine = oLocaleInfo.getLine();
        int nIndexInLine = oLocaleInfo.getIndexInLine();
        // True only when no '+' appears at or after the match position on its line.
        return sLine.indexOf('+', nIndexInLine) == -1;
    }
}
