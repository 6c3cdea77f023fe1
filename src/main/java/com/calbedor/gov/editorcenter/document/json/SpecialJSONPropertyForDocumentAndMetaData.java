/*
 * Adds derived, display-ready keys to the property map of a document or metadata record as it is
 * turned into JSON. transformSpecialPropertyMap runs a fixed chain of handlers over the same
 * hProperties map. Most handlers first check a per-key JSON special flag through isSpecialJsonOpen
 * and do nothing unless it is "true". They then load related data (attachments, related news,
 * other channels, classification names, channel names, WeChat usage) through the manager fields or
 * static finders and write it back under new or existing keys. Some handlers read keys that the
 * caller or an earlier handler put in the map, so the call order matters. Caught failures are
 * logged with an error and a warning, and the map keeps whatever had been added up to that point.
 */
package com.calbedor.gov.editorcenter.document.json;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.ISpecialJSONPropertyParser;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.gov.common.log.enums.SystemWarn;
import com.calbedor.gov.editorcenter.document.DocumentConstants;
import com.calbedor.gov.editorcenter.document.enums.TopTypeEnum;
import com.calbedor.gov.editorcenter.site.SiteMgr;
import com.calbedor.gov.editorcenter.weixin.persistent.WXMessageContents;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.NullValue;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Plugged in as a special-property parser; registerClassNames tells which object classes it is
 * applied to, and transformSpecialPropertyMap is the single entry point per object.
 */
public class SpecialJSONPropertyForDocumentAndMetaData implements ISpecialJSONPropertyParser {

    private static Logger logger = Logger.getLogger(SpecialJSONPropertyForDocumentAndMetaData.class);

    /**
     * Manager instances are looked up by id through DreamFactory once per parser instance and
     * shared by every handler below.
     */
    private AppendixMgr appendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
    private RelationMgr relationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
    private DocumentMgr documentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
    private SiteMgr siteMgr = (SiteMgr) DreamFactory.createObjectById("ISiteMgr");
    private IMetaDataDefCacheMgr dataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory.createObjectById("IMetaDataDefCacheMgr");

    /**
     * Extension property key under which each picture appendix carries its read URL, set in
     * dowithAppendix, the open-data picture case and dowithAttachFieldPart.
     */
    private static final String APPFILEURL = "APPFILEURL";
    /**
     * Width passed to getReadImgURL for appendix pictures; the thumbnail and WeChat cover handlers
     * pass their own literal widths.
     */
    private static final int PICWIDTH = 600;

    /**
     * Handlers run in this order; dowithRealValue walks every key present at its turn, including
     * those just added by the three handlers above, and skips any key that has no view field.
     */
    @Override
    public void transformSpecialPropertyMap(BaseObj obj, Map<String, Object> hProperties) {
        // 附件信息处理
        this.dowithAppendix(obj, hProperties);
        // 关联新闻处理
        this.dowithRelation(obj, hProperties);
        // 文档多发
        this.dowithOtherPublish(obj, hProperties);
        // The two branches are exclusive, so a ViewDocument gets neither the metadata display
        // values nor the DOCHTMLCON rewrite, only the shared handlers.
        if (obj instanceof MetaViewData) {
            // 替换数据的显示值、文档对应的id和状态
            this.dowithRealValue((MetaViewData) obj, hProperties);
            this.dowithMetaIdAndStatus((MetaViewData) obj, hProperties);
        } else if (obj instanceof Document) {
            // 文档正文
            this.dowithFieldsOfDocument((Document) obj, hProperties);
        }
        // 多图列表显示图像问题
        this.dowithThumbFiles(obj, hProperties);
        // Unlike most handlers here, channel names are added on every call, with no special flag
        // to switch them off.
        dowithChannelName(hProperties);
        // 处理额外字段
        this.dowithAdditionalProperties(obj, hProperties);
        // 处理微信素材
        this.dowithWeixinSucai(obj, hProperties);
        //处理微信封面图
        this.dowithWeixinCoverPic(obj, hProperties);
        //处理开放数据附件
        this.dowithOpenDataSpecialHandle(obj, hProperties);
        // 处理开放数据相关新闻的元数据
        this.dowithOpenDataRelationNews(obj, hProperties);
        //处理元数据附件属性
        this.dowithAttachFieldPart(obj, hProperties);
    }

    /**
     * True only when the special value for the key is the string "true" in any letter case; a
     * missing value gives false because equalsIgnoreCase(null) is false.
     */
    private boolean isSpecialJsonOpen(String sKey) {
        return Boolean.TRUE.toString().equalsIgnoreCase((String) WCMJSONHelper.getJSONSpecial(sKey));
    }

