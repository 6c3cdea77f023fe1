package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.gov.common.log.MetaDataLogMgr;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.mlf.log.LogAuthUtil;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractDocumentServiceProvider implements ISelfDefinedServiceProvider {
	private static Logger logger = Logger.getLogger(AbstractDocumentServiceProvider.class);
	
	/** 用户权限接口 */
	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory.createObjectById("IAuthServer");

	/** 稿件操作接口 */
	protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");

	/** 元数据操作日志接口 */
	protected MetaDataLogMgr m_oMetaDataLogMgr = (MetaDataLogMgr) DreamFactory.createObjectById("MetaDataLogMgr");
	
	/** 发布服务 */
	private PublishServer m_oPublishServer = PublishServer.getInstance();

	/***
	 * 查询稿件在指定模式下已签发的栏目稿件记录
	 ***/
	private ChnlDocs queryChnlDocModel(ChnlDoc _chnlDoc, int _oModal) throws WCMException {
		// Only channel records with docStatus 10 and the given modal are matched. The doc id and
		// the modal fill the two placeholders in that order.
		WCMFilter oFilter = new WCMFilter("WCMCHNLDOC"," DOCID = ? and docStatus = 10 and modal = ? ","");

		int oDocId = _chnlDoc.getDocId();
		oFilter.addSearchValues(oDocId);
		oFilter.addSearchValues(_oModal);
		return ChnlDocs.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
	}
	
	/**
	 * 重新发布所选稿件，支持多个稿件，返回操作结果描述。
	 */
	public String republish(MethodContext _oMethodContext) throws AuthError, ParameterError, WCMException {
		// 检查所选的稿件是否存在，如果存在再检查当前登录用户是否拥有在该栏目下重新发布的权限
		User loginUser = ContextHelper.getLoginUser();
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
		for (int i = 0; i < chnlDocs.size(); i++) {
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			// A missing record makes the whole request fail. Documents earlier in the loop have
			// already been republished and logged by then.
			if (chnlDoc == null) {
				throw new ParameterError(I18NMessageProperties.get(
						"DocumentStatusServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i) ));
			}
			Channel channel = chnlDoc.getChannel();
			Document document = chnlDoc.getDocument();
			// 只有已签发的稿件才能进行重新发布操作
			if (!DocumentConstants.DocStatusEnum.YIQIANFA.matches(chnlDoc.getStatusId())) {
				throw new ParameterError(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.republish.status"));
			}
			// 检查当前用户是否有权限进行重新发布操作
			String oprKey = toRepublishOprKey(chnlDoc.getStatusId());
			// 用户权限判断
			if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprKey)
					&& !m_oAuthServer.hasRight(loginUser, channel, oprKey)) {
				LogAuthUtil.logAuthError(channel, oprKey);
				throw new AuthError(I18NMessageProperties.get(
						"DocumentStatusServiceProvider.no.right.republish.chnldoc", channel.getId() ));
			}
			// 发布本稿件到栏目
			IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
			IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(document);
			
			// 为内容设置发布文件夹
			content.setFolder(folder);
			// The publish type is fixed here, not taken from the caller as it is in
			// documentPublish.
			m_oPublishServer.publishContent(content, 13);
			// 保存元数据操作日志
			saveMetaDataLog(loginUser, oprKey, chnlDoc, I18NMessageProperties
					.get("DocumentStatusServiceProvider.republish"), "");
		} // end for loop

		return I18NMessageProperties.get("DocumentStatusServiceProvider.republish");
	}
	/***
	 * 发布稿件
	 ***/
	private Reports documentPublish(ChnlDocs _oChnlDocs, int _publishType,
			String _sOperType, String _sTitle) throws Exception {
		Reports reports = new Reports(_sTitle);
		User loginUser = ContextHelper.getLoginUser();
		if (CMyString.isEmpty(_sOperType)) {
			throw new AuthError(I18NMessageProperties
					.get("DocumentStatusServiceProvider.auth.invalid"));
		}
		// 1、对符合权限的稿件进行栏目分组
		Map<Channel, List<ChnlDoc>> documentMap = new HashMap<Channel, List<ChnlDoc>>();
		// Records that fail a check only add a failed report and are dropped, so the map can end
		// up empty. In that case the reports go back with no publish done.
		groupByChannels(documentMap, _oChnlDocs, reports, _sOperType);
		if (documentMap.size() == 0) {
			return reports;
		}
		// 2、再以MAP中的KEY为栏目划分一次稿件
		for (Channel channel : documentMap.keySet()) {
			List<ChnlDoc> chnlDocs = documentMap.get(channel);
			boolean bResult = false;
			String errorMsg = "";
			String failedPublishedLogDesc = I18NMessageProperties.get("DocumentStatusServiceProvider.fail.to.publish.documents");
			// One channel group failing does not stop the other groups. Only a BizError passes its
			// message into the failed report's detail; any other exception leaves that detail
			// empty.
			try {
				bResult = doPublish(channel, chnlDocs, _publishType);
			} catch (BizError e) {
				logger.error(failedPublishedLogDesc,e);
				errorMsg = e.getMessage();
			} catch (Exception e1) {
				logger.error(failedPublishedLogDesc,e1);
			}
			// Success reports, metadata logs and the operation log are written only when doPublish
			// returned true. A failed group writes a single failed report for all of its
			// documents.
			if (bResult) {
				// 添加成功报告、元数据日志及操作日志
				String docNames ="";
				String docIds="";
				for (ChnlDoc chnlDoc : chnlDocs) {
					// 保存元数据操作日志 操作结果，单条成功日志
					Report successReport = new Report(I18NMessageProperties
							.get("DocumentStatusServiceProvider.success.to.publish.documents",
									chnlDoc.getDocument().getTitle()));
					successReport.setType(3);
					reports.addReport(successReport);
					saveMetaDataLog(loginUser, _sOperType, chnlDoc,
							_sTitle, "");
					docNames=docNames+chnlDoc.getDocument().getTitle()+",";
					docIds=docIds+chnlDoc.getDocument().getId()+",";
				}
				// The check drops the trailing comma. For titles "A" and "B" the string "A,B,"
				// becomes "A,B".
				if(!(docNames.isEmpty())){
					docNames = docNames.substring(0,docNames.length()-1);
				}
				if(!(docIds.isEmpty())){
					docIds = docIds.substring(0,docIds.length()-1);
				}
				//保存操作日志
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "发布文档", "发布了文档["+ docNames +"][文档IDs="+ docIds+"]", channel.queryChnlNav());
			} else {
				// 失败后不用再保存元数据日志
				Report failedReport = new Report(failedPublishedLogDesc);
				failedReport.setType(5);
				failedReport.setRportDetail(errorMsg);
				reports.addReport(failedReport);
			}
		}
		return reports;
	}

	/***
	 * 发布稿件,具体的实现发布逻辑
	 ***/
	private boolean doPublish(Channel _oChannel, List<ChnlDoc> _oChnlDocs, int _publishType)
		throws Exception {
		// 发布稿件到栏目
		boolean bResult = false;
		// An empty list publishes nothing and returns false, which the caller reports as a
		// failure. One document uses the single-content call, and more than one uses the batched
		// list call.
		if (_oChnlDocs.size() == 1) {
			ChnlDoc chnlDoc = _oChnlDocs.get(0);
			bResult = publishDocument(_oChannel, chnlDoc.getDocument(), _publishType);
		}
		// 发布多篇用列表的接口批量发布
		if (_oChnlDocs.size() > 1) {
			bResult = publishDocuments(_oChannel, _oChnlDocs, _publishType);
		}
		return bResult;
	}

	/***
	 * 1、对符合权限的稿件进行栏目分组
	 ***/
	private void groupByChannels(Map<Channel, List<ChnlDoc>> documentMap,
			ChnlDocs _chnldocs, Reports _reports, String _sOperType)
			throws WCMException {
		int nSize = _chnldocs.size(); 
		for (int i = 0; i < nSize; ++i) {
			ChnlDoc chnldoc = (ChnlDoc) _chnldocs.getAt(i);
			if (chnldoc == null) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.invalid.chnldoc",
								_chnldocs.getIdAt(i) ), null);
				continue;
			}
			Channel channel = chnldoc.getChannel();
			if (channel == null) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.find.channel",
								chnldoc.getChannelId() ), null);
				continue;
			}
			// 文档不存在时，不发布
			Document document = chnldoc.getDocument();
			if (document == null) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.find.document",
								chnldoc.getDocId() ), null);
				continue;
			}
			// modal 为 2 或 3 时，只有稿件本身已签发才能发布
			if ((2 == chnldoc.getModal() 
					|| 3 == chnldoc.getModal()) && !DocumentConstants.DocStatusEnum.YIQIANFA.matches(document.getStatusId())) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.publish.entity",(document.getTitle()) ), null);
				continue;
			}
			// A channel document that is already signed and published is reported and left out, so
			// publishing here only covers records that are not yet signed.
			if (DocumentConstants.DocStatusEnum.YIQIANFA.matches(chnldoc.getStatusId())) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.publish.pubstatus",
								chnldoc.getDocId(), document.getTitle() ), null);
				continue;
			}
			
			// The right is checked against the channel document itself, not against the channel as
			// in republish. A failure is reported, logged and skipped instead of thrown.
			User loginUser = ContextHelper.getLoginUser();
			// 用户权限判断
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
							_sOperType)
					&& !m_oAuthServer.hasRight(loginUser, chnldoc,_sOperType)) {
				_reports
						.addFailedReport(I18NMessageProperties
								.get(
										"DocumentStatusServiceProvider.no.right.publish.chnldoc",
										(document.getTitle()), chnldoc
												.getChannelId() ), null);
				LogAuthUtil.logAuthError(channel, _sOperType);
				continue;
			}
			// 已经定时发布过的稿件进行批量发布操作，提示并忽略本次发布操作。
			int pubStatus = chnldoc.getPubStatus();
			// Documents already set up for timed publish are left out of the batch with a report,
			// not published a second time.
			if (pubStatus == MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value) {
				_reports
						.addFailedReport(I18NMessageProperties
								.get(
										"DocumentStatusServiceProvider.document.already.timed.publish",
										(document.getId()), (document
												.getTitle()) ), null);
				continue;
			}

			// 按栏目分组存放稿件
			List<ChnlDoc> chnlDocs = documentMap.get(channel);
			if (null == chnlDocs) {
				chnlDocs = new ArrayList<ChnlDoc>();
				documentMap.put(channel, chnlDocs);
			}
			chnlDocs.add(chnldoc);
		}// end for loop documents
	}

	/***
	 * 将文档发布到指定栏目下
	 ***/
	private boolean publishDocument(Channel _channel, Document _document, int _nPublishType)
			throws WCMException {

		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(_channel);
		IPublishContent content = (IPublishContent) PublishElementFactory
				.makeElementFrom(_document);
		content.setFolder(folder);
		m_oPublishServer.publishContent(content, _nPublishType);
		return true;
	}

	/***
	 * 将多篇文档发布到栏目下
	 ***/
	private boolean publishDocuments(Channel _channel,
			List<ChnlDoc> _oChnlDocs, int _nPublishType)
			throws Exception {

		IPublishElements list = new PublishElementsListImpl();
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(_channel);
		for (int index = 0; index < _oChnlDocs.size(); index++) {
			ChnlDoc chnlDoc = _oChnlDocs.get(index);
			IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(chnlDoc.getDocument());
			content.setFolder(folder);
			list.add(content);
		}
		m_oPublishServer.publishContents(list, folder, _nPublishType);
		return true;
	}

	/***
	 * 对未签发的稿件按栏目分组
	 ***/
	private Map<Channel, List<Document>> groupByChannel(
			ChnlDocs _chnldocs) throws WCMException {
		Map<Channel, List<Document>> documentMap = new HashMap<Channel, List<Document>>();
		int nSize = _chnldocs.size();
		for (int i = 0; i < nSize; ++i) {
			ChnlDoc chnldoc = (ChnlDoc) _chnldocs.getAt(i);
			// Unlike groupByChannels, this skips records with no report and does no right check.
			if (chnldoc == null) {
				// 不处理
				continue;
			}
			// 此处不加上栏目权限的判断
			Channel channel = chnldoc.getChannel();
			if (channel == null) {
				continue;
			}
			Document document = chnldoc.getDocument();
			if (document == null) {
				continue;
			}
			if (DocumentConstants.DocStatusEnum.YIQIANFA.matches(chnldoc.getStatusId())) {
				continue;
			}
			// 按栏目分组存放稿件
			List<Document> documents = documentMap.get(channel);
			if (null == documents) {
				documents = new ArrayList<Document>();
				documentMap.put(channel, documents);
			}
			documents.add(document);
		}
		return documentMap;
	}
	
	/***
	 * 设置、修改或撤销稿件的定时发布
	 ***/
	private Reports timingPublish(ChnlDocs oChnlDocs,
			CMyDateTime scheduleTime,String _operType) throws ParameterError, WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// A null schedule time means cancel and skips the past-time check. A non-null time earlier
		// than now is rejected before any document is touched.
		if (!(scheduleTime.isNull()) && scheduleTime.compareTo(CMyDateTime.now()) < 0)
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.scheduletime"));
		if (oChnlDocs.isEmpty())
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.chnldocs"));

		// 逐篇判断权限后设置定时发布
		String sTitle = "";
		String sEntryNameLower = "稿件";
		Reports reports = new Reports(sTitle);
		int nSize = oChnlDocs.size(); 
		for (int i = 0; i < nSize; ++i) {
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				continue;
			// A record with status 10 stops the whole batch with an error, not just a skipped
			// entry. Records earlier in the loop have already been saved by then.
			if (oChnlDoc.getStatusId() == 10)
				throw new ParameterError(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.timingpublish.status"));
			Channel channel = oChnlDoc.getChannel();
			Document document = oChnlDoc.getDocument();
			String sDocTitle = (document.getTitle());
			int nStatus = oChnlDoc.getStatusId();

			// The return value is not used here.
			toOprType(nStatus);
			// 稿件，待编、待审、待签状态才可操作
			if (!DocumentConstants.DocStatusEnum.DAIBIAN.matches(nStatus)
					&& !DocumentConstants.DocStatusEnum.DAISHEN.matches(nStatus)
					&& !DocumentConstants.DocStatusEnum.DAIQIAN.matches(nStatus)) {
				// Only documents in the to-edit, to-review or to-sign states can have timed
				// publish set, changed or cancelled. Other states get a failed report.
				Report oReport = new Report("");
				oReport.setType(5);
				oReport.setRportDetail(I18NMessageProperties
						.get("DocumentStatusServiceProvider.unexited.status",
								sDocTitle, "待编", "待审", "待签" ));
				reports.addReport(oReport);
				continue;
			}
			int pubStatus = oChnlDoc.getPubStatus();
			// Two ways through this check: a schedule time given for a document already set to
			// timed publish is a change to that schedule. A null schedule time is a cancel,
			// whatever the current publish status. Anything else sets a new schedule.
			if (pubStatus == MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value && !scheduleTime.isNull()) {
				sTitle = "修改定时发布";
				String modifyOprKey =null;
				// The modify right key is built from the first segment of _operType before the
				// first ".", so an _operType with no "." is used whole as the prefix.
				String [] s = CMyString.split(_operType, ".");
				String mediaType="";
				if(s.length>=1){
					mediaType=s[0];
				}
				modifyOprKey=mediaType+toModifyTimingPublishOprKey();
				if (!loginUser.isAdministrator()
						&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
								modifyOprKey)
						&& !m_oAuthServer.hasRight(loginUser, channel.getSite(), modifyOprKey)) {
					Report oReport = new Report("没有权限！");
					oReport
							.setRportDetail(I18NMessageProperties
									.get( "DocumentStatusServiceProvider.no.right.modifyTimedPublish")); 
					oReport.setType(5);
					reports.addReport(oReport);
					LogAuthUtil.logAuthError(channel, modifyOprKey);
					continue;
				}
				validScheduleTime(oChnlDoc, scheduleTime);
			} else if (scheduleTime.isNull()) {
				sTitle = "撤销定时发布";
				String cancelOprKey = _operType+toCancelTimingPublishOprKey();
				if (!loginUser.isAdministrator()
						&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
								cancelOprKey)
						&& !m_oAuthServer.hasRight(loginUser, channel.getSite(), cancelOprKey)) {
					Report oReport = new Report("没有权限！");
					oReport
							.setRportDetail(I18NMessageProperties
									.get( "DocumentStatusServiceProvider.no.right.cancelTimedPublish")); 
					oReport.setType(5);
					reports.addReport(oReport);
					LogAuthUtil.logAuthError(channel, cancelOprKey);
					continue;
				}
				// modal 为 1 时，其对应的所有已定时发布的稿件也一并撤销
				if (1 == oChnlDoc.getModal()) {
					WCMFilter wcmFilter = new WCMFilter("", " PUBSTATUS = ? ", "");
					wcmFilter.addSearchValues(MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value);
					ChnlDocs chnlDocs = m_oDocumentMgr.getChnlDocs(oChnlDoc.getDocId(), 0, wcmFilter, oChnlDoc.getChannelId());
					if (!chnlDocs.isEmpty())
						timingPublish(chnlDocs, scheduleTime,_operType);
				}
			} else {
				sTitle = "定时发布";
				String timingPublishOprKey = toTimingPublishOprKey(nStatus);
				if (!loginUser.isAdministrator()
						&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
								timingPublishOprKey)
						&& !m_oAuthServer.hasRight(loginUser, channel, timingPublishOprKey)) {
					Report oReport = new Report("没有权限！");
					oReport.setRportDetail(I18NMessageProperties.get("DocumentStatusServiceProvider.no.right.timedPublish"));
					oReport.setType(5);
					reports.addReport(oReport);
					LogAuthUtil.logAuthError(channel, timingPublishOprKey);
					continue;
				}
				// modal 不为 1 时，同时处理稿件所属栏目下对应的栏目稿件
				if (1 != oChnlDoc.getModal()) {
					// 对应的稿件已签发、已发布或已经定时发布就忽略，反之一并定时发布
					ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(document
							.getDocId(), document.getChannelId());
					if (null != chnlDoc
							&& (chnlDoc.getStatusId() != 10)
							&& !MetaDataConstants.PubStatusEnum.PUBLISHED.matches(chnlDoc.getPubStatus())
							&& !MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches(chnlDoc.getPubStatus())) {
						ChnlDocs chnlDocsEnty = ChnlDocs.createNewInstance(loginUser);
						chnlDocsEnty.addElement(chnlDoc);
						timingPublish(chnlDocsEnty, scheduleTime,_operType);
					}
				}
			}
			// 获取文档
			IPublishContent content = (IPublishContent) PublishElementFactory.makeElementFrom(document);
			// A null content adds a failed report, and the record's status is left unchanged.
			if(content==null){
				Report oReport = new Report("定时发布失败！稿件不存在！");
				oReport.setRportDetail("定时发布失败！稿件不存在！");
				oReport.setType(5);
				reports.addReport(oReport);
			}
			else{
				IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
				// 为内容设置发布文件夹
				content.setFolder(folder);
				WCMContentPublishConfig config = new WCMContentPublishConfig(loginUser, content);
				config.setSchedulePublish(scheduleTime);
				// 获取元数据
				MetaViewData oMetaViewData = MetaViewData.findById(oChnlDoc.getDocId());
				//保存操作日志
				SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), sTitle, "稿件[" + sDocTitle +"][稿件ID="+ document.getId() + "]已被"+ sTitle + (scheduleTime.isNull() ?"":",时间为："+scheduleTime) ,channel.queryChnlNav());
				// 写入元数据日志
				m_oMetaDataLogMgr.buildMetaDataLog(loginUser, CMyDateTime.now(), oMetaViewData, _operType, sTitle, channel, "", channel.getName(),"管理定时签发" );
				// A cancel sets the record back to not published and clears DOCPUBTIME. Otherwise
				// the record is marked as timed publish with the given time. The metadata is only
				// updated when it already has a DOCPUBTIME property.
				if (scheduleTime.isNull()) {
					// 撤销定时发布时，栏目稿件的发布状态置为未发布
					oChnlDoc.setPubStatus(MetaDataConstants.PubStatusEnum.NOTPUBLISHED.value);
					// 更新元数据
					if (null != oMetaViewData && null != oMetaViewData.getProperty("DOCPUBTIME")) {
						oMetaViewData.setProperty("DOCPUBTIME", "");
						oMetaViewData.save(loginUser);
					}
				} else {
					// 栏目稿件定时发布时设置发布状态和发布时间
					oChnlDoc.setPubStatus(MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value);
					oChnlDoc.setDocPubTime(scheduleTime);
					// 更新元数据
					if (null != oMetaViewData && null != oMetaViewData.getProperty("DOCPUBTIME")) {
						oMetaViewData.setProperty("DOCPUBTIME", scheduleTime.toString());
						oMetaViewData.save(loginUser);
					}
				}
				oChnlDoc.save(loginUser);
				String msg = I18NMessageProperties.get("DocumentStatusServiceProvider.timed.publish",
						(document.getTitle()), sEntryNameLower, sTitle );
				Report oReport = new Report(msg);
				oReport.setRportDetail(msg);
				reports.addReport(oReport);
			}
		}
		return reports;
	}
	
}
