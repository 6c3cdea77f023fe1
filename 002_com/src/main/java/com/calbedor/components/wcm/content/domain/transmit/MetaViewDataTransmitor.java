/*
 * Copies a metadata record (a document with view fields) from one channel to another and returns a
 * Report describing the outcome. The public copy compares the views bound to the source and target
 * channels. When they differ, it either runs the cross-view copy or returns a warning, depending
 * on system config. When they match, it clones an entity record or creates a new reference through
 * DocumentMgr. The cross-view copy fills target fields from same-named source fields, or from an
 * ini mapping found under the target view's folder and named after the source view. It then copies
 * appendix files, sets the publish URL into a link field and saves the new record. Parsed ini
 * mappings are kept in a static map shared by every instance.
 */
package com.calbedor.components.wcm.content.domain.transmit;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.metadata.service.MetaDataCenterServiceProvider;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.store.FileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Transmitor for metadata-view records; the three managers below are created by id through
 * DreamFactory when an instance is built and are shared by all copy paths.
 */
public class MetaViewDataTransmitor extends DefaultTransmitor {
    private static Logger logger = Logger.getLogger(MetaViewDataTransmitor.class);

    /**
     * Resolves which MetaView a channel is bound to; both copy entry points use it to compare
     * source and target views.
     */
    private IMetaViewEmployerMgr m_MetaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
            .createObjectById("IMetaViewEmployerMgr");

    /**
     * Supplies the field definitions of a view by view id, used by the cross-view copy for both
     * source and target views.
     */
    private IMetaDataDefCacheMgr m_MetaDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
            .createObjectById("IMetaDataDefCacheMgr");

    /**
     * Copies appendix rows from a source document to a newly created one after each successful
     * copy.
     */
    private AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");

    // url链接字段的字段名称
    public String m_LinkFieldName = "SrcPubURL";

    /**
     * Chooses between cross-view copy, warning report, entity copy and reference copy; failures
     * that are expected come back as Report messages rather than exceptions.
     */
    @Override
    public Report copy(Channel _fromChannel, Document _fromDocument, Channel _toChannel) throws WCMException {
        // 取得原栏目和目标栏目的视图
        // 如果它们的视图相同，则使用默认的数据表复制功能
        // 否则根据配置决定是否进行跨视图复制
        MetaView fromView = m_MetaViewEmployerMgr.getViewOfEmployer(_fromChannel);
        MetaView toView = m_MetaViewEmployerMgr.getViewOfEmployer(_toChannel);
        // 是否允许表单跨视图复制数据
        String scopydiffview = ConfigServer.getServer().getSysConfigValue(
                "ALLOW_COPY_DIFFERENT_VIEW", "true");
        // Matching ignores case, so "TRUE" enables cross-view copy and "no" disables it; the check
        // below also treats an empty value as enabled.
        boolean bcopyinanotherview = "true".equalsIgnoreCase(scopydiffview);
        //获取配置项失败的情况下默认true
        if (CMyString.isEmpty(scopydiffview))
            bcopyinanotherview = true;

        //如果视图不相同，则判断是否跨视图复制（后台配置性能）
        if ((fromView != null) && (toView != null) && (fromView.getId() != toView.getId())) {
            // Reached only when both views are found and their ids differ; if either view is null,
            // execution falls through to the same-view handling below.
            if (bcopyinanotherview)
                return copy2AnotherView(_fromChannel, _fromDocument, _toChannel);
            else {
                // Type 4 marks this report as a warning rather than a success or error message.
                Report warnreport = new Report(
                        "复制失败！ 复制的记录[" + _fromDocument.getTitle() + "]所在栏目[id="
                                + _fromChannel.getId() + "]" + "与目标栏目[id=" + _toChannel.getId()
                                + "]的视图不匹配!");
                // 警告类型
                warnreport.setType(4);
                return warnreport;
            }

        }

        // 以下为同视图的情况
        ChnlDoc fromChnlDoc = ChnlDoc.findByDocAndChnl(_fromDocument, _fromChannel);
        // Null means the document has no relation to the source channel, so there is nothing to
        // copy from.
        if (fromChnlDoc == null) {
            return new Report("复制失败！ 复制的文档[" + _fromDocument.getTitle() + "]不在当前栏目["
                    + _fromChannel.getName() + "]中!");
        }
        // An entity relation owns the record and gets a full clone; any other relation is a
        // reference and is copied as a new reference.
        if (fromChnlDoc.isEntity()) {
            return copy(fromChnlDoc, _toChannel);
        } else {
            return copyQuote(fromChnlDoc, _toChannel);
        }
    }

