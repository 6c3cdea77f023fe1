/*
 * Static helpers that build HTML anchor and image tags as strings and work on URL text: reading
 * the scheme, testing absolute forms, and computing relative paths between two URLs or from a
 * subdirectory back to its parent. The methods share no state. Each builder fills its own
 * StringBuffer and clears it in a finally block after the result string is made. Only title and
 * alt values pass through CMyString.filterForHTMLValue; every other argument is inserted as given.
 */
package com.calbedor.infra.util.html;

import com.calbedor.infra.util.CMyString;

/**
 * 一些HTML标记渲染的工具方法.
 */
public class HtmlUtil
{
    /**
     * Private, so the class is used only through its static methods.
     */
    private HtmlUtil()
    {
    }

    public static String renderLink(String _sHref, String _sTarget, String _sAlt, String _sExtra, String _sDesc)
    {
        return renderLink(_sHref, _sTarget, _sAlt, _sExtra, _sDesc, _sDesc);
    }

    public static String renderLink(String _sHref, String _sTarget, String _sAlt, String _sExtra, String _sDesc,
            String _sLinkText)
    {
        String sLinkText = _sLinkText;
        // Null or empty link text falls back to _sDesc.
        if (sLinkText == null || sLinkText.length() <= 0)
            sLinkText = _sDesc;

        StringBuffer buffer = new StringBuffer(255);
        try
        {
            buffer.append("<a href=\"");
            buffer.append(_sHref);
            buffer.append('"');
            // Target, title and extra are trimmed and left out when blank; href and link text go
            // in untrimmed and unfiltered.
            if (_sTarget != null && (_sTarget = _sTarget.trim()).length() > 0)
            {
                buffer.append(" target=\"");
                buffer.append(_sTarget);
                buffer.append('"');
            }
            if (_sAlt != null && (_sAlt = _sAlt.trim()).length() > 0)
            {
                buffer.append(" title=\"");
                buffer.append(CMyString.filterForHTMLValue(_sAlt));
                buffer.append('"');
            }
            if (_sExtra != null && (_sExtra = _sExtra.trim()).length() > 0)
            {
                buffer.append(' ').append(_sExtra);
            }
            buffer.append(">");
            buffer.append(sLinkText);
            buffer.append("</a>");
            return buffer.toString();
        }
        finally
        {
            // Runs after toString has produced the immutable result, so clearing the buffer does
            // not change the returned string.
            buffer.setLength(0);
        }
    }

    public static String renderImage(String _sSrc, String _sAlt, String _sExtra)
    {
        return renderImage(_sSrc, _sAlt, _sExtra, null, null);
    }

    public static String renderImage(String _sSrc, String _sAlt, String _sExtra, String _sWidth, String _sHeight)
    {
        StringBuffer buffer = new StringBuffer(255);
        try
        {
            buffer.append("<img src=\"");
            buffer.append(_sSrc);
            buffer.append('"');
            if (_sAlt != null && (_sAlt = _sAlt.trim()).length() > 0)
            {
                buffer.append(" alt=\"");
                buffer.append(CMyString.filterForHTMLValue(_sAlt));
                buffer.append('"');
            }
            // Unlike renderLink, extra is not trimmed, and an empty value still adds a space;
            // width and height are written whenever non-null.
            if (_sExtra != null)
            {
                buffer.append(' ').append(_sExtra);
            }
            if (_sWidth != null)
            {
                buffer.append(" width=\"").append(_sWidth).append('"');
            }
            if (_sHeight != null)
            {
                buffer.append(" height=\"").append(_sHeight).append('"');
            }

            buffer.append("/>");
            return buffer.toString();
        }
        finally
        {
            buffer.setLength(0);
        }
    }

    public static String extractProtocolInURL(String _sUrl, String _sDefault)
    {
        int nPos = _sUrl.indexOf("://");
        // Needs at least one character before "://", so "://host" yields the default; a null URL
        // throws.
        if (nPos > 0)
            return _sUrl.substring(0, nPos);
        else
            return _sDefault;
    }

