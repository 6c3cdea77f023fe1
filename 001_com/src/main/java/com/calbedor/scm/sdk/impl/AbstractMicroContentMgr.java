/*
 * Base class for platform content managers. Its constructor requires a non-null OAuth, stored in
 * m_oOAuth for subclasses. It also gives subclasses two validators, for post text and for image
 * files. Each validator either returns true or throws, and never returns false.
 */
package com.calbedor.scm.sdk.impl;

import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.store.FileService;
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.scm.sdk.IMicroContentMgr;
import com.calbedor.scm.sdk.model.OAuth;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 平台对应的实现类在实现IMicroContentMgr中的方法时必须要继承AbstractMicroContentMgr类，
 * 以下几点必须要满足（未满足时将抛出对应异常） 1、微博内容不能为空，长度最长为280个字符。
 * 2、必须要填写授权的OAuth类。 3、如果指定了发布的图片，图片的大小必须为1k~4M，它的格式必须为jpg、jpeg、gif或png。
 * 
 */
public abstract class AbstractMicroContentMgr implements IMicroContentMgr
{

    /**
     * 用户的授权信息
     */
    protected OAuth m_oOAuth = null;

    /**
     * 构造某个特定平台的微博内容管理类，初始化如下配置
     * 
     * @param _oOAuth
     *            OAuth实例，用户鉴权信息
     */
    public AbstractMicroContentMgr(OAuth _oOAuth)
    {
        // 1-1 如果授权信息空，抛出异常
        if (_oOAuth == null)
        {
            throw new NullPointerException("OAuth参数不能为null");
        }
        // 1-2 对OAuth进行赋值操作
        m_oOAuth = _oOAuth;
    }

    /**
     * 检查发布微博的文本长度是否合法(1~280个字符)
     * 
     * @param content
     *            微博文本内容
     */
    protected boolean checkContentLength(String content) throws Exception
    {
        // 1-1 微博文本内容不能为空
        if (content == null || content.length() < 1)
        {
            // Null and empty text both fail with NullPointerException rather than a checked
            // exception.
            throw new NullPointerException("发布微博内容为空！");
        }
        // 1-2 校验微博发布文本不能超过280个字符
        if (content.length() > 280)
        {
            throw new Exception("发布微博内容长度超过140个字！");
        }
        // 1-3 返回结果
        return true;
    }

    /**
     * 检查指定的图片是否合法，检查是否存在、是否可读、后缀名和文件大小
     * 
     * @param picPath
     *            图片路径
     * @throws Exception
     *             抛出的异常（文件不存在 文件不可读 图片类型不合法 文件大小超出限制）
     */
    protected boolean isPicLegal(String picPath) throws Exception
    {
        // 1-1 判断要上传的图片文件系统中是否存在
        if (!CMyFile.fileExists(picPath))
        {
            throw new FileNotFoundException(
                    "输入的图片文件物理地址不存在！请检查输入的图片地址是否正确！");
        }
        FileStore oPicFile = new FileService(picPath);
        // 1-2 判断该文件是否可读
        if (!oPicFile.canRead())
        {
            throw new IOException("输入的图片文件不能读取！请检查输入的图片地址是否正确！");
        }
        // 1-3 判断图片文件格式（目前仅支持jpg、jpeg、gif和png）
        String sFileType = CMyFile.extractFileExt(picPath);
        // The extension is compared ignoring case, so a.JPG and a.jpeg are both accepted.
        if (!sFileType.equalsIgnoreCase("GIF")
                && !sFileType.equalsIgnoreCase("PNG")
                && !sFileType.equalsIgnoreCase("JPG")
                && !sFileType.equalsIgnoreCase("JPEG"))
        {
            throw new Exception("图片文件仅支持jpg、gif、png格式！请检查上传图片类型！");
        }
        // 1-4 判断图片文件的大小（限制图片大小为1k ~ 4M）
        long lFileSize = oPicFile.length();
        // Integer division by 1024 truncates. 1023 bytes give 0 and are rejected, 1024 bytes pass,
        // and 4195327 bytes still give 4096 and pass. 4195328 bytes give 4097 and fail.
        if (lFileSize / 1024 < 1 || lFileSize / 1024 > 4096)
        {
            throw new Exception("图片文件大小超出范围！图片大小必须在1k ~ 4M之间！");
        }
        // 1-5 最终结果
        return true;
    }
}
