/*
 * Handles AJAX service calls on video documents: copying documents between channels, listing live
 * and recycled documents, loading one document, saving it with its video row and a conversion
 * request, restoring, clipping into segments, exporting and importing, plus static helpers that
 * rewrite embedded video divs in HTML. Each public method reads its parameters from the
 * MethodContext, takes the login user from ContextHelper, checks a numeric right through
 * AuthServer or DocumentAuthServer, and then hands the work to the manager objects built in the
 * constructor. The two query methods narrow a site or channel list by rights, merge several
 * WCMFilter pieces and open one page of VideoDocs. Errors are thrown as WCMException, collected
 * into a Reports object during copying, or returned as -1 by save and clipSegments.
 */
package com.calbedor.components.video.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.ajaxservice.WCMDocumentHelper;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.ajaxservice.WebSiteHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.components.video.VSConfig;
import com.calbedor.components.video.content.VideoDoc;
import com.calbedor.components.video.content.VideoDocs;
import com.calbedor.components.video.domain.WCMContextHelper;
import com.calbedor.components.video.domain.XVideoExporter;
import com.calbedor.components.video.domain.XVideoImporter;
import com.calbedor.components.video.domain.XVideoMgr;
import com.calbedor.components.video.persistent.XVideo;
import com.calbedor.components.video.util.HttpUtil;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DatasWithChnlDocFilterHelper;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.dev4.util.StringHelperInDev4CompJDK14;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.DebugTimer;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.html.HtmlElement;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.exception.ServiceInvocationException;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISaveServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Exposed through four provider interfaces. Instances keep no per-request state: every public
 * method resolves the user and its targets afresh from the MethodContext, and the instance fields
 * are only the managers fixed at construction.
 */
