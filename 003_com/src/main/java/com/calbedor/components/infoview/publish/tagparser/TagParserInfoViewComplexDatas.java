/*
 * Renders a list of complex-field records that belong to one document, with one iteration per
 * record. parse resolves the document, loads its field rows and groups them by field order into
 * maps keyed by upper-cased field name. It then hands the tag to TagParseHelper.parse4List, with
 * this parser as the record source. getNextRecordContext walks the collected maps, reusing one tag
 * context and one extra-attribute map whose "COMPLEXFIELDDATA" entry TagParserInfoViewComplexData
 * reads in child tags. parse must run before getNextRecordContext, because parse creates that
 * reusable context.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.infoview.helper.ComplexFieldData;
import com.calbedor.components.infoview.helper.ComplexFieldDatas;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 自定义表单列表解析
 */
public class TagParserInfoViewComplexDatas extends BaseTagParser4List {
    /**
     * Shared descriptor, built once on first use in the same way as the single-field parser's.
     */
    protected static TagBeanInfo m_sTagBeanInfo = null;

    // 记录中包含的数据
    private List m_oComplexFieldDatas;

    // 一些中间变量
    private Document m_oCurrDocument = null;
    /**
     * One map is reused for every record, and each call replaces its "COMPLEXFIELDDATA" entry, so
     * a context returned earlier sees the newest record.
     */
    private Map hmComplexFieldData = new HashMap();

    // 列表解析时当前记录的序号及位置
    protected int m_nCurrNumber = 1;
    /**
     * Index of the next record to return. It starts at 0 and is moved by setStartPos, while
     * sequence numbers count from 1 separately.
     */
    private int m_nCurrPos = 0;
    /**
     * Created in parse and handed out again for every record rather than copied.
     */
    private PublishTagContext m_nextRecordContext = null;

    // 构造标签模板
    public TagBeanInfo getBeanInfo() {
        // Declares ID (default "0"), integer STARTPOS (default "0"), and ORDER and WHERE with no
        // defaults; the body is ignored.
        if (m_sTagBeanInfo == null) {
            TagBeanAttrInfo aAttr = null;
            TagBeanInfo sTagBeanInfo = new TagBeanInfo();

            sTagBeanInfo.setName("TRS_INFOVIEWCOMPLEXDATAS");
            sTagBeanInfo.setDesc("TRS_INFOVIEWCOMPLEXDATAS");
            sTagBeanInfo.setType(TagBeanInfo.BodyType.IGNORE);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("ID");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            aAttr.setDefaultValue("0");
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("STARTPOS");
            aAttr.setType(TagBeanAttrInfo.Type.INTEGER);
            aAttr.setDefaultValue("0");
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("ORDER");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            sTagBeanInfo.addAttrInfo(aAttr);

            aAttr = new TagBeanAttrInfo();
            aAttr.setName("WHERE");
            aAttr.setType(TagBeanAttrInfo.Type.STRING);
            sTagBeanInfo.addAttrInfo(aAttr);

            m_sTagBeanInfo = sTagBeanInfo;
        }

        return m_sTagBeanInfo;
    }

    public void setStartPos(int nStartPos) {
        m_nCurrPos = nStartPos;
    }

    public int getRecordSize() {
        // Zero until parse has collected the records.
        return (m_oComplexFieldDatas == null ? 0 : m_oComplexFieldDatas.size());
    }

    public PublishTagContext getNextRecordContext() throws WCMException {
        // Returns null once every record has been handed out, which ends the list.
        if (m_nCurrPos >= getRecordSize())
            return null;

        try {
            // 取得当前记录
            Map currRecord = (Map) m_oComplexFieldDatas.get(m_nCurrPos++);

            // 构造下一条记录的上下文
            PublishContentDocumentImpl recordContent = new PublishContentDocumentImpl(m_oCurrDocument);
            // Sequence numbers start at 1 and count only the records returned. After
            // setStartPos(2), the first record returned is the one at index 2, but it gets number
            // 1.
            m_nextRecordContext.setSequenceNumber(m_nCurrNumber++);
            // Each record gets a fresh content wrapper around the same document, so child tags see
            // that document as their host.
            m_nextRecordContext.setUpperHost(recordContent);

            hmComplexFieldData.put("COMPLEXFIELDDATA", currRecord);
            m_nextRecordContext.setExtraAttributes(hmComplexFieldData);
                return m_nextRecordContext;
        } catch (Exception ex) {
            // The reported position has already been advanced past the failing record.
            throw new WCMException(220, "Failed to get the tag context of next record at " + m_nCurrPos, ex);
        }
    }

    public String[] parse(PublishTagContext tagContext) throws WCMException {
        // 查看当前置标是否含子标签
        if (!tagContext.getTagItem().hasChildren())
            return null;

        // isValidate resolves the document first, so findDataMaps below does not return null.
        if (!isValidate(tagContext)) {
            return null;
        }

        Map mapData = findDataMaps(tagContext);
        // Records are copied in the map's key order, ascending or descending by field order; null
        // maps are skipped.
        m_oComplexFieldDatas = new ArrayList(mapData.size());
        for (Iterator i = mapData.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Map value = (Map) entry.getValue();

            if (value == null) {
                continue;
            }
            m_oComplexFieldDatas.add(value);
        }

        // 构造TagContext，以比较common的解析算法
        m_nextRecordContext = new PublishTagContext(tagContext, tagContext.getTagItem(), this);
        // parse4List drives the iteration, with this parser as the record source.
        return TagParseHelper.parse4List(tagContext.getTagItem(), tagContext, this);
    }

