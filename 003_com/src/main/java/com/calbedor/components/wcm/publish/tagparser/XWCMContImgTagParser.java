/*
 * Renders one image of a content item for the TRS_CONTIMG tag. parse takes the image from the
 * "IMAGE" extra attribute, which the list parser XWCMContImgsTagParser sets, or else picks the
 * INDEX-th image of the host document. It maps the stored file name to a disk path and derives the
 * output file name, either a converted file or a zoomed variant. It then builds the result chosen
 * by FIELD. Finally it copies the image into the host's local publish directory, and distributes
 * it too when not previewing. getBeanInfo describes the accepted attributes once and caches that
 * description in a static field shared by every instance.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.cms.process.config.FlowConfigServer;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.image.CMyImage;
import com.calbedor.wcm.publish.ImgFileParserHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class XWCMContImgTagParser extends BaseTagParser {

    private static Logger logger = Logger.getLogger(FlowConfigServer.class);

    /**
     * The RETURN_* values are matched case-insensitively against FIELD in parse. RETURN_HTML is
     * never compared: any FIELD value that matches none of the others falls through to the HTML
     * rendering.
     */
    private final String RETURN_HTML = "html";

    private final String RETURN_URL = "url";

    private final String RETURN_NAME = "name";

    private final String RETURN_DESC = "desc";

    private final String RETURN_WIDTH = "width";

    private final String RETURN_HEIGHT = "height";

    /**
     * Built on the first getBeanInfo call, then returned unchanged by every later call on any
     * instance.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;

    public XWCMContImgTagParser() {
        super();
    }

    @Override
    public TagBeanInfo getBeanInfo() {
        // Each attribute is described by a fresh TagBeanAttrInfo, and the finished TagBeanInfo is
        // stored only after all attributes are added.
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_CONTIMG");
            tbi.setDesc("TRS_CONTIMG");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);
            //基本属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("WIDTH");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);
            //INDEX
            tbai = new TagBeanAttrInfo();
            tbai.setName("INDEX");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            // parse raises any INDEX below 1 to 1, so this default of -1 ends up selecting the
            // first image.
            tbai.setDefaultValue("-1");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("AUTOLINK");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"true", "false",});
            tbai.setDefaultValue("true");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("UPLOADONLY");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"true", "false",});
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("URLISABS");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"true", "false",});
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);
            //TRS_FIELD
            tbai = new TagBeanAttrInfo();
            tbai.setName("FIELD");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            // These values correspond to the branches in parse, where HTML is the fallback.
            tbai.setEnumValue(new String[]{"html", "name", "url", "desc", "width", "height"});
            tbai.setDefaultValue("html");
            tbi.addAttrInfo(tbai);
            //ONLYFROM
            tbai = new TagBeanAttrInfo();
            tbai.setName("ONLYFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"content", "appendix"});
            tbai.setDefaultValue("content");
            tbi.addAttrInfo(tbai);
            //FIRSTFROM
            tbai = new TagBeanAttrInfo();
            tbai.setName("FIRSTFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"content", "appendix"});
            tbai.setDefaultValue("");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("AUTOFORMAT");
            tbai.setEnumValue(new String[]{"true", "false"});
            tbai.setDefaultValue("false");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("AUTOFORMATTYPE");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"HTML", "HTMLValue", "JAVASCRIPT",
                    "JS", "XML", "JSON"});
            tbai.setDefaultValue("HTML");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("MINWIDTH");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("MINHEIGHT");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);
            m_sTagBeanInfo = tbi;
        }
        return m_sTagBeanInfo;
    }

    public String[] parse(PublishTagContext context) throws WCMException {
        IPublishElement host = context.getUpperHost();
        // Folders have no images of their own, so the tag is refused on them instead of returning
        // empty output.
        if (host.isFolder()) {
            throw new WCMException("TRS_CONIMG置标不能应用到栏目["
                    + host.getInfo() + "]上！");
        }
        // A non-null result means the tag sits inside a TRS_CONTIMGS loop, and the document lookup
        // below is skipped.
        CMSObj oImage = this.findObject(context);

        String sImage_Url = "";
        String sImage_NamePath = "";
        if (oImage == null) {
            CMSObj content = host.getSubstance();
            // Only Document substances can be searched for images; any other host raises an error.
            if (!(content instanceof Document))
                throw new WCMException(
                        "TRS_CONIMG置标目前只能用到文档对象或者集合置标TRS_CONIMGS上！");
            // 获取第N幅图片，根据INDEX
            int nIndex = context.getAttribute("INDEX", 1);
            // INDEX is 1-based. For example, INDEX=0 or INDEX=-1 both become 1.
            if (nIndex < 1)
                nIndex = 1;
            // 获取数据库中的图片对象 Begin
            oImage = findDocumentImage(context, (Document) content, nIndex);

        }
        if (oImage == null)
            return null;

        // An image record without a file name makes the whole tag produce null.
        String sFileName = ((String) oImage.getProperty("FileName"));// 文件名
        if (CMyString.isEmpty(sFileName))
            return null;

        String sFileDesc = ((String) oImage.getProperty("FileDesc"));// 描述
        // mapFilePath gives the storage directory for the file name, and the name is appended to
        // form the full source path.
        sImage_NamePath = FilesMan.getFilesMan().mapFilePath(sFileName, 0)
                + sFileName;
        // The source file must exist on disk; otherwise the tag outputs null and nothing is
        // distributed.
        if (!CMyFile.fileExists(sImage_NamePath)) {
            return null;
        }
        logger.debug("sImageNamePath: " + sImage_NamePath);
        // 获取数据库中的图片对象 End
        int nZoomin = context.getAttribute("Width", 0);
        String sNewImgName = "";
        // When the system setting Image_Convert_Quality is "true", only the file-name part of the
        // converted file's path is kept, so sNewImgName is always a bare name.
        if (ConfigServer.getServer()
                .getSysConfigValue("Image_Convert_Quality", "false").trim().equalsIgnoreCase("true")) {
            sNewImgName = CMyFile.extractFileName(ImgFileParserHelper
                    .makeAbsoluteFilePathAndConvert(sFileName, context));
        } else {
            sNewImgName = FileHelper
                    .makeNewZoomInFileName(sFileName, nZoomin);
        }

        String szTagResult = "";
        // With UPLOADONLY true the result stays an empty string, but the image is still copied
        // below.
        boolean bUploadOnly = context.getAttribute("UPLOADONLY", false);
        if (!bUploadOnly) {
            String szField = context.getAttribute("Field");
            if (szField.equalsIgnoreCase(RETURN_URL)) {
                // The URL is built relative to the page unless URLISABS is set (see
                // makeAppendixURL).
                szTagResult = makeAppendixURL(context,
                        (IPublishContent) context.getUpperHost(), sNewImgName);
            } else if (szField.equalsIgnoreCase(RETURN_NAME)) {
                szTagResult = sNewImgName;
            } else if (szField.equalsIgnoreCase(RETURN_DESC)) {
                szTagResult = sFileDesc;
            } else if (szField.equalsIgnoreCase(RETURN_WIDTH)) {
                szTagResult = getImageWidth(context, sNewImgName);
            } else if (szField.equalsIgnoreCase(RETURN_HEIGHT)) {
                szTagResult = getImageHeight(context, sNewImgName);
            } else {
                szTagResult = getHtmlResult(context, sNewImgName);
            }

        }
        // The copy is skipped when sNewImgName already exists in the host's local publish
        // directory, so repeated tags for the same image copy it only once.
        if (!isExistFile(context, sNewImgName)) {
            this.distributeImageFile(context, context.getUpperHost(),
                    sNewImgName);
        }
        // Applies formatting such as AUTOFORMAT to whichever field result was produced, including
        // an empty or null one.
        szTagResult = TagParseHelper.formatTextIfNeeded(context, szTagResult);
        return new String[]{szTagResult};
    }

    /**
     * @param context 发布标签上下文对象
     * @param sNewImgName 处理后图片名字
     * @return 返回html格式内容
     */
    private String getHtmlResult(PublishTagContext context, String sNewImgName)
            throws WCMException {
        // sImagePath is the host's HTTP directory made relative to the current page, followed by
        // the image name.
        PublishPathCompass compass = new PublishPathCompass();
        String sImagePath = HtmlUtil.calRelativePath(
                compass.getAbsoluteHttpPath(context.getUpperHost()),
                context.getPageHttpPath())
                + sNewImgName;
        String sAlt = "";

        String localUrl = null;
        FilesMan filesMan = FilesMan.getFilesMan();
        // localUrl is set only when the derived image exists in file storage.
        if (filesMan.fileExists(sNewImgName)) {
            localUrl = filesMan.mapFilePath(sNewImgName, 0) + sNewImgName;
        }
        // 取图片的实际高宽
        int width = CMyImage.getImageSize(localUrl)[0];
        int height = CMyImage.getImageSize(localUrl)[1];

        String szTagResult;
        // The proportional branch applies when WIDTH is given without HEIGHT, the local file was
        // found, and WIDTH is positive and no wider than the image. Example: for an 800x600 image
        // with WIDTH=400, the height is 600*400/800 = 300. The multiplication is done in long so
        // large sizes cannot overflow int.
        if (context.getAttribute("WIDTH") != null
                && context.getAttribute("HEIGHT") == null
                && localUrl != null && Integer.parseInt(context.getAttribute("WIDTH")) <= width && Integer.parseInt(context.getAttribute("WIDTH")) > 0)
            szTagResult = renderImage(sImagePath, context
                            .getAttribute("WIDTH"), String
                            .valueOf((long) height * Integer.parseInt(context.getAttribute("WIDTH")) / width),
                    context.getAttribute("EXTRA"));
        else
            szTagResult = renderImage(sImagePath, context
                            .getAttribute("WIDTH"),
                    context.getAttribute("HEIGHT"),
                    context.getAttribute("EXTRA"));

        // AUTOLINK defaults to true, so the image is wrapped in a link to its content unless the
        // template sets it to false.
        if (context.getAttribute("AUTOLINK", false)) {
            szTagResult = addAutoLink(szTagResult, context);
        }
        return szTagResult;
    }

    /**
     * Returns null when the context carries no extra attributes or has no "IMAGE" entry.
     */
    protected CMSObj findObject(PublishTagContext context) throws WCMException {
        Map hmExtraAttributes = context.getExtraAttributes();
        if (hmExtraAttributes == null)
            return null;
        CMSObj oImage = (CMSObj) hmExtraAttributes.get("IMAGE");
        return oImage;

    }

    /**
     * 为上传文件构建url
     *
     * @throws WCMException
     */
    public static String makeAppendixURL(PublishTagContext context,
                                         IPublishContent content, String sUploadFileName)
            throws WCMException {
        // The host's absolute HTTP directory is the base for both the absolute and the relative
        // form.
        PublishPathCompass compass = context.getPathCompass();
        String sHostURL = compass.getAbsoluteHttpPath(content);
        // With UrlIsAbs true the URL is absolute: the preview path in preview mode, the published
        // path otherwise, with the file name appended.
        if (context.getAttribute("UrlIsAbs", false)) {
            if (context.isPreview()) {
                sHostURL = compass.getPreviewHttpPath(content);
            }
            sHostURL = sHostURL + sUploadFileName;
            return sHostURL;
        }
        // By default the host directory is made relative to the current page and the file name is
        // appended.
        String sRelURL = HtmlUtil.calRelativePath(sHostURL,
                context.getPageHttpPath())
                + sUploadFileName;
        return sRelURL;
    }

    private DefaultObj findDocumentImage(PublishTagContext context,
                                         Document content, int nIndex) throws WCMException {
        // nIndex is passed as the same argument that the list parser fills from NUM.
        DefaultObjs oImages = WCMDocumentImagesGenerator.getDocumentImages(
                context, (Document) content, nIndex);
        DefaultObj oImage = null;
        // An empty result returns null, and parse then outputs null.
        if (oImages.size() == 0) {
            return oImage;
        }
        // 序号超出图片数时取第一幅
        if (oImages.size() >= nIndex) {
            oImage = (DefaultObj) oImages.getAt(nIndex - 1);
        } else if (oImages.size() < nIndex) {
            oImage = (DefaultObj) oImages.getAt(0);
        }
        if (oImage == null)
            return null;
        return oImage;
    }

    private String renderImage(String sURL, String sWidth, String sHeight,
                               String sExtra) {
        // Example: ("a.jpg", "400", null, null) produces <IMG src="a.jpg" width="400" />. Values
        // are inserted as given.
        String szTagResult = "<IMG" + " src=\"" + sURL + "\"";
        if (sWidth != null)
            szTagResult += " width=\"" + sWidth + "\"";
        if (sHeight != null)
            szTagResult += " height=\"" + sHeight + "\"";
        if (sExtra != null)
            szTagResult += " " + sExtra;
        szTagResult += " />";
        return szTagResult;
    }

    /**
     * 判断文件是否存在
     *
     * @param context
     * @param sNewImgName
     * @return
     * @throws WCMException
     */
    private boolean isExistFile(PublishTagContext context, String sNewImgName)
            throws WCMException {
        // Checks the same local publish directory that distributeImageFile copies into, chosen by
        // preview mode, so the two methods agree on whether a copy is needed.
        PublishPathCompass pathCompass = context.getPathCompass();
        boolean isPreview = context.isPreview();
        String tempLocalPath = "";
        IPublishElement upperHost = null;
        tempLocalPath = pathCompass.getLocalPath(context.getUpperHost(),
                isPreview);
        // setStrEndWith makes sure exactly one separator sits between the directory and the file
        // name.
        tempLocalPath = CMyString.setStrEndWith(tempLocalPath,
                File.separatorChar)
                + sNewImgName;
        return CMyFile.fileExists(tempLocalPath);
    }

    /**
     * 分发文件
     *
     * @param context
     * @param oUpperHost
     * @param sImageSrcFile
     * @throws WCMException
     */
    private void distributeImageFile(PublishTagContext context,
                                     IPublishElement oUpperHost, String sImageSrcFile) throws WCMException {
        String sImageName = sImageSrcFile;

        // The source is the derived image in file storage, not the original upload.
        String sImageNamePath = FilesMan.getFilesMan().mapFilePath(sImageName,
                0)
                + sImageName;

        // A missing source produces only a warning attached to the host, and nothing is copied or
        // distributed.
        if (!CMyFile.fileExists(sImageNamePath)) {
            context.addWarning(oUpperHost.getInfo() + "-图片", oUpperHost
                    .getId(), "在磁盘上没有找到(" + oUpperHost.getInfo() + ")的图片["
                    + sImageName + "]");
            return;
        }

        // 拷贝到发布路径下 Begin
        PublishPathCompass pathCompass = context.getPathCompass();
        boolean isPreview = context.isPreview();
        String tempLocalPath = "";
        IPublishElement upperHost = null;
        tempLocalPath = pathCompass.getLocalPath(oUpperHost, isPreview);
        tempLocalPath = CMyString.setStrEndWith(tempLocalPath,
                File.separatorChar);
        // The target directory is created if needed before the copy.
        PublishSyncGlobalTuner.insureLocalPathExists(tempLocalPath);
        // A failed copy is reported as a warning with the stack trace, and the method carries on
        // to distribution.
        try {
            CMyFile.copyFile(sImageNamePath, tempLocalPath + sImageName);
        } catch (CMyException e) {
            e.printStackTrace();
            context.addWarning(oUpperHost.getInfo() + "-图片", oUpperHost
                    .getId(), "拷贝(" + oUpperHost.getInfo() + ")的图片["
                    + sImageName + "]发生异常:"
                    + CMyException.getStackTraceText(e));
        }
        // Only real publishing hands the source file to the distribute ship; preview output stays
        // local.
        if (!isPreview) {
            // 分发图片 Begin
            context.getFileDistributeShip().distributeFile(sImageNamePath,
                    oUpperHost);
            // 分发图片 End
        }
        // 拷贝到发布路径下 End
    }

    /**
     * 自动添加链接
     */
    protected static String addAutoLink(String szTagResult,
                                        PublishTagContext context) throws WCMException {

        // The link gets TARGET and LINKTEXT from the tag, an empty link type and no hint text.
        String target = context.getAttribute("TARGET");
        String linkType = "";
        String linkText = context
                .getAttribute("LINKTEXT");
        String linkHintText = null;
        String url = getAutoLinkUrl(context);
        // 先计算连接本地路径 进行相对路径计算
        if (!context.getUpperHost().isLink()) {
            url = HtmlUtil.calRelativePath(url, context.getPageHttpPath());
        }
        return HtmlUtil.renderLink(url, target, linkHintText, linkType,
                szTagResult, linkText);
    }

    /**
     * 获取自动连接Url
     *
     * @param context
     * @return
     * @throws WCMException
     */
    protected static String getAutoLinkUrl(PublishTagContext context)
            throws WCMException {
        // The upper host must exist and be an IPublishContent; otherwise an error is raised
        // instead of returning a URL.
        IPublishElement upperHost = context.getUpperHost();
        if (upperHost == null)
            throw new WCMException("没有找到UpperHost对象!");
        if (!(upperHost instanceof IPublishContent))
            throw new WCMException("当前UpperHost[" + upperHost.getInfo()
                    + "]不是IPublishContent对象");
        IPublishContent content = (IPublishContent) upperHost;
        PublishPathCompass pathCompass = context.getPathCompass();
        // Body type 30 returns the content's link URL, and 40 returns the host's HTTP directory
        // plus the content's file name. Every other type uses the compass's HTTP URL for the
        // content.
        switch (content.getBodyType()) {
            case 30:
                return content.getLinkUrl();
            case 40:
                String sFileName = content.getFileName();
                return pathCompass.getAbsoluteHttpPath(context.getUpperHost())
                        + sFileName;
            default:
                String szURL = pathCompass.getHttpUrl(
                        (IPublishContent) context.getUpperHost(), 0);
                return szURL;
        }
    }

    /**
     * 获取图片的宽度
     */
    private String getImageWidth(PublishTagContext context, String imagePath)
            throws WCMException {
        BufferedImage bufferedImage = null;
        // The image is read from the absolute path derived from its file name.
        File inputFile = new File(FileHelper.makeAbsoluteFilePathOfImage(
                imagePath, 0));
        if (inputFile == null)
            return null;
        try {
            bufferedImage = ImageIO.read(inputFile);
            // ImageIO.read returns null when no installed reader supports the format; that case
            // and any read error both give a null result.
            if (bufferedImage == null)
                return null;
            // The pixel width is returned as a decimal string.
            return bufferedImage.getWidth() + "";
        } catch (IOException e) {
            return null;
        }

    }

    /**
     * 获取图片的高度
     */
    private String getImageHeight(PublishTagContext context, String imagePath)
            throws WCMException {
        BufferedImage bufferedImage = null;
        File inputFile = new File(FileHelper.makeAbsoluteFilePathOfImage(
                imagePath, 0));
        if (inputFile == null)
            return null;
        try {
            bufferedImage = ImageIO.read(inputFile);
            if (bufferedImage == null)
                return null;
            // Same path and null handling as getImageWidth, but returns the pixel height.
            return bufferedImage.getHeight() + "";
        } catch (IOException e) {
            return null;
        }

    }

}
