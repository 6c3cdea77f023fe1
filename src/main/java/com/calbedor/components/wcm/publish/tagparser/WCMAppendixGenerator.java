/*
 * Turns a document's attachments into publish output, driven by the attributes of an APPENDIX tag.
 * generateAppendixes fetches the matching attachments and builds one publish object from the
 * parent document and the tag's upper folder. It then joins the string that generateAppendix
 * returns for each attachment with a separator. generateAppendix either reads a field of the
 * attachment or hands off to distributeFile, which copies the source file into the document's
 * local publish path, passes it on for distribution outside preview, and returns nothing, the file
 * name or HTML according to returnType. makeAppendixURL and the auto-link helpers build the URLs
 * inside that HTML, and convertURL2ImageURL rotates an image-site index kept in the page context.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.wcm.photo.ImageLibHelper;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * <P>
 * Title:WCMAppendixGenerator
 * </P>
 * <P>
 * Description:用于文档附件生成的工具类
 * </P>
 * 
 */
public class WCMAppendixGenerator {
    private static Logger m_oLogger = Logger
            .getLogger(WCMAppendixGenerator.class);

    /**
     * Only static helpers are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private WCMAppendixGenerator() {
    }

    /**
     * 不返回结果，仅发布附件文件
     */
    public static final int RETURN_NONE = 0;

    /**
     * 根据PublishTagContext返回文件名字符串，不生成HTML标识
     */
    public static final int RETURN_NAME = 1;

    /**
     * 根据PublishTagContext返回HTML标识
     */
    public static final int RETURN_HTML = 2;

