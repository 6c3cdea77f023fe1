/*
 * Renders the TRS_INFOVIEWDATA tag, which outputs one field value of the info-view record behind
 * the page being published. parse resolves the tag's host to either a Document, whose
 * InfoViewDocument is looked up and cached in the tag context, or an InfoViewData, then maps the
 * FIELD attribute to a database column and reads it. Date values are formatted with DATEFORMAT,
 * and strings from CheckBox fields are split and joined again. The value then goes through
 * HTMLContent with an image path prefix cached per page, and the files it lists are copied to the
 * local publish path and, outside preview, distributed. Truncation and formatting produce the
 * final result.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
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
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.persistent.InfoViewData;
import com.calbedor.components.infoview.persistent.InfoViewDocument;
import com.calbedor.components.infoview.persistent.InfoViewField;
import com.calbedor.components.infoview.persistent.InfoViewFields;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.html.HtmlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps no per-tag state apart from the shared tag description, so everything parse needs comes
 * from the context it is given.
 */
public class TagParserInfoViewData implements ITagParser {

    private static final Logger s_logger = Logger.getLogger(TagParserInfoViewData.class);

    /**
     * Built on the first getBeanInfo call and returned to every caller after that.
     */
    private static TagBeanInfo s_TagBeanInfo = null;

    /**
     * Describes the tag: the body is ignored and only FIELD is required; AUTOFORMAT and DATEFORMAT
     * default to "false", AUTOFORMATTYPE to "HTML", the integer NUM to 0 and TRUNCATEDFLAG to
     * "...".
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_INFOVIEWDATA");
            tbi.setDesc("TRS_INFOVIEWDATA");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);

            tbai = new TagBeanAttrInfo();
            tbai.setName("FIELD");
            tbai.setDesc("FIELD");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setRequired(true);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("AUTOFORMAT");
            tbai.setDesc("AUTOFORMAT");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("false");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("DATEFORMAT");
            tbai.setDesc("DATEFORMAT");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("false");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("AUTOFORMATTYPE");
            tbai.setDesc("AUTOFORMATTYPE");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("HTML");
            tbai.setRequired(false);
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("NUM");

            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbai.setDefaultValue("0");
            tbi.addAttrInfo(tbai);
            tbai = new TagBeanAttrInfo();
            tbai.setName("TRUNCATEDFLAG");

            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("...");
            tbi.addAttrInfo(tbai);
            // Assigned last, after every attribute has been added to the description.
            s_TagBeanInfo = tbi;
        }
        return s_TagBeanInfo;
    }

    /**
     * Nothing is stored here; parse reads the tag item from the context instead.
     */
    public void setTagItem(TagItem _item) {
    }

    /**
     * Returns null, reporting no template quotes for this tag.
     */
    public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
            throws WCMException {
        return null;
    }

    /**
     * Returns a one-element array with the rendered value, or null when FIELD is missing or empty,
     * when a Document host's channel type is not 13, when the host is neither a Document nor an
     * InfoViewData, or when the field has no value.
     */
    public String[] parse(PublishTagContext _context) throws WCMException {
        String sFieldName = _context.getAttribute("FIELD");
        if (sFieldName == null || sFieldName.length() <= 0) {
            return null;
        }
        IPublishElement content = _context.getUpperHost();
        // A missing FIELD has already returned null, so this error is raised only for tags that
        // name a field.
        if (content == null) {
            throw new WCMException(234,
                    "Upper host object required in tag context!");
        }
        CMSObj upperHost = content.getSubstance();
        String sFieldValue = null;
        if (upperHost instanceof Document) {
            Document document = (Document) upperHost;
            // Documents from channels of any other type produce no output and no warning.
            if (document.getChannel().getType() != 13) {
                return null;
            }
            InfoViewDocument oInfoViewDoc = getInfoViewDocumentUseCache(
                    _context, document);
            sFieldValue = this.getFieldValue(sFieldName, oInfoViewDoc, _context);
        } else if (upperHost instanceof InfoViewData) {
            InfoViewData infoviewData = (InfoViewData) upperHost;
            sFieldValue = this.getFieldValue(sFieldName, infoviewData, _context);
        } else {
            // Unsupported host: a warning with the tag's position and the host is added,
            // sFieldValue stays null and the method returns null below.
            StringBuffer sb = new StringBuffer(256);
            sb.append(_context.getTagItem().getDescWithPos());
            sb.append(I18NMessage
                    .get(TagParserInfoViewData.class,
                            "TagParserInfoViewData.label1",
                            "置标使用的场景不对,可能直接用在了概览页面中或者其它非"));
            sb.append(I18NMessage.get(TagParserInfoViewData.class,
                    "TagParserInfoViewData.label2",
                    "TRS_DOCUMENTS概览置标中！[tag-host="));
            sb.append(upperHost).append(']');
            _context.addWarning(sb.toString());
        }
        if (sFieldValue == null) {
            return null;
        }
        // Worked out before the HTML is parsed so that parseHTMLContent can be given the prefix;
        // the value is cached on the page context.
        String sImagePath = calImagePath(_context);
        HTMLContent oHTMLContent = new HTMLContent(sFieldValue);
        sFieldValue = oHTMLContent.parseHTMLContent(sImagePath);
        // Reuses the HTMLContent instance after parseHTMLContent, so the file list is read from
        // the content just parsed; content must also be an IPublishContent.
        distributionHTMLContentFiles(oHTMLContent, _context,
                (IPublishContent) content);
        // Truncation runs before formatting, on the HTML produced above.
        sFieldValue = TagParseHelper.truncateTextIfNeeded(_context,
                sFieldValue);
        sFieldValue = TagParseHelper.formatTextIfNeeded(_context, sFieldValue);
        return new String[]{sFieldValue};

    }

