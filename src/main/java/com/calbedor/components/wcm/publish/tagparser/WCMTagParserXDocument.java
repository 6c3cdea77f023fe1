/*
 * Looks up, for a publishing tag placed on a document, that document's row in a named extension
 * table, and describes the attributes the tag accepts. findHost first checks that the upper host
 * is a document and not a folder, and validates the DBTableName attribute. If the context's extra
 * attributes already hold a row for the same document and table, it returns that row. Otherwise it
 * queries the table with a filter built from the SELECT, WHERE, Order, From and MAXSIZE attributes
 * and caches the first row under the document's key. getBeanInfo builds the attribute metadata
 * once and keeps it in a static field that all instances share.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.XDocument;
import com.calbedor.components.wcm.content.persistent.XDocuments;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 处理TRS_XDOCUMENT，根据参数获取扩展表的文档数据
 */
public class WCMTagParserXDocument extends TagParserContentBase {
    /**
     * Used only to log a document that has no row in the requested table.
     */
    private static Logger logger = Logger.getLogger(WCMTagParserXDocument.class);

    /**
     * Returns the extension row for the document being published, or null when the table has none.
     * Throws WCMException when the host is a folder or not a Document, or when DBTableName is
     * missing, blank or contains a quote or an asterisk.
     */
    protected CMSObj findHost(PublishTagContext ctx) throws WCMException {
        IPublishElement host = ctx.getUpperHost();
        if (host.isFolder()) {
            throw new WCMException(I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label1", "TRS_XDOCUMENT置标不能应用到栏目[") + host.getInfo() + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label2", "]上！"));
        }
        if (!(host.getSubstance() instanceof Document)) {
            throw new WCMException(I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label3", "TRS_XDOCUMENT置标目前只能用到文档对象上，不能用到其它对象[") + host.getInfo() + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label2", "]上！"));
        }
        Document docHost = (Document) host.getSubstance();
        // The document key is the cache key in the context's extra attributes, so each document
        // has one entry and a lookup in another table for the same document replaces it.
        Object key = docHost.getKey();
        String tableName = ctx.getAttribute("DBTableName");
        XDocuments xdocuments = null;
        // The trimmed value is assigned back, so the checks, the query and the cache comparison
        // all see it; for example " news " becomes "news".
        if (tableName == null || (tableName = tableName.trim()).length() == 0) {
            throw new WCMException(I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label4", "没有指定TableName属性！"));
        }
        // Only single quotes and asterisks are rejected: "ext_news" passes, while "a'b" or "a*"
        // throws.
        if (tableName.indexOf('\'') >= 0 || tableName.indexOf('*') >= 0) //确认TableName的合法性
        {
            throw new WCMException(I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label5", "TableName属性[") + tableName + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label6", "]非法！"));
        }

        XDocument ret = null;
        // Extra attributes stay null until a first row has been cached on this context.
        if (ctx.getExtraAttributes() != null) {
            ret = (XDocument) ctx.getExtraAttributes().get(key);
        }
        // A cached row counts only if it came from the same table; a row from another table falls
        // through to a fresh query, and its cache entry is overwritten below.
        if (ret != null && tableName.equals(ret.getDbTableName())) {
            return ret;
        }

        String select = ctx.getAttribute("SELECT");
        String where = ctx.getAttribute("WHERE");
        String order = ctx.getAttribute("Order");
        String from = ctx.getAttribute("From");
        // WCMFilter takes its arguments as from, where, order, select, which is not the order in
        // which they are read above.
        WCMFilter filter = new WCMFilter(from, where, order, select);
        // Uses 200 when MAXSIZE is not given; this caps the rows fetched, although only the first
        // row is used.
        int maxSize = ctx.getAttribute("MAXSIZE", 200);
        filter.setMaxRowNumber(maxSize);
        xdocuments = new XDocuments();
        // Reads the table rows for this document's id under the filter.
        xdocuments.open(tableName, docHost.getId(), filter, null);
        // With no matching row, the same message goes both to the error log and to the context's
        // warnings. The method returns null instead of throwing, and nothing is cached, so the
        // next call queries again.
        if (xdocuments.isEmpty()) {
            logger.error(I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label7", "指定的文档[DocID=") + docHost.getId() + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label8", "]在表[") + tableName + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label9", "]对应的数据!"));
            ctx.addWarning(docHost.toString(), docHost.getId(), I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label7", "指定的文档[DocID=") + docHost.getId() + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label8", "]在表[") + tableName + I18NMessage.get(WCMTagParserXDocument.class, "WCMTagParserXDocument.label9", "]对应的数据!"));
            return null;
        }
        // Only the first row is kept; the table name and the id field name reported by the query
        // are set on it before it is cached.
        ret = (XDocument) xdocuments.getAt(0);
        ret.setTableName(tableName);
        ret.setIdName(xdocuments.getIdFieldName());
        // The cast assumes the context stores a HashMap. When none exists, a map of capacity 1 is
        // created, and it is set back so the context holds it.
        HashMap addAttributes = (HashMap) ctx.getExtraAttributes();
        if (addAttributes == null) addAttributes = new HashMap(1);
        addAttributes.put(key, ret);
        ctx.setExtraAttributes(addAttributes);
        return ret;
    }

    /**
     * Returns null because this tag reads no host-specific properties.
     */
    protected String[] parseHostSpecialProperty(int hostType, PublishTagContext ctx) throws WCMException {
        //do nothing!
        return null;
    }


    /**
     * Builds the attribute descriptions on the first call and stores them in the static field;
     * later calls return the same object. DBTableName is the only required attribute, and the
     * others fall back to the defaults given.
     */
    public TagBeanInfo getBeanInfo() {
        if (s_TagBeanInfo == null) {
            TagBeanInfo tinfo = null;
            TagBeanAttrInfo tai = null;

            tinfo = new TagBeanInfo();
            tinfo.setName("TRS_DOCUMENT");
            tinfo.setDesc("TRS_DOCUMENT");
            // The tag body is ignored.
            tinfo.setType(TagBeanInfo.BodyType.IGNORE);

            tai = new TagBeanAttrInfo();
            tai.setName("FIELD");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("DOCTITLE");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("NUM");
            tai.setType(TagBeanAttrInfo.Type.INTEGER);
            tai.setDefaultValue("0");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("DATEFORMAT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("yyyy-MM-dd HH:mm:ss");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOFORMAT");
            tai.setEnumValue(new String[]{"true", "false"});
            tai.setDefaultValue("false");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOFORMATTYPE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setEnumValue(new String[]{"HTML",
                    "HTMLValue",
                    "JAVASCRIPT",
                    "XML"});
            tai.setDefaultValue("HTML");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOCOLOR");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setEnumValue(new String[]{"true", "false"});
            tai.setDefaultValue("true");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("AUTOLINK");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setEnumValue(new String[]{"true", "false"});
            tai.setDefaultValue("false");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("TARGET");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("_self");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("EXTRA");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("LINKALT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setEnumValue(new String[]{"true", "false"});
            tai.setDefaultValue("false");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("LINKALTTEXT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("LINKTEXT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("TRUNCATEDFLAG");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setDefaultValue("...");
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("VALUE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("CLASSNAME");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);


            tai = new TagBeanAttrInfo();
            tai.setName("TRUEUSER");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);


            // Declared required, matching findHost, which throws when this attribute is missing or
            // blank.
            tai = new TagBeanAttrInfo();
            tai.setName("DBTableName");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tai.setRequired(true);
            tinfo.addAttrInfo(tai);

            // WHERE, FROM, ORDER and SELECT pass unchanged into the WCMFilter that findHost
            // builds.
            tai = new TagBeanAttrInfo();
            tai.setName("WHERE");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("FROM");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("ORDER");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);

            tai = new TagBeanAttrInfo();
            tai.setName("SELECT");
            tai.setType(TagBeanAttrInfo.Type.STRING);
            tinfo.addAttrInfo(tai);


            // The field is set only after every attribute has been added.
            s_TagBeanInfo = tinfo;
        }
        return s_TagBeanInfo;
    }

    /**
     * This tag registers no host-specific properties.
     */
    protected void registerHostSpecialProperties() {
        ;//do nothing
    }

    /**
     * Shared by all instances; it stays null until getBeanInfo first runs.
     */
    private static TagBeanInfo s_TagBeanInfo = null;
}