    /**
     * 生成文档相关的附件工具类。
     * 
     * @param parentDoc
     *            父文档对象
     * @param attachmentType
     *            附件类型，以AppendixMgr里面定义的类型定义, Appendix.TYPE_xxx
     * @param appdContext
     *            PublishTagContext对象，附件的发布规则属性来自于APPENDIX标签
     * @param returnType
     *            返回字符串的类型，以RETURN_开头的常量定义
     * @exception WCMException
     *                发生异常时会抛出
     * 
     * @return String 返回拼装后字符串
     */
    public static String generateAppendixes(Document parentDoc,
            int attachmentType, PublishTagContext appdContext, int returnType)
            throws WCMException {
        // 准备数据
        Appendixes appendixes = null;
        // Built from the first non-null attachment, so when there are no attachments no publish
        // object is made and no upper folder is required.
        IPublishContent templDoc = null;
        int appendixCount = 0;
        String strResult = null;
        try {
            // 获取附件集合
            AppendixMgr aMgr = ((AppendixMgr) DreamFactory
                    .createObjectById("AppendixMgr"));
            WCMFilter filter = null;
            // The tag's Where text and a RELATEDCOLUMN bind parameter are joined with "and"; for
            // example, Where="A=1" with RELATEDCOLUMN="x" gives "A=1 and  RELATEDCOLUMN=?" with
            // "x" bound to the placeholder.
            String whereExpr = appdContext.getAttribute("Where");
            StringBuffer conditionsB = new StringBuffer(128);
            if (!CMyString.isEmpty(whereExpr)) {
                conditionsB.append(whereExpr);
            }
            String relatedColumn = appdContext.getAttribute("RELATEDCOLUMN");
            if (!CMyString.isEmpty(relatedColumn)) {
                if (conditionsB.length() > 0) {
                    conditionsB.append(" and ");
                }
                conditionsB.append(" RELATEDCOLUMN=?");
            }
            if (conditionsB.length() > 0) {
                // A filter exists only when at least one condition was given; otherwise null is
                // passed to getAppendixes.
                filter = new WCMFilter("", conditionsB.toString(), "");
                if (!CMyString.isEmpty(relatedColumn)) {
                    filter.addSearchValues(relatedColumn);
                }
                conditionsB.setLength(0);
            }
            appendixes = aMgr.getAppendixes(parentDoc, attachmentType, filter);
            // 获取分隔符
            String strSeperator = appdContext
                    .getAttribute("SEPERATOR");
            // An explicit SEPERATOR attribute always wins, even when it is empty; without it,
            // field extraction uses a newline so plain values stay plain, and file output uses an
            // HTML line break.
            if (strSeperator == null) {
                String strFieldPath = appdContext
                        .getAttribute("FIELD");
                if (strFieldPath != null && (strFieldPath = strFieldPath.trim())
                        .length() > 0) {
                    // 指定了抽取字段时以换行分隔
                    strSeperator = "\n";
                } else {
                    strSeperator = "<BR/>";
                }
            }
            // 遍历所有附件并拼装结果
            if (appendixes == null || appendixes.isEmpty()) {
                // With no attachments the result is null, not an empty string, so callers must
                // handle null.
                return strResult;
            }
            // STARTPOS is 1-based: STARTPOS=3 starts at index 2, and a missing, zero or negative
            // value starts at the first attachment.
            int startPos = appdContext.getAttribute("STARTPOS",
                    0);
            if (startPos <= 0) {
                startPos = 1;
            }
            for (int i = (startPos - 1); i < appendixes.size(); i++) {
                Appendix appendix = (Appendix) appendixes.getAt(i);
                if (appendix != null) {
                    // 根据第一个附件来创建发布对象
                    if (templDoc == null) {
                        templDoc = new PublishContentDocumentImpl(
                                parentDoc);
                        IPublishFolder upperFolder = appdContext
                                .getUpperFolder();
                        // Every attachment is published against the upper folder, so a missing
                        // folder is an error; it is rewrapped by the catch below.
                        if (upperFolder == null) {
                            throw new WCMException(
                                    1100,
                                    "The channel where the document ["
                                            + parentDoc.getId() + "] lies not found!");
                        }
                        templDoc.setFolder(upperFolder);
                    }
                    /*
                     * 图片附件需满足宽度和高度要求
                     */
                    if (appendix.getFlag() == 20
                            && !validPic(appendix, appdContext)) {
                        // A picture attachment (flag 20) that fails the size check adds neither a
                        // value nor a separator.
                        continue;
                    }
                    // The separator goes only between entries: the first pass gives "" + a, the
                    // second gives a + sep + b.
                    String strTemp = (strResult != null) ? (strResult + strSeperator)
                            : "";
                    strTemp += generateAppendix(appendix, templDoc, appdContext,
                            returnType);
                    strResult = strTemp;
                    appendixCount++;
                }
            }
            return strResult;
        } catch (Exception err) {
            // Any failure, including a WCMException raised inside, reaches the caller as a new
            // WCMException with the original as its cause.
            throw new WCMException(
                    1100,
                    "Failed to generate document appendixes!", err);
        } finally {
            // Clearing in finally empties the fetched list on the normal return, the early empty
            // return and the error path alike.
            if (appendixes != null) {
                appendixes.clear();
            }
        }
    }

    /**
     * 判断图像是否符合大小条件
     * 
     * @throws WCMException
     */
    public static boolean validPic(Appendix appendix,
            PublishTagContext appdContext) throws WCMException {
        // The file is located on disk by prefixing the stored name with the directory that
        // FilesMan maps it to.
        String file = appendix.getFile();
        FilesMan oFM = FilesMan.getFilesMan();
        // 获取附件文件
        String pictureFile = oFM.mapFilePath(file,
                0)
                + file;
        // The system setting is "width,height" and defaults to "0,0", so there is no size limit
        // unless it is configured.
        int limit[] = CMyString.splitToInt(ConfigServer.getServer()
                .getSysConfigValue("DOCPICAPPENDIX_VALID_MIN_LIMIT", "0,0"),
                ",");
        int width, height;
        // MinWidth and MinHeight on the tag override the configured limits one by one.
        width = appdContext.getAttribute("MinWidth", limit[0]);
        height = appdContext.getAttribute("MinHeight", limit[1]);
        // The file is checked on disk against the minimum width and height, so an attachment whose
        // file is missing can fail here.
        return CMyFile.validImageFile(pictureFile, width, height);
    }

