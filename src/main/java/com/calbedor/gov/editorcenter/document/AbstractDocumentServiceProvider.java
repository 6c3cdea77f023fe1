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
import com.calbedor.ajaxservice.jsonconvertors.JSONToCMSObj;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Relation;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.gov.common.mq.GovMQMessage;
import com.calbedor.gov.common.mq.enums.MQDocActionType;
import com.calbedor.gov.common.mq.enums.MQExchange;
import com.calbedor.gov.editorcenter.document.enums.MessageTypeEnum;
import com.calbedor.infra.common.BizError;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.mlf.log.LogAuthUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.ServiceHelper;
import com.calbedor.wcm.publish.PreviewURLSign;
import java.util.ArrayList;
import com.calbedor.gov.sysmgmt.chnlmgmt.enums.ActionTypeEnum;
import com.calbedor.gov.sysmgmt.chnlmgmt.persistent.Memo;
import com.calbedor.infra.util.Report;
import java.util.Collections;
import java.util.Comparator;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.components.common.publish.domain.publisher.PublishPathCompass;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.template.Template;
import com.calbedor.components.metadata.MetaDataConstants;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.support.ApplicationProperties;
import java.io.File;
import java.io.IOException;
import com.calbedor.ajaxservice.DocumentPublishHelper;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
import com.calbedor.components.wcm.publish.WCMContentPublishConfig;
import com.calbedor.ajaxservice.jsonconvertors.WCMJsonUtil;
import com.calbedor.auth.RightEditorCenterObj;