    /**
     * 置顶文档参数：置顶状态（永久置顶、限时置顶、未置顶）
     *
     * @param obj
     * @param hProperties
     */
    private void dowithToppedDoc(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.TOP_TYPE)) {
            return;
        }

        // Starts as NONE, so NONE is written when the priority is empty, zero or negative, or when
        // parsing fails before the assignment below.
        int toppedStatus = TopTypeEnum.NONE.value;
        try {
            CMyDateTime invalidTime = (CMyDateTime) hProperties.get("INVALIDTIME");
            // The priority can arrive as any object, so it is turned into a string and parsed
            // instead of being cast.
            String docOrderPriStr = CMyString.showObjNull(hProperties.get("DOCORDERPRI"));
            int docOrderPri = 0;
            if (!CMyString.isEmpty(docOrderPriStr)) {
                docOrderPri = Integer.parseInt(docOrderPriStr);
            }
            // Example: DOCORDERPRI 5 with no INVALIDTIME gives ALWAYS; the same priority with a
            // set INVALIDTIME gives TIME_LIMITED; DOCORDERPRI 0 stays NONE.
            if (docOrderPri > 0) {
                toppedStatus = invalidTime == null || invalidTime.isNull() ? TopTypeEnum.ALWAYS.value : TopTypeEnum.TIME_LIMITED.value;
            }
        } catch (Exception e) {
            logger.error("设置置顶状态参数失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "设置置顶状态参数失败,文档ID=" + obj.getId(), e);
        }

        // Written whenever the flag is open, even after a failure, so clients always find
        // TOP_TYPE.
        hProperties.put(DocumentConstants.FieldName.TOP_TYPE, toppedStatus);
    }

    private void dowithThumbFiles(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.THUMBFILES)) {
            return;
        }

        // Defaults give an empty LogoURL and an empty THUMBFILES array when the field is empty.
        String logoUrl = "";
        String[] thumbFiles = new String[0];
        try {
            String sThumbFiles = obj.getPropertyAsString(DocumentConstants.FieldName.THUMBFILES);
            if (!CMyString.isEmpty(sThumbFiles)) {
                // Both semicolons and commas act as separators: "a.jpg;b.jpg,c.jpg" becomes three
                // entries.
                sThumbFiles = sThumbFiles.replaceAll(";", ",");
                thumbFiles = sThumbFiles.split(",");
                // The small 50-wide logo URL must be built from the first raw name before the loop
                // below replaces thumbFiles[0] with its 600-wide URL.
                logoUrl = WCMServiceHelper.getReadImgURL(thumbFiles[0], 50);
                for (int i = 0; i < thumbFiles.length; i++) {
                    thumbFiles[i] = WCMServiceHelper.getReadImgURL(thumbFiles[i], 600);
                }
            }
        } catch (Exception e) {
            logger.error("处理缩略图字段失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理缩略图字段失败，文档ID=" + obj.getId(), e);
        }

        // Both keys are written even after a caught failure, holding whatever values had been
        // reached.
        hProperties.put("LogoURL", logoUrl);
        hProperties.put(DocumentConstants.FieldName.THUMBFILES, thumbFiles);
    }

    private void dowithAppendix(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.ALLAPPENDIX)) {
            return;
        }

        // 附件处理
        try {
            // For a ViewDocument or MetaViewData the attachments belong to the wrapped Document
            // that getDocument unwraps.
            Document document = getDocument(obj);
            WCMFilter filter = new WCMFilter();
            filter.setPageSize(1000);
            Appendixes appendixes = appendixMgr.getAppendixes(document, filter);
            int nAllAppendixSize = appendixes.size();
            // Each bucket is sized to the full count because any single type could hold every
            // appendix.
            Appendixes appendixesPic = new Appendixes(null, nAllAppendixSize, 1);
            Appendixes appendixesFile = new Appendixes(null, nAllAppendixSize, 1);
            Appendixes appendixesVideo = new Appendixes(null, nAllAppendixSize, 1);
            for (int i = 0; i < nAllAppendixSize; i++) {
                Appendix appendix = (Appendix) appendixes.getAt(i);
                if (appendix != null) {
                    // Flags other than 20, 10 and 50 are left out of all three buckets; the last
                    // case needs no break since nothing follows it.
                    switch (appendix.getFlag()) {
                        // 图片类型
                        case 20:
                            appendixesPic.addElement(appendix);
                            appendix.setExtProperty(APPFILEURL, WCMServiceHelper.getReadImgURL(appendix.getFile(), PICWIDTH));
                            break;
                        // 文件类型
                        case 10:
                            appendixesFile.addElement(appendix);
                            break;
                        // 视频类型
                        case 50:
                            appendixesVideo.addElement(appendix);
                    }
                }
            }
            // The three keys are put only after the whole loop succeeds, so a failure leaves none
            // of them in the map.
            hProperties.put(DocumentConstants.FieldName.DOCRELPIC, appendixesPic);
            hProperties.put(DocumentConstants.FieldName.DOCRELFILE, appendixesFile);
            hProperties.put(DocumentConstants.FieldName.DOCRELVIDEO, appendixesVideo);
        } catch (Exception e) {
            logger.error("处理附件失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理附件失败, 文档ID=" + obj.getId(), e);
        }
    }

    private void dowithOpenDataSpecialHandle(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen("OPENDATAALLAPPENDIX")) {
            return;
        }
        // SPECIALHANDLE is expected to map a field-type code (the key) to a field name (the
        // value); the named field on obj holds a comma-separated list of ids to resolve.
        Map<String, Object> specialhandle = obj.getExtProperties();
        HashMap hashMap = null;
        if (specialhandle != null && !specialhandle.isEmpty()) {
            hashMap = (HashMap) specialhandle.get("SPECIALHANDLE");
        }
        if (hashMap != null) {
            Set entryset = hashMap.entrySet();
            Iterator iter = entryset.iterator();
            Map.Entry entry = null;
            while (iter.hasNext()) {
                entry = (Map.Entry) iter.next();
                List result;
                // Codes 10 and 23 add a "<field>_Name" list of names beside the field, codes 8, 32
                // and 33 replace the field's value with the loaded Appendixes, and any other code
                // is ignored.
                switch (Integer.parseInt(entry.getKey().toString())) {
                    case 10://分类法
                        String classIds = (String) obj.getProperty(entry.getValue().toString());
                        try {
                            // Example: entry 10 to "SUBJECT" with value "3,5" puts SUBJECT_Name as
                            // the names of classes 3 and 5, in that order.
                            result = getClassDesc(CMyString.showObjNull(classIds));
                            hProperties.put(entry.getValue().toString() + "_Name", (ArrayList) result);
                        } catch (WCMException e) {
                            logger.error("处理分类法失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理分类法失败, 文档ID=" + obj.getId(), e);
                        }
                        break;
                    case 8://附件
                        String IDs = (String) obj.getProperty(entry.getValue().toString());
                        Appendixes appendixes = null;
                        try {
                            appendixes = appendixMgr.getAppendixesByIds(IDs);
                            hProperties.put(entry.getValue().toString(), appendixes);
                        } catch (WCMException e) {
                            logger.error("处理附件失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理附件失败, 文档ID=" + obj.getId(), e);
                        }
                        break;
                    case 32://图片
                        String picIDs = (String) obj.getProperty(entry.getValue().toString());
                        try {
                            Appendixes picAppendixes = appendixMgr.getAppendixesByIds(picIDs);
                            //附加图片路径
                            for (int i = 0; i < picAppendixes.size(); i++) {
                                Appendix appendix = (Appendix) picAppendixes.getAt(i);
                                // Picture appendixes get the same APPFILEURL extension property as
                                // in dowithAppendix, so clients can treat both lists alike.
                                appendix.setExtProperty(APPFILEURL, WCMServiceHelper.getReadImgURL(appendix.getFile(), PICWIDTH));
                            }
                            hProperties.put(entry.getValue().toString(), picAppendixes);
                        } catch (WCMException e) {
                            logger.error("处理附件失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理附件失败, 文档ID=" + obj.getId(), e);
                        }
                        break;
                    case 23://栏目树
                        String channelIDs = (String) obj.getProperty(entry.getValue().toString());
                        Channels channels = null;
                        try {
                            // If this lookup fails, channels stays null and the check below skips
                            // the name lookup, so no "_Name" key is added for this field.
                            channels = Channels.findByIds(ContextHelper.getLoginUser(), channelIDs);
                        } catch (WCMException e) {
                            logger.error("处理栏目树失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理栏目树失败, 文档ID=" + obj.getId(), e);
                        }
                        if (channels != null && !channels.isEmpty()) {
                            try {
                                result = siteMgr.getChannelDescs(channels);
                                hProperties.put(entry.getValue().toString() + "_Name", (ArrayList) result);
                            } catch (WCMException e) {
                                logger.error("处理栏目树失败！", e);
                                SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                        SystemWarn.RESPONSE.type, "处理栏目树失败, 文档ID=" + obj.getId(), e);
                            }
                        }
                        break;
                    case 33://视频
                        String videoIds = (String) obj.getProperty(entry.getValue().toString());
                        try {
                            Appendixes videoAppendixes = appendixMgr.getAppendixesByIds(videoIds);
                            hProperties.put(entry.getValue().toString(), videoAppendixes);
                        } catch (WCMException e) {
                            logger.error("处理附件失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理附件失败, 文档ID=" + obj.getId(), e);
                        }

                }
            }
        }
    }

    /**
     * Splits the comma list, skips empty pieces and collects each class's name; "3,,5" yields two
     * names and "" yields an empty list, while a non-numeric piece throws NumberFormatException.
     */
    private List getClassDesc(String classIds) throws WCMException {
        List result = new ArrayList();
        String[] classArrays = classIds.split(",");
        for (int i = 0; i < classArrays.length; i++) {
            String temp = classArrays[i];
            if (!CMyString.isEmpty(temp)) {
                ClassInfo classInfo = ClassInfo.findById(Integer.parseInt(temp));
                result.add(classInfo.getName());
            }
        }
        return result;
    }

    /**
     * Builds one map per relation: the relation's properties plus RELDOCTITLE, the title of the
     * document it points to.
     */
    private void dowithRelation(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.DOCRELNEWS)) {
            return;
        }

        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        try {
            Document document = getDocument(obj);
            Relations relations = relationMgr.getRelations(document);
            for (int i = 0; i < relations.size(); i++) {
                Relation relation = (Relation) relations.getAt(i);
                Document relDocument = Document.findById(relation.getRelDocId());
                Map<String, Object> properties = relation.cloneProperties();
                properties.put("RELDOCTITLE", relDocument.getTitle());
                resultList.add(properties);
            }
        } catch (Exception e) {
            logger.error("处理相关新闻失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理相关新闻失败, 文档ID=" + obj.getId(), e);
        }

        // Always written when the flag is open; it is empty without relations and holds the
        // entries built before a failure otherwise.
        hProperties.put(DocumentConstants.FieldName.DOCRELNEWS, resultList);
    }

    /**
     * 开放数据特殊处理相关新闻的元数据
     *
     * @param obj
     * @param hProperties
     */
    private void dowithOpenDataRelationNews(BaseObj obj, Map<String, Object> hProperties) {
        // Handles only SPECIALHANDLE entries with code 31, whose field holds relation ids; the
        // field's value is replaced by those relations with titles attached.
        if (!isSpecialJsonOpen("OPENDATAALLRELATIONNEWS")) {
            return;
        }
        try {
            Map<String, Object> specialhandle = obj.getExtProperties();
            HashMap hashMap = null;
            if (specialhandle != null && !specialhandle.isEmpty()) {
                hashMap = (HashMap) specialhandle.get("SPECIALHANDLE");
            }
            if (hashMap != null) {
                Set entryset = hashMap.entrySet();
                Iterator iter = entryset.iterator();
                Map.Entry entry;
                while (iter.hasNext()) {
                    entry = (Map.Entry) iter.next();
                    // Entries with other codes are left to dowithOpenDataSpecialHandle; a
                    // non-numeric key throws here and lands in the outer catch, ending the loop.
                    if (Integer.parseInt(entry.getKey().toString()) == 31) {
                        String iDs = (String) obj.getProperty(entry.getValue().toString());
                        Relations relations = null;
                        try {
                            relations = relationMgr.getRelationsByIDs(iDs);
                            hProperties.put(entry.getValue().toString(), addRelationNewsTitle(relations));
                        } catch (WCMException e) {
                            logger.error("处理相关新闻失败！", e);
                            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                                    SystemWarn.RESPONSE.type, "处理相关新闻失败, 文档ID=" + obj.getId(), e);
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("处理相关新闻失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理相关新闻失败, 文档ID=" + obj.getId(), e);
        }
    }

    /**
     * Sets RELDOCTITLE on each relation in place and returns the same collection it was given.
     */
    private Relations addRelationNewsTitle(Relations relations) throws WCMException {
        for (int i = 0; i < relations.size(); i++) {
            Relation relation = (Relation) relations.getAt(i);
            Document document = Document.findById(relation.getRelDocId());
            relation.setExtProperty("RELDOCTITLE", document.getTitle());
        }
        return relations;
    }

    private void dowithOtherPublish(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.OTHERPUBLISH)) {
            return;
        }

        try {
            Document document = getDocument(obj);
            // 排除文档所属栏目下的记录
            WCMFilter filterForRemovEntity = new WCMFilter("", " ChnlId<>DocChannel AND DOCSTATUS > 0", "");
            ChnlDocs chnlDocs = documentMgr.getChnlDocs(document.getId(), 0, filterForRemovEntity);
            hProperties.put(DocumentConstants.FieldName.OTHERPUBLISH, chnlDocs);
        } catch (Exception e) {
            logger.error("处理ChnlDoc失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理ChnlDoc失败, 文档ID=" + obj.getId(), e);
        }
    }

    /**
     * transformSpecialPropertyMap branches only on MetaViewData and Document; a ViewDocument is
     * reached by the shared handlers, which unwrap it through getDocument.
     */
    @Override
    public String[] registerClassNames() {
        String[] interestedClassNames = {Document.class.getName(), MetaViewData.class.getName(), ViewDocument.class.getName()};
        return interestedClassNames;
    }

    /**
     * 增加栏目的名称字段
     *
     * @param _hProperties
     */
    private void dowithChannelName(Map<String, Object> _hProperties) {
        try {
            // Each key found gets a "<key>NAME" entry and also overwrites CHANNELNAME, so
            // CHANNELNAME ends up with the last key present in this order.
            String[] pKeys = new String[]{"CHNLID", "CHANNELID", "DOCCHANNEL", "CHANNEL"};
            for (String sKey : pKeys) {
                if (_hProperties.containsKey(sKey)) {
                    // Example: DOCCHANNEL 12 with no channel found gives DOCCHANNELNAME "未知[12]";
                    // a value that is not a Number throws and stops the remaining keys.
                    int nChnlId = ((Number) _hProperties.get(sKey)).intValue();
                    Channel channel = Channel.findById(nChnlId);
                    _hProperties.put(sKey + "NAME", channel == null ? "未知[" + nChnlId + "]" : channel.getDesc());
                    _hProperties.put("CHANNELNAME", channel == null ? "未知[" + nChnlId + "]" : channel.getDesc());
                }
            }
        } catch (Exception e) {
            logger.error("处理栏目失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理栏目失败", e);
        }
    }

    /**
     * Returns null for any object that is none of the three registered types, which then fails
     * inside the callers' try blocks.
     */
    private Document getDocument(BaseObj obj) throws WCMException {
        Document document = null;
        if (obj instanceof Document) {
            document = (Document) obj;
        }
        if (obj instanceof ViewDocument) {
            document = ((ViewDocument) obj).getDocument();
        }
        if (obj instanceof MetaViewData) {
            document = ((MetaViewData) obj).getDocument();
        }
        return document;
    }

    /**
     * Null for anything but MetaViewData, which makes doWithIsCopy report 0 for documents.
     */
    private MetaViewData getMetaViewData(BaseObj obj) throws WCMException {
        if (obj instanceof MetaViewData) {
            return (MetaViewData) obj;
        }
        return null;
    }

    /**
     * Each of the three handlers has its own flag check; this catch guards anything they do not
     * catch themselves, and the three do not depend on each other's output.
     */
    private void dowithAdditionalProperties(BaseObj obj, Map<String, Object> hProperties) {
        try {
            // 处理置顶相关字段参数
            this.dowithToppedDoc(obj, hProperties);
            // 配置操作时间戳
            this.doWithOperTimeStamp(obj, hProperties);
            // 设置是否复制标记
            this.doWithIsCopy(obj, hProperties);
        } catch (Exception e) {
            logger.error("处理额外字段失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理额外字段失败, 文档ID=" + obj.getId(), e);
        }
    }

    /**
     * 设置操作时间戳：(排序方式:最近操作时间)
     * PUBSTATUS为已定时发布时,时间戳取文档发布时间(DOCPUBTIME)
     * 其他情况取操作时间(OPERTIME)
     *
     * @param obj
     * @param hProperties
     */
    private void doWithOperTimeStamp(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen(DocumentConstants.FieldName.OPERTIMESTAMP)) {
            return;
        }

        // Zero is written when no usable time is found.
        long operTimestamp = 0;
        try {
            CMyDateTime operTime = (CMyDateTime) hProperties.get("OPERTIME");
            String pubStatusStr = CMyString.showObjNull(hProperties.get("PUBSTATUS"));
            if (!CMyString.isEmpty(pubStatusStr)) {
                int pubStatus = Integer.parseInt(pubStatusStr);
                // Example: a timing-published record with DOCPUBTIME set sorts by its publish time
                // in epoch milliseconds; any other status or an unparsable one keeps OPERTIME.
                if (MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches(pubStatus)) {
                    // 状态为已定时发布时间戳取文档发布时间
                    operTime = (CMyDateTime) hProperties.get("DOCPUBTIME");
                }
            }
            // A missing or null-valued time leaves the stamp at 0 instead of throwing.
            if (operTime != null && !operTime.isNull()) {
                operTimestamp = operTime.getDateTime().getTime();
            }

        } catch (Exception e) {
            logger.error("设置操作时间戳失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "设置操作时间戳失败, 文档ID=" + obj.getId(), e);
        }

        hProperties.put(DocumentConstants.FieldName.OPERTIMESTAMP, operTimestamp);
    }

    /**
     * 设置是否复制标记
     * 通过比较元数据id与原始元数据id
     * 0:未复制   1:复制
     *
     * @param obj
     * @param hProperties
     */
    private void doWithIsCopy(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen("ISCOPY")) {
            return;
        }

        int isCopy = 0;
        try {
            MetaViewData metaViewData = getMetaViewData(obj);
            // A record counts as a copy when its metadata id differs from the id it was copied
            // from; equal ids, or a non-metadata object, give 0.
            if (metaViewData != null && metaViewData.getMetaDataId() != metaViewData.getOriginMetaDataId()) {
                isCopy = 1;
            }

        } catch (Exception e) {
            logger.error("设置是否复制字段失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "设置是否复制字段失败, 文档ID=" + obj.getId(), e);
        }

        hProperties.put("ISCOPY", isCopy);
    }

    private void dowithRealValue(MetaViewData obj, Map<String, Object> hProperties) {
        try {
            MetaView oMetaView = obj.getMetaView();
            // New entries go into a separate map and are merged at the end, because putting into
            // hProperties while iterating its keySet would throw ConcurrentModificationException.
            Map<String, Object> newhProperties = new HashMap<String, Object>();
            for (String sFieldName : hProperties.keySet()) {
                Object value = hProperties.get(sFieldName);
                // Null values, NullValue markers and null dates get no display value at all.
                if (value == null || value instanceof NullValue) {
                    continue;
                }
                if (value instanceof CMyDateTime && ((CMyDateTime) value).isNull()) {
                    continue;
                }
                MetaViewField viewField = dataDefCacheMgr.getMetaViewField(oMetaView.getId(),
                        sFieldName);
                // Keys that are not fields of this view, such as those added by earlier handlers,
                // are skipped.
                if (viewField == null) {
                    continue;
                }
                // 超文本类字段补全图片等资源的域名前缀，其余字段生成显示值
                if (viewField.getType() == 12 || viewField
                        .getType() == 16) {
                    HTMLContent aHTMLContent = new HTMLContent(value.toString());
                    newhProperties.put(sFieldName, aHTMLContent
                            .parseHTMLContentWithDomainPre(WCMServiceHelper.getDomainHost()));
                } else {
                    // Every other field type gets its display text under a separate "_DISP" key,
                    // so the raw value stays in place; a null result adds nothing.
                    String sRealValue = makeRealValue(viewField, value);
                    if (sRealValue != null) {
                        newhProperties.put(sFieldName + "_DISP", sRealValue);
                    }
                }

            }
            // Merged only after all fields succeed, so any exception, such as a non-numeric
            // boolean field, drops every display value and HTML rewrite for the record.
            hProperties.putAll(newhProperties);
        } catch (Exception e) {
            logger.error("处理元数据字段失败！[" + obj.getMetaDataId() + "][" + obj.getDbTableName() +
                    "]", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理元数据字段[" + obj.getId() + "]失败", e);
        }
    }

    private void dowithMetaIdAndStatus(MetaViewData obj, Map<String, Object> hProperties) {
        try {
            Map<String, Object> newhProperties = new HashMap<String, Object>();
            // DOCID is set to the METADATAID value so metadata records can be handled with the
            // same keys as documents; it is null if METADATAID is absent.
            newhProperties.put("DOCID", hProperties.get("METADATAID"));

            // The channel-document lookup runs only when both RECID and DOCSTATUS are missing; if
            // either is present, neither is filled in.
            if (!hProperties.containsKey("RECID") && !hProperties.containsKey("DOCSTATUS")) {
                int channelId = obj.getChannelId();
                int docId = obj.getDocumentId();
                ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(docId, channelId);
                newhProperties.put("RECID", chnlDoc.getId());
                newhProperties.put("DOCSTATUS", chnlDoc.getStatusId());
            }

            hProperties.putAll(newhProperties);
        } catch (WCMException e) {
            logger.error("处理元数据字段失败！[" + obj.getMetaDataId() + "][" + obj.getDbTableName() + "]", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理元数据字段[" + obj.getId() + "]失败", e);
        }
    }

    private String makeRealValue(MetaViewField viewField, Object value) {
        String sRealValue = null;
        // The field type is normalised first, with -1 standing for enumeration fields; the first
        // switch handles enumerations and booleans, the second handles classification fields.
        final int nCurrNewType = MetaDataConstants.formatOfEnumValue(viewField.getType());
        switch (nCurrNewType) {
            case -1://枚举
                sRealValue = convertoDesc(value.toString(), viewField.getEnmValue(), ",");
                break;
            case 5://Boolean
                // Boolean values 0 and 1 map to "否" and "是"; any other number leaves the result
                // null, and a non-numeric value throws.
                switch (Integer.parseInt(value.toString())) {
                    case 0:
                        sRealValue = "否";
                        break;
                    case 1:
                        sRealValue = "是";
                        break;
                }
                break;
            default:
                break;
        }

        switch (nCurrNewType) {
            // 分类法字段
            case 10: {
                ClassInfos classInfos = ClassInfos.findByIds(null, value.toString());
                // The buffer capacity is only an estimate of 20 characters per class name.
                StringBuffer sbResult = new StringBuffer(classInfos.size() * 20);
                for (int i = 0, nSize = classInfos.size(); i < nSize; i++) {
                    ClassInfo classInfo = (ClassInfo) classInfos.getAt(i);
                    if (classInfo != null) {
                        sbResult.append(classInfo.getName());
                        sbResult.append(",");
                    }
                }
                // Drops the trailing comma, so names A and B give "A,B"; when no class is found,
                // the result is "".
                if(sbResult.length() > 0){
                	sbResult.setLength(sbResult.length() - 1);
                }
                sRealValue = sbResult.toString();
                break;
            }
            default:
                break;
        }

        // Floating values override any earlier result: "###.###" keeps at most three fraction
        // digits and drops trailing zeros, so 3.14159 gives "3.142" and 2.0 gives "2".
        if (value instanceof Double || value instanceof Float) {
            DecimalFormat df = new DecimalFormat("###.###");
            sRealValue = df.format(value);
        }
        return sRealValue;
    }

    /**
     * Maps one or more stored values to their enumeration descriptions, in the order the items
     * appear in the enumeration, not the order of the values.
     */
    private String convertoDesc(String sValue, String sEnmValue, String sDelim) {
        if (CMyString.isEmpty(sValue)) {
            return sValue;
        }

        // Without any backtick the enumeration has no descriptions, so the raw value is returned,
        // except "-1", which reads as empty.
        if (CMyString.isEmpty(sEnmValue) || sEnmValue.indexOf('`') < 0) {
            if (sValue.equals("-1")) {
                return "";
            } else {
                return sValue;
            }
        }

        // A null or blank delimiter falls back to a comma; it affects only the output, because the
        // input values are always split on commas.
        if (sDelim == null || (sDelim = sDelim.trim()).length() == 0) {
            sDelim = ",";
        }

        StringBuffer buff = new StringBuffer(128);
        // Values are lower-cased and compared with lower-cased enumeration entries, so matching
        // ignores case.
        List<String> values = Arrays.asList(sValue.toLowerCase().split(","));

        StringTokenizer st = new StringTokenizer(sEnmValue, "~");
        while (st.hasMoreTokens()) {
            String item = st.nextToken();// format is 'Desc`Value'
            String[] aItem = item.split("`");
            // An item such as "`" splits into an empty array and is skipped.
            if (aItem.length < 1) {
                continue;// not a valid item
            }
            if ((aItem.length == 1) && values.contains(aItem[0].toLowerCase())) {
                // in case of sValue == sItem, its desc equals to the value.
                if (buff.length() > 0) {
                    buff.append(sDelim);
                }
                buff.append(aItem[0]);
            } else if ((aItem.length > 1) && values.contains(aItem[1].toLowerCase())) {
                if (buff.length() > 0) {
                    buff.append(sDelim);
                }

                buff.append(aItem[0]);
            } else {
                continue;
            }
        }
        // When nothing matched, the same raw-value and "-1" rule as above applies.
        if (buff.length() > 0) {
            return buff.toString();
        } else {
            if (sValue.equals("-1")) {
                return "";
            } else {
                return sValue;
            }
        }

    }

    private void dowithFieldsOfDocument(Document document, Map<String, Object> hProperties) {
        try {
            HTMLContent aHTMLContent = new HTMLContent(document.getHtmlContent());
            // The body is rewritten with the domain host as prefix for its resources, and the
            // result replaces DOCHTMLCON.
            hProperties.put("DOCHTMLCON", aHTMLContent.parseHTMLContentWithDomainPre(WCMServiceHelper.getDomainHost()));
        } catch (Exception e) {
            logger.error("处理文档字段失败！[" + document + "]", e);
            // The new exception is never thrown; it is built only so the log shows the stack of
            // the caller that reached this point.
            logger.error("Set the document content![" + this + "]!", new Exception("Who call me?"));
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理文档[" + document.getId() + "]字段失败", e);
        }
    }

    /**
     * 处理微信素材是否已经排版
     *
     * @param obj         数据对象
     * @param hProperties JSON对象中Object的map
     */
    private void dowithWeixinSucai(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen("ISUSED")) {
            return;
        }

        Document document = null;
        try {
            document = getDocument(obj);

            // The document counts as used when at least one XWCMWXMESSAGECONTENT row has WXDOCID
            // equal to its doc id, bound to the placeholder below.
            WCMFilter isUsedFilter = new WCMFilter("XWCMWXMESSAGECONTENT", "WXDOCID = ?", "");
            isUsedFilter.addSearchValues(document.getDocId());
            WXMessageContents wxMessageContents = WXMessageContents.openWCMObjs(ContextHelper.getLoginUser(), isUsedFilter);
            // On failure ISUSED is not written at all, so clients cannot tell a failure from a
            // closed flag.
            hProperties.put("ISUSED", !wxMessageContents.isEmpty());
        } catch (Exception e) {
            logger.error("判断微信素材是否已组版失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "判断微信素材ID[" + (document == null ? "" : document.getId()) + "]是否已组版失败", e);
        }
    }

    /**
     * 处理微信封面图
     *
     * @param obj
     * @param hProperties
     */
    private void dowithWeixinCoverPic(BaseObj obj, Map<String, Object> hProperties) {
        if (!isSpecialJsonOpen("DocCoverPic")) {
            return;
        }

        MetaViewData metaViewData = null;
        try {
            // The metadata record is reloaded by the object's own id whatever its type, and
            // DocCoverPic is set only when DOCCOVERPIC is non-empty.
            metaViewData = MetaViewData.findById(obj.getId());
            String docCoverPic = metaViewData == null ? null : (String) metaViewData.getProperty("DOCCOVERPIC");
            if (!CMyString.isEmpty(docCoverPic)) {
                String imgPath = WCMServiceHelper.getReadImgURL(docCoverPic, 600);
                hProperties.put("DocCoverPic", imgPath);
            }
        } catch (WCMException e) {
            logger.error("通过ID获取元数据失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "通过ID获取元数据ID[" + (metaViewData == null ? "" : metaViewData.getId()) + "]失败", e);
        }
    }

    /**
     * 处理开放数据附件字段集合
     */
    private void dowithAttachFieldPart(BaseObj obj, Map<String, Object> hProperties) {
        // Sorts the document's attachments by the same flag codes as dowithAppendix but writes
        // them under the DOCATTACH*FIELD keys and answers to its own flag.
        if (!isSpecialJsonOpen("DOCATTACHFIELD")) {
            return;
        }
        //附件处理
        Document document = null;
        try {
            document = getDocument(obj);
            WCMFilter filter = new WCMFilter();
            filter.setPageSize(1000);
            Appendixes appendixes = appendixMgr.getAppendixes(document, filter);
            int nAllAppendixSize = appendixes.size();
            Appendixes appendixesPic = new Appendixes(null, nAllAppendixSize, 1);
            Appendixes appendixesFile = new Appendixes(null, nAllAppendixSize, 1);
            Appendixes appendixesVideo = new Appendixes(null, nAllAppendixSize, 1);
            for (int i = 0; i < nAllAppendixSize; i++) {
                Appendix appendix = (Appendix) appendixes.getAt(i);
                if (appendix != null) {
                    switch (appendix.getFlag()) {
                        // 图片类型
                        case 20:
                            appendixesPic.addElement(appendix);
                            appendix.setExtProperty(APPFILEURL,
                                    WCMServiceHelper.getReadImgURL(appendix.getFile(), PICWIDTH));
                            break;
                        // 文件类型
                        case 10:
                            appendixesFile.addElement(appendix);
                            break;
                        // 视频类型
                        case 50:
                            appendixesVideo.addElement(appendix);
                    }
                }
            }

            // As in dowithAppendix, the three keys appear only after the whole loop succeeds.
            hProperties.put("DOCATTACHPICFIELD", appendixesPic);
            hProperties.put("DOCATTACHFILEFIELD", appendixesFile);
            hProperties.put("DOCATTACHVIDEOFIELD", appendixesVideo);
        } catch (Exception e) {
            logger.error("处理附件属性失败！", e);
            SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), SystemWarn.RESPONSE.oper,
                    SystemWarn.RESPONSE.type, "处理文档ID[" + (document == null ? "" : document.getId()) + "]附件属性失败", e);
        }
    }

}