    /**
     * 生成附件相关的工具类。
     * 
     * @param thisAppd
     *            待发布附件
     * @param templDoc
     *            待发布附件的父文档的PublishContent对象，主要为了获取发布目标位置
     * @param appdContext
     *            PublishTagContext对象，附件的发布规则属性来自于APPENDIX标签
     * @param returnType
     *            返回字符串的类型，以RETURN_开头的常量定义
     * @exception WCMException
     *                发生异常时会抛出
     * 
     * @return String 返回拼装后字符串,根据参数returnType
     */
    public static String generateAppendix(Appendix thisAppd,
            IPublishContent templDoc, PublishTagContext appdContext,
            int returnType) throws WCMException {
        // Every argument is dereferenced below, so any null is refused at once.
        if (thisAppd == null || templDoc == null || appdContext == null) {
            throw new WCMException(10,
                    "Invalid parameters!");
        }
        // 获取字段映射
        String fieldMapper = appdContext
                .getAttribute("FIELD");
        // A non-blank FIELD switches to value-extraction mode; a blank or whitespace-only FIELD
        // falls through to plain file distribution.
        if (fieldMapper != null && (fieldMapper = fieldMapper.trim()).length() > 0) {
            // 当需要字段取值时
            {
                // 发布文件
                if (appdContext.getAttribute("UPLOAD", false)) {
                    // With UPLOAD="true" the file is still copied and distributed, but its return
                    // value is dropped because only the field value is returned.
                    distributeFile(thisAppd, templDoc, appdContext,
                            RETURN_NONE);
                }
                // 判断是否返回相对路径
                if (fieldMapper.equalsIgnoreCase("_RECURL")) {
                    // 防止附件是外部连接
                    String filename = thisAppd.getFile();
                    // Flag 40 marks an external link, and its stored value is returned unchanged
                    // as the URL.
                    if (thisAppd.getFlag() == 40) {// 外部链接
                        return filename;
                    } else if (thisAppd.getFlag() == 20
                            && filename.indexOf('/') >= 0) { // 带路径的图片
                        FilesMan oFilesMan = FilesMan.getFilesMan();
                        // 去除路径
                        String tmpPath = oFilesMan
                                .getPathConfigValue(
                                        "W0",
                                        1);
                        // Only picture paths under the configured W0 location are reduced to a
                        // bare file name; any other path is returned unchanged.
                        if (!filename.startsWith(tmpPath)) {
                            return filename;
                        }
                        filename = CMyFile.extractFileName(filename, "/");
                    }
                    // The file name is turned into its variant for the tag's Width before the URL
                    // is built, so a sized copy is linked instead of the original.
                    return makeAppendixURL(
                            appdContext,
                            templDoc,
                            FileHelper.makeNewZoomInFileName(filename,
                                    appdContext.getAttribute(
                                            "Width", 0)));
                }
                // 从元数据获取字段
                String value = thisAppd.getPropertyAsString(fieldMapper);
                if (value == null) {
                    value = "";
                }
                // 对数据进行本地的加工
                value = TagParseHelper.formatTextIfNeeded(appdContext, value);
                // BEGINHTML and ENDHTML wrap the value only in HTML mode; name mode returns the
                // formatted value alone.
                if (returnType == RETURN_HTML) {
                    value = CMyString.showNull(appdContext
                            .getAttribute("BEGINHTML"))
                            + value;
                    value += CMyString.showNull(appdContext
                            .getAttribute("ENDHTML"));
                }
                return value;
            }
        }
        // 不需要字段映射，则分发附件
        return distributeFile(thisAppd, templDoc, appdContext, returnType);
    }

