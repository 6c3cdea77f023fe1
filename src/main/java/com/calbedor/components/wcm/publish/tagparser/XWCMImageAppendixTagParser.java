/*
 * Renders the TRS_PHOTO publishing tag. It finds the picture attachments (storage type 20) of the
 * document behind the current publish host, scales the chosen one or all of them to the tag's
 * WIDTH/HEIGHT, copies the scaled file into the host's publish directory, and returns either an
 * img element (optionally wrapped in a link) or the image URL. parse drives the flow: getDocument
 * fills m_oDocument, getAllAppendixes and findAppendix pick attachments, and parseAppendix runs
 * compressImageFile, distributeImageFile and the HTML or URL rendering for each one. m_oDocument
 * is instance state read by those later steps, so parse must set it first, and clear resets it
 * afterwards.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.DreamFactory;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.publish.PublishContentViewDataImpl;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.NamesRegister;
import com.calbedor.infra.util.html.HtmlUtil;
import com.calbedor.infra.util.image.CMyImage;
import com.calbedor.presentation.plugin.PluginConfig;
import com.calbedor.wcm.photo.IImageLibConfig;
import com.calbedor.wcm.photo.IMagicImage;
import com.calbedor.wcm.photo.impl.ImageMagickCmd;
import com.calbedor.wcm.photo.impl.MagicImageImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/*
 * 解析&lt;TRS_PHOTO&gt;标签，输出文档的图片附件。
 * */
public class XWCMImageAppendixTagParser implements ITagParser {

    private static Logger logger = Logger.getLogger(XWCMImageAppendixTagParser.class);

    /**
     * Maps attachment type names to numeric codes; PIC maps to 20, the same code parse passes as
     * basestorageno to select picture attachments.
     */
    private static NamesRegister s_oAppendixTypeRegister = new NamesRegister();
    static {
    // 附件类型名称注册
        s_oAppendixTypeRegister.register("LINK", 40);
        s_oAppendixTypeRegister.register("FILE", 10);
        s_oAppendixTypeRegister.register("PIC", 20);
        s_oAppendixTypeRegister.register("ALL", 50);
    }

