/*
 * Drives the TRS_CONTIMGS loop over a document's images. parse finds the document, either the host
 * or the one named by ID, and keeps its non-null images in m_ContentImages. It then prepares one
 * reusable record context and hands itself to TagParseHelper.parse4List. The list hooks
 * (setStartPos, getRecordSize, getNextRecordContext) read that per-instance state through a
 * cursor. Each record puts the current image under "IMAGE", the key
 * XWCMContImgTagParser.findObject reads, so a nested TRS_CONTIMG renders that image. parse must
 * run before the record hooks, because they depend on the list and context it creates.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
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
 * 解析文档图片列表标签
 * <p>
 */
public class XWCMContImgsTagParser extends BaseTagParser4List {

    private static Logger logger = Logger.getLogger(XWCMContImgsTagParser.class);

    /**
     * Built on the first getBeanInfo call and shared by every instance afterwards.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;

    /**
     * Holds only non-null images; it is null until parse runs, and getRecordSize then reports 0.
     */
    private List m_ContentImages;

    private Document m_oDocument;

    /**
     * A 0-based cursor into m_ContentImages, moved forward by each getNextRecordContext call.
     */
    private int m_nCurrPos = 0;

    /**
     * The content that becomes the upper host of every record, set in findObjects.
     */
    private IPublishContent m_oCurrContent;

    /**
     * Created once per parse call; every record call returns this same object with updated fields.
     */
    private PublishTagContext m_nextRecordContext = null;

    public XWCMContImgsTagParser() {
        super();
    }

    @Override
    public TagBeanInfo getBeanInfo() {
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo tbai = null;
            TagBeanInfo tbi = new TagBeanInfo();
            tbi.setName("TRS_CONTIMGS");
            tbi.setDesc("TRS_CONTIMGS");
            tbi.setType(TagBeanInfo.BodyType.IGNORE);

            tbai = new TagBeanAttrInfo();
            tbai.setName("ID");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setDefaultValue("OWNER");
            tbi.addAttrInfo(tbai);
            // 循环列表起始位置的属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("STARTPOS");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbai.setDefaultValue("0");
            tbi.addAttrInfo(tbai);
            // 列表显示行数的属性
            tbai = new TagBeanAttrInfo();
            tbai.setName("NUM");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("MINWIDTH");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("MINHEIGHT");
            tbai.setType(TagBeanAttrInfo.Type.INTEGER);
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("ONLYFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"content", "appendix"});
            tbai.setDefaultValue("content");
            tbi.addAttrInfo(tbai);

            tbai = new TagBeanAttrInfo();
            tbai.setName("FIRSTFROM");
            tbai.setType(TagBeanAttrInfo.Type.STRING);
            tbai.setEnumValue(new String[]{"content", "appendix"});
            tbai.setDefaultValue("");
            tbi.addAttrInfo(tbai);
            m_sTagBeanInfo = tbi;
        }
        return m_sTagBeanInfo;
    }

    @Override
    public void setStartPos(int _nPos) {
        m_nCurrPos = _nPos;
    }

    @Override
    public int getRecordSize() {
        return m_ContentImages == null ? 0 : m_ContentImages.size();
    }

    /**
     * One map is reused for every record, so its "IMAGE" entry always holds the most recently
     * returned image.
     */
    private Map hmImages = new HashMap();

    @Override
    public PublishTagContext getNextRecordContext() throws WCMException {

        // Returning null signals that the list is exhausted. For example, with 3 images the fourth
        // call returns null.
        if (m_nCurrPos >= getRecordSize())
            return null;
        try {
            // The post-increment reads the current image and advances the cursor in one step.
            DefaultObj oImage = (DefaultObj) m_ContentImages.get(m_nCurrPos++);
            IPublishElement _oProcContent = m_oCurrContent;
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            m_nextRecordContext.setUpperHost(_oProcContent);
            hmImages.put("IMAGE", oImage);
            m_nextRecordContext.setExtraAttributes(hmImages);
            return m_nextRecordContext;
        } catch (Exception ex) {
            // The reported position is the cursor after the increment.
            throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, ex);
        }
    }

    @Override
    public String[] parse(PublishTagContext _context) throws WCMException {
        // A tag with no body has nothing to repeat, so it yields null without searching for
        // images.
        if (!_context.getTagItem().hasChildren())
            return null;
        if (!isValidate(_context))
            return null;
        CMSBaseObjs oDefaultObjects = this.findObjects(_context);
        // Null entries are dropped, so the record count can be lower than the number of objects
        // found.
        m_ContentImages = new ArrayList(oDefaultObjects.size());
        int nSize = oDefaultObjects.size();
        for (int i = 0; i < nSize; i++) {
            DefaultObj element = (DefaultObj) oDefaultObjects.getAt(i);
            if (element != null) {
                m_ContentImages.add(element);
            }
        }
        // The record context is created from the outer context after the list is filled and before
        // iteration starts.
        m_nextRecordContext = new PublishTagContext(_context, _context
                .getTagItem(), this);
        String[] results = TagParseHelper.parse4List(_context.getTagItem(),
                _context, this);
        return results;
    }

    @Override
    protected CMSBaseObjs findObjects(PublishTagContext _context)
            throws WCMException {
        // 获得数据 Begin
        String sId = _context.getAttribute("ID");
        // 读取参数
        int nNum = _context.getAttribute("NUM", 20);
        // An empty ID or "OWNER" means the host itself, which must be a published document
        // element.
        if (CMyString.isEmpty(sId) || "OWNER".equalsIgnoreCase(sId)) {
            IPublishElement _oUpperHostObj = _context.getUpperHost();
            if (!(_oUpperHostObj instanceof PublishContentDocumentImpl)) {
                throw new WCMException(200006, "当前UpperHost不是Document！");
            }
            m_oCurrContent = (IPublishContent) _oUpperHostObj;
            m_oDocument = (Document) m_oCurrContent.getSubstance();
        } else {// 通过ID取 Document对象
            // Any other ID is parsed as a single integer document id, and a missing document
            // raises an error.
            m_oDocument = Document.findById(Integer.parseInt(sId));
            if (m_oDocument == null) {
                throw new WCMException(200006, "没有找到所属的文档！");
            }
            // A publish element is built for the found document so that records have an upper
            // host.
            IPublishElement _oUpperHostObj = PublishElementFactory.makeElementFrom(m_oDocument);
            m_oCurrContent = (IPublishContent) _oUpperHostObj;

        }
        // 获取数据库中的图片对象
        DefaultObjs oImages = WCMDocumentImagesGenerator.getDocumentImages(_context, (Document) m_oDocument, nNum);
        return oImages;
    }

    @Override
    protected boolean isValidate(PublishTagContext _context) throws WCMException {
        String sId = _context.getAttribute("ID");
        // An ID containing a comma makes the tag invalid, and parse then returns null.
        if (!CMyString.isEmpty(sId)) {
            // 不支持逗号分隔的多个ID
            if (sId.indexOf(",") > -1)
                return false;
        }
        return true;
    }

}