    /**
     * 计算 _sUrl1 相对于 _sUrl2 所在位置的相对路径.
     * 协议不同或没有公共路径时, 返回 _sUrl1 的绝对形式.
     */
    public static String calRelativePath(String _sUrl1, String _sUrl2)
    {
        _sUrl1 = _sUrl1.replace('\\', '/');
        _sUrl2 = _sUrl2.replace('\\', '/');

        String sProtocol1;
        String sProtocol2;
        int nPos = _sUrl1.indexOf("://");
        if (nPos > 0)
        {
            sProtocol1 = _sUrl1.substring(0, nPos);
            _sUrl1 = _sUrl1.substring(nPos + 3);
        }
        else
        {
            sProtocol1 = "http";
        }
        nPos = _sUrl2.indexOf("://");
        if (nPos > 0)
        {
            sProtocol2 = _sUrl2.substring(0, nPos);
            _sUrl2 = _sUrl2.substring(nPos + 3);
        }
        else
        {
            sProtocol2 = "http";
        }

        if (!sProtocol1.equalsIgnoreCase(sProtocol2))
        {
            return sProtocol1 + "://" + _sUrl1;
        }

        char[] charArray1 = _sUrl1.toCharArray();
        char[] charArray2 = _sUrl2.toCharArray();
        int nMinLen = charArray1.length;
        if (charArray2.length < nMinLen)
            nMinLen = charArray2.length;

        int nLength2 = charArray2.length;
        int nLastSlashPos = 0;
        // Walks the shared prefix and remembers the last common slash; e.g. "a/b/c.html" against
        // "a/d/e.html" stops at b/d with the slash at index 1.
        for (nPos = 0; nPos < nMinLen; nPos++)
        {
            if (charArray1[nPos] == charArray2[nPos])
            {
                if (charArray1[nPos] == '/')
                    nLastSlashPos = nPos;
            }
            else
                break;
        }
        // A common slash found only at index 0 is treated the same as none.
        if (nLastSlashPos == 0) // no common path
        {
            return sProtocol1 + "://" + _sUrl1;
        }

        nPos = nLastSlashPos + 1;
        // E.g. "a/b/c.html" against "a/b/": last slash at 3, nPos 4 equals the length, giving
        // "./c.html".
        if (nPos == nLength2) // URL2 is the common directory itself
        {
            return "./" + _sUrl1.substring(nLastSlashPos + 1);
        }

        StringBuffer buff = new StringBuffer(255);
        try
        {
            // Adds one "../" per slash left in URL2, so a trailing file name adds no level; the
            // earlier example gives "../" plus "b/c.html", i.e. "../b/c.html".
            while (nPos < nLength2)
            {
                if (charArray2[nPos++] == '/')
                {
                    buff.append("../");
                }
            }
            buff.append(_sUrl1.substring(nLastSlashPos + 1));
            return buff.toString();
        }
        finally
        {
            buff.setLength(0);
        }
    }

    /**
     * 假设 _sChildDataPath 是从输出根目录（站点的数据目录）到某个子目录 （如自定义站点地图文件的子目录） 的路径
     * 本方法计算该子目录的父目录相对于其子目录的相对路径.<br>
     * e.g. "publishedtop/sitemap" -> "../../" "templet/html/chn00012" -> "../../../"
     */
    public static String calParentRelativePath(String _sChildDataPath)
    {
        _sChildDataPath = _sChildDataPath.replace('\\', '/');
        char[] charArray = _sChildDataPath.toCharArray();
        int nLen = charArray.length;

        int nPos = 0;
        // Leading slashes are skipped so they add no level.
        while (nPos < nLen && charArray[nPos] == '/')
            nPos++;

        StringBuffer buff = new StringBuffer(20);
        try
        {
            while (nPos < nLen)
            {
                if (charArray[nPos++] == '/')
                {
                    buff.append("../");
                }
            }
            // A last segment without a trailing slash is still a level: "publishedtop/sitemap"
            // gets one "../" from its inner slash and one here, "a/b/" gets two from its slashes
            // alone, and an empty path yields an empty string.
            if (nLen > 0 && charArray[nLen - 1] != '/')
            {
                buff.append("../");
            }

            return buff.toString();
        }
        finally
        {
            buff.setLength(0);
        }
    }

    /**
     * 判断一个URL是否是绝对URL.
     * @param url 待判断的url.
     * @return 返回true，如果URL是绝对路径的(包括以站点URL 开头); 否则false.
     */
    public static boolean isAbsoluteURL(String url)
    {
        if(url == null || url.length() <= 0)
            return false;
        // The index must be above 0, so a string starting with "://" is not absolute.
        return url.indexOf("://") > 0;
    }

    /**
     * 是否在文件系统意义上的绝对URL
     * @param url 被测试的URL.
     * @return 返回true，如果是绝对的.
     */
    public static boolean isAbsoluteURLinSite(String url)
    {
        if(url == null || url.length() <= 0)
            return false;
        // Only a leading forward slash counts; a backslash or a scheme URL returns false.
        return url.charAt(0) == '/';
    }
    
    /**
     * @return 基于sReference构造sRelative的指向地址.
     */
    public static String newRelativeURL(String sReference, String sRelative)
    {
        int index1=sReference.lastIndexOf('/');
        // Keeps the reference up to and including its last slash: "a/b/page.html" with "img.png"
        // gives "a/b/img.png"; "../" segments are not resolved.
        if(index1<0) return sRelative;
        sReference=sReference.substring(0,index1+1);
        return sReference + sRelative;
    }
}