    /**
     * 取得当前文档的所有自定义表单数据
     *
     * @return 得到的所有数据Map格式为Map[表单域顺序] = Map[表单域名(大写)] = 域内容
     * @throws WCMException
     */
    protected Map findDataMaps(PublishTagContext tagContext) throws WCMException {
        makeCurrDocument(tagContext);
        if (m_oCurrDocument == null)
            return null;

        WCMFilter wcmFiler = new WCMFilter("", "", "");
        int dId = m_oCurrDocument.getId();
        String where = "DOCUMENTID=?";
        // The document id is bound as a query parameter rather than written into the condition
        // text.
        wcmFiler.addSearchValues(dId);

        String where2 = tagContext.getAttribute("where");
        if (!CMyString.isEmpty(where2)) {
            // WHERE must be "NAME=VALUE" with exactly one "=". "CITY=Paris" keeps only the field
            // orders whose CITY field equals Paris, while "a=b=c" is ignored. The document id is
            // bound a second time for the sub-query.
            String[] temp = where2.split("=");
            if (temp.length == 2) {
                where += " AND FIELDORDER in(SELECT FIELDORDER FROM XWCMCOMPLEXFIELDDATA WHERE DOCUMENTID=? AND FIELDNAME=? AND FIELDVALUE=?)";
                wcmFiler.addSearchValues(dId);
                wcmFiler.addSearchValues(temp[0]);
                wcmFiler.addSearchValues(temp[1]);

            }
        }
        wcmFiler.setWhere(where);
        ComplexFieldDatas wcmObjs = ComplexFieldDatas.openWCMObjs(null, wcmFiler);

        // 处理排序
        String order = tagContext.getAttribute("order");
        // Grouping uses the field order as the key, and by default a TreeMap sorts those orders
        // ascending.
        Map result = new TreeMap();
        if (!CMyString.isEmpty(order)) {
            wcmFiler.setOrder(order);
            String[] orderParts = order.split(" ");
            // Only the second word of ORDER decides direction: "FIELDORDER desc" yields orders 3,
            // 2, 1, and any other or missing second word keeps them ascending.
            if (orderParts.length > 1 && "desc".equalsIgnoreCase(orderParts[1].trim())) {
                result = new TreeMap(new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer t1 = (Integer) o1;
                        Integer t2 = (Integer) o2;

                        return (t2.intValue() - t1.intValue());
                    }
                });
            }
        }

        // 处理结果
        for (int i = 0; i < wcmObjs.size(); i++) {
            ComplexFieldData cfd = (ComplexFieldData) wcmObjs.getAt(i);
            int fieldOrder = cfd.getFieldOrder();
            String fieldName = cfd.getFieldName();
            // Values pass through CMyString.showNull before they are stored.
            String fieldValue = CMyString.showNull(cfd.getFieldValue());

            // Rows that share a field order fall into one map. The rows (1,"name","Ann"),
            // (1,"age","30") and (2,"name","Bob") give {1: {NAME=Ann, AGE=30}, 2: {NAME=Bob}}, and
            // a repeated name within the same order overwrites the earlier value.
            if (result.containsKey(new Integer(fieldOrder))) {
                Map dateMap = (Map) result.get(new Integer(fieldOrder));
                dateMap.put(fieldName.toUpperCase(), fieldValue);
            } else {
                Map dateMap = new HashMap();
                dateMap.put(fieldName.toUpperCase(), fieldValue);
                result.put(new Integer(fieldOrder), dateMap);
            }
        }

        return result;
    }

    /**
     * 检测当前上下文是否可有效地由本Parser来处理
     *
     * @param tagContext 指定需要被检测的TagContext对象
     * @return 如果可有效地由本处理则返回true，否则返回false
     */
    protected boolean isValidate(PublishTagContext tagContext)
            throws WCMException {
        // Validity means only that a document could be resolved.
        makeCurrDocument(tagContext);
        if (m_oCurrDocument == null) {
            return false;
        }
        return true;
    }

    // 取得当前文档：指定了ID时按ID查找，否则从上下文向上查找
    private void makeCurrDocument(PublishTagContext tagContext)
            throws WCMException {
        // The document is resolved once per parser instance, and later calls, including
        // findDataMaps after isValidate, reuse it.
        if (m_oCurrDocument != null)
            return;
        String strId = tagContext.getAttribute("ID");
        // An empty ID or "OWNER" uses the document that hosts the tag. Anything else must be an
        // integer id, and a non-numeric value makes Integer.parseInt throw.
        if (CMyString.isEmpty(strId) || "OWNER".equalsIgnoreCase(strId)) {
            m_oCurrDocument = WCMTagParserHelper.findDocumentHost(tagContext);
        } else {
            m_oCurrDocument = Document.findById(Integer.parseInt(strId));
        }
        if (m_oCurrDocument == null) {
            StringBuffer buffer = new StringBuffer(256);

            buffer.append(tagContext.getTagItem().getDescWithPos()).append(
                    "置标使用的场景不对,可能直接用在了概览页面中或者其它非");
            buffer.append("TRS_DOCUMENTS").append("概览置标中！");

            // A missing document only adds a warning, and callers then find m_oCurrDocument still
            // null and produce no output.
            tagContext.addWarning(buffer.toString());
            return;
        }
    }

    protected CMSBaseObjs findObjects(PublishTagContext tagContext)
            throws WCMException {
        // Records come from findDataMaps, so this list hook returns nothing.
        return null;
    }

}