    /**
     * 分发附件，并按要求返回路径或标记串
     * 
     * @throws WCMException
     */
    private static final String distributeFile(Appendix thisAppd,
            IPublishContent templDoc, PublishTagContext appdContext,
            int returnType) throws WCMException {
        try {
            PublishPathCompass pathCompass = appdContext.getPathCompass();
            boolean previewMode = appdContext.isPreview();
            String fileName = thisAppd.getFile();
            // The stored name is kept here because fileName is rewritten below, and the link text
            // falls back to this original value.
            String name = fileName;
            int flag = thisAppd.getFlag();
            String sourceFile = null;

            // 如果是外部链接,则不需要发布
            if (flag != 40) {
                // 获取附件源文件的完整路径
                switch (ImageLibHelper.getTypeQuotedImageLib(thisAppd)) {
                // Case 0 picks the stored image in the size that the tag's Width asks for, and the
                // published name becomes that sized file's name.
                case 0: {
                    // 按标签中的Width属性取对应尺寸的图片文件
                    sourceFile = FileHelper.makeAbsoluteFilePathOfImage(
                            CMyFile.extractFileName(fileName),
                            appdContext.getAttribute("Width", 0));
                    fileName = CMyFile.extractFileName(sourceFile);
                    break;
                }
                // Case 1 publishes the stored file under its own name, taken from the directory
                // that FilesMan maps it to.
                case 1: {
                    fileName = CMyFile.extractFileName(fileName);
                    sourceFile = FilesMan.getFilesMan().mapFilePath(fileName,
                            0)
                            + fileName;
                    break;
                }
                // Any other type leaves sourceFile null, so nothing is copied and only the result
                // string is built.
                default:
                    break;
                }
                // 附件可能是链接
                if (sourceFile != null) {
                    // A missing source file adds a warning to the tag context and does not throw,
                    // so the result string is still produced.
                    if (!CMyFile.fileExists(sourceFile)) {
                        appdContext
                                .addWarning(
                                        I18NMessage.get(
                                                WCMAppendixGenerator.class,
                                                "WCMAppendixGenerator.label1",
                                                "文档附件"),
                                        thisAppd.getId(),
                                        I18NMessage
                                                .get(WCMAppendixGenerator.class,
                                                        "WCMAppendixGenerator.label2",
                                                        "在磁盘上没有找到文档(")
                                                + templDoc.getInfo()
                                                + I18NMessage
                                                        .get(WCMAppendixGenerator.class,
                                                                "WCMAppendixGenerator.label3",
                                                                ")的附件[")
                                                + fileName + "]");
                    } else {
                        // The target folder is created when needed before the copy.
                        String targetPath = pathCompass.getLocalPath(templDoc,
                                previewMode);
                        // 如果目录不存在，则新建一个
                        PublishSyncGlobalTuner.insureLocalPathExists(targetPath);
                        // 发布文件
                        boolean isCopy = true;
                        // An existing target file is never overwritten, and in that case the file
                        // is not distributed again either.
                        File destFile = new File(targetPath + fileName);
                        if (!destFile.exists()) {
                            try {
                                CMyFile.copyFile(sourceFile, targetPath
                                        + fileName);
                            } catch (CMyException e) {
                                // 只有在源文件存在且目标文件也存在的情况下才忽略这次错误
                                if ((new File(sourceFile)).exists()
                                        && destFile.exists()) {
                                    m_oLogger
                                            .debug(I18NMessage
                                                    .get(WCMAppendixGenerator.class,
                                                            "WCMAppendixGenerator.label4",
                                                            "忽略错误，原因：源文件已经存在且目标文件已经存在，此时不再复制."));
                                } else {
                                    // A failed copy is ignored only if both files exist afterwards
                                    // (for example when the target appeared in the meantime); any
                                    // other failure propagates.
                                    throw e;
                                }
                            }
                        } else {
                            // Marking the file as not copied here is what skips the distribution
                            // step below.
                            isCopy = false;
                            m_oLogger
                                    .debug(I18NMessage
                                            .get(WCMAppendixGenerator.class,
                                                    "WCMAppendixGenerator.label5",
                                                    "源文件已经存在，此时不再复制."));
                        }
                        // 文件分发
                        if (!previewMode && isCopy) {
                            // Distribution needs a folder, so the document's original home is used
                            // when none is set.
                            if (templDoc.getFolder() == null) {
                                templDoc.setFolder(templDoc.getOriginalHome());
                            }
                            // Runs only for a real publish of a freshly copied file; preview
                            // output is never distributed.
                            appdContext.getFileDistributeShip().distributeFile(
                                    sourceFile, templDoc, null, true);
                        }
                    }
                }
            }

            // 生成相应的结果字符串
            switch (returnType) {
            // RETURN_NONE is used when only the side effect of publishing the file is wanted.
            case RETURN_NONE: {
                return null;
            }
            case RETURN_NAME: {
                // This is the published name, which for case 0 can be the sized variant rather
                // than the stored name.
                return fileName;
            }
            case RETURN_HTML: {
                // 如果不是外部链接，把文件名替换成相对路径
                if (flag != 40
                        && fileName.indexOf('/') < 0) {
                    // A file name without a slash is a bare local name and becomes a URL; names
                    // with a slash and external links are used as they are.
                    fileName = makeAppendixURL(appdContext, templDoc, fileName);
                }
                String value = null;
                String extAttrs = appdContext
                        .getAttribute("EXTRA");

                // Flags 20 and 30 render as an image tag with the attachment's alt text and the
                // tag's WIDTH and HEIGHT; every other flag renders as a link.
                if (flag == 20
                        || flag == 30) {
                    value = HtmlUtil
                            .renderImage(
                                    fileName,
                                    thisAppd.getAlt(),
                                    extAttrs,
                                    appdContext
                                            .getAttribute("WIDTH"),
                                    appdContext
                                            .getAttribute("HEIGHT"));
                    // 需要附加备注
                    if (appdContext
                            .getAttribute("MEMO", false)) {
                        // A MEMO caption is added after the image, so with AUTOLINK it ends up
                        // inside the link.
                        String memo = thisAppd.getDesc();
                        if (memo != null && memo.length() > 0) {
                            memo = CMyString.showNull(appdContext
                                    .getAttribute("BEGINMEMO"))
                                    + memo;
                            memo += CMyString
                                    .showNull(appdContext
                                            .getAttribute("ENDMEMO"));
                            value += memo;
                        }
                    }
                    // 按需为图片加上超链接
                    if (appdContext.getAttribute("AUTOLINK",
                            false)) {
                        // For images AUTOLINK defaults to false and links to the upper host, not
                        // to the image itself.
                        value = addAutoLink(value, appdContext);
                    }
                } else {
                    // 链接文字采用Desc属性，为空时使用文件名
                    String linkText = thisAppd.getDesc();
                    if (linkText == null || linkText.length() == 0) {
                        // Link text is the attachment description, or the originally stored name
                        // when the description is empty.
                        linkText = name;
                    }
                    // For non-image files AUTOLINK defaults to true; with AUTOLINK="false" only
                    // the text is output, with no anchor.
                    if (appdContext.getAttribute("AUTOLINK",
                            true)) {
                        value = HtmlUtil.renderLink(
                                fileName,
                                appdContext
                                        .getAttribute("TARGET"),
                                thisAppd.getAlt(), extAttrs, linkText);
                    } else
                        value = linkText;
                }
                // BEGINHTML and ENDHTML wrap both the image and the link forms.
                value = (CMyString.showNull(appdContext
                        .getAttribute("BEGINHTML"))
                        + value + CMyString.showNull(appdContext
                        .getAttribute("ENDHTML")));
                return value;
            }
            }
            // 未知模式
            return null;
        } catch (Exception err) {
            // Every failure is rewrapped with the document's info so that the message identifies
            // the document.
            throw new WCMException(
                    1100,
                    I18NMessage.get(WCMAppendixGenerator.class,
                            "WCMAppendixGenerator.label6", "生成文档[")
                            + templDoc.getInfo()
                            + I18NMessage.get(WCMAppendixGenerator.class,
                                    "WCMAppendixGenerator.label7", "]附件或外部文件失败"),
                    err);
        }
    }