/**
 * Abstract base for document service providers; every method reads the current user from
 * ContextHelper rather than taking it as a parameter, so a login context must exist before any of
 * them is called.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class AbstractDocumentServiceProvider implements
		ISelfDefinedServiceProvider {
	// Used only where an exception is swallowed into a failed report (single transmit and
	// documentPublish), so the stack trace is kept somewhere.
	private static Logger logger = Logger
			.getLogger(AbstractDocumentServiceProvider.class);
	// Used by export to build the export file name; queryDocumentsByKeywords declares a local
	// variable with the same name, which hides this field inside that method.
	private IDocumentService m_oDocumentService = (IDocumentService) DreamFactory
			.createObjectById("IDocumentService");

	/** 预览URL签名所用的密钥文件路径 */
	public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT
			+ "private_platform_log.key";

	// Request-parameter names for MethodContext lookups; most methods below pass the same text as
	// string literals, such as "ChannelID", "RecIDs" and "DestChannelIds", so renaming a constant
	// here does not change what those methods read.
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

	// Runs the view-aware list queries in queryDocuments and resolves the data table name for a
	// site or channel.
	protected IMetaViewDataMgr m_oViewDataMgr = (IMetaViewDataMgr) DreamFactory
			.createObjectById("IMetaViewDataMgr");

	/** 视图使用者管理器 */
	protected IMetaViewEmployerMgr m_oEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
			.createObjectById("IMetaViewEmployerMgr");

	/** 权限服务 */
	/** 操作权限服务 */
	/** 用户权限接口 */
	protected IAuthServer m_oAuthServer = (IAuthServer) DreamFactory
			.createObjectById("IAuthServer");
	/** 附件管理器 */
	protected AppendixMgr m_oAppendixMgr = (AppendixMgr) DreamFactory
			.createObjectById("AppendixMgr");
	// Supplies the channel sets that getAllChildren returns for a site or for a channel subtree.
	protected ISiteMgr m_oSiteMgr = (ISiteMgr) DreamFactory
			.createObjectById("ISiteMgr");

	// Persists the related-news list in dowithDocRelNews.
	protected RelationMgr m_oRelationMgr = (RelationMgr) DreamFactory
			.createObjectById("RelationMgr");

	/** 文档管理器 */
	/** 文档服务层 */
	/** 稿件操作接口 */
	protected DocumentMgr m_oDocumentMgr = (DocumentMgr) DreamFactory
			.createObjectById("DocumentMgr");
	// Runs the detail query in findDocumentById and the pushing and distribution queries.
	protected IGovDocumentMgr m_oGovDocumentMgr = (IGovDocumentMgr) DreamFactory
			.createObjectById("IGovDocumentMgr");

	// Supplies the per-document transmitor used for copy in dowithOtherPublish, pushOrDistribute
	// and the single-target transmit.
	protected IDocumentTransmitorFactory m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory) DreamFactory
			.createObjectById("IDocumentTransmitorFactory");
	// Transmit type codes understood by getOprKey; copyTo, quoteTo and mirrorTo pass the literals
	// 1, 2 and 3, which equal these constants, and the single-target transmit switches on the same
	// numbers.
	protected static final int TRANSMIT_COPY = 1;
	protected static final int TRANSMIT_QUOTE = 2;
	protected static final int TRANSMIT_MIRROR = 3;

	// Property key naming the export path; export reads the same text as a literal.
	protected static final String EXPORT_PATH = "file.document.export.path";
	// Builds the version record after each save in saveDocVersion.
	protected ExtObjectVersionMgr m_extversionMgr = (ExtObjectVersionMgr) DreamFactory
			.createObjectById("ExtObjectVersionMgr");

	/** 元数据日志服务 */
	/** 元数据操作日志接口 */
	protected MetaDataLogMgr m_oMetaDataLogMgr = (MetaDataLogMgr) DreamFactory
			.createObjectById("MetaDataLogMgr");
	protected LogServer s_oLoggerServer = (LogServer) DreamFactory
			.createObjectById("ILogServer");

	/** 发布服务 */
	private PublishServer m_oPublishServer = PublishServer.getInstance();
	// Filters target channels for pushOrDistribute through removeNotAllowPushAndDsb.
	protected IGovChannelMgr govChannelMgr = (IGovChannelMgr) DreamFactory
			.createObjectById("IGovChannelMgr");
	// Persists the memo written after a push or distribute run.
	protected IGovMemoMgr govMemoMgr = (IGovMemoMgr) DreamFactory
			.createObjectById("IGovMemoMgr");
	// Reads an uploaded file into a channel in importDocument.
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
		// The channel name is passed as the channel-name argument and sTitle twice, as title and
		// as the last text argument; saveDocument keeps the returned log to hand it to
		// saveDocVersion.
		return m_oMetaDataLogMgr
				.buildMetaDataLog(loginUser, CMyDateTime.now(), oViewData,
						sOprKey, sTitle, oCurrChannel, opinion, oCurrChannel
								.getName(), sTitle);
	}

	// Each status-array method feeds queryDocuments as the status filter for one list; the
	// matching getOprTypeOf method gives the operation type that guards that list.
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

	// The three getOprKeyOf methods return complete keys, not prefixes;
	// getSongshenOrSongqianOperKey picks one of them from the current and the target status.
	abstract String getOprKeyOfSongshen();

	abstract String getOprKeyOfDaishenSongQian();

	abstract String getOprKeyOfDaibianSongQian();

	// Maps a status id to the subclass operation-type prefix by testing the enums in a fixed
	// order; a status that matches none of the five raises ParameterError, so every key builder
	// that goes through here rejects such a status too.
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
		throw new ParameterError("状态[" + _nStatusId + "]未知");
	}

	private String toOprKey(int _nStatusId, String _sOprSuffix)
			throws ParameterError {
		// Joins the prefix and suffix with one dot: with prefix X, suffix "remove" gives
		// "X.remove" and suffix ".remove" also gives "X.remove"; a null suffix is concatenated as
		// the text "null" after the dot.
		return toOprType(_nStatusId) + (_sOprSuffix != null && _sOprSuffix.startsWith(".") ? _sOprSuffix : ("." + _sOprSuffix));
	}

	private String toRemoveOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, "remove");
	}

	private String toMoveOprKey(int _nStatusId) throws ParameterError {
		return toOprKey(_nStatusId, "move");
	}

	// The create key does not depend on any status: every creation check, including the
	// target-channel checks in moveTo, pushOrDistribute, removeNoAuthToChnl and
	// dowithOtherPublish, uses the Daibian prefix.
	private String toAddOprKey() throws ParameterError {
		// Like the other keys this one is joined with a "." between the type and "create".
		return getOprTypeOfDaibian() + "." + "create";
	}

	/**
	 * 收单权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toImportOprKey() throws ParameterError {
		// Import is guarded by the Daibian prefix regardless of the channel or document status.
		return getOprTypeOfDaibian() + "." + "import";
	}

	/**
	 * 导出权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toExportOprKey() throws ParameterError {
		// Export is guarded by the Daibian prefix for every selected record, whatever its status.
		return getOprTypeOfDaibian() + "." + "export";
	}
	
	// Edit key for a document that already exists; saveDocument uses it when the request carries a
	// non-zero object id.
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
		// Returns only the suffix; timingPublish prepends the whole operation type passed to it,
		// so "A.B" becomes "A.B.cancel".
		return ".cancel";
	}

	/**
	 * 修改定时发布权限
	 * 
	 * @return
	 * @throws ParameterError
	 */
	private String toModifyTimingPublishOprKey() throws ParameterError {
		// Returns only the suffix; timingPublish prepends the first dot-separated segment of its
		// operation type, so "A.B" becomes "A.timedpublish.modifytime".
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

	// Translates a TRANSMIT_ code into the source-side key for the record's status; any other
	// number raises ParameterError, which stops removeNoAuthChnlDoc.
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
		// Sort, top and cancel-top keys all use the Yiqianfa prefix, whatever the status of the
		// documents being ordered.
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
		// Collects the copy, quote and mirror keys for one status; if the status is unknown the
		// first builder throws, a warning is logged and all three slots stay null, and the array
		// is still returned to dowithOtherPublish.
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

	// Each list query below sets WCMJSONHelper special flags before delegating, so the JSON output
	// of the returned objects carries the extra fields; queryDocuments adds the thumbnail flag
	// afterwards.
	public CMSBaseObjs queryTimedPublish(MethodContext _oMethodContext)
			throws Exception {
		// 定时发布时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		// Timed-publish list: status filter and guarding type both come from the timed-publish
		// methods.
		return queryDocuments(_oMethodContext, getDocStatusOfTimedPublish(),
				getOprTypeOfTimedPublish());
	}

	public CMSBaseObjs queryDocumentsInRecycleBin(MethodContext _oMethodContext)
			throws Exception {
		// 删除时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		// Recycle-bin list, guarded by the Recycled type.
		return queryDocuments(_oMethodContext, getDocStatusOfRecycled(),
				getOprTypeOfRecycled());
	}

	public CMSBaseObjs queryDocumentsInDaibian(MethodContext _oMethodContext)
			throws Exception {
		// 最后一次操作的时间
		WCMJSONHelper.setJSONSpecial(DocumentConstants.FieldName.OPERTIMESTAMP, Boolean.TRUE
				.toString());
		// The ISCOPY flag is set for the Daibian, Daishen, Daiqian and Yiqianfa lists but not for
		// the timed or recycle-bin lists.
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
		// The host is a site or a channel taken from the request; it decides whether one host or a
		// channel tree is queried.
		BaseChannel oSiteOrChannel = WCMAJAXServiceHelper
				.makeHost(_oMethodContext);
		boolean bOnlyMy = _oMethodContext.getValue(
				AbstractDocumentServiceProvider.Parameters.ONLY_MY, false);
		// The caller's own SelectFields is kept so it can be put back when the channel tree has no
		// common view.
		String sSelectFieldsFromDocument = _oMethodContext
				.getValue("SelectFields");
		// 添加字段属性
		String selectFields = getSelectFields(oSiteOrChannel);
		// When the host has a view, its field list replaces the caller's SelectFields; when it has
		// none getSelectFields returns an empty string and the caller's value stays.
		if (selectFields.length() > 0)
			_oMethodContext.setValue("SelectFields",
					selectFields);
		CMSBaseObjs documents = null;
		// A site host, or any host with OnlyMy set, is queried as one object; otherwise the host
		// channel and all its descendants are queried together.
		boolean doesQueryBySiteOrCurrentChannel = oSiteOrChannel.isSite()
				|| bOnlyMy;// 是否按当前频道或站点查询
		if (doesQueryBySiteOrCurrentChannel) {
			// Without the right on this single host the result is an empty list rather than an
			// error, unlike the tree branch below, which raises AuthError.
			if (!hasRightOnOprType(oSiteOrChannel, _sOprType)) {
				// 无权限查询的频道下直接返回空集合
				documents = new ViewDocuments(null);
			} else {
				// The request filter is built against the data table of the host's view.
				WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
						_oMethodContext, m_oViewDataMgr
								.findDataTableName(oSiteOrChannel));
				WCMFilter tempFilter = new WCMFilter();
				if (bOnlyMy) {
					// OnlyMy narrows the rows to WCMCHNLDOC.MODAL = 1 before merging into the
					// request filter.
					tempFilter.setWhere("WCMCHNLDOC.MODAL = 1");
				}
				filter.mergeWith(tempFilter);
				documents = m_oViewDataMgr.queryDatas(oSiteOrChannel, filter,
						_pStatusIds);
			}
		} else {
			// For a channel host this set includes the host itself, appended by getAllChildren.
			Channels channels = getAllChildren(oSiteOrChannel);

			// Walks backwards so removeAt does not shift the indexes still to be visited; channels
			// the user lacks the type right on are dropped before the view lookup.
			for (int i = channels.size() - 1; i >= 0; i--) {
				Channel channel = (Channel) channels.getAt(i);
				// 在findOneAndSameViewOfEmployer方法前移除权限不符合的频道
				if (!hasRightOnOprType(channel, _sOprType)) {
					channels.removeAt(i, false);
				}
			}
			// Every channel in the tree was dropped, so the user may not see any of them.
			if (channels.isEmpty()) {
				throw new AuthError(I18NMessageProperties
						.get("DocumentServiceProvider.no.right.query.Documents"));
			}

			// A common view exists only when all remaining channels share one; then its real table
			// name, upper-cased, drives the filter, otherwise WCMDOCUMENT is used.
			MetaView view = m_oEmployerMgr.findOneAndSameViewOfEmployer(channels);
			String sDataTableName = view == null ? "WCMDOCUMENT" : view
					.getTrueTableName().toUpperCase();
			// 没有统一视图时恢复原来的查询字段
			if (view == null) {
				// With no common view the host view's field list from above would not fit, so the
				// caller's original SelectFields is restored.
				_oMethodContext.setValue("SelectFields",
						sSelectFieldsFromDocument);
			}

			WCMFilter filter = WCMServiceHelper.makeExtraWCMFilter(
					_oMethodContext, sDataTableName);

			// Only this tree branch writes the query log; the single-host branch returns without
			// one.
			documents = m_oViewDataMgr.queryDatas(channels, filter, _pStatusIds);
			// 添加日志
			addLog(documents, oSiteOrChannel);
		}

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
		// Builds the title list for the query log: titles "A" and "B" give "A,B" after the
		// trailing comma is removed; objects that are neither MetaViewData nor ViewDocument add
		// nothing.
		StringBuilder documentTitles = new StringBuilder();
		for (int i = 0; i < documents.size(); i++) {
			BaseObj document = documents.getAt(i);
			// 查询加日志
			if (document != null) {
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

		if (documentTitles.length() > 0) {
			documentTitles = documentTitles.deleteCharAt(documentTitles
					.length() - 1);
		}
		String systemName = null;
		// The log's system name is the site name for a site host and the channel navigation path
		// for a channel host.
		if (oSiteOrChannel.isSite())
			systemName = oSiteOrChannel.getSite().getName();
		else
			systemName = ((Channel) oSiteOrChannel).queryChnlNav();
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil
				.getLogUser(), "查询文档", "查询结果[文档IDs="
				+ CMyString.showNull(documents.getIdListAsString())
				+ "][文档标题=" + documentTitles + "]", systemName);
	}

	// Returns the query field list of the view used by this site or channel, or an empty string
	// when it uses none.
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
		// A missing or non-positive ChannelID raises ParameterError; when the channel has no view
		// the result is null.
		int channelId = methodContext.getValue(Parameters.CHANNEL_ID, 0);
		if (channelId <= 0)
			throw new ParameterError(I18NMessageProperties.get(
					"ChannelServiceProvider.fail.find.channel", channelId));
		Channel channel = Channel.findById(channelId);
		MetaView view = this.m_oEmployerMgr.getViewOfEmployer(channel);
		MetaViewFields result = null;
		if (view != null)
			result = MetaDataCenterHelper.makeSearchFields(view);
		return result;
	}

	// Passes for an administrator, then for the type on the given site or channel, then for the
	// type on the module right object; a null site or channel is refused even for an
	// administrator.
	private boolean hasRightOnOprType(BaseChannel siteOrChannel, String oprType)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		if (siteOrChannel != null) {
			if (loginUser.isAdministrator())
				return true;
			if (m_oAuthServer.hasRight(loginUser, siteOrChannel, oprType))
				return true;
			if (m_oAuthServer.hasRight(loginUser, getModuleRightObj(), oprType))
				return true;
		}
		return false;
	}

	// Message key whose text equals the literal used by untread and changeDocStatus when a status
	// change is refused.
	public static class PropertiesKey {
		public static final String NO_RIGHT_TO_OPERATE = "no.right.to.operate";
	}


	// A site yields its channels from queryChannels with a null filter; a channel yields all its
	// descendants with the channel itself appended at the end.
	private Channels getAllChildren(BaseChannel oSiteOrChannel ) throws Exception{
		if( oSiteOrChannel.isSite() ){
			return this.m_oSiteMgr.queryChannels( (WebSite) oSiteOrChannel , null);
		} else {
			Channels channels = this.m_oSiteMgr.queryAllChildren((Channel) oSiteOrChannel );
			 channels.addElement( oSiteOrChannel );
			 return channels;
		}
	}
	/** 文档保存时,需要做的额外处理(比如附件)*/
	abstract void handleAttachment( MetaViewData _oViewData , MethodContext _oMethodContext ) throws Exception;
	
	/**
	 * 返回保存文档时日志标题
	 * @param nMetaDataId
	 * @return
	 */
	public String titleforSaving(int nMetaDataId) {
		// Chooses the log title from the id alone: a positive id is an update, zero or below an
		// insert.
		if (nMetaDataId > 0)// 传递过来的元数据Id大于0 视为修改
			return I18NMessageProperties.get("DocumentServiceProvider.document.update");
		else
			return I18NMessageProperties.get("DocumentServiceProvider.document.insert");
	}
	
	/**
	 * 保存文档(包含新增和修改)
	 * 
	 * @param _oMethodContext
	 * @return 保存后的MetaViewData
	 * @throws Exception
	 */
	protected MetaViewData saveDocument(MethodContext _oMethodContext) throws Exception {
		//当前登录人
		User loginUser = ContextHelper.getLoginUser();
		//获取文档id
		int nMetaDataId = _oMethodContext.getObjectId();
		_oMethodContext.getValue("DOCRELTIME");
		//文档所在栏目id
		int nChannelId = _oMethodContext.getValue("ChannelID", 0);
		Channel oCurrChannel = null;
		Channel oHostChannel = null;
		ChnlDoc oChnlDoc = null;
		//获取标题
		String sTitle = titleforSaving(nMetaDataId);
		MQDocActionType docActionType;
		// Edit path: the record must exist for this document and channel, and the view is built
		// from the host channel named by the DocChannel property, which can differ from the
		// channel in the request.
		if (nMetaDataId > 0) {// 视为修改
			oChnlDoc = ChnlDoc.findByDocAndChnl(nMetaDataId, nChannelId);
			if( oChnlDoc == null ||  oChnlDoc.getDocId() != nMetaDataId )
					throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc" , nMetaDataId) );
			oCurrChannel = oChnlDoc.getChannel();
			oHostChannel = Channel.findById(oChnlDoc.getPropertyAsInt("DocChannel" , 0) );
			docActionType=MQDocActionType.DOCMODIFY;
		} else { // 视为新增
			// New path: the requested channel is both current and host channel, and must exist.
			oCurrChannel = Channel.findById(nChannelId);
			if( oCurrChannel == null )
				throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel", nChannelId) );
			oHostChannel = oCurrChannel;
			docActionType=MQDocActionType.DOCCREATE;
		}
		// makeViewData raises ParameterError when the host channel has no view, before any right
		// is checked.
		MetaViewData oViewData = makeViewData(nMetaDataId, oHostChannel);// 文档
		CMyDateTime docRelTime = CMyDateTime.now();

		// On edit, the channel record's properties are copied into the view data, and an empty
		// DOCRELTIME is filled with the current time.
		if (oChnlDoc != null) {
			oViewData.putAllChnlDocProperty(oChnlDoc.getProperties());
			if (CMyString.isEmpty(oChnlDoc.getPropertyAsString("DOCRELTIME"))) {
				oViewData.setProperty("DOCRELTIME", docRelTime.toString());
			}
		}
		int nStatusId =0;
		// Edits are refused with AuthError while the document's own status matches YIQIANFA; new
		// documents skip this test with status 0.
		if (nMetaDataId > 0) {
			//获取文档状态
			nStatusId = oViewData.getDocument().getStatusId();
			if(DocumentConstants.DocStatusEnum.YIQIANFA.matches( nStatusId)) {
				throw new AuthError(
						I18NMessageProperties.get("DocumentServiceProvider.fail.saveDocument.document.isYiqianfa", oViewData.getDocumentId())
				);
			}
		}
		// An id of exactly 0 uses the create key; any other id uses the edit key for the
		// document's status.
		String sOprKey = (nMetaDataId == 0) ? toAddOprKey() : toEditOprKey(nStatusId);
		// Passes for an administrator, for the key on the module right object, or for the key on
		// the view data itself.
		if(!loginUser.isAdministrator() 
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), sOprKey )
			&& !m_oAuthServer.hasRight(loginUser,oViewData,sOprKey)){
			//记录操作用户没有权限日志
			LogAuthUtil.logAuthError(oViewData, sOprKey);
			throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.savedocument"));
		}
		// Passed to setWCMObjectProperties as its logic-field list; it includes OtherPublish and
		// DocRelNews, the request values that dowithOtherPublish and dowithDocRelNews read
		// separately.
		String[] pLogicFields = { "ObjectId", "RecId", "DocRelNews", "DocRelPic","DocRelVideo","DocRelFile", "OtherPublish" };
		oViewData = (MetaViewData) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, _oMethodContext, oViewData,
				pLogicFields);
		// A new document without DOCRELTIME in the request gets the time captured before the
		// rights check.
		if(nMetaDataId <= 0 && CMyString.isEmpty(_oMethodContext.getValue("DOCRELTIME"))){
			//新建时未传发布时间,取当前时间
			oViewData.setProperty("DOCRELTIME", docRelTime.toString());
		}
		// Saved before handleAttachment, so the subclass hook receives the stored view data and
		// its id.
		oViewData.save(loginUser);

		handleAttachment(oViewData, _oMethodContext);
		
		
		// The metadata log is written before the version so the log object can be passed into
		// saveDocVersion.
		MetaDataLog oMetaDataLog = addLog(oHostChannel, sOprKey, sTitle, oViewData, null);
		if(nMetaDataId > 0){//修改
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"修改文档",
					"修改了文档[" + oViewData.getDocument().getTitle() + "][文档ID=" + oViewData.getDocument().getId() + "]",
					oHostChannel.queryChnlNav()
			);
		}else{//新建
			SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
					LogUserUtil.getLogUser(),
					"新建文档",
					"新建了文档[" + oViewData.getDocument().getTitle() + "][文档ID=" + oViewData.getDocument().getId() + "]",
					oHostChannel.queryChnlNav()
			);
		}
		saveDocVersion(oViewData, oMetaDataLog , nMetaDataId);
		
		// The message goes out last, after save, attachments, logs and version; DOCMODIFY or
		// DOCCREATE was chosen by the id test above.
		GovMQMessage.sendTopicMessage( MQExchange.CREATEORMODIFY.exchange, MQExchange.CREATEORMODIFY.routingkey, oViewData, docActionType);
		return oViewData;
	}

	// Builds a version from the view data and its log; only for a new document (id 0) is the
	// process record also updated with the user name and the new id.
	public void saveDocVersion( MetaViewData viewData , MetaDataLog metaDataLog  , int metaDataId)
			throws WCMException {
		User loginUser = ContextHelper.getLoginUser();
		this.m_extversionMgr.buildVersion(viewData, metaDataLog);
		if (metaDataId == 0) {
			this.m_extversionMgr.updateProcess(loginUser.getName(), viewData.getId());
		}
	}
	
	/** 查看文档的权限控制 */
	abstract void rightOnFindDocument(User loginUser , ChnlDoc oChnlDoc , Channel oHostChannel , Document oDocument) throws Exception;
	/**
	 * 查找文档
	 * 
	 * @param _oMethodContext
	 * @return 查到的文档对象,查不到时返回null
	 * @throws Exception
	 */
	public BaseObj findDocumentById(MethodContext _oMethodContext)
			throws Exception {
		//当前登录人
		User loginUser = ContextHelper.getLoginUser();
		//查询文档id
		int nDocId = _oMethodContext.getValue("DocID", 0);
		// Loads only the DocId, DocKind and DocChannel fields, which is all this method reads from
		// the document before the full query below.
		Document oDocument = Document.findById(nDocId, "DocId,DocKind,DocChannel");
		if( oDocument == null)
			throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document", nDocId));
		// A deleted document is a BizError, while a missing one is a ParameterError; the same
		// split applies to the channel record below.
		if(oDocument.isDeleted()) {
			throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
		}
		//获取栏目id
		int nChannelId = _oMethodContext.getValue("ChannelID", 0);
		Channel oChannel = Channel.findById(nChannelId);
		if( oChannel == null )
			throw new ParameterError( 
					I18NMessageProperties.get("DocumentServiceProvider.invalid.channel",nChannelId) 
					);			
		
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument, oChannel);
		if( oChnlDoc == null )
			throw new ParameterError( 
					I18NMessageProperties.get("DocumentServiceProvider.invalid.doc.vs.channel" , nDocId , nChannelId )
					);
		if(oChnlDoc.isDeleted()) {
			throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
		}
		// 由子类校验查看文档的权限
		rightOnFindDocument(loginUser , oChnlDoc , oChannel , oDocument);
		
		BaseObjs oObjs;
		// A positive DocKind is taken as a view id and the detail is queried through that view; 0
		// or less uses the plain query.
		int nViewId = oDocument.getPropertyAsInt("DocKind", 0);
		if (nViewId > 0) {
			MetaView oView = MetaView.findById(nViewId);
			//定义了模板
			oObjs = m_oGovDocumentMgr.queryDatas(oView, oChnlDoc);
		} else {
			//未定义模板
			oObjs = m_oGovDocumentMgr.queryDatas(oChnlDoc);
		}
		
		// An empty result returns null and no find log is written.
		if( oObjs.isEmpty() ) return null;
		BaseObj baseDocument = oObjs.getAt(0);
		//查看后记录操作日志
		this.addFindLog(baseDocument,nDocId,oChannel.queryChnlNav());
		return baseDocument;
	}
	
	// Reads DOCTITLE from MetaViewData or ViewDocument; any other type is logged with an empty
	// title.
	private void addFindLog(BaseObj baseDocument,int docId,String chnlNav){
		String docTitle = "";
		if (baseDocument instanceof MetaViewData){
			MetaViewData metaViewData = (MetaViewData)baseDocument;
			docTitle = metaViewData.getPropertyAsString("DOCTITLE");
		} else if (baseDocument instanceof ViewDocument){
			ViewDocument viewDocument = (ViewDocument)baseDocument;
			docTitle = viewDocument.getPropertyAsString("DOCTITLE");
		}
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"查找文档",
				"查找结果[文档ID="+docId+"][文档标题="+docTitle+"]",
				chnlNav
		);
	}
	
	/** 删除文档时的权限控制 */
	abstract void rightOnRemoveDocument( User oCurrUser, ChnlDoc oChnlDoc, Document oDocument, Channel oHostChannel ) throws Exception;

	// Word used in the delete log texts; subclasses may override it to name their own object kind.
	protected String getDocDispName() {
		return MessageTypeEnum.DOCUMENT.desc;
	}
	
	/**
	 * 删除文档
	 * 
	 * @param _oMethodContext
	 * @return
	 * @throws Exception
	 */
	public String remove(MethodContext _oMethodContext) throws Exception {
		// Deletes one channel record per loop pass; the first null record or deleted document
		// raises an exception, which ends the loop and skips the summary log.
		User loginUser  = ContextHelper.getLoginUser();
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );

		// 因为同一个document有可能在不同的频道中删除,所以作权限控制时按照 ChnlDocs来遍历控制
		String systemName = "";
		String docNames = "";
		String docIds = "";
		ChnlDoc oChnlDoc;
		Channel oChannel;
		Document oDocument;
		for (int i = 0; i < chnlDocs.size(); i++) {
			oChnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if (oChnlDoc == null) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i)));
			}
			oChannel = oChnlDoc.getChannel();
			oDocument = oChnlDoc.getDocument();
			if(oDocument.isDeleted()) {
				throw new BizError( I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
			}
			// The key is built only for the metadata log; the rights decision belongs to the
			// subclass hook on the next line.
			String sOperKey = toRemoveOprKey(oChnlDoc.getStatusId());
			rightOnRemoveDocument(loginUser, oChnlDoc, oDocument, oChannel);
			m_oDocumentMgr.delete( oDocument, oChannel, false);
			// The view data is looked up after the delete and then passed to the metadata log.
			MetaViewData oMetaViewData=MetaViewData.findById(oDocument.getDocId());
			addLog(oChannel,sOperKey, I18NMessageProperties.get("WXDocumentServiceProvider.delete") , oMetaViewData,"");
			GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, oDocument, oChannel, MQDocActionType.DOCREMOVE);
			
			docNames = docNames + oDocument.getTitle() + ",";
			docIds = docIds + oDocument.getId() + ",";
		}
		
		//去掉末尾多出的逗号
		if (!docNames.isEmpty()) {
			docNames = docNames.substring(0, docNames.length()-1);
		}
		if (!docIds.isEmpty()) {
			docIds = docIds.substring(0, docIds.length()-1);
		}

		// The log's system name is the navigation path of the first record's channel.
		if(chnlDocs.size()>0){
			systemName = ((ChnlDoc)chnlDocs.getAt(0)).getChannel().queryChnlNav();
		}
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc,
				LogUserUtil.getLogUser(),
				"删除" + getDocDispName(),
				"删除了"+getDocDispName()+"[" + docNames + "][" + getDocDispName() + "IDs=" + docIds + "]",
				systemName
		);
		return I18NMessageProperties.get("DocumentServiceProvider.remove");
	}

	/**
	 * 对引用,复制,镜像的处理
	 * 
	 * @param _oMetaViewData
	 * @param _oMethodContext
	 * @throws Exception
	 */
	protected JSONArray dowithOtherPublish(MetaViewData _oMetaViewData, MethodContext _oMethodContext) throws Exception {
		// Without an OtherPublish parameter nothing happens and null is returned, which lets
		// callers tell an absent parameter from an empty array.
		if (!_oMethodContext.containsParameter("OtherPublish")) {
			return null;
		}
		//当前登录人
		User user = ContextHelper.getLoginUser();
		String sJSONText = _oMethodContext.getValue("OtherPublish");
		JSONArray jsonArray = JSONArray.fromObject(sJSONText);

		// Request entries are keyed by metadata id, channel and modal: id 5, channel 12, modal 3
		// give "5.12.3"; existing records use the same format so the two maps can be compared.
		Map hNewJsonObj = createKeyforNewPulish(jsonArray, _oMetaViewData);

		// Existing channel records of the document, fetched with its host channel id as the last
		// argument.
		ChnlDocs oOldChnlDocs = m_oDocumentMgr.getChnlDocs(_oMetaViewData.getMetaDataId(),0, null, _oMetaViewData.getChannelId());
		Map<String ,ChnlDoc> hOldChnlDoc = createKeyforOldPulish(oOldChnlDocs, _oMetaViewData);
		ChnlDoc oChnlDoc = null;
		String sOprKey;
		// 第一步: 仅在编辑时,按前端传来的标志删除或恢复已有的其它发布记录
		if( _oMethodContext.getObjectId() != 0 ){
			for (int i = oOldChnlDocs.size() - 1; i >= 0; i--) {// 从后向前删,避免操作的影响
				oChnlDoc = (ChnlDoc) oOldChnlDocs.getAt(i);
				if (oChnlDoc == null)  continue;
				String sKey = makeChnlDocKey(_oMetaViewData, oChnlDoc);
				if (hNewJsonObj.containsKey(sKey) ) {// 处理已有
					JSONObject jsonObject = (JSONObject) hNewJsonObj.get(sKey);
					// DELETED must be a numeric string; anything else raises NumberFormatException
					// and ends the whole method.
					int deleted = Integer.parseInt(jsonObject.getString( "DELETED"));
					// 删除
					if (DocumentConstants.OtherPublish.DELETE.matche(deleted) ) {
						sOprKey = toRemoveOprKey(oChnlDoc.getStatusId());
						if(	! user.isAdministrator() && 
								! m_oAuthServer.hasRight(user ,getModuleRightObj() ,sOprKey) && 
								! m_oAuthServer.hasRight(user ,oChnlDoc ,sOprKey)){
							//记录操作用户没有权限日志
							LogAuthUtil.logAuthError(oChnlDoc, sOprKey);
							continue;
						}
						m_oDocumentMgr.delete(_oMetaViewData.getDocument(), oChnlDoc.getChannel() , false);
					}
					// 逻辑删除已存在的把逻辑删除置为正常
					if (oChnlDoc.getStatusId() < 0 
							&& DocumentConstants.OtherPublish.ENABLE.matche(deleted)) {
						sOprKey = toRemoveOprKey(oChnlDoc.getStatusId());
						if(	! user.isAdministrator() && 
								! m_oAuthServer.hasRight(user ,getModuleRightObj() ,sOprKey) && 
								! m_oAuthServer.hasRight(user ,oChnlDoc ,sOprKey)){
							//记录操作用户没有权限日志
							LogAuthUtil.logAuthError(oChnlDoc, sOprKey);
							//用户无权限进访下一个
							continue;
						}
						oChnlDoc.setDeleted(false);
						oChnlDoc.save(user);
					}
				}
			}
		}
		
		//第二步: 对新加的栏目按方式(引用、镜像、复制)建立关联,已有的不做处理
		Channel oChannel;
		String[] saKeys;
		// Second step: entries whose key already matches an existing record are skipped, so only
		// new channel and modal pairs are created.
		for (Iterator iter = hNewJsonObj.entrySet().iterator(); iter.hasNext();) {
			Map.Entry map = (Map.Entry) iter.next();
			JSONObject jsonObject = (JSONObject) map.getValue();
			if(jsonObject == null){
				continue;
			}
			String sKey = (String) map.getKey();
			if (hOldChnlDoc.containsKey(sKey)) {
				continue;
			}
			// CHNLID and MODAL are parsed again from the entry; the target channel found here is
			// passed on without a null test.
			int chnlId = Integer.parseInt(jsonObject.getString("CHNLID"));
			int modal = Integer.parseInt(jsonObject.getString("MODAL"));
			oChannel = Channel.findById(chnlId);
			
			// 原文状态 权限控制
			saKeys = toCiteOprKeys(_oMetaViewData.getDocument().getStatusId());
			// The source side passes if any of the cite keys for the document's status is held on
			// the module or on the source channel.
			if ( ! user.isAdministrator() &&
					! m_oAuthServer.hasRight(user,getModuleRightObj() ,saKeys) && 
					 ! m_oAuthServer.hasRight(user,_oMetaViewData.getChannel() ,saKeys)
				   ) {
				//记录操作用户没有权限日志
				LogAuthUtil.logAuthError(_oMetaViewData.getChannel(), saKeys);
				continue;
			}
			
			// The target side needs the create key on the module or on the target channel.
			sOprKey = toAddOprKey();
			if ( ! user.isAdministrator() &&
					! m_oAuthServer.hasRight(user,getModuleRightObj(),sOprKey) && 
					 ! m_oAuthServer.hasRight(user,oChannel,sOprKey)
				) {
				//记录操作用户没有权限日志
				LogAuthUtil.logAuthError(oChannel, sOprKey);
				continue;
			}

			IDocumentTransmitor oTransmitor;
			// Modal 2 quotes, 3 mirrors and 4 copies through the transmitor; any other modal
			// creates nothing. These numbers differ from TRANSMIT_COPY and its siblings, where
			// copy is 1.
			switch (modal) {
			case 2: // 引用
				this.m_oDocumentMgr.quoteTo(_oMetaViewData.getDocument(), _oMetaViewData.getChannel(), oChannel);
				break;
			case 3: // 镜像
				this.m_oDocumentMgr.mirrorTo(_oMetaViewData.getDocument(), _oMetaViewData.getChannel(), oChannel);
				break;
			case 4: // 复制
				oTransmitor = this.m_oDocumentTransmitorFactory.getTransmitor(_oMetaViewData.getDocument());
				oTransmitor.copy(_oMetaViewData.getChannel(), _oMetaViewData.getDocument(), oChannel);
				break;
			}
		}
		// Returns the parsed array itself, including entries that were skipped for missing rights.
		return jsonArray;
	}

	/**
	 * 以已有的其它发布记录生成key到ChnlDoc的映射
	 * 
	 * @param chnlDocs
	 *            已有的ChnlDoc集合
	 * @param oMetaViewData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String ,ChnlDoc> createKeyforOldPulish(ChnlDocs chnlDocs,MetaViewData oMetaViewData){
		// Two records with the same channel and modal give the same key, and the later one
		// replaces the earlier.
		Map<String ,ChnlDoc> hOldChnlDoc = new HashMap<String ,ChnlDoc>( chnlDocs.size() );
		for (int i = 0, nSize = chnlDocs.size(); i < nSize; i++) {
			ChnlDoc  oChnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if ( oChnlDoc != null) {
				String sKey  = makeChnlDocKey(oMetaViewData,oChnlDoc);
				hOldChnlDoc.put(sKey, oChnlDoc);
			}
		}
		return hOldChnlDoc;
	}
	
	
	/**
	 * 以前端传来的其它发布参数生成key到JSONObject的映射
	 */
	private Map<String ,JSONObject> createKeyforNewPulish(JSONArray jsonArray,MetaViewData metaViewData){
		// A later request entry with the same channel and modal replaces the earlier one, so only
		// one instruction per pair survives.
		Map<String ,JSONObject> hNewJsonObj = new HashMap<String ,JSONObject>(jsonArray.size());
		for (Object anOld_jsonarray : jsonArray) {
			JSONObject jsonObject = JSONObject.fromObject(anOld_jsonarray);
			int chnlId = Integer.parseInt(jsonObject.getString("CHNLID"));
			int modal = Integer.parseInt(jsonObject.getString("MODAL"));
			String key = makeChnlDocKey(metaViewData,chnlId,modal);
			hNewJsonObj.put(key, jsonObject);
		}
		return hNewJsonObj;
	}
	
	/**
	 * 生成ChnlDoc对应的key
	 * @param metaViewData
	 * @param oChnlDoc
	 * @return
	 */
	private String makeChnlDocKey(MetaViewData metaViewData, ChnlDoc oChnlDoc) {
		// Must produce the same format as the int overload below; otherwise existing records never
		// match request entries.
		return metaViewData.getMetaDataId() + "." + oChnlDoc.getChannelId() + "." + oChnlDoc.getModal();
	}

	/**
	 * 生成JsonObject<br>
	 * 前台传递的値对应的key
	 * @param metaViewData
	 * @param channelId
	 * @param modalId
	 * @return
	 */
	private String makeChnlDocKey(MetaViewData metaViewData, int channelId , int modalId ){		
		return metaViewData.getMetaDataId() + "." + channelId + "." + modalId;
	}
	
	
	/**
	 * 处理相关新闻
	 * @param oCurrChnlDoc
	 * @param _oMethodContext
	 * @throws WCMException
	 */
	protected List<CMSObj> dowithDocRelNews(MetaViewData oCurrChnlDoc, MethodContext _oMethodContext) throws WCMException {
		// Without a DocRelNews parameter nothing is saved and null is returned; otherwise the
		// parsed list is saved against the document and returned.
		if( !_oMethodContext.containsParameter("DocRelNews") ) return null;		
		String sJSONText = _oMethodContext.getValue("DocRelNews");
		List<CMSObj> pRelations = JSONToCMSObj.makeCMSOjbsList (sJSONText, Relation.createNewInstance());
		this.m_oRelationMgr.saveRelations(oCurrChnlDoc.getDocument(), pRelations);
		return pRelations;
	}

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
        // Numbers the attachments from 1 in the order they arrive: three items get APPSERN 1, 2
        // and 3, so the client's order becomes the stored order.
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
        // Same numbering as dowithDocAppendix, but the list is stored in the view data under the
        // parameter's name instead of going through the appendix manager.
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
        // The view always comes from the host channel; without one the save cannot proceed.
        MetaView view = m_oEmployerMgr.getViewOfEmployer(_oHostChannel);
        if (view == null) {
            throw new ParameterError("栏目没有设置视图！[" + _oHostChannel + "]");
        }
        /* 构造视图数据。 */
        MetaViewData oViewData = new MetaViewData(view);
        /* 初始化数据 */
        if (_nMetaDataId > 0) {
            // A positive id loads all fields of the existing record; zero or below starts a blank
            // record with only ChannelId set.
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
        // True only for Daibian, Daishen and Daiqian statuses.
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
        // The target-channel checks run once before the loop: the create key and the can-publish
        // flag; either failure stops the whole move.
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
        // Records are processed from last to first; a missing channel or document adds a failed
        // report and moves on, but a deleted document raises BizError and stops the rest.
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
            // The move key follows each record's own status and is checked on the module or on the
            // source channel.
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

        // A fresh service from ServiceHelper is used here; the local name hides the field of the
        // same name.
        IDocumentService m_oDocumentService = ServiceHelper.createDocumentService();
        WCMFilter filter = new WCMFilter();
        filter.setPageSize(_methodContext.getPageSize());
        filter.setCurrPage(_methodContext.getPageIndex());
        // The keyword search runs with the request's page size and page before filtering, so a
        // returned page can hold fewer documents than the page size.
        Documents result = m_oDocumentService.getAllRelatedDocumentsByKeywords(
                _methodContext.getValue("keywords"), -1, filter);

        for (int i = result.size() - 1; i >= 0; i--) {
            Channel channel = ((Document) result.getAt(i)).getChannel();
            // 无权限的文档从结果中移除
            if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight(loginUser, getModuleRightObj())
                    && !m_oAuthServer.hasRight(loginUser, channel)) {
                LogAuthUtil.logAuthError(channel, "queryDocumentsByKeywords()");
                result.removeAt(i, false);
            }
        }
        // The page index is set again on the filtered result so the client sees the page it asked
        // for.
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
        // The record from RecID decides the rights check, while makeCurrChannelOrSite, which reads
        // the same RecID, supplies the folder the preview is rendered in.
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
        // urls[0] is read back after this call, so the signed value is expected in the array slot.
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
        // Published records (status 10) outside the document's own host channel.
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
        // All published records (status 10), host channel included.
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
        // Records with a positive modal and a positive status.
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
        // Returns one entry per selected record, each holding its record id, title and a list of
        // channel details.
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
        // For a modal 1 record the details list every record of the document that matches the
        // filter; for any other modal it holds only the record itself and the filter is not
        // applied.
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

	/**
	 * 将所选文档推送或分发到目标栏目
	 */
	private Reports pushOrDistribute(MethodContext methodContext, ChnlDocActionTypeEnum chnlDocActionTypeEnum) throws WCMException, ParameterError {
		// Copies each selected record's document into each target channel with the given action
		// type; per-record and per-channel problems become failed reports rather than exceptions.
		User loginUser = ContextHelper.getLoginUser();
		String recIds = methodContext.getValue("RecIDs");
		String toChannelIds = methodContext.getValue("DestChannelIds");
		ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, recIds);
		Channels toChannels = Channels.findByIds(loginUser, toChannelIds);
		// An empty target set stops the whole request before any report is made.
		if (toChannels.isEmpty())
			throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.fail.find.channel", toChannelIds));
		
		// The Reports object returned here becomes the result of the whole method, so whatever the
		// group manager reports about targets it rejects appears first.
		Reports reports = govChannelMgr.removeNotAllowPushAndDsb(toChannels, chnlDocActionTypeEnum);
		String systemName = "";
		String toChannelNames = "";
		String docNames = "";
		String docIds = "";
		for (int i = 0; i < chnlDocs.size(); i++) {
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
			if (chnlDoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc", chnlDocs
								.getIdAt(i)), null);
				continue;
			}
			Channel fromChannel = chnlDoc.getChannel();
			Document fromDocument = chnlDoc.getDocument();
			// The source key depends on the action and on each record's status; it must be held on
			// the module or on the source channel.
			String operKey = getOprKeyDocAction(chnlDocActionTypeEnum, chnlDoc.getStatusId());
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser,
							getModuleRightObj(), operKey)
					&& !m_oAuthServer.hasRight(loginUser, fromChannel,
							operKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.pushOrDistribute.document",
						fromDocument.getId(),
						fromDocument.getTitle()), null);
				LogAuthUtil.logAuthError(fromChannel,
						operKey);
				continue;
			}
			// Unlike transmit, a deleted document here only adds a failed report and the loop
			// continues.
			if (fromDocument.isDeleted()) {
 				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.document.is.deleted"),null);
 				continue;
			}
			// One transmitor per source document, reused for every target channel.
			IDocumentTransmitor transmitor = this.m_oDocumentTransmitorFactory
					.getTransmitor(fromDocument);
			for (int j = 0; j < toChannels.size(); j++) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
					continue;
				}
				String addOprKey = toAddOprKey();
				if (!loginUser.isAdministrator()
						&& !m_oAuthServer.hasRight(loginUser,
								getModuleRightObj(), addOprKey)
						&& !m_oAuthServer.hasRight(loginUser, toChannel,
								addOprKey)) {
					reports
							.addFailedReport(
									I18NMessageProperties
											.get(
													"DocumentServiceProvider.no.right.pushOrDistribute.document",
													fromDocument.getId(),
													fromDocument.getTitle()),
									null);
					LogAuthUtil.logAuthError(toChannel,
							addOprKey);
					continue;
				}
				Report report = transmitor.copy(fromChannel, fromDocument,
						toChannel, chnlDocActionTypeEnum);
				reports.addReport(report);
				MQDocActionType mqDocActionType;
				if(chnlDocActionTypeEnum.matches(ChnlDocActionTypeEnum.PUSH.value)){
					mqDocActionType = MQDocActionType.DOCPUSHTO;
				}else{
					mqDocActionType = MQDocActionType.DOCDISTRIBUTETO;
				}
				// When the report carries the new Document, the message names that copy; otherwise
				// it names the source document.
				Object object = report.getRelateObject();
				Document copyDocment = null;
				if(object != null && object instanceof Document){
					copyDocment = (Document) object;
				}
				GovMQMessage.sendTopicMessage(MQExchange.CREATEORMODIFY.exchange,
						MQExchange.CREATEORMODIFY.routingkey, copyDocment == null ? fromDocument : copyDocment, 
								toChannel, mqDocActionType);
				// Target names are gathered only while handling the first record, so two documents
				// sent to channels A and B log "A,B" once.
				if(i==0){
					toChannelNames += toChannel.getDesc() +",";
				}
			}
			docNames += fromDocument.getTitle() + ",";
			docIds +=  fromDocument.getId() + ",";
		}
		if(chnlDocs.size() > 0){			
			systemName = ((ChnlDoc) chnlDocs.getAt(0)).getChannel().queryChnlNav();
		   }
		   if(!toChannelNames.isEmpty()){
			   toChannelNames = toChannelNames.substring(0,toChannelNames.length()-1);
		   }
	       if(!docNames.isEmpty()){
	    	   docNames = docNames.substring(0, docNames.length()-1);
	       }
	       if(!docIds.isEmpty()){
	    	   docIds = docIds.substring(0, docIds.length()-1);
	       }
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
				chnlDocActionTypeEnum.desc,"从["+systemName+"]将文档["+docNames+"][文档IDs="+docIds+"]"+chnlDocActionTypeEnum.desc+"到["+toChannelNames+"]",
				systemName);
		if(toChannels.size() > 0){
			// The memo lists the result ids of all reports collected in this run.
			addPushOrDistributeMemo(chnlDocActionTypeEnum, reports);			
		}
		return reports;
	}
    
    private void addPushOrDistributeMemo(ChnlDocActionTypeEnum chnlDocActionTypeEnum, Reports reports) throws WCMException {
    	int actionType;
    	if(ChnlDocActionTypeEnum.PUSH.matches(chnlDocActionTypeEnum.value)){
    		actionType = ActionTypeEnum.PUSHCHOOSE.value;
    	}else{
    		actionType = ActionTypeEnum.DISTRIBUTECHOOSE.value;
    	}
		Memo memo = Memo.createNewInstance();
		memo.setActionType(actionType);
		memo.setObjIds(arrIntToStr(reports.getResultIds()));
		memo.setObjType(Channel.OBJ_TYPE);
		govMemoMgr.saveMemo(memo);
    }
    
    // Joins ids with commas: [3, 7, 9] gives "3,7,9"; an empty array gives an empty string.
    private String arrIntToStr(int[] resultIds){
    	StringBuilder stringBuilder = new StringBuilder("");
    	for(int id:resultIds){
    		stringBuilder.append(id).append(",");
    	}
    	if(stringBuilder.length()>0){
    		stringBuilder.deleteCharAt(stringBuilder.length()-1);
    	}
    	return stringBuilder.toString();
    }
    
    public Reports pushTo(MethodContext methodContext) throws WCMException, ParameterError {
		return pushOrDistribute(methodContext, ChnlDocActionTypeEnum.PUSH);
	}
    
    public Reports distributeTo(MethodContext methodContext) throws WCMException, ParameterError {
		return pushOrDistribute(methodContext, ChnlDocActionTypeEnum.DISTRIBUTE);
	}

	public Reports quoteTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.quoteTo");
		// Type 2 selects quote in getOprKey and in the single-target transmit.
		return transmit(methodContext, 2, sTransmitDesc); 
	}
 
	 public Reports quoteToForSubscribe(MethodContext methodContext) throws WCMException, ParameterError{
		 String sTransmitDesc = I18NMessageProperties.get("DocumentServiceProvider.quoteTo");
		 // The subscribe variants skip the source-side rights filter of removeNoAuthChnlDoc; the
		 // target-side filter in the list transmit still applies.
		 return transmitForSubscribe(methodContext, 2, sTransmitDesc);
	 }

	public Reports mirrorTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.mirrorTo");
		// Type 3 selects mirror.
		return transmit(methodContext, 3, sTransmitDesc);
	}
	 
	 public Reports mirrorToForSubscribe(MethodContext methodContext) throws WCMException,
	ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.mirrorTo");
	return transmitForSubscribe(methodContext, 3, sTransmitDesc);
}
 
	 public Reports copyTo(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.copyTo");
		// Type 1 selects copy, the only type that honours isImmediatelyPublish.
		return transmit(methodContext, 1, sTransmitDesc);
	} 
	 
	 public Reports copyToForSubscribe(MethodContext methodContext) throws WCMException,
			ParameterError {
		String sTransmitDesc = I18NMessageProperties
				.get("DocumentServiceProvider.copyTo");
		return transmitForSubscribe(methodContext, 1, sTransmitDesc);
	}
	
	private Reports transmit(MethodContext methodContext, int nTransmitType,
			String sTransmitDesc) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		String sToChannelIds = methodContext.getValue("DestChannelIds");
		// Defaults to 0 when absent; doImmediatelyPublish compares it with the IMMEDIATELYPUB
		// value.
		int isImmediatelyPublish = methodContext.getValue("isImmediatelyPublish", 0);
		String sEntryName = I18NMessageProperties.get("DocumentServiceProvider.transmit.document.name");
		Reports reports = new Reports(sTransmitDesc + sEntryName);

		Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(methodContext);
		
		// Records the user may not transmit are removed and reported before the list transmit sees
		// them.
		chnlDocs = removeNoAuthChnlDoc(chnlDocs, loginUser, reports, nTransmitType);
	   
		return transmit(chnlDocs, toChannels, nTransmitType, reports,sTransmitDesc,isImmediatelyPublish);
	}
	
	private Reports transmitForSubscribe(MethodContext methodContext, int nTransmitType,
			String sTransmitDesc) throws WCMException, ParameterError {
		User loginUser = ContextHelper.getLoginUser();
		String sToChannelIds = methodContext.getValue("DestChannelIds");
		int isImmediatelyPublish = methodContext.getValue("isImmediatelyPublish", 0);
		String sEntryName = I18NMessageProperties.get("DocumentServiceProvider.transmit.document.name");
		Reports reports = new Reports(sTransmitDesc + sEntryName);

		Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(methodContext);
		
		return transmit(chnlDocs, toChannels, nTransmitType, reports,sTransmitDesc,isImmediatelyPublish);
	}
	
	private ChnlDocs removeNoAuthChnlDoc(ChnlDocs chnlDocs,
			User loginUser, Reports reports,int nTransmitType) throws WCMException, ParameterError {
		// Walks backwards so removeAt keeps unvisited indexes valid; a missing record, channel or
		// document, or a missing source key, removes the record with a failed report.
		for (int i = chnlDocs.size() - 1; i >= 0; i--) {
			ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
			if (chnldoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc", chnlDocs
								.getIdAt(i)), null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			Channel fromChannel = chnldoc.getChannel();
			if(fromChannel == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.channel", chnldoc.getChannelId()),null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			Document fromDocument = chnldoc.getDocument();
			if(fromDocument == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.document", chnldoc.getDocId()),null);
				chnlDocs.removeAt(i, false);
				continue;
			}
			String copyOprKey = getOprKey(nTransmitType, chnldoc.getStatusId());
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser,
							getModuleRightObj(), copyOprKey)
					&& !m_oAuthServer.hasRight(loginUser, fromChannel,
							copyOprKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.transmit.document",
						fromDocument.getId(),fromDocument.getTitle()), null);
				LogAuthUtil.logAuthError(fromChannel,copyOprKey);
				chnlDocs.removeAt(i, false);
				continue;
			}
		}
		return chnlDocs;
	}
	
	private Reports transmit(ChnlDocs chnlDocs, Channels toChannels,
			int nTransmitType, Reports reports,String sTransmitDesc,int isImmediatelyPublish) throws ParameterError, WCMException {
		User loginUser = ContextHelper.getLoginUser();
		// The records are sorted first so the transmits run in operation-time order.
		List<ChnlDoc> tempChnlDocs = sortChnlDocs(chnlDocs);
		// Targets the user may not create in are removed from toChannels in place, with failed
		// reports.
		removeNoAuthToChnl(loginUser, toChannels, reports,sTransmitDesc);
	    String systemName = "";
	    int fromChannelId = 0;
	    String docNames = "";
	    String docIds = "";
	    String toChannelNames = "";
	    String toChannelIds = "";
		for (int i = 0; i < tempChnlDocs.size(); i++) {
			ChnlDoc chnldoc = tempChnlDocs.get(i);
			if (chnldoc == null) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.invalid.chnldoc",
						tempChnlDocs.get(i).getId()), null);
				continue;
			}
			Channel fromChannel = chnldoc.getChannel();
			if(fromChannel == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.channel", chnldoc.getChannelId()),null);
				continue;
			}
			Document fromDocument = chnldoc.getDocument();
			if(fromDocument == null){
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.fail.find.document", chnldoc.getDocId()),null);
				continue;
			}
			// A deleted source document raises BizError and stops the whole batch, unlike the null
			// cases above, which only report and continue.
			if(fromDocument.isDeleted()){
				throw new BizError(I18NMessageProperties.get(
						"DocumentServiceProvider.document.is.deleted", chnldoc.getDocId()));
			}
			int nChannelCount = toChannels.size();
			for (int j = 0; j < nChannelCount; j++) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
					continue;
				}
				transmit(fromChannel, fromDocument, toChannel, nTransmitType,
						reports,sTransmitDesc,isImmediatelyPublish);
				
				// Target names and ids and the source channel id are recorded only for the first
				// record, so each target appears once in the log.
				if(i==0){
					toChannelNames += toChannel.getDesc() + ",";
					toChannelIds += toChannel.getId() + ",";
					fromChannelId = fromChannel.getId();
				}	
				
			}
			docNames += fromDocument.getTitle() + ",";
			docIds +=  fromDocument.getId() + ",";
		}
		if(!docNames.isEmpty()){
			docNames = docNames.substring(0, docNames.length()-1);
	       }
		if(!docIds.isEmpty()){
			docIds = docIds.substring(0, docIds.length()-1);
	       }
		if(!toChannelIds.isEmpty()){
			toChannelIds = toChannelIds.substring(0, toChannelIds.length()-1);
		}
		if(!toChannelNames.isEmpty()){
			toChannelNames = toChannelNames.substring(0, toChannelNames.length()-1);
	       }
		String resultInfo = "";
		int count = 0;
		// Builds a numbered list of report titles: successes first, then warnings, then failures;
		// two successes A and B and one failure C give "1、A\n2、B\n3、C\n".
		List successedList = reports.getSucessedReporter();
		for(int i=0;i<successedList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)successedList.get(i)).getRportTitle() + "\n";
		}
		List warnList = reports.getWarnedReporter();
		for(int i=0;i<warnList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)warnList.get(i)).getRportTitle() + "\n";
		}
		List failedList = reports.getFailedReporter();
		for(int i=0;i<failedList.size();i++){
			count++;
			resultInfo = resultInfo + count + "、" + ((Report)failedList.get(i)).getRportTitle() + "\n";
		}
	       
   // Type 2 logs as a quote and type 1 as a copy; any other value, 3 included, logs as a mirror.
   if (nTransmitType == 2){
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"链接引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"链接引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
    }else if (nTransmitType == 1)
    {
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"复制引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"复制引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
    }else
    {
    	SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(),
    			"镜像引用","从栏目["+systemName+"][栏目ID="+fromChannelId+"]"+"将文档["+docNames+"][文档IDs="+docIds+"]"+
	    		"镜像引用到栏目["+toChannelNames+"][栏目IDs="+toChannelIds+"]"+"\n"+resultInfo,systemName);
     }
		return reports;
	}

	
	// Administrators skip the whole filter; for others, null entries and channels without the
	// create key are removed with a failed report, while cluster channels stay without a check.
	// The same Channels object is returned.
	private Channels removeNoAuthToChnl(User loginUser, Channels toChannels,Reports reports,String sTransmitDesc) throws WCMException, ParameterError{
		if (!loginUser.isAdministrator()) {
			for (int j = toChannels.size() - 1; j >= 0; j--) {
				Channel toChannel = (Channel) toChannels.getAt(j);
				if (toChannel == null) {
					reports.addFailedReport(I18NMessageProperties.get(
							"DocumentServiceProvider.fail.find.channel",
							toChannels.getIdAt(j)), null);
				    toChannels.removeAt(j, false);
			    	continue;
			}
			if(toChannel.isCluster()){
				continue;
			}
			String addOprKey = toAddOprKey();
			if (!loginUser.isAdministrator()
					&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(), addOprKey)
					&& !m_oAuthServer.hasRight(loginUser, toChannel,addOprKey)) {
				reports.addFailedReport(I18NMessageProperties.get(
						"DocumentServiceProvider.no.right.transmit.document",
						sTransmitDesc, toChannel),null);
				LogAuthUtil.logAuthError(toChannel, addOprKey);
				toChannels.removeAt(j, false);
				continue;
				}
			}
		}
		return toChannels;
	}
	
	// Sorts a copy of the records: earlier operation time first, then higher DocOrder first, then
	// lower id first; the comparator never returns 0.
	private List<ChnlDoc> sortChnlDocs(ChnlDocs chnlDocs){
		List<ChnlDoc> list = new ArrayList<ChnlDoc>();
		for (int i = 0; i < chnlDocs.size(); i++) {
			list.add((ChnlDoc) chnlDocs.getAt(i));
		}

		Collections.sort(list, new Comparator<ChnlDoc>(){
			public int compare(ChnlDoc o1, ChnlDoc o2) {
				long value1 = (o1.getOperTime().compareTo(o2.getOperTime()));
				if(value1 == 0){
					// A higher DocOrder comes first: with equal times, orders 5 and 3 put the
					// record with 5 ahead.
					int value2 = o1.getDocOrder() - o2.getDocOrder();
					if(value2 == 0){
						// Equal ids give -1, so a record compared with itself still reports
						// "less".
						int value3 = o1.getId() - o2.getId();
						return (value3 > 0 ? 1 :-1);
					}else{
						return (value2 < 0 ? 1 :-1);
					}
				}else{
					return (value1 > 0 ? 1 :-1);
				}
			}
		});
		return list;
	}

	/**
	 * 转发/引用/镜像文档公用方法
	 */
	private void transmit(Channel fromChannel, Document fromDocument,
			Channel toChannel, int nTransmitType, Reports reports,
			String sTransmitDesc, int isImmediatelyPublish) {
		// Transmits one document to one channel; whatever happens, the outcome ends up in reports,
		// either the transmitor's report or a failed one.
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
				// The source record is looked up to read its publish status for the
				// immediate-publish decision.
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
				// makeViewData needs a view on the source channel; if it throws, the Throwable
				// handler reports a failure although the transmit itself already ran.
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
			// A BizError's message is shown to the user; any other error gets a generic text and
			// its stack trace goes to the logger.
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
		// Returns the copied Document when the report carries one, even if nothing is published;
		// null otherwise.
		Document copyDocment = null;
		Object object = report.getRelateObject();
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
		// Resolves the folder for preview from RecID: the channel when the record has one, else
		// the record's site.
		int nRecId = _methContext.getValue("RecID", 0);
		ChnlDoc chnlDoc = ChnlDoc.findById(nRecId);
		int nChannelId = chnlDoc.getChannelId(); // 获得栏目Id
		// The site id is read only when the channel id is not positive, so a record with a channel
		// always resolves to that channel.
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
						WCMTypes.getLowerObjName(WebSite.OBJ_TYPE)}));
			}
		}
		// 如果栏目类型有效的，去栏目表里取，同时把当前栏目存入MethodContext上下文中
		if (nChannelId > 0) {
			channelOrSite = Channel.findById(nChannelId);
			// A channel with a negative status is treated as not found; a valid one is cached in
			// the context as CurrChannel.
			if (channelOrSite == null || channelOrSite.getStatus() < 0) {
				throw new ParameterError(I18NMessage.makeObjectNotFound(new String[]{String.valueOf(nChannelId),
						WCMTypes.getLowerObjName(Channel.OBJ_TYPE)}));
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
		if (!loginUser.isAdministrator()
				&& !m_oAuthServer.hasRight(loginUser, getModuleRightObj(),
						operKey)
				&& !m_oAuthServer
						.hasRight(loginUser, currChannel, operKey)) {
			LogAuthUtil.logAuthError(currChannel, operKey);
			throw new AuthError(I18NMessageProperties.get("DocumentServiceProvider.no.right.import"));
		}

		// JumpRepeat defaults to 1, which is passed to the importer as true.
		int nJumpRepeat = _oMethodContext.getValue("JumpRepeat", 1);

		FilesMan currFilesMan = FilesMan.getFilesMan();
		String sFilePath = currFilesMan.mapFilePath(nFileName, 0);
		String sDocFileName = sFilePath + nFileName;
		// The joined path must resolve inside the mapped folder: a name such as ../other.doc whose
		// canonical path leaves the folder raises ParameterError before the importer runs.
		if (!isInsideFolder(sFilePath, sDocFileName)) {
			throw new ParameterError("指定的文件名无效[" + nFileName + "]!");
		}
		Reports currReports = importer.importFromFile(sDocFileName,
				currChannel, "", nJumpRepeat == 1, true);
		return currReports;

	}

	// Compares canonical paths by whole name elements, so a folder named upload does not contain a
	// file under upload2; a null folder is resolved as the empty path, and an IOException returns
	// false.
	private static boolean isInsideFolder(String sFolder, String sFile) {
		try {
			File baseDir = new File(sFolder == null ? "" : sFolder).getCanonicalFile();
			File target = new File(sFile).getCanonicalFile();
			return target.toPath().startsWith(baseDir.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 文档导出方法
	 */
	public String export(MethodContext _oMethodContext) throws Exception {
		// Exports the documents of the selected records; the first null record, deleted record or
		// missing right raises an exception and no export happens.
		String sDocIds = "";
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
		
		User loginUser = ContextHelper.getLoginUser();
		String systemName = "";
		String docNames = "";
		
		int nSize = chnlDocs.size();
		for (int i=0; i<nSize; i++) {
			ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
			// The log's system name comes from the first record's channel, taken before the null
			// test on that record.
			if (i==0 && chnldoc != null) {
				systemName = chnldoc.getChannel().queryChnlNav();
			}
			if (chnldoc == null) {
				throw new ParameterError(I18NMessageProperties.get("DocumentServiceProvider.invalid.chnldoc", chnlDocs.getIdAt(i)));				
			}
			if(chnldoc.isDeleted()) {
				throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
			}
			// Each record is checked with the same export key on the module or on its own channel.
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
		
		// The returned address is the WCM URL, the configured export path and the file name
		// returned by the document service.
		String urlPrefix = WCMServiceHelper.getWCMURL()+ ApplicationProperties.get("file.document.export.path");
		SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "导出文档", "导出文档["+docNames+"][文档IDs="+sDocIds+"]", systemName);
		return urlPrefix+ m_oDocumentService.export(sDocIds, null, true);
	}

	public String getDocPubUrl(MethodContext _oMethodContext) throws Exception {
		// DocId must be a numeric string; a missing or non-numeric value raises
		// NumberFormatException.
		Document document = Document.findById(Integer.parseInt(_oMethodContext
				.getValue("DocId")));
		return getPubUrlByDocument(document);
	}

	// Builds the detail-page address as path plus file name plus "." plus the detail template's
	// extension: path P, name N and extension html give P + N + ".html".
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
			return sPath + sFullFileName + "." + sFileExt;
		} finally {
			// The compass is cleared in finally, so it is cleared also when a lookup throws.
			compass.clear();
		}
	}

	// Looks the element up by type and id and returns its absolute HTTP path, clearing the compass
	// afterwards.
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
		// A missing TargetDocId gives id 0, and the found document may be null; it is passed on to
		// moveDocumentInChannel as it is.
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
		// Position 0 targets the first listed document and Position 3 the one at index 2; any
		// value of -1, below -1, or at or past the list size leaves the target at 0, which moves
		// the document to the end.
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

	// A document whose order is lower than the target's is placed with flag 1, otherwise with flag
	// 0; both records must exist in the channel.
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
		// Only flags 1 and 2 write an operation log.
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
    
    /** 取消置顶
     * @param _methodContext
     * @return String
     * @throws Throwable */
    public String cancelTop(MethodContext _methodContext ) throws Throwable {
        // Un-tops each listed document in one channel; the rights check repeats per document, and
        // a refusal throws after earlier documents were already un-topped.
        User loginUser = ContextHelper.getLoginUser();
        Channel channel = DocumentParameterUtils.getChannel( _methodContext );
        Documents oDocuments = DocumentParameterUtils.getDocuments( _methodContext );
        String systemName = "";
        if ( channel != null && channel.getId() > 0 ) {
            systemName = channel.queryChnlNav();
        }
        String docNames = "";
        String docIds = "";
        for ( int i = 0 ; i < oDocuments.size() ; i++ ) {
            Document document = ( Document ) oDocuments.getAt( i );
            String sPrivilege = toCancelTopOprKey();
            if ( !loginUser.isAdministrator() &&
                    !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sPrivilege) && !m_oAuthServer.hasRight( loginUser, channel, sPrivilege) ) {
            	LogAuthUtil.logAuthError( channel, sPrivilege );
                throw new AuthError(I18NMessageProperties.get("DocumentOrderServiceProvider.no.right.cancel.setTop"));
            }
            m_oDocumentMgr.removeToppedDocument( channel, document );
            docNames = docNames + document.getTitle() + ",";
            docIds = docIds + document.getId() + ",";
        }
        if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        //操作日志
        SimpleLogServer.operation(
        		LogConstant.Module.EDITORCENTER.desc,
        		LogUserUtil.getLogUser(),
        		"取消置顶",
        		"取消了文档["+docNames+"][文档IDs="+docIds+"]的置顶",
        		systemName
        		);
        return "取消置顶成功";
    }


	/**
	 * 送审：将文档状态改为待审(18)。
	 */
	public String sendToAudit( MethodContext _oMethodContext ) throws WCMException, ParameterError {
		// Target status 18; changeDocStatus sends DOCAUDIT for it.
		return changeDocStatus( _oMethodContext, 18, "送审" );
	}

	/**
	 * 送签：将文档状态改为待签(16)。
	 */
	public String sendToSign( MethodContext _oMethodContext ) throws WCMException, ParameterError {
		// Target status 16; changeDocStatus sends DOCSIGN for it.
		return changeDocStatus( _oMethodContext, 16, "送签" );
	}

	/**
	 * 根据文档当前状态和目标状态取送审或送签的操作权限键。
	 */
	private String getSongshenOrSongqianOperKey( int _oStatus, String _oTitle,int _newStatus) throws ParameterError, WCMException {
	    // From Daibian, target 18 uses the Songshen key and 16 the Daibian-to-sign key, and any
	    // other target is refused; from Daishen any target uses the Daishen-to-sign key; every
	    // other current status is refused.
	    String sOprKey = null;
        if ( DocumentConstants.DocStatusEnum.DAIBIAN.matches( _oStatus ) ) {
            if (18 == _newStatus ) {
                sOprKey = this.getOprKeyOfSongshen();
            }
            else if (16 == _newStatus ) {
                sOprKey = this.getOprKeyOfDaibianSongQian();
            }
            else {
                throw new ParameterError( I18NMessageProperties.get("DocumentStatusServiceProvider.fail.sendtosign.status")); // 文档的新状态错误
            }
        }
        else if ( DocumentConstants.DocStatusEnum.DAISHEN.matches( _oStatus ) ) {
            sOprKey = this.getOprKeyOfDaishenSongQian();
        }
        else {
            throw new ParameterError( I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.document.status",_oTitle,_oStatus) );
        }
        return sOprKey;
    }

	/**
	 * 打回：Node=1 打回到待编，Node=2 打回到待审。
	 */
	public String untread( MethodContext _oMethodContext ) throws  WCMException, ParameterError {
		// Node 1 sets status 1 and Node 2 sets status 18; any other Node is refused before any
		// record is read.
		final int WT_BIANJIAN = 1; // 退到编辑
	    final int WT_SHENHE = 2; // 退到审核
		User loginUser = ContextHelper.getLoginUser();
		int newStatus1 = 1;
		int newStatus2 = 18;
		int Node = _oMethodContext.getValue("Node",0);
		String opinion = _oMethodContext.getValue("Opinion");
		if (Node<WT_BIANJIAN||Node>WT_SHENHE) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.channel"));
		}
		ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
		String systemName = "";
		String docNames = "";
		String docIds = "";
		
		for (int i = 0; i <oChnlDocs.size(); i++) {
			ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( i );
            Channel oChannel = oChnlDoc.getChannel();
            Document oDocument = oChnlDoc.getDocument();
            // 获取文档状态
            Status oStatus ;
            // The status is read through the document manager for the document's own channel id,
            // not the selected record's channel.
            oStatus = m_oDocumentMgr.getDocStatus( oDocument, oDocument.getChannelId());
            String sOperKey = this.toUntreadOprKey( oStatus.getId() );
            if(i==0){
                systemName = oChannel.queryChnlNav();
            }
            // The rights check runs before the deletion test, and either failure stops the loop
            // for the remaining records.
            if (!loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sOperKey ) && !m_oAuthServer.hasRight( loginUser, oChannel, sOperKey ) ) {
        	    LogAuthUtil.logAuthError( oChannel, sOperKey );
        	    throw new AuthError(I18NMessageProperties.get("no.right.to.operate", oChannel.getId()));
            }
            if (oDocument.isDeleted()) {
            	throw new BizError(I18NMessageProperties.get("DocumentServiceProvider.document.is.deleted"));
            }
            MetaViewData oMetaViewData = MetaViewData.findById( oChnlDoc.getDocId() );
            // Sending a document back to status 18 when it is already 18 is refused.
            if( oStatus.getId() == newStatus2 && Node == WT_SHENHE){
            	throw new ParameterError(
                        I18NMessageProperties.get("DocumentStatusServiceProvider.fail.untread.status"));
            }
            if (Node == WT_BIANJIAN) {
                untreadStatus( oDocument, oChannel, newStatus1, "打回到待编" );
                addLog( oChnlDoc.getChannel(), sOperKey, "打回到待编",oMetaViewData, opinion);
                GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey,
                        oDocument, oChannel, MQDocActionType.DOCUNTREADNEW );
            }
            if (Node == WT_SHENHE) {
                untreadStatus( oDocument, oChannel, newStatus2, "打回到待审" );
                addLog( oChnlDoc.getChannel(), sOperKey, "打回到待审", oMetaViewData, opinion);
                GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange,
                        MQExchange.DOCSTATUSCHANGE.routingkey, oDocument, oChannel, MQDocActionType.DOCUNTREADVERIFY );
            }
            docNames += oDocument.getTitle()+",";
            docIds += oDocument.getId()+",";
        }
		if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        if (Node == WT_BIANJIAN) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"打回到待编",
            		"将文档["+docNames+"][文档ID="+docIds+"]打回到待编",
            		systemName
            		);
        }
        if (Node == WT_SHENHE) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"打回到待审",
            		"将文档["+docNames+"][文档ID="+docIds+"]打回到待审",
            		systemName
            		);
        }
		return "打回成功";
	}
	   /** 根据状态更改新状态 */
    private void untreadStatus( Document _oDocument, Channel _oChannel, int _newStatus, String _sTitle ) throws WCMException {
        // 将文档的新状态
        m_oDocumentMgr.changeStatus( _oDocument, _oChannel, _newStatus );
    }

	/**
	 * 根据状态更改新状态 */
	private String changeDocStatus( MethodContext _oMethodContext, int _newStatus, String _sTitle ) throws ParameterError,
            WCMException {
	    // Moves each record to the new status after a per-record key and rights check; the first
	    // refusal throws and stops the remaining records.
	    ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
	    String opinion = _oMethodContext.getValue("Opinion");
        User loginUser = ContextHelper.getLoginUser();
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for ( int i = 0 ; i < oChnlDocs.size(); i++ ) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( i );
            int _oStatus = oChnlDoc.getStatusId();
            Document document = oChnlDoc.getDocument();
            Channel oChannel = oChnlDoc.getChannel();
            if(i == 0){
                systemName = oChannel.queryChnlNav();
            }
            // The key depends on the record's current status and the target status; an unsupported
            // pair raises ParameterError.
            String sOprKey = this.getSongshenOrSongqianOperKey( _oStatus, _sTitle, _newStatus );
            if ( !loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), sOprKey ) && !m_oAuthServer.hasRight( loginUser, oChannel, sOprKey ) ) {
        	    LogAuthUtil.logAuthError( oChannel, sOprKey );
        	    throw new AuthError(I18NMessageProperties.get("no.right.to.operate", oChannel.getId()));
            }
            // 将文档的新状态
            m_oDocumentMgr.changeStatus( document, oChannel, _newStatus );
            MetaViewData oMetaViewData = MetaViewData.findById(oChnlDoc.getDocId());
            addLog( oChnlDoc.getChannel(), sOprKey, _sTitle, oMetaViewData, opinion);
            
            // 编辑送审，编辑送签消息
            if (18 == _newStatus ) {
            	GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, document,
            			oChannel, MQDocActionType.DOCAUDIT);
            }
            if (16 == _newStatus ) {
            	GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, document,
            			oChannel, MQDocActionType.DOCSIGN);            	
            }
            docNames += document.getTitle()+",";
            docIds += document.getId()+",";
        }
        if(!docNames.isEmpty()){
        	docNames = docNames.substring(0,docNames.length() - 1);
        }
        if(!docIds.isEmpty()){
        	docIds = docIds.substring(0,docIds.length() - 1);
        }
        if (18 == _newStatus) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"文档送审",
            		"将文档["+docNames+"][文档IDs="+docIds+"]送审",
            		systemName
            		); 
        }
        if (16 == _newStatus ) {
            //操作日志
            SimpleLogServer.operation(
            		LogConstant.Module.EDITORCENTER.desc,
            		LogUserUtil.getLogUser(),
            		"文档送签",
            		"将文档["+docNames+"][文档ID="+docIds+"]送签",
            		systemName
            		);
        }
        // Returns the action title it was given.
        return _sTitle;
    }  

    
    /** 保存日志 */
    private void saveMetaDataLog(User loginUser, String sOprKey, ChnlDoc chnlDoc, String _Title, String _opinion ) throws WCMException {
        // 记录日志
        MetaViewData oViewData = MetaViewData.findById(chnlDoc.getDocId());
        // Reads the view data by document id and logs against the record's channel; the last
        // argument is the title with a fixed prefix.
        m_oMetaDataLogMgr.buildMetaDataLog(loginUser, CMyDateTime.now(), oViewData, sOprKey, _Title, chnlDoc.getChannel(), _opinion, chnlDoc.getChannel().getName(),"管理"+_Title );
    }
    
    /** 发布操作 */
    public Reports publish( MethodContext _oMethodContext ) throws Exception {
        // Publishes the selected records with publish type 8; an empty selection is refused.
        String _sTitle = I18NMessageProperties.get("DocumentStatusServiceProvider.publish");
        ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
        if (oChnlDocs.size()==0) {
            throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.publish.chnldocs"));
        }
        ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( 0 );
        int status = oChnlDoc.getStatusId();
        // The key comes from the first record's status and is used for every record in the batch.
        String sOperType = this.toPublishOprKey( status );
        return this.documentPublish( oChnlDocs, 8, sOperType, _sTitle );
    }

    /** 取消发布 */
    public String cancelPublish( MethodContext _oMethodContext ) throws AuthError, ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        String nCancelChannelIDs = _oMethodContext.getValue("CancelChannelIDs");
        ChnlDocs oChnlDocs = DocumentParameterUtils.getChnlDocs( _oMethodContext );
        String nCancelPublishReason = _oMethodContext.getValue("CancelPublishReason");
        Channels oChannels = null;
        if (!CMyString.isEmpty(nCancelChannelIDs)) {
            oChannels = Channels.findByIds( loginUser, nCancelChannelIDs );
        }
        // Exactly one record with CancelChannelIDs cancels in chosen channels; one or more records
        // without it cancel entirely; anything else, such as two records with channel ids, is
        // refused.
        if (oChnlDocs.size()==1 && oChannels!=null) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) oChnlDocs.getAt( 0 );
            alternativelyCancelPublish( oChnlDoc, oChannels, nCancelPublishReason );
        }
        else if (oChnlDocs.size()>0 && oChannels==null) {
            entirelyCancelPublish( oChnlDocs, nCancelPublishReason );
        }
        else {
            throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.parameter"));
        }
        return I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish");
    }

    /**
     * 部分撤销--只撤销文档在所选栏目中的发布。
     * @param _oChnlDoc
     * @param _oChannels
     * @param _nCancelPublishReason
     * @throws AuthError
     * @throws ParameterError
     * @throws WCMException
     */
    private void alternativelyCancelPublish( ChnlDoc _oChnlDoc, Channels _oChannels, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        // A modal 1 record whose own channel is among the chosen ones is withdrawn together with
        // its modal 3 records; otherwise each chosen channel's record for the document is
        // withdrawn, and a missing one raises ParameterError in withdrawDocument.
        if (1 == _oChnlDoc.getModal()) {
            boolean includeEntityChnl = isIncludeEntityChnl( _oChnlDoc, _oChannels );
            if (includeEntityChnl) {
                cancelEntityPublish( _oChnlDoc, _nCancelPublishReason );
            }
            else {
                int nSize = _oChannels.size();
                for ( int i = 0 ; i < nSize ; i++ ) { // 撤销所选栏目中的镜像
                    Channel sChannel = ( Channel ) _oChannels.getAt( i );
                    ChnlDoc nChnlDoc = ChnlDoc.findByDocAndChnl(_oChnlDoc.getDocument(), sChannel);
                    withdrawDocument( sChannel, _oChnlDoc.getDocument(), false, nChnlDoc, _nCancelPublishReason );
                }
            }
        }
        else {
            // For other modals exactly one channel may be chosen, and it must be the record's own
            // channel.
            if (_oChannels.size()>1) {
                throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.cancelPublish.parameter.calchannel")); // 镜像只能撤销所对应栏目，不能撤销到其它栏目
            }
            if (_oChannels.getAt( 0 ).getId() != _oChnlDoc.getChannelId()) {
                throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.cancelPublish.parameter.channel",_oChnlDoc.getChannelId())); // 撤销的栏目不是镜像所在的栏目
            }
            withdrawDocument( _oChnlDoc.getChannel(), _oChnlDoc.getDocument(), false, _oChnlDoc, _nCancelPublishReason );
        }
    }

    /**
     * 完全撤销--撤销所选文档的发布
     * @param chnlDocs
     * @param _nCancelPublishReason
     * @throws AuthError
     * @throws ParameterError
     * @throws WCMException
     */
    private void entirelyCancelPublish( ChnlDocs chnlDocs,String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        // Modal 1 records are withdrawn with their modal 3 records; any other record is withdrawn
        // only where it is.
        int nSize = chnlDocs.size();
        for ( int i = 0 ; i < nSize ; i++ ) {
            ChnlDoc aChnlDoc = ( ChnlDoc ) chnlDocs.getAt( i );
            if (1 == aChnlDoc.getModal()) { // 实体栏目则把所在主栏目的所有镜像也要撤下
                cancelEntityPublish( aChnlDoc, _nCancelPublishReason );
            }
            else { // 镜像栏目则只撤下当前栏目的发布
                withdrawDocument( aChnlDoc.getChannel(), aChnlDoc.getDocument(), false, aChnlDoc, _nCancelPublishReason );
            }
        }
    }
    
    // True when any listed channel has the record's channel id; the scan continues past the first
    // match.
    private boolean isIncludeEntityChnl( ChnlDoc _chnlDoc, Channels _channels ) {
        boolean flag = false;
        for ( int i = 0 ; i < _channels.size() ; i++ ) {
            Channel channel = ( Channel ) _channels.getAt( i );
            if (channel.getId() == _chnlDoc.getChannelId()) {
                flag = true;
            }
        }
        return flag;
    }

    // The record's own withdrawal runs first; if it throws, none of the modal 3 records are
    // touched.
    private void cancelEntityPublish( ChnlDoc aChnlDoc, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
        withdrawDocument( aChnlDoc.getChannel(), aChnlDoc.getDocument(), false, aChnlDoc, _nCancelPublishReason );
        // Type 3 entries are withdrawn one by one after the entity; each call passes the
        // mirror's own ChnlDoc, so status and right checks use that mirror's record.
        ChnlDocs aChnlDocs = this.queryChnlDocModel( aChnlDoc, 3 );
        for ( int j = 0 ; j < aChnlDocs.size() ; j++ ) {
            ChnlDoc oChnlDoc = ( ChnlDoc ) aChnlDocs.getAt( j );
            withdrawDocument( oChnlDoc.getChannel(), oChnlDoc.getDocument(), false, oChnlDoc, _nCancelPublishReason );
        }
    }
	/**
	 * 撤销文档发布 
	 * @param _channel 当前执行撤销的栏目
	 * @param _document 要执行撤销的文档
	 * @param _bWithAll 是否一并撤销所有镜像
	 */
	private boolean withdrawDocument( Channel _channel, Document _document, boolean _bWithAll, ChnlDoc chnlDoc, String _nCancelPublishReason ) throws AuthError, ParameterError, WCMException {
		// Every caller shown passes false for _bWithAll. Missing record, document or channel is a
		// ParameterError, checked in that order.
		User loginUser = ContextHelper.getLoginUser();
		if (chnlDoc==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.parameter")); 
		}
		if (_document==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.document",chnlDoc.getDocId()));
		}
		if (_channel==null) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.find.channel",chnlDoc.getChannelId()));
		}

		// 只有已发布的文档才允许撤销发布的操作
		if ( !(DocumentConstants.DocStatusEnum.YIQIANFA.matches( chnlDoc.getStatusId())) ) {
			throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.fail.cancelPublish.status")); 
		}
		String oprKey = this.toWithdrawPublishOprKey( chnlDoc.getStatusId() );
		// The right is checked on the module or on the record itself, not on the channel.
		if ( !loginUser.isAdministrator() && !m_oAuthServer.hasRight( loginUser, this.getModuleRightObj(), oprKey ) && !m_oAuthServer.hasRight( loginUser, chnlDoc, oprKey ) ) {
			LogAuthUtil.logAuthError( chnlDoc, oprKey );
			throw new AuthError(I18NMessageProperties.get("DocumentStatusServiceProvider.no.right.cancelPublish.chnldoc",_channel.getId()));
		}
		// 实体文档：记录该文档发布到的其它栏目信息
		ChnlDocs chnlDocs = null;
		// For a modal 1 record, its published modal 2 records are read before the delete so they
		// can be logged and announced afterwards.
		if ( 1 == chnlDoc.getModal() ) {
			chnlDocs = this.queryChnlDocModel( chnlDoc, 2 );
		}
		Documents documents = new Documents( loginUser, 1, 1 );
		documents.addElement( _document );
		// The one-document list is handed to the publish helper for removal from the channel.
		DocumentPublishHelper.delete( documents, _channel, _bWithAll );
		if ( chnlDocs!= null ) {
			// Each modal 2 record gets a metadata log, an operation log and a DOCCANCELPUBLISH
			// message before the record's own.
			for ( int i = 0 ; i < chnlDocs.size() ; i++ ) { // 记录镜像的撤销及日志
				ChnlDoc nChnlDoc = ( ChnlDoc ) chnlDocs.getAt( i );
				saveMetaDataLog(loginUser, oprKey, nChnlDoc, I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish"), _nCancelPublishReason);
                
	            // 操作日志
	            SimpleLogServer.operation(
	            		LogConstant.Module.EDITORCENTER.desc,
	            		LogUserUtil.getLogUser(),
	            		"撤销发布",
	            		"撤销发布文档["+nChnlDoc.getDocument().getTitle()+"][文档ID="+nChnlDoc.getId()+"]",
	            		nChnlDoc.getChannel().getName()
	            		);
	            //消息推送
	            GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, nChnlDoc.getDocument(),
	            		nChnlDoc.getChannel(), MQDocActionType.DOCCANCELPUBLISH);		        
			}
		}
		
		// 记录日志
		saveMetaDataLog(loginUser, oprKey, chnlDoc, I18NMessageProperties.get("DocumentStatusServiceProvider.cancelPublish"), _nCancelPublishReason);

        //操作日志
        SimpleLogServer.operation(
        		LogConstant.Module.EDITORCENTER.desc,
        		LogUserUtil.getLogUser(),
        		"撤销发布",
        		"撤销发布文档["+_document.getTitle()+"][文档ID="+_document.getId()+"]",
        		_channel.getName()
        		);
        //消息推送
        GovMQMessage.sendTopicMessage( MQExchange.DOCSTATUSCHANGE.exchange, MQExchange.DOCSTATUSCHANGE.routingkey, _document, _channel,
        		MQDocActionType.DOCCANCELPUBLISH);
		return true;
	}

	/***
	 * 查询稿件在指定模式下已签发的栏目稿件记录
	 ***/
	private ChnlDocs queryChnlDocModel(ChnlDoc _chnlDoc, int _oModal) throws WCMException {
		// Records of the same document with status 10 and the given modal.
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
		// Republishes each selected record with publish type 13; the first missing record, wrong
		// status or refused right throws and stops the rest.
		ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
		for (int i = 0; i < chnlDocs.size(); i++) {
			ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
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
			// Publishes directly through the publish server and writes only a metadata log, with
			// no operation log or message.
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
		// Publishes the records channel by channel and reports per record on success and per
		// channel on failure.
		Reports reports = new Reports(_sTitle);
		User loginUser = ContextHelper.getLoginUser();
		// An empty operation key is treated as an authorisation error before any grouping.
		if (CMyString.isEmpty(_sOperType)) {
			throw new AuthError(I18NMessageProperties
					.get("DocumentStatusServiceProvider.auth.invalid"));
		}
		// 1、对符合权限的稿件进行栏目分组
		Map<Channel, List<ChnlDoc>> documentMap = new HashMap<Channel, List<ChnlDoc>>();
		groupByChannels(documentMap, _oChnlDocs, reports, _sOperType);
		// When every record was rejected during grouping, the reports hold only those rejections.
		if (documentMap.size() == 0) {
			return reports;
		}
		// 2、再以MAP中的KEY为栏目划分一次稿件
		for (Channel channel : documentMap.keySet()) {
			List<ChnlDoc> chnlDocs = documentMap.get(channel);
			boolean bResult = false;
			String errorMsg = "";
			String failedPublishedLogDesc = I18NMessageProperties.get("DocumentStatusServiceProvider.fail.to.publish.documents");
			try {
				bResult = doPublish(channel, chnlDocs, _publishType);
			} catch (BizError e) {
				logger.error(failedPublishedLogDesc,e);
				errorMsg = e.getMessage();
			} catch (Exception e1) {
				logger.error(failedPublishedLogDesc,e1);
			}
			if (bResult) {
				// 添加成功报告、元数据日志及操作日志
				String docNames ="";
				String docIds="";
				for (ChnlDoc chnlDoc : chnlDocs) {
					// 保存元数据操作日志 操作结果，单条成功日志
					Report successReport = new Report(I18NMessageProperties
							.get("DocumentStatusServiceProvider.success.to.publish.documents",
									chnlDoc.getDocument().getTitle()));
					// Type 3 is what the single-target transmit checks for before logging and
					// messaging.
					successReport.setType(3);
					reports.addReport(successReport);
					saveMetaDataLog(loginUser, _sOperType, chnlDoc,
							_sTitle, "");
					docNames=docNames+chnlDoc.getDocument().getTitle()+",";
					docIds=docIds+chnlDoc.getDocument().getId()+",";
				}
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
				// One failed report of type 5 covers the whole channel group.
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
		// One record uses the single-document call and several use the batch call; an empty list
		// returns false, though groupByChannels never stores one.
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
		// Adds a failed report and skips the record for each check that fails, in this order:
		// record, channel, document, source status for modal 2 or 3, record already at YIQIANFA,
		// rights, already timing-published; the rest are grouped by channel.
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
			// A record already at YIQIANFA is not published again here.
			if (DocumentConstants.DocStatusEnum.YIQIANFA.matches(chnldoc.getStatusId())) {
				_reports.addFailedReport(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.publish.pubstatus",
								chnldoc.getDocId(), document.getTitle() ), null);
				continue;
			}
			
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

		// Returns true once the call returns; failures reach the caller as exceptions.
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

		// All contents share one folder object and go to the publish server in one call.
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
		// Groups records by channel without any rights check, skipping null records, missing
		// channels or documents, and records whose status matches YIQIANFA.
		Map<Channel, List<Document>> documentMap = new HashMap<Channel, List<Document>>();
		int nSize = _chnldocs.size();
		for (int i = 0; i < nSize; ++i) {
			ChnlDoc chnldoc = (ChnlDoc) _chnldocs.getAt(i);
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
		// Sets, changes or cancels timed publishing per record; a scheduleTime whose isNull() is
		// true means cancel, any other value must not be earlier than now.
		User loginUser = ContextHelper.getLoginUser();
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
			// A record with status 10 raises ParameterError and stops the whole batch.
			if (oChnlDoc.getStatusId() == 10)
				throw new ParameterError(I18NMessageProperties
						.get("DocumentStatusServiceProvider.fail.timingpublish.status"));
			Channel channel = oChnlDoc.getChannel();
			Document document = oChnlDoc.getDocument();
			String sDocTitle = (document.getTitle());
			int nStatus = oChnlDoc.getStatusId();

			// Called only for its exception: a status matching none of the five enums raises
			// ParameterError here and stops the batch.
			toOprType(nStatus);
			// 稿件，待编、待审、待签状态才可操作
			if (!DocumentConstants.DocStatusEnum.DAIBIAN.matches(nStatus)
					&& !DocumentConstants.DocStatusEnum.DAISHEN.matches(nStatus)
					&& !DocumentConstants.DocStatusEnum.DAIQIAN.matches(nStatus)) {
				Report oReport = new Report("");
				oReport.setType(5);
				oReport.setRportDetail(I18NMessageProperties
						.get("DocumentStatusServiceProvider.unexited.status",
								sDocTitle, "待编", "待审", "待签" ));
				reports.addReport(oReport);
				continue;
			}
			int pubStatus = oChnlDoc.getPubStatus();
			// An already timing-published record with a time set is a modification; the same
			// record with a null time falls into the cancel branch below.
			if (pubStatus == MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value && !scheduleTime.isNull()) {
				sTitle = "修改定时发布";
				String modifyOprKey =null;
				// Takes the first segment of the operation type: "A.B" gives "A" and the key
				// "A.timedpublish.modifytime"; the right is checked on the channel's site.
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
				// Before the change, the new time is compared with the related timing-published
				// records and may be refused.
				validScheduleTime(oChnlDoc, scheduleTime);
			} else if (scheduleTime.isNull()) {
				sTitle = "撤销定时发布";
				// The cancel key appends ".cancel" to the whole operation type, so "A.B" gives
				// "A.B.cancel"; the right is checked on the channel's site.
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
				// Setting a new time uses the status-based key and is checked on the channel, not
				// the site.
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
					// The host record is scheduled too, unless it is missing, has status 10, or is
					// already published or timing-published.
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
			// A document that yields no publish content gets a failure report and no state change.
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
				// Cancelling sets NOTPUBLISHED and ISTIMINGPUBLISH 0 and clears DOCPUBTIME;
				// scheduling sets TIMINGPUBLISHED, ISTIMINGPUBLISH 1 and the time, mirrored into
				// DOCPUBTIME when that property exists.
				if (scheduleTime.isNull()) {
					// 撤销定时发布时，栏目稿件的发布状态置为未发布
					oChnlDoc.setPubStatus(MetaDataConstants.PubStatusEnum.NOTPUBLISHED.value);
					oChnlDoc.setProperty("ISTIMINGPUBLISH", 0);
					// 更新元数据
					if (null != oMetaViewData && null != oMetaViewData.getProperty("DOCPUBTIME")) {
						oMetaViewData.setProperty("DOCPUBTIME", "");
						oMetaViewData.save(loginUser);
					}
				} else {
					// 栏目稿件定时发布时设置发布状态和发布时间
					oChnlDoc.setPubStatus(MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value);
					oChnlDoc.setProperty("ISTIMINGPUBLISH", 1);
					oChnlDoc.setDocPubTime(scheduleTime);
					// 更新元数据
					if (null != oMetaViewData && null != oMetaViewData.getProperty("DOCPUBTIME")) {
						oMetaViewData.setProperty("DOCPUBTIME", scheduleTime.toString());
						oMetaViewData.save(loginUser);
					}
				}
				// The record is saved after both branches, so the publish status change always
				// reaches storage on this path.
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

    /**
     * Checks the schedule time of a ChnlDoc against the timing-published copies of its document.
     *
     * @param oChnlDoc
     * @param scheduleTime
     *
     * @throws WCMException
     * @throws ParameterError
     */
    private void validScheduleTime(ChnlDoc oChnlDoc, CMyDateTime scheduleTime) throws WCMException, ParameterError {
        // Keeps the schedule consistent between a document's host record and its copies, raising
        // ParameterError on a conflict.
        Document document = oChnlDoc.getDocument();

        // modal 1: the schedule time must not be later than that of any timing-published copy
        if ( oChnlDoc.getModal() == 1 ) {
            WCMFilter wcmFilter = new WCMFilter("", " PUBSTATUS = ? ", "");
            wcmFilter.addSearchValues( MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.value );
            ChnlDocs chnlDocs = m_oDocumentMgr.getChnlDocs( oChnlDoc.getDocId(), 0, wcmFilter, oChnlDoc.getChannelId() );
            for ( int j = 0; j < chnlDocs.size(); j++ ) {
                ChnlDoc otChnlDoc = ( ChnlDoc ) chnlDocs.getAt( j );
                if ( otChnlDoc == null ) {
                    continue;
                }
                if ( MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches( otChnlDoc.getPubStatus() ) ) {
                    // With a copy scheduled at 10:00, moving the modal 1 record to 11:00 is
                    // refused because it would be later than the copy.
                    if ( scheduleTime.compareTo ( otChnlDoc.getDocPubTime() ) > 0 ) {
                        throw new ParameterError(I18NMessageProperties.get(
                                "WebDocumentServiceProvider.invalid.enty.timepublish.scheduleTime",
                                scheduleTime, otChnlDoc.getDocPubTime()));
                    }
                }
            }
        } else {
            // otherwise it must not be earlier than that of the document's own timing-published ChnlDoc
            ChnlDoc nChnlDoc = ChnlDoc.findByDocAndChnl( document.getDocId(), document.getChannelId() );
            if ( nChnlDoc != null && MetaDataConstants.PubStatusEnum.TIMINGPUBLISHED.matches( nChnlDoc.getPubStatus() ) ) {
                // For other modals the new time may not be earlier than the host record's
                // scheduled time.
                if ( scheduleTime.compareTo( nChnlDoc.getDocPubTime() ) < 0 ) {
                    throw new ParameterError(I18NMessageProperties.get(
                            "WebDocumentServiceProvider.invalid.timepublish.scheduleTime",
                            scheduleTime, nChnlDoc.getDocPubTime()));
                }
            }
        }
    }

    /**
     * Changes the publish time of the given documents.
     *
     * @param _methodContext
     * @return Reports
     *
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports modifyPublishTime(MethodContext _methodContext) throws WCMException, ParameterError{
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);
        // Without "time" the default new CMyDateTime() is passed; whether it counts as a cancel is
        // decided by its isNull() inside timingPublish.
        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );

        // The timed-publish type is both the first segment of the modify key and the prefix of the
        // cancel key.
        String oprType = getOprTypeOfTimedPublish();
        return timingPublish( chnlDocs, scheduleTime, oprType );
    }

    /**
     * Cancels the timed publishing of the given documents.
     *
     * @param _methodContext
     * @return Reports
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports cancelTimedPublish(MethodContext _methodContext) throws WCMException, ParameterError {
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);
        // Same body as modifyPublishTime; which branch runs depends only on the time value and
        // each record's publish status.
        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );

        String oprType = getOprTypeOfTimedPublish();
        return timingPublish( chnlDocs, scheduleTime, oprType );
    }

    /**
     * Schedules the given documents for timed publishing.
     * @param _methodContext
     * @return Reports
     * @throws WCMException
     * @throws ParameterError
     */
    public Reports timedPublish(MethodContext _methodContext) throws WCMException, ParameterError {
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_methodContext);

        CMyDateTime scheduleTime = _methodContext.getValue( "time", new CMyDateTime() );
        // The key follows the first record's status; an empty selection is refused after this
        // test.
        if ( chnlDocs.size() > 0 ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( 0 );
            // the operation key follows the status of the first document
            String oprType = toTimingPublishOprKey( chnlDoc.getStatusId() );
            return timingPublish( chnlDocs, scheduleTime, oprType );
        }
        throw new ParameterError(I18NMessageProperties.get("DocumentStatusServiceProvider.invalid.chnldocs"));
    }

    // Restores deleted records from the recycle bin; the first invalid record or refused right
    // throws and stops the rest.
    public String restore( MethodContext _oMethodContext ) throws AuthError, ParameterError, WCMException {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for ( int i = 0; i < chnlDocs.size(); i++ ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( i );
            Document document = chnlDoc.getDocument();
            Channel channel = chnlDoc.getChannel();
            // Only a record marked deleted can be restored; an undeleted one is reported as
            // invalid.
            if ( chnlDoc == null || chnlDoc.isDeleted() == false ) {
                throw new ParameterError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.chnldoc",
                        chnlDocs.getIdAt( i )) );
            }
            // A negative modal cannot be restored.
            if ( chnlDoc.getModal() < 0 ) {
                throw new ParameterError(I18NMessageProperties.get(
                        "DocumentRecycleBinServiceProvider.fail.restore.modal", chnlDoc.getId()));
            }
            // The record's channel must exist with a status of 0 or more; otherwise a WCMException
            // is raised.
            if ( chnlDoc.getChannel() == null || chnlDoc.getChannel().getStatus() < 0 ) {
                throw new WCMException(I18NMessageProperties.get(
                        "DocumentRecycleBinServiceProvider.fail.find.channel", Integer.valueOf(chnlDoc.getChannelId())) );
            }
            String oprKey = toRestoreOprKey( chnlDoc.getStatusId() );
            if ( i == 0 ) {
                systemName = channel.queryChnlNav();
            }
            boolean bHasRight = loginUser.isAdministrator() || m_oAuthServer.hasRight( loginUser, getModuleRightObj(), oprKey ) || m_oAuthServer.hasRight( loginUser, channel, oprKey );
            if ( !bHasRight ) {
                LogAuthUtil.logAuthError( channel, oprKey );
                throw new AuthError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.no.right.restore.chnldoc",
                        chnlDoc.getChannelId()) );
            }
            // After restoring, the metadata log and a DOCRESTORE message are written for each
            // record.
            m_oDocumentMgr.restore( chnlDoc );
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());
            addLog(chnlDoc.getChannel(), oprKey, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.restore"), oMetaViewData, null);

            // notify listeners of the status change
            GovMQMessage.sendTopicMessage(MQExchange.DOCSTATUSCHANGE.exchange,
                    MQExchange.DOCSTATUSCHANGE.routingkey, document, channel, MQDocActionType.DOCRESTORE);
            docNames += document.getTitle() + ",";
            docIds += document.getId() + ",";
        }
        if (!docNames.isEmpty())
            docNames = docNames.substring(0, docNames.length()-1);
        if (!docIds.isEmpty())
            docIds = docIds.substring(0, docIds.length()-1);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "\u7a3f\u4ef6\u8fd8\u539f", "\u8fd8\u539f\u4e86\u7a3f\u4ef6["+docNames+"]["+"\u7a3f\u4ef6ID="+docIds+"]", systemName);
        return I18NMessageProperties.get("DocumentRecycleBinServiceProvider.restore");
    }

    // Drops records for good; no message is sent, unlike restore.
    public String erase( MethodContext _oMethodContext ) throws WCMException, ParameterError {
        User loginUser = ContextHelper.getLoginUser();
        ChnlDocs chnlDocs = DocumentParameterUtils.getChnlDocs(_oMethodContext);
        String systemName = "";
        String docNames = "";
        String docIds = "";
        for ( int i = 0; i < chnlDocs.size(); i++ ) {
            ChnlDoc chnlDoc = (ChnlDoc) chnlDocs.getAt( i );
            if ( chnlDoc == null ) {
                throw new ParameterError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.chnldoc",
                        chnlDocs.getIdAt( i )) );
            }
            Channel channel = chnlDoc.getChannel();
            Document document = chnlDoc.getDocument();
            if ( i == 0 ) {
                systemName = channel.queryChnlNav();
            }
            // The erase key follows the status the record has in the recycle bin.
            String oprKey = toEraseOprKey( chnlDoc.getStatusId() );
            boolean bHasRight = loginUser.isAdministrator() || m_oAuthServer.hasRight( loginUser, getModuleRightObj(), oprKey ) || m_oAuthServer.hasRight( loginUser, channel, oprKey );
            if ( !bHasRight ) {
                LogAuthUtil.logAuthError( channel, oprKey );
                throw new AuthError( I18NMessageProperties.get("DocumentRecycleBinServiceProvider.no.right.erase.channel",
                        chnlDoc.getChannelId()) );
            }
            // read the metadata before the document is dropped
            MetaViewData oMetaViewData = MetaViewData.findById(chnlDoc.getDocId());
            // Passing true drops the record instead of marking it deleted.
            delete( chnlDoc, true );
            addLog(chnlDoc.getChannel(), oprKey, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.erase"), oMetaViewData, null);
            docNames += document.getTitle() + ",";
            docIds += document.getId() + ",";
        }
        if (!docNames.isEmpty())
            docNames = docNames.substring(0, docNames.length()-1);
        if (!docIds.isEmpty())
            docIds = docIds.substring(0, docIds.length()-1);
        SimpleLogServer.operation(LogConstant.Module.EDITORCENTER.desc, LogUserUtil.getLogUser(), "\u5f7b\u5e95\u5220\u9664", "\u5f7b\u5e95\u5220\u9664\u4e86\u6587\u6863["+docNames+"]["+"\u6587\u6863IDs="+docIds+"]", systemName);
        return I18NMessageProperties.get("DocumentRecycleBinServiceProvider.erase");
    }

    /**
     *
     * @param _currChnlDoc
     *        ChnlDoc to delete
     * @param _bDrop
     *        boolean true to drop it, false to mark it as deleted
     * @throws WCMException
     */
    private void delete( ChnlDoc _currChnlDoc, boolean _bDrop ) throws WCMException {
        // A null record raises WCMException code 10; true drops the record; false marks it
        // deleted, sets the operator and time, and updates it only if the user can edit it, and
        // otherwise does nothing.
        if ( _currChnlDoc == null ) {
            throw new WCMException( 10, I18NMessageProperties.get("DocumentRecycleBinServiceProvider.invalid.parameter") );
        }
        User loginUser = ContextHelper.getLoginUser();
        if ( _bDrop ) {
            _currChnlDoc.delete( loginUser );
        } else if ( _currChnlDoc.canEdit( loginUser ) ) {
            _currChnlDoc.setDeleted( true );
            _currChnlDoc.setOperUser( loginUser );
            _currChnlDoc.setOperTime();
            _currChnlDoc.update( loginUser );
        }
    }

    /**
     * Queries the pushings of a document.
     * @param methodContext
     * @return ChnlDocs
     * @throws ParameterError
     * @throws WCMException
     */
    public ChnlDocs queryPushings(MethodContext methodContext) throws ParameterError, WCMException{
        // Reads the record from the request and returns the pushings of its document from its
        // channel; the flag makes the JSON layer add the pushing and distribution fields.
        ChnlDoc chnlDoc = DocumentParameterUtils.getChnlDoc(methodContext);
        Channel channel = chnlDoc.getChannel();
        Document document = chnlDoc.getDocument();
        ChnlDocs chnlDocs = m_oGovDocumentMgr.queryPushings( channel, document );
        WCMJsonUtil.setJSONSpecial("PUSHINGS_AND_DISTRIBUTIONS", Boolean.TRUE.toString());
        return chnlDocs;
    }

    /**
     * Queries the distributions of a document.
     * @param methodContext
     * @return ChnlDocs
     * @throws ParameterError
     * @throws WCMException
     */
    public ChnlDocs queryDistributions(MethodContext methodContext) throws ParameterError, WCMException{
        // Same as queryPushings but for distributions; both set the same JSON flag.
        ChnlDoc chnlDoc = DocumentParameterUtils.getChnlDoc(methodContext);
        Channel channel = chnlDoc.getChannel();
        Document document = chnlDoc.getDocument();
        ChnlDocs chnlDocs = m_oGovDocumentMgr.queryDistributions( channel, document );
        WCMJsonUtil.setJSONSpecial("PUSHINGS_AND_DISTRIBUTIONS", Boolean.TRUE.toString());
        return chnlDocs;
    }

    /**
     * Returns the object that module rights are checked against.
     *
     * @return CMSObj the editor center right object
     *
     * @throws WCMException
     */
    protected CMSObj getModuleRightObj() throws WCMException {
        // A new instance on each call; subclasses may return another object to check module rights
        // against.
        return RightEditorCenterObj.createNewInstance();
    }

    // A missing document is a ParameterError; when lock returns false the report gets type 5 and
    // names the user who holds the lock.
    public Report lockDoc( MethodContext _methodContext ) throws WCMException, ParameterError{
        int docId = _methodContext.getValue("DocID",0);
        Document document = Document.findById(docId);
        if(null == document){
            throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document",docId) );
        }
        Report oReport = new Report(I18NMessageProperties.get("DocumentServiceProvider.lock.document"));
        boolean isLock = document.lock(ContextHelper.getLoginUser());
        if(!isLock){
            oReport.setType(5);
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.document.has.been.locked",
                    document.getLockerUser().getTrueName()));
        }else{
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.lock.document.success"));
        }
        return oReport;
    }

    // Unlocks only when the lock holder is the current user; a lock held by someone else returns
    // the report with no detail and no type set, and an unlocked document gets type 5.
    public Report unLock( MethodContext _methodContext ) throws ParameterError, WCMException{
        Report oReport = new Report(I18NMessageProperties.get("DocumentServiceProvider.unlock.document"));
        User loginUser = ContextHelper.getLoginUser();
        int docId = _methodContext.getValue("DocID",0);
        Document document = Document.findById(docId);
        if(null == document){
            throw new ParameterError( I18NMessageProperties.get("DocumentServiceProvider.invalid.document",docId) );
        }
        User curLockUser = document.getLockerUser();
        if ( curLockUser != null ) {
            if(curLockUser.getId() == loginUser.getId()){
                document.unlock();
                oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.unlock.document.success"));
            }
        }else{
            oReport.setType(5);
            oReport.setRportDetail(I18NMessageProperties.get("DocumentServiceProvider.document.has.not.been.locked"));
        }
        return oReport;
    }
}
