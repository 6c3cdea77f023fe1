/*
 * Renders one named field of a single complex-field record as HTML for publishing. parse takes the
 * record map that the list parser placed under "COMPLEXFIELDDATA" in the tag's extra attributes,
 * reads the value under the upper-cased FIELD name, and can strip tags from it. It then passes the
 * value through HTMLContent with an image access path that is cached per page. The files that
 * content object reports are copied to the local publish path and, outside preview, distributed
 * remotely, before TagParseHelper truncates and formats the text. The tag needs an upper host that
 * is an IPublishContent.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.domain.publisher.PublishPageContext;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.domain.publisher.PublishSyncGlobalTuner;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 自定义表单解析
 */
public class TagParserInfoViewComplexData implements ITagParser {

    private static Logger logger = Logger.getLogger(TagParserInfoViewComplexData.class);

    /**
     * Tag descriptor shared by every instance; it is built on the first getBeanInfo call and
     * reused afterwards.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;

    protected String[] parseHostSpecialProperty(int nProperty,
                                                PublishTagContext context) throws WCMException {
        return null;
    }

    protected void registerHostSpecialProperties() {
    }

    /**
     * Declares the tag with an ignored body and five string attributes. Only FIELD has no default;
     * the other switches default to "false", except AUTOFORMATTYPE, which defaults to "HTML".
     */
    public TagBeanInfo getBeanInfo() {
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo aAttr = null;
            TagBeanInfo sTagBeanInfo = new TagBeanInfo();

            sTagBeanInfo.setName("TRS_INFOVIEWCOMPLEXDATA");
            sTagBeanInfo.setDesc("TRS_INFOVIEWCOMPLEXDATA");
            sTagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("FIELD");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("AUTOFORMAT");
            aAttr.setDesc("AUTOFORMAT");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            aAttr.setDefaultValue("false");
            aAttr.setRequired(false);
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("DATEFORMAT");
            aAttr.setDesc("DATEFORMAT");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            aAttr.setDefaultValue("false");
            aAttr.setRequired(false);
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("AUTOFORMATTYPE");
            aAttr.setDesc("AUTOFORMATTYPE");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            aAttr.setDefaultValue("HTML");
            aAttr.setRequired(false);
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("CODEFILTERED");
            aAttr.setDesc("过滤内容中的html代码");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            aAttr.setDefaultValue("false");
            sTagBeanInfo.addAttrInfo(aAttr);

            // The static field is assigned only once all attributes have been added to the local
            // descriptor.
            m_sTagBeanInfo = sTagBeanInfo;
        }

