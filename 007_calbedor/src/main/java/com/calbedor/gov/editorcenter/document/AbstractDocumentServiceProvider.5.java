package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.service.IDocumentService;
import com.calbedor.support.ApplicationProperties;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

public abstract class AbstractDocumentServiceProvider implements ISelfDefinedServiceProvider {

	private static Logger logger = Logger.getLogger(AbstractDocumentServiceProvider.class);

	private IDocumentService m_oDocumentService = (IDocumentService) DreamFactory
			.createObjectById("IDocumentService");

	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");

	protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");

	protected IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory
			.createObjectById("IDocumentTransmitorFactory");

	protected DocumentImporter importer = (DocumentImporter) DreamFactory.createObjectById("DocumentImporter");

	/**
	 * 转发/引用/镜像文档公用方法
	 */
	private void transmit(Channel fromChannel, Document fromDocument,
			Channel toChannel, int nTransmitType, Reports reports,
			String sTransmitDesc, int isImmediatelyPublish) {
		try {
			IDocumentTransmitor transmitor = m_oDocumentTransmitorFactory
					.getTransmitor(fromDocument);

			Report report = null;
			String oprKey = null;
			Document copyDocment = null;
			// 操作类型(1:复制;2:引用;3:镜像)
			switch (nTransmitType) {
			case 1:
				report = transmitor.copy(fromChannel, fromDocument, toChannel);
				// 记录复制事件
				oprKey = toCopyOprKey(fromDocument.getStatusId());
				// The status is read from the source document's link in the source channel, since
				// a fresh copy's link does not yet show the original's publish state.
				ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(fromDocument,fromChannel);
				// 立即发布判断
				copyDocment = doImmediatelyPublish(report,chnlDoc,toChannel,isImmediatelyPublish);
				break;
			case 2:
				report = transmitor.quote(fromChannel, fromDocument, toChannel);
				// 记录引用事件
				oprKey = toQuoteOprKey(fromDocument.getStatusId());
				break;
			case 3:
				report = transmitor.mirror(fromChannel, fromDocument, toChannel);
				// 记录镜像事件
				oprKey = toMirrorOprKey(fromDocument.getStatusId());
				break;
			default:
				throw new ParameterError("参数错误");
			}

			// 成功时记录日志并推送消息
			if (report != null && 3 == report.getType()) {
				String opinion = I18NMessageProperties.get("DocumentServiceProvider.operate.to.channel",
						sTransmitDesc, toChannel.getName());
				this.addLog(fromChannel, oprKey, sTransmitDesc,
						makeViewData(fromDocument.getDocId(), fromChannel), opinion);
				if ((nTransmitType == 2)) {// 引用推送
					GovMQMessage.sendTopicMessage(
							MQExchange.CREATEORMODIFY.exchange,
							MQExchange.CREATEORMODIFY.routingkey, fromDocument,
							toChannel, MQDocActionType.DOCQUOTETO);
				} else if((nTransmitType == 1)){ // 复制推送
					GovMQMessage.sendTopicMessage(
							MQExchange.CREATEORMODIFY.exchange,
							MQExchange.CREATEORMODIFY.routingkey, copyDocment==null?fromDocument:copyDocment,
							toChannel, MQDocActionType.DOCCOPYTO);
				}else{//镜像推送
					GovMQMessage.sendTopicMessage(
							MQExchange.CREATEORMODIFY.exchange,
							MQExchange.CREATEORMODIFY.routingkey, fromDocument,
							toChannel, MQDocActionType.DOCMIRRORTO);
				}
			}

			// 将结果加入reports
			reports.addReport(report);

		} catch (BizError e) {
			// Business errors become a failed report carrying the reason, and the next document in
			// a batch still proceeds; no exception leaves this method.
			reports.addFailedReport(I18NMessageProperties.get("DocumentServiceProvider.transmit.error.with.reason", sTransmitDesc, fromDocument.getTitle(), e.getMessage()), null);
		} catch (Throwable e) {
			String errorMsg = I18NMessageProperties.get("DocumentServiceProvider.transmit.error", sTransmitDesc);
			logger.error(errorMsg, e);
			reports.addFailedReport(errorMsg, null);
		}
	}