    /**
     * 生成附件的URL.
     * <P>
     * 启用图片站点且非预览时返回图片站点地址；设置了UrlIsAbs属性时返回绝对地址，否则返回相对于当前页面的地址
     * 
     * @param appdContext
     * @param templDoc
     * @param fileName
     * @return 附件的URL
     * @throws WCMException
     */
    public static String makeAppendixURL(PublishTagContext appdContext,
            IPublishContent templDoc, String fileName) throws WCMException {
        PublishPathCompass pathCompass = appdContext.getPathCompass();
        // START_IMAGE_SITE is compared without regard to case, and anything other than "true"
        // turns the image site off.
        boolean imageSiteEnabled = "TRUE".equalsIgnoreCase(ConfigServer.getServer()
                .getSysConfigValue("START_IMAGE_SITE", "false"));
        String appdContextPath = pathCompass.getAbsoluteHttpPath(templDoc);
        // The image site is used only for real publishing; preview always stays on the local
        // server paths.
        if (imageSiteEnabled && !appdContext.isPreview()) {
            String realPath = PublishPathCompass.calFullDataPath(templDoc, false);
            return convertURL2ImageURL(realPath, appdContext) + fileName;
        }
        // UrlIsAbs="true" gives a full HTTP path, switched to the preview path in preview;
        // otherwise the path is made relative to the page being generated.
        if (appdContext.getAttribute("UrlIsAbs", false)) {
            // 兼容前台预览
            if (appdContext.isPreview()) {
                appdContextPath = pathCompass.getPreviewHttpPath(templDoc);
            }
            return appdContextPath + fileName;
        } else {
            return HtmlUtil.calRelativePath(appdContextPath,
                    appdContext.getPageHttpPath())
                    + fileName;
        }
    }

