/*
 * Renders a list tag's child template once for each image taken from a document or from an HTML
 * field of view data. parse rejects comma-separated IDs, asks findObjects for the image
 * collection, keeps its non-null entries in m_ContentImages, and then passes itself to
 * TagParseHelper.parse4List. The list callbacks setStartPos, getRecordSize and
 * getNextRecordContext work on the cursor, image list and content that parse and findObjects set
 * up. getNextRecordContext returns the same context and attribute map on every call and only
 * overwrites their values, so each returned context holds only until the next call.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.DefaultObj;
import com.calbedor.cms.content.DefaultObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.publish.PublishContentViewDataImpl;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 在正文中引用文档的图片。
 * 
 * 语法：
 * 
 * <pre>
 *    &lt;TRS_CONTIMGS ID='' NUM=''&gt;
 *      &lt;IF CONDITION='parser_current=0'&gt;
 *          &lt;Img SRC='&lt;TRS_VAR name='parser_value'/&gt;' &gt;
 *      &lt;IF&gt;
 * &lt;TRS_CONTIMGS&gt;
 * 或
 *    &lt;TRS_CONTIMGS ID='0' NUM=''&gt;
 *      &lt;IF CONDITION='parser_current=0'&gt;
 *          &lt;Img SRC='&lt;TRS_VAR name='parser_value'/&gt;' &gt;
 *      &lt;IF&gt;
 * &lt;TRS_CONTIMGS&gt;
 * </pre>
 * 
 * @see WCMDocumentImagesGenerator
 */
public class XWCMContImgsTagParser extends BaseTagParser4List {
    private static Logger logger = Logger
            .getLogger(XWCMContImgsTagParser.class);
    /**
     * 用于返回的接口信息
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;
    /**
     * Built by parse; it stays null until parse gets past its checks, and until then getRecordSize
     * reports 0.
     */
    private List m_ContentImages;
    /**
     * Set only on the document path of findObjects; the view-data path leaves it unchanged.
     */
    private Document m_oDocument;
    /**
     * 当前处理位置
     */
    private int m_nCurrPos = 0;
    /**
     * Used as the upper host of every record context; findObjects sets it on both paths, so it
     * must run before records are read.
     */
    private IPublishContent m_oCurrContent;
    /**
     * A single instance created in parse and reused for every record.
     */
    private PublishTagContext m_nextRecordContext = null;

    @Override
    public TagBeanInfo getBeanInfo() {
        // Built on the first call and stored in a static field, so every parser instance shares
        // the same description afterwards.
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo tbai = null;

            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_CONTIMGS");
            tbi.setDesc("TRS_CONTIMGS");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);

            // ID 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("ID");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            // OWNER, like an empty ID, makes findObjects use the enclosing document instead of
            // looking one up by number.
            tbai.setDefaultValue("OWNER");

            tbi.addAttrInfo(tbai);

            // 指定图片来源文档内容字段
            tbai = new TagBeanAttrInfo();
            tbai.setName("FIELD");
            tbai.setType(TagBeanAttrInfo.Type.STRING);

            tbi.addAttrInfo(tbai);

            // STARTPOS 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("STARTPOS");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbai.setDefaultValue("0");

            tbi.addAttrInfo(tbai);