    /*
     * 根据一个实体文档的关联文档生成一个新的实体文档
     */
    private Report copy(ChnlDoc _fromChnlDoc, Channel _toChannel) throws WCMException {
        // Clones the record behind an entity relation, binds the clone to the target channel,
        // saves it, then copies doc level, optional workflow start and appendixes.
        User loginUser = ContextHelper.getLoginUser();
        int nSrcDocId = _fromChnlDoc.getDocId();
        // copy MetaViewData
        MetaViewData metaViewData = (MetaViewData) MetaViewData.findById(nSrcDocId);
        // The clone starts with the source record's properties; the view and target channel id are
        // set on it before it is saved.
        MetaViewData newMetaViewData = (MetaViewData) metaViewData.cloneToNewObj();
        MetaView view = metaViewData.getMetaView();
        newMetaViewData.setMetaView(view);
        newMetaViewData.setProperty("channelId", _toChannel.getId());

        // 处理多表情况
        if (view.isMultiTable()) {
            // For multi-table views the relation row lives in a per-view table, e.g. view 12 gives
            // table "WCMMetaRelation12" keyed by MetaDataId with the source doc id.
            String sTableName = "WCMMetaRelation" + view.getId();
            CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(sTableName, "MetaDataId");
            boolean bFind = oRelationTablePO.loadById(nSrcDocId, null);
            if (bFind) {
                Enumeration enPropNames = oRelationTablePO.getProperties().keys();
                while (enPropNames.hasMoreElements()) {
                    String sPropName = (String) enPropNames.nextElement();
                    // Only columns whose key begins with the upper-cased prefix "WCMMETATABLE" are
                    // carried onto the clone; e.g. "WCMMETATABLE3" is copied while "METADATAID" is
                    // skipped.
                    if (!sPropName.startsWith("WCMMetaTable".toUpperCase()))
                        continue;
                    newMetaViewData.setProperty(sPropName, oRelationTablePO.getProperty(sPropName));
                }
            }

            IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
                    .createObjectById("IMetaDataDefCacheMgr");
            // Fields that do not come from the main table are removed from the clone before
            // saving, so the clone keeps main-table fields plus the relation columns set above.
            HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(view.getId());
            for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
                MetaViewField field = (MetaViewField) iter.next();
                if (field == null || field.isFromMainTable())
                    continue;

                newMetaViewData.removeProperty(field.getName());
            }
        }
        // Saving assigns the clone its own id, which the following steps use to look up the
        // Document view of the new record.
        newMetaViewData.save(loginUser);

