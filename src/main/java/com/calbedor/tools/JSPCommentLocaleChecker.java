/*
 * Accepts a located Chinese occurrence only in .jsp files, and only when the last <%-- before its
 * index comes after the last --%>, i.e. when it lies inside a JSP comment.
 */
package com.calbedor.tools;

/**
 * 用于定位于JSP页面注释<%-- --%>中的中文
 */
class JSPCommentLocaleChecker implements ILocaleChecker
{

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.tools.ILocaleChecker#accept(com.calbedor.tools.LocaleInfo)
     */
    public boolean accept(LocaleInfo localeInfo)
    {
        if (!localeInfo.getFileName().endsWith(".jsp"))
        {
            return false;
        }

        String content = localeInfo.getContent();

        int index = localeInfo.getIndexInContent();

        return content.lastIndexOf("<%--", index) > content.lastIndexOf(
                "--%>", index);
    }

}
