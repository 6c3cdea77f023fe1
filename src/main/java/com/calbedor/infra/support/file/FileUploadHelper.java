/*
 * Decides whether an upload is refused by its extension, using the same configuration keys and
 * allow/forbid rules as FileHelper.isForbidFileExt. isForbidFileName takes the extension from a
 * name and delegates to isForbidFileExt, which accepts the extension with or without a leading
 * dot.
 */
package com.calbedor.infra.support.file;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;

/**
 * <p>
 * Title: 给文件上传时的帮助类
 * </p>
 */
public class FileUploadHelper
{

    /**
     * 判断是否是禁止的文件
     *
     * @param fileName
     *            原文件名称
     */
    public static boolean isForbidFileName(String fileName) throws WCMException
    {
        // A name without an extension passes an empty value on, which is never forbidden.
        return isForbidFileExt(CMyFile.extractFileExt(fileName));
    }

    public static boolean isForbidFileExt(String fileExt) throws WCMException
    {
        String ext = fileExt;
        if (CMyString.isEmpty(ext))
        {
            return false;
        }
        ext = ext.toUpperCase();
        // ".jpg" becomes "JPG"; length > 1 leaves a lone "." unchanged.
        if (ext.length() > 1 && ext.charAt(0) == '.')
        {
            ext = ext.substring(1);
        }

        String configValue = ConfigServer.getServer().getInitProperty(
                "FILE_UPLOAD_SUFFIX_CONFIG");
        if (CMyString.isEmpty(configValue))
        {
            // With no mode configured, every non-empty extension is forbidden.
            return true;
        }
        if ("FILE_UPLOAD_ALLOW_SUFFIX".equals(configValue))
        {
            String allowedStrings = ConfigServer.getServer().getInitProperty(
                    configValue);
            if (CMyString.isEmpty(allowedStrings))
            {
                return true;
            }
            allowedStrings = allowedStrings.toUpperCase().trim();
            // Comma wrapping matches whole entries only, e.g. ",JPG,PNG," contains ",JPG,"; an
            // empty allow list above forbids everything.
            return ("," + allowedStrings + ",").indexOf(',' + ext + ',') < 0;
        }

        if ("FILE_UPLOAD_FORBIDEN_SUFFIX".equals(configValue))
        {
            String forbiddenStrings = ConfigServer.getServer().getInitProperty(
                    configValue);
            if (CMyString.isEmpty(forbiddenStrings))
            {
                // An empty forbid list forbids nothing.
                return false;
            }
            forbiddenStrings = forbiddenStrings.toUpperCase().trim();
            return ("," + forbiddenStrings + ",").indexOf(',' + ext + ',') >= 0;
        }

        // An unrecognised mode value forbids every extension.
        return true;
    }

}
