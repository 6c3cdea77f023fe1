/*
 * Copies documents from a source channel into target channels, following the ChannelSyn rules
 * stored for that source channel (rows matched on SRCCHANNEL). Work starts from the add/modify
 * lifecycle callbacks, from explicit synContent calls for a Document, a CMSObjDefaultImpl metadata
 * row or a MetaViewData, or from a bulk initial sync for one rule. Each candidate must pass the
 * same chain of filters: rule time window, document creation time, operation type, live target
 * channel, status list for MODIFY, and an optional SQL condition. It is then mirrored, quoted or
 * copied, and a DocumentSyn row records the target-channel/document pair so later runs skip it.
 * The transmitted document is published only for PUBLISH operations whose rule has bit 0 of
 * OperAfter set.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentSyn;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Acts as both add and modify listener; both callbacks catch every Throwable, so a failed sync is
 * only logged and never aborts the object change that triggered it.
 */
public class ContentSynMgr implements IContentSynMgr, IObjectLCListenerOnAdd,
        IObjectLCListenerOnModify {
    private static Logger logger = Logger.getLogger(ContentSynMgr.class);

    /**
     * Stays null until the first getDocumentMgr call creates it; other code should read it only
     * through that method.
     */
    private DocumentMgr m_currDocumentMgr = null;

    private AppendixMgr m_oAppendixMgr = null;

    private DocReplyMgr m_oDocReplyMgr = null;

    private RelationMgr m_oRelationMgr = null;

    /**
     * The relation, appendix and reply managers are created once here and are used only by the
     * plain-document copy branch of transmitDocument.
     */
    public ContentSynMgr() {
        m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
        m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
        m_oDocReplyMgr = (DocReplyMgr) DreamFactory.createObjectById("DocReplyMgr");
    }

    /**
     * Passes bDoPublish=true; in the private Document variant a true flag returns before
     * publishing, so this entry point transmits but never publishes.
     */
    @Override
    public void synContent(String sType, Document doc) throws WCMException {
        this.synContent(sType, doc, true);
    }

    /**
     * 将指定栏目中的文档按该栏目的同步设置进行同步.
     *
     * @param sType 操作类型
     * @param cSrcChnl 文档所在的栏目
     * @param fromDocument 文档
     * @param bDoPublish 发布标记
     * @throws WCMException
     */
    @Override
    public void synContent(String sType, Channel cSrcChnl, Document fromDocument, boolean bDoPublish) throws WCMException {
        // Null inputs end silently. The document must also have a ChnlDoc link in this channel,
        // otherwise nothing is synchronised.
        if (cSrcChnl == null || fromDocument == null)
            return;
        int nSrcChnlId = cSrcChnl.getId();
        // 文档是否在该栏目中
        ChnlDoc doc = ChnlDoc.findByDocAndChnl(fromDocument, cSrcChnl);
        if (doc == null)
            return;

        // 查询该栏目下的同步设置
        WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
        // The single placeholder is bound to the source channel id, so only rules whose source is
        // this channel are loaded.
        filter.addSearchValues(nSrcChnlId);
        ChannelSyns cSyns = ChannelSyns.openWCMObjs(null, filter);
        if (cSyns.isEmpty()) {
            return; // 没有同步设置
        }

        // 同步内容
        int nLength = cSyns.size();
        // sType is passed unchanged here; the private overload upper-cases it before comparing.
        for (int i = 0; i < nLength; i++) {
            ChannelSyn cSyn = (ChannelSyn) cSyns.getAt(i);
            synContent(sType, cSrcChnl, fromDocument, cSyn, bDoPublish);
        }
    }

    @Override
    public void synContent(String sType, Document doc, boolean bDoPublish) throws WCMException {
        // A channel id of zero or less means the document has no home channel, so there are no
        // rules to apply.
        int nSrcChannelId = doc.getChannelId();
        //获取该栏目下所有的同步设置
        if (nSrcChannelId <= 0)
            return;
        Channel cSrcChnl = doc.getChannel();
        if (cSrcChnl == null)
            return;
        // 查询该栏目下的同步设置
        WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
        filter.addSearchValues(nSrcChannelId);
        ChannelSyns cSyns = ChannelSyns.openWCMObjs(null, filter);
        if (cSyns.isEmpty())
            return; // 没有同步设置

        // 同步内容
        sType = sType.toUpperCase();
        // Each rule is handled on its own; a rule that is filtered out does not stop the remaining
        // rules.
        int nLength = cSyns.size();
        for (int i = 0; i < nLength; i++) {
            ChannelSyn cSyn = (ChannelSyn) cSyns.getAt(i);
            synContent(sType, cSrcChnl, doc, cSyn, bDoPublish);
        }
    }

    /**
     * Checks run in a fixed order and each failing check returns without side effects; only after
     * all of them pass does transmitDocument write anything.
     */
    private void synContent(String sType, Channel cSrcChnl, Document fromDocument, ChannelSyn cSyn, boolean bDoPublish)
            throws WCMException {
        logger.debug("do syn[" + fromDocument + "] ....");
        if (cSyn == null)
            return;
        logger.debug("to channel[ID=" + cSyn.getToChannelId() + "]");
        // 同步是否在有效范围
        CMyDateTime dtNow = CMyDateTime.now();
        // The rule is active only while StartTime <= now <= EndTime; a rule starting tomorrow or
        // ending yesterday is skipped.
        if (cSyn.getStartTime().compareTo(dtNow) > 0
                || cSyn.getEndTime().compareTo(dtNow) < 0) {
            return;
        }
        // Documents created before the rule's DocStartTime are skipped; a document created one
        // second after DocStartTime passes, because only a strictly earlier creation time returns.
        logger.debug("synContent.1");
        // 文档是否符合时间范围

        if (cSyn.getDocStartTime().compareTo(fromDocument.getCrTime()) > 0) {
            return;
        }
        logger.debug("synContent.2");
        // 同步类型是否一致
        String sSynTypes = cSyn.getPropertyAsString("SynTypes",
                "NEW").toUpperCase();
        sType = sType.toUpperCase();
        // Wrapping both strings in commas forces whole-token matching: SynTypes "NEW,MODIFY"
        // becomes ",NEW,MODIFY," which contains ",MODIFY," but not ",MOD,". Without a SynTypes
        // property only NEW operations pass.
        if (("," + sSynTypes + ",").indexOf("," + sType + ",") < 0) {
            return;
        }
        logger.debug("synContent.3");
        // 判断是否有目标栏目
        Channel cToChannel = cSyn.getToChannel();
        if (cToChannel == null || cToChannel.isDeleted())
            return;
        logger.debug("synContent.4");
        // 修改类型syn是否满足状态要求
        if (sType.equals("MODIFY")) {
            // For MODIFY the document's current status id must appear in the rule's
            // comma-separated StatusIds, using the same comma wrapping; NEW and PUBLISH skip this
            // check.
            String sStatusIds = cSyn.getStatusIds();
            if (("," + sStatusIds + ",").indexOf("," + fromDocument.getStatusId()
                    + ",") < 0) {
                return;
            }
        }

        // 判断文档是否满足 WhereSql 条件
        String sWhereSql = cSyn.getWhereSql();
        // An empty WhereSql accepts every document; otherwise the document row must satisfy the
        // rule's SQL condition.
        if (!isMeetWith(fromDocument.getId(), sWhereSql)) {
            return;
        }

        // 转发文档
        Document toDocument = this.transmitDocument(fromDocument, cSrcChnl,
                cToChannel, cSyn.getTransmitType());

        // 如果是发布类型的同步，那么将转发过去的文档发布出去（仅在发布标记未设置时）
        if (bDoPublish || !isDoPublish(cSyn, sType))
            return;

        // Reached only when bDoPublish is false and isDoPublish is true, so a PUBLISH rule with
        // OperAfter bit 0 set still publishes nothing when the caller passes true.
        publishNewContent(cToChannel, toDocument);
    }

    /**
     * 记录某个文档已经被某个栏目转发.
     *
     * @param nChnlId
     * @param nDocId
     * @throws WCMException
     */
    private void recordTransmited(int nChnlId, int nDocId) throws WCMException {
        // The inserted row is what DocumentSyn.isSyned later finds, which keeps the same document
        // from being transmitted to the same channel twice.
        DocumentSyn cDocSyn = new DocumentSyn();
        cDocSyn.setChannelId(nChnlId);
        cDocSyn.setDocumentId(nDocId);
        cDocSyn.insert();
    }

    /**
     * 获取文档服务对象
     *
     * @return DocumentMgr
     */
    private DocumentMgr getDocumentMgr() {
        // Created lazily on first use and cached in the field, so every later call in this
        // instance reuses one DocumentMgr.
        if (m_currDocumentMgr != null)
            return m_currDocumentMgr;

        // 首次使用时由工厂创建
        m_currDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        return m_currDocumentMgr;
    }

    @Override
    public void notifyOnAddObj(BaseObj obj) throws WCMException {
        // WCM type 614 objects are channel-document links and are cast to ChnlDoc; any other type
        // goes to the default branch.
        logger.debug("do syn[Type=" + obj.getWCMType() + "]......");
        try {
            switch (obj.getWCMType()) {
                case 614:
                    ChnlDoc cChnlDoc = (ChnlDoc) obj;
                    // 不对废弃文档的同步处理
                    if (cChnlDoc.getStatusId() == 1028)  {
                        return;
                    }
                    logger.debug("DOCKIND=" + cChnlDoc.getPropertyAsInt("DOCKIND",0));
                    // Only links whose DOCKIND property is 0 (the default when missing) are
                    // synchronised as NEW, with bDoPublish=true, so this path never publishes.
                    if (cChnlDoc.getPropertyAsInt("DOCKIND",0) == 0) {
                        synContent("NEW", cChnlDoc.getChannel(), cChnlDoc
                                .getDocument(), true);
                    }
                    break;
                default:
                    // Metadata rows are recognised by a table name starting with WCMMetaTable and
                    // are synchronised through the CMSObjDefaultImpl overload.
                    if (obj instanceof CMSObjDefaultImpl && obj.getDbTableName().startsWith("WCMMetaTable")) {
                        synContent("NEW", (CMSObjDefaultImpl) obj);
                    }
                    break;
            }
        } catch (Throwable error) {
            // Catching Throwable keeps sync failures, runtime errors included, from reaching the
            // code that added the object.
            logger.error("Fail to syn content", error);
        }
    }

    /**
     * 处理MetaViewData发生改变后（插入或者更新），相应的同步
     *
     * @param sType
     * @param obj
     * @throws WCMException
     */
    public void synContent(String sType, CMSObjDefaultImpl obj)
            throws WCMException {
        // The row's MetaDataId is used as the document id, and only the listed columns are loaded,
        // enough for the status and channel checks.
        int metaDataId = obj.getPropertyAsInt("MetaDataId", 0);
        Document document = Document
                .findById(
                        metaDataId,
                        "DocId,DocStatus,DocType,DocKind,DocChannel,CrUser,CrTime,SiteId,DocRelTime,SrcSiteId,CRDEPT,DocVersion");
        // 若文档已经被删除（废弃）则不执行同步
        if (document.getStatusId() == 1028)
            return;

        // 获取该栏目下所有的同步设置
        int nSrcChannelId = obj.getPropertyAsInt("ChannelId", 0);
        // The source channel comes from the row's ChannelId property, not from the loaded
        // document.
        if (nSrcChannelId <= 0)
            return;
        // A missing channel ends the sync quietly instead of raising an error.
        Channel cSrcChnl = Channel.findById(nSrcChannelId);
        if (cSrcChnl == null)
            return;

        // 查询该栏目下的同步设置
        WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
        filter.addSearchValues(nSrcChannelId);
        ChannelSyns cSyns = ChannelSyns.openWCMObjs(null, filter);
        if (cSyns.isEmpty())
            return; // 没有同步设置

        // 同步内容
        sType = sType.toUpperCase();
        // Each matching rule is tried in turn with the same upper-cased type, the metadata row and
        // its document.
        int nLength = cSyns.size();
        for (int i = 0; i < nLength; i++) {
            ChannelSyn cSyn = (ChannelSyn) cSyns.getAt(i);
            synContent(sType, cSrcChnl, obj, document, cSyn);
        }
    }

    /**
     * Same filter chain as the Document variant, but the creation-time check uses the metadata
     * row's CrTime while the status and WhereSql checks use the document.
     */
    private void synContent(String sType, Channel cSrcChnl, CMSObjDefaultImpl fromObj, Document doc,
                            ChannelSyn cSyn) throws WCMException {
        if (cSyn == null)
            return;

        // 同步是否在有效范围
        CMyDateTime dtNow = CMyDateTime.now();
        // A rule outside its StartTime..EndTime window is ignored.
        if (cSyn.getStartTime().compareTo(dtNow) > 0 || cSyn.getEndTime().compareTo(dtNow) < 0)
            return;

        // 文档是否符合时间范围
        if (cSyn.getDocStartTime().compareTo(fromObj.getCrTime()) > 0) {
            return;
        }

        // 同步类型是否一致
        String sSynTypes = cSyn.getPropertyAsString("SynTypes", "NEW").toUpperCase();
        sType = sType.toUpperCase();
        // Whole-token match of the operation type against SynTypes, which defaults to NEW.
        if (("," + sSynTypes + ",").indexOf("," + sType + ",") < 0) {
            return;
        }

        // 判断是否有目标栏目
        Channel cToChannel = cSyn.getToChannel();
        if (cToChannel == null || cToChannel.isDeleted())
            return;

        // 修改类型syn是否满足状态要求
        if (sType.equals("MODIFY")) {
            String sStatusIds = cSyn.getStatusIds();
            if (("," + sStatusIds + ",").indexOf("," + doc.getStatusId() + ",") < 0)
                return;
        }

        // 判断文档是否满足 WhereSql 条件
        String sWhereSql = cSyn.getWhereSql();
        // The SQL condition is evaluated against the document id, not the metadata row.
        if (!isMeetWith(doc.getId(), sWhereSql))
            return;

        // 转发文档
        Document toDocument = this.transmitDocument(doc, cSrcChnl,
                cToChannel, cSyn.getTransmitType());

        // 如果是发布类型的同步，那么将转发过去的文档发布出去
        if (!isDoPublish(cSyn, sType))
            return;
        // Unlike the Document variant there is no caller flag here; publishing depends only on
        // isDoPublish.
        publishNewContent(cToChannel, toDocument);
    }

    /**
     * 如果是发布类型的同步，那么将转发过去的文档发布出去.
     *
     * @param cToChannel
     * @param toDocument
     * @throws WCMException
     */
    private void publishNewContent(Channel cToChannel, Document toDocument)
            throws WCMException {
        // Wraps the transmitted document as publish content placed in the target channel's folder,
        // so the checks below apply to the destination.
        IPublishContent cToContent = PublishElementFactory.makeContentFrom(
                toDocument, (IPublishFolder) PublishElementFactory
                        .makeElementFrom(cToChannel));
        // Both settings default to "false"; values are trimmed and compared case-insensitively, so
        // " TRUE " counts as true.
        boolean ignoreRestirct = ConfigServer.getServer()
                .getSysConfigValue("PUB_CONT_IGONRE_DEST_RESTRICT","false").trim().equalsIgnoreCase("true");
        boolean directCPublish = ConfigServer.getServer()
                .getSysConfigValue("DIRECTPUB_STATUS_CHECK","false").trim().equalsIgnoreCase("true");
        // With the destination restriction ignored and direct status checking off, the only check
        // is that the folder allows detail pages or the content has its own detail template; in
        // every other combination validateCanDoPub does the full validation.
        if (ignoreRestirct && !directCPublish) {
            IPublishFolder cTgtFolder = cToContent.getFolder();
            if (!cTgtFolder.canDoDetailPageTask()
                    && cToContent.getDetailTemplate() == null)
                throw new WCMException(
                        I18NMessage.get(PublishServer.class,
                                "PublishServer.label7", "所在的Folder[")
                                + cTgtFolder.getInfo()
                                + I18NMessage.get(PublishServer.class,
                                "PublishServer.label8",
                                "]不允许发布细览！"));
        } else {
            // 验证文档是否允许被发布
            cToContent.validateCanDoPub();
        }
        // The task manager and dispatcher are fetched from the factory on each call rather than
        // cached.
        IPublishTaskMgr mgr = (IPublishTaskMgr) DreamFactory.createObjectById("IPublishTaskMgr");
        IPublishTaskDispatcher dis = (IPublishTaskDispatcher) DreamFactory
                .createObjectById("IPublishTaskDispatcher");
        PublishTask cTask = mgr.createContentPublishTask(
                cToContent, 3);
        // A null task means no task was created for this content, so nothing is dispatched.
        if (cTask == null)
            return; // 没有生成发布任务
        dis.pushTask(cTask);
    }

    /**
     * Returns true only for the PUBLISH operation and only when bit 0 of the rule's OperAfter
     * integer is set; with the default 0 no bit is set.
     */
    private boolean isDoPublish(ChannelSyn cSyn, String sType) {
        // 是否符合发布类型
        if (!sType.equals("PUBLISH")) {
            return false;
        }
        // 是否符合发布规则
        int nValue = cSyn.getPropertyAsInt("OperAfter", 0);
        // OperAfter is read as a bit set, so other bits in the same integer do not affect this
        // check.
        CMyBitsValue cValue = new CMyBitsValue(nValue);
        return cValue.getBit(0);
    }

    /**
     * 直接根据文档id转发
     *
     * @param docId
     * @param fromDocument 来自哪个文档
     * @param cToChannel 目标栏目
     * @return 转发后的新的文档
     * @throws WCMException
     */
    private Document copyMetaViewData(int docId, Document fromDocument,
                                      Channel cToChannel) throws WCMException {
        // Loads the business data by the document id and delegates to the MetaViewData overload.
        MetaViewData cFromMVData = MetaViewData.findById(docId);
        return copyMetaViewData(cFromMVData, fromDocument, cToChannel);
    }

    /**
     * 辅助生成需要转发的文档时使用
     *
     * @param cFromMVData
     * @param fromDocument
     * @param cToChannel
     * @return 转发后的新的文档
     * @throws WCMException
     */
    private Document copyMetaViewData(MetaViewData cFromMVData,
                                      Document fromDocument, Channel cToChannel) throws WCMException {
        // The new record is saved as the current login user, who is also the user any workflow is
        // started for.
        User loginUser = ContextHelper.getLoginUser();
        int docId = cFromMVData.getMetaDataId();
        // The clone becomes a new record once saved, and the source view is set on it explicitly.
        MetaViewData cToMVData = (MetaViewData) cFromMVData.cloneToNewObj();
        MetaView metaView = cFromMVData.getMetaView();
        // 在新文档上设置原文档的视图
        cToMVData.setMetaView(metaView);

        // Moving the clone to the target channel is what places the copy in the destination.
        cToMVData.setProperty("channelId", cToChannel.getId());
        // 判断MetaViewData是否是多表操作？
        if (metaView.isMultiTable()) {
            // Multi-table views keep their table links in a relation table named after the view
            // id, for example WCMMetaRelation12 for view 12.
            String sTableName = "WCMMetaRelation" + metaView.getId();
            CMSObjDefaultImpl obj = new CMSObjDefaultImpl(sTableName,
                    "MetaDataId");
            // The relation row is loaded by the source MetaDataId; if it is missing no table links
            // are copied.
            if (obj.loadById(docId, null)) {
                Enumeration keys = obj.getProperties().keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    // The prefix is compared in upper case (WCMMETATABLE), so only property keys
                    // stored in upper case are carried over to the clone.
                    if (key.startsWith("WCMMetaTable".toUpperCase())) {
                        cToMVData.setProperty(key, obj.getProperty(key));
                    }
                }
            }

            IMetaDataDefCacheMgr metaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
                    .createObjectById("IMetaDataDefCacheMgr");
            Collection<MetaViewField> fields = (Collection<MetaViewField>) metaDataDefCacheMgr
                    .getMetaViewFields(metaView.getId()).values();
            // Fields that do not belong to the main table are removed from the clone before
            // saving, so only main-table values are written directly.
            for (MetaViewField field : fields) {
                if (field != null && !field.isFromMainTable()) {
                    cToMVData.removeProperty(field.getName());
                }
            }
        }
        // Saving assigns the new id that the document lookup below depends on.
        cToMVData.save(loginUser);

        // 获得新的文档，以启动流程实例
        Document toDocument = Document.findById(cToMVData.getId(),
                "DocId,DocStatus,DocType,DocKind,DocChannel,DocVersion, CrUser,CrTime,SiteId");
        // The new record is re-read as a Document so a workflow can be started on it.
        if (toDocument != null) {
            String sFlag = ConfigServer.getServer().getSysConfigValue(
                    "DOCUMENT_INFLOW_ONCOPY", "false");
            // A workflow is started only when DOCUMENT_INFLOW_ONCOPY equals "true", ignoring case.
            if ("true".equalsIgnoreCase(sFlag)) {
                WCMProcessServiceHelper.startDocumentInFlow(loginUser, toDocument, true);
            }
        }

        // 自动拷贝附件
        if (cFromMVData.getId() != cToMVData.getId()) {
            // Appendixes are copied only when the clone got an id different from the source.
            AppendixMgr appMgr = (AppendixMgr) DreamFactory
                    .createObjectById("AppendixMgr");
            appMgr.copyAppendixes(fromDocument, toDocument);
        }
        return toDocument;
    }

    /**
     * 处理MetaViewData发生改变后（插入或者更新），相应的同步.
     *
     * @param sType
     * @param fromMVData
     * @throws WCMException
     */
    @Override
    public void synContent(String sType, MetaViewData fromMVData)
            throws WCMException {
        logger.debug("synContent.MetaViewData.1");
        // The owning document provides the status used for the abandoned check and for MODIFY
        // filtering.
        Document fromDocument = fromMVData.getDocument();
        // 若文档已经被删除（废弃）则不执行同步
        if (fromDocument.getStatusId() == 1028)
            return;

        // 获取该栏目下所有的同步设置
        int nSrcChannelId = fromMVData.getChannelId();
        // The source channel is taken from the MetaViewData, not from the document.
        if (nSrcChannelId <= 0)
            return;
        Channel cSrcChnl = Channel.findById(nSrcChannelId);
        if (cSrcChnl == null)
            return;
        logger.debug("synContent.MetaViewData.2");
        // 查询该栏目下的同步设置
        WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
        filter.addSearchValues(nSrcChannelId);
        ChannelSyns cSyns = ChannelSyns.openWCMObjs(null, filter);
        if (cSyns.isEmpty())
            return; // 没有同步设置

        // 同步内容
        int nLength = cSyns.size();
        // The type is upper-cased once here and again in the private overload.
        sType = sType.toUpperCase();
        for (int i = 0; i < nLength; i++) {
            ChannelSyn cSyn = (ChannelSyn) cSyns.getAt(i);
            synContent(sType, cSrcChnl, fromMVData, fromDocument, cSyn);
        }
    }

    /**
     * Unlike the Document path, this variant does its own transmitting instead of calling
     * transmitDocument, checks DocumentSyn itself, and records after the optional publish step.
     */
    private void synContent(String sType, Channel cSrcChnl, MetaViewData fromMVData,
                            Document fromDocument, ChannelSyn cSyn) throws WCMException {
        if (cSyn == null)
            return;
        logger.debug("synContent.MetaViewData.syn.1");
        // 同步是否在有效范围
        CMyDateTime dtNow = CMyDateTime.now();
        if (cSyn.getStartTime().compareTo(dtNow) > 0 || cSyn.getEndTime().compareTo(dtNow) < 0)
            return;

        // 文档是否符合时间范围
        if (cSyn.getDocStartTime().compareTo(fromMVData.getCrTime()) > 0) {
            return;
        }
        logger.debug("synContent.MetaViewData.syn.2");
        // 同步类型是否一致
        String sSynTypes = cSyn.getPropertyAsString("SynTypes", "NEW").toUpperCase();
        sType = sType.toUpperCase();
        if (("," + sSynTypes + ",").indexOf("," + sType + ",") < 0) {
            return;
        }
        logger.debug("synContent.MetaViewData.syn.3");
        // 判断是否有目标栏目
        Channel cToChannel = cSyn.getToChannel();
        if (cToChannel == null || cToChannel.isDeleted())
            return;
        // The MetaDataId property serves as the document id for the already-synced check and the
        // SQL condition.
        int docId = fromMVData.getPropertyAsInt("MetaDataId", 0);

        // 修改类型syn是否满足状态要求
        if (sType.equals("MODIFY")) {
            String sStatusIds = cSyn.getStatusIds();
            if (("," + sStatusIds + ",").indexOf("," + fromDocument.getStatusId() + ",") < 0) {
                return;
            }
        }
        logger.debug("synContent.MetaViewData.syn.4");
        // 判断是否已经同步
        if (DocumentSyn.isSyned(cToChannel.getId(), docId))
            return;
        logger.debug("synContent.MetaViewData.syn.5");
        // 判断文档是否满足 WhereSql 条件
        String sWhereSql = cSyn.getWhereSql();
        if (!isMeetWith(docId, sWhereSql)) {
            return;
        }

        // 转发文档
        DocumentMgr svDoc = getDocumentMgr();
        // Mirror and quote keep the source document, so for types 3 and 2 the source document is
        // what gets published in the target channel.
        Document toDocument = fromDocument;
        int nTransType = cSyn.getTransmitType();
        // Type 3 mirrors, type 2 quotes, type 1 copies the business data; other values are only
        // logged.
        switch (nTransType) {
            case 3:
                svDoc.mirrorTo(fromDocument, cToChannel);
                break;
            case 2:
                svDoc.quoteTo(fromDocument, cToChannel);
                break;
            case 1:
                // 直接根据业务数据来复制
                toDocument = copyMetaViewData(fromMVData, fromDocument, cToChannel);
                break;
            default:
                logger.error("auto transmit documents failed,caused by invalid transmit type[" + nTransType
                        + "]!");
                break;
        }
        logger.debug("synContent.MetaViewData.syn.6");
        // 获取新转发产生的文档，判断是否要发布
        if (isDoPublish(cSyn, sType))
            publishNewContent(cToChannel, toDocument);
        // The pair is recorded for every transmit type that reaches this point, the logged default
        // case included.
        logger.debug("synContent.MetaViewData.syn.7");
        // 记录该业务数据已经被栏目转发
        recordTransmited(cToChannel.getId(), fromMVData.getMetaDataId());
    }

    /**
     * An empty condition means no restriction and returns true without touching the database.
     */
    private boolean isMeetWith(int docId, String condition) throws WCMException {
        // 条件为空
        if (CMyString.isEmpty(condition))
            return true;

        // 采用sql语句判断是否满足'条件'
        String sql = "select 1 from WCMDocument where DocId=? and (" + condition + ")";
        if (logger.isDebugEnabled()) {
            logger.debug(sql + "\nDocId:" + docId);
        }
        // With condition "DocStatus=10" and docId 5, the query is "select 1 from WCMDocument where
        // DocId=? and (DocStatus=10)" with 5 bound; the parentheses keep an OR inside the
        // condition from widening the DocId restriction.
        int nResult = DBManager.getDBManager().sqlExecuteIntQuery(sql, new int[]{docId});
        if (logger.isDebugEnabled()) {
            logger.debug("\n nResult: " + nResult);
        }
        // Only a result of exactly 1 counts as a match.
        return (nResult == 1);
    }

    /**
     * 初始化同步内容.
     *
     * @param cSyn
     * @throws WCMException
     */
    @Override
    public void synContent(ChannelSyn cSyn) throws WCMException {
        // 先获得原始栏目
        int nSrcChannelId = cSyn.getSrcChannelId();
        // Unlike the event-driven paths, a missing source or target channel raises an exception
        // here, while a deleted target only ends quietly.
        Channel cSrcChnl = cSyn.getSrcChannel();
        if (cSrcChnl == null)
            throw new WCMException("被同步的栏目不存在！[栏目ID=" + nSrcChannelId + "]");

        Channel cToChannel = cSyn.getToChannel();
        if (cToChannel == null) {
            throw new WCMException("同步目标栏目不存在！[栏目ID="
                    + cSyn.getToChannelId() + "]");
        }
        if (cToChannel.isDeleted())
            return;

        // 获得同步栏目中需要同步的文档id(同步时间点后相关类型的所有文档)
        CMyDateTime dtDocStartTime = cSyn.getDocStartTime();
        String sStatusIds = null;
        String sSynTypes = cSyn.getPropertyAsString("SynTypes", "NEW,")
                .toUpperCase();
        // Status filtering depends on SynTypes: any list containing NEW has no status limit, a
        // list with MODIFY but not NEW uses StatusIds, and exactly "PUBLISH" uses status 10. The
        // default "NEW," still matches NEW because of the comma wrapping.
        if (("," + sSynTypes + ",").indexOf("," + "NEW".toUpperCase()
                + ",") >= 0) {
            // 新增类型不限制状态
            sStatusIds = null;
        } else if (("," + sSynTypes + ",").indexOf("," + "MODIFY".toUpperCase()
                + ",") >= 0) {
            sStatusIds = cSyn.getStatusIds();
        } else if (sSynTypes.equals("PUBLISH".toUpperCase())) {
            sStatusIds = String.valueOf(10);
        }

        // 获得满足条件的文档id
        String sWhereSql = cSyn.getWhereSql();
        // Builds the WCMCHNLDOC where clause whose three placeholders are bound below in order:
        // source channel, document start time, target channel.
        StringBuffer sbCommand = new StringBuffer(256);
        sbCommand.append("ChnlId=? and CrTime>=? and ");
        if (CMyString.isEmpty(sStatusIds)) {
            // Without a status list any status of 1 or higher qualifies.
            sbCommand.append("DocStatus>=1");
        } else {
            sbCommand.append("DocStatus in (");
            sbCommand.append(sStatusIds);
            sbCommand.append(')');
        }
        sbCommand.append(" and not exists(select 1 from WCMDOCSYN t where ");
        sbCommand.append("t.ChnlId=? and t.DocId=WCMCHNLDOC.DocId)");
        // The pair already recorded in WCMDOCSYN for the target channel is excluded in SQL, so
        // rerunning the initial sync does not transmit the same document again.
        if (!CMyString.isEmpty(sWhereSql)) {
            // 指定了同步的where条件
            sbCommand.append(" and exists(select 1 from WCMDocument where (");
            sbCommand.append(sWhereSql);
            sbCommand.append(") and WCMDocument.DocId=WCMChnlDoc.DocId)");
        }

        WCMFilter filter = new WCMFilter("WCMCHNLDOC", "", "");
        filter.setWhere(sbCommand.toString());
        // The bind order must match the placeholder order in the clause built above.
        filter.addSearchValues(cSrcChnl.getId());
        filter.addSearchValues(dtDocStartTime);
        filter.addSearchValues(cToChannel.getId());
        // Links are read by DocOrder descending and only RECID and DOCID are fetched; each
        // document is loaded separately below.
        filter.setOrder("DocOrder desc");
        filter.setSelect("RECID,DOCID");
        ChnlDocs cChnlDocs = new ChnlDocs(null);
        cChnlDocs.open(filter);
        if (logger.isDebugEnabled()) {
            logger.debug(filter);
        }

        if (cChnlDocs.isEmpty())
            return; // 文档不存在直接返回

        int nSize = cChnlDocs.size();
        int nTransType = cSyn.getTransmitType();
        // A copy (type 1) loads every column, because the copy needs the full record; mirror and
        // quote load only the listed columns.
        String sSelect = (nTransType == 1) ? "*"
                : "DOCID,DocTitle,DocType,DocKeyWords,DocStatus,DocKind,DocChannel,SiteId,SrcSiteId,CrDept,DocPeople,DocRelTime, DocSource,DocSourceName,CrUser,CrTime,ATTACHPIC";
        // 现在需要将这些文档转发给目标栏目
        for (int i = nSize - 1; i >= 0; i--) { // 从最后面的文档开始转发。
            // The loop runs from the last index, so the document with the lowest DocOrder is
            // transmitted first.
            ChnlDoc cCurChnlDoc = (ChnlDoc) cChnlDocs.getAt(i);
            if (cCurChnlDoc == null) // 连接已被删除
                continue;
            int nDocId = cCurChnlDoc.getDocId();
            // Each document goes through transmitDocument, which checks again whether it was
            // already synced and records it afterwards.
            Document doc = Document.findById(nDocId, sSelect);
            // 转发文档
            transmitDocument(doc, cSrcChnl, cToChannel, nTransType);
        }
    }

    /**
     * 辅助生成需要转发的文档时使用.
     *
     * @param fromDocument
     * @param cSrcChnl
     * @param cToChannel
     * @param nTransType
     * @return 转发后的文档
     * @throws WCMException
     */
    private Document transmitDocument(Document fromDocument, Channel cSrcChnl,
                                      Channel cToChannel, int nTransType) throws WCMException {
        // Shared transmit step for the Document paths and the initial sync; it returns the
        // document that now represents the content in the target channel.
        logger.debug("transmitDocument.....");
        DocumentMgr svDoc = this.getDocumentMgr();

        // 判断是否已经转发
        if (DocumentSyn.isSyned(cToChannel.getId(), fromDocument.getId())) {
            // An already-synced pair returns the source document unchanged, and no copy or record
            // is made.
            return fromDocument;
        }
        logger.debug("transmitDocument.1");
        // 转发文档
        logger.debug("[TransmitType=" + nTransType + "]");
        Report report = null;
        Document toDocument = fromDocument;
        switch (nTransType) {
            case 3:
                report = svDoc.mirrorTo(fromDocument, cSrcChnl, cToChannel);
                break;
            case 2:
                logger.debug("transmitDocument.2");
                report = svDoc.quoteTo(fromDocument, cSrcChnl, cToChannel);
                logger.debug("transmitDocument.3");
                break;
            case 1:
                // 处理表单数据的拷贝转发
                if (fromDocument.getKindId() > 0) {
                    // A document with a kind id above zero is form data and is copied through its
                    // MetaViewData.
                    toDocument = copyMetaViewData(fromDocument.getId(), fromDocument, cToChannel);
                    break;
                }
                // 处理普通新闻的拷贝转发
                toDocument = svDoc.copyDocument(fromDocument, cSrcChnl, cToChannel);
                // Appendixes, relations and replies are copied only when copyDocument returned a
                // different document, so they are never attached back onto the source.
                if (toDocument != null && toDocument.getId() != fromDocument.getId()) {
                    // 复制文档时同时拷贝附件等对象
                    m_oAppendixMgr.copyAppendixes(fromDocument, toDocument);
                    m_oRelationMgr.copyRelations(fromDocument, toDocument);
                    m_oDocReplyMgr.copyDocReplys(fromDocument, toDocument);
                }
                break;
            default:
                logger.error("auto transmit documents failed,caused by invalid transmit type[" + nTransType
                        + "]!");
                break;
        }
        // After the switch the pair is recorded for every branch, including an invalid transmit
        // type.
        if (report != null)
            logger.debug(report);
        // 记录已经被栏目转发
        this.recordTransmited(cToChannel.getId(), fromDocument.getId());
        return toDocument;
    }

    /**
     * Reacts only to channel-document links (type 614) whose ChnlId changed, treating the move as
     * a NEW sync into the new channel; other types and other property changes are ignored.
     */
    @Override
    public void notifyOnModifyObj(BaseObj obj, int nModifyFlag)
            throws WCMException {
        try {
            switch (obj.getWCMType()) {
                case 614:
                    ChnlDoc cChnlDoc = (ChnlDoc) obj;
                    // 不对废弃文档的同步处理
                    if (cChnlDoc.getStatusId() == 1028)  {
                        return;
                    }
                    // 不对更改其他属性的文档的同步处理
                    if (!cChnlDoc.isChangeProperty("ChnlId"))
                        return;
                    // As on add, only DOCKIND 0 is synchronised, and bDoPublish=true means no
                    // publishing happens on this path.
                    logger.debug("DOCKIND=" + cChnlDoc.getPropertyAsInt("DOCKIND",0));
                    if (cChnlDoc.getPropertyAsInt("DOCKIND",0) == 0) {
                        // The new ChnlId value, default 0, is resolved to a Channel; if the lookup
                        // gives null, the public overload returns without syncing.
                        synContent("NEW", Channel.findById(cChnlDoc
                                .getNewPropertyAsInt("ChnlId", 0)), cChnlDoc.getDocument(), true);
                    }
                    break;
                default:
                    return;
            }
        } catch (Throwable error) {
            // Any Throwable is logged and swallowed so the modification itself still completes.
            logger.error("Fail to syn content", error);
        }
    }
}
