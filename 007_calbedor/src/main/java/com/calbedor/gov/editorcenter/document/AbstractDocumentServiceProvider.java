package com.calbedor.gov.editorcenter.document;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.jsonconvertors.WCMJSONHelper;
import com.calbedor.auth.IAuthServer;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.metadata.center.IMetaViewDataMgr;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.center.MetaDataCenterHelper;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewFields;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.enums.ChnlDocActionTypeEnum;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.gov.common.log.MetaDataLog;
import com.calbedor.gov.common.log.MetaDataLogMgr;
import com.calbedor.gov.editorcenter.extVersion.ExtObjectVersionMgr;
import com.calbedor.gov.editorcenter.site.ISiteMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovChannelMgr;
import com.calbedor.gov.sysmgmt.chnlmgmt.IGovMemoMgr;
import com.calbedor.infra.WCMServiceHelper;
import com.calbedor.infra.common.ParameterError;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.mlf.log.LogServer;
import com.calbedor.mlf.log.LogUserUtil;
import com.calbedor.mlf.simplelog.LogConstant;
import com.calbedor.mlf.simplelog.SimpleLogServer;
import com.calbedor.service.IDocumentService;
import com.calbedor.support.I18NMessageProperties;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import org.apache.log4j.Logger;

public abstract class AbstractDocumentServiceProvider implements
		ISelfDefinedServiceProvider {
	private static Logger logger = Logger
			.getLogger(AbstractDocumentServiceProvider.class);
	private IDocumentService m_oDocumentService = (IDocumentService) DreamFactory
			.createObjectById("IDocumentService");

	public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT
			+ "private_platform_log.key";

	public static class Parameters {
		// 通用参数
		public static final String SITE_ID = "SiteID";
		public static final String CHANNEL_ID = "ChannelID";
		public static final String DOC_ID = "DocID";
		public static final String DOC_IDS = "DocIDs";
		public static final String REC_ID = "RecID";
		public static final String REC_IDS = "RecIDs";
		// 查询参数
		public static final String ONLY_MY = "OnlyMy";
		// 过程参数
		public static final String OTHER_PUBLISH = "OtherPublish";
		public static final String DOC_REL_NEWS = "DocRelNews";

		// 过程参数
		public static final String DEST_CHANNEL_ID = "destChannelID";
		public static final String DEST_CHANNEL_IDS = "DestChannelIds";
		// 页面文件名称
		public static final String FILE_NAME = "FileName";
		// 要跳转的页面标识
		public static final String JUMP_REPEAT = "JumpRepeat";
		// 动态建模 元数据id
		public static final String METADATAID = "MetaDataId";
		public static final String DOCPUBTIME = "DOCPUBTIME";
		public static final String CHNLID = "CHNLID";
		public static final String MODAL = "MODAL";
		public static final String DELETED = "DELETED";
		public static final String DOCRELTIME = "DOCRELTIME";
		public static final String ISIMMEDIATELYPUBLISH = "isImmediatelyPublish";
	}

	protected IMetaViewDataMgr m_oViewDataMgr = (IMetaViewDataMgr) DreamFactory
			.createObjectById("IMetaViewDataMgr");

	protected IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
			.createObjectById("IMetaViewEmployerMgr");

	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");
	protected AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory
			.createObjectById("AppendixMgr");
	protected ISiteMgr m_oSiteMgr = (ISiteMgr) DreamFactory
			.createObjectById("ISiteMgr");

	protected RelationMgr m_oRelationMgr = (RelationMgr) DreamFactory
			.createObjectById("RelationMgr");

	protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");
	protected IGovDocumentMgr m_oGovDocumentMgr = (IGovDocumentMgr) DreamFactory
			.createObjectById("IGovDocumentMgr");

	protected IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory
			.createObjectById("IDocumentTransmitorFactory");
	protected static final int TRANSMIT_COPY = 1;
	protected static final int TRANSMIT_QUOTE = 2;
	protected static final int TRANSMIT_MIRROR = 3;

	protected static final String EXPORT_PATH = "file.document.export.path";
	protected ExtObjectVersionMgr m_extversionMgr = (ExtObjectVersionMgr) DreamFactory
			.createObjectById("ExtObjectVersionMgr");

	protected MetaDataLogMgr m_oMetaDataLogMgr = (MetaDataLogMgr) DreamFactory
			.createObjectById("MetaDataLogMgr");
	protected LogServer s_oLoggerServer = (LogServer) DreamFactory
			.createObjectById("ILogServer");

	private PublishServer m_oPublishServer = PublishServer.getInstance();
	protected IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory
			.createObjectById("IGovChannelMgr");
	protected IGovMemoMgr govMemoMgr = (IGovMemoMgr) DreamFactory
			.createObjectById("IGovMemoMgr");
	protected DocumentImporter importer = (DocumentImporter) DreamFactory
			.createObjectById("DocumentImporter");

	/**
	 * 构建元数据操作日志
	 * 
	 * @param oCurrChannel
	 * @param sOprKey
	 * @param sTitle
	 * @param oViewData
	 * @param opinion
	 * @return
	 * @throws WCMException
	 */
	public MetaDataLog addLog(Channel oCurrChannel, String sOprKey,
			String sTitle, MetaViewData oViewData, String opinion)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		return m_oMetaDataLogMgr
				.buildMetaDataLog(loginUser, CMyDateTime.now(), oViewData,
						sOprKey, sTitle, oCurrChannel, opinion, oCurrChannel
								.getName(), sTitle);
	}

	abstract int[] getDocStatusOfDaibian();// 返回待编状态的Id数组；

	abstract int[] getDocStatusOfDaishen();// 返回待审状态的Id数组；

	abstract int[] getDocStatusOfDaiqian();// 返回待签状态的Id数组；

	abstract int[] getDocStatusOfYiqianfa();// 返回已签发状态的Id数组；

	abstract int[] getDocStatusOfTimedPublish();// 返回定时发布状态的Id数组;

	abstract int[] getDocStatusOfRecycled();// 返回已删除状态的Id数组； 回收站中状态；

	// 与上面几个方法相对应的权限方法；
	abstract String getOprTypeOfDaibian();

	abstract String getOprTypeOfDaishen();

	abstract String getOprTypeOfDaiqian();

	abstract String getOprTypeOfYiqianfa();

	abstract String getOprTypeOfTimedPublish();

	abstract String getOprTypeOfRecycled();

	abstract String getOprKeyOfSongshen();

	abstract String getOprKeyOfDaishenSongQian();

	abstract String getOprKeyOfDaibianSongQian();

	/**
	 * Maps a document status to the permission type of its list; unknown statuses raise
	 * ParameterError rather than falling back to a default.
	 */
	protected String toOprType(int _nStatusId) throws ParameterError {
		if (DocumentConstants.DocStatusEnum.DAIBIAN.matches(_nStatusId)) {
			return getOprTypeOfDaibian();
		} else if (DocumentConstants.DocStatusEnum.DAISHEN.matches(_nStatusId)) {
			return getOprTypeOfDaishen();
		} else if (DocumentConstants.DocStatusEnum.DAIQIAN.matches(_nStatusId)) {
			return getOprTypeOfDaiqian();
		} else if (DocumentConstants.DocStatusEnum.YIQIANFA.matches(_nStatusId)) {
			return getOprTypeOfYiqianfa();
		} else if (DocumentConstants.DocStatusEnum.RECYCLE.matches(_nStatusId)) {
			return getOprTypeOfRecycled();
		}
		// Timed-publish statuses are not matched here, so any key built from such a status fails
		// with this error.
		throw new ParameterError("状态[" + _nStatusId + "]未知");
	}

	private String toOprKey(int _nStatusId, String _sOprSuffix)
			throws ParameterError {
		// A null suffix yields the type followed by ".null"; a suffix already starting with "." is
		// used as is, so "remove" and ".remove" give the same key, e.g. "<type>.remove".
		return toOprType(_nStatusId) + (_sOprSuffix != null && _sOprSuffix.startsWith(".") ? _sOprSuffix : ("." + _sOprSuffix));
	}

	private String toRemoveOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, "remove");
	}

	private String toMoveOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, "move");
	}

	private String toAddOprKey() throws ParameterError {
		// Unlike the other keys this one is joined with no "." between the type and "create".
		return getOprTypeOfDaibian() + "create";
	}

	/**
	 * 收单权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toImportOprKey() throws ParameterError {
		return getOprTypeOfDaibian() + "." + "import";
	}

	/**
	 * 导出权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toExportOprKey() throws ParameterError {
		return getOprTypeOfDaibian() + "." + "export";
	}
	
	private String toEditOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, "modify");
	}

	private String toPreviewOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "preview");
	}

	/**
	 * 发布权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toPublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "publish");
	}

	/**
	 * 定时发布权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toTimingPublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "timingpublish");
	}

	/**
	 * 取消定时发布权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toCancelTimingPublishOprKey() throws ParameterError {
		// Returns only a suffix, not a full key; callers must prepend an operation type
		// themselves.
		return ".cancel";
	}

	/**
	 * 修改定时发布权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toModifyTimingPublishOprKey() throws ParameterError {
		// Returns only a suffix, not a full key; callers must prepend an operation type
		// themselves.
		return ".timedpublish.modifytime";
	}

	/**
	 * 根据文档状态退稿
	 * 
	 * @param _oStatus
	 * @return
	 */
	private String toUntreadOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "untread");
	}

	/**
	 * 根据文档状态重新发布
	 * 
	 * @param _oStatus
	 * @return
	 */
	private String toRepublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "republish");
	}

	/**
	 * 从已发布撤回
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toWithdrawPublishOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "withdraw");
	}

	private String toRestoreOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "restore");
	}

	private String toEraseOprKey(int _oStatus) throws ParameterError {
		return toOprKey(_oStatus, "erase");
	}

	/**
	 * Chooses the copy, quote or mirror key from the transmit type; any other type is rejected.
	 */
	private String getOprKey(int nTransmitType, int statusId)
			throws ParameterError {
		String oprKey = "";

		switch (nTransmitType) {
		case TRANSMIT_COPY: {
			oprKey = toCopyOprKey(statusId);
		}
			break;
		case TRANSMIT_QUOTE: {
			oprKey = toQuoteOprKey(statusId);
		}
			break;
		case TRANSMIT_MIRROR: {
			oprKey = toMirrorOprKey(statusId);
		}
			break;
		default:
			throw new ParameterError("参数错误");
		}

		return oprKey;
	}

	private String getOprKeyDocAction(ChnlDocActionTypeEnum chnlDocActionTypeEnum, int statusId)
			throws ParameterError {
		String oprKey = "";

		// 推送
		if (ChnlDocActionTypeEnum.PUSH.matches(chnlDocActionTypeEnum.value)) {
			oprKey = toPushOprKey(statusId);
		} else {
			oprKey = toDistributeOprKey(statusId);
		}

		return oprKey;
	}

	/**
	 * 推送权限
	 * 
	 * @return
	 */
	private String toPushOprKey(int statusId) throws ParameterError {
		return toOprKey(statusId, "push");
	}

	/**
	 * 分发权限
	 * 
	 * @return
	 */
	private String toDistributeOprKey(int statusId) throws ParameterError {
		return toOprKey(statusId, "distribute");
	}

	/**
	 * 引用权限
	 * 
	 * @param status
	 * @return
	 */
	private String toQuoteOprKey(int status) throws ParameterError {
		return toOprKey(status, "quote");
	}

	/**
	 * 镜像权限
	 * 
	 * @param status
	 * @return
	 */
	private String toMirrorOprKey(int status) throws ParameterError {
		return toOprKey(status, "mirror");
	}

	/**
	 * 复制权限
	 * 
	 * @param status
	 * @return
	 */
	private String toCopyOprKey(int status) throws ParameterError {
		return toOprKey(status, "copy");
	}

	/**
	 * 拖动排序权限
	 * 
	 * @return
	 */
	private String toSortOprKey() throws ParameterError {
		return getOprTypeOfYiqianfa() + "." + "sort";
	}

	/**
	 * 置顶权限
	 * 
	 * @return
	 */
	private String toSetTopOprKey() throws ParameterError {
		return getOprTypeOfYiqianfa() + "." + "top";
	}

	/**
	 * 取消置顶权限
	 * 
	 * @return
	 */
	private String toCancelTopOprKey() throws ParameterError {
		return getOprTypeOfYiqianfa() + "." + "canceltop";
	}

	/**
	 * 获取引用的key值.
	 * 
	 * @param status
	 * @return
	 */
	private String[] toCiteOprKeys(int status) {
		// Slots stay null if key building fails part way, so callers must accept null entries;
		// order is copy, quote, mirror.
		String[] resultOprKeys = new String[3];
		try {
			resultOprKeys[0] = toCopyOprKey(status);
			resultOprKeys[1] = toQuoteOprKey(status);
			resultOprKeys[2] = toMirrorOprKey(status);
		} catch (ParameterError ex) {
			SimpleLogServer.warn(LogConstant.Module.EDITORCENTER.desc, LogUserUtil
					.getLogUser(), "获取操作key值", "获取失败", "未能获取到正确的操作权限key值");
		}
		return resultOprKeys;
	}

	/**
	 * Each query method below flags extra JSON fields before the shared query so they appear in
	 * the output.
	 */
	public CMSBaseObjs queryTimedPublish(MethodContext _oMethodContext)
			throws Exception {
		// 定时发布时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		return queryDocuments(_oMethodContext, getDocStatusOfTimedPublish(),
				getOprTypeOfTimedPublish());
	}

	public CMSBaseObjs queryDocumentsInRecycleBin(MethodContext _oMethodContext)
			throws Exception {
		// 删除时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		return queryDocuments(_oMethodContext, getDocStatusOfRecycled(),
				getOprTypeOfRecycled());
	}

	public CMSBaseObjs queryDocumentsInDaibian(MethodContext _oMethodContext)
			throws Exception {
		// 最后一次操作的时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		WCMJSONHelper.setJSONSpecial("ISCOPY", Boolean.TRUE.toString());
		return queryDocuments(_oMethodContext, getDocStatusOfDaibian(),
				getOprTypeOfDaibian());
	}

	public CMSBaseObjs queryDocumentsInDaishen(MethodContext _oMethodContext)
			throws Exception {
		// 最后一次操作的时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		WCMJSONHelper.setJSONSpecial("ISCOPY", Boolean.TRUE.toString());
		return queryDocuments(_oMethodContext, getDocStatusOfDaishen(),
				getOprTypeOfDaishen());
	}

	public CMSBaseObjs queryDocumentsInDaiqian(MethodContext _oMethodContext)
			throws Exception {
		// 最后一次操作的时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		WCMJSONHelper.setJSONSpecial("ISCOPY", Boolean.TRUE.toString());
		return queryDocuments(_oMethodContext, getDocStatusOfDaiqian(),
				getOprTypeOfDaiqian());
	}

	public CMSBaseObjs queryDocumentsInYiqianfa(MethodContext _oMethodContext)
			throws Exception {
		// 置顶
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.TOP_TYPE, Boolean.TRUE
				.toString());
		// 最后一次操作的时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		WCMJSONHelper.setJSONSpecial("ISCOPY", Boolean.TRUE.toString());

		return queryDocuments(_oMethodContext, getDocStatusOfYiqianfa(),
				getOprTypeOfYiqianfa());
	}

	/**
	 * 接收一些不同的参数，以达到通同查询的目的。
	 * 
	 * @param _oMethodContext
	 * @param _pStatusIds
	 * @param _sOprType
	 * @return
	 * @throws Exception
	 */
	protected CMSBaseObjs queryDocuments(MethodContext _oMethodContext,
			int[] _pStatusIds, String _sOprType) throws Exception {
		BaseChannel oSiteOrChannel = WCMAJAXServiceHelper
				.makeHost(_oMethodContext);
		boolean bOnlyMy = _oMethodContext.getValue(
				AbstractDocumentServiceProvider.Parameters.ONLY_MY, false);
		// Kept so the caller's own field list can be put back when the channels share no common
		// view.
		String sSelectFieldsFromDocument = _oMethodContext
				.getValue("SelectFields");
		// 添加字段属性
		String selectFields = getSelectFields(oSiteOrChannel);
		// Overwrites the caller's field list only when the host has a view; otherwise the caller's
		// value stays.
		if (selectFields.length() > 0)
			_oMethodContext.setValue("SelectFields",
					selectFields);
		CMSBaseObjs documents = null;
		// A site, or an OnlyMy query, is checked and queried as a single host; otherwise every
		// child channel is checked on its own.
		boolean doesQueryBySiteOrCurrentChannel = oSiteOrChannel.isSite()
				|| bOnlyMy;// 是否按当前频道或站点查询
		if (doesQueryBySiteOrCurrentChannel) {
			// Lacking the right on the host gives an empty list rather than an error, unlike the
			// per-channel branch.
			if (!hasRightOnOprType(oSiteOrChannel, _sOprType)) {
				// 无权限查询的频道下直接返回空集合
				documents = new ViewDocuments(null);
			} else {
				WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
						_oMethodContext, m_oViewDataMgr
								.findDataTableName(oSiteOrChannel));
				WCMFilter tempFilter = new WCMFilter();
				if (bOnlyMy) {
					// With OnlyMy, only rows whose MODAL is 1 are kept.
					tempFilter.setWhere("WCMCHNLDOC.MODAL = 1");
				}
				filter.mergeWith(tempFilter);
				documents = m_oViewDataMgr.queryDatas(oSiteOrChannel, filter,
						_pStatusIds);
			}
		} else {
			Channels channels = getAllChildren(oSiteOrChannel);

			// Walks backwards so removing by index does not shift entries that are still to be
			// visited.
			for (int i = channels.size() - 1; i >= 0; i--) {
				Channel channel = (Channel) channels.getAt(i);
				// 在findOneAndSameViewOfEmployer方法前移除权限不符合的频道
				if (!hasRightOnOprType(channel, _sOprType)) {
					channels.removeAt(i, false);
				}
			}
			// If no child channel grants the right, the caller gets an AuthError instead of an
			// empty result.
			if (channels.isEmpty()) {
				throw new AuthError(I18NMessageProperties
						.get("DocumentServiceProvider.no.right.query.Documents"));
			}

			// Filtering must happen first so the shared view is looked up only over channels the
			// user may read.
			MetaView view = m_oEmployerMgr.findOneAndSameViewOfEmployer(channels);
			// With no single view common to all channels, the query falls back to the WCMDOCUMENT
			// table.
			String sDataTableName = view == null ? "WCMDOCUMENT" : view
					.getTrueTableName().toUpperCase();
			// 没有统一视图时恢复原来的查询字段
			if (view == null) {
				// The fields set from the host's view may not exist in WCMDOCUMENT, so the
				// caller's original list is restored.
				_oMethodContext.setValue("SelectFields",
						sSelectFieldsFromDocument);
			}

			WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
					_oMethodContext, sDataTableName);

			documents = m_oViewDataMgr.queryDatas(channels, filter, _pStatusIds);
			// 添加日志
			addLog(documents, oSiteOrChannel);
		}

		// Set after the query so thumbnail files are added when the result is turned into JSON.
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.THUMBFILES, Boolean.TRUE
				.toString());

		return documents;
	}

	/**
	 * 查询文档日志处理
	 * 
	 * @param documents
	 * @param oSiteOrChannel
	 * @throws WCMException
	 */
	private void addLog(CMSBaseObjs documents, BaseChannel oSiteOrChannel)
			throws WCMException {
		StringBuilder documentTitles = new StringBuilder();
		for (int i = 0; i < documents.size(); i++) {
			BaseObj document = documents.getAt(i);
			// 查询加日志
			if (document != null) {
				// Both record kinds contribute DOCTITLE; objects of any other type are left out of
				// the title list.
				if (document instanceof MetaViewData) { // 动态建模
					MetaViewData metaViewData = (MetaViewData) document;
					documentTitles.append(
							metaViewData.getProperty("DOCTITLE"))
							.append(",");
				} else if (document instanceof ViewDocument) { // 老版本支持
					ViewDocument viewDocument = (ViewDocument) document;
					documentTitles.append(
							viewDocument.getProperty("DOCTITLE"))
							.append(",");
				}
			}
		}

		// Drops the trailing comma; with no titles the string stays empty.
		if (documentTitles.length() > 0) {
			documentTitles = documentTitles.deleteCharAt(documentTitles
					.length() - 1);
		}
		String systemName = null;
		// For a channel the log records its navigation path; for a site, the site name.
		if (oSiteOrChannel.isSite())
			systemName = oSiteOrChannel.getSite().getName();
		else
			systemName = ((Channel) oSiteOrChannel).queryChnlNav();
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil
				.getLogUser(), "查询文档", "查询结果[文档IDs="
				+ CMyString.showNull(documents.getIdListAsString())
				+ "][文档标题=" + documentTitles + "]", systemName);
	}

	/**
	 * Returns an empty string, never null, when the channel has no view, so callers can test the
	 * length.
	 */
	private String getSelectFields(BaseChannel baseChannel) throws WCMException {
		String result = "";
		MetaView view = this.m_oEmployerMgr.getViewOfEmployer(baseChannel);
		if (view != null) {
			result = MetaDataCenterHelper.makeSelectFieldsForQuery(view);
		}
		return result;
	}

	/**
	 * 根据当前栏目查询指定栏目的查询字段
	 * 
	 * @param methodContext
	 * @return
	 * @throws WCMException
	 * @throws ParameterError
	 */
	public MetaViewFields getSearchFields(MethodContext methodContext)
			throws WCMException, ParameterError {
		int channelId = methodContext.getValue(Parameters.CHANNEL_ID, 0);
		// IDs of zero or less, including a missing parameter, are rejected before any lookup.
		if (channelId <= 0)
			throw new ParameterError(I18NMessageProperties.get(
					"ChannelServiceProvider.fail.find.channel", channelId));
		Channel channel = Channel.findById(channelId);
		MetaView view = this.m_oEmployerMgr.getViewOfEmployer(channel);
		MetaViewFields result = null;
		// Returns null when the channel has no view.
		if (view != null)
			result = MetaDataCenterHelper.makeSearchFields(view);
		return result;
	}

	private boolean hasRightOnOprType(BaseChannel siteOrChannel, String oprType)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// A null host never grants a right.
		if (siteOrChannel != null) {
			// Administrators skip both checks; otherwise a right on the host or on the module
			// object is enough.
			if (loginUser.isAdministrator())
				return true;
			if (m_oAuthServer.hasRight(loginUser, siteOrChannel, oprType))
				return true;
			if (m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprType))
				return true;
		}
		return false;
	}

	public static class PropertiesKey {
		public static final String NO_RIGHT_TO_OPERATE = "no.right.to.operate";
	}
}
