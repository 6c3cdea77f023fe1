/*
 * Resolves a channel and a form (InfoView) for a list tag, then returns the form's records either
 * straight from the form's data table or as channel documents that have a row in that table. parse
 * fixes the channel and the inherited publish folder before handing off to the base list parser.
 * isValidate and findObjects both resolve the form, which is kept in a field after the first
 * successful lookup. The column list for each table is built once per tag item and stored on it as
 * an extra attribute. Document status filters come from getPreviewStatus in preview and from
 * getPublishStatus otherwise.
 */
package com.calbedor.components.infoview.publish.tagparser;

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
import com.calbedor.components.infoview.InfoViewEmployMgr;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.infoview.persistent.InfoViewDatas;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentsGetHelper;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.publish.tagparser.WCMTagParserHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DebugTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WCMTagParserInfoViewDatas extends BaseTagParser4List {

    private static Logger logger = Logger.getLogger(WCMTagParserInfoViewDatas.class);
    /**
     * Columns always selected from WCMDOCUMENT; extra columns named by the tag are appended after
     * these.
     */
    private static ArrayList FIELDS_DEFAULT_LIST_OF_DOCUMENT = new ArrayList(16);
    /**
     * Columns always selected from the form's data table, filled in the static block.
     */
    private static ArrayList FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA = null;
    private InfoViewEmployMgr m_oInfoViewEmployMgr = null;
    private InfoView m_oCurrInfoview = null;
    /**
     * 表单所在的栏目，一般为文档所在的栏目
     */
    private BaseChannel m_oChannel = null;
    private TagItem m_oTagItem = null;

    private Logger m_oLogger = Logger.getLogger(WCMTagParserInfoViewDatas.class);


    static {
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCID");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCCHANNEL");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCSTATUS");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCTITLE");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("DOCFLAG");
        FIELDS_DEFAULT_LIST_OF_DOCUMENT.add("CRTIME");
        FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA = new ArrayList(4);
        FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("ChannelId");
        FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("CRTIME");
        FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA.add("DOCTITLE");
    }

    /**
     * The employment manager is used only when no InfoViewId is given, to find the form bound to
     * the channel.
     */
    public WCMTagParserInfoViewDatas() {
        m_oInfoViewEmployMgr = (InfoViewEmployMgr) DreamFactory.createObjectById("InfoViewEmployMgr");
    }

    /**
     * The channel must be resolved first, so the inherited m_oCurrFolder points at that channel
     * before the base parser runs; with no channel the folder is left as it was.
     */
    public String[] parse(PublishTagContext context) throws WCMException {
        this.makeCurrChannel(context);
        if (this.m_oChannel != null) {
            this.m_oCurrFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
        }

        return super.parse(context);
    }

    /**
     * A non-zero ChannelId attribute wins; otherwise the channel comes from the tag's host. Any
     * failure is only logged, so the channel may stay null.
     */
    private void makeCurrChannel(PublishTagContext context) {
        try {
            int m_nChannelId = context.getAttribute("ChannelId", 0);
            if (m_nChannelId != 0) {
                this.m_oChannel = Channel.findById(m_nChannelId);
            } else {
                this.m_oChannel = WCMTagParserHelper.findFolderHost(context.getTagItem(), context, false);
            }
            m_oLogger.debug("当前栏目是：----" + m_oChannel.getName());
        } catch (Exception e) {
            m_oLogger.debug(e);
        }
    }

    /**
     * Two strategies: a query on the form table, filtered by an exists subquery on WCMChnlDoc, or
     * a document query on WCMChnlDoc, filtered by an exists subquery on the form table. In both,
     * the tag's Where clause is inserted as raw SQL.
     */
    protected CMSBaseObjs findObjects(PublishTagContext context) throws WCMException {
        this.makeCurrInfoview(context);

        String strWhere = context.getAttribute("Where");
        String strOrder = context.getAttribute("Order");

        /**
         * 栏目为空或指定了DirectFromInfoViewTable时直接从表单数据表中获取，否则从WCM文档中获取
         */
        if (this.m_oChannel == null || context.getAttribute("DirectFromInfoViewTable", false)) {
            WCMFilter filter = new WCMFilter(null, null, null);

            StringBuffer strCondBuf = new StringBuffer(300);
            // Placeholders are bound in the order they are appended: form id for docFlag, then
            // each status, then the channel or site id. Reordering the appends would misbind the
            // values.
            strCondBuf.append("exists(select ");
            strCondBuf.append("WCMChnlDoc.DocId");
            strCondBuf.append(" from ");
            strCondBuf.append("WCMChnlDoc");
            strCondBuf.append(" where ");
            strCondBuf.append("WCMChnlDoc.DocId");
            strCondBuf.append('=');
            strCondBuf.append(this.m_oCurrInfoview.getTrueTableName() + ".DocumentId");
            //添加DOCFLAG标识我用的表单
            strCondBuf.append(" and WCMChnlDoc.docFlag =? ");
            filter.addSearchValues(this.m_oCurrInfoview.getId());

            // Status 10 is the default; in preview with a channel, the statuses come from
            // getPreviewStatus, which also ends with 10.
            int[] arrStatus = {10};
            if (context.isPreview() && this.m_oChannel != null) {
                arrStatus = this.getPreviewStatus((IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel));
            }
            strCondBuf.append(" and WCMChnlDoc.DOCSTATUS in(");
            for (int i = 0; i < arrStatus.length; i++) {
                strCondBuf.append("?,");
                filter.addSearchValues(arrStatus[i]);
            }
            // Each status appends "?,", so the trailing comma is dropped; with {10} this yields "
            // and WCMChnlDoc.DOCSTATUS in(?)", and with three statuses "in(?,?,?)".
            if (arrStatus.length > 0) {
                strCondBuf.setLength(strCondBuf.length() - 1);
            }
            strCondBuf.append(")");

            // Channel restriction is skipped when IgnoreChannel is set. A site restricts to its
            // channels; a plain channel restricts to itself unless it is search-only.
            if (this.m_oChannel != null &&
                    !context.getAttribute("IgnoreChannel", false)) {
                if (this.m_oChannel.isSite()) {
                    strCondBuf.append(" and WCMChnlDoc.ChnlId in(select WCMChannel.ChannelId from WCMChannel where WCMChannel.SiteId=?)");
                    filter.addSearchValues(this.m_oChannel.getId());
                } else {
                    Channel curChannel = (Channel) this.m_oChannel;

                    /**
                     * 仅检索？则有WhereSql（目标检索字段，检索表）
                     */
                    if (!curChannel.isOnlySearch()) {
                        strCondBuf.append(" and WCMChnlDoc.ChnlId=?");
                        filter.addSearchValues(this.m_oChannel.getId());
                    }
                    // The channel's own query is appended inside the exists subquery, so it can
                    // reference WCMChnlDoc columns.
                    String additionalWhere = curChannel.getQuery();
                    if (additionalWhere != null && additionalWhere.length() > 0) {
                        strCondBuf.append(strCondBuf.length() > 0 ? " and (" : "(");
                        strCondBuf.append(additionalWhere);
                        strCondBuf.append(')');
                    }
                }
            }

            // Closes the exists( opened at the start, so the tag's Where that follows applies to
            // the form table's rows.
            strCondBuf.append(")");
            //条件也要加上，保证只取符合条件的
            if (!CMyString.isEmpty(strWhere)) {
                strCondBuf.append(" and (" + strWhere + ")");
            }
            filter.setWhere(strCondBuf.toString());

            //添加排序
            if (!CMyString.isEmpty(strOrder)) {
                filter.setOrder(strOrder);
            } else {
                filter.setOrder("CRTIME desc");
            }

            InfoViewDatas datas = new InfoViewDatas(this.m_oCurrInfoview.getId());
            String strSelect = this.getSelectFields(this.m_oCurrInfoview.getTrueTableName().toUpperCase(), "TRS_INFOVIEWDATA", context);
            filter.setSelect(strSelect);

            // Without NUM the page is 300 rows, and the value is written back onto the tag item so
            // later readers of NUM see it; page size and buffer size use the same value.
            int iPerPage = context.getAttribute("NUM", -1);
            if (iPerPage == -1) {
                iPerPage = 300;
                context.getTagItem().setAttribute("NUM", iPerPage);
            }
            datas.setPageSize(iPerPage);
            datas.setMaxBufferSize(iPerPage);
            datas.open(filter);
            return datas;

        } else {
            // 通过表单数据表过滤栏目下的文档
            String strTableName = this.m_oCurrInfoview.getTrueTableName();
            // Here the tag's Order is passed through unchanged, with no CRTIME default.
            WCMFilter filter = new WCMFilter(null, null, strOrder);
            String strCondition;
            // The tag's Where is placed inside the subquery, so it filters on form table columns
            // while the outer query selects document rows.
            if (!CMyString.isEmpty(strWhere)) {
                strCondition = "exists(select " + strTableName + ".DocumentId from "
                        + strTableName + " where (" + strWhere + ") and WCMChnlDoc.DocId="
                        + strTableName + ".DocumentId)";
            } else {
                strCondition = "exists(select " + strTableName + ".DocumentId from "
                        + strTableName + " where WCMChnlDoc.DocId="
                        + strTableName + ".DocumentId)";
            }
            filter.setWhere(strCondition);

            // DocFlag=? is bound to the form id after merging, so only documents flagged with this
            // form are returned.
            WCMFilter docFilter = new WCMFilter("WCMChnlDoc", "WCMChnlDoc.DocFlag=?", "",
                    this.getSelectFields("WCMDOCUMENT", "TRS_DOCUMENT", context));
            docFilter.mergeWith(filter);
            docFilter.addSearchValues(this.m_oCurrInfoview.getId());

            IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(this.m_oChannel);
            // Preview widens the statuses to those from getPreviewStatus for this channel's root
            // folder.
            if (context.isPreview()) {
                return this.getPreviewContents(folder, docFilter);
            }
            return this.getPublishedContents(docFilter);
        }
    }


    /**
     * Resolving the form here makes a missing or unbound form surface as a WCMException; otherwise
     * the tag is always reported valid.
     */
    protected boolean isValidate(PublishTagContext context) throws WCMException {
        this.makeCurrInfoview(context);
        return true;
    }

    /**
     * Idempotent: once a form is set, later calls return at once. A positive InfoViewId loads that
     * form. Otherwise the channel must be a Channel, and the first form employed by it is taken;
     * no form at all raises an exception.
     */
    private void makeCurrInfoview(PublishTagContext context) throws WCMException {
        if (this.m_oCurrInfoview != null) {
            return;
        }

        int nInfoviewId = context.getAttribute("InfoViewId", 0);
        if (nInfoviewId > 0) {
            System.out.println("----infoviewId:---------" + nInfoviewId);
            this.m_oCurrInfoview = InfoView.findById(nInfoviewId);

        } else {
            // The host object is read only to name its class in the error message.
            CMSObj host_of_template = context.getUpperHost().getSubstance();
            if (this.m_oChannel == null || !(this.m_oChannel instanceof Channel)) {
                throw new WCMException("置标使用场景不对，只能用在指定栏目或者指定文档上！当前对象是[" + host_of_template.getClassName(true) + "]的实例");
            }

            int nChannelId = m_oChannel.getId();
            List infoviewList = this.m_oInfoViewEmployMgr.getEmployedInfoViews(Channel.OBJ_TYPE, nChannelId);
            if (infoviewList != null && infoviewList.size() > 0) {
                this.m_oCurrInfoview = (InfoView) infoviewList.get(0);
            }
        }

        if (this.m_oCurrInfoview == null) {
            throw new WCMException("没有关联到有效的表单");
        }
        m_oLogger.debug("当前表单是：----" + m_oCurrInfoview.getName());
    }


    /**
     * Double-checked caching keyed by the upper-cased "<TABLE>.SELECT", for example
     * "WCMDOCUMENT.SELECT". Locking the tag item means concurrent parses of one tag build the list
     * once.
     */
    protected String getSelectFields(String tableName, String tagName, PublishTagContext context) {
        String key = (tableName + ".SELECT").toUpperCase();
        TagItem item = context.getTagItem();
        String selectFields = item.getExtraAttributeValue(key);
        if (selectFields == null) {
            synchronized (item) {
                selectFields = item.getExtraAttributeValue(key);
                if (selectFields == null) {
                    selectFields = this.makeSelectFields(tableName, tagName, context);
                    item.setExtraAttribute(key, selectFields);
                }
            }
        }
        return selectFields;
    }

    /**
     * Builds a comma list starting with the defaults. For WCMDOCUMENT this is
     * "DOCID,DOCCHANNEL,DOCSTATUS,DOCTITLE,DOCFLAG,CRTIME"; any other table gets
     * "ChannelId,CRTIME,DOCTITLE". Tag fields are then appended after a column check.
     */
    private String makeSelectFields(String tableName, String tagName, PublishTagContext context) {
        List defaultList = null;
        if (tableName.equalsIgnoreCase("WCMDOCUMENT")) {
            defaultList = FIELDS_DEFAULT_LIST_OF_DOCUMENT;
        } else {
            defaultList = FIELDS_DEFAULT_LIST_OF_INFOVIEWDATA;
        }

        String selectFields = (String) defaultList.get(0);
        for (int i = 1, nSize = defaultList.size(); i < nSize; i++) {
            selectFields += ("," + defaultList.get(i));
        }

        List selectExFields = TagParseHelper.makeSelectFields(context.getTagItem(), tagName);
        DBManager manager = DBManager.getDBManager();
        for (int i = 0, size = selectExFields.size(); i < size; i++) {
            String curField = (String) selectExFields.get(i);
            // The duplicate check uses exact, case-sensitive string matching against the default
            // list.
            if (defaultList.indexOf(curField) >= 0) {
                continue;
            }
            try {
                // A field with no column info is skipped with a warning. If the lookup throws, a
                // warning is added and the field is still appended.
                if (manager.getFieldInfo(tableName, curField) == null) {
                    context.addWarning("TRS_DOCUMENT置标指定的Field[" + curField + "]在WCMDocument表中不存在！");
                    continue;
                }
            } catch (WCMException e1) {
                e1.printStackTrace();
                try {
                    context.addWarning("获取指定的Field[" + curField + "]从WCMDocument表中发生异常！" + CMyException.getStackTraceText(e1));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            selectFields += (',' + curField);
        }
        return selectFields;

    }

    private CMSBaseObjs getPreviewContents(IPublishFolder folder, WCMFilter filterVo) throws WCMException {
        return getContents(getPreviewStatus(folder), filterVo);
    }

    private CMSBaseObjs getPublishedContents(WCMFilter filterVo) throws WCMException {
        return getContents(getPublishStatus(), filterVo);
    }

    /**
     * Builds a status condition, merges the caller's filter into it and loads documents capped at
     * the configured outline maximum. It returns null when no statuses are given.
     */
    private CMSBaseObjs getContents(int[] arrStatus, WCMFilter filterVo) throws WCMException {
        m_oLogger.debug("sql是：----" + filterVo);
        if (arrStatus != null && arrStatus.length > 0) {
            DebugTimer debugTimer = new DebugTimer();
            debugTimer.start();
            WCMFilter filterVo2 = new WCMFilter("", "", "");
            filterVo2.setMaxRowNumber(PublishServerConfigMapper.getTemplateParseConfig().getWcmOutlineContentsMaxNum());
            String condition = "WCMCHNLDOC.DOCSTATUS in(?";
            // Status values get explicit indexes 0..n-1 to line up with the status placeholders
            // written first in the condition.
            filterVo2.addSearchValues(0, arrStatus[0]);
            for (int i = 1, size = arrStatus.length; i < size; i++) {
                condition += ",?";
                filterVo2.addSearchValues(i, arrStatus[i]);
            }
            condition += ")";
            filterVo2.setWhere(condition);

            if (filterVo != null) {
                filterVo2.mergeWith(filterVo);
            }
            m_oLogger.debug("sql2是：----" + filterVo);
            Documents documents = null;
            // The optimized path accepts only a real Channel and throws for anything else,
            // including null; the other path passes m_oChannel as is to DocumentMgr.
            if (Document.DOCUMENTS_GET_OPTIMIZE) {
                if (this.m_oChannel == null || !(this.m_oChannel instanceof Channel)) {
                    throw new WCMException("置标使用场景不对，只能用在表单或指定栏目上！当前对象是[" + this.m_oChannel + "]的实例");
                }
                documents = DocumentsGetHelper.getDocuments((Channel) this.m_oChannel, filterVo2);
            } else {
                documents = ((DocumentMgr) DreamFactory.createObjectById("DocumentMgr")).getDocuments(this.m_oChannel, filterVo2);
            }
            debugTimer.stop();
            return documents;
        }
        return null;
    }


    /**
     * The statuses allowed for incremental publishing on the folder's root get 10 appended, for
     * example {a,b} becomes {a,b,10}. A null result from the cache manager gives {10}.
     */
    private int[] getPreviewStatus(IPublishFolder folder) throws WCMException {
        IPublishFolder root = folder.getRoot();
        IFolderPubStatusCacheMgr manager = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");


        int[] arrStatus = manager.findStatusesCanDoIncreasePub(root.getType(), root.getId());
        if (arrStatus == null) {
            return new int[]{10};
        }
        int[] newArrStatus = new int[arrStatus.length + 1];
        System.arraycopy(arrStatus, 0, newArrStatus, 0, arrStatus.length);
        newArrStatus[newArrStatus.length - 1] = 10;
        return newArrStatus;
    }

    /**
     * Non-preview publishing always filters on the single status 10.
     */
    private int[] getPublishStatus() throws WCMException {
        return new int[]{10};
    }

}
