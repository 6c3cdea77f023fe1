/*
 * Rewrites the link attributes of configured HTML tags in a content body so they point at
 * image-site, preview or site-relative URLs, and copies the referenced files into the content's
 * publish directory. makeHTMLContentParsed drives the flow: makeImgPrePath picks one or more URL
 * prefixes, parseHTMLContent rewrites each matching element while collecting the resolved local
 * file paths, and distributionHTMLContentFiles copies those files and, outside preview, hands them
 * to the context's file distributor. The tag names and attribute names come from two
 * comma-separated init properties that are read once and then cached in static fields shared by
 * all callers.
 */
package com.calbedor.components.common.publish.parser;

import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.metadata.publish.WCMTagParserViewData;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.infra.util.html.HtmlElementFinder;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * HTML过程中涉及到图片处理的辅助工具类
 */
public class HTMLContentParseHelper {


    private static Logger logger = Logger.getLogger(HTMLContentParseHelper.class);

    /**
     * 解析模板HTML中的正文标签(~.HTMLContent)<br>
     * 1.修改图片/文件的前缀指向图片服务器。
     * 2.添加图片到特定的文件夹
     */
    public String makeHTMLContentParsed(PublishTagContext context, String htmlContent) throws WCMException {
        // 取出对象
        IPublishContent content = (IPublishContent) context.getUpperHost();
        //获取图片路径
        String[] imgURLs = makeImgPrePath(context, content);
        // parseHTMLContent fills this list with the local path of each file whose link it rewrote,
        // and distributionHTMLContentFiles then copies exactly those files.
        List<String> imgFullPathList = new ArrayList<String>(20);
        // 解析HTML代码，替换文件链接的路径成浏览或发布环境对应的HTTP路径
        htmlContent = parseHTMLContent(context, htmlContent, imgURLs, imgFullPathList);
        // Files are copied only when the parsed body is non-empty.
        if (!CMyString.isEmpty(htmlContent)) {
            // 拷贝相关图片文件到目标目录
            distributionHTMLContentFiles(imgFullPathList, content, context);
        }
        return htmlContent;
    }

    /**
     * Returns the prefixes to put in front of bare file names. In image-site mode there is one
     * prefix per configured image site. Otherwise there is a single prefix: absolute when the
     * context attribute UrlIsABS is set (the preview HTTP path while previewing), or relative to
     * the current page's HTTP path.
     */
    private String[] makeImgPrePath(PublishTagContext context, IPublishContent content) throws WCMException {
        int siteId = context.getRoot().getId();
        boolean startImageSite = "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("START_IMAGE_SITE", "false"));
        logger.debug("get into IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS");
        String strSiteIds = ConfigServer.getServer().getSysConfigValue("IMAGE_INDEPENT_URL_DISABLE_BY_SITEIDS",
                "");
        // Wrapping both the list and the id in commas makes the match exact per entry. For
        // example, "12,7" becomes ",12,7,"; site 1 searches for ",1," and is not found, while site
        // 7 matches.
        boolean disableIndepentUrlSite = ("," + strSiteIds + ",").indexOf("," + String.valueOf(siteId) + ",") >= 0;

        // Image-site URLs are used only when they are enabled globally, the context is not a
        // preview, and the site is not in the exclusion list.
        if (startImageSite && !context.isPreview() && !disableIndepentUrlSite) {
            // The count decides how many prefixes convertURL2ImageURL returns; a non-numeric value
            // makes parseInt throw NumberFormatException.
            int imageSiteCount = Integer.parseInt(ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_COUNT", "1"));
            String path = PublishPathCompass.calFullDataPath(content, false);
            return convertURL2ImageURL(path, imageSiteCount);
        }

        // 获取站点的发布路径作为“图片相对路径”的基目录
        PublishPathCompass pathCompass = context.getPathCompass();
        String sitePath = pathCompass.getAbsoluteHttpPath(content.getRealHome());
        String sDir = PublishPathCompass.calSubDirectory(content, false);
        // sPath is the site's absolute HTTP path plus the content's subdirectory, and it is the
        // base for both the absolute and the relative non-preview prefix.
        String sPath = sitePath + sDir;
        String[] uris;
        if (context.getAttribute("UrlIsABS", false)) {
            if (context.isPreview()) {
                // 图片生成增加对预览站点的判断
                uris = new String[1];
                String previewPath = pathCompass.getPreviewHttpPath(content.getRealHome());
                uris[0] = previewPath + sDir;
            } else {
                uris = new String[1];
                uris[0] = sPath;
            }
        } else {
            // 计算出内容页的文件所在目录相对于“图片相对路径”的相对目录,以便将内容页的动态内容相对路径指向正确的图片相对路径,附加到图片的路径前端
            uris = new String[1];
            uris[0] = HtmlUtil.calRelativePath(sPath, context.getPageHttpPath());
        }
        return uris;
    }

    /**
     * 处理图片站点url的正确格式
     *
     * @param dirPath   图片所在的数据目录
     * @param siteCount 图片站点的个数
     */
    private static String[] convertURL2ImageURL(String dirPath, int siteCount) throws WCMException {
        String preStr = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_PRE", "images");
        String mainDomain = ConfigServer.getServer().getSysConfigValue("IMAGE_SITE_MAIN_DOMAIN", "imagehost.example");
        boolean image52 = "TRUE".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("IMAGE_PUBLISH_IN52", "FALSE"));
        // One prefix per site, built under two naming schemes. With siteCount 3 and prefix
        // "images", the IMAGE_PUBLISH_IN52 scheme gives hosts images1, images2 and images3, while
        // the other scheme gives images, images1 and images2, each followed by the main domain.
        String[] rtnStr = new String[siteCount];
        if (image52) {
            // 站点前缀从1开始编号
            for (int i = 0; i < rtnStr.length; i++) {
                rtnStr[i] = "http://" + preStr + (i + 1) + "." + mainDomain + "/" + dirPath;
            }
        } else {
            // 第一个站点不带编号,其余从1开始编号
            rtnStr[0] = "http://" + preStr + "." + mainDomain + "/" + dirPath;
            for (int i = 1; i < rtnStr.length; i++) {
                rtnStr[i] = "http://" + preStr + i + "." + mainDomain + "/" + dirPath;
            }
        }

        return rtnStr;
    }