public class VideoDocumentServiceProvider implements
		ISelfDefinedServiceProvider, IQueryServiceProvider,
		IFindByIdServiceProvider, ISaveServiceProvider {
	/**
	 * Static so that the static HTML helpers at the end of the class can log, as well as the
	 * instance methods.
	 */
	private static Logger logger = Logger.getLogger(VideoDocumentServiceProvider.class);
	/**
	 * 查询指定文档的创建者的SQL语句
	 */
	private static final String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";
	/**
	 * Does the document-level work: copy, quote, mirror, save, restore, restore-all, and fetching
	 * a scope's documents for export.
	 */
	private DocumentMgr m_oDocumentMgr = null;
	/**
	 * Taken from WCMContextHelper rather than DreamFactory. It handles video rows (copy, insert,
	 * lookup by document) and the convert, cut and rename requests sent to the video server.
	 */
	private XVideoMgr xvideoMgr = null;
	
	/**
	 * 复制
	 */
	private static final int TRANSMIT_COPY = 1;
	/**
	 * 引用
	 */
	private static final int TRANSMIT_QUOTE = 2;
	
	/**
	 * 镜像
	 */
	private static final int TRANSMIT_MIRROR = 3;
	
	/**
	 * Used only in the copy branch of the single-document transmit, to carry related documents
	 * over to the new copy.
	 */
	private RelationMgr m_oRelationMgr = null;
	
	/**
	 * Used only in the copy branch, to duplicate the source document's attachments onto the new
	 * copy.
	 */
	private AppendixMgr m_oAppendixMgr = null;
	
	/**
	 * Used only in the copy branch, to duplicate the source document's replies onto the new copy.
	 */
	private DocReplyMgr m_oDocReplyMgr = null;
	

	/**
	 * All managers are obtained eagerly, so the object is ready for any service method right after
	 * construction. The cast on each DreamFactory lookup fails at construction if the registered
	 * object has another type.
	 */
	public VideoDocumentServiceProvider() {
		super();
		this.m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		this.m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
		this.m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		this.m_oDocReplyMgr = (DocReplyMgr) DreamFactory.createObjectById("DocReplyMgr");
		this.xvideoMgr = WCMContextHelper.getXVideoMgr();
	}

	/**
	 * Copies the ChnlDoc records named by ObjectIds into every channel listed in ToChannelIds. It
	 * returns the per-pair results rather than throwing on individual failures.
	 */
	public Reports copy(MethodContext _methodContext) throws Throwable {
		User oLoginUser = this.getLoginUser();
		String sToChannelIds = _methodContext.getValue("ToChannelIds");
		// Ids that match no channel come back as null entries, which transmit reports as failures
		// instead of dropping them silently.
		Channels oToChannels = Channels.findByIds(oLoginUser, sToChannelIds);
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, _methodContext.getObjectIds());
		return this.transmit(oLoginUser, oChnlDocs, oToChannels, TRANSMIT_COPY);
	}
	
	/**
	 * 按指定方式执行文档转载
	 * @param _loginUser {@link User} 当前登录用户
	 * @param _chnldocs {@link ChnlDocs} 待转载文档
	 * @param _toChannels {@link Channels} 目标栏目
	 * @param _nTransmitType int 转载方式
	 * @return Reports
	 * @throws WCMException
	 */
	private Reports transmit(User _loginUser, ChnlDocs _chnldocs, Channels _toChannels, int _nTransmitType) throws WCMException {
		// The description, such as the copy label for type 1, prefixes most failure messages. With
		// the document label appended, it also becomes the Reports title.
		String sTransmitDesc = makeTransmitDesc(_nTransmitType);
		StringBuffer buffer = new StringBuffer(String.valueOf(sTransmitDesc));
		Reports reports = new Reports(buffer.append(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label1",
				"文档")).toString());
		Channel oToChannel = null;
		
		// Non-administrators get a pre-pass that drops target channels they cannot use, so the
		// per-document loop below only sees permitted ones. Administrators skip it and keep every
		// entry, nulls included. The walk runs from the end because removeAt shifts later entries
		// down; going backwards leaves the positions still to visit untouched.
		if(!_loginUser.isAdministrator()){
			for(int j = _toChannels.size() - 1; j >= 0; j--){
				oToChannel = (Channel) _toChannels.getAt(j);
				// A null entry means the id did not resolve. It is reported once here and removed,
				// so a non-administrator never gets the same failure repeated per document.
				if(oToChannel == null){
					reports.addFailedReport(
							new StringBuffer(String.valueOf(sTransmitDesc)).append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label2",
									"失败:栏目[ID={0}]没有找到！"), new int[]{_toChannels.getIdAt(j)})).toString(), null);
					_toChannels.removeAt(j, false);
					continue;
				}
				/**
				 * 判断当前用户是否有在这些栏目下创建文档的权限
				 */
				if(!AuthServer.hasRight(_loginUser, oToChannel, 31)){
					// The channel lacks right index 31 for this user. The report carries the
					// channel id and display name, and the channel is removed for every document
					// in the batch.
					reports.addFailedReport(new StringBuffer(String.valueOf(sTransmitDesc))
							.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label4",
									"失败:没有权限在栏目下创建文档[ID={0}]"), new int[]{_toChannels.getIdAt(j)}))
							.append(",Name=").append(oToChannel.getDispDesc())
							.append("]!")
							.toString(), null);
					_toChannels.removeAt(j, false);
					continue;
				}
			}
		}
		// The document list is never changed inside the loop, so its size is read once. Each
		// failed check below writes one failure and moves on to the next document without touching
		// any target.
		int nSize = _chnldocs.size();
		ChnlDoc oChnlDoc = null;
		Channel oFromChannel = null;
		Document oFromDocument = null;
		for(int i = 0;i < nSize ;i ++){
			oChnlDoc = (ChnlDoc)_chnldocs.getAt(i);
			/**
			 * 当前文档记录为空
			 */
			if(oChnlDoc == null){
				reports.addFailedReport(new StringBuffer(String.valueOf(sTransmitDesc))
					.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label5",
							"失败:文档[ID={0}]没有找到！"), new int[]{_chnldocs.getIdAt(i)}))
					.toString(), null);
				continue;
			}
			// The checks run in the order channel, document, right, because the right check needs
			// both objects.
			oFromChannel = oChnlDoc.getChannel();
			/**
			 * 源栏目不存在 
			 */
			if(oFromChannel == null){
				reports.addFailedReport(new StringBuffer(String.valueOf(sTransmitDesc))
					.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label6",
							"失败:文档的栏目[Id={0}]不存在！"), new int[]{oChnlDoc.getChannelId()}))
					.toString(), null);
				continue;
			}
			
			oFromDocument = oChnlDoc.getDocument();
			/**
			 * 源文档在数据库中不存在 
			 */
			if(oFromDocument == null){
				reports.addFailedReport(new StringBuffer(String.valueOf(sTransmitDesc))
					.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label8",
							"失败:文档[Id={0}]不存在！"), new int[]{oChnlDoc.getDocId()}))
					.toString(), null);
				continue;
			}
			/**
			 * 判断当前用户是否对源栏目文档有浏览权限
			 */
			if(!this.hasRight(_loginUser, oFromChannel, oFromDocument, 34)){
				// Right index 34 is checked per document against its own channel through
				// DocumentAuthServer, which takes both channel and document. This failure message
				// uses its own fixed prefix rather than sTransmitDesc.
				reports.addFailedReport(new StringBuffer(
						I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label9",
						"引用失败:没有权限浏览文档[Id=")).append(oFromDocument.getId())
						.append(",Title=").append(oFromDocument.getTitle())
						.append("]!")
						.toString(), null);
				continue;
			}
			
			// Read after the pre-pass, so for non-administrators it already excludes missing and
			// unpermitted channels. For administrators a missing channel is still in the list and
			// is reported once per document: three documents and one unknown channel id give three
			// failure entries.
			int nChannelCount = _toChannels.size();
			for(int j = 0;j < nChannelCount;j++){
				oToChannel = (Channel) _toChannels.getAt(j);
				/**
				 * 当前目标栏目为空
				 */
				if(oToChannel == null){
					// Only administrators reach this, since the pre-pass removed null entries for
					// everyone else.
					reports.addFailedReport(
							new StringBuffer(String.valueOf(sTransmitDesc)).append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label2",
									"失败:栏目[ID={0}]没有找到!"), new int[]{_toChannels.getIdAt(j)})).toString(), null);
					continue;
				}
				/**
				 * 执行转载操作
				 */
				this.transmit(oFromChannel, oFromDocument, oToChannel, _nTransmitType, reports);
			}
			
		}
		
		return reports;
	}
	
	/**
	 * 按指定方式将一篇文档转载到栏目下
	 * @param _fromChannel Channel 源栏目
	 * @param _fromDocument Document 待转载的文档
	 * @param _toChannel Channel 目标栏目
	 * @param _nTransmitType int 转载方式
	 * @param reports Reports 转载结果信息
	 */
	private void transmit(Channel _fromChannel ,Document _fromDocument, Channel _toChannel, int _nTransmitType, Reports reports){
		// Works on one document and one target. Every outcome, thrown errors included, ends up in
		// the shared reports, so the caller's loop continues whatever happens here.
		String sTransmitDesc = makeTransmitDesc(_nTransmitType);
		// For a virtual target only the wording changes, to the quote label; the operation chosen
		// by the switch stays the one requested.
		if(_toChannel.isVirtual()){
			sTransmitDesc = I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label10",
								"引用");
		}
		// Any Throwable from the managers becomes a failed report carrying the exception, so one
		// bad document-channel pair does not abort the remaining ones.
		try {
			Document oNewDocument = null;
			switch(_nTransmitType){
				case TRANSMIT_COPY:
					//在目标栏目下执行复制
					oNewDocument = m_oDocumentMgr.copyDocument(_fromDocument, _fromChannel, _toChannel);
					// A null copy is reported as an existing reference in the target. When the
					// returned document has the same id as the source, attachments, relations,
					// replies and video rows are not copied, yet the success report below is still
					// added.
					if(oNewDocument == null){
						reports.addFailedReport(new StringBuffer().append(_fromDocument)
								.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label11",
										"在[{0}]下已存在引用关系!"), new Object[]{_toChannel}))
								.toString(), null);
						break;
					}
					//新文档与源文档不同时才复制附件等相关信息
					if(oNewDocument.getId() != _fromDocument.getId()){
						/**
						 * 复制相同的附件
						 */
						m_oAppendixMgr.copyAppendixes(_fromDocument, oNewDocument);
						/**
						 * 复制相关文档
						 */
						m_oRelationMgr.copyRelations(_fromDocument, oNewDocument);
						/**
						 * 复制文档回复
						 */
						m_oDocReplyMgr.copyDocReplys(_fromDocument, oNewDocument);
						/**
						 * 复制Xvideo
						 */
						xvideoMgr.copyXVideo(_fromDocument.getId(),oNewDocument.getId());
					}
					// Formatted with the transmit description, the source title and the target
					// display name, e.g. copy label, "Intro", "News".
					reports.addSucessedReport(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label13",
							"成功[{0}]文档[{1}]到栏目[{2}]!"), new String[]{
								sTransmitDesc, _fromDocument.getTitle(), _toChannel.getDispDesc()}));
					break;
				case TRANSMIT_QUOTE:
					// Quote and mirror build their own report inside the DocumentMgr, which is
					// appended unchanged. This class copies no attachments or video rows on these
					// paths.
					reports.addReport(this.m_oDocumentMgr.quoteTo(_fromDocument, _toChannel));
					break;
				case TRANSMIT_MIRROR:
					reports.addReport(this.m_oDocumentMgr.mirrorTo(_fromDocument, _toChannel));
					break;
			}
		} catch (Throwable e) {
			// The message names the source title and the target; the throwable is kept with the
			// report.
			reports.addFailedReport(new StringBuffer(String.valueOf(sTransmitDesc))
				.append(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label14",
						"文档[{0}]到栏目[{1}]失败！"), new String[]{_fromDocument.getTitle(), _toChannel.getDispDesc()}))
				.toString(), e);
			return;
		}
	}
	
	/**
	 * 生成文档转载的描述短语
	 * @param _nTransmitType int
	 * @return String
	 */
	private String makeTransmitDesc(int _nTransmitType){
		// Maps the three transmit constants to localized labels. Any other value yields null,
		// which the callers turn into the text "null" through String.valueOf.
		String sTransmitDesc = null;
		switch (_nTransmitType) {
			case TRANSMIT_COPY:
				sTransmitDesc = I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label17","复制");
				break;
			case TRANSMIT_QUOTE:
				sTransmitDesc = I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label10","引用");
				break;
			case TRANSMIT_MIRROR:
				sTransmitDesc = I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label18","镜像");
				break;
			default:
				break;
		}
		return sTransmitDesc;
	}

	/**
	 * Picks the search scope by priority: ChannelIds first, then SiteIds, then all sites of
	 * SiteType when it is zero or more; with none of them it throws. The scope is then pruned by
	 * right index 30, optionally widened by child channels, and opened as one VideoDocs page with
	 * the merged filters.
	 */
	public Object query(MethodContext _methContext) throws Exception {
		User oLoginUser = this.getLoginUser();
		CMSBaseObjs oSitesOrChannels = null;
		String sChannelIds = _methContext.getValue("ChannelIds");
		String sSiteIds = _methContext.getValue("SiteIds");
		// -1 is the "not given" default, so site type 0 is a valid request.
		int nSiteType = _methContext.getValue("SiteType", -1);
		boolean bSearchChannel = false;
		/**
		 * 获取栏目或者站点记录
		 */
		if (sChannelIds != null && sChannelIds.length() > 0) {
			oSitesOrChannels = Channels.findByIds(oLoginUser, sChannelIds);
			bSearchChannel = true;
		} else if (sSiteIds != null && sSiteIds.length() > 0) {
			oSitesOrChannels = WebSites.findByIds(oLoginUser, sSiteIds);
		} else if (nSiteType >= 0) {
			oSitesOrChannels = WebSiteHelper.getWebSitesByType(oLoginUser,
					nSiteType, null);
		} else {
			throw new WCMException(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label19",
					"没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
		}
		// Children are considered only for a channel search with ContainsChildren set; site
		// searches never expand.
		boolean bSearchChildrenOfChannel = bSearchChannel &&  _methContext.getValue("ContainsChildren", false);
		boolean bAdminstrator = oLoginUser.isAdministrator();
		int nRightIndex = 30;
		BaseChannel oChannelOrSite = null;
		RightValue oRightValue = null;
		/**
		 * 过滤没有查看权限的栏目
		 */
		if(bSearchChannel && oSitesOrChannels.size() == 1){
			// With exactly one channel, that channel's own isContainsChildren replaces the request
			// flag, in either direction.
			bSearchChildrenOfChannel = ((Channel)oSitesOrChannels.getAt(0)).isContainsChildren();
		}
		// Runs from the end because remove shifts later entries, and because makeChildren appends
		// to this same collection. Appended children sit above the starting index and are not
		// revisited, so this loop neither re-checks nor expands them again.
		for (int i = oSitesOrChannels.size() - 1; i >= 0; i--) {
			oChannelOrSite = (BaseChannel) oSitesOrChannels.getAt(i);
			if (oChannelOrSite == null)
				continue;

			// Administrators and the channel's creator (name compared ignoring case) skip the
			// right check entirely.
			if ((!bAdminstrator)
					&& (!oLoginUser.getName().equalsIgnoreCase(
							oChannelOrSite.getCrUserName()))) {
				oRightValue = AuthServer.getRightValue(oChannelOrSite,
						oLoginUser);
				/*
				 * 无权限浏览时, 从当前列表中移出
				 */
				if (!oRightValue.isHasRight(nRightIndex)) {
					// The channel leaves the scope, but the children check below still runs on its
					// right value.
					oSitesOrChannels.remove(oChannelOrSite, false);
				}
				/*
				 * 如果是访问栏目且对当前栏目有任一权限时, 还要返回有权限的子栏目。
				 */
				if ((oRightValue.getValue() > 0L) && (bSearchChildrenOfChannel)) {
					// Any non-zero right value on the parent is enough to look for children, even
					// when right index 30 itself is missing and the parent was just removed.
					makeChildren(oLoginUser, nRightIndex,
							(Channels) oSitesOrChannels,
							(Channel) oChannelOrSite);
				}
			} else {
				/*
				 * 如果当前用户是管理员或创建者时, 如果需要返回子栏目的话， 还要将所有子栏目返回！
				 */
				if (bSearchChildrenOfChannel) {
					// No right check happens here; makeChildren then adds children by its own
					// rules, which for administrators means every descendant.
					makeChildren(oLoginUser, nRightIndex,
							(Channels) oSitesOrChannels,
							(Channel) oChannelOrSite);
				}
			}
		}

		// Merge order: the caller's extra filter, the creation-time window, the publish-time
		// window, the view-type filter, then the video-table filter with rights.
		WCMFilter oWCMFilter = new WCMFilter(); // 格式化过滤条件.
		oWCMFilter.mergeWith(_methContext.getExtraWCMFilter());

		/**
		 * 处理时间过滤条件
		 */
		oWCMFilter.mergeWith(this.makeTimeFilterByType(
				_methContext.getValue("CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
		// Interval codes other than 5, 6 and 7 make makeTimeFilterByType return null.
		oWCMFilter.mergeWith(this.makeTimeFilterByType(_methContext
				.getValue("PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		/**
		 * 根据视图类型返回文档
		 */
		int nFilterType = _methContext.getValue("FilterType", 0);
		oWCMFilter.mergeWith(this.makeFilterByType(oLoginUser, (BaseObjs)oSitesOrChannels, nFilterType));
		// Restricts the result to documents joined to the video table under the user's rights;
		// site and channel scopes go through different helper methods.
		oWCMFilter.mergeWith(makeFilterByOnlyOutline(getLoginUser(),oSitesOrChannels));
		/**
		 * 处理排序
		 */
		oWCMFilter.setOrder(_methContext.getValue("ORDERBY"));

		// 添加用户要求查询字段的设置
		VideoDocs oViewDocs = new VideoDocs(oLoginUser,
				1, 1);
		// The constructor's page arguments are provisional; the real page size and index from the
		// request are set right after, before open.
		oViewDocs.setSelectFields(_methContext
				.getValue("ChnlDocSelectFields"), _methContext
				.getValue("DocumentSelectFields"));
		oViewDocs.setPageSize(_methContext.getPageSize());
		oViewDocs.setCurrPage(_methContext.getPageIndex());
		/**
		 * 过滤没有权限的视频
		 */
		oViewDocs.setRightIndex(64);
		// open runs the query with the scope, the merged filter, the selected fields, the paging
		// and right index 64 set above.
		oViewDocs.open(oSitesOrChannels, oWCMFilter);
		return oViewDocs;
	}

	/**
	 * Uses the same scope handling as query, with these differences: there is no SiteType
	 * fallback, pruning uses right index 18, there is no video-table filter, and records are read
	 * from the recycle bin. For a site scope, the documents on the requested page are then checked
	 * one by one.
	 */
	public VideoDocs queryRecycle(MethodContext _methContext) throws Exception {
		User oLoginUser = this.getLoginUser();
		CMSBaseObjs oSitesOrChannels = null;
		int i;
		String sChannelIds = _methContext.getValue("ChannelIds");
		String sSiteIds = _methContext.getValue("SiteIds");
		boolean bSearchChannel = false;
		/**
		 * 获取栏目或者站点记录
		 */
		if (sChannelIds != null && sChannelIds.length() > 0) {
			oSitesOrChannels = Channels.findByIds(oLoginUser, sChannelIds);
			bSearchChannel = true;
		} else if (sSiteIds != null && sSiteIds.length() > 0) {
			oSitesOrChannels = WebSites.findByIds(oLoginUser, sSiteIds);
		} else {
			throw new WCMException(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label19",
					"没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
		}
		boolean bSearchChildrenOfChannel = bSearchChannel
				&& _methContext.getValue("ContainsChildren", false);
		boolean bAdminstrator = oLoginUser.isAdministrator();
		// The recycle listing prunes channels and sites by right index 18 instead of 30.
		int nRightIndex = 18;
		BaseChannel oChannelOrSite = null;
		RightValue oRightValue = null;
		/**
		 * 过滤没有查看权限的栏目
		 */
		for (i = oSitesOrChannels.size() - 1; i >= 0; i--) {
			oChannelOrSite = (BaseChannel) oSitesOrChannels.getAt(i);
			if (oChannelOrSite == null)
				continue;

			// 系统管理员或创建者具有所有权限, 无需检查.
			//
			if ((!bAdminstrator)
					&& (!oLoginUser.getName().equalsIgnoreCase(
							oChannelOrSite.getCrUserName()))) {
				oRightValue = AuthServer.getRightValue(oChannelOrSite,
						oLoginUser);
				// 无权限浏览时, 从当前列表中移出
				//
				if (!oRightValue.isHasRight(nRightIndex)) {
					oSitesOrChannels.remove(oChannelOrSite, false);
				}
				// 如果是访问栏目且对当前栏目有任一权限时, 还要返回有权限的子栏目。
				//
				if ((oRightValue.getValue() > 0L) && (bSearchChildrenOfChannel)) {
					makeChildren(oLoginUser, nRightIndex,
							(Channels) oSitesOrChannels,
							(Channel) oChannelOrSite);
				}
			} else {
				// 如果当前用户是管理员或创建者时, 如果需要返回子栏目的话， 还要将所有子栏目返回！
				//
				if (bSearchChildrenOfChannel) {
					makeChildren(oLoginUser, nRightIndex,
							(Channels) oSitesOrChannels,
							(Channel) oChannelOrSite);
				}
			}
		}

		/**
		 * 处理时间过滤条件
		 */
		WCMFilter oWCMFilter = new WCMFilter("", "", "");
		oWCMFilter.mergeWith(_methContext.getExtraWCMFilter());
		oWCMFilter.mergeWith(this.makeTimeFilterByType(
				_methContext.getValue("CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
		oWCMFilter.mergeWith(this.makeTimeFilterByType(_methContext
				.getValue("PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));
		/**
		 * 根据视图类型返回文档
		 */
		int nFilterType = _methContext.getValue("FilterType", 0);
		oWCMFilter.mergeWith(this.makeFilterByType(oLoginUser, (BaseObjs)oSitesOrChannels, nFilterType));

		// 添加用户要求查询字段的设置
		VideoDocs oViewDocs = new VideoDocs(oLoginUser,
				1, 1);
		oViewDocs.setSelectFields(_methContext
				.getValue("ChnlDocSelectFields"), _methContext
				.getValue("DocumentSelectFields"));
		// Switches the VideoDocs query to deleted records.
		oViewDocs.setFromRecycle(true);
		oViewDocs.setPageSize(_methContext.getPageSize());
		oViewDocs.setCurrPage(_methContext.getPageIndex());
		// Channel searches pass right index 33 to the query. Site searches pass -1 and are checked
		// by hand below.
		oViewDocs.setRightIndex(bSearchChannel ? 33 : -1);
		oViewDocs.open(oSitesOrChannels, oWCMFilter);

		/**
		 * 如果是按照文档过滤权限的话，不需要重新设置游标
		 */
		if(bSearchChannel){
			// A channel scope was already filtered inside the query, so the page is returned as
			// is.
			return oViewDocs;
		}
		// The pager recomputes the requested page over the loaded list, so only those documents
		// need a per-document check.
		CPager oPager = new CPager();
		oPager.setItemCount(oViewDocs.size());
		oPager.setPageSize(_methContext.getPageSize());
		oPager.setCurrentPageIndex(_methContext.getPageIndex());
		// The pager's first and last item indexes become list positions by subtracting one: with
		// first 21 and last 40, the loop visits 39 down to 20. Going backwards keeps lower
		// positions valid while removeAt shrinks the list. Removed documents are not replaced, so
		// a page can come back shorter.
		for (i = oPager.getLastItemIndex() - 1; i >= (oPager.getFirstItemIndex() - 1); i--) {
			ViewDocument oDoc = (ViewDocument) oViewDocs
					.getAt(i);

			// Each document lacking right index 33 for the user is dropped; null entries are left
			// in place.
			if ((oDoc != null) && (!oDoc.hasRight(oLoginUser, 33)))
				oViewDocs.removeAt(i, false);
		}
		return oViewDocs;
	}

	/**
	 * 判断用户对文档具有某种权限
	 * @param _loginUser 用户
	 * @param _channel 当前栏目
	 * @param _document 文档
	 * @param _nRightIndex 权限索引
	 * @return boolean 如果拥有权限返回true，否则返回false
	 * @throws WCMException 存在异常
	 */
	private boolean hasRight(User _loginUser, Channel _channel,
			Document _document, int _nRightIndex) throws WCMException {
		// Thin wrapper for a Channel; the rule itself lives in DocumentAuthServer.
		return DocumentAuthServer.hasRight(_loginUser, _channel, _document,
				_nRightIndex);
	}
	
	/**
	 * 判断用户对文档具有某种权限
	 * @param _loginUser 用户
	 * @param _channelOrSite 当前栏目
	 * @param _document 文档
	 * @param _nRightIndex 权限索引
	 * @return boolean 如果拥有权限返回true，否则返回false
	 * @throws WCMException 存在异常
	 */
	private boolean hasRight(User _loginUser, BaseChannel _channelOrSite,
			Document _document, int _nRightIndex) throws WCMException {
		// Overload for sites or channels. save and clipSegments call it with the scope from
		// makeCurrChannelOrSite, which is null when neither SiteID nor ChannelId is given.
		return DocumentAuthServer.hasRight(_loginUser, _channelOrSite, _document,
				_nRightIndex);
	}
	
	/**
	 * 只保留ID串中的整数ID，避免拼入SQL时被注入
	 * @param _sIds String 多个ID以逗号分隔
	 * @return String 过滤后的ID串
	 */
	private static String makeSafeIds(String _sIds) {
		// A null input is returned as null. An input with no valid id gives an empty string.
		if (_sIds == null) {
			return _sIds;
		}
		StringBuffer buffer = new StringBuffer();
		// Each comma-separated piece is trimmed and parsed. Blanks and non-integers, including
		// values beyond int range, are dropped, and the survivors are written back in canonical
		// form: " 12, abc,,007" becomes "12,7".
		String[] pIds = _sIds.split(",");
		for (int i = 0; i < pIds.length; i++) {
			String sId = pIds[i].trim();
			if (sId.length() == 0) {
				continue;
			}
			try {
				int nId = Integer.parseInt(sId);
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(nId);
			} catch (NumberFormatException e) {
				continue;
			}
		}
		return buffer.toString();
	}
	
	/**
	 * 通过栏目文档对应记录ID获取对应的栏目的集合
	 * @param _loginUser User 当前登录用户
	 * @param _sChnlDocIds String 栏目文档ID,多个ID以逗号分隔
	 * @return Channels 栏目集合
	 * @throws WCMException 存在异常
	 */
	private Channels findChannelsByChnlDocIds(User _loginUser, String _sChnlDocIds) throws WCMException{
		// Selects ChnlId, aliased as ChannelId, from WCMChnlDoc rows whose RecId is in the list
		// and loads them as Channels. The ids pass through makeSafeIds before they are put into
		// the SQL text.
		WCMFilter oFilter = new WCMFilter("WCMChnlDoc", new StringBuffer("RecId in(").append(makeSafeIds(_sChnlDocIds)).append(")").toString(),"",
				"ChnlId As ChannelId");
		return Channels.openWCMObjs(_loginUser, oFilter);
	}

	/**
	 * 验证用户是否对指定的文档具有相应的权限
	 * @param _loginUser User 当前登录用户
	 * @param _sChnlDocIds String 待验证的文档对应的栏目文档ID,多个ID以逗号分隔
	 * @param _nRightIndex int 权限类型
	 * @param _sOperDesc String 操作描述
	 * @throws WCMException 存在异常
	 */
	private void validateRight(User _loginUser, String _sChnlDocIds, int _nRightIndex, String _sOperDesc)
	throws WCMException {
		// Two modes, chosen by a static flag on ViewDocuments: per document through each
		// ViewDocument's own right, or per owning channel through AuthServer.
		if(ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT){
			ViewDocuments oViewDocuments = WCMDocumentHelper.findViewDocumentsByIds(_loginUser, _sChnlDocIds);
			ViewDocument oViewDocument = null;
			for(int i = 0,nSize = oViewDocuments.size(); i<nSize;i++){
				oViewDocument = (ViewDocument) oViewDocuments.getAt(i);
				// Entries that did not load are skipped. The first document lacking the right
				// throws, naming the user, the DocId and the operation, and nothing after it is
				// checked.
				if(oViewDocument != null && !oViewDocument.hasRight(_loginUser, _nRightIndex)){
					throw new WCMException(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label20",
						"您[{0}]对文档[DocId={1}]没有权限进行[{2}]"), new String[]{_loginUser.getName(), 
							String.valueOf(oViewDocument.getDocId()), _sOperDesc}));
				}
			}
			return;
		}
		
		/**
		 * 超级管理员可以操作任何文档
		 */
		if(_loginUser.isAdministrator()){
			// The administrator shortcut applies only in channel mode; in document mode
			// administrators go through hasRight like everyone else.
			return;
		}
		Channels oChannels = findChannelsByChnlDocIds(_loginUser, _sChnlDocIds);
		Channel oChannel = null;
		for(int i = 0,nSize = oChannels.size(); i<nSize;i++){
			oChannel = (Channel) oChannels.getAt(i);
			if(oChannel != null){
				// Each channel owning one of the records must hold the right; the first one that
				// does not throws.
				this.validateRight(_loginUser, oChannel, _nRightIndex, _sOperDesc);
			}
		}
	}
	
	/**
	 * 验证用户是否对栏目或者站点具有指定的权限
	 * @param _loginUser User
	 * @param _oSiteOrChannel BaseChannel 栏目或者站点，不能为null
	 * @param _nRightIndex int 权限
	 * @param _sOperDesc String 操作描述
	 * @throws WCMException
	 */
	private void validateRight(User _loginUser, BaseChannel _oSiteOrChannel, int _nRightIndex, String _sOperDesc) 
		throws WCMException{
		// Throws rather than returning false, so callers simply call it before acting. The message
		// uses the target's name and the operation text.
		if(!AuthServer.hasRight(_loginUser, _oSiteOrChannel,_nRightIndex)) {
			throw new WCMException(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label23",
				"对不起，您[{0}]没有权限在[{1}]上执行[{2}]操作！"),new String[]{_loginUser.getName(), _oSiteOrChannel.getName(), _sOperDesc}));
		}
	}
	
	/**
	 * 获取当前登录用户信息
	 * @return {@link User} 用户对象
	 */
	private User getLoginUser(){
		// Every public method starts from this user; nothing is cached on the provider.
		return ContextHelper.getLoginUser();
	}
	
	/**
	 * 递归查询栏目当前用户具有某项权限的所有下级栏目
	 * @param _loginUser User 当前登录用户
	 * @param _nRightIndex int 权限索引
	 * @param _oRecordChannels Channels 存放所有下级栏目的集合
	 * @param _parent Channel 父栏目
	 * @throws WCMException 存在异常
	 */
	private void makeChildren(User _loginUser, int _nRightIndex, 
			Channels _oRecordChannels, Channel _parent) throws WCMException {
		// Recurses through the whole subtree below _parent, appending to _oRecordChannels in
		// depth-first order.
		List oChildChannels = _parent.getChildren(null);
		if (oChildChannels == null || oChildChannels.isEmpty())
			return;

		RightValue oRightValue = null;
		Channel oChild = null;
		// Read once, since it does not change during the walk.
		boolean bAdministrator = _loginUser.isAdministrator();
		for (int i = 0,nSize = oChildChannels.size(); i < nSize; i++) {
			oChild = (Channel) oChildChannels.get(i);
			if (oChild == null) {
				continue;
			}

			/**
			 * 如果是管理员或者是栏目的创建者则加入该栏目并继续查找其子栏目
			 */
			if ((bAdministrator) || (_loginUser.getName().equalsIgnoreCase(oChild.getCrUserName()))) {
				// For administrators and the child's creator, the child is added and its whole
				// subtree is walked without any right check.
				_oRecordChannels.addElement(oChild);
				/*
				 * 递归查找子栏目的子栏目
				 */
				makeChildren(_loginUser, _nRightIndex, _oRecordChannels,
						oChild);
				continue;
			}
			
			// For everyone else, the child is added only with right _nRightIndex. Its subtree is
			// still walked when any right bit is set, so a child with some other right but not
			// this one is left out while its permitted descendants are added.
			oRightValue = AuthServer.getRightValue(oChild, _loginUser);
			if (oRightValue.isHasRight(_nRightIndex)) {
				_oRecordChannels.addElement(oChild);
			}
			
			// A child with no right bits at all stops the descent on that branch, whatever deeper
			// channels would grant.
			if (oRightValue.getValue() > 0) {
				makeChildren(_loginUser, _nRightIndex, _oRecordChannels,
						oChild);
			}
		}
	}

	/**
	 * 按照时间过滤
	 * 
	 * @param _nFilterType
	 *            int
	 * @param _sTimeField
	 *            time字段
	 * @return WCMFilter
	 * @throws WCMException
	 */
	private WCMFilter makeTimeFilterByType(int _nFilterType, String _sTimeField)
			throws WCMException {
		// Builds the where clause "<field>>=?" with a single parameter: the current time shifted
		// back by a per-code amount. For example, code 5 on WCMChnlDoc.CrTime gives CrTime>=?
		// bound to now.dateAdd(3, -3).
		WCMFilter oFilter = new WCMFilter("",new StringBuffer(String.valueOf(_sTimeField)).append(">=?").toString(), "");
		try {
			switch (_nFilterType) {
				case 5:
					oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
					break;
				case 6:
					oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
					break;
				case 7:
					oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
					break;
				default:
					// Any code other than 5, 6 or 7, including the default 0, means no time
					// restriction and yields null rather than an empty filter.
					return null;
			}
		} catch (Exception e) {
			// Failures while computing the date are rethrown as WCMException with the cause
			// attached.
			throw new WCMException(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label27",
								"构造时间过滤器失败!"), e);
		}
		return oFilter;
	}
	
	/**
	 * 根据视图类型过滤出相应的文档
	 * 
	 * @param _oLoginUser User
	 * @param _oSitesOrChannels BaseObjs
	 * @param _nFilterType int
	 * @return WCMFilter
	 * @throws Exception
	 */
	private WCMFilter makeFilterByType(User _oLoginUser, BaseObjs _oSitesOrChannels,
			int _nFilterType) throws Exception {
		// Code 0 means no view filter and returns null. Any other unknown code falls to default
		// and returns a filter whose where clause is null.
		if (_nFilterType == 0)
			return null;

		WCMFilter oFilter = new WCMFilter();
		String sWhere = null;
		switch (_nFilterType) {
			case 1:
				// Each case sets a where clause and binds its parameters by position, starting at
				// 0.
				sWhere = "WCMChnlDoc.DocStatus=?";
				oFilter.addSearchValues(0, 1);
				break;
			case 2:
				// With more than one site or channel, a fixed status list is used. With exactly
				// one, the allowed statuses come from the publish-status cache for that object's
				// site.
				if (_oSitesOrChannels.size() > 1) {
					sWhere = "WCMChnlDoc.DocStatus in(1,2,16,18)";
				} else {
					// Works for a site or a channel because getSite is called on BaseChannel; the
					// first entry is used.
					WebSite oSite = ((BaseChannel) _oSitesOrChannels.getAt(0)).getSite();
					IFolderPubStatusCacheMgr oCacheMgr = (IFolderPubStatusCacheMgr) DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
					int[] pStatus = oCacheMgr.findStatusesCanDoIncreasePub(oSite.getWCMType(), oSite.getId());
					// A null answer becomes {-1}, so the clause still gets exactly one
					// placeholder.
					if (pStatus == null) {
						pStatus = new int[] { -1 };
					}
					// Builds one placeholder per status: for statuses {1, 2, 16} the clause
					// becomes "WCMChnlDoc.DocStatus in(?,?,?)" with parameters 1, 2 and 16 at
					// positions 0, 1 and 2.
					for (int i = 0; i < pStatus.length; i++) {
						if (sWhere == null) {
							sWhere = "WCMChnlDoc.DocStatus in(?";
						} else {
							sWhere = new StringBuffer(sWhere).append(",?").toString();
						}
						oFilter.addSearchValues(i, pStatus[i]);
					}
					if (sWhere != null)
						sWhere = new StringBuffer(sWhere).append(")").toString();
				}
				break;
			case 3:
				sWhere = "WCMChnlDoc.DocStatus=?";
				oFilter.addSearchValues(0, 10);
				break;
			case 4:
				// Restricts to records created under the login user's name.
				sWhere = "WCMChnlDoc.CrUser=?";
				oFilter.addSearchValues(0, _oLoginUser.getName());
				break;
			case 5:
				// Codes 5 to 7 repeat the creation-time windows of makeTimeFilterByType, so the
				// view type alone can restrict CrTime.
				sWhere = "WCMChnlDoc.CrTime>=?";
				oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(3, -3));
				break;
			case 6:
				sWhere = "WCMChnlDoc.CrTime>=?";
				oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(12, -1));
				break;
			case 7:
				sWhere = "WCMChnlDoc.CrTime>=?";
				oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(2, -1));
				break;
			case 8:
				sWhere = "WCMChnlDoc.DocStatus=?";
				oFilter.addSearchValues(0, 15);
				break;
			default:
		}
		// Applied after the switch, so every case, the default included, sets the clause the same
		// way.
		oFilter.setWhere(sWhere);
		return oFilter;
	}

	

	/**
	 * Loads one VideoDoc by ObjectId in the scope from SiteID or ChannelId, limited to the
	 * requested ChnlDoc and Document select fields. A missing record returns null instead of
	 * throwing.
	 */
	public Object findById(MethodContext _methodContext) throws Throwable {
		User oLoginUser = this.getLoginUser();
		BaseChannel oChannelOrSite = this.makeCurrChannelOrSite(_methodContext);
		VideoDoc oDoc = VideoDoc.findVideoDocById(oChannelOrSite, _methodContext.getObjectId(),
				_methodContext.getValue("SelectFieldsOfChnlDoc"), _methodContext
						.getValue("SelectFieldsOfDocument"));
		if (oDoc == null)
			return null;
		// A positive FlowDocId together with a positive ObjectId switches the check to the
		// workflow right on the underlying Document. Otherwise right index 34 on the VideoDoc is
		// required.
		int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
		if ((nFlowDocId > 0) && (_methodContext.getObjectId() > 0)) {
			Document oFlowDocument = Document.findById(oDoc.getDocId());
			WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oFlowDocument, 
					nFlowDocId, -1, I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label28","查看"));
		} else {
			// The right is checked on the loaded record, after it has been read.
			if (!oDoc.hasRight(oLoginUser, 34)) {
				throw new WCMException(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label23",
					"对不起，您[{0}]没有权限在([{1}])上执行[浏览文档]操作！[RecId={2}]"),new String[]{
								oLoginUser.getName(), oChannelOrSite.getName(), String.valueOf(oDoc.getId())}));
			}
		}

		return oDoc;
	}
	
	/**
	 * With RestoreAll, everything deleted under the SiteID or ChannelId scope is restored after a
	 * scope check on right 33. Otherwise the ChnlDoc records in ObjectIds are checked with
	 * validateRight and restored one by one.
	 */
	public void restore(MethodContext _methodContext) throws Throwable {
		User oLoginUser = this.getLoginUser();
		ChnlDocs oNeedRestoreChnlDocs = null;
		BaseChannel oSiteOrChannel = null;
		String sChnlDocIds = null;
		boolean bRestoreAll = _methodContext.getValue("RestoreAll", false);
		BaseChannel oChannel = null;
		// 获取用户选择要恢复的文档
		if(bRestoreAll){
			// Both variables hold the same scope; validateRight throws before anything is
			// restored.
			oChannel = oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
			this.validateRight(oLoginUser, oChannel, 33,
					I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label30",
							"恢复回收站的文档"));
		} else {
			sChnlDocIds = _methodContext.getObjectIds();
			// The right is validated before the records are loaded, so a refused request restores
			// nothing.
			this.validateRight(oLoginUser, sChnlDocIds, 33,
					I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label30",
							"恢复回收站的文档"));
			oNeedRestoreChnlDocs = ChnlDocs.findByIds(oLoginUser, sChnlDocIds);
		}
		if (!bRestoreAll) {
			ChnlDoc oChnlDoc = null;
			for(int i = 0,nSize = oNeedRestoreChnlDocs.size();i<nSize;i++){
				oChnlDoc = (ChnlDoc) oNeedRestoreChnlDocs.getAt(i);
				// Records that did not load or are not marked deleted are skipped without any
				// report.
				if(oChnlDoc != null && oChnlDoc.isDeleted()){
					m_oDocumentMgr.restore(oChnlDoc);
				}
			}

		} else {
			// The whole scope is handed to the DocumentMgr in one call, for the login user.
			m_oDocumentMgr.restoreAll(oLoginUser, oSiteOrChannel);
		}

	}

	/**
	 * 获取上下文参数指定的栏目或者站点
	 * @param _methodContext {@link MethodContext} 上下文参数
	 * @return {@link BaseChannel} 栏目或者站点
	 * @throws WCMException
	 */
	private BaseChannel makeCurrChannelOrSite(MethodContext _methodContext)
	throws WCMException {
		// Reads SiteID and ChannelId. If neither is positive it returns null; if both are positive
		// it throws; otherwise the one given is loaded, e.g. SiteID=3 with ChannelId=0 yields site
		// 3.
		int nSiteId = _methodContext.getValue("SiteID", 0);
		int nChannelId = _methodContext.getValue("ChannelId", 0);
		if (nSiteId <= 0 && nChannelId <= 0) {
			return null;
		}
		if (nSiteId > 0 && nChannelId > 0) {
			throw new WCMException(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label31",
						"指定的参数有误！同时指定了站点ID[{0}]和栏目ID[{1}]!"), new int[]{nSiteId, nChannelId}));
		}
		BaseChannel oChannelOrSite = null;
		if (nSiteId > 0) {
			oChannelOrSite = (BaseChannel) WebSite.findById(nSiteId);
		}
		if (nChannelId > 0) {
			oChannelOrSite = (BaseChannel) Channel.findById(nChannelId);
			// The looked-up channel is also stored in the context cache under CurrChannel, before
			// the null check below.
			_methodContext.putContextCacheData("CurrChannel", oChannelOrSite);
		}
		// An id that matches nothing throws, naming both ids.
		if (oChannelOrSite == null) {
			throw new WCMException(CMyString.format(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label33",
							"指定的参数有误！没有找到指定的站点[ID={0}]或栏目[ID={1}]"),new String[]{
							String.valueOf(nSiteId), String.valueOf(nChannelId) }));
		}
		return oChannelOrSite;
	}

	/**
	 * Creates or updates a video document, then starts it in the workflow, then contacts the video
	 * server and, for new documents, inserts the video row. Returns the document id on success and
	 * -1 when a video-server request reports failure; by then the document is already saved.
	 */
	public int save(MethodContext _methodContext) throws Throwable {
		// Both timers always exist, but they are only started, stopped and logged when debug
		// logging is on.
		DebugTimer oDebugTimer = new DebugTimer();
		DebugTimer oTmpDebugTimer = new DebugTimer();
		if (logger.isDebugEnabled()) {
			oDebugTimer.start();
			oTmpDebugTimer.start();
			logger.info("Document.save...");
		}
		User oLoginUser = this.getLoginUser();
		BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
		Document oDoc = null;
		int nObjectId = _methodContext.getObjectId();
		// ObjectId 0 means a new document; any other id must already exist.
		if (nObjectId == 0) {
			oDoc = new Document();
		} else {
			oDoc = Document.findById(nObjectId);
			if (oDoc == null) {
				throw new WCMException(new StringBuffer(String.valueOf(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label35",
									"指定的视频文档不存在![ObjectId=")))
							.append(_methodContext.getObjectId())
							.append("]")
							.toString());
			}
		}
		// Right index 80 is checked against the scope and the document, for new documents too.
		int nRightIndex = 80;
		if (!this.hasRight(oLoginUser, oSiteOrChannel, oDoc, nRightIndex)) {
			throw new WCMException(new StringBuffer(String.valueOf(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label36",
									"您没有权限保存文档![ObjectId=")))
							.append(_methodContext.getObjectId())
							.append("]")
							.toString());
		}
		// These names are passed as logic fields to the property helper. The video properties
		// among them are read again from the context by addXvideo and by the server requests
		// below.
		String[] pLogicFields = new String[] { "ChannelId", "SiteId","ObjectId","SRCFILENAME", "FILENAME", "THUMB","DURATION","WIDTH","HEIGHT","FPS","BITRATE","CREATETYPE","CUT" };
		oDoc = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(
				oLoginUser, _methodContext, oDoc, pLogicFields);
		// The channel comes directly from the ChannelId parameter, defaulting to 0.
		oDoc.setChannel(_methodContext.getValue("ChannelId", 0));

		if (logger.isDebugEnabled()) {
			oTmpDebugTimer.stop();
			logger.info("init[" + oDoc + "] use [" + oTmpDebugTimer.getTime()
					+ "]ms!");
		}
		oTmpDebugTimer = new DebugTimer();
		if (logger.isDebugEnabled()) {
			oTmpDebugTimer.start();
			logger.info("DocumentMgr.save...");
		}
		// Documents already marked as segments keep that mark when saved; every other saved
		// document becomes a parent video.
		if(!oDoc.getAttribute().equals("segmentvideo")){//是由片断直接转为主素材的不改变该属性
			oDoc.setAttribute("parentvideo");
		}
		// Saved before the workflow and video steps, so the id they use exists.
		m_oDocumentMgr.save(oDoc);
		if (logger.isDebugEnabled()) {
			oTmpDebugTimer.stop();
			logger.info("DocumentMgr.save[" + oDoc + "] use ["
					+ oTmpDebugTimer.getTime() + "]ms!");
		}
		if (logger.isDebugEnabled()) {
			oDebugTimer.stop();
			logger.info("save[" + oDoc + "] use [" + oDebugTimer.getTime()
					+ "]ms!");
		}
		// A failure here leaves the document saved. It is rethrown as ServiceInvocationException
		// with error code 17080 and a message carrying the title and id.
		try {
			WCMProcessServiceHelper.startDocumentInFlow(oLoginUser,oDoc,_methodContext);
		} catch (Throwable e) {
			StringBuffer sbMsg = new StringBuffer(String.valueOf(
					I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label37",
							"虽然已成功新增文档["))).append(oDoc.getTitle())
					.append("-").append(oDoc.getId());
			ServiceInvocationException ex = new ServiceInvocationException(sbMsg
					.append(I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label38",
							"]，但将其投入流转失败！")).toString(), e);
			ex.setErrorCode("17080");
			throw ex;
		}
		// Only new documents trigger conversion or cutting. A -1 return from this branch skips
		// addXvideo, so the saved document then gets no video row from this call.
		if (nObjectId == 0){//新建的素材才请求视频服务器处理
			// CUT selects the cut request instead of a plain conversion.
			boolean needCut = _methodContext.getValue("CUT", false);
			if (!needCut) {
				// The configured upload application URL decides the request form. A URL ending in
				// "fma" sends the create type, the source file name and an integer sampleId. Any
				// other URL also sends the title and the configured app key, with sampleId as
				// text.
				if(VSConfig.getUploadJavaAppUrl().endsWith("fma")){
					logger.info(new StringBuffer("请求TRSVIDEO处理录制或上传的视频，token=[").append(_methodContext.getValue("SRCFILENAME")).append("]").toString());
					if(!xvideoMgr.sendConvertRequest(_methodContext.getValue("CREATETYPE", 10),_methodContext.getValue("SRCFILENAME"),_methodContext.getValue("sampleId", 0))){
						return -1;
					}
				}else{
					logger.info(new StringBuffer("请求MAS处理录制或上传的视频，token=[").append(_methodContext.getValue("SRCFILENAME")).append("],appKey=").append(VSConfig.getAppKey()).toString());
					if(!xvideoMgr.sendConvertRequest(_methodContext.getValue("CREATETYPE", 10), _methodContext.getValue("SRCFILENAME"), oDoc.getTitle(), VSConfig.getAppKey(), _methodContext.getValue("sampleId"))){
						return -1;
					}
				}
			}else{
				//需要切割
				logger.info(new StringBuffer("请求视频服务器处理视频，需切割.token=[").append(_methodContext.getValue("SRCFILENAME")).append("]").toString());
				// The cut request sends only the source file name.
				if(!xvideoMgr.sendConvertCutRequest(_methodContext.getValue("SRCFILENAME"))){
					return -1;
				}
			}
		}else{//更新时只发请求给视频服务器更新名称
			// On update, only the first video row of the document gets a rename request with the
			// new title; the row itself is not changed here.
			List _xvideos = xvideoMgr.findXVideos(oDoc);
		    XVideo xvideo = (XVideo) _xvideos.get(0);
			xvideoMgr.sendUpdateRequest(xvideo.getSrcFileName(), oDoc.getTitle());
		}
		// Runs only after the server request succeeded, so the new row exists only when the
		// request was accepted.
		if(nObjectId == 0){//新建主视频时才添加记录
			addXvideo(_methodContext,oDoc.getId());
		}
		// The newly assigned id for a new document, or the same id for an update.
		return oDoc.getId();
	}
	/**
	 * 往Xvideo中添加记录
	 */
	private void addXvideo(MethodContext _methodContext,int _docId) throws Throwable {
		// Builds the parent video row from the request. Numeric values default to 0 when absent,
		// and quality is fixed at 0; the row is tied to the document only through _docId.
		XVideo xvideo = new XVideo();
		xvideo.setDocId(_docId);
		xvideo.setSrcFileName(_methodContext.getValue("SRCFILENAME"));
		xvideo.setThumb(_methodContext.getValue("THUMB"));
		xvideo.setDuration(_methodContext.getValue("DURATION", 0));
		xvideo.setWidth(_methodContext.getValue("WIDTH", 0));
		xvideo.setHeight(_methodContext.getValue("HEIGHT", 0));
		xvideo.setFPS(_methodContext.getValue("FPS", 0));
		xvideo.setBitrate(_methodContext.getValue("BITRATE", 0));
		xvideo.setCreateType(_methodContext.getValue("CREATETYPE", 0));
		xvideo.setConvertStatus(_methodContext.getValue("CONVERT_STATUS", 0));
		xvideo.setQuality(0);
		xvideo.setFileName(_methodContext.getValue("FILENAME"));
		xvideoMgr.insert(xvideo);
	}
	
    /**
     * 按指定片断切割视频，并为每个片断生成文档和视频记录
     */
    public int clipSegments(MethodContext methodContext) throws Throwable {
    	// Cuts the document's video files into segments and creates one document, plus one video
    	// row per source file, for each new segment. Segments holds entries separated by ";", each
    	// "title,start,end": "Intro,0,12.4;Outro,50.6,60" gives segments 0 to 12 and 51 to 60
    	// after rounding. Returns 0 when done and -1 on the first failed precondition or cut
    	// request.
    	int docId = methodContext.getValue("ObjectId", -1);
    	String segments = methodContext.getValue("Segments");
		if (segments == null) {
			return -1;
		}
    	//查文档
    	Document parentDoc = Document.findById(docId);
    	if (parentDoc == null) {
    		logger.error("document not found");
    		return -1;
    	}
    	// Right index 80 on the parent document in the SiteID or ChannelId scope. A refusal is
    	// logged and returns -1 instead of throwing.
    	if (!this.hasRight(this.getLoginUser(), this.makeCurrChannelOrSite(methodContext), parentDoc, 80)) {
    		logger.error("no right to clip document");
    		return -1;
    	}
    	List parentXVideos = XVideo.findXVideosByDocId(docId);
    	if (parentXVideos == null) {
    		logger.error("XVideo not found");
    		return -1;
    	}
    	//请求视频服务器切割视频
    	for (int i = 0; i < parentXVideos.size(); i++) {
    		XVideo parentXVideo = (XVideo)parentXVideos.get(i);
    		
    		String postData = new StringBuffer().append("fileName=").append(parentXVideo.getFileName()).append("&segments=").append(segments).toString();
    		String result = HttpUtil.getResponseTextWithPost(new StringBuffer().append(VSConfig.getUploadJavaAppIntranetUrl()).append("/service/cutVideo").toString(), postData);
    		if (!"successed".equals(result)) {
    			logger.error("apply TRSVIDEO cutVideo failed");
    			return -1;
    		}
    	}
    	//片断入库
    	String[] segmentArray = segments.split(";");
    	for (int i = 0; i < segmentArray.length; i++) {
    		String[] pairs = segmentArray[i].split(",");
    		// Entries without exactly three comma parts are skipped silently.
    		if (pairs.length != 3 || pairs[0] == null) {
    			continue;
    		}
    		int startPos, endPos;
    		try {
				// Bounds are parsed as decimals and rounded to whole numbers: 12.4 becomes 12 and
				// 50.6 becomes 51. Unparsable bounds skip the entry.
				startPos = (int)Math.round(Double.valueOf(pairs[1]).doubleValue());
	    		endPos = (int)Math.round(Double.valueOf(pairs[2]).doubleValue());
			} catch (Exception e) {
				continue;
			}
    		
    		// A negative start or a non-positive end skips the entry.
    		if (startPos < 0 || endPos <= 0) {
    			continue;
    		}
    		// The first video row's file name gives the duplicate key: "abc.mp4" with bounds 0 and
    		// 12 becomes "abc_0_12.mp4". If a row with that name exists, the whole segment is
    		// skipped, document included.
    		XVideo parentXVideo = (XVideo)parentXVideos.get(0);
    		String fileName = parentXVideo.getFileName();
    		String fileNameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
    		String segNameNoExt = new StringBuffer(fileNameNoExt).append("_").append(startPos).append("_").append(endPos).toString();
    		String segName = new StringBuffer(segNameNoExt).append(fileName.substring(fileName.lastIndexOf('.'))).toString();
    		//在xvideo表中已存在,则不修改document表
    		if(XVideo.findByFileName(segName) != null){
    			continue;
    		}
    		//document表
    		Document segDoc = (Document)parentDoc.cloneToNewObj();
    		segDoc.setId(0);//重新设置为0,使之保存时是insert语句.
    		// The segment document is a clone of the parent, with its title taken from the entry
    		// and the segmentvideo mark, which save later preserves.
    		segDoc.setTitle(pairs[0]);
    		segDoc.setAttribute("segmentvideo");
    		
    		// Saved before the video rows, so segDoc has its id for setDocId.
    		m_oDocumentMgr.save(segDoc);

    		// Every parent row gets its own segment row. Its file and source names are built like
    		// the duplicate key, the thumbnail is "<name>_<start>_<end>.jpg", the duration is end
    		// minus start (12 for 0 to 12), the parent id points at the source row, and the
    		// convert status is reset to 0.
    		for (int j = 0; j < parentXVideos.size(); j++) {
    			parentXVideo = (XVideo)parentXVideos.get(j);
        		// xvideo表
        		fileName = parentXVideo.getFileName();
        		fileNameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
        		segNameNoExt = new StringBuffer(fileNameNoExt).append("_").append(startPos).append("_").append(endPos).toString();
        		segName = new StringBuffer(segNameNoExt).append(fileName.substring(fileName.lastIndexOf('.'))).toString();
        		XVideo segXVideo = (XVideo)parentXVideo.cloneToNewObj();
        		segXVideo.setDuration(endPos - startPos);
        		segXVideo.setFileName(segName);
        		segXVideo.setSrcFileName(segName);
        		segXVideo.setThumb(new StringBuffer(segNameNoExt).append(".jpg").toString());
        		segXVideo.setDocId(segDoc.getDocId());
        		segXVideo.setParentId(parentXVideo.getId());
        		segXVideo.setConvertStatus(0);
        		//xvideo使用insert方法添加
        		xvideoMgr.insert(segXVideo);
    		}
    	}
    	// Also returned when every entry was skipped.
    	return 0;
    }

	/**
	 * 导出视频记录
	 * 
	 * @param _methodContext
	 *            MethodContext
	 * @return String 导出的文件
	 * @throws Throwable
	 */
	public String export1(MethodContext _methodContext) throws Throwable {
		// Exports through the DocumentExporter, either all documents of the scope or the ChnlDoc
		// records in ObjectIds, and returns the exporter's file name string.
		User oLoginUser = this.getLoginUser();
		
		String sExportFields = _methodContext.getValue("ExportFields");
		boolean bExportExtFields = _methodContext.getValue("ExportExtFields",
				false);
		boolean bExportAppendix = _methodContext.getValue("ExportAppendix",
				false);
		boolean bExportAll = _methodContext.getValue("ExportAll", false);

		// 扩展字段
		if (bExportExtFields) {
			ExtendedFields oExtendedFields = new ExtendedFields(oLoginUser);
			// Loads the custom fields of WCMDOCUMENT, ordered by EXTFIELDID.
			WCMFilter oFilter = new WCMFilter("", "TableName=?", "EXTFIELDID asc", "EXTFIELDID,FIELDNAME");
			/**
			 * 获取所有文档的自定扩展字段
			 */
			oFilter.addSearchValues(0, "WCMDOCUMENT");
			oExtendedFields.open(oFilter);
			StringBuffer buff = new StringBuffer(256);
			// Builds a comma list: the requested fields first, then each custom field name, each
			// followed by a comma that is cut off at the end. ExportFields "DocTitle" with custom
			// fields A and B gives "DocTitle,A,B".
			if (!CMyString.isEmpty(sExportFields)) {
				buff.append(sExportFields).append(",");
			}
			ExtendedField oField = null;
			for (int i = 0, p = oExtendedFields.size(); i < p; i++) {
				oField = (ExtendedField) oExtendedFields.getAt(i);
				if (oField != null) {
					buff.append(oField.getName());
					buff.append(",");
				}
			}
			sExportFields = buff.substring(0, buff.length() - 1);
		}
		Documents oDocuments = null;
		// The select-field filter carries only the field list, with no where clause or order.
		WCMFilter oSelectFieldsFilter = new WCMFilter("", "", "",sExportFields);
		int nRightIndex = 34;
		// Export-all checks right 34 on the scope, loads all its documents, then filters those
		// that have their own document rights.
		if (bExportAll) {
			BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
			this.validateRight(oLoginUser, oSiteOrChannel, nRightIndex,
					I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label39","导出文档"));
			/**
			 * 根据指定栏目获取所有的文档
			 */
			oDocuments = m_oDocumentMgr.getDocuments(oSiteOrChannel,
					oSelectFieldsFilter);

			DBManager db = DBManager.getDBManager();
			int[] nParams = new int[1];
			int nDocId = 0;
			String sCrUser = null;
			String sLoginUserName = oLoginUser.getName();
			RightValue oRightVal = new RightValue();
			// Runs backwards because removeAt shifts later entries. Only documents with rights
			// defined on themselves are examined; all others stay in the list.
			for(int i = oDocuments.size() - 1 ;i >= 0;i--){
				nDocId = oDocuments.getIdAt(i);
				/**
				 * 验证文档是否拥有独立权限
				 */
				if(!DocumentAuthServer.isDefineRightOnDocument(nDocId)){
					continue;
				}
				/**
				 * 加载当前用户对该文档的权限
				 */
				oRightVal.load(oLoginUser, Document.OBJ_TYPE,
						nDocId, true);
				// Without right 34 on the document, it is kept only when the login name equals the
				// creator stored in WCMDocument. This comparison is case-sensitive, unlike the
				// ignore-case creator checks elsewhere in this class.
				if (!oRightVal.isHasRight(nRightIndex)) {
					nParams[0] = nDocId;
					// nParams is reused across iterations, with its single slot overwritten for
					// each document.
					sCrUser = db.sqlExecuteStringQuery(GET_CRUSER_SQL, nParams);
					/**
					 * 对文档没有浏览权限时，只有文档的创建者才能导出该文档
					 */
					if(!sLoginUserName.equals(sCrUser)){
						oDocuments.removeAt(i, false); //文档需要过滤掉
					}
				} 
			}
		} else {
			String sObjIds = _methodContext.getObjectIds();

			// An empty selection throws WCMException with code 10.
			if (CMyString.isEmpty(sObjIds)) {
				throw new WCMException(10, I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label40",
						"没有选择要导出的文档"));
			}
			this.validateRight(oLoginUser, sObjIds, nRightIndex,
					I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label39","导出文档"));
			
			// Maps the ChnlDoc record ids to their documents; the select-field filter is applied
			// afterwards.
			oDocuments = this.findDocumentsByChnlDocIds(oLoginUser, sObjIds);
            oDocuments.setFilter(oSelectFieldsFilter);
		}

		DocumentExporter oExporter = (DocumentExporter) DreamFactory
				.createObjectById("DocumentExporter");
		String sExportFile = oExporter.export(oDocuments, sExportFields,
				bExportAppendix);
		// The response is marked as HTML before the file name is returned.
		_methodContext.setContentTypeIsHTML();
		return sExportFile;
	}
	
	/**
	 * 通过栏目文档对应记录ID获取对应的文档的集合
	 * @param _loginUser {@link User} 当前登录用户
	 * @param _sChnlDocIds String 栏目文档ID,多个ID以逗号分隔
	 * @return {@link Documents} 文档集合
	 * @throws WCMException 存在异常
	 */
	private Documents findDocumentsByChnlDocIds(User _loginUser, String _sChnlDocIds) throws WCMException{
		// Selects DocId from WCMChnlDoc rows whose RecId is in the sanitized id list and loads
		// them as Documents.
		WCMFilter oFilter = new WCMFilter("WCMChnlDoc", new StringBuffer("RecId in(").append(makeSafeIds(_sChnlDocIds)).append(")").toString(),"",
				"DocId");
		return Documents.openWCMObjs(_loginUser, oFilter);
	}
	
	
    /**
	 * 导入文档
	 * 
	 * @param _methodContext
	 *            MethodContext
	 * @return String 导入结果
	 * @throws Throwable
	 */
	public String importVideos1(MethodContext _methodContext) throws Throwable {
		// Imports from ImportFile, optionally through ImportXSLFile, into the scope after checking
		// right index 31 on it. A site scope is passed to the importer as a null channel. Ignoring
		// title similarity and importing into the current channel both default to true.
		User oLoginUser = this.getLoginUser();

		BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);

		String sImportXMLFile = _methodContext.getValue("ImportFile");
		String sImportXSLFile = _methodContext.getValue("ImportXSLFile");
		boolean bImportToCurrChannel = _methodContext.getValue("ImportToCurrChannel", true);

		boolean bIgnoreTitleSim = _methodContext.getValue("IgnoreTitleSim", true);
		
		boolean zTrsFile = _methodContext.getValue("IsTrsServerFile", false);
		this.validateRight(oLoginUser, oSiteOrChannel,
				31, I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label41","导入文档"));

		DocumentImporter oImporter = (DocumentImporter) DreamFactory
				.createObjectById("DocumentImporter");
		// The server-file flag picks the importer's server-file path. Both paths return the
		// Reports as JSON-XML text.
		if (zTrsFile) {
			return oImporter.importFromTRSFile(sImportXMLFile, oSiteOrChannel.isSite() ? null : (Channel) oSiteOrChannel, sImportXSLFile , bIgnoreTitleSim, bImportToCurrChannel).toJSONXML();
		}
		Reports rpt =  oImporter.importFromFile(sImportXMLFile, oSiteOrChannel.isSite() ? null : (Channel) oSiteOrChannel, sImportXSLFile , bIgnoreTitleSim, bImportToCurrChannel);
		return rpt.toJSONXML();
	}
	
	/**
	 * Exports every document of the ChannelId channel through the video exporter, after checking
	 * right 34 on it, using the field list in ExportFields.
	 */
	public String export(MethodContext methodContext) throws Throwable {
		User oLoginUser = this.getLoginUser();
		int channelId = methodContext.getValue("ChannelId", 0);
		Channel channel = Channel.findById(channelId);
		this.validateRight(oLoginUser, channel, 34,
				I18NMessage.get(VideoDocumentServiceProvider.class,"VideoDocumentServiceProvider.label39","导出文档"));
		
		// No filter is passed here, unlike export1.
		Documents docs = m_oDocumentMgr.getDocuments(channel,null);
		methodContext.setContentTypeIsHTML();
		XVideoExporter exporter = WCMContextHelper.getXVideoExporter();
		return exporter.export(docs,methodContext.getValue("ExportFields"));
	}

	/**
	 * The importer receives the whole context and reads its own parameters; only its report,
	 * serialized as JSON-XML, is returned.
	 */
	public String importVideos(MethodContext methodContext) throws Throwable {
		XVideoImporter importer = WCMContextHelper.getXVideoImporter();
		Reports report = importer.importFromFile(methodContext);
		return report.toJSONXML();
	}
	
    
	/**
	 * 按视频表XWCMVIDEO_SP2构造带权限的文档过滤条件
	 * @param loginUser 当前登录用户
	 * @param selectedChannels 栏目或者站点集合
	 * @return WCMFilter 过滤条件
	 * @throws WCMException
	 */
	private WCMFilter makeFilterByOnlyOutline(User loginUser,CMSBaseObjs selectedChannels) throws WCMException{
		// Builds a rights-aware filter joining the video table XWCMVIDEO_SP2 on XVIDEOID. A
		// Channels scope uses makeChannelFilter; anything else is cast to WebSites.
		DatasWithChnlDocFilterHelper m_oDatasFilterHelper = new DatasWithChnlDocFilterHelper("XWCMVIDEO_SP2", "XVIDEOID");
		m_oDatasFilterHelper.setNeedWithAuthFilter(loginUser, true);
		if (selectedChannels instanceof Channels){
			return m_oDatasFilterHelper.makeChannelFilter((Channels)selectedChannels, null,false);
		}
		return m_oDatasFilterHelper.makeFilter((WebSites) selectedChannels, null, true,false);
	}

	/**
	 * Parses the HTML and, for every div marked __fckvideo="true" with a readable video id, sets
	 * width, height and the thumbnail URL and swaps its second script child for a freshly built
	 * embed script. A failure on one div is logged and the remaining divs are still processed.
	 */
	private static String extratAndReplaceFckVideo(String docHtml, String width, String height,String logo,String autoplay) throws CMyException {
		HtmlElement element = new HtmlElement();
		int videoDocId = 0;
		element.fromString(docHtml);
		List list = element.getElementsByName("div");
		XVideo xvideo = null;
		for(int i = 0;i<list.size();i++){
			HtmlElement ele = (HtmlElement)list.get(i);
			// The id is parsed twice: once to test it against -1 and once to keep it.
			if("true".equals(ele.getAttributeValue("__fckvideo"))&& -1!=parseXVideoIDFromFCKVideoDiv(ele)){
				videoDocId = parseXVideoIDFromFCKVideoDiv(ele);
				try{
					// Quality 0 selects the row whose thumbnail and play URL are used.
					xvideo = XVideo.findByDocIdAndQuality(videoDocId, 0);
					ele.setAttribute("width", width);
					ele.setAttribute("height", height);
					ele.setAttribute("imgurl",XVideoMgr.getThumbUrl(xvideo));
					List jsList = ele.getChildren("script");
					// The second script child is the one replaced, so the div must hold at least
					// two scripts. Otherwise the exception is logged after the size attributes
					// were already set.
					HtmlElement swfJS = (HtmlElement)jsList.get(1);
					ele.removeContent(swfJS);
					ele.addContent(generateTRSFLVPlayerScripts(xvideo, width, height,logo,autoplay));
				}catch (Exception e) {
					logger.error(new StringBuffer("extrat And Replace FckVideo fail,videoDocId[").append(videoDocId).append("],Xvideo[").append(xvideo).append("]").toString(),e);
				}
			}
			// videoDocId only ever holds 0 or a parsed id, so every div reaches
			// replaceFlashContent with the most recent video id, or with 0 before the first video
			// div.
			if(-1!=videoDocId){
				replaceFlashContent(ele,videoDocId);
			}
		}
		return element.toString();
	}
	
	
	/**
	 * Returns an inline script that calls swfobject.embedSWF with the play and thumbnail URLs, the
	 * autoplay and logo values, full screen and script access allowed, and the target element
	 * "flashcontent_<docId>". Width, height, logo and autoplay are written into the script as
	 * given.
	 */
	private static String generateTRSFLVPlayerScripts(XVideo xvideo,String width,String height,String logo,String autoplay){
		String flvPlayerBase = VSConfig.getFLVPlayerBase();
		StringBuffer sb = new StringBuffer(128);
		sb.append("<script type='text/javascript'>");
		sb.append("var flashvars = {videoSource:'").append(XVideoMgr.getPlayUrl(xvideo)).append("',");
		sb.append("videoImgUrl:'").append(XVideoMgr.getThumbUrl(xvideo)).append("',");
		sb.append("autoPlay:'").append(autoplay).append("',");
		sb.append("isAutoBandWidthDetection:'false',");
		sb.append("logoAlpha:'").append(logo).append("'};");
		sb.append("var params = {allowFullScreen:'true',");
		sb.append("quality:'high',");
		sb.append("allowScriptAccess:'always'};");
		// The target id here matches the id replaceFlashContent gives the placeholder, e.g.
		// flashcontent_42 for document 42.
		sb.append("swfobject.embedSWF('").append(flvPlayerBase).append("TRSVideoPlayer.swf").append("','"+"flashcontent_").append(xvideo.getDocId()).append("',").append(width).append(",").append(height).append(",'10.0.0',false,flashvars,params);");
		sb.append("</script>");
		return sb.toString();
	}
	
	/**
	 * A vid attribute wins and is parsed directly. Otherwise the title is split on commas, the
	 * first piece is split on colons, and the second colon piece is the id: "video:42,clip" gives
	 * 42. A title with one comma piece, or a first piece without a colon, logs and returns -1.
	 */
	static int parseXVideoIDFromFCKVideoDiv(HtmlElement htmlOfOutDiv) {
		String videoIdInTile = null;
		String videoId = null;
		if(htmlOfOutDiv.getAttribute("vid")!=null){
			// Unlike the title path, a non-numeric vid is not caught here.
			return Integer.parseInt(htmlOfOutDiv.getAttributeValue("vid"));
		}
		String title = htmlOfOutDiv.getAttributeValue("title");
		String[] titles = StringHelperInDev4CompJDK14.splitAndTrim(title, ",");
		if (titles.length == 1){
			logger.info(new StringBuffer("parse XVideoID From title fail,[").append(title).append("]").toString());
			return -1;
		}
		videoIdInTile = titles[0];
		String[] ids = StringHelperInDev4CompJDK14.splitAndTrim(videoIdInTile,":");
		if(ids.length == 1){
			logger.info(new StringBuffer("parse XVideoID From videoIdInTile fail,[").append(videoIdInTile).append("]").toString());
			return -1;
		}
		videoId = ids[1];
		try{
			// Parse errors are logged with the element and turned into -1.
			return Integer.parseInt(videoId);
		}catch (Exception e) {
			logger.error(new StringBuffer("parse XVideoID From FCKVideoDiv error,videoId :").append(videoId).append(";").append(htmlOfOutDiv).toString(), e);
		}
		return -1;
	}
	
	/**
	 * Only an element whose id is exactly "flashcontent" is renamed, to "flashcontent_" plus the
	 * document id, so the generated embed script finds it.
	 */
	static void replaceFlashContent(HtmlElement ele,int videoDocId){
		if("flashcontent".equals(ele.getAttributeValue("id"))){
			ele.setAttribute("id", new StringBuffer("flashcontent_").append(videoDocId).toString());
			logger.info(new StringBuffer("replace flashcontent success,").append(ele).toString());
		}
	}

	
}