    /**
     * Document that owns the attachments. It is set at the start of each parse call and read
     * afterwards for titles, ids and error text; clear sets it back to null.
     */
    private Document m_oDocument = null;
    /**
     * Stored by setTagItem and reset by clear; the methods here do not read it otherwise.
     */
    private TagItem m_tagItem = null;
    /**
     * Tag description shared by all instances; getBeanInfo builds it on its first call and returns
     * the same object after that.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    //写入或复制文件失败时,系统将重新尝试的次数
    private static int n_maxRepeatTimes = 5;


    /**
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#analyzeQuotes(com.calbedor.components.common.publish.persistent.element.IPublishFolder)
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder publishfolder)
            throws WCMException {
        return null;
    }

    /**
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#getBeanInfo()
     */
    public TagBeanInfo getBeanInfo() {
        // The attribute schema is built only once. INDEX defaults to 0, which findAppendix treats
        // as the first picture, while -1 makes parse output every picture.
        if (s_TagBeanInfo == null) {
            TagBeanInfo beanInfo = null;
            beanInfo = new TagBeanInfo();
            beanInfo.setName("TRS_PHOTO");
	    beanInfo.setDesc("TRS_PHOTO");
            beanInfo.setType(TagBeanInfo.BodyType.IGNORE);

            TagBeanAttrInfo field = new TagBeanAttrInfo();
            field.setName("FIELD");
            field.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(field);

            TagBeanAttrInfo beanAttrInfo = new TagBeanAttrInfo();
            beanAttrInfo.setName("INDEX");
            beanAttrInfo.setType(TagBeanAttrInfo.Type.INTEGER);
            // NOTE:索引值从1开始
            beanAttrInfo.setDefaultValue("0");
            beanInfo.addAttrInfo(beanAttrInfo);

            TagBeanAttrInfo beanAttrInfo2 = new TagBeanAttrInfo();
            beanAttrInfo2.setName("WIDTH");
            beanAttrInfo2.setType(TagBeanAttrInfo.Type.INTEGER);
            beanAttrInfo2.setDefaultValue("0");
            beanInfo.addAttrInfo(beanAttrInfo2);

            TagBeanAttrInfo beanAttrInfo3 = new TagBeanAttrInfo();
            beanAttrInfo3.setName("HEIGHT");
            beanAttrInfo3.setType(TagBeanAttrInfo.Type.INTEGER);
            beanAttrInfo3.setDefaultValue("0");
            beanInfo.addAttrInfo(beanAttrInfo3);

            TagBeanAttrInfo beanAttrInfo4 = new TagBeanAttrInfo();
            beanAttrInfo4.setName("EXTRA");
            beanAttrInfo4.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(beanAttrInfo4);

            TagBeanAttrInfo beanAttrInfo5 = new TagBeanAttrInfo();
            beanAttrInfo5.setName("TARGET");
            beanAttrInfo5.setType(TagBeanAttrInfo.Type.STRING);
            beanAttrInfo5.setDefaultValue("_blank");
            beanInfo.addAttrInfo(beanAttrInfo5);

            TagBeanAttrInfo beanAttrInfo6 = new TagBeanAttrInfo();
            beanAttrInfo6.setName("LINKTEXT");
            beanAttrInfo6.setType(TagBeanAttrInfo.Type.STRING);
            beanInfo.addAttrInfo(beanAttrInfo6);

            TagBeanAttrInfo beanAttrInfo7 = new TagBeanAttrInfo();
            // UrlIsAbs matters only when FIELD is _RECURL: true keeps the absolute image URL, and
            // false makes it relative to the page.
            beanAttrInfo7.setName("UrlIsAbs");
            beanAttrInfo7.setType(TagBeanAttrInfo.Type.STRING);
            beanAttrInfo7.setEnumValue(new String[] {"true", "false"});
            beanAttrInfo7.setDefaultValue("false");
            beanInfo.addAttrInfo(beanAttrInfo7);

            TagBeanAttrInfo beanAttrInfo8 = new TagBeanAttrInfo();
            // AUTOLINK=true wraps the img element in a link built by addAutoLink from TARGET and
            // LINKTEXT.
            beanAttrInfo8.setName("AUTOLINK");
            beanAttrInfo8.setType(TagBeanAttrInfo.Type.STRING);
            beanAttrInfo8.setEnumValue(new String[] {"true", "false"});
            beanAttrInfo8.setDefaultValue("false");
            beanInfo.addAttrInfo(beanAttrInfo8);

            s_TagBeanInfo = beanInfo;
        }// end of if
        return s_TagBeanInfo;
    }