    /**
     * 从置标上下文的扩展属性中取缓存的InfoViewDocument，文档不一致时重新查找并缓存。
     */
    private InfoViewDocument getInfoViewDocumentUseCache(
            PublishTagContext _context, Document document)
            throws WCMException {
        InfoViewDocument oInfoViewDoc = null;
        // The extra attributes map is created on demand; key "INFOVIEW_DOCUMENT" holds at most one
        // InfoViewDocument at a time.
        Map upperHostExtra = _context.getExtraAttributes();
        if (upperHostExtra == null) {
            upperHostExtra = new HashMap(1);
            _context.setExtraAttributes(upperHostExtra);
        }
        Object objExtra = upperHostExtra.get("INFOVIEW_DOCUMENT");
        if (objExtra instanceof InfoViewDocument) {
            oInfoViewDoc = (InfoViewDocument) objExtra;
        }
        // A cached record is used only when it belongs to this document id; otherwise it is looked
        // up again and replaces the stored one, so alternating documents cause a lookup on each
        // call.
        if (oInfoViewDoc == null || oInfoViewDoc.getDocId() != document.getId()) {
            oInfoViewDoc = InfoViewDocument.findSelfByDocument(document);
            upperHostExtra.put("INFOVIEW_DOCUMENT", oInfoViewDoc);
        }
        return oInfoViewDoc;
    }

    private String getFieldValue(String fieldName, InfoViewDocument infoViewDoc,
            PublishTagContext _context) {
        // Strips prefixes ending in a colon: "root/ns:title" becomes "root/title", and a
        // one-character prefix at the start such as "p:title" becomes "/title". The stripped name
        // is used for the CheckBox lookup, while the mapped column name is used to read the
        // property.
        String fieldOriName = fieldName.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");
        int nInfoViewId = infoViewDoc.getInfoViewId();

        fieldName = InfoViewHelper.getDBFieldByField(nInfoViewId, fieldOriName, false);
        Object objValue = infoViewDoc.getProperty(fieldName);
        String sResult = null;
        // CMyDateTime values use the tag's date format, strings go through specialDoWithValue,
        // other non-null values use toString, and a missing property gives null.
        if (objValue instanceof CMyDateTime) {
            sResult = ((CMyDateTime) objValue).toString(getDateFormat(_context));
        } else if (objValue instanceof String) {
            sResult = (String) objValue;

            sResult = specialDoWithValue(nInfoViewId, fieldOriName, sResult);
        } else if (objValue != null) {
            sResult = objValue.toString();
        }
        return sResult;
    }

    /**
     * Same steps as the InfoViewDocument overload, reading the property from InfoViewData instead.
     */
    private String getFieldValue(String fieldName, InfoViewData infoViewData,
            PublishTagContext _context) {
        String fieldOriName = fieldName.replaceAll("/[^:]*:", "/").replaceAll("^[^:*]:", "/");
        int nInfoviewId = infoViewData.getInfoViewId();
        // 将字段名映射为数据库字段名
        fieldName = InfoViewHelper.getDBFieldByField(nInfoviewId, fieldOriName, false);
        Object objValue = infoViewData.getProperty(fieldName);
        String sResult = null;
        if (objValue instanceof CMyDateTime) {
            sResult = ((CMyDateTime) objValue).toString(getDateFormat(_context));
        } else if (objValue instanceof String) {
            sResult = (String) objValue;
            sResult = specialDoWithValue(nInfoviewId, fieldOriName, sResult);
        } else if (objValue != null) {
            sResult = objValue.toString();
        }
        return sResult;
    }

    /**
     * Only the first field found by this name in the info view decides. When its type is CheckBox,
     * ignoring case, the value is split on commas and joined again with commas. A lookup error is
     * printed and then handled like no match, which returns the value unchanged.
     */
    private String specialDoWithValue(int _nInfoviewId, String _fieldOriName,
            String _sFieldValue) {
        InfoViewFields fields = null;
        try {
            fields = InfoViewFields.findByName(_fieldOriName, _nInfoviewId);
        } catch (WCMException e) {
            e.printStackTrace();
        }
        if (fields != null && fields.size() != 0) {
            InfoViewField field = (InfoViewField) fields.getAt(0);
            String sType = field.getFieldType();
            if (!("CheckBox".equalsIgnoreCase(sType))) {
                return _sFieldValue;
            }
            String[] sFieldValue = CMyString.split(_sFieldValue, ",");
            _sFieldValue = CMyString.join(sFieldValue, ",");
            return _sFieldValue;
        } else {
            return _sFieldValue;
        }
    }

