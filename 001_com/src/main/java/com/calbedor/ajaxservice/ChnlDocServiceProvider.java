/*
 * Serves channel–document relation records to the web framework: changing their status, copying,
 * quoting, mirroring, moving, deleting, exporting, publishing and searching them. Each public
 * method reads its parameters from a MethodContext and takes the logged-in user from
 * ContextHelper. It then loads the relations by the ObjectIds list and passes each resolved
 * channel and document to the DocumentMgr or PublishServer created in the constructor. Copy, quote
 * and mirror all run through one transmit routine keyed by the TRANSMIT_ constants, and move has
 * its own routine; both collect a result for each item in a Reports object instead of stopping at
 * the first failure. Rights are checked before the work is done, either up front for the whole
 * batch, which throws, or item by item, which records a failure or skips the item.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.Reports;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;

/**
 * <p>
 * Description:栏目-文档关系操作相关的服务类
 * </p>
 */
public class ChnlDocServiceProvider implements IDeleteServiceProvider,
        ISelfDefinedServiceProvider {

    // 文档管理器
    private DocumentMgr m_oDocumentMgr = null;

    // 发布服务
    private PublishServer m_oPublishServer = null;

    // 文档转移的三种类型
    private final static int TRANSMIT_COPY = 1;

    /**
     * These values select the branch in both transmit(..., Reports) and makeTransmitDesc; copy,
     * quote and mirror pass 1, 2 and 3 respectively.
     */
    private final static int TRANSMIT_QUOTE = 2;

    private final static int TRANSMIT_MIRROR = 3;
    
    /**
     * 构造方法
     *  
     */
    public ChnlDocServiceProvider() {
        // Both collaborators are obtained once per provider instance and shared by every method.
        // DocumentMgr comes from the factory by its registered id, so the factory decides the
        // concrete class.
        m_oPublishServer = PublishServer.getInstance();
        m_oDocumentMgr = (DocumentMgr) DreamFactory
                .createObjectById("DocumentMgr");
    } 
    
    /**
     * 改变栏目-文档关系中的状态
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectId：栏目—文档关系ID； <li>Integer StatusId： 要设置的状态ID；
     * @throws Throwable
     */
    public void changeStatus(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // StatusId defaults to 0 when absent. A status that Status.findById cannot resolve ends
        // the call with error code 1100 before any right check or change.
        Status status = Status.findById(_methodContext.getValue("StatusId", 0));
        if (status == null) {
            throw new WCMException(1100, I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label1","指定的文档状态不存在！"));
        } 
        // The right index comes from the chosen status. All listed relations are checked before
        // any status changes, so one channel lacking the right aborts the whole batch with nothing
        // altered.
        validateRight(loginUser, _methodContext.getObjectIds(), status
                .getRightIndex(), I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label2","改变文档状态为[") + status.getDisp() + "]");
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        int nSize = chnlDocs.size();
        for (int i = 0; i < nSize; i++) {
            ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
            // Relations that ChnlDocs could not resolve come back as null entries and are skipped
            // without a report.
            if (chnldoc == null)
                continue;
            // There is no try block in this loop, so an exception from DocumentMgr.changeStatus
            // ends the loop and propagates to the caller.
            m_oDocumentMgr.changeStatus(status.getId(), chnldoc);
        }
    } 
    
    /**
     * 将栏目—文档关系进行复制
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectIds：需复制的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            ToChannelIds：需转移到的栏目ID， 之间以逗号隔开；
     * @return 转移报告
     * @throws Throwable
     */
    public Reports copy(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 得到要复制到的栏目实例列表
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        // Unknown target ids can come back as null entries; transmit reports those as failures
        // rather than throwing.
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        // 得到要复制的文档实例列表
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // 进行复制操作
        return this.transmit(loginUser, chnlDocs, toChannels, TRANSMIT_COPY);
    } 
    
    /**
     * 将栏目—文档关系进行引用
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectIds：需复制的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            ToChannelIds：需转移到的栏目ID， 之间以逗号隔开；
     * @return 转移报告
     * @throws Throwable
     */
    public Reports quote(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 得到要复制到的栏目实例列表
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        // Parameters are handled as in copy; only the transmit type differs, which selects
        // DocumentMgr.quoteTo for each document–channel pair.
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        // 得到要复制的文档实例列表
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // 进行引用操作
        return this.transmit(loginUser, chnlDocs, toChannels, TRANSMIT_QUOTE);
    } 
    
    /**
     * 将栏目—文档关系进行镜像
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectIds：需复制的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            ToChannelIds：需转移到的栏目ID， 之间以逗号隔开；
     * @return 转移报告
     * @throws Throwable
     */
    public Reports mirror(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 得到要复制到的栏目实例列表
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        // Mirror follows the same path and ends in DocumentMgr.mirrorTo for each document–channel
        // pair.
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        // 得到要复制的文档实例列表
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // 进行镜像操作
        return this.transmit(loginUser, chnlDocs, toChannels, TRANSMIT_MIRROR);
    } 
    
    /**
     * 文档移动
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectIds：需移动的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            ToChannelId：需转移到的栏目ID；
     * @return 转移报告
     * @throws Throwable
     */
    public Reports move(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 得到要移到的栏目为止
        Channel toChannel = findChannelById(_methodContext.getValue(
                "ToChannelId", 0));
        // findChannelById has already thrown for an unknown ToChannelId (default 0), so toChannel
        // is non-null here. Unlike transmit, lacking right index 31 on the single target fails the
        // whole move instead of adding a report entry.
        if (!hasRight(loginUser, toChannel, 31)) {
            throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label3","移动失败:没有权限在目标栏目下创建文档[ID=")
                    + toChannel.getId() + ",Name=" 					+ toChannel.getDispDesc() + "]!", null);
        }
        // 得到要复制的文档实例列表
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // 进行移动操作
        return this.move(loginUser, chnlDocs, toChannel);
    } 
    
    /**
     * 删除栏目-文档关系
     * 
     * @param _methContext
     * 
     *            属性列表： <li>String ObjectIds：需删除的栏目-文档关系 <li> Boolean Drop ：是否从回收站删除
     * @throws Throwable
     */
    @Override
    public void delete(MethodContext _methContext) throws Throwable {
        User loginUser = getLoginUser();
        // Drop defaults to false and is passed unchanged to DocumentMgr.delete for every relation.
        boolean bDrop = _methContext.getValue("Drop", false);
        // Right index 33 is checked on the channels of all listed relations before anything is
        // deleted, so a single refusal leaves every relation in place.
        validateRight(loginUser, _methContext.getObjectIds(),
                33, I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label4","删除"));
        ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _methContext
                .getObjectIds());
        int nSize = chnldocs.size();
        for (int i = 0; i < nSize; i++) {
            ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
            if (chnldoc == null)
                continue;
            // Relations whose channel or document no longer resolves are skipped silently; delete
            // collects no report.
            Channel channel = chnldoc.getChannel();
            if (channel == null)
                continue;
            Document document = chnldoc.getDocument();
            if (document == null)
                continue;
            // With no try block here, an exception from DocumentMgr.delete ends the loop and
            // propagates to the caller.
            m_oDocumentMgr.delete(document, channel, bDrop);
        }
    } 
    
    /**
     * 导出文档
     * 
     * @param _methodContext
     * 
     *            属性列表： <li>String ObjectIds：需导出的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            ExportFields：需导出的栏目-文档字段; <li>Boolean ExportAppendix ： 是否导出附件
     * @return 导出的文档存放的相对路径
     * @throws Throwable
     */
    public String export(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 找到要导出的文档列表
        Documents documents = findDocumentsByChnlDocIds(loginUser,
                _methodContext.getObjectIds());
        // 判断是否从栏目有导出文档的权限
        String sExportFields = filterFieldNames(_methodContext
                .getValue("ExportFields"));
        // ExportAppendix defaults to false and is handed straight to the exporter.
        boolean bExportAppendix = _methodContext.getValue("ExportAppendix",
                false);
        // The filtered field list goes in the same constructor position that the lookup helpers
        // use for their selected columns. It stays null when ExportFields was absent.
        documents.setFilter(new WCMFilter("", "", "", sExportFields));
        // With a null channel, each document is checked for right index 34 through
        // DocumentAuthServer alone. The first refusal throws before the exporter runs.
        validateRight(loginUser, null, documents,
                34,
                I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label5","导出文档"));
        DocumentExporter exporter = (DocumentExporter) DreamFactory
                .createObjectById("DocumentExporter");
        String sExportFile = exporter.export(documents, sExportFields,
                bExportAppendix);
        // Marks the response as HTML, then returns the relative path of the export file produced
        // above.
        _methodContext.setContentTypeIsHTML();

        return sExportFile;
    } 
    
    /**
     * 发布栏目-文档关系(文档)
     * 
     * @param _methodContext
     *            属性列表： <li>String ObjectIds：需发布的栏目—文档关系ID， 之间以逗号隔开； <li>String
     *            PublishType：发布类型（LinkType）；
     * @throws Throwable
     */
    public void publish(MethodContext _methodContext) throws Throwable {
        User loginUser = getLoginUser();
        // 得到要复制的文档实例列表
        ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // 得到要发布的文档类型
        int nPublishType = _methodContext.getValue("PublishType",
                8);// 默认文档
        int nSize = chnldocs.size();
        for (int i = 0; i < nSize; i++) {
            ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
            if (chnldoc == null)
                continue;
            Channel channel = chnldoc.getChannel();
            if (channel == null)
                continue;
            Document document = chnldoc.getDocument();
            if (document == null)
                continue;
            // The boolean result is ignored, so relations whose document lacks the publish right
            // are skipped with no error or report.
            publishDocument(loginUser, channel, document, nPublishType);
        }
    } 

    /**
     * 发布文档
     * 
     * @param loginUser
     *            登录用户
     * @param channel
     *            文档所在的栏目
     * @param document
     *            需被发布的文档
     * @param _nPublishType
     *            文档的发布类型
     * @return 是否发布成功
     * @throws WCMException
     */
    private boolean publishDocument(User loginUser, Channel channel,
            Document document, int _nPublishType) throws WCMException {
        // 验证是否有文档发布的权限
        if (!hasRight(loginUser, channel, document,
                39))
            return false;
        // Right index 39 was checked above through DocumentAuthServer, with no administrator
        // shortcut. The channel and document are turned into publish elements, and the content is
        // attached to the channel's folder before publishing. This way the publish server receives
        // the content placed in this channel's folder.
        IPublishFolder folder = (IPublishFolder) PublishElementFactory
                .makeElementFrom(channel);
        IPublishContent content = (IPublishContent) PublishElementFactory
                .makeElementFrom(document);
        content.setFolder(folder);
        m_oPublishServer.publishContent(content, _nPublishType);
        return true;
    } 
    
    /**
     * 执行栏目-文档转移操作
     * 
     * @param _loginUser
     * @param _chnldocs
     * @param _toChannels
     * @param _nTransmitType
     *            转移的类型：COPY、QUOTE、MIRROR
     * @return 转移报告
     * @throws WCMException
     */
    private Reports transmit(User _loginUser, ChnlDocs _chnldocs,
            Channels _toChannels, int _nTransmitType) throws WCMException {
        // 首先确保所有对栏目都有创建文档权限的栏目
        String sTransmitDesc = makeTransmitDesc(_nTransmitType);
        // The report title is the transmit label followed by the document label. sTransmitDesc
        // also prefixes most failure messages below.
        Reports reports = new Reports(sTransmitDesc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label6","文档"));
        // Administrators skip the target screening entirely, so their null targets are reported
        // later, once per document.
        if (!_loginUser.isAdministrator()) {
            // Walking backwards lets removeAt(j) drop a target without shifting the indexes still
            // to be visited. For example, removing index 2 of three entries leaves indexes 0 and 1
            // where they were.
            for (int j = _toChannels.size() - 1; j >= 0; j--) {
                Channel toChannel = (Channel) _toChannels.getAt(j);
                if (toChannel == null) {
                    reports.addFailedReport(sTransmitDesc
                            + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label7","失败:栏目[ID=")
							+ _toChannels.getIdAt(j)
							+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"), null);
                    // Removing the entry keeps the document loop below from reporting the same
                    // missing channel once per document.
                    _toChannels.removeAt(j, false);
                    continue;
                }
                // Targets without right index 31 get one failure entry each and are dropped from
                // the list, so no document is sent there.
                if(!AuthServer.hasRight(_loginUser, toChannel, 31))	{
                    reports.addFailedReport(sTransmitDesc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label9","失败:没有权限在栏目下创建文档[ID=")
							+ _toChannels.getIdAt(j) + ",Name=" + toChannel.getDispDesc() + "]!",null);
                    _toChannels.removeAt(j, false);
                }
            } 
        } 
        
        
        int nSize = _chnldocs.size();
        // Each resolved relation is sent to every remaining target. For example, 2 relations and 3
        // targets yield 6 calls to the per-pair transmit, each adding its own success or failure
        // entry.
        for (int i = 0; i < nSize; i++) {
            ChnlDoc chnldoc = (ChnlDoc) _chnldocs.getAt(i);
			// A relation that could not be loaded is reported by the id at the same position in
			// the requested list.
			if (chnldoc == null) {
                reports.addFailedReport(sTransmitDesc + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label10","失败:文档[ID=")
				        + _chnldocs.getIdAt(i)+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"), null);
                continue;
            } 
            Channel fromChannel = chnldoc.getChannel();
            if (fromChannel == null) {
                reports.addFailedReport(sTransmitDesc
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label11","失败:文档的栏目[Id=")
						+ chnldoc.getChannelId()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"), null);
                continue;
            } 
            Document fromDocument = chnldoc.getDocument();
            if (fromDocument == null) {
                reports.addFailedReport(sTransmitDesc
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label13","失败:文档[Id=")
						+ chnldoc.getDocId()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"), null);
                continue;
            } 
            // 验证是否有浏览被转移文档的权限
            if (!hasRight(_loginUser, fromChannel, fromDocument,
                    34)) {
                // Right index 34 on the source channel and document is required for each relation;
                // a refusal skips only that relation.
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label14","引用失败:没有权限浏览文档[Id=")
						+ fromDocument.getId()
						+ ",Title="
						+ fromDocument.getTitle() + "]!", null);
                continue;
            } 
            // The size is read after the screening, so targets removed above are not visited.
            int nChannelCount = _toChannels.size();
            for (int j = 0; j < nChannelCount; j++) {
                Channel toChannel = (Channel) _toChannels.getAt(j);
                // Null targets can remain here only for administrators, whose list was not
                // screened.
                if (toChannel == null) {
                    reports.addFailedReport(sTransmitDesc
							+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label7","失败:栏目[ID=")
							+ _toChannels.getIdAt(j)
							+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"), null);
                    continue;
                } 	
				transmit(fromChannel, fromDocument, toChannel, _nTransmitType,reports);
            } 
        } 

        return reports;
    } 

    /**
     * 将文档按照指定转移类型转移到指定栏目下
     * 
     * @param fromChannel
     * @param _fromDocument
     * @param _toChannel
     * @param _nTransmitType
     * @param reports
     */
    private void transmit(Channel fromChannel, Document _fromDocument,
            Channel _toChannel, int _nTransmitType, Reports reports) {
        // Starts from the type's label. A virtual target only swaps the label used in report
        // messages; the switch below still runs the operation chosen by _nTransmitType.
        String sTransmitDesc = makeTransmitDesc(_nTransmitType);
        /*
		 * 到虚拟栏目的转移算是引用操作；
		 */
        if (_toChannel.isVirtual()) {
			sTransmitDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label15","引用");
		}
        try {
            // 按转移类型执行操作
            switch (_nTransmitType) {
            case TRANSMIT_COPY:
                m_oDocumentMgr.copyDocument(_fromDocument, fromChannel,
                        _toChannel);
                break;
            case TRANSMIT_QUOTE:
                m_oDocumentMgr.quoteTo(_fromDocument, _toChannel);
                break;
            case TRANSMIT_MIRROR:
                m_oDocumentMgr.mirrorTo(_fromDocument, _toChannel);
                break;
            default:
                break;
            } 
            // Reached only when the chosen DocumentMgr call returned normally.
            reports.addSucessedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label16","成功")+ sTransmitDesc
					+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label17","文档[")
					+ _fromDocument.getTitle()
					+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[")
					+ _toChannel.getDispDesc() + "]！");
        } catch (Throwable e) {
            // Any Throwable from DocumentMgr becomes a failure entry that carries the exception,
            // so the caller's loop continues with the next pair.
            reports.addFailedReport(sTransmitDesc
                    + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label17","文档[")
					+ _fromDocument.getTitle()
					+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[")
					+ _toChannel.getDispDesc()
					+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label19","]失败！"), e);
        } 
    } 
    
    /**
     * 制作转移描述
     * 
     * @param _nTransmitType
     *            TRANSMIT_COPY,TRANSMIT_QUOTE,TRANSMIT_MIRROR
     * @return String
     */
    private String makeTransmitDesc(int _nTransmitType) {
        // Returns null for any type other than the three constants.
        String sTransmitDesc = null;
        switch (_nTransmitType) {
        case TRANSMIT_COPY:
			sTransmitDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label20","复制");
            break;
        case TRANSMIT_QUOTE:
			sTransmitDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label15","引用");
            break;
        case TRANSMIT_MIRROR:
			sTransmitDesc = I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label21","镜像");
            break;
        default:
            break;
        } 
        return sTransmitDesc;
    } 
    
    /**
     * 执行栏目-文档移动操作
     * 
     * @param _loginUser
     * @param _chnldocs
     * @param _toChannel
     *            目标栏目
     * @return 移动报告
     * @throws WCMException
     */
    private Reports move(User _loginUser, ChnlDocs _chnldocs,
            Channel _toChannel) throws WCMException {
        // Move keeps its own report, titled as a move, and sends each relation to exactly one
        // target.
        Reports reports = new Reports(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label22","移动文档")); 
        int nSize = _chnldocs.size();
        for (int i = 0; i < nSize; i++) {
            ChnlDoc chnldoc = (ChnlDoc) _chnldocs.getAt(i);
			if (chnldoc == null) {
                // A relation that could not be loaded is reported by the id at the same position
                // in the requested list.
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label23","移动失败:文档[ID=")
						+ _chnldocs.getIdAt(i)
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label8","]没有找到!"), null);
                continue;
            } 
            Channel fromChannel = chnldoc.getChannel();
            if (fromChannel == null) {
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label24","移动失败:待复制的文档的栏目[Id=")
						+ chnldoc.getChannelId()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"), null);
                continue;
            } 
            Document fromDocument = chnldoc.getDocument();
            if (fromDocument == null) {
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label25","移动失败:待复制的文档[Id=")
						+ chnldoc.getDocId()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label12","]不存在!"), null);
                continue;
            } 
            // 验证是否有浏览被转移文档的权限
            if (!hasRight(_loginUser, fromChannel, fromDocument,
                    33)) {
                // Right index 33 on the source is required. Without it the relation is reported
                // and skipped, and the others still move.
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label26","移动失败:没有权限浏览文档[Id=")
						+ fromDocument.getId()
						+ ",Title="
						+ fromDocument.getTitle() + "]!", null);
                continue;
            } 
            try {
                // moveTo returns its own report, which is merged into this one. A Throwable is
                // turned into a failure entry naming the document and the target.
                reports.addReport(m_oDocumentMgr.moveTo(fromDocument,
                        fromChannel, _toChannel));
            } catch (Throwable e) {
                reports.addFailedReport(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label27","移动文档[")
						+ fromDocument.getTitle()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label18","]到栏目[")
						+ _toChannel.getDispDesc()
						+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label19","]失败！"), e);
            } 
        } 
        return reports;
    } 

    /**
     * 按照条件检索栏目—文档关系（可能栏目或文档）
     * 
     * @param _methContext
     *            属性列表： <li>String ChannelIds：要检索的栏目ID： (1) 如果此属性没有指定值，则按照SiteIds检索； (2)
     *            如果此属性已经指定，则按照此属性指定的栏目查找文档； <li>Boolean ContainsChildren：是否要连同子栏目一起查找，默认为false；
     *            <li>String SiteIds：要检索栏目—文档关系所在的站点： (1) 如果 ChannelIds 属性没有值，则此属性不可为空；
     *            (2) 如果已经明确指定要检索的栏目，则此属性无效； <li>String FromTable：指定要查询的表，如果为多个组成部分，则以逗号隔开，默认就查询"WCMChnlDoc"表;
     * 
     * @return 找到的栏目—文档关系
     * @throws WCMException
     */
    public ChnlDocs search(MethodContext _methContext) throws WCMException {
        User loginUser = getLoginUser();
        CMSBaseObjs objects = null;

        // ChannelIds takes precedence over SiteIds; when both are null or empty the search throws.
        String sChannelIds = _methContext.getValue("ChannelIds");
        String sSiteIds = _methContext.getValue("SiteIds");
        String sFromTable = _methContext.getValue("FromTable");
        // A comma after the first character marks a multi-table query. For
        // "WCMChnlDoc,WCMDocument", indexOf returns 10, so a join on DocId with a positive
        // DocChannel is prepended to the where prefix. A leading comma at index 0 does not count.
        boolean bFromMultTable = (sFromTable != null && sFromTable.indexOf(',') > 0);
        
        String sStartWhereSQL;
        String sEndWhereSQL;
        boolean bSearchChannel = false;
        // A channel search tests ChnlId directly against the placeholder list. A site search
        // instead wraps the list in an exists subquery over WCMChannel rows with Status>=0 in
        // those sites.
        if (sChannelIds != null && sChannelIds.length() > 0) {
            objects = Channels.findByIds(loginUser, sChannelIds);
			sStartWhereSQL = (bFromMultTable ? "WCMDocument.DocId=WCMChnlDoc.DocId and WCMDocument.DocChannel>0 and " : "") + "WCMChnlDoc.DocStatus>0 and WCMChnlDoc.ChnlId in(";
            sEndWhereSQL = ")";
            bSearchChannel = true;
        } else if (sSiteIds != null && sSiteIds.length() > 0) {
            objects = WebSites.findByIds(loginUser, sSiteIds);
			sStartWhereSQL = (bFromMultTable ? "WCMDocument.DocId=WCMChnlDoc.DocId and WCMDocument.DocChannel>0 and " : "") 
							+ "WCMChnlDoc.DocStatus>0 and exists(Select ChannelId from WCMChannel where Status>=0 and SiteId in(";
            sEndWhereSQL = ") and WCMChannel.ChannelId=WCMChnlDoc.ChnlId)";
        } else {
            throw new WCMException(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label28","没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
        } 

        // 当查找的栏目，且需要连同子栏目查找时，收集栏目列表
        if (bSearchChannel
                && _methContext.getValue("ContainsChildren", false)) {
            // nSize is taken before makeChildren appends descendants to the same list, so only the
            // originally requested channels start a walk. Deeper levels are still reached because
            // makeChildren recurses.
            int nSize = objects.size();
            for (int i = 0; i < nSize; i++) {
                Channel channel = (Channel) objects.getAt(i);
                if (channel == null)
                    continue;
                // The cast holds because bSearchChannel is set only when objects came from
                // Channels.findByIds.
                makeChildren((Channels) objects, channel);
            } 
        } 

        // 拼写查询Where子句
		StringBuffer sbWhere = new StringBuffer(sStartWhereSQL.length()
				+ objects.size() * 2 + sEndWhereSQL.length() + 4);
        // The capacity reserves two characters per object for "?," pairs. For 3 channels, the list
        // "?,?,?" needs 5 of the 6 reserved characters.
        sbWhere.append(sStartWhereSQL);
        // 生成Where子句值列表
        WCMFilter filter = new WCMFilter();
        boolean bFirst = true;
        int nSize = objects.size();
        for (int i = 0; i < nSize; i++) {
            BaseChannel channel = (BaseChannel) objects.getAt(i);
            if (channel == null) {
                continue;
            }
            // For non-administrators, channels or sites lacking right index 30 are left out
            // without any error; only the entries kept get a placeholder.
            if (isValidateRight(loginUser, channel,
            					30)) {
                if (!bFirst)
                    sbWhere.append(',');
                else
                    bFirst = false;
                // Each placeholder is paired with a search value added in the same order, which
                // keeps positions in the where clause aligned with the values.
                sbWhere.append('?');
                filter.addSearchValues(channel.getId());
            }
        } 
        sbWhere.append(sEndWhereSQL);
        // The where text is set only after the loop, once every placeholder and its matching value
        // are in place.
        filter.setWhere(sbWhere.toString());

        // 合并额外的过滤器WCMFilter
        filter.mergeWith(_methContext.getExtraWCMFilter());
        // 创建、发布时间过滤器
        filter.mergeWith(makeTimeFilterByType(_methContext.getValue(
                "CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
        // Each interval defaults to 0, for which makeTimeFilterByType returns null.
        filter.mergeWith(makeTimeFilterByType(_methContext.getValue(
                "PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));

        return ChnlDocs.openWCMObjs(loginUser, filter);
    } 

    /**
     * 是否具有指定文档的权限
     * 
     * @param _loginUser
     * @param _channel
     * @param _document
     * @param _nRightIndex
     *            权限类型
     * @return 是否具有指定文档的权限
     * @throws WCMException
     */
    private boolean hasRight(User _loginUser, Channel _channel,
            Document _document, int _nRightIndex) throws WCMException {
        // There is no administrator shortcut here; the decision for this channel and document
        // rests entirely with DocumentAuthServer.
        return DocumentAuthServer.hasRight(_loginUser, _channel, _document,
                _nRightIndex);
    } 

    /**
     * 权限验证（默认验证是否有此操作权限，如果下属无此权限，则不能执行此操作）
     * 
     * @param _loginUser
     *            登陆用户
     * @param _channel
     *            验证的栏目
     * @param _nRightIndex
     *            权限类型
     * @return 是否有权限
     * @throws WCMException
     */
    private boolean hasRight(User _loginUser, Channel _channel, int _nRightIndex)
            throws WCMException {
        // Administrators pass without consulting AuthServer.
        if (_loginUser.isAdministrator())
            return true;
        return AuthServer.hasRight(_loginUser, _channel, _nRightIndex);
    } 

    /**
     * 根据栏目—文档关系ID查找其所在栏目
     * 
     * @param _loginUser
     * @param _sChnlDocIds
     * @return Channels
     * @throws WCMException
     */
    private Channels findChannelsByChnlDocIds(User _loginUser,
            String _sChnlDocIds) throws WCMException {
        // The ids pass through makeSafeIds before joining the where text. ChnlId is aliased to
        // ChannelId so each row can be loaded as a channel.
        WCMFilter filter = new WCMFilter("WCMChnlDoc", "RecId in("
                + makeSafeIds(_sChnlDocIds) + ")", "", "ChnlId As ChannelId");
        return Channels.openWCMObjs(_loginUser, filter);
    } 

    /**
     * 根据栏目—文档关系ID查找其所对应的文档
     * 
     * @param _loginUser
     * @param _sChnlDocIds
     * @return Documents
     * @throws WCMException
     */
    private Documents findDocumentsByChnlDocIds(User _loginUser,
            String _sChnlDocIds) throws WCMException {
        // Uses the same relation-table lookup but selects DocId, so the rows load as documents.
        WCMFilter filter = new WCMFilter("WCMChnlDoc", "RecId in("
                + makeSafeIds(_sChnlDocIds) + ")", "", "DocId");
        return Documents.openWCMObjs(_loginUser, filter);
    } 

    /**
     * 只保留由数字组成的ID，避免拼接到SQL中时被注入
     * 
     * @param _sIds
     *            以逗号隔开的ID列表
     * @return 安全的ID列表，没有有效ID时返回"0"
     */
    private String makeSafeIds(String _sIds) {
        StringBuffer sbIds = new StringBuffer();
        if (_sIds != null) {
            // Each comma-separated piece is trimmed and kept only if it consists entirely of
            // digits; " 1, 2x ,3" becomes "1,3".
            String[] arIds = _sIds.split(",");
            for (int i = 0; i < arIds.length; i++) {
                String sId = arIds[i].trim();
                if (!sId.matches("\\d+"))
                    continue;
                if (sbIds.length() > 0)
                    sbIds.append(',');
                sbIds.append(sId);
            }
        }
        // When nothing is kept, "0" is returned so the in(...) list is never empty.
        return sbIds.length() > 0 ? sbIds.toString() : "0";
    }

    /**
     * 只保留由字母、数字、下划线和点组成的字段名
     * 
     * @param _sFields
     *            以逗号隔开的字段列表
     * @return 字段列表，传入为null时返回null
     */
    private String filterFieldNames(String _sFields) {
        // A null input stays null, which the export filter and the exporter then receive
        // unchanged.
        if (_sFields == null)
            return null;
        StringBuffer sbFields = new StringBuffer();
        String[] arFields = _sFields.split(",");
        for (int i = 0; i < arFields.length; i++) {
            String sField = arFields[i].trim();
            // A name must start with a letter or underscore, followed by letters, digits,
            // underscores or dots. For example, "DocTitle, a.b, 1x" becomes "DocTitle,a.b", and
            // input with no valid names yields an empty string.
            if (!sField.matches("[A-Za-z_][A-Za-z0-9_.]*"))
                continue;
            if (sbFields.length() > 0)
                sbFields.append(',');
            sbFields.append(sField);
        }
        return sbFields.toString();
    }

    /**
     * 权限验证（默认验证是否有此操作权限，如果下属无此权限，则不能执行此操作）
     * 
     * @param _loginUser
     *            登陆用户
     * @param _sChnlDocIds
     *            验证的栏目-文档关系列表
     * @param _nRightIndex
     *            用户请求权限的类型
     * @param _sOperDesc
     *            内容请求的描述信息
     * @throws WCMException
     */
    private void validateRight(User _loginUser, String _sChnlDocIds,
            int _nRightIndex, String _sOperDesc) throws WCMException {
        // Administrators return at once, without the channel lookup.
        if (_loginUser.isAdministrator())
            return;
        // Only the channels behind the relations are checked, using one lookup for the whole id
        // list.
        Channels channels = findChannelsByChnlDocIds(_loginUser, _sChnlDocIds);
        int nSize = channels.size();
        for (int i = 0; i < nSize; i++) {
            Channel channel = (Channel) channels.getAt(i);
            if (channel == null)
                continue;
            // 判断栏目权限
            if (!AuthServer.hasRight(_loginUser, channel, _nRightIndex)) {
                // The first channel lacking the right throws, and the message names the user, the
                // channel and the operation.
                throw new WCMException(
                        I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label29","对不起，您[") + _loginUser.getName()
                                + I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label30","]没有权限在(")
								+ channel
								+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label31",")上执行[")
								+ _sOperDesc
								+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label32","]操作！"));
            } 
        } 
    } 
    
    /**
     * 权限验证（默认验证是否有此操作权限，如果下属无此权限，则不能执行此操作）
     * 
     * @param _loginUser
     *            登陆用户
     * @param _channelOrSite
     *            验证栏目或站点
     * @param _documents
     *            验证的文档列表
     * @param _nRightIndex
     *            用户请求权限的类型
     * @param _sOperDesc
     *            内容请求的描述信息
     * @throws WCMException
     */
    private void validateRight(User _loginUser, Channel _channelOrSite,
            Documents _documents, int _nRightIndex, String _sOperDesc)
            throws WCMException {
        // Null documents are skipped. The first document that fails throws through the
        // single-document check, so later documents are left unchecked.
        int nSize = _documents.size();
        for (int i = 0; i < nSize; i++) {
            Document document = (Document) _documents.getAt(i);
            if (document == null)
                continue;
            validateRight(_loginUser, _channelOrSite, document, _nRightIndex,
                    _sOperDesc);
        } 
    } 
    
    /**
     * 具体验证的方法
     * 
     * @param _loginUser
     *            登陆用户
     * @param _channelOrSite
     *            验证栏目或站点
     * @param _document
     *            验证的文档
     * @param _nRightIndex
     *            用户请求权限的类型
     * @param _sOperDesc
     *            内容请求的描述信息
     * @throws WCMException
     */
    private void validateRight(User _loginUser, Channel _channelOrSite,
            Document _document, int _nRightIndex, String _sOperDesc)
            throws WCMException {
        // Delegates to the four-argument hasRight, so administrators get no shortcut here.
        if (!hasRight(_loginUser, _channelOrSite, _document, _nRightIndex))
            throw new WCMException(
            				I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label29","对不起，您[") + _loginUser.getName()
									+ I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label33","]没有权限") + _sOperDesc
									+ ":" + _document + "！");
    } 
    
    /**
     * 根据ID获取栏目
     * 
     * @param _nObjectId
     *            栏目ID 
     * @return Channel 获取的栏目
     * @throws WCMException
     */
    private Channel findChannelById(int _nObjectId) throws WCMException {
        // An unknown id throws instead of returning null, which lets callers use the channel
        // directly.
        Channel channel = Channel.findById(_nObjectId);
		if (channel == null)
			throw new WCMException(
					I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label34","没有找到指定的栏目[ID=")
					+ _nObjectId + "]！");
        return channel;
    } 
    
    /**
     * 获取当前登录的用户
     * 
     * @return 当前登录的用户
     */
    private User getLoginUser() {
        // Every public method calls this first; the provider keeps no user in its fields.
        return ContextHelper.getLoginUser();
    } 
    
    /**
     * 递归遍历子栏目
     * 
     * @param _oRecordChannels 子栏目列表
     * 
     * @param _parent 父栏目 
     * 
     * @throws WCMException
     */
    private void makeChildren(Channels _oRecordChannels, Channel _parent)
            throws WCMException {
        // getChildren(null) supplies the children of _parent. Each child is appended to the shared
        // list and then walked itself, giving depth-first order: a parent with children A and B,
        // where A has A1, adds A, A1, B.
        List lChildren = _parent.getChildren(null);
        if (lChildren == null || lChildren.isEmpty())
            return;
        int nSize = lChildren.size();
        for (int i = 0; i < nSize; i++) {
            Channel child = (Channel) lChildren.get(i);
            if (child == null)
                continue;
            _oRecordChannels.addElement(child);
            makeChildren(_oRecordChannels, child);
        } 
    } 
    
    /**
     * 根据过滤器类型构造一个时间过滤器对象
     * 
     * @param _nFilterType
     *            过滤器类型
     * @param _sTimeField
     *            创建或发布时间字段
     * @return 创建或发布时间过滤器，类型无效时返回null
     * @throws WCMException
     */
    private WCMFilter makeTimeFilterByType(int _nFilterType, String _sTimeField)
            throws WCMException {
        // The filter compares the given time field against a single placeholder. Each case fills
        // that placeholder at position 0 with the current time shifted by the listed amount.
        WCMFilter filter = new WCMFilter("", _sTimeField + ">=?", "");
        try {
            switch (_nFilterType) {
            case 5:
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(
                        3, -3));
                break;
            case 6:
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(
                        12, -1));
                break;
            case 7:
                filter.addSearchValues(0, CMyDateTime.now().dateAdd(
                        2, -1));
                break;
            default:
                // Any other type, including the default 0 used by search, returns null and
                // discards the prepared filter.
                return null;
            } 
            return filter;
        } catch (Exception e) {
            // Failures while computing the date are rethrown as WCMException, keeping the cause.
            throw new WCMException(I18NMessage.get(ChnlDocServiceProvider.class,"ChnlDocServiceProvider.label35","构造时间过滤器失败!"), e);
        } 
    } 
    /**
     * 判断是否有权限
     */
    private boolean isValidateRight(User _loginUser,
            BaseChannel _channelOrSite, int _nRightIndex) throws WCMException {
        // Same administrator shortcut as the three-argument hasRight, but it accepts a BaseChannel
        // so that the sites loaded by search can be checked too.
        if (_loginUser.isAdministrator())
            return true;
        return AuthServer.hasRight(_loginUser, _channelOrSite, _nRightIndex);
    }

}