    /**
     * 将文件内的图片字段拷贝到目的地址
     *
     * @param pagefullPaths 源文件的全路径列表
     * @param content       发布的内容
     * @param context       发布的上下文
     */
    private static void distributionHTMLContentFiles(List<String> pagefullPaths,
                                                     IPublishContent content, PublishTagContext context) {
        try {
            String checkDstFileExists = ConfigServer.getServer().getSysConfigValue("CHECK_DST_EXISTS", "1");
            // Only the value "1" turns on the destination check; any other value lets every
            // existing destination file be overwritten.
            boolean bCheckDstFileExists = "1".equalsIgnoreCase(checkDstFileExists);
            List files = pagefullPaths;
            int size = files.size();
            // An empty list returns before the content's folder is changed.
            if (size <= 0) return;
            // 取出文件复制的依据标志
            boolean preview = context.isPreview();
            PublishPathCompass compass = context.getPathCompass();
            IPublishFolder oldFolder = content.getFolder();
            IPublishFolder realHome = content.getRealHome();
            // compass.getLocalPath resolves against the content's folder, so the folder is
            // switched to the real home for the loop and put back after it.
            content.setFolder(realHome); // 设置Folder,以便获取到相应的路径
            for (int i = 0; i < size; i++) {
                String srcFile = (String) files.get(i);
                // 源文件不存在则跳过
                if (!CMyFile.fileExists(srcFile)) {
                    continue;
                }
                // 依据文件拷贝标准要求目标文件不存在则拷贝
                String destFileName = CMyFile.extractFileName(srcFile);
                // Every file goes to the same destination directory under its own file name, so
                // two sources that share a name map to one destination path.
                String sDestPath = compass.getLocalPath(content, preview);
                String destFullPath = sDestPath + destFileName;
                // When the check is on and the destination exists, the file is neither copied nor
                // sent to the remote distributor.
                if (bCheckDstFileExists && CMyFile.fileExists(destFullPath)) // 配置不为1时不检查目标文件是否存在
                    continue;
                // 目标文件不存在 COPY到目标目录
                PublishSyncGlobalTuner.insureLocalPathExists(sDestPath);
                CMyFile.copyFile(srcFile, destFullPath);
                if (!preview) { //预览的时候不发送到远程图片服务器
                    // The distributor is given the source path, not the newly copied destination
                    // file.
                    context.getFileDistributeShip().distributeFile(srcFile, content, null, true);
                }
            }
            content.setFolder(oldFolder);
        } catch (Exception error) {
            // Any failure is logged and added to the page's error log instead of being thrown, so
            // the caller still returns the parsed body; files handled before the failure stay
            // copied.
            String msg = I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label13", "发布") + content + I18NMessage.get(WCMTagParserViewData.class, "WCMTagParserViewData.label14", "的HTML正文图片失败！");
            logger.error(msg, error);
            context.getPageContext().addErrorLog(0, msg, error);
        }
    }