    /**
     * Fetches the attachment manager from the factory on each call instead of keeping a reference.
     */
    private AppendixMgr getAppMgr() {
        return (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
    }

    public void setTagItem(TagItem tagItem) {
        this.m_tagItem = tagItem;
    }

    /**
     * Description： 按照要求获得压缩图片名字
     *
     * @return
     * @throws Exception
     */
    private String compressImageFile(String filename,PublishTagContext context) throws Exception {
        // Returns the path or name of a scaled copy of the picture, or null when the source file
        // is missing. The target size keeps the aspect ratio: a positive WIDTH wins and HEIGHT is
        // then ignored, otherwise a positive HEIGHT sets the width, and with neither the original
        // size is kept.
        if (!CMyFile.fileExists(filename)) {
            return null;
        }
        File fileSrc = null;
        BufferedImage srcImage = null;
        int newWidth = 0;
        int newHeight = 0;
        // Both attributes default to 0, which the branches below treat as not set.
        int height = context.getAttribute("HEIGHT", 0);
        int width = context.getAttribute("WIDTH", 0);
        String newFilename;
        String extName = CMyFile.extractFileExt(filename);

        fileSrc = new File(filename);
        int[] size = CMyImage.getImageSize(filename);
        int oldWidth = size[0];
        int oldHeight = size[1];

        // Example: an 800x600 source with WIDTH=200 gives 200 wide and 200*600/800 = 150 high;
        // with only HEIGHT=300 it gives 300*800/600 = 400 wide and 300 high. Integer division
        // truncates any fraction.
        if ((width > 0) && (height > 0)) {
            newWidth = width;
            newHeight = newWidth * oldHeight / oldWidth;
        }
        else if ((height <= 0) && (width > 0)) {
            newWidth = width;
            newHeight = newWidth * oldHeight / oldWidth;
        }
        else if ((width <= 0) && (height > 0)) {
            newHeight = height;
            newWidth = newHeight * oldWidth / oldHeight;
        }
        else {
            newWidth = oldWidth;
            newHeight = oldHeight;
        }


        String fileName = CMyFile.extractFileName(filename);
        IImageLibConfig config = (IImageLibConfig)DreamFactory.createObjectById("IImageLibConfig");
        // These two branches work from the bare file name and return early. The ImageMagick branch
        // gives the scaled file a fresh FilesMan name with prefix W0 and the source extension,
        // then returns that name. The photo plugin branch writes the result to the system temp
        // area and returns that path.
        if (config.isCmdUsed()) {
            ImageMagickCmd.ImageObj imgObjOld = new ImageMagickCmd.ImageObj();
            imgObjOld.setFilename(fileName);
            String newFileName = FilesMan.getFilesMan().getNextFileName("W0", CMyFile.extractFileExt(imgObjOld.filename), CMyDateTime.now(), true);
            ImageMagickCmd.ImageObj imgObj = new ImageMagickCmd.ImageObj(newFileName, newWidth, newHeight);
            ImageMagickCmd.scale(imgObjOld, imgObj);
            return imgObj.filename;
        }
        else if (PluginConfig.isStartPhoto()) {
            IMagicImage image = new MagicImageImpl();
            image.initMagicImage(fileName);
            image.scaleImage(newWidth, newHeight);
            return image.writeImageToSystemTemp();
        }
        // Without ImageMagick or the photo plugin, Java2D does the scaling and writes the result
        // next to the source file.
        srcImage = ImageIO.read(fileSrc);

        String newHeightStr = newHeight + "";
        String newWidthStr = newWidth + "";
        // The thumbnail name drops the extension and its dot, then appends width and height,
        // always with a jpg extension. For example, /data/a.png scaled to 200x150 becomes
        // /data/a_200_150.jpg. An existing file under that name is reused only if it is longer
        // than 10 bytes.
        String pathname = filename.substring(0, filename.length() - extName.length() - 1);
        newFilename = pathname + "_" + newWidthStr + "_" + newHeightStr + ".jpg";
        // 如果缩略图片有，则直接使用
        if (CMyFile.fileExists(newFilename) && (new File(newFilename).length() > 10) ) {
            return newFilename;
        }

        // The source is drawn stretched into an RGB canvas of the new size; ImageIO then picks its
        // writer from the new name's jpg extension.
        BufferedImage bi = new BufferedImage(newWidth,newHeight,BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(srcImage, 0, 0,newWidth,newHeight, null);

        FileOutputStream newFile = null;
        // Makes up to n_maxRepeatTimes attempts. An attempt ends the loop only when the written
        // file exceeds 20 bytes. A thrown error waits 30 ms and retries, and on the last attempt
        // it is rethrown with the document id and title. The stream is closed after each attempt.
        // If no attempt throws but none passes the size check, the name is still returned after
        // the fifth attempt.
        for (int k = 0; k < n_maxRepeatTimes; k++) {
            try {
                newFile = new FileOutputStream(newFilename);
                ImageIO.write(bi, CMyFile.extractFileExt(newFilename), newFile);
                if (new java.io.File(newFilename).length() > 20) {
                    break;
                }
            }
            catch (Throwable e) {
                // 如果正常重试次数达到最大,抛出异常
                if (k == (n_maxRepeatTimes - 1)) {
                    throw new WCMException("Compress image failed [DOCID="
                        + m_oDocument.getDocId() + ",DOCTITLE="
                        + m_oDocument.getTitle() + "]", e);
                }
                //等待30ms,再次尝试执行步骤
                Thread.sleep(30);
            }
            finally {
                if (newFile != null) {
                    newFile.close();
                }
            }
        }

        return newFilename;
    }

    /*
     * 解析TRS_PHOTO
     *
     * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
     */
    public String[] parse(PublishTagContext o_output) throws WCMException {
        // Returns null when the host carries no document or the document has no matching pictures.
        // INDEX=-1 gives one string per picture; any other INDEX gives a one-element array.
        String[] aResult = null;
        // 正文内容，附件元数据中,可以取到Document
        m_oDocument = getDocument(o_output);
        if (m_oDocument == null) {
            logger.debug("Document that contants tag named TRS_PHOTO "
                    + " is null");
            return null;
        }

        // 图片附件类型
        int basestorageno = 20;
        // 索引值
        int index = o_output.getAttribute("INDEX", 0);

        // 取得按照要求的数据类型,取得所有附件
        Appendixes appendixList = this.getAllAppendixes(o_output,
                basestorageno);

        if ((appendixList == null) || (appendixList.size() == 0)) {
            return aResult;
        }

        // Example with three pictures: INDEX=-1 gives three strings in attachment order, and
        // INDEX=2 gives only the second. INDEX=0, 5, -2 or any value outside 1..3 gives the first.
        int realIndex = index;
        // 索引值为-1的时候，表示需要取所有
        if (realIndex == -1) {
            aResult = new String[appendixList.size()];
            for (int k = 1; k <= appendixList.size(); k++) {
                Appendix subAppendix = this.findAppendix(appendixList, k);
                String stringAppendix = this.parseAppendix(subAppendix, o_output);
                aResult[k - 1] = stringAppendix;
            }
            return aResult;
        }
        // 获得一般数据
        Appendix subAppendix = this.findAppendix(appendixList, realIndex);
        String stringAppendix = this.parseAppendix(subAppendix, o_output);
        aResult = new String[]{stringAppendix};
        return aResult;
    }


    /**
     * 解析单个图片附件
     * @return string
     */
    private String parseAppendix(Appendix oAppendix, PublishTagContext o_output)
            throws WCMException {
         // 取得图片路径
        String pathname = findSrcPathName(oAppendix);
        // 转换图片路径
        IPublishElement upperHost = o_output.getUpperHost();
        // Checks that the stored file exists and has a readable size, scales it, and copies the
        // scaled file to the host's publish directory. It then returns either the file's URL or an
        // img element. The description string tags every error raised here with the document and
        // attachment ids.
        String description = "[DOCTITLE=" + m_oDocument.getTitle() + ",DOCID="
                + m_oDocument.getId() + "，APPENDIXID=" + oAppendix.getId() + "]";
        // 文件压缩时必须保证文件存在
        if (!CMyFile.fileExists(pathname)) {
            throw new WCMException(
                    "The uploaded file is not exist on the server "
                    + description);
        }

        // 要检查是否是真实图片或者不是
        if (!isValidImage(pathname)) {
            throw new WCMException("Not available image"+ description);
        }
        // 按照要求压缩文件
        String newImage = "";
        try {
            newImage = compressImageFile(pathname,o_output);
        }
        catch (Exception e) {
            throw new WCMException("Exception caused when compressing image "+ description, e);
        }
        // 转换压缩过的路径
        String afterchange = CMyFile.extractFileName(newImage);
        this.distributeImageFile(o_output, upperHost, afterchange);
        String field = o_output.getAttribute("FIELD");
        // _RECURL returns just the image address: the host's absolute HTTP path plus the file
        // name, made page-relative unless UrlIsAbs is true.
        if("_RECURL".equalsIgnoreCase(field)){

            String baseHttpPath = getApdHttpPath(o_output);
            String result = baseHttpPath + afterchange;
            //如果RECURL是绝对地址的话,那么直接返回
            if(!o_output.getAttribute("UrlIsAbs", false)){
                result = HtmlUtil.calRelativePath(result, o_output.getPageHttpPath());
            }
            return result;
        }

        PublishPathCompass pathCompass =o_output.getPathCompass();
         //得到相对路径
        String httpPath = HtmlUtil.calRelativePath(pathCompass
                .getAbsoluteHttpPath(upperHost), o_output.getPageHttpPath());
        //加入追加的
        httpPath += afterchange;
        // The alt text is the title of the host document, or of the view data's document.
        String strTitle = m_oDocument.getTitle();
        String extraInfo = o_output.getAttribute("EXTRA");
        // 如果没有链接内容的话，直接是一个单纯的图片
        String result = HtmlUtil.renderImage(httpPath, strTitle, extraInfo, null, null);

        boolean autoLink = o_output.getAttribute("AUTOLINK", false);
        if (autoLink) {
            result = addAutoLink(result, o_output);
        }
        return result;// 最终结果
    }

    /**
     * Absolute HTTP directory of the current publish host; appending a file name to it yields the
     * _RECURL address.
     */
    protected static String getApdHttpPath(PublishTagContext o_output)
            throws WCMException {
        //取得上级宿主的绝对HTTP路径
        IPublishElement upperHost = o_output.getUpperHost();
        PublishPathCompass pathCompass = o_output.getPathCompass();
        return pathCompass.getAbsoluteHttpPath(upperHost);
    }


    /**
     * 找到合适的Index
     * @param apds
     * @param strIndex
     * @return
     */
    private Appendix findAppendix(Appendixes apds, int strIndex)
            throws WCMException {
        // Maps the 1-based INDEX to a list entry, falling back to the first attachment for any
        // index at or below 0 or beyond the list size. apds must be non-empty, which parse checks
        // before calling.
        if (strIndex <=0 || strIndex > apds.size()) {
            // NOTE:默认按照1开始
        	return (Appendix)apds.getAt(0);
        }
        int realIndex = strIndex;
        Appendix oResult = null;
        if ((realIndex > 0) && (realIndex <= apds.size())) {
            oResult = (Appendix) apds.getAt(realIndex - 1);
        }
        else {
            throw new WCMException(
                "Your index setted is beyond the sum of images the document contants"
                + " [CHANNELID=" + m_oDocument.getChannelId() + ",DOCID="
                + m_oDocument.getId() + ",DOCTITLE="
                + m_oDocument.getTitle() + "]");
        }
        return oResult;
    }

    /**
     * 给模板中加入的图片加上超链接
     */
    protected static String addAutoLink(String strTagHtml,
            PublishTagContext o_output) throws WCMException {
        // Wraps the rendered image in a link that uses TARGET (default _blank) as its target and
        // LINKTEXT as its title, with no class or mouse-over handler. The link URL is made
        // page-relative unless the host itself is a link.
        String linkTarget = o_output.getAttribute("TARGET");
        String linkClass = "";
        String linkTitle = o_output.getAttribute("LINKTEXT");
        String onMouserOver = null;
        String autoLinkUrl = getAutoLinkUrl(o_output);
        IPublishElement upperHost = o_output.getUpperHost();
        if (!upperHost.isLink()) {
            autoLinkUrl = HtmlUtil.calRelativePath(autoLinkUrl, o_output
                    .getPageHttpPath());
        }
        return HtmlUtil.renderLink(autoLinkUrl, linkTarget, onMouserOver,
                linkClass, strTagHtml, linkTitle);
    }

    /**
     * 取得链接路径地址
     */
    protected static String getAutoLinkUrl(PublishTagContext o_output)
            throws WCMException {
        // Chooses the link by the host content's body type. Type 30 returns its stored link URL,
        // type 40 appends its file name to the host's absolute HTTP path, and any other type uses
        // the page URL from the path compass. The cast requires the host to be an IPublishContent.
        IPublishContent upperHost = (IPublishContent) o_output.getUpperHost();
        PublishPathCompass pathCompass = o_output.getPathCompass();
        switch (upperHost.getBodyType()) {
            case 30:
               // 链接地址
               return upperHost.getLinkUrl();
            case 40:
               // 存储文件
               String filename = upperHost.getFileName();
               String apdHttpPath = pathCompass.getAbsoluteHttpPath(o_output.getUpperHost());
               return apdHttpPath + filename;
            default:
               return pathCompass.getHttpUrl((IPublishContent) o_output.getUpperHost(), 0);
        }
    }

    /**
     * 转移文件到相应位置
     * @return
     */
    private void distributeImageFile(PublishTagContext context,
            IPublishElement upperHost, String afterchange) throws WCMException {
        //1、找到原路径
        String filePath = afterchange;
        // afterchange is a bare file name. FilesMan maps it to its storage directory, and the full
        // source path is that directory plus the name. A missing source only adds a warning to the
        // context; the copy below still runs.
        String strDocHome = FilesMan.getFilesMan().mapFilePath(filePath,0);
        String pathname = strDocHome + afterchange;
        
        
        if (!CMyFile.fileExists(pathname)) {
            // NOTE:源文件不存在
            context.addWarning(upperHost.getInfo() + "-image ", upperHost
                        .getId(), "Can't find image [" + afterchange
                        + "]which belongs to(" + upperHost.getInfo()
                        + ")");
        }
        // 图片复制到发布目录下面
        PublishPathCompass pathCompass = context.getPathCompass();
        boolean preview = context.isPreview();
        // The local publish directory differs between preview and real publishing. The path is
        // forced to end with a separator and created if absent before anything is copied into it.
        String locationPath = pathCompass.getLocalPath(upperHost, preview);
        locationPath = CMyString.setStrEndWith(locationPath, File.separatorChar);
        PublishSyncGlobalTuner.insureLocalPathExists(locationPath);

        // NOTE:如果文件已经存在,就没必要覆盖了..
        if (CMyFile.fileExists(locationPath + afterchange)) {
            // Returning here also skips distributeFile, so an image already in place is not handed
            // to the distribution ship again by this call.
            return;
        }

        // 循环5次
        for (int k = 0; k < n_maxRepeatTimes; k++) {
            try {
                CMyFile.copyFile(pathname, locationPath + afterchange);
                if (new java.io.File(pathname).length() ==
                    new java.io.File(locationPath + afterchange).length()) {
                    break;
                }
            }
            catch (Throwable e) {
                // 如果正常重试次数达到最大,抛出异常
                if (k == (n_maxRepeatTimes - 1)) {
                    throw new WCMException("Exception caused at upperHost("
                        + upperHost.getInfo()
                        + ") when copying image [" + afterchange + "]", e);
                }
                //等待30ms,再次尝试执行步骤
                try {
                    Thread.sleep(30);
                }
                catch (InterruptedException ex) {
                    throw new WCMException("Interrupt Exception!", ex);
                }
            }
        }
        // Only real publishing passes the file to the distribution ship, and it passes the source
        // path rather than the copy.
        if (!preview) {
            context.getFileDistributeShip().distributeFile(pathname, upperHost);
        }
    }

    /**
     * Returns null for an attachment with no stored file name; otherwise returns the FilesMan
     * storage directory for that name followed by the name itself.
     */
    private String findSrcPathName(Appendix appendix) throws WCMException {
       String pathname = "";
        // 取得文件名
        String filePath = appendix.getFile();
        if((filePath == null || filePath.length() == 0)){
            return null;
        }
        FilesMan  fm = FilesMan.getFilesMan();
       pathname = fm.mapFilePath(filePath,0)+ filePath;

       return pathname;
    }

    /**
     * Loads the document's attachments of the given storage type. When the tag has a non-empty
     * RELATEDCOLUMN attribute, it drops every attachment whose related column differs from that
     * value.
     */
    private Appendixes getAllAppendixes(PublishTagContext o_output, int basestorageno)
                throws WCMException {

        final String RELATEDCOLUMN = "RELATEDCOLUMN";
        String relatedColumn = o_output.getAttribute(RELATEDCOLUMN);
        boolean hasRelatedColumn = !CMyString.isEmpty(relatedColumn);
        Appendixes apds =  getAppMgr().getAppendixes(m_oDocument, basestorageno);
        //删除根据栏目ID判断时，多于的附件
        if (hasRelatedColumn) {
            //删除不属于这个栏目的
            for (int i=apds.size() - 1; i >= 0; i--) {
                // Walking from the end keeps the indices still to be visited valid while entries
                // are removed; null entries are skipped and stay in the list.
                Appendix apd = (Appendix)apds.getAt(i);
                if(apd == null) {
                    continue;
                }
                if (!relatedColumn.equals(apd.getRelatedColumn())) {
                    //根据栏目ID判定
                    apds.remove(apd);
                }
            }
        }
        return apds;
    }


    /**
     * A plain document host yields its document directly, and a metadata view-data host yields the
     * document behind the view data. Any other host gives null, which makes parse return null.
     */
    private Document getDocument(PublishTagContext o_output) throws WCMException {
        IPublishElement upperHost = o_output.getUpperHost();
        if (upperHost instanceof PublishContentDocumentImpl) {
            return (Document) upperHost.getSubstance();
        }
        else if (upperHost instanceof PublishContentViewDataImpl) {
            MetaViewData data = (MetaViewData) upperHost.getSubstance();
            return data.getDocument();
        }
        return null;
    }

    /**
     * 释放资源
     */
    public void clear() {
        // Resets the tag item and the document set during parsing, so a reused instance starts
        // without them.
        if (m_tagItem != null) {
            m_tagItem = null;
        }
        if (m_oDocument != null) {
            m_oDocument = null;
        }
    }

    /**
     * A negative width or height from CMyImage marks the file as not a usable image; zero sizes
     * still pass this check.
     */
    private static boolean isValidImage(String strImage) {
        int[] size = CMyImage.getImageSize(strImage);
        return  !((size[0] < 0) || (size[1] < 0));

    }
}