    /**
     * 为内容添加指向当前UpperHost的链接
     * 
     * @param value
     * @param appdContext
     * @return 加上链接后的内容
     */
    protected static String addAutoLink(String value,
            PublishTagContext appdContext) throws WCMException {
        String target = appdContext.getAttribute("TARGET");
        String alt = "";
        String linkTitle = appdContext
                .getAttribute("LINKTEXT");
        String extra = null;
        // This call throws when the upper host is missing or is not content, so the isLink call
        // below always has a host.
        String autolinkURL = getAutoLinkUrl(appdContext);
        // 非链接情况将路径转换为相对路径
        if (!appdContext.getUpperHost().isLink()) {
            // A host that is not a link gets a URL relative to the current page; a link host keeps
            // its own URL.
            autolinkURL = HtmlUtil.calRelativePath(autolinkURL,
                    appdContext.getPageHttpPath());
        }
        // The rendered image becomes the anchor body, with the tag's TARGET and LINKTEXT and an
        // empty alt.
        value = HtmlUtil.renderLink(autolinkURL, target, extra, alt, value,
                linkTitle);
        return value;
    }

    /**
     * Resolves the upper host's URL from its body type: body type 30 returns the content's own
     * link URL, body type 40 returns the host's HTTP directory plus its file name, and any other
     * type returns the host's normal HTTP URL.
     */
    protected static String getAutoLinkUrl(PublishTagContext appdContext)
            throws WCMException {
        IPublishElement upperHost = appdContext.getUpperHost();
        if (upperHost == null) {
            throw new WCMException(I18NMessage.get(
                    WCMAppendixGenerator.class,"WCMAppendixGenerator.label8","没有找到UpperHost对象!"));
        }
        if (!(upperHost instanceof IPublishContent)) {
            throw new WCMException(I18NMessage.get(
                    WCMAppendixGenerator.class,"WCMAppendixGenerator.label9","当前UpperHost[") + upperHost.getInfo()
                    + I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label10","]不是IPublishContent对象"));
        }
        IPublishContent content = (IPublishContent) upperHost;
        PublishPathCompass ppc = appdContext.getPathCompass();
        int type = content.getBodyType();
        switch (type) {
        case 30:
            return content.getLinkUrl();
        case 40:
            String filename = content.getFileName();
            return ppc.getAbsoluteHttpPath(appdContext.getUpperHost())
                    + filename;
        default:
            return ppc.getHttpUrl(
                    (IPublishContent) appdContext.getUpperHost(), 0);
        }
    }

