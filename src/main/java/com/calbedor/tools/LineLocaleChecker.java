/*
 * Base for checkers that accept an occurrence when one of the subclass's markers appears earlier
 * on the same line. Each marker is lowercased before the search, and only its first occurrence in
 * the line is compared with the occurrence's index.
 */
package com.calbedor.tools;

/**
 * 处理行验证时候用的
 */
abstract class LineLocaleChecker implements ILocaleChecker
{

    /**
     * 获取能够接受的注释开始标记，在当前行内的标记
     * 
     * @return
     */
    protected abstract String[] getMyFlag();

    /*
     * (non-Javadoc)
     * 
     * @see com.calbedor.tools.ILocaleChecker#accept(com.calbedor.tools.LocaleInfo)
     */
    public boolean accept(LocaleInfo localeInfo)
    {
        String lineStr = localeInfo.getLine();
        int start = localeInfo.getIndexInLine();

        // 在当前行内必须有此标记，才接收
        String[] flags = getMyFlag();
        for (int i = 0; i < flags.length; i++)
        {
            int find = lineStr.indexOf(flags[i].toLowerCase()); // 标记转成小写后查找
            if (find != -1 && find < start)
            {
                return true;
            }
        }

        return false;
    }

}