            // NUM 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("NUM");
            // No default is declared here; findObjects uses 20 when NUM is absent.
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);

            tbi.addAttrInfo(tbai);

            // MINWIDTH 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("MINWIDTH");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);

            tbi.addAttrInfo(tbai);

            // MINHEIGHT 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("MINHEIGHT");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);

            tbi.addAttrInfo(tbai);

            // ONLYFROM 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("ONLYFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] { "content", "appendix" });
            tbai.setDefaultValue("content");

            tbi.addAttrInfo(tbai);

            // FIRSTFROM 属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("FIRSTFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[] { "content", "appendix" });
            tbai.setDefaultValue("");

            tbi.addAttrInfo(tbai);

            m_sTagBeanInfo = tbi;
        }

        return m_sTagBeanInfo;
    }

    @Override
    public void setStartPos(int _nPos) {
        // Bounds are not checked here; a position at or past getRecordSize makes the next
        // getNextRecordContext call return null at once.
        m_nCurrPos = _nPos;
    }

    @Override
    public int getRecordSize() {
        return (m_ContentImages == null) ? 0 : m_ContentImages.size();
    }

    /**
     * One map shared by all records: each call replaces its IMAGE entry, so an earlier record's
     * map shows the latest image.
     */
    private Map hmImages = new HashMap();

    @Override
    public PublishTagContext getNextRecordContext() throws WCMException {
        // Returning null marks the end of the list once the cursor reaches the number of kept
        // images.
        if (m_nCurrPos >= this.getRecordSize()) {
            return null;
        }

        try {
            // Post-increment: with the cursor at 0 this reads image 0 and leaves the cursor at 1.
            DefaultObj oImage = (DefaultObj) m_ContentImages.get(m_nCurrPos++);

            IPublishElement publishElement = this.m_oCurrContent; // 作为顶层对象
            // The sequence number comes from the inherited counter and is post-incremented,
            // separate from the image cursor.
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(publishElement);

            hmImages.put("IMAGE", oImage);
            m_nextRecordContext.setExtraAttributes(hmImages);

            return m_nextRecordContext;
        } catch (Exception ex) {
            throw new WCMException(220,
                    "Failed to get the tag context of next record at "
                            + m_nCurrPos, ex);
        }
    }

    /**
     * 解析标签 <code>XWCMContImgsTagParser</code> 的内容
     */
    @Override
    public String[] parse(PublishTagContext _context) throws WCMException {

        // Returns before any state is touched, so a tag with no body keeps the image list from an
        // earlier parse.
        if (!_context.getTagItem().hasChildren()) { // 没有子节点，无须处理
            return null;
        }

        if (!this.isValidate(_context)) {
            return null;
        }

        CMSBaseObjs oDefaultObjects = this.findObjects(_context);
        // Null entries are dropped, so the record count can be smaller than the size of the found
        // collection: three objects with one null give two records.
        m_ContentImages = new ArrayList(oDefaultObjects.size());

        int nSize = oDefaultObjects.size();
        for (int i = 0; i < nSize; i++) {
            DefaultObj element = (DefaultObj) oDefaultObjects.getAt(i);
            if (element != null) {
                m_ContentImages.add(element);
            }
        }

        // Created after the image list is filled and before parse4List runs, because
        // getNextRecordContext dereferences it without a null check.
        m_nextRecordContext = new PublishTagContext(_context,
                _context.getTagItem(), this);

        String[] results = TagParseHelper.parse4List(_context.getTagItem(),
                _context, this);

        return results;
    }

    /**
     * 根据标签属性查找要输出的图片：视图数据取指定字段中的图片，否则取所属文档的图片。
     * 
     * @param _context
     * @return 图片对象集合
     * @throws WCMException
     */
    @Override
    protected CMSBaseObjs findObjects(PublishTagContext _context)
            throws WCMException {
        // The limit is passed to the image generator on both paths.
        int nNum = _context.getAttribute("NUM", 20);
        // For view data the ID attribute is ignored; images come from the HTML held in the named
        // field of the host's substance.
        if (_context.getUpperHost() instanceof PublishContentViewDataImpl) {
            m_oCurrContent = (IPublishContent) _context.getUpperHost();
            String sFieldName = _context.getAttribute("Field");
            CMSObj obj = _context.getUpperHost().getSubstance();
            // A missing field value becomes an empty string rather than null before it reaches the
            // generator.
            String sFieldValue = obj.getPropertyAsString(sFieldName, "");
            DefaultObjs images = WCMDocumentImagesGenerator
                    .getImagesFromHtmlContent(_context, sFieldValue, nNum);
            return images;
        } else {
            String sId = _context.getAttribute("ID");
            // The comparison ignores case, so owner and OWNER both select the enclosing document.
            if (CMyString.isEmpty(sId) || "OWNER".equalsIgnoreCase(sId)) {
                IPublishElement publishElement = _context.getUpperHost();
                // On the owner path the host must be a document element; anything else is rejected
                // with code 200006.
                if (!(publishElement instanceof PublishContentDocumentImpl)) {
                    throw new WCMException(200006,
                            "当前UpperHost不是Document！");
                }
                m_oCurrContent = (IPublishContent) publishElement;

                m_oDocument = (Document) m_oCurrContent.getSubstance();
            } else {
                // A non-numeric ID makes Integer.parseInt throw NumberFormatException, which is
                // not wrapped in WCMException; comma lists never get here because isValidate
                // rejects them first.
                m_oDocument = Document.findById(Integer.parseInt(sId));
                if (m_oDocument == null) {
                    throw new WCMException(200006,
                            "没有找到所属的文档！");
                }
                // The looked-up document is wrapped as a publish element so records name it, not
                // the enclosing host, as their upper host.
                m_oCurrContent = (IPublishContent) PublishElementFactory
                        .makeElementFrom(m_oDocument);
            }

            /* 获取Document 的图片内容 */
            DefaultObjs images = WCMDocumentImagesGenerator
                    .getDocumentImages(_context, m_oDocument, nNum);
            return images;
        }
    }

    /**
     * 验证此标签是否可用。
     * 
     * @param _context
     * @return ID 属性指定了多个文档时返回 false
     * @throws WCMException
     */
    @Override
    protected boolean isValidate(PublishTagContext _context)
            throws WCMException {
        // An ID such as 3,5 makes this return false, and parse then returns null without
        // collecting images.
        String sId = _context.getAttribute("ID");
        if (!CMyString.isEmpty(sId)) {
            /* 指定多个文档时，这个标签将无效 */
            if (sId.indexOf(",") > -1) {
                return false;
            }
        }
        return true;
    }

}