    /**
     * Gives the HTTP directory for attachments: the template document's preview path in preview,
     * otherwise the upper host's publish path; it fails like getAutoLinkUrl when the host is
     * missing or is not content.
     */
    protected static String getApdHttpPath(IPublishContent templDoc,
            PublishTagContext appdContext) throws WCMException {
        String path = "";
        IPublishElement upperHost = appdContext.getUpperHost();
        if (upperHost == null) {
            throw new WCMException(I18NMessage.get(
                    WCMAppendixGenerator.class,"WCMAppendixGenerator.label8","没有找到UpperHost对象!"));
        }
        if (!(upperHost instanceof IPublishContent)) {
            throw new WCMException(I18NMessage.get(
                    WCMAppendixGenerator.class,"WCMAppendixGenerator.label9","当前UpperHost[") + upperHost.getInfo()
                    + I18NMessage.get(WCMAppendixGenerator.class,"WCMAppendixGenerator.label10","]不是IPublishContent对象"));
        }
        PublishPathCompass pathCompass = appdContext.getPathCompass();
        if (appdContext.isPreview()) {
            path = pathCompass.getPreviewHttpPath(templDoc);
        } else {
            // 非预览时取UpperHost的发布地址
            path = pathCompass.getAbsoluteHttpPath(upperHost);
        }
        return path;
    }

    /**
     * 将数据路径转换为图片站点的URL，并在页面上下文中轮换使用的图片站点序号
     * 
     * @param realPath
     *            附件数据路径
     * @param context
     *            PublishTagContext对象
     * @return 图片站点上的地址
     * @throws WCMException
     */
    private static String convertURL2ImageURL(String realPath,
            PublishTagContext context) throws WCMException {
        String imageSitePrev = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_SITE_PRE", "images");
        String imageParent = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_SITE_MAIN_DOMAIN", "media-host.example");
        String imageCount = ConfigServer.getServer().getSysConfigValue(
                "IMAGE_SITE_COUNT", "1");
        // IMAGE_SITE_COUNT is the number of image hosts that the index cycles through.
        int imagesCount = Integer.parseInt(imageCount);
        // 获取当前页面上下文
        PublishPageContext pageContext = context.getPageContext();
        // CurrImageSiteIndex lives in the page context, so the rotation carries over between
        // images on the same page and starts at 1.
        String currImageSite = CMyString.showNull(
                pageContext.getExtraAttribute("CurrImageSiteIndex"),
                "1");
        int currImageIndex = Integer.parseInt(currImageSite);
        // 设置下一个图片页节点于当前页面上下文
        if (currImageIndex >= imagesCount) {
            // With three sites the index goes 1, 2, 3, 1 and so on; each call uses the current
            // value and stores the next.
            pageContext.setExtraAttribute("CurrImageSiteIndex",
                    "1");
        } else {
            // Site 1 uses the bare prefix ("images.") and site n uses prefix plus n-1 ("images1."
            // for site 2), followed by the main domain and the data path.
            pageContext.setExtraAttribute("CurrImageSiteIndex",
                    String.valueOf(currImageIndex + 1));
        }

        // 第一个图片站点的域名不带序号
        if (currImageIndex == 1)
            return "http://" + imageSitePrev + "." + imageParent + "/"
                    + realPath;
        else
            return "http://" + imageSitePrev + (currImageIndex - 1) + "."
                    + imageParent + "/" + realPath;

    }
}
