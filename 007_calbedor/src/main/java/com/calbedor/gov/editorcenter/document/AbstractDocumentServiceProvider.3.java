package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.jsonconvertors.JSONToCMSObj;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.service.IDocumentService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDocumentServiceProvider implements
        ISelfDefinedServiceProvider {

    /** 预览URL签名所用的密钥文件路径 */
    public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT + "private_platform_log.key";

    /** 视图使用者管理器 */
    protected IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory.createObjectById("IMetaViewEmployerMgr");

    /** 权限服务 */
    protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

    /** 附件管理器 */
    protected AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");

    /** 文档管理器 */
    protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

    /**
     * 处理附件。根据客户端上传的JSON字符串来增加或删除附件。
     * 
     * @param _oMetaViewData
     * @param _oMethodContext 包含 getValue( param ) 返回JSON表达的附件信息。
     * @param _nAppendixFlag, 附件标志,如Documents.APPENDIX_VIDEO,Documents.APPENDIX_ATTACHMENT
     * @throws WCMException
     */
    protected void dowithDocAppendix(MetaViewData _oMetaViewData,
            MethodContext _oMethodContext, String _sAppendixFieldName,
            int _nAppendixFlag) throws WCMException {
        /* 检查路由中是否有对应的参数 */
        if (!_oMethodContext.containsParameter(_sAppendixFieldName)) {
            return;
        }
        /* 获取客户端传送的 JSON 值 */
        String sJSONText = _oMethodContext.getValue(_sAppendixFieldName);
        /* 反序列化 */
        List<CMSObj> pAppendixs = JSONToCMSObj
                .makeCMSOjbsList(sJSONText, new Appendix());
        /* 设置附件序号 */
        int nSize = pAppendixs.size();
        List<CMSObj> nAppendixs = new ArrayList<>(nSize);
        for (int i = 0; i < nSize; i++) {
            Appendix appendix = (Appendix) pAppendixs.get(i);
            appendix.setProperty("APPSERN", i + 1);
            nAppendixs.add(appendix);
        }
        /* 保存到库中 */
        m_oAppendixMgr.saveAppendixes(_oMetaViewData.getDocument(), nAppendixs,
                _nAppendixFlag);
    }

    /**
     * 处理开放数据的附件
     * 
     * @param metaViewData
     * @param methodContext 包含 getValue( param ) 返回JSON表达的附件信息。
     * @param appendixFieldName
     * @throws WCMException
     */
    protected void dowithDocAppendixForOpenData(MetaViewData metaViewData,
            MethodContext methodContext, String appendixFieldName)
            throws WCMException {
        /* 检查路由中是否有对应的参数 */
        if (!methodContext.containsParameter(appendixFieldName)) {
            return;
        }
        /* 获取客户端传送的 JSON 值 */
        String sJSONText = methodContext.getValue(appendixFieldName);
        /* 反序列化 */
        List<CMSObj> pAppendixs = JSONToCMSObj
                .makeCMSOjbsList(sJSONText, new Appendix());
        /* 设置附件序号 */
        int nSize = pAppendixs.size();
        List<CMSObj> nAppendixs = new ArrayList<>(nSize);
        for (int i = 0; i < nSize; i++) {
            Appendix appendix = (Appendix) pAppendixs.get(i);
            appendix.setProperty("APPSERN", i + 1);
            nAppendixs.add(appendix);
        }
        /* 设置到视图数据中 */
        metaViewData.setProperty(appendixFieldName, nAppendixs);
    }

    /**
     * 处理相关新闻
     * 
     * @param metaViewData
     * @param methodContext
     * @param fieldName
     * @throws WCMException
     */
    protected void dowithDocRelNewsForOpenData(MetaViewData metaViewData,
            MethodContext methodContext, String fieldName) throws WCMException {
        /* 检查路由中是否有对应的参数 */
        if (!methodContext.containsParameter(fieldName)) {
            return;
        }
        /* 获取客户端传送的 JSON 值 */
        String sJSONText = methodContext.getValue(fieldName);
        /* 反序列化 */
        List<CMSObj> pRelations = JSONToCMSObj.makeCMSOjbsList(sJSONText,
                Relation.createNewInstance());
        /* 设置到视图数据中 */
        metaViewData.setProperty(fieldName, pRelations);
    }

    /**
     * 按文档ID 构造 视图数据。
     * 
     * @param _nMetaDataId
     * @param _oHostChannel
     * @return
     */
    private MetaViewData makeViewData(int _nMetaDataId, Channel _oHostChannel)
            throws ParameterError, WCMException {
        MetaView view = m_oEmployerMgr.getViewOfEmployer(_oHostChannel);
        if (view == null) {
            throw new ParameterError("栏目没有设置视图！[" + _oHostChannel + "]");
        }
        /* 构造视图数据。 */
        MetaViewData oViewData = new MetaViewData(view);
        /* 初始化数据 */
        if (_nMetaDataId > 0) {
            oViewData.loadById(_nMetaDataId, "*");
        } else {
            /* 记录新闻归属栏目 */
            oViewData.setProperty("ChannelId", _oHostChannel.getId());
        }
        return oViewData;
    }

    /**
     * 文档是否未发布
     * 
     * @param oStatus
     * @return
     */
    protected boolean isDocStatusNotPub(int oStatus) {
        return DocumentConstants.DocStatusEnum.DAIBIAN.matches(oStatus)
                || DocumentConstants.DocStatusEnum.DAISHEN.matches(oStatus)
                || DocumentConstants.DocStatusEnum.DAIQIAN.matches(oStatus);
    }

    /**
     * 移动文档
     */
    public Reports moveTo(MethodContext _methodContext) throws Exception {
        /* 获取当前用户 */
        User loginUser = ContextHelper.getLoginUser();
        /* 获取目标栏目 */
        Channel toChannel = findChannelById(_methodContext.getValue("destChannelID", 0));
        /* 获取所有推荐关系 */
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getValue("RecIDs"));
        String addOprKey = toAddOprKey();
        // 管理员直接通过
        if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), addOprKey)
                && !m_oAuthServer.hasRight(loginUser, toChannel, addOprKey)) {
            LogAuthUtil.logAuthError(toChannel, addOprKey);
            throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.new.document.at.specific.channel",
                    toChannel.getId(), toChannel.getName()));
        }
        /* 目标栏目能不能发布。 */
        if (!toChannel.isCanPub()) {
            throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.destchannel.can.not.pub"));
        }
        /* 创建结果报表 */
        Reports reports = new Reports(I18NMessageProperties.get("DocumentServiceProvider.move.document"));
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for (int i = chnlDocs.size() - 1; i >= 0; i--) {
            ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
            /* 取得源栏目对象 */
            Channel fromChannel = chnldoc.getChannel();
            if (fromChannel == null) {
                reports.addFailedReport(I18NMessageProperties.get("DocumentServiceProvider.invalid.fromchannel",
                            chnlDocs.getIdAt(i)), null);
                continue;
            }
            /* 获取推荐关系中的文档 */
            Document fromDocument = chnldoc.getDocument();
            if (fromDocument == null) {
                reports.addFailedReport(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc",
                        chnldoc.getId()), null);
                continue;
            }
            // 所属文档已删除
            boolean isDocDeleted = fromDocument.isDeleted();
            if (isDocDeleted) {
                throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
            }
            String moveOprKey = toMoveOprKey(chnldoc.getStatusId());
            // 关联关系的源栏目，没有对应的移动权限
            /* 管理员直接通过 */
            if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), moveOprKey)
                    && !m_oAuthServer.hasRight(loginUser, fromChannel, moveOprKey)) {
                reports.addFailedReport(I18NMessageProperties.get("DocumentServiceProvider.no.right.browse.document",
                        fromDocument.getId(), fromDocument.getTitle()), null);
                LogAuthUtil.logAuthError(fromChannel, moveOprKey);
                continue;
            }
            try {
                /* 调用 m_oDocumentMgr.moveTo 实现移动，并记录日志 */
                reports.addReport(m_oDocumentMgr.moveTo(fromDocument, fromChannel, toChannel));
                MetaViewData metaViewData = MetaViewData.findById(fromDocument.getDocId());
                addLog(fromChannel, moveOprKey, "移动文档", metaViewData, "");
                /* 记录移动到其它栏目的文档名称和id,拼成字符串,统一记录日志 */
                docNames += fromDocument.getTitle() + ",";
                docIds += fromDocument.getId() + ",";
            } catch (Throwable e) {
                reports.addFailedReport(I18NMessageProperties.get(
                        "DocumentServiceProvider.move.document.to.channel.fail", fromDocument.getId(),
                        fromDocument.getTitle(), toChannel.getId(), toChannel.getName()), e);
            }
        }
        /* 获得源栏目名称 */
        if (chnlDocs.size() > 0)
            systemName = ((ChnlDoc) chnlDocs.getAt(0)).getChannel().queryChnlNav();
        /* 从字符串尾截掉最后的逗号 */
        if (!docNames.isEmpty())
            docNames = docNames.substring(0, docNames.length() - 1);
        if (!docIds.isEmpty())
            docIds = docIds.substring(0, docIds.length() - 1);
        /* 统一记录日志 */
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "移动文档",
                "将文档[" + docNames + "][文档IDs=" + docIds + "]从[" + systemName + "]" + "移动到["
                        + toChannel.queryChnlNav() + "]", systemName);
        return reports;
    }

    /**
     * 按 ID 查找栏目
     * 
     * @param _nObjectId
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    private Channel findChannelById(int _nObjectId) throws ParameterError, WCMException {
        Channel channel = Channel.findById(_nObjectId);
        if (channel == null) {
            throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.not.found.channel.by.id",
                    _nObjectId));
        }
        return channel;
    }

    /**
     * 根据关键字查询相关文档
     * 
     * @param _methodContext
     * @return
     * @throws WCMException
     */
    public Documents queryDocumentsByKeywords(MethodContext _methodContext) throws WCMException {
        User loginUser = ContextHelper.getLoginUser();

        IDocumentService m_oDocumentService = ServiceHelper.createDocumentService();
        WCMFilter filter = new WCMFilter();
        filter.setPageSize(_methodContext.getPageSize());
        filter.setCurrPage(_methodContext.getPageIndex());
        Documents result = m_oDocumentService.getAllRelatedDocumentsByKeywords(
                _methodContext.getValue("keywords"), -1, filter);

        for (int i = 0; i < result.size(); i++) {
            Channel channel = ((Document) result.getAt(i)).getChannel();
            // 无权限的文档从结果中移除
            if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj())
                    && !m_oAuthServer.hasRight(loginUser, channel)) {
                LogAuthUtil.logAuthError(channel, "queryDocumentsByKeywords()");
                result.remove(i, false);
            }
        }
        result.setCurrPage(_methodContext.getPageIndex());
        return result;
    }

    /**
     * 预览文档接口。
     * 
     * @return
     * @throws Throwable
     */
    public String preview(MethodContext _methodContext) throws Throwable {
        /* 获取当前用户 */
        User loginUser = ContextHelper.getLoginUser();
        /* 解析上下文的 currChannelId currSiteId */
        BaseChannel channelOrSite = makeCurrChannelOrSite(_methodContext);
        /* 获取推荐信息所属的栏目ID */
        int nRecId = _methodContext.getValue("RecID", 0);
        ChnlDoc chnlDoc = ChnlDoc.findById(nRecId);
        Channel channel = chnlDoc.getChannel();
        String oprKey = toPreviewOprKey(chnlDoc.getStatusId());
        /* 管理员直接通过 */
        if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
                && !m_oAuthServer.hasRight(loginUser, channel, oprKey) ){
            LogAuthUtil.logAuthError(channel, oprKey);
            throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.preview.document"));
        }
        /* 获取文档 */
        Document document = Document.findById(chnlDoc.getDocId());
        boolean isDocDeleted = document.isDeleted();
        if (isDocDeleted) {
            throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
        }
        /* 生成 预览文档的预览 URL URL 是经过签名的。 */
        IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(document);
        IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channelOrSite);
        content.setFolder(folder);

        String[] warningHolder = new String[1];
        String sPreviewUrl = PublishServer.getInstance().previewContent(content, warningHolder);
        /* 修改 URL 。给 sPreviewUrl 附加签名 */
        String[] urls = new String[1];
        urls[0] = sPreviewUrl;
        PreviewURLSign.getUniqueSignedStrs(urls, KEY_PRIVATE_PREVIEW_ACCESS);
        String resUrl = WCMServiceHelper.getDomainHost() + urls[0];
        /* 类型为 30 的文档直接返回签名后的地址，不拼接域名 */
        if (30 == chnlDoc.getDocument().getType()) {
            resUrl = urls[0];
        }
        return resUrl;
    }

    // MARK : 获取相关栏目
    /**
     * 获取文档已发布到的其它栏目
     * 
     * @param _methodContext
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    public List<Map<String, Object>> queryOtherPublishedChannels(MethodContext _methodContext)
            throws ParameterError, WCMException {
        WCMFilter _oCustomFilter = new WCMFilter("", " docstatus = 10 and ChnlId <> DocChannel ", "");
        return queryRelatedChannels(_methodContext, _oCustomFilter);
    }

    /**
     * 获取所有已发布的栏目
     * 
     * @param _methodContext
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    public List<Map<String, Object>> queryAllPublishedChannels(MethodContext _methodContext)
            throws ParameterError, WCMException {
        WCMFilter _oCustomFilter = new WCMFilter("", " docstatus = 10 ", "");
        return queryRelatedChannels(_methodContext, _oCustomFilter);
    }

    /**
     * 获取所有已分发的数据
     * 
     * @param _methodContext
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    public List<Map<String, Object>> queryAllDispatchedChannels(MethodContext _methodContext)
            throws ParameterError, WCMException {
        WCMFilter _oCustomFilter = new WCMFilter("", " modal > 0 and docstatus > 0 ", "");
        return queryRelatedChannels(_methodContext, _oCustomFilter);
    }

    /**
     * 根据不同的过滤条件获取相应的栏目信息
     * 
     * @param _oMethodContext
     * @param _oCustomFilter
     * @return
     * @throws ParameterError
     * @throws WCMException
     */
    private List<Map<String, Object>> queryRelatedChannels(MethodContext _oMethodContext, WCMFilter _oCustomFilter)
            throws ParameterError, WCMException {
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        List<Map<String, Object>> relatedChannels = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < chnlDocs.size(); i++) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
            relatedChannels.add(buildRelatedChannel(chnlDoc, _oCustomFilter));
        }
        return relatedChannels;
    }

    private Map<String, Object> buildRelatedChannel(ChnlDoc _chnlDoc, WCMFilter _oCustomFilter)
            throws ParameterError, WCMException {
        Map<String, Object> relatedChannel = new HashMap<String, Object>();
        relatedChannel.put("RecID", _chnlDoc.getId());
        relatedChannel.put("DOCTITLE", _chnlDoc.getDocument().getTitle());
        List<Map<String, Object>> relatedChannelDetails = new ArrayList<Map<String, Object>>();
        if (1 == _chnlDoc.getModal()) {
            ChnlDocs nChnlDocs = m_oDocumentMgr.getChnlDocs(_chnlDoc.getDocId(), 0, _oCustomFilter);
            for (int j = 0; j < nChnlDocs.size(); j++) {
                Map<String, Object> relatedChannelDetail = buildRelatedChannelDetail((ChnlDoc) nChnlDocs.getAt(j));
                relatedChannelDetails.add(relatedChannelDetail);
            }
        } else {
            relatedChannelDetails.add(buildRelatedChannelDetail(_chnlDoc));
        }
        relatedChannel.put("Channels", relatedChannelDetails);
        return relatedChannel;
    }

    private Map<String, Object> buildRelatedChannelDetail(ChnlDoc _chnlDoc) throws ParameterError, WCMException {
        Map<String, Object> relatedChannelDetail = new HashMap<String, Object>();
        relatedChannelDetail.put("ChnlId", _chnlDoc.getChannelId());
        relatedChannelDetail.put("Modal", _chnlDoc.getModal());
        relatedChannelDetail.put("RecID", _chnlDoc.getId());
        relatedChannelDetail.put("DocStatus", _chnlDoc.getStatusId());
        relatedChannelDetail.put("ChnlDesc", _chnlDoc.getChannel().queryChnlNav());
        return relatedChannelDetail;
    }
}