	/*
	 *【转发/复制】根据复制文档的状态立即发布 
	 */
	private Document doImmediatelyPublish(Report report, ChnlDoc chnlDoc, Channel toChannel, int isImmediatelyPublish) throws WCMException{
		Document copyDocment = null;
		Object object = report.getRelateObject();
		// Only a Document relate object means a copy was created; otherwise null is returned and
		// nothing is published.
		if (object != null && object instanceof Document) {
			copyDocment = (Document) object;
			// 源文档已发布且要求立即发布时，发布复制出的文档
			if(DocumentConstants.IsImmediatelyPubType.IMMEDIATELYPUB.value == isImmediatelyPublish && MetaDataConstants.PubStatusEnum.PUBLISHED.matches(chnlDoc.getPubStatus())){
				publishDocument(toChannel, copyDocment, 8);
			}
		}
		return copyDocment;
	}

	/**
	 * 根据传入的文档所属Id获得相应的栏目或者站点（栏目和站点有且只能获得一个）
	 */
	private BaseChannel makeCurrChannelOrSite(MethodContext _methContext)
			throws WCMException, ParameterError {
		int nRecId = _methContext.getValue("RecID", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(nRecId);
		int nChannelId = chnlDoc.getChannelId(); // 获得栏目Id
		// The site id is forced to 0 whenever a channel id exists, so a document with a channel
		// always resolves to the channel.
		int nSiteId = nChannelId > 0 ? 0 : chnlDoc.getSiteId(); // 获得站点Id
		
		if (nSiteId <= 0 && nChannelId <= 0) {
			// i18n-props:DocumentServiceProvider.label9=指定的参数有误！无效的站点ID[
			throw new ParameterError(I18NMessage.get(
					DocumentServiceProvider.class,
					"DocumentServiceProvider.label9", "指定的参数有误！无效的站点ID[")
					+ nSiteId
					// i18n-props:DocumentServiceProvider.label10=]或栏目ID[
					+ I18NMessage.get(DocumentServiceProvider.class,
							"DocumentServiceProvider.label10", "]或栏目ID[")
					+ nChannelId + "]!");
		}
		// Because the site id is zeroed above when a channel exists, this branch cannot be reached
		// from the values read here.
		if (nSiteId > 0 && nChannelId > 0) {// 传入站点和栏目所属为一个错误的类型
			// i18n-props:DocumentServiceProvider.label11=指定的参数有误！同时指定了站点ID[
			throw new ParameterError(I18NMessage.get(
					DocumentServiceProvider.class,
					"DocumentServiceProvider.label11", "指定的参数有误！同时指定了站点ID[")
					+ nSiteId
					// i18n-props:DocumentServiceProvider.label12=]和栏目ID[
					+ I18NMessage.get(DocumentServiceProvider.class,
							"DocumentServiceProvider.label12", "]和栏目ID[")
					+ nChannelId + "]!");
		}
		BaseChannel channelOrSite = null;
		// 如果站点类型是大于0，就去站点表里取
		if (nSiteId > 0) {
			channelOrSite = WebSite.findById(nSiteId);
			// 站点不存在或已删除时报错
			if (channelOrSite == null || channelOrSite.getStatus() < 0) {
				throw new ParameterError(I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nSiteId),
						WCMTypes.getLowerObjName(103)}));
			}
		}
		// 如果栏目类型有效的，去栏目表里取，同时把当前栏目存入MethodContext上下文中
		if (nChannelId > 0) {
			channelOrSite = Channel.findById(nChannelId);
			if (channelOrSite == null || channelOrSite.getStatus() < 0) {
				throw new ParameterError(I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nChannelId),
						WCMTypes.getLowerObjName(101)}));
			}
			// 将currChannel加入MethodContext，为了防止多次读库
			_methContext.putContextCacheData("CurrChannel",
					channelOrSite);
		}
		return channelOrSite;
	}

	/**
	 * 文档导入
	 */
	public Reports importDocument(MethodContext _oMethodContext)
			throws WCMException, ParameterError {
		// 获得登录用户
		User loginUser = ContextHelper.getLoginUser();

		String nFileName = _oMethodContext.getValue("FileName");
		int nChannelID = _oMethodContext.getValue("ChannelID", 0);

		Channel currChannel = Channel.findById(nChannelID);
		if (currChannel == null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel",nChannelID));
		}

		// 判断是否拥有文档导入的权限
		String operKey = toImportOprKey();
		// Three-way rule: administrators pass, otherwise a right on either the module object or
		// the target channel is enough.
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
						operKey)
				&& !m_oAuthServer
						.hasRight(loginUser, currChannel, operKey)) {
			LogAuthUtil.logAuthError(currChannel, operKey);
			throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.import"));
		}

		int nJumpRepeat = _oMethodContext.getValue("JumpRepeat", 1);

		FilesMan currFilesMan = FilesMan.getFilesMan();
		// The file name is appended to the mapped folder and then checked against it; an import
		// never reads a path that resolves outside that folder.
		String sFilePath = currFilesMan.mapFilePath(nFileName, 0);
		String sDocFileName = sFilePath + nFileName;
		if (!isInsideFolder(sFilePath, sDocFileName)) {
			throw new ParameterError("指定的文件名无效[" + nFileName + "]!");
		}
		// JumpRepeat defaults to 1, so repeated documents are skipped unless the caller passes
		// another value.
		Reports currReports = importer.importFromFile(sDocFileName,
				currChannel, "", nJumpRepeat == 1, true);
		return currReports;

	}

	private static boolean isInsideFolder(String sFolder, String sFile) {
		try {
			// A null folder canonicalizes to the working directory, so the check then only admits
			// files below it.
			File baseDir = new File(sFolder == null ? "" : sFolder).getCanonicalFile();
			File target = new File(sFile).getCanonicalFile();
			// Path.startsWith compares whole name elements after canonicalization, so "../"
			// segments and symlinks that leave the folder are rejected, and a sibling such as
			// "/data2" does not count as inside "/data".
			return target.toPath().startsWith(baseDir.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 文档导出方法
	 */
	public String export(MethodContext _oMethodContext) throws Exception {
		String sDocIds = "";
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
		
		User loginUser = ContextHelper.getLoginUser();
		String systemName = "";
		String docNames = "";
		
		int nSize = chnlDocs.size();
		for (int i=0; i<nSize; i++) {
			ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
			// The navigation path of the first channel document names the system in the log entry;
			// later documents from other channels do not change it.
			if (i==0 && chnldoc != null) {
				systemName = chnldoc.getChannel().queryChnlNav();
			}
			if (chnldoc == null) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i)));				
			}
			if(chnldoc.isDeleted()) {
				throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
			}
			// Rights are checked per document against its own channel, so one document without
			// rights aborts the whole export before anything is written.
			String operKey = toExportOprKey();
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser,
							this.getModuleRightObj(), operKey)
					&& !m_oAuthServer.hasRight(loginUser,
							chnldoc.getChannel(), operKey)) {
				LogAuthUtil.logAuthError(chnldoc.getChannel(), operKey);
				throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.export"));
			}

			int nDocId = chnldoc.getDocumentId();
			sDocIds += nDocId + ","; // 多个文档ID用逗号分隔
			docNames += chnldoc.getDocument().getTitle() +",";
		}
		// 删除最后一个","字符
		if (!sDocIds.isEmpty())
			sDocIds = sDocIds.substring(0, sDocIds.length() - 1);
		if (!docNames.isEmpty())
			docNames = docNames.substring(0, docNames.length() - 1);
		
		String urlPrefix = WCMServiceHelper.getWCMURL()+ ApplicationProperties.get("file.document.export.path");
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "导出文档", "导出文档["+docNames+"][文档IDs="+sDocIds+"]", systemName);
		return urlPrefix+ m_oDocumentService.export(sDocIds, null, true);
	}

	public String getDocPubUrl(MethodContext _oMethodContext) throws Exception {
		Document document = Document.findById(Integer.parseInt(_oMethodContext
				.getValue("DocId")));
		return getPubUrlByDocument(document);
	}

	public String getPubUrlByDocument(Document document) throws WCMException {
		IPublishContent content = PublishElementFactory
				.makeContentFrom(document, null);
		PublishPathCompass compass = new PublishPathCompass();
		try {
			String sPath = compass.getAbsoluteHttpPath(content);
			String sFullFileName = PublishPathCompass
					.makeDetailPageFileName(content);

			Template template = content.getDetailTemplate();
			String sFileExt = template.getOutputFileExt();
			// The URL is folder path plus detail page name plus the template's output extension,
			// e.g. ".../2024/t1_123" + "." + "html".
			return sPath + sFullFileName + "." + sFileExt;
		} finally {
			compass.clear();
		}
	}

	private String getPubUrlById(BaseObj _baseObj, int _ObjType)
			throws WCMException {
		PublishPathCompass compass = new PublishPathCompass();
		try {
			int nObjId = _baseObj.getId();
			IPublishElement element = PublishElementFactory.lookupElement(
					_ObjType, nObjId);
			return compass.getAbsoluteHttpPath(element);
		} finally {
			compass.clear();
		}
	}

	/**
	 * 文档排序功能
	 */
	public String changeOrder(MethodContext _methodContext) throws Throwable {

		User loginUser = ContextHelper.getLoginUser();
		Channel channel = DocumentParameterUtils.getChannel(_methodContext);
		Document fromDocument = DocumentParameterUtils
				.getDocument(_methodContext);
		Document toDocument = Document.findById(_methodContext.getValue(
				"TargetDocId", 0));
		// 移到前面还是后面
		int beforeOrAfter = _methodContext.getValue("BeforeOrAfter",
				1);

		String sortOprKey = this.toSortOprKey();

		// 拥有业务对象、栏目权限之一即可
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, this.getModuleRightObj(),
						sortOprKey)
				&& !m_oAuthServer.hasRight(loginUser, channel, sortOprKey)) {
			LogAuthUtil.logAuthError(channel, sortOprKey);
			throw new AuthError(I18NMessageProperties.get(
					"DocumentOrderServiceProvider.no.right.change.order",
					channel.getId(), channel.getName()));
		}

		m_oDocumentMgr.moveDocumentInChannel(fromDocument, toDocument, channel,
				beforeOrAfter);

		return "调整顺序成功";
	}

	/**
	 * 文档移动,输入文档在数据库中的位置，移动文档
	 */
	public String setPosition(MethodContext _methodContext) throws Throwable {

		// 从传入数据 _methodContext中得到当前登录用户和所要移动的文档
		User loginUser = ContextHelper.getLoginUser();
		int nDocumentId = _methodContext.getValue(
				"DocID", 0);
		int nChannelId = _methodContext.getValue(
				"ChannelID", 0);
		Document currDocument = DocumentParameterUtils
				.getDocument(_methodContext);
		Channel currChannel = DocumentParameterUtils.getChannel(_methodContext);

		// 获得要移动到的位置
		int nNewDocOrder = _methodContext.getValue("Position", 0);
		// 判断是否有排序的权限
		String sortOprKey = toSortOprKey();
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, this.getModuleRightObj(),
						sortOprKey)
				&& !m_oAuthServer.hasRight(loginUser, currChannel, sortOprKey)) {
			LogAuthUtil.logAuthError(currChannel, sortOprKey);
			throw new AuthError(I18NMessageProperties.get(
					"DocumentOrderServiceProvider.no.right.sort"));
		}

		// 构造查询条件，按文档序号降序排列查询。
		WCMFilter filter = new WCMFilter("",
				"DOCORDERPRI=? and DOCSTATUS=? and CHNLID=?",
				"DOCORDER desc", "DocId");
		int nNotIndexTop = 0;
		filter.addSearchValues(nNotIndexTop);
		filter.addSearchValues(10);
		filter.addSearchValues(nChannelId);

		ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(loginUser, filter);

		int nTargetDocId = 0;
		// Positions below -1 or at or past the list size leave the target at 0, which moves the
		// document to the end. Position -1 also leaves the target at 0.
		if (nNewDocOrder < -1 || nNewDocOrder >= chnlDocs.size()) {
			// 移动到一个非法的位置，设目标文档为空
		} else if (nNewDocOrder == 0) {
			// 移动到顶部
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(0);
			nTargetDocId = chnlDoc.getDocId();
		} else if (nNewDocOrder > 0) {

			// 移动到某个中间位置,nNewDocOrder为新的文档次序，要取得在该次序前面或者后面的那篇文
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(nNewDocOrder - 1);
			nTargetDocId = chnlDoc.getDocId();
		}

		// 如果目标文档并没有变化，系统不调用文档移动
		if (nTargetDocId != nDocumentId) {
			IDocumentService documentService = (IDocumentService) DreamFactory
					.createObjectById("IDocumentService");
			if (nTargetDocId == 0) {
				// 没有目标文档，移动到结尾处
				documentService.moveLast(nDocumentId, nChannelId);
			} else {
				// 取得文档所在原来的位置，并与新位置做比较
				checkDocumentPositionToMove(nDocumentId, nTargetDocId,
						nChannelId, documentService);
			}
		}

		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "调整文档顺序",
				"将文档[" + currDocument.getTitle() + "][文档ID=" + nDocumentId + "]移动到第" + nNewDocOrder + "位", currChannel
						.queryChnlNav());
		return "调整顺序成功";
	}

	private void checkDocumentPositionToMove(int nDocumentId, int nTargetDocId,
			int nChannelId, IDocumentService documentService) throws Throwable {
		// 按文档与目标文档的原有次序决定插入到目标文档的哪一侧
		if (ChnlDoc.findByDocAndChnl(nDocumentId, nChannelId).getDocOrder() < ChnlDoc
				.findByDocAndChnl(nTargetDocId, nChannelId).getDocOrder()) {
			documentService.moveDocumentInChannel(nDocumentId, nTargetDocId,
					nChannelId, 1);
		} else {
			documentService.moveDocumentInChannel(nDocumentId, nTargetDocId,
					nChannelId, 0);
		}
	}

	/**
	 * 置顶功能
	 */
	public String setTop(MethodContext _methodContext) throws Throwable {
		User loginUser = ContextHelper.getLoginUser();
		Channel channel = DocumentParameterUtils.getChannel(_methodContext);
		Document document = DocumentParameterUtils
				.getDocument(_methodContext);

		int nTopFlag = _methodContext.getValue("TopFlag", 0);
		int nTargetDocumentId = _methodContext.getValue("TargetDocId", 0);
		int nPosition = _methodContext.getValue("BeforeOrAfter", 0);

		// 获取到失效时间
		CMyDateTime dtValid = null;

		// 参数没有有效的目标文档时，取第一篇置顶文档
		Document targetDocument = Document.findById(nTargetDocumentId);
		if (targetDocument == null) {
			// 置顶到最前面
			Documents toppedDocuments = m_oDocumentMgr
					.getToppedDocuments(channel, new WCMFilter("", "",
							"DOCORDERPRI desc"));
			if (!toppedDocuments.isEmpty()) {
				targetDocument = (Document) toppedDocuments.getAt(0);
			}
		}

		String setTopOprKey = this.toSetTopOprKey();

		// 权限
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, this.getModuleRightObj(),
						setTopOprKey)
				&& !m_oAuthServer.hasRight(loginUser, channel, setTopOprKey)) {
			LogAuthUtil.logAuthError(channel, setTopOprKey);
			throw new AuthError(I18NMessageProperties.get(
					"DocumentOrderServiceProvider.no.right.setTop"));
		}
		// 有设置才需要设失效时间、判断日期合法与否
		if (nTopFlag > 0) {
			if (nTopFlag == 1) {
				CMyDateTime currentDateTime = CMyDateTime.now();
				// 限时置顶需要判断失效时间
				dtValid = _methodContext.getValue(
						"InvalidTime", null);

				if (dtValid == null) {
					throw new ParameterError("限时置顶的失效时间不应为空！");
				}
				// An expiry equal to now is rejected as well as one in the past.
				if (dtValid.compareTo(currentDateTime) <= 0) {
					throw new ParameterError("限时置顶的失效时间应大于当前时间！");
				}
			} else if (nTopFlag == 2) {
				// 永久置顶
				dtValid = null;
			} else if (nTopFlag == 3) {
				// 置顶时间段
				dtValid = new CMyDateTime();
			}
			m_oDocumentMgr.setTopDocument(channel, document, targetDocument,
					nPosition, dtValid);
		} else {
			m_oDocumentMgr.removeToppedDocument(channel, document);
		}
		// Only flags 1 and 2 are logged; removing a top or flag 3 writes no log entry.
		if (nTopFlag == 1) {
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "文档限时置顶",
					"文档[" + document.getTitle() + "][文档ID=" + document.getId() + "]被限时置顶", channel.queryChnlNav());
		}
		if (nTopFlag == 2) {
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "文档永久置顶",
					"文档[" + document.getTitle() + "][文档ID=" + document.getId() + "]被永久置顶", channel.queryChnlNav());
		}
		return "置顶成功";
	}

}