        return m_sTagBeanInfo;
    }

    /**
     * This tag references no templates, so there are no quotes to report.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder sParent)
            throws WCMException {
        // NOTHING TODO
        return null;
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        // findObject in this class throws when no record map is present, so this null check only
        // matters for subclasses that override it.
        Map hmData = findObject(tagContext);
        if (hmData == null) {
            return null;
        }

        // Without a FIELD attribute there is nothing to look up, and the tag produces no output.
        String field = tagContext.getAttribute("field");
        if (CMyString.isEmpty(field)) {
            return null;
        }

        // The host is required because the image path and file distribution both treat it as an
        // IPublishContent.
        IPublishElement upperHost = tagContext.getUpperHost();
        if (upperHost == null)
            throw new WCMException(234, "Upper host object required in tag context!");

        String fieldValue = "";
        if (!CMyString.isEmpty(field)) {
            // Keys in the record map are upper-case field names, so FIELD="title" reads the entry
            // "TITLE". A missing or empty value becomes "", so later steps never see null.
            fieldValue = (String) hmData.get(field.toUpperCase());
            if (CMyString.isEmpty(fieldValue))
                fieldValue = "";
        }

        // 过滤内容中的HTML代码
        if (tagContext.getAttribute("CODEFILTERED", false)) {
            // Removes each "<", one or more non-">" characters and ">" as a unit: "<b>Hi</b>"
            // becomes "Hi", while "a < b" with no closing bracket and an empty "<>" are left as
            // they are.
            fieldValue = fieldValue.replaceAll("<{1}[^>]{1,}>{1}", "");
        }

        String sTmpCntImgAccessPath = calImagePath(tagContext);
        HTMLContent objHTMLContent = new HTMLContent(fieldValue);
        String strContent = objHTMLContent.parseHTMLContent(sTmpCntImgAccessPath);
        // Called after parseHTMLContent, so the file list comes from the same content object that
        // produced the output text.
        distributionHTMLContentFiles(objHTMLContent, tagContext, (IPublishContent) upperHost);

        // Truncation runs before formatting, so formatting applies to the shortened text.
        strContent = TagParseHelper.truncateTextIfNeeded(tagContext, strContent);
        strContent = TagParseHelper.formatTextIfNeeded(tagContext, strContent);
        return new String[]{strContent};
    }

    protected Map findObject(PublishTagContext tagContext) throws WCMException {
        // The map is the current record that TagParserInfoViewComplexDatas.getNextRecordContext
        // stores in the shared extra attributes. Using this tag outside that list leaves it absent
        // and raises error 234.
        Map hmData = (Map) tagContext.getExtraAttributes().get("COMPLEXFIELDDATA");
        if (hmData == null) {
            throw new WCMException(234, "Upper host object required in tag context!");
        }
        return hmData;
    }

    /**
     * 计算HTML正文中图片的访问路径(默认为相对于当前页面的路径)，并缓存在页面上下文中
     */
    private String calImagePath(PublishTagContext context)
            throws WCMException {
        final String cstImagePathSave = "InfoViewImagePath";
        IPublishContent hostCnt = (IPublishContent) (context.getUpperHost());
        PublishPathCompass pathCompass = context.getPathCompass();
        String strAbsPath = pathCompass.getAbsoluteHttpPath(hostCnt.getOriginalHome());
        String strLocalPath = PublishPathCompass.calSubDirectory(hostCnt, false);
        // The cache key joins a fixed prefix with the document's absolute home URL and
        // sub-directory, so documents stored in different locations get separate entries on the
        // same page.
        String strKey = cstImagePathSave + strAbsPath + strLocalPath;
        PublishPageContext pageContext = context.getPageContext();
        String sTmpCntImgAccessPath = pageContext.getExtraAttribute(strKey);
        // The path is computed once per page and document location and reused for every later
        // tag with that location on that page, so a UrlIsABS setting on a later tag has no effect.
        if (sTmpCntImgAccessPath != null) {
            return sTmpCntImgAccessPath;
        }

// 总是得到绝对路径
        String strRelativePath = strAbsPath + strLocalPath;
        // UrlIsABS defaults to false; in that case the absolute path is rewritten relative to the
        // page being published.
        boolean bIsAbsolute = context.getAttribute("UrlIsABS", false);
        if (!bIsAbsolute) {
            // 需要相对路径
            strRelativePath = HtmlUtil.calRelativePath(strRelativePath, context.getPageHttpPath());
        }
        // Stored in the page context so that later tags for the same location skip this
        // computation.
        pageContext.setExtraAttribute(strKey, strRelativePath);
        return strRelativePath;
    }

    /**
     * 将当前HTML中的所有"内嵌图片"及相关文件拷贝至本地发布路径，非预览时再分发至远端
     */
    private void distributionHTMLContentFiles(HTMLContent contentHTMLHandler,
                                              PublishTagContext context, IPublishContent hostCnt) {
        // Any failure while copying or distributing is logged and swallowed, so parse still
        // returns the rendered text.
        try {
            List filesList = contentHTMLHandler.getWCMFiles();
            int nFileCount = filesList.size();
            if (nFileCount <= 0) {
                return;
            }
            boolean bIsPubToPreview = context.isPreview();
            PublishPathCompass pathCompass = context.getPathCompass();

            // The host's folder is set to its original home before local paths are derived from
            // the host below.
            hostCnt.setFolder(hostCnt.getOriginalHome());

            String strCurFile = null;
            String strCurFilePath = null;
            String strLocalPath = null;
            for (int i = 0; i < nFileCount; i++) {
                strCurFile = (String) filesList.get(i);
                if (strCurFile == null)
                    continue;
                // 计算文件原始路径
                strCurFilePath = FilesMan.getFilesMan().mapFilePath(strCurFile, 0) + strCurFile;
                if (!CMyFile.fileExists(strCurFilePath)) {
                    continue;
                }
                // 需要将当前文件拷贝至本地发布路径的相应目标
                strLocalPath = pathCompass.getLocalPath(hostCnt, bIsPubToPreview);
                // The target directory is created if needed before the copy, which writes the file
                // under its own name.
                PublishSyncGlobalTuner.insureLocalPathExists(strLocalPath);
                CMyFile.copyFile(strCurFilePath, strLocalPath + strCurFile);

                // 需要将当前文件分发至远端的相应目标
                if (!bIsPubToPreview) {
                    // In preview the local copy is enough; only a real publish sends the file to
                    // the remote targets.
                    context.getFileDistributeShip().distributeFile(strCurFilePath, hostCnt, null, true);
                }
            }// for
        } catch (Exception e) {
            logger.error("发布" + hostCnt + "的HTML正文图片失败！", e);
        }
    }

    /**
     * No per-tag state is kept, so setting the tag item and clearing are no-ops.
     */
    public void setTagItem(TagItem tagItem) {

    }

    public void clear() {

    }
}