    /**
     * 添加链接前缀标签
     *
     * @param docUrlPreStrs 图片地址的前缀,按顺序循环使用
     */
    private static String parseHTMLContent(PublishTagContext context, String docContent, String[] docUrlPreStrs, List<String> strLists) throws WCMException {
        // Each tag/attribute pair is processed in turn over the output of the previous pair, so
        // the rewrites accumulate in result.
        String result = docContent;
        String[] htmlTagNames = getTagNames();
        String[] htmlSrcNames = getTagSrcs();
        // When either property is unset or empty, the body is returned unchanged.
        if ((htmlTagNames == null) || (htmlSrcNames == null))
            return docContent;
        // Tag names and attribute names are paired by index; if the two lists differ in length,
        // indexing past the shorter one is caught below and rethrown as WCMException.
        int nCount = (htmlTagNames.length > htmlSrcNames.length) ? htmlTagNames.length : htmlSrcNames.length;
        try {
            int i = 0, nUrlIndex = 0, nApLen = 0;
            String sTagName, sSrcName, srcLink;
            String docUrlPre = "";
            HtmlElement element;
            for (i = 0; i < nCount; i++) {
                // 取出对应的HTML标签
                sTagName = htmlTagNames[i];
                sSrcName = htmlSrcNames[i];
                // A fresh finder parses the current result each pass, which keeps the earlier
                // pairs' rewrites.
                HtmlElementFinder finder = new HtmlElementFinder(result);
                while ((element = finder.findNextElement(sTagName, true)) != null) {
                    srcLink = element.getAttributeValue(sSrcName); // 取出路径值
                    // Elements without the attribute, or with an empty value, are put back
                    // unchanged.
                    if ((srcLink == null) || (srcLink.length() == 0)) {
                        finder.putElement(element);
                        continue;
                    }
                    // Links that FilesMan.isValidFile rejects for "W0" are put back unchanged.
                    if (!FilesMan.isValidFile(srcLink, "W0")) {
                        finder.putElement(element);
                        continue;
                    }
                    // Only the name after the last slash is kept, so "a/b/pic.jpg" becomes
                    // "pic.jpg". Because the test is nSlash > 0, "/pic.jpg" keeps its leading
                    // slash.
                    int nSlash = srcLink.lastIndexOf('/'); // 反向查找末尾的'/'
                    if (nSlash > 0)
                        srcLink = srcLink.substring(nSlash + 1);
                    // 指定图片的url
                    docUrlPre = docUrlPreStrs[nUrlIndex++];
                    nApLen = docUrlPreStrs.length;
                    if (nUrlIndex >= nApLen) // 循环回到起始处
                        nUrlIndex = 0;
                    String convertPath = "";
                    String s = "";
                    // 通过开关控制是否修改图片质量
                    s = ConfigServer.getServer().getSysConfigValue("Image_Convert_Quality", "false");
                    s = s.trim();
                    if (s.equalsIgnoreCase("true")) {
                        //修改图片质量
                        convertPath = ImgFileParserHelper.makeAbsoluteFilePathAndConvert(srcLink, context);
                    } else {
                        convertPath = FileHelper.makeAbsoluteFilePathOfImage(
                                srcLink, context.getAttribute("InWidth", 0));
                    }
                    // The rewritten link uses the resolved file's name, which may differ from the
                    // name in the original link.
                    srcLink = CMyFile.extractFileName(convertPath);
                    // 如果convertPath不存在,即不进行后续的操作;否则,记录文件以及路径并在外部指向图片服务器
                    File f = new File(convertPath);
                    // When the resolved file does not exist, the element is neither rewritten nor
                    // recorded for copying.
                    if (!f.exists()) {
                        continue;
                    }
                    if (strLists != null) {
                        // 记录文件及所在文件夹,供外部指向图片服务器
                        strLists.add(convertPath);
                    }
                    // The prefix and file name are joined with no separator added, so the prefix
                    // must already end where the name should begin.
                    element.setAttribute(sSrcName, docUrlPre + srcLink);
                    finder.putElement(element);
                }
                result = finder.getContent();
            }
        } catch (Exception e) {
            throw new WCMException("构造HTML内容中的图片前缀失败", e);
        }
        return result;
    }

    // 文档中需要替换文件路径的HTML标签名称
    private static String[] HTML_TAG_NAMES = null;

    /**
     * 第一次使用时初始化
     */
    private static String[] getTagNames() {
        // A successful split is cached for every later call. A missing or empty property returns
        // null without caching, so it is read again on the next call; a split failure also leaves
        // the cache null.
        if (HTML_TAG_NAMES != null)
            return HTML_TAG_NAMES;
        // 获得模板中使用的HTML标签的名称数组
        String sTagNames = ConfigServer.getServer().getInitProperty("DOC_HTML_TAG_NAMES");
        if (sTagNames == null || sTagNames.length() == 0)
            return null;
        try {
            HTML_TAG_NAMES = CMyString.split(sTagNames, ",");
        } catch (Exception error) {
            HTML_TAG_NAMES = null;
        }
        return HTML_TAG_NAMES;
    }

    // 文档中需要替换文件路径的HTML标签的属性名称
    private static String[] HTML_TAG_SRCS = null;

    /**
     * 第一次使用时初始化
     */
    private static String[] getTagSrcs() {
        // Same caching rules as getTagNames, applied to the attribute names that are paired with
        // the tag names by index.
        if (HTML_TAG_SRCS != null)
            return HTML_TAG_SRCS;
        // 获得模板中使用的HTML标签的属性名称数组
        String sTagSrcs = ConfigServer.getServer().getInitProperty("DOC_HTML_TAG_SRCS");
        if (sTagSrcs == null || sTagSrcs.length() == 0)
            return null;
        try {
            HTML_TAG_SRCS = CMyString.split(sTagSrcs, ",");
        } catch (Exception error) {
            HTML_TAG_SRCS = null;
        }
        return HTML_TAG_SRCS;
    }

}
