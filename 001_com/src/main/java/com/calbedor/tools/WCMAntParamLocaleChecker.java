/*
 * Accepts a matched piece of text as belonging to a WCMAnt:param tag or a validatorlang line. It
 * first scans the line for the flags, then checks the lowercased content for tag boundaries around
 * the match position.
 */
package com.calbedor.tools;

/**
 * <p>Title: 处理在页面中国际化的 WCMAnt:param的问题</p>
 *
 */

class WCMAntParamLocaleChecker extends LineLocaleChecker {

    protected String[] getMyFlag() {
        return new String[]{"WCMAnt:param" , "validatorlang" };
    }

    /**
     * 接受中文的真正判断
     */
    public boolean accept(LocaleInfo oLocaleInfo) {
        String sLine = oLocaleInfo.getLine();
        String[] flags = getMyFlag();
        for (int i = 0; i < flags.length; i++) {
            // The flags are lowercased but the line is not, so only lowercase occurrences in the
            // line match.
            int nFlagIndex = sLine.indexOf(flags[i].toLowerCase());
            if ( nFlagIndex != -1) {
                return true;
            }
      }
        String sContent = oLocaleInfo.getContent().toLowerCase();
        int IndexInContent = oLocaleInfo.getIndexInContent();
        int beginIndexBeforeChinese = sContent.lastIndexOf("<" , IndexInContent);
        int wcmantIndexBeforeChinese = sContent.lastIndexOf("wcmant:param" , IndexInContent);
        int endIndexBeforeChinese = sContent.lastIndexOf("</" , IndexInContent);
        int wcmantIndexAfterChinese = sContent.indexOf("wcmant:param" , IndexInContent);
        int beginIndexAfterChinese = sContent.indexOf("<" , IndexInContent);
        // Accepted when the nearest preceding "wcmant:param" lies after the nearest preceding "<"
        // with no "</" after that "<", or when "wcmant:param" follows before the next "<" or with
        // no "<" after at all.
        if(beginIndexBeforeChinese < wcmantIndexBeforeChinese && endIndexBeforeChinese < beginIndexBeforeChinese){
            return true;
        }else if(beginIndexAfterChinese==-1 && wcmantIndexAfterChinese > beginIndexAfterChinese){
            return true;
        }else if(wcmantIndexAfterChinese > -1 && wcmantIndexAfterChinese < beginIndexAfterChinese){
             return true;
        }
        return false;
    }
}