    protected String getDateFormat(PublishTagContext _context) {
        String sDateFormat = _context.getAttribute("DATEFORMAT");// the Style of the date
        // The pattern is trimmed; a missing or blank DATEFORMAT falls back to "yyyy-MM-dd
        // HH:mm:ss" before it goes through TagParseHelper.parseDateFormat.
        if (sDateFormat == null || (sDateFormat = sDateFormat.trim()).length() == 0) {
            sDateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        return TagParseHelper.parseDateFormat(sDateFormat);
    }

    /**
     * 处理页面正文中可能出现的外部资源文件，如图片、附件等。
     * @param oHTMLContent HTMLContent实例。
     * @param _context 发布前置标上下文对象。
     * @param publishContent 发布到的目标页面对象。
     */
    private void distributionHTMLContentFiles(HTMLContent oHTMLContent,
            PublishTagContext _context, IPublishContent publishContent) {
        try {
            // 将正文中的外部资源文件分发到目标服务器
            List listFiles = oHTMLContent.getWCMFiles();
            int nSize = listFiles.size();
            // Returns before touching the content's folder when there are no files.
            if (nSize <= 0) {
                return;
            }
            boolean bPreview = _context.isPreview();
            PublishPathCompass compass = _context.getPathCompass();
            // Resets the folder to the content's original home before any local path is computed;
            // publishContent keeps this change after the method returns.
            publishContent.setFolder(publishContent.getOriginalHome());
            for (int i = 0; i < nSize; i++) {
                String sFileName = (String) listFiles.get(i);
                if (sFileName == null) {
                    continue;
                }
                // The source path is the directory FilesMan maps for the name, followed by the
                // name itself.
                String sSrcFilePathName = new StringBuilder(
                        String.valueOf(FilesMan.getFilesMan().mapFilePath(
                                sFileName, 0))).append(sFileName).toString();
                if (!CMyFile.fileExists(sSrcFilePathName)) {// 源文件可能不存在
                    continue;
                }
                // 在本地复制一份
                String sLocalPath = compass.getLocalPath(publishContent,
                        bPreview);
                PublishSyncGlobalTuner.insureLocalPathExists(sLocalPath);
                CMyFile.copyFile(sSrcFilePathName, new StringBuilder(
                        String.valueOf(sLocalPath)).append(sFileName)
                        .toString());
                // In preview only the local copy is made; otherwise the source file is also passed
                // to the file distribution ship for this content.
                if (!bPreview) {
                    _context.getFileDistributeShip().distributeFile(
                            sSrcFilePathName, publishContent, null, true);
                }
            }
        } catch (Exception ex) {// 该异常只记录日志，不向上抛出。
            s_logger.error(
                    new StringBuilder(String.valueOf(I18NMessage.get(
                            TagParserInfoViewData.class,
                            "TagParserInfoViewData.label3", "发布")))
                            .append(publishContent)
                            .append(I18NMessage
                                    .get(TagParserInfoViewData.class,
                                            "TagParserInfoViewData.label4",
                                            "的HTML正文图片失败！")).toString(), ex);
        }

    }

    /**
     * 获得资源文件（图片、附件等）对Web服务器的引用路径前缀。
     * @return 引用路径前缀字符串。
     * @throws WCMException
     */
    private String calImagePath(PublishTagContext _context)
            throws WCMException {
        String attrName = "InfoViewImagePath";// 将同一个发布上下文中的图片路径缓存起来，减少计算开销。
        PublishPageContext pageContext = _context.getPageContext();
        // The first prefix stored on a page context is returned by every later call on that page,
        // whatever the upper host.
        String sImagePath = pageContext.getExtraAttribute(attrName);
        if (sImagePath != null) {
            return sImagePath;
        }
        IPublishContent publishContent = (IPublishContent) _context.getUpperHost();
        // The prefix is the absolute HTTP path of the content's original home followed by its
        // subdirectory.
        String absoluteHttpPath = _context.getPathCompass().getAbsoluteHttpPath(publishContent.getOriginalHome());
        String subDirectory = PublishPathCompass.calSubDirectory(publishContent, false);
        sImagePath = new StringBuilder(String.valueOf(absoluteHttpPath)).append(subDirectory).toString();
        // Unless UrlIsABS is true, with false as the default, the prefix is made relative to the
        // page's HTTP path.
        if (!_context.getAttribute("UrlIsABS", false)) {// 转换为相对路径
            sImagePath = HtmlUtil.calRelativePath(sImagePath, _context.getPageHttpPath());
        }
        pageContext.setExtraAttribute(attrName, sImagePath);
        return sImagePath;
    }

    /**
     * Nothing to release, as no state is held between calls.
     */
    public void clear() {
    }

}