        // 设置ChnlDoc中新的文档的文档级别值
        Document newDoc = (Document) Document.findById(newMetaViewData.getId());
        // The new document takes the doc level of the source relation, not of the source document
        // itself.
        if (newDoc != null) {
            newDoc.setDocLevel(_fromChnlDoc.getDocLevleId());
            newDoc.save();
            // 复制时按配置启动一体化流程
            boolean bDocumentInFlowOnCopy = "true".equalsIgnoreCase(ConfigServer.getServer()
                    .getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));
            if (bDocumentInFlowOnCopy == true)
                WCMProcessServiceHelper.startDocumentInFlow(loginUser, newDoc, true);
        }
        // 增加复制时拷贝附件的处理
        if (metaViewData.getId() != newMetaViewData.getId()) {
            m_oAppendixMgr.copyAppendixes((Document) Document.findById(metaViewData.getId()),
                    Document.findById(newMetaViewData.getId()));
        }

        // Message text comes from I18NMessage with the Chinese fallback used when no localized
        // label is found.
        return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class,
                "MetaDataCenterServiceProvider.label26", "成功复制记录[")
                + metaViewData.getTitle()
                + I18NMessage.get(MetaDataCenterServiceProvider.class,
                "MetaDataCenterServiceProvider.label27", "]到栏目[") + _toChannel.getDispDesc() + "]！");
    }

    /*
     * 根据一个引用的文档关系创建的新的引用文档
     */
    private Report copyQuote(ChnlDoc _fromChnlDoc, Channel _toChannel) throws WCMException {
        // 查出引用文档所在栏目以及文档对象
        Channel fromChannel = _fromChnlDoc.getChannel();
        // The source channel and document are read from the relation; if either no longer exists,
        // a failure report is returned instead of throwing.
        if (fromChannel == null) {
            return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label28", "复制失败:文档的栏目[Id=")
                    + _fromChnlDoc.getChannelId()
                    + I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label29", "]不存在!"), null);
        }
        Document fromDocument = _fromChnlDoc.getDocument();
        if (fromDocument == null) {
            return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label30", "复制失败:文档[Id=")
                    + _fromChnlDoc.getDocId()
                    + I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label29", "]不存在!"), null);
        }

        // 调用引用复制方法，生成新的引用关系
        DocumentMgr oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
        // A null result is reported as an already existing reference of this document in the
        // target channel.
        Document newDoc = (Document) oDocumentMgr.copyDocument(fromDocument, fromChannel,
                _toChannel);
        if (newDoc == null) {
            return new Report(String.valueOf(fromDocument)
                    + I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label31", "在")
                    + _toChannel
                    + I18NMessage.get(MetaDataCenterServiceProvider.class,
                    "MetaDataCenterServiceProvider.label32", "下已存在引用关系!"), null);
        }
        // 增加复制时拷贝附件的处理
        if (newDoc.getId() != fromDocument.getId()) {
            // Appendixes are copied only when copyDocument produced a document with a new id.
            m_oAppendixMgr.copyAppendixes(fromDocument, newDoc);
        }

        return new Report(I18NMessage.get(MetaDataCenterServiceProvider.class,
                "MetaDataCenterServiceProvider.label26", "成功复制记录[")
                + newDoc.getTitle()
                + I18NMessage.get(MetaDataCenterServiceProvider.class,
                "MetaDataCenterServiceProvider.label27", "]到栏目[") + _toChannel.getDispDesc() + "]！");
    }

    /**
     * 跨视图进行复制，包括栏目、绑定模板、发布路径的支持
     *
     * @param _fromChannel
     * @param _fromDocument
     * @param _toChannel
     * @return 复制结果
     * @throws WCMException
     */
    @SuppressWarnings("unchecked")
    private Report copy2AnotherView(Channel _fromChannel, Document _fromDocument,
                                    Channel _toChannel) throws WCMException {
        // Builds a fresh record in the target view field by field, rather than cloning, because
        // the two views have different field sets.
        User loginUser = ContextHelper.getLoginUser();

        // 跨视图复制时把被复制的文件复制一份
        // 视图配置规则文件约定以源视图名称命名，存放在目标视图的文件夹下
        MetaView fromView = m_MetaViewEmployerMgr.getViewOfEmployer(_fromChannel);
        MetaView toView = m_MetaViewEmployerMgr.getViewOfEmployer(_toChannel);
        // 任一视图获取失败时抛出异常
        if ((fromView == null) || (toView == null)) {
            // The public copy calls this only after seeing both views non-null, so this guards
            // direct or future callers.
            throw new WCMException(I18NMessage.get(MetaViewDataTransmitor.class,
                    "MetaViewDataTransmitor.labe3", "获取栏目所配置的视图错误!"));
        }
        MetaViewData fromMetaData = MetaViewData.findById(_fromDocument.getId());
        // The new record starts empty in the target view; only defaults, mapped source values and
        // the link URL are set on it below.
        MetaViewData newMetaData = new MetaViewData(toView);
        // 设置到栏目属性
        newMetaData.setProperty("ChannelId", _toChannel.getId());

        String sConfigFilePath;
        String sIniName;
        HashMap mFromMetaViewFields = m_MetaDataDefCacheMgr.getMetaViewFields(fromView.getId());
        HashMap mNewMetaViewFields = m_MetaDataDefCacheMgr.getMetaViewFields(toView.getId());
        ArrayList oLinkFieldList = new ArrayList();
        // Example: source view "News" and target view id 7 give
        // <WCM_PATH>/app/application/7/News.ini, with cache key "News_" plus the target view name.
        sConfigFilePath = getConfigFilePath(fromView, toView);
        sIniName = fromView.getName() + "_" + toView.getName();
        // The mapping is read even when the file is absent; it is then empty but still cached
        // under the key.
        Map<String, String> mFiles2Files = readIniFile(sConfigFilePath, sIniName);
        boolean bContainsViewFiled2Copy = false;

        // Config mode is decided per call by whether the ini file exists, independently of what
        // readIniFile has cached.
        boolean bCopyWithConfig = isCopyWithConfig(fromView, toView);
        //遍历新的视图字段
        for (Iterator it = mNewMetaViewFields.entrySet().iterator(); it.hasNext();) {
            // Each target field is handled in turn: default value first, then a value from the
            // source record when a mapping exists, then link-field collection.
            Map.Entry entry = (Map.Entry) it.next();
            MetaViewField oViewField = (MetaViewField) entry.getValue();
            String sFieldName = oViewField.getName();

            //1 判断是否设置了默认值，如果不为空，则设置新的视图字段值为默认值
            if (!CMyString.isEmpty(oViewField.getDefaultValue())) {
                if(logger.isDebugEnabled()){
                    logger.debug("------------根据默认值设置字段-------------");
                    logger.debug("---key---" + sFieldName);
                    logger.debug("--value--" + oViewField.getDefaultValue());
                }
                // The default is set first so that a mapped source value, set further down,
                // overwrites it.
                newMetaData.setProperty(sFieldName, oViewField.getDefaultValue());
            }

            //2 判断是根据配置文件拷贝（存在配置文件时优先）还是同名拷贝
            Map tempMap = new HashMap();
            //判断是否根据配置文件进行拷贝
            if (bCopyWithConfig) {
                if(logger.isDebugEnabled())
                    logger.debug("------------根据配置文件设置-------------");
                // In config mode the target field's map key is looked up among the upper-cased ini
                // keys, so a match needs that key in upper case; in name mode it is looked up
                // among the source view's field keys.
                tempMap = mFiles2Files;
            }
            else {
                if(logger.isDebugEnabled())
                    logger.debug("------------根据同名字段设置-------------");
                tempMap = mFromMetaViewFields;
            }
            //如果存在于原始视图中，直接设置
            if (tempMap.containsKey(entry.getKey())) {
                //获取新字段对应的原始字段名称
                String sFromFieldName = sFieldName;
                if (bCopyWithConfig) {
                    // The ini value is the upper-cased source field name; in name mode the target
                    // field name is used unchanged as the source name.
                    sFromFieldName = mFiles2Files.get(sFieldName.toUpperCase());
                }
                String sFromFieldValue = fromMetaData.getPropertyAsString(sFromFieldName);
                if(logger.isDebugEnabled()) {
                    logger.debug("---key---" + sFieldName + " " + sFromFieldName);
                    logger.debug("--value--" + sFromFieldValue);
                }
                // The source value is copied as a string, and setting it marks that at least one
                // field was copied.
                newMetaData.setProperty(sFieldName, sFromFieldValue);

                //存在可复制的字段
                bContainsViewFiled2Copy = true;
                //附件字段（类型8）需要复制附件文件
                if (oViewField.getType() == 8) {
                    // Type 8 fields hold appendix lists; the physical files are duplicated and the
                    // value set just above is replaced with the new file names.
                    renderAppendixField(oViewField, sFieldName, newMetaData, fromMetaData);
                }
            }
            // 把link字段（类型18）存储进oLinkList中，设置发布路径使用
            if (oViewField.getType() == 18)
                oLinkFieldList.add(oViewField);
        }
        // 配置项为false时，如果复制的文档为空，不进行复制工作
        boolean bAllowNull = "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue(
                "MetaViewData_Copy_Allow_Null", "true"));
        // Only when MetaViewData_Copy_Allow_Null is not "true" does an empty copy fail; defaults
        // alone do not count, since the flag is set only by a mapped field.
        if (!bAllowNull && !bContainsViewFiled2Copy)
            return new Report(CMyString.format(
                    "复制文档[{0}]到栏目[{1}]失败!由于复制后的记录为空!",
                    new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}));

        // 设置数据的发布路径（发布路径的产生依赖于默认模版）
        // 1 获取源文档的栏目和文档对象
        IPublishFolder folder = (IPublishFolder) PublishElementFactory
                .makeElementFrom(_fromChannel);
        // The URL comes from publishing the source document in the source channel, so the copy
        // points back to the original's published page.
        IPublishContent content = PublishElementFactory.makeContentFrom(_fromDocument, folder);
        // 2 生成用于返回url的对象
        WCMContentPublishConfig config = new WCMContentPublishConfig(loginUser, content);
        // Link 字段在2个或2个以上的情况下处理
        if (oLinkFieldList.size() >= 2) {
            // With two or more type-18 fields, only a target field whose name equals SrcPubURL
            // ignoring case receives the URL; if none matches, no URL is set.
            Iterator itLink = mNewMetaViewFields.keySet().iterator();
            String sLinkFieldName;
            while (itLink.hasNext()) {
                sLinkFieldName = (String) itLink.next();
                if (m_LinkFieldName.equalsIgnoreCase(sLinkFieldName)) {
                    newMetaData.setProperty(m_LinkFieldName, config.getURL());
                }
            }
        } else if (oLinkFieldList.size() == 1) { // 仅有一个
            MetaViewField oLinkField = (MetaViewField) oLinkFieldList.get(0);
            // With exactly one link field, it receives the URL whatever its name.
            newMetaData.setProperty(oLinkField.getName(), config.getURL());
        } else { // 没有[0]
            logger.debug("没有设置存放发布路径的Link字段！");
        }

        // Any exception from save, such as a failed field check, is rethrown as WCMException with
        // the document title and target channel in the message.
        try {
            // 3 保存新的数据
            newMetaData.save(loginUser);
        } catch (Exception e) {
            throw new WCMException(
                    CMyString.format(
                            "跨视图复制记录[{0}]到栏目[{1}]失败,校验条件不满足：",
                            new String[]{
                                    _fromDocument.getTitle(),
                                    _toChannel.getDispDesc()
                            })
                            + e.getMessage(), e);
        }

        // 设置ChnlDoc中新的文档的文档级别值
        Document newDoc = (Document) Document.findById(newMetaData.getId());
        if (newDoc != null) {
            // 4 设置“上次ID”
            newDoc.setOutUpId(_fromDocument.getId());
            // Relies on the source document still being related to the source channel; its doc
            // level is copied to the new document.
            newDoc.setDocLevel(ChnlDoc.findByDocAndChnl(_fromDocument, _fromChannel)
                    .getDocLevleId());
            newDoc.save();
            // 复制时按配置启动一体化流程
            boolean bDocumentInFlowOnCopy = "true".equalsIgnoreCase(ConfigServer.getServer()
                    .getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));
            if (bDocumentInFlowOnCopy == true)
                WCMProcessServiceHelper.startDocumentInFlow(loginUser, newDoc, true);
        }
        // 增加复制时拷贝附件的处理
        if (fromMetaData.getId() != newMetaData.getId()) {
            // Appendix rows are copied between the Document views of the source and new records
            // once the ids differ.
            m_oAppendixMgr.copyAppendixes(Document.findById(fromMetaData.getId()), Document
                    .findById(newMetaData.getId()));
        }

        // Success text is formatted with the source title as {0} and the target channel
        // description as {1}.
        return new Report(CMyString.format(I18NMessage.get(DocumentServiceProvider.class,
                "DocumentServiceProvider.label99", "成功复制文档[{0}]到栏目[{1}]!"),
                new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}));
    }

    /**
     * 拷贝跨视图中的附件字段使用
     * 功能：在跨视图复制的时候，复制新视图与原视图之间的同名附件字段。
     *
     * @param _oMetaViewField 新视图字段对象
     * @param _sNewFileName   新视图附件名称
     * @throws WCMException
     */
    private void renderAppendixField(MetaViewField _oMetaViewField, String _sNewFileName,
                                     MetaViewData _oNewMetaViewData, MetaViewData _oFromMetaViewData) throws WCMException {
        // The value is read from the source record under the target field's name, so this serves
        // fields that share a name across both views.
        String sFieldName = _oMetaViewField.getName();
        // 被拷贝文档的附件字段值
        //格式名称,大小,注释;文件名称,大小,注释;
        String sFieldValue = _oFromMetaViewData.getPropertyAsString(sFieldName);
        //如果为空直接返回
        if (CMyString.isEmpty(sFieldValue))
            return;

        // Entries are separated by ";" and trailing empty entries are dropped by split; e.g.
        // "a.doc,10,x;b.doc,5,y;" yields two entries.
        String[] sAppendixFileAllNames = sFieldValue.split(";");
        int length = sAppendixFileAllNames.length;
        StringBuffer sbNewValue = new StringBuffer();
        String sAppendixFileAllName, sAppendixName;
        for (int i = 0; i < length; i++) {
            sAppendixFileAllName = sAppendixFileAllNames[i];
            // The stored file name is the part before the first comma in each entry.
            sAppendixName = sAppendixFileAllName.split(",")[0];
            //兼容非Q2转换未进行赋值或者复制生成的非Q2数据内容
            if (!FilesMan.isValidFile(sAppendixName, "P0")
                    && !FilesMan.isValidFile(sAppendixName, "W0")) {
                // Names not valid as P0 or W0 files are kept as they are, so values not produced
                // by the file store pass through unchanged.
                sbNewValue.append(sAppendixFileAllName).append(";");
                continue;
            }
            //copy文件
            String sNewValue = FilesMan.getFilesMan().copyWCMFile(sAppendixName,
                    "P0");
            //替换内容并追加
            sAppendixFileAllName = sAppendixFileAllName.replaceAll(sAppendixName, sNewValue);
            // The entry gets the new file name in place of the old one; replaceAll treats the old
            // name as a regular expression and replaces every occurrence in the entry.
            sbNewValue.append(sAppendixFileAllName).append(";");
        }
        String sNewValues = sbNewValue.toString();
        // Drops the final separator, e.g. "c1.doc,10,x;c2.doc,5,y;" becomes
        // "c1.doc,10,x;c2.doc,5,y".
        sNewValues = sNewValues.substring(0, sNewValues.lastIndexOf(";"));

        // 设置新的值
        if (CMyString.isEmpty(_sNewFileName)) {
            // An empty target name falls back to the source field's own name.
            _oNewMetaViewData.setProperty(sFieldName, sNewValues);
        } else {
            _oNewMetaViewData.setProperty(_sNewFileName, sNewValues);
        }
    }

    /**
     * Mapping files are named as the source view name plus this suffix.
     */
    private static String FILE_SUFFIX = ".ini";

    /**
     * 存储视图之间复制的配置文件缓存
     *
     */
    private static Map<String, Map<String, String>> VIEW_INI_MAP = new HashMap<String, Map<String, String>>();

    /**
     * 判断当前视图是否获取了相关的配置文件
     * @param _fromView
     * @param _toView
     * @return
     * @throws WCMException
     */
    private boolean isCopyWithConfig(MetaView _fromView, MetaView _toView) throws WCMException {
        // True only when the ini file for this pair of views exists on disk at the time of the
        // call.
        String sConfigFilePath = getConfigFilePath(_fromView, _toView);
        return CMyFile.fileExists(sConfigFilePath);
    }

    /**
     * 根据视图文件的命名规定，返回存放配置的路径
     * @param _fromView
     * @param _toView
     * @return
     * @throws WCMException
     */
    private String getConfigFilePath(MetaView _fromView, MetaView _toView) throws WCMException {
        // The path is WCM_PATH, the app folder (default "app"), "application", then the target
        // view id, then the source view name with ".ini".
        String sFileName = _fromView.getName() + FILE_SUFFIX;
        String sDomain = ConfigServer.getServer().getInitProperty("WCM_PATH");
        String sApp = ConfigServer.getServer().getSysConfigValue("APP_PATH_NAME", "app");

        String sUrl = CMyString.setStrEndWith(sDomain, File.separatorChar) + sApp + File.separatorChar
                + "application" + File.separatorChar;
        sUrl += _toView.getId();
        sUrl = CMyString.setStrEndWith(sUrl, File.separatorChar);
        sUrl += sFileName;
        return sUrl;
    }


    /**
     * 获取视图之间字段转换的映射关系，键和值统一转为大写
     *
     * 读取结果按 _sMapKey 缓存
     *
     * @param _sFileFullPath
     * @param _sMapKey
     * @return
     */
    private Map<String, String> readIniFile(String _sFileFullPath, String _sMapKey)
            throws WCMException {
        // Returns the cached mapping for the key without checking the path or the file again;
        // entries are only ever added, so a changed ini file is not re-read while one is cached.
        if (_sMapKey != null && VIEW_INI_MAP.get(_sMapKey) != null) {
            logger.debug("从cache中获取:" + VIEW_INI_MAP.get(_sMapKey));
            return VIEW_INI_MAP.get(_sMapKey);
        }

        Map<String, String> oIniMap = new HashMap<String, String>();
        Properties iniFile = new Properties();
        try {
            // A missing file, or an IOException while loading, leaves the properties empty, which
            // produces an empty mapping.
            if (CMyFile.fileExists(_sFileFullPath)) {
                iniFile.load(new FileService(_sFileFullPath).getInputStream());
            }
        } catch (IOException e) {
            logger.error("获取视图配置规则文件出现错误！", e);
        }
        Enumeration enKeys = iniFile.keys();
        while (enKeys.hasMoreElements()) {
            String sKey = enKeys.nextElement().toString();
            // Blank values are skipped; keys and values are upper-cased so later lookups ignore
            // case, e.g. "title = Subject" becomes TITLE mapped to SUBJECT.
            String sValue = iniFile.getProperty(sKey).trim();
            if (sValue.length() == 0)
                continue;
            //忽略大小写在此统一转变
            oIniMap.put(sKey.toUpperCase(), sValue.toUpperCase());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("---Map---" + oIniMap);
            logger.debug("filePath:" + _sFileFullPath);
        }
        // Stored even when empty, so later calls with the same view pair reuse it.
        VIEW_INI_MAP.put(_sMapKey, oIniMap);

        return oIniMap;
    }

}
