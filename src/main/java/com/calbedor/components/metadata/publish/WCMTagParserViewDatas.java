/*
 * Finds the rows for a metadata view list tag during publishing or preview and hands them to the
 * list-parsing base class. parse first settles the channel or site from the ChannelId attribute or
 * the tag's folder host. The base class then calls isValidate and findObjects, and both resolve
 * the view once, caching it in a field and in the context's extra attributes. findObjects loads
 * explicit MetaDataIds, or lists channel documents whose ids exist in the view table, or queries
 * the view table directly with status and channel limits. Select-field lists are built once per
 * tag item and cached on it. analyzeQuotes, which needs setTagItem first, reports the channels a
 * tag depends on.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.BaseTagParser4List;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewDatas;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.SQLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 视图标签解析器
 */
public class WCMTagParserViewDatas extends BaseTagParser4List {

    private static final Logger LOG = Logger.getLogger(WCMTagParserViewDatas.class);

    //文档表的默认选择字段
    private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);
    //元数据表的默认选择字段
    private static ArrayList FIELDS_DEFAULT_LIST_OF_METADATA;

    static {
        // Document columns that are always selected. makeSelectFields joins them in this order as
        // the head of the select list and skips tag-requested fields that repeat one of them
        // exactly.
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCKIND");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCVERSION");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCRELTIME");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCPUBTIME");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");

        // Columns that are always selected when reading the view table directly. This list is also
        // used for any table name other than WCMDOCUMENT.
        FIELDS_DEFAULT_LIST_OF_METADATA = new ArrayList(4);
        FIELDS_DEFAULT_LIST_OF_METADATA.add("MetaDataId");
        FIELDS_DEFAULT_LIST_OF_METADATA.add("ChannelId");
        FIELDS_DEFAULT_LIST_OF_METADATA.add("CRTIME");
    }

    /**
     * Obtained from the factory in the constructor. makeCurrView uses it to find the view attached
     * to a Channel when no ViewId or view host is given.
     */
    private IMetaViewEmployerMgr m_oViewEmployerMgr = null;
    /**
     * Resolved on the first call to makeCurrView and never recomputed for the life of this parser
     * instance, so later contexts reuse the same view.
     */
    private MetaView m_oCurrView = null;
    /**
     * May be a site or a Channel. A failed lookup in makeCurrChannel leaves the earlier value in
     * place, because the field is not cleared first.
     */
    private BaseChannel m_oChannel = null;
    /**
     * Set only through setTagItem. analyzeQuotes dereferences it, so that call must come first.
     */
    private TagItem m_oTagItem = null;
    private Logger m_oLogger = Logger.getLogger(WCMTagParserViewDatas.class);

    public WCMTagParserViewDatas() {
        // The cast assumes the factory id maps to an implementation of the view employer
        // interface.
        this.m_oViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");
    }

    @Override
    public String[] parse(PublishTagContext oContext) throws WCMException {
        // The channel must be known before super.parse, because the base class then calls
        // isValidate and findObjects, and those read m_oChannel to choose the view and the query
        // path.
        makeCurrChannel(oContext);
        if (this.m_oChannel != null) {
            // When no channel was found, the inherited current folder is left as it was.
            this.m_oCurrFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
        }
        return super.parse(oContext);

    }

    public void makeCurrChannel(PublishTagContext oContext) {
        try {
            // A ChannelId of 0, or a missing attribute, falls back to the host folder of the tag
            // item.
            int nChannelId = oContext.getAttribute("ChannelId", 0);
            if (nChannelId != 0) {
                this.m_oChannel = Channel.findById(nChannelId);
            } else {
                this.m_oChannel = WCMTagParserHelper.findFolderHost(oContext.getTagItem(),
                        oContext, false);
            }
        } catch (Exception e) {
            // Lookup errors are only logged at debug level. Parsing then goes on with whatever
            // channel value was already held, possibly null.
            this.m_oLogger.debug(e);
        }
    }

    @Override
    protected CMSBaseObjs findObjects(PublishTagContext oContext) throws WCMException {
        makeCurrView(oContext);

        // Non-blank MetaDataIds take priority over every other attribute. Where, Order, NUM and
        // the channel limits are then ignored.
        String strMetaDataIds = oContext.getAttribute("MetaDataIds");
        if (strMetaDataIds != null && (strMetaDataIds = strMetaDataIds.trim()).length() > 0) {
            return MetaViewDatas.findByIds(this.m_oCurrView, strMetaDataIds);
        }

        // Where is pasted as raw SQL text. On the document path it ends up inside the subquery on
        // the view table. On the direct path it is appended after the subquery. Either way its
        // columns refer to the view table.
        String strWhere = oContext.getAttribute("Where"); // 对应元数据表中的字段条件
        String strOrder = oContext.getAttribute("Order");
        // Document path. It runs when a channel is known and DirectFromMetaTable is not set, and
        // it lists channel documents through the document manager instead of reading the view
        // table.
        if (this.m_oChannel != null && !oContext.getAttribute("DirectFromMetaTable", false)) {
            WCMFilter oFilter = new WCMFilter(null, null, strOrder);
            String sql = null;
            if (!CMyString.isEmpty(strWhere)) {
                // 判断该文档是否存在于元数据表中
                sql =
                        "exists(select " + this.m_oCurrView.getTrueTableName() + ".MetaDataId from " + this.m_oCurrView.getTrueTableName() + " where (" + strWhere + ") and WCMChnlDoc.DocId=" + this.m_oCurrView.getTrueTableName() + ".MetaDataId)";

            } else {
                sql =
                        "exists(select " + this.m_oCurrView.getTrueTableName() + ".MetaDataId from " + this.m_oCurrView.getTrueTableName() + " where " + " WCMChnlDoc.DocId=" + this.m_oCurrView.getTrueTableName() + ".MetaDataId)";
            }
            oFilter.setWhere(sql);
            // Base filter on WCMChnlDoc. It selects the document column list and has one
            // placeholder, DocKind, which is bound to the view id below. The merged filter adds
            // the exists clause and the Order attribute.
            WCMFilter oNewFilter = new WCMFilter("WCMChnlDoc", "WCMChnlDoc.DocKind=?", "", getSelectFields("WCMDOCUMENT", "TRS_DOCUMENT", oContext));
            oNewFilter.mergeWith(oFilter);
            oNewFilter.addSearchValues(this.m_oCurrView.getId());

            // The folder is needed only in preview, to work out the statuses of the root folder.
            IPublishFolder oCurrFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
            if (oContext.isPreview()) {
                return getPreviewContents(oCurrFolder, oNewFilter);
            } else {
                return getPublishedContents(oNewFilter);
            }
        }

        // Direct path. The view table is the main table, and every channel and status condition
        // sits inside one exists subquery on WCMChnlDoc.
        WCMFilter oFilter = new WCMFilter(null, null, null);
        StringBuffer sbWhere = new StringBuffer(300);
        // 只取在栏目文档关系表中存在的元数据记录
        sbWhere.append("exists(select WCMChnlDoc.DocId from WCMChnlDoc where WCMChnlDoc.ChnlId>=" + 1
                + " and WCMChnlDoc.Modal>=1 and WCMChnlDoc.DocId=" + this.m_oCurrView.getTrueTableName() + ".MetaDataId");
        sbWhere.append(" and WCMChnlDoc.docKind =? ");
        oFilter.addSearchValues(this.m_oCurrView.getId());
        // 加上状态判断
        int[] nStatuses = Status.getStatusCanDoPubInOutline();
        IPublishFolder oCurrFolder = null;
        if (oContext.isPreview() && this.m_oChannel != null) {
            oCurrFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
            nStatuses = getPreviewStatus(oCurrFolder);
        }
        sbWhere.append(" and WCMChnlDoc.DOCSTATUS in(");
        for (int i = 0; i < nStatuses.length; i++) {
            sbWhere.append("?,");
            oFilter.addSearchValues(nStatuses[i]);
        }
        // Drops the trailing comma. For statuses a and b this gives "in(?,?)". An empty array
        // leaves "in(" with nothing removed.
        if (nStatuses.length > 0)
            sbWhere.setLength(sbWhere.length() - 1);
        sbWhere.append(')');

        // 限制在指定的栏目或者站点内
        if (this.m_oChannel != null && !oContext.getAttribute("IgnoreChannel", false)) {
            if (this.m_oChannel.isSite()) {
                // For a site, the channel's own id is bound to the SiteId placeholder.
                sbWhere.append(" and WCMChnlDoc.ChnlId in(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=?)");
                oFilter.addSearchValues(this.m_oChannel.getId());
            } else {
                Channel oM4Channel = (Channel) this.m_oChannel; // 非站点时按栏目处理
                // Channels marked isOnlySearch are not tied to their own ChnlId. Only the
                // channel's stored query limits them.
                if (!oM4Channel.isOnlySearch()) {
                    sbWhere.append(" and WCMChnlDoc.ChnlId=?");
                    oFilter.addSearchValues(this.m_oChannel.getId());
                }
                // 加上栏目自身的检索条件
                String strQuery = oM4Channel.getQuery();
                // The channel's query text is inserted unchanged inside the subquery, so it can
                // refer to WCMChnlDoc columns.
                if (strQuery != null && strQuery.length() > 0) {
                    sbWhere.append(sbWhere.length() > 0 ? " and (" : "(");
                    sbWhere.append(strQuery);
                    sbWhere.append(')');
                }
            }
        }

        // Closes the exists parenthesis opened above. The tag's Where must come after this point
        // so that it applies to the outer view-table query.
        sbWhere.append(')');

        if (!CMyString.isEmpty(strWhere)) {
            sbWhere.append(" and (" + strWhere + ")");
        }

        oFilter.setWhere(sbWhere.toString());
        // An empty Order, or one rejected for the view table, falls back to newest MetaDataId
        // first.
        if (CMyString.isEmpty(strOrder) || (!SQLUtil.isValidOrder(this.m_oCurrView.getTrueTableName(), strOrder))) {
            if (LOG.isDebugEnabled())
                LOG.debug("Invalid order by:" + strOrder);
            strOrder = "MetaDataId desc";
        }
        oFilter.setOrder(strOrder);
        MetaViewDatas oDatas = new MetaViewDatas(this.m_oCurrView);
        // The table name is upper-cased so that the cache key and the default-list choice in
        // makeSelectFields match whatever case the view reports.
        oDatas.setSelectFieldsOfMetaTable(getSelectFields(this.m_oCurrView.getTrueTableName().toUpperCase(), "TRS_VIEWDATA", oContext));
        // 设置缺省BufferSize为300
        int nNum = oContext.getAttribute("NUM", -1);
        // A missing NUM becomes 300 and is written back to the tag item. Later reads of NUM by the
        // base class see the same limit.
        if (nNum == -1) {
            nNum = 300;
            oContext.getTagItem().setAttribute("NUM", nNum);   //设置最大的数量
        }
        // Page size and buffer size are both set to NUM, so at most one page of NUM rows is kept.
        oDatas.setPageSize(nNum);
        oDatas.setMaxBufferSize(nNum);
        oDatas.open(oFilter);
        return oDatas;
    }

    /**
     * 校验规则是否正确
     */
    @Override
    protected boolean isValidate(PublishTagContext oContext) throws WCMException {
        // Resolving the view here makes a tag with no usable view fail during validation, through
        // the exceptions in makeCurrView. Otherwise validation always passes.
        makeCurrView(oContext);
        return true;
    }

    /**
     * 按照视图ID->宿主对象->栏目的顺序获取关联的视图
     */
    private void makeCurrView(PublishTagContext oContext) throws WCMException {
        //视图已确定则直接返回
        if (this.m_oCurrView != null)
            return;

        // Lookup order: a positive ViewId, then a view that hosts the tag, then the view attached
        // to a Channel. A site, or a missing channel, in the last case throws.
        int nViewId = oContext.getAttribute("ViewId", 0);
        if (nViewId > 0) {
            this.m_oCurrView = MetaView.findById(nViewId);
        } else {
            CMSObj oCMSObj = oContext.getUpperHost().getSubstance();
            //通过宿主对象获得关联的视图
            if (oCMSObj instanceof MetaView) {
                this.m_oCurrView = (MetaView) oCMSObj;
            } else if (this.m_oChannel != null && this.m_oChannel instanceof Channel) {
                this.m_oCurrView = this.m_oViewEmployerMgr.getViewOfEmployer((Channel) this.m_oChannel);
            } else {
                throw new WCMException(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label1", "置标使用场景不对，只能用在元数据视图、指定栏目或者指定文档上！当前对象是[") + oCMSObj.getClassName(true) + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label2", "]的实例"));
            }
        }

        // Also catches a ViewId that matches no view and a channel with no attached view.
        if (this.m_oCurrView == null)
            throw new WCMException(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label3", "没有关联的视图！"));

        Map oExtraAttrs = oContext.getExtraAttributes();
        if (oExtraAttrs == null) {
            oExtraAttrs = new HashMap(1);
            oContext.setExtraAttributes(oExtraAttrs);
        }
        // Stores the view under Curr.View in the context's extra attributes, creating the map if
        // it is missing.
        oExtraAttrs.put("Curr.View", this.m_oCurrView);
    }

    /**
     * Statuses for preview: the root folder's increase-publish statuses followed by the outline
     * statuses. For example, arrays of 2 and 3 entries give 5 entries, with no deduplication. A
     * null cache result returns only the outline statuses.
     */
    private int[] getPreviewStatus(IPublishFolder oCurrFolder) throws WCMException {
        IPublishFolder oHostFolder = oCurrFolder.getRoot();
        IFolderPubStatusCacheMgr oCacheMgr =
                (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
        int[] nIncreaseStatuses =
                oCacheMgr.findStatusesCanDoIncreasePub(oHostFolder.getType(), oHostFolder.getId());
        int[] nOutlineStatuses = Status.getStatusCanDoPubInOutline();
        if (nIncreaseStatuses == null)
            return nOutlineStatuses;

        int[] nStatuses = new int[nIncreaseStatuses.length + nOutlineStatuses.length];
        System.arraycopy(nIncreaseStatuses, 0, nStatuses, 0, nIncreaseStatuses.length);
        System.arraycopy(nOutlineStatuses, 0, nStatuses, nIncreaseStatuses.length,
                nOutlineStatuses.length);
        return nStatuses;
    }

    private int[] getPublishStatus() throws WCMException {
        return Status.getStatusCanDoPubInOutline();
    }

    private CMSBaseObjs getPreviewContents(IPublishFolder oCurrFolder, WCMFilter oFilter) throws WCMException {
        return getContents(getPreviewStatus(oCurrFolder), oFilter);
    }

    private CMSBaseObjs getPublishedContents(WCMFilter oFilter) throws WCMException {
        return getContents(getPublishStatus(), oFilter);
    }

    /**
     * Returns null when there are no statuses. Otherwise the query is capped at the configured
     * maximum outline row count.
     */
    private CMSBaseObjs getContents(int[] nStatuses, WCMFilter oFilter) throws WCMException {
        if (nStatuses == null || nStatuses.length <= 0)
            return null;
        DebugTimer oTimer = new DebugTimer();
        oTimer.start();
        WCMFilter oNewFilter = new WCMFilter("", "", "");
        oNewFilter.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());

        String statusJoin = "WCMCHNLDOC.DOCSTATUS in(?";
        // Statuses are bound at explicit positions 0 to n-1, matching the placeholders that open
        // this filter's where text ahead of the merged filter.
        oNewFilter.addSearchValues(0, nStatuses[0]);
        int nCount = nStatuses.length;
        for (int i = 1; i < nCount; i++) {
            statusJoin += ",?";

            oNewFilter.addSearchValues(i, nStatuses[i]);
        }

        statusJoin += ")";

        oNewFilter.setWhere(statusJoin);

        // The merge adds the caller's DocKind condition, exists clause, select fields and order to
        // the status condition.
        if (oFilter != null)
            oNewFilter.mergeWith(oFilter);

        m_oLogger.debug(oNewFilter);

        Documents docs = null;
        // The optimized fetch needs a real Channel. A site or null channel throws here instead of
        // falling back to the document manager.
        if (Document.DOCUMENTS_GET_OPTIMIZE) {
            if (this.m_oChannel == null || !(this.m_oChannel instanceof Channel)) {
                throw new WCMException(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label4", "置标使用场景不对，只能用在元数据视图或指定栏目上！当前对象是[")
                        + this.m_oChannel + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label2", "]的实例"));
            }
            docs = DocumentsGetHelper.getDocuments((Channel) this.m_oChannel, oNewFilter);
        } else {
            DocumentMgr docMgr =
                    (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
            docs = docMgr.getDocuments(this.m_oChannel, oNewFilter);
        }
        oTimer.stop();
        return docs;
    }

    /**
     * Field lists are cached in the tag item's extra attributes under the upper-cased key
     * TABLE.SELECT, such as WCMDOCUMENT.SELECT. Checking again under a lock on the tag item makes
     * concurrent parses of the same tag build the list only once.
     */
    protected String getSelectFields(String strTableName, String strTagTableName,
                                     PublishTagContext oContext) {
        String strTmp = (strTableName + ".SELECT").toUpperCase();
        String strSelect = oContext.getTagItem().getExtraAttributeValue(strTmp);

        if (strSelect == null) {
            synchronized (oContext.getTagItem()) {
                strSelect = oContext.getTagItem().getExtraAttributeValue(strTmp);
                if (strSelect == null) {
                    strSelect = makeSelectFields(strTableName, strTagTableName, oContext);
                    oContext.getTagItem().setExtraAttribute(strTmp, strSelect);
                }
            }
        }
        return strSelect;
    }

    /**
     * Builds a comma-separated list. The default columns come first, then the existing fields
     * requested for tagTableName, then, for view tables only, the TRS_RELNEWS fields not already
     * taken. For example, a tag asking for DOCID and ABC on the document table gives the nine
     * defaults plus ",ABC".
     */
    private String makeSelectFields(String tableName, String tagTableName, PublishTagContext oContext) {
        String strTmp = null;
        ArrayList tmpArray;
        //按表选择缺省字段列表
        if (tableName.equalsIgnoreCase("WCMDOCUMENT")) {
            tmpArray = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
        } else {
            tmpArray = FIELDS_DEFAULT_LIST_OF_METADATA;
        }
        // 加入缺省的字段
        String strDefaultFields = (String) tmpArray.get(0);
        int nCount = tmpArray.size();
        for (int i = 1; i < nCount; i++) {
            strDefaultFields += "," + tmpArray.get(i);
        }

        // 加入置标中指定的字段
        ArrayList fields = TagParseHelper.makeSelectFields(oContext.getTagItem(), tagTableName);
        DBManager dbMgr = DBManager.getDBManager();
        nCount = fields.size();
        for (int i = 0; i < nCount; i++) {
            strTmp = (String) fields.get(i);
            // 缺省字段已添加
            if (tmpArray.indexOf(strTmp) >= 0)
                continue;

            // 过滤掉数据库无的字段
            try {
                // A field that the database reports as absent is skipped with a warning. If the
                // lookup throws, the warning is recorded and the field is still appended.
                if (dbMgr.getFieldInfo(tableName, strTmp) == null) {
                    oContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label5", "TRS_DOCUMENT置标指定的Field[") + strTmp + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label6", "]在WCMDocument表中不存在！"));
                    continue;
                }
            } catch (WCMException e) {
                e.printStackTrace();
                try {
                    oContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label7", "获取指定的Field[") + strTmp + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label8", "]从WCMDocument表中发生异常！") + CMyException.getStackTraceText(e));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            strDefaultFields += "," + strTmp;
        }

        // 加入TRS_RelNews中指定的字段
        if (!tableName.equalsIgnoreCase("WCMDOCUMENT")) {// 只有在元数据表存取时，才需要加上该字段
            ArrayList relFields = TagParseHelper.makeSelectFields(oContext.getTagItem(), "TRS_RELNEWS");
            nCount = relFields.size();
            for (int i = 0; i < nCount; i++) {
                strTmp = (String) relFields.get(i);
                // 缺省字段已添加
                if (tmpArray.indexOf(strTmp) >= 0)
                    continue;

                // 置标中指定的字段在上面已经加入
                if (fields.indexOf(strTmp) >= 0)
                    continue;

                // 过滤掉数据库无的字段
                try {
                    if (dbMgr.getFieldInfo(tableName, strTmp) == null) {
                        oContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label5", "TRS_DOCUMENT置标指定的Field[") + strTmp + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label6", "]在WCMDocument表中不存在！"));
                        continue;
                    }
                } catch (WCMException e) {
                    e.printStackTrace();
                    try {
                        oContext.addWarning(I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label7", "获取指定的Field[") + strTmp + I18NMessage.get(WCMTagParserViewDatas.class, "WCMTagParserViewDatas.label8", "]从WCMDocument表中发生异常！") + CMyException.getStackTraceText(e));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                strDefaultFields += "," + strTmp;
            }
        }

        return strDefaultFields;
    }

    @Override
    public void setTagItem(TagItem tagItem) {
        // Only this field is set; the base class is not given the item. analyzeQuotes reads the
        // item from here.
        m_oTagItem = tagItem;
    }

    @Override
    public TemplateQuote[] analyzeQuotes(IPublishFolder nCurrFolderId) throws WCMException {

        // 导入栏目
        TemplateQuote[] oAllQuotes = null;
        // Quoted channels come from triggerChannelIds, then ChannelId, then the channel named by
        // the ID attribute under the current folder. If the name lookup fails, it is ignored and
        // null is returned.
        String strTempChannels = m_oTagItem.getAttributeTrim("triggerChannelIds");
        if (CMyString.isEmpty(strTempChannels)) {
            strTempChannels = m_oTagItem.getAttribute("ChannelId");
        }
        if (CMyString.isEmpty(strTempChannels)) {
            String strName = m_oTagItem.getAttributeTrim("ID");
            try {
                strTempChannels =
                        String.valueOf(Channel.findByName(nCurrFolderId.getId(), strName).getId());
            } catch (Exception ex) {
            }
        }

        if (CMyString.isEmpty(strTempChannels)) {
            return null;
        }

        Channels oChannels = Channels.findByIds(null, strTempChannels);

        // The array is sized to the channels found. A null entry leaves its slot null rather than
        // compacting the array.
        oAllQuotes = new TemplateQuote[oChannels.size()];
        int nCount = oChannels.size();
        Channel oChannel = null;
        TemplateQuote oQuote = null;
        for (int i = 0; i < nCount; ++i) {
            oChannel = (Channel) oChannels.getAt(i);
            if (oChannel == null)
                continue;

            oQuote = new TemplateQuote();
            oQuote.setQuoteType(1);

            // Each quote records the channel's type and id, with -1 passed as the third value.
            oQuote.setQuotedFolder(oChannel.getWCMType(), oChannel.getId(), -1);
            oAllQuotes[i] = oQuote;
        }

        return oAllQuotes;
    }
}
