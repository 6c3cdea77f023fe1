/*
 * Serves document operations to an AJAX layer: status changes, copy, quote, mirror and move
 * between channels, delete, restore and recycle-bin clearing, export, publishing and preview,
 * searches, and reads of relations, appendixes and extended fields. Each public method takes a
 * MethodContext and reads its parameters by name. It then checks the login user's rights through
 * AuthServer, DocumentAuthServer or workflow checks, and hands the work to manager objects built
 * once in the constructor. Batch methods resolve ChnlDoc link records by id, skip links whose
 * channel or document is missing, and collect per-item outcomes in a Reports object instead of
 * stopping at the first failure. The search methods share helpers that turn channel or site ids
 * into the list of channels the user may read.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.Group;
import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.RightValue;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.cms.content.HTMLContent;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.ContentExtFieldMgr;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.SiteMemberMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitor;
import com.calbedor.components.wcm.content.domain.transmit.IDocumentTransmitorFactory;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.ContentExtField;
import com.calbedor.components.wcm.content.persistent.ContentExtFields;
import com.calbedor.components.wcm.content.persistent.ContentLink;
import com.calbedor.components.wcm.content.persistent.ContentLinks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.content.persistent.WebSites;
import com.calbedor.components.wcm.content.trsserver.DatasFromTRSServer;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.index.LuceneContext;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.config.ConfigConstants;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.ISearcherService;
import com.calbedor.service.impl.SearcherTool;
import com.calbedor.wcm.photo.IImageLibMgr;
import com.calbedor.wcm.publish.PreviewURLSign;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IDeleteServiceProvider;
import com.calbedor.webframework.provider.IFindByIdServiceProvider;
import com.calbedor.webframework.provider.IQueryServiceProvider;
import com.calbedor.webframework.provider.ISelfDefinedServiceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ViewDocumentServiceProvider implements ISelfDefinedServiceProvider, IDeleteServiceProvider, IQueryServiceProvider, IFindByIdServiceProvider {

	/**
	 * Class-wide log4j logger; publish failures and the searcher fallback in query are written
	 * here.
	 */
	private static Logger logger = Logger.getLogger(ViewDocumentServiceProvider.class);

	/**
	 * Handles status changes, saving, deleting, moving, restoring and recycle clearing. It is
	 * created in the constructor and shared by every call served by this instance.
	 */
	private DocumentMgr m_oDocumentMgr = null;

	/**
	 * Publishing singleton, used both to publish content and to render preview URLs.
	 */
	private PublishServer m_oPublishServer = null;
	/**
	 * Mode codes passed to transmit() and makeTransmitDesc(). Each value selects copy, quote or
	 * mirror on the document transmitor, and any other value does nothing.
	 */
	private final static int TRANSMIT_COPY = 1;
	private final static int TRANSMIT_QUOTE = 2;
	private final static int TRANSMIT_MIRROR = 3;

	/**
     * 用于获取文档创建者的SQL语句
     * 参数:
     * 1.int 文档ID
     */
    private final static String GET_CRUSER_SQL="select CrUser from WCMDocument where DocId=?";
	/**
	 * Reads a document's related documents for queryRelations.
	 */
	private RelationMgr m_oRelationMgr = null;

	/**
	 * Reads a document's appendixes for queryAppendixes.
	 */
	private AppendixMgr m_oAppendixMgr = null;

	private DocReplyMgr m_oDocReplyMgr = null;

    /**
     * Resolves the extended field definitions of a channel for queryExtendFields.
     */
    private ContentExtFieldMgr m_oExtFieldMgr = null;
	/**
	 * Image library manager; delete uses it to remove image quotes when a type-20 document is
	 * dropped.
	 */
	private IImageLibMgr m_oImageLibMgr = null;
    /**
     * Supplies the transmitor that matches each document before a copy, quote or mirror.
     */
    private IDocumentTransmitorFactory m_oDocumentTransmitorFactory=null;
    
    /**
     * System config key read by makeChildChannelsWithRightOfSites. A value of true (any case) or 1
     * limits site searches to leaf channels.
     */
    private static String sQueryLeafChannelMode = "QUERY_LEAF_CHANNEL_MODE";

    /**
     * Key file path under the application root; preview() uses it to sign the preview URLs it
     * generates.
     */
    public static final String KEY_PRIVATE_PREVIEW_ACCESS = ConfigConstants.DIR_APPROOT + "private_platform_log.key";

    /**
     * Each collaborator is looked up by id through DreamFactory, so the concrete classes depend on
     * the factory configuration. All fields are set here before any method runs.
     */
    public ViewDocumentServiceProvider() {
		m_oPublishServer = PublishServer.getInstance();
		m_oDocumentMgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		m_oRelationMgr = (RelationMgr) DreamFactory.createObjectById("RelationMgr");
		m_oAppendixMgr = (AppendixMgr) DreamFactory.createObjectById("AppendixMgr");
		m_oDocReplyMgr = (DocReplyMgr) DreamFactory.createObjectById("DocReplyMgr");
		m_oExtFieldMgr = (ContentExtFieldMgr) DreamFactory.createObjectById("ContentExtFieldMgr");
		m_oImageLibMgr = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
        m_oDocumentTransmitorFactory=(IDocumentTransmitorFactory) DreamFactory.createObjectById("IDocumentTransmitorFactory");
	}

	/**
	 * 改变文档状态
	 * 参数:ObjectIds:ChnlDoc,可以多个
		  StatusId:状态ID
	 */
	public void changeStatus(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();

		// StatusId defaults to 0. When no status matches, the call fails with code 1100 before any
		// right is checked or any record is loaded.
		Status oDocStatus = Status.findById(context.getValue("StatusId", 0));
		if (oDocStatus == null)
			throw new WCMException(1100, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label1", "指定的文档状态不存在！"));

		// The right index comes from the target status itself, so each status can require a
		// different right. The check covers all ObjectIds and throws on the first one that lacks
		// it.
		validateRight(oLoginUser, context.getObjectIds(), oDocStatus.getRightIndex(), I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label2", "改变文档状态为[")
				+ oDocStatus.getDisp() + "]");
		// Links are loaded only after the rights check passes; null entries are skipped in the
		// loop below.
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
		boolean bExcludeTrashed = context.getValue("ExcludeTrashed", false);
		// Sets a context flag to true only when the batch holds more than one link. The finally
		// block calls get0 once the loop ends, even when a trashed document aborts it.
		ContextParameters.set0(oChnlDocs.size() > 1);
		try {
			ChnlDoc oCharDoc = null;
			for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
				oCharDoc = (ChnlDoc) oChnlDocs.getAt(i);
				if (oCharDoc == null)
					continue;
				// 状态为1028的文档不改变状态
				if (oCharDoc.getStatusId() != 1028) {
					// With ExcludeTrashed on, a document with a negative status stops the whole
					// batch with an exception. Links processed earlier in the loop keep their new
					// status.
					if (bExcludeTrashed && oCharDoc.getStatusId() < 0)
						throw new WCMException(I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label3", "[文档-")
								+ oCharDoc.getId()
								+ I18NMessage.get(
										ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label4",
										"]尚在废稿箱中，您暂时无法对其进行此操作！"));
					m_oDocumentMgr.changeStatus(oDocStatus.getId(), oCharDoc);
				}
			}
		} finally {
			ContextParameters.get0();
		}
	}

	/**
	 * 复制文档
	 * 参数:ObjectIds:ChnlDoc，可以多个
		  ToChannelIds:目标栏目，可以多个
	 */
	public Reports copy(MethodContext context) throws Throwable {
		// ToChannelIds may list several channels; each selected document is copied into every
		// channel that survives the right filter in transmit().
		User oLoginUser = getLoginUser();
		// The copy itself is delegated to the shared transmit path with TRANSMIT_COPY, which uses
		// document wording in its reports.
		Channels oToChannels = Channels.findByIds(oLoginUser, context.getValue("ToChannelIds"));
		return transmit(oLoginUser, ChnlDocs.findByIds(oLoginUser, context.getObjectIds()), oToChannels, TRANSMIT_COPY);
	}

	/**
	 * 引用文档
	 * 参数:ObjectIds:ChnlDoc，可以多个
		  ToChannelIds:目标栏目，可以多个
		  isPhoto:是否是图片引用，如果是，需要传递isPhoto=true
	 */
	public Reports quote(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		String tochannelIds = context.getValue("ToChannelIds");
		// isPhoto is passed on as a string; only the value "true" (after trimming) switches the
		// report texts from document wording to picture wording.
		String type = context.getValue("isPhoto");
		Channels oToChannels = Channels.findByIds(oLoginUser, tochannelIds);
		return transmit(oLoginUser, ChnlDocs.findByIds(oLoginUser, context.getObjectIds()), oToChannels, TRANSMIT_QUOTE,type);
	}

	/**
	 * 镜像文档
	 * 参数:ObjectIds:ChnlDoc，可以多个
		  ToChannelIds:目标栏目，可以多个
	 */
	public Reports mirror(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		Channels oToChannels = Channels.findByIds(oLoginUser, context.getValue("ToChannelIds"));
		return transmit(oLoginUser, ChnlDocs.findByIds(oLoginUser, context.getObjectIds()), oToChannels, TRANSMIT_MIRROR);
	}

	/**
	 * 移动文档
	 * 参数:ObjectIds:ChnlDoc，可以多个
		  ToChannelId:目标栏目
		  isPhoto:判断是否取得新图片库
	 */
	public Reports move(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		// ToChannelId defaults to 0, and findChannelById throws when no channel matches, so a
		// missing target stops the move before any document is loaded.
		Channel oToChannel = findChannelById(context.getValue("ToChannelId", 0));
		String type = context.getValue("isPhoto");
		
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label74", "图片");
		}
		
		boolean bCluster = false;
		bCluster = oToChannel.isCluster();
		String sDisplay = oToChannel.getId() + ",Name=" + oToChannel.getDispDesc();
		// Cluster channels skip the create check. Otherwise administrators pass through hasRight,
		// and other users need right 31 on the target; the message puts the channel id and name
		// into {0} and the object word into {1}.
		if (!(bCluster || hasRight(oLoginUser, oToChannel, 31))) {
			throw new WCMException(CMyString.format(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label5",
					"移动失败:没有权限在目标栏目下创建{1}[ID={0}]!"), new String[] { sDisplay,
					sObjectName }), null);
		}
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
		// Flags the context when more than one link is being moved.
		ContextParameters.set0(oChnlDocs.size() > 1);
		return move(oLoginUser, oChnlDocs, oToChannel,type);
	}

	/**
	 * Loads the hot-word links configured for a channel. The user needs right 13 on that channel,
	 * otherwise validateRight throws.
	 */
	private ContentLinks getContentLinks(User oLoginUser, Channel oChannel) throws Throwable {
		BaseChannel oSite = oChannel;

		validateRight(oLoginUser, oChannel, 13, I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label6",
				"获取内容超链接的信息"));

		// A missing attribute makes Integer.parseInt throw NumberFormatException, as does a
		// non-numeric one. The exception is swallowed, the type stays 0, and an empty, unopened
		// link list is returned.
		int nContentLinkType = 0;
		try {
			/*
			 * 得到栏目中配置的文档热词的唯一标识，后面拼接文档的内容的时候将会用到这个唯一标识
			 */
			nContentLinkType = Integer.parseInt((oSite.getAttributeValue("ContentLinkType")));
		} catch (NumberFormatException e) {
		}

		/*
		 * 获取文档热词组.
		 */
		ContentLinks oContentLinks = new ContentLinks(oLoginUser);
		if (nContentLinkType <= 0)
			return oContentLinks;
		// Only links whose ContentLinkType equals the channel's configured type are loaded.
		WCMFilter oFilter = new WCMFilter("", "ContentLinkType=?", "");
		oFilter.addSearchValues(0, nContentLinkType);
		oContentLinks.open(oFilter);
		return oContentLinks;
	}

	/**
	 * 文档热词替换
	 * 参数:ObjectIds:ChnlDoc，可以多个
	 */
	public Reports replaceContentLink(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		// Every selected link must pass right 33 before anything is replaced; the label in the
		// message is the one used for deletion.
		validateRight(oLoginUser, context.getObjectIds(), 33, I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label7", "删除"));

		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
		Reports oReports = new Reports(I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label8", "文档热词替换"));
		/*
		 * 预先进行资源的准备.
		 */
		HashMap oChannelResources = new HashMap(1);
		// Resources are built once per channel and cached by channel id. An empty array marks a
		// failed load, and a one-slot array marks a channel without hot words. A two-slot array
		// holds the pattern source and the map from upper-cased names to links.
		for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				continue;
			Channel oChannel = oChnlDoc.getChannel();
			if (oChannel == null)
				continue;
			Object oKey = new Integer(oChannel.getId());
			Object[] oResources = (Object[]) oChannelResources.get(oKey);
			if (oResources == null) {
				try {
					ContentLinks oContentLinks = getContentLinks(oLoginUser, oChannel);
					if (oContentLinks.size() == 0) {
						oReports.addSucessedReport(I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label9",
								"[栏目-") + oChannel.getId()
								+ I18NMessage.get(
										ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label10",
										"]上没有热词，不需要替换."));
						// Caching the one-slot marker means later documents in the same channel
						// get a success note without the links being loaded again.
						oChannelResources.put(oKey, new Object[1]);
						continue;
					}

					oResources = new Object[2];
					String sRegex = "";
					HashMap oMappings = new HashMap();
					// For example, links named "News" and "a.b" give the pattern source
					// (?im)(\QNews\E|\Qa.b\E). The dot then matches only itself, and matching
					// ignores case.
					for (int j = 0; j < oContentLinks.size(); j++) {
						ContentLink oContentLink = (ContentLink) oContentLinks.getAt(j);
						if (j != 0)
							sRegex += '|';
						sRegex += Pattern.quote(oContentLink.getName());
						// Keys are upper-cased because the pattern ignores case, and doCLReplace
						// upper-cases each match to find its link. Names that differ only in case
						// collapse to the one loaded last.
						oMappings.put(oContentLink.getName().toUpperCase(), oContentLink);
					}
					oResources[0] = "(?im)(" + sRegex + ')';
					oResources[1] = oMappings;
					oChannelResources.put(oKey, oResources);
				} catch (Throwable e) {
					oReports.addFailedReport(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label11",
							"您在[栏目-")
							+ oChannel.getId()
							+ I18NMessage.get(
									ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label12",
									"]上没有获取替换热词的权限."), e);
					// A failure, including a missing right 13, is cached as an empty array. Every
					// other document of that channel is then reported as failed without a retry.
					oChannelResources.put(oKey, new Object[0]);
					continue;
				}
			} else if (oResources.length == 0) {
				oReports.addFailedReport(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label11", "您在[栏目-")
						+ oChannel.getId()
						+ I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label12",
								"]上没有获取替换热词的权限."), null);
				continue;
			} else if (oResources.length == 1) {
				oReports.addSucessedReport(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label9", "[栏目-")
						+ oChannel.getId()
						+ I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label10",
								"]上没有热词，不需要替换."));
				continue;
			}
			Document oDocument = oChnlDoc.getDocument();
			if (oDocument != null) {
				// The content is replaced in memory before the lock check. If validCanEditAndLock
				// throws, the document is not saved and a failure is reported for it.
				oDocument.setHtmlContent(doCLReplace(oDocument.getHtmlContent(), oResources));
				try {
					oDocument.validCanEditAndLock(oLoginUser);
					m_oDocumentMgr.save(oDocument);
					oReports.addSucessedReport(CMyString.format(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label14",
							"文档[{0}]替换热词成功."), new String[] { oDocument.getTitle() }));
				} catch (WCMException e) {
					oReports.addFailedReport(CMyString.format(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label15",
							"文档[{0}]替换热词失败."), new String[] { oDocument.getTitle() }), e);
				}
			}

		}
		return oReports;
	}

	/**
	 * Rebuilds the content by copying the text between matches and wrapping each matched keyword
	 * in an anchor named AnchorAddByWCM. The anchor's href, _href and title come from the
	 * keyword's link. For example, with a link for "News", "Read news today" becomes "Read <a
	 * ...>news</a> today", keeping the case of the text as found.
	 */
	private String doCLReplace(String sContent, Object[] oResources) {
		Pattern oPattern = Pattern.compile((String) oResources[0]);
		Matcher oMatcher = oPattern.matcher(sContent);
		String sReplace = "";
		int nLast = 0;
		HashMap oMappings = (HashMap) oResources[1];
		while (oMatcher.find()) {
			int nStart = oMatcher.start();
			int nEnd = oMatcher.end();
			sReplace += sContent.substring(nLast, nStart);
			String sKeyword = oMatcher.group(0);
			// A match with no map entry is copied unchanged, and the text after the last match is
			// appended at the end.
			ContentLink oContentLink = (ContentLink) oMappings.get(sKeyword.toUpperCase());
			if (oContentLink != null) {
				sReplace += "<a name=\"AnchorAddByWCM\" href=\"" + oContentLink.getLinkUrl() + "\" _href=\"" + oContentLink.getLinkUrl() + "\" title=\""
						+ oContentLink.getLinkTitle() + "\" target=\"_blank\">" + sKeyword + "</a>";
			} else
				sReplace += sKeyword;
			nLast = nEnd;
		}
		sReplace += sContent.substring(nLast);
		return sReplace;
	}

	/**
	 * 删除文档
	 * 参数:ObjectIds:ChnlDoc,可以多个
		  Drop:是否彻底删除，彻底删除将删除文档对象，默认不是绝对删除
	 */
	public void delete(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		// Drop defaults to false. Only when it is true does a type-20 document also lose its image
		// quotes after deletion.
		boolean desFlag = context.getValue("Drop", false);
		int nFlowDocId = context.getValue("FlowDocId", 0);
		// With a positive FlowDocId, the up-front right-33 check on all links is replaced by a
		// workflow check for each document inside the loop.
		if (nFlowDocId <= 0) {
			validateRight(oLoginUser, context.getObjectIds(), 33, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label7", "删除"));
		}
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
		ContextParameters.set0(oChnlDocs.size() > 1);
		for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				continue;
			Channel toChannel = oChnlDoc.getChannel();
			if (toChannel == null)
				continue;

			Document oDocument = oChnlDoc.getDocument();
			if (oDocument == null)
				continue;
			if (nFlowDocId > 0) {
				WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDocument, nFlowDocId, 1, I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label7", "删除"));
			}
			// Deletion works per link: the document, the channel it is linked through and the drop
			// flag go to the manager together.
			m_oDocumentMgr.delete(oDocument, toChannel, desFlag);
			if (oDocument.getType() == 20 && desFlag) {
				m_oImageLibMgr.deleteDocumentQuoteImage(oDocument.getId());
			}
		}
	}

	/**
	 * 导出文档
	 * 参数:ExportFields:导出字段,
	 		ExportExtFields:是否到处扩展字段信息,默认false
			ExportAppendix:是否导出附件,默认false
	 		ExportAll:是否将本站/本栏目下所有文档都导出,默认不导出所有，仅仅导出所选文档
	 */
	public String export(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		// ExportFields is a comma-separated column list passed to the exporter, with extended
		// field names appended when ExportExtFields is set.
		String sExportFields = context.getValue("ExportFields");
		boolean bExportExtFields = context.getValue("ExportExtFields", false);
		boolean bExportAppendix = context.getValue("ExportAppendix", false);
		boolean bAll = context.getValue("ExportAll", false);
		DBManager oDBM = DBManager.getDBManager();

		// 如果需要导出扩展字段，则在普通字段的基础上添加上扩展字段
		if (bExportExtFields) {
			ExtendedFields oExtendedFields = new ExtendedFields(oLoginUser);
			// Extended fields are read for WCMDOCUMENT ordered by EXTFIELDID. A field is added
			// only when DBManager reports a column of that name; for example "Title" plus fields
			// Author and Tag gives "Title,Author,Tag".
			WCMFilter filter = new WCMFilter("", "TableName=?", "EXTFIELDID asc", "EXTFIELDID,FIELDNAME");
			filter.addSearchValues(0, "WCMDOCUMENT");
			oExtendedFields.open(filter);
			StringBuffer sbExportFields = new StringBuffer(256);
			if (!CMyString.isEmpty(sExportFields)) {
				sbExportFields.append(sExportFields).append(",");
			}
			Object oFieldInfo = null;
			int size = oExtendedFields.size();
			for (int i = 0; i < size; i++) {
				ExtendedField oED = (ExtendedField) oExtendedFields.getAt(i);
				if (oED == null)
					continue;
				oFieldInfo = oDBM.getFieldInfo("WCMDOCUMENT", oED.getName());
				if (oFieldInfo == null)
					continue;
				sbExportFields.append(oED.getName());
				sbExportFields.append(",");
			}
			// Drops the trailing comma left by the loop. When nothing was appended the buffer is
			// empty, and the original value stays.
			if (sbExportFields.length() > 0)
				sExportFields = sbExportFields.substring(0, sbExportFields.length() - 1);
		}
		String sql = null;
		WCMFilter filter = new WCMFilter("", "", "", sExportFields);
		// Right index 34 is required on the current channel or site in export-all mode, or on
		// every selected link otherwise. It also serves as the mask for the per-document rights
		// below.
		int rightIndex = 34;
		Documents oDocuments;
		if (bAll) {
			validateRight(oLoginUser, this.makeCurrChannelOrSite(context), rightIndex, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label16", "导出文档"));

			sql = null;
			// Export-all runs query() with the same context, so the documents depend on the search
			// parameters in the request and on the searcher chosen there. The resulting ids are
			// joined into a comma list for Documents.findByIds.
			ViewDocuments vdocs = (ViewDocuments) query(context);
			String sIds = "";
			for (int i = 0; i < vdocs.size(); i++) {
				ViewDocument vdoc = (ViewDocument) vdocs.getAt(i);
				if (vdoc == null) {
					continue;
				}
				int id = vdoc.getId();
				if(sIds == ""){
					sIds = sIds + id;
				}else{
					sIds = sIds + "," + id;
				}
			}
			oDocuments = Documents.findByIds(oLoginUser, sIds);
			// 排除在文档上单独定义了权限且当前用户没有权限的文档
			int[] rids = new int[1];
			int nMask = rightIndex;// 定义权限掩码
			int rid = 0;
			String sCrUser = null;
			
			String sAdminName = oLoginUser.getName();
			RightValue oRightValue=new RightValue();
			// Walks backwards so that removeAt does not shift entries not yet visited. A document
			// is dropped only when it has its own right definition, the user's loaded rights lack
			// the mask, and the user is not its creator.
			for (int j = oDocuments.size() - 1; j >= 0; j--) {
				 rid = oDocuments.getIdAt(j);
				 if(!DocumentAuthServer.isDefineRightOnDocument(rid)){//未定义权限则不排除
					 continue ;
				 }
				 oRightValue.load(oLoginUser, Document.OBJ_TYPE, rid,true);
				 if(oRightValue.isHasRight(nMask)){//有权限就保留 不排除
					 continue ;
				 }
				 rids[0] = rid;
				 // The creator name is read with one query for each document that reaches this
				 // point.
				 sql = "select CrUser from WCMDocument where DocId=?";
				 sCrUser = oDBM.sqlExecuteStringQuery(sql, rids);
				 if(sAdminName.equals(sCrUser)){//如果创建者是自己也不排除
					 continue ;
				 }
				 oDocuments.removeAt(j, false);
			}
		} else {
			String sChnlDocIds = context.getObjectIds();
			if (CMyString.isEmpty(sChnlDocIds))
				throw new WCMException(10, I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label17", "没有选择要导出的文档"));
			validateRight(oLoginUser, sChnlDocIds, rightIndex, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label16", "导出文档"));

			// Selected links are mapped to document ids by findDocumentsByChnlDocIds. Only this
			// path applies the field filter to the documents.
			oDocuments = findDocumentsByChnlDocIds(oLoginUser, sChnlDocIds);
			oDocuments.setFilter(filter);
		}
		// When lookup or filtering leaves nothing, the literal string no-available-documents is
		// returned instead of exporter output.
		if (oDocuments.isEmpty())
			return "no-available-documents";
		String sResult = ((DocumentExporter) DreamFactory.createObjectById("DocumentExporter")).export(oDocuments, sExportFields, bExportAppendix);
		context.setContentTypeIsHTML();
		return sResult;
	}

	/**
	 * 发布文档
	 * 参数:ObjectIds:ChnlDoc,可以多个
		  PublishType:发布方式
	 */
	public Reports publish(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();

		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, context.getObjectIds());
		// PublishType defaults to 8 and is passed to publishDocument; the value 7 takes that
		// method's separate delete path.
		int nPublishType = context.getValue("PublishType", 8);

		String type = context.getValue("isPhoto");
		String viMedia = context.getValue("isVideo");
		
		String sInfo = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label18", "发布");
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label23", "文档");
		String successObjName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label74", "图片");
			successObjName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label75", "图片");
		} else if(viMedia != null && viMedia.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label76", "视频");
			successObjName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label77", "视频");
		}
		
		Reports oReports = new Reports(sInfo + sObjectName);
		
		 // withdrawall is read as a flag and passed down only to the delete path of
		 // publishDocument.
		 boolean isFreedomAdminDefined=context.getValue("withdrawall", false);

		Document oDocument = null;
		ChnlDoc oChnlDoc = null;
		Channel oChannel = null;
		for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				continue;
			oChannel = oChnlDoc.getChannel();
			if (oChannel == null)
				continue;
			oDocument = oChnlDoc.getDocument();
			if (oDocument == null)
				continue;
			// Each document is handled in its own try block, so one failure is reported and the
			// loop continues with the next link.
			try {
				// 判断是否有权限进行文档发布
				if (publishDocument(oLoginUser, oChannel, oDocument, nPublishType,isFreedomAdminDefined)) {
					oReports.addSucessedReport(CMyString.format(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label20",
							"发布{1}[{0}]成功."), new String[] { oDocument.getTitle(), successObjName }));
				} else {
					oReports.addFailedReport(CMyString.format(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label21",
							"发布{1}[{0}]失败！可能是没有权限进行发布！"),
							new String[] { oDocument.getTitle(), successObjName }), null);
					continue;
				}
			} catch (Exception e) {
				logger.error(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label72",
						"发布{1}[{0}]失败！"), new String[] { oDocument.getTitle(), successObjName }), e);
				// Strips a leading code tag from the message. In "[ERR-12] Folder missing",
				// "[ERR-" is at 0 and "]" at 7, so the report keeps " Folder missing".
				String sMsg = e.getMessage();
				int nP = sMsg.indexOf("[ERR-");
				if (nP >= 0) {
					nP = sMsg.indexOf(']', nP + 1);
					if (nP > 0) {
						sMsg = sMsg.substring(nP + 1);
					}
				}
				oReports.addFailedReport(sMsg, null);
			}
		}
		return oReports;
	}
	/**
	 * 发布文档，并根据文档权限判断是否能够发布
	 * @param oUser 进行发布操作的用户
	 * @param oChannel 文档所在的栏目
	 * @param oDocument 用于发布的文档
	 * @param nPublishType 操作类型
	 * @param isFreedomAdminDefined 超级管理员自由撤销，true，无权限限制；false，按照权限撤销
	 * @return boolean
	 * @throws WCMException
	 */
	private boolean publishDocument(User oUser, Channel oChannel, Document oDocument,
			int nPublishType,boolean isFreedomAdminDefined) throws WCMException {
		// Returns false with no side effects when the user lacks right 39 on the document in that
		// channel; the caller reports this as a possible rights failure.
		if (!hasRight(oUser, oChannel, oDocument, 39)) {
			return false;
		}
		if (nPublishType == 7) {
			// The single document is wrapped in a one-element Documents list, because
			// DocumentPublishHelper.delete takes a list.
			Documents oDocuments = new Documents(oUser, 1, 1);
			oDocuments.addElement(oDocument);
			/**
			 * 此处也加上超级管理员权限，表示可以自由撤销
			 * */
			DocumentPublishHelper.delete(oDocuments, oChannel,isFreedomAdminDefined);	
			return true;
		}

		// For any other type, the channel and document become publish folder and content elements.
		// They are linked together and passed to the publish server with the given type.
		IPublishFolder oFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(oChannel);
		IPublishContent oContent = (IPublishContent) PublishElementFactory
				.makeElementFrom(oDocument);
		oContent.setFolder(oFolder);
		m_oPublishServer.publishContent(oContent, nPublishType);
		return true;
	}

	private Reports transmit(User oUser, ChnlDocs oChnlDocs, Channels oChannels, int nType)
			throws WCMException {
		// Delegates with type "false", so copy and mirror always use document wording.
		return this.transmit(oUser, oChnlDocs, oChannels, nType, "false");
	}
	
	private Reports transmit(User oUser, ChnlDocs oChnlDocs, Channels oChannels, int nType, String type)
	throws WCMException {
		String sInfo = makeTransmitDesc(nType);
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label23", "文档");
		String successObjName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label74", "图片");
			successObjName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label75", "图片");
		} 
		Reports oReports = new Reports(sInfo + sObjectName);
		// For non-administrators, the target list is first pruned in place, backwards so that
		// removal keeps the indices valid. Missing channels are removed and reported, and so are
		// channels where the user lacks right 31 unless they are cluster channels.
		if (!oUser.isAdministrator()) {
			// 过滤没有权限的栏目
			Channel oChannel = null;
			for (int i = oChannels.size() - 1; i >= 0; i--) {
				oChannel = (Channel) oChannels.getAt(i);
				if (oChannel == null) {
					oReports.addFailedReport(sInfo + I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label24",
							"失败:栏目[ID=") + oChannels.getIdAt(i)
							+ I18NMessage.get(
									ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label25",
									"]没有找到!"), null);
					oChannels.removeAt(i, false);
				} else if (!(oChannel.isCluster() || AuthServer.hasRight(oUser, oChannel,
						31))) {
					oReports.addFailedReport(sInfo
							+ CMyString.format(I18NMessage.get(
									ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label26",
									"失败:没有权限在栏目下创建{0}["), new String[] { successObjName }) + oChannel + "].", null);
					oChannels.removeAt(i, false);
				}
			}
		}

		// 确保用户拥有读取权限
		Document oDocument = null;
		ChnlDoc oChnlDoc = null;
		Channel oFromChannel = null;
		// Source links are walked backwards. Each needs an existing link, channel and document,
		// plus right 34 in its source channel; otherwise a failure is reported and the link is
		// skipped.
		for (int i = oChnlDocs.size() - 1; i >= 0; i--) {
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null) {
				oReports.addFailedReport(sInfo + CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label27",
						"失败:{0}[ID="), new String[] { sObjectName })
						+ oChnlDocs.getIdAt(i) + I18NMessage.get(
										ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label25",
										"]没有找到!"), null);
				continue;
			}
			oFromChannel = oChnlDoc.getChannel();
			if (oFromChannel == null) {
				oReports.addFailedReport(sInfo + CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label28",
						"失败:{0}的栏目[Id="), new String[] { sObjectName }) + oChnlDoc.getChannelId()
						+ I18NMessage.get(ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label29",
								"]不存在!"), null);
				continue;
			}
			oDocument = oChnlDoc.getDocument();
			if (oDocument == null) {
				oReports.addFailedReport(sInfo + CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label30",
						"失败:{0}[Id="), new String[] { sObjectName }) + oChnlDoc.getDocId()
						+ I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label29", "]不存在!"), null);
				continue;
			}
			if (!hasRight(oUser, oFromChannel, oDocument, 34)) {
				oReports.addFailedReport(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label31",
						"引用失败:没有权限浏览{0}[Id="), new String[] { successObjName })
						+ oDocument.getId() + ",Title="
						+ oDocument.getTitle() + "]!", null);
				continue;
			}
			
			// Every remaining target receives the document. Each target call catches its own
			// errors, so one failing channel does not stop the others.
			for (int j = 0, nSize = oChannels.size(); j < nSize; j++) {
				Channel oChannel = (Channel) oChannels.getAt(j);
				if (oChannel == null) {
					oReports.addFailedReport(sInfo + I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label24",
							"失败:栏目[ID=")
							+ oChannels.getIdAt(j) + I18NMessage.get(
									ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label25",
									"]没有找到!"), null);
					continue;
				}
				transmit(oFromChannel, oDocument, oChannel, nType, oReports, type);
				
			}

		}
		return oReports;
	}

	private void transmit(Channel oFromChannel, Document oDocument, Channel oTargetChannel,
			int nType, Reports oReports) {
		this.transmit(oFromChannel, oDocument, oTargetChannel,
			nType, oReports, "false");
	}
	/**
	 * Builds the failure wording, then asks the factory for a transmitor suited to this document
	 * and adds its report for the chosen mode. Any Throwable becomes a failed report naming the
	 * document and the target channel.
	 */
	private void transmit(Channel oFromChannel, Document oDocument, Channel oTargetChannel,
			int nType, Reports oReports, String type) {
		
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label75", "图片");
		} 
		String sTransInfo = makeTransmitDesc(nType);
		// A virtual target relabels the failure message with the quote wording, whatever the mode.
		if (oTargetChannel.isVirtual()) {
			sTransInfo = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label32", "引用");
		}
		try {
            IDocumentTransmitor transmitor=m_oDocumentTransmitorFactory.getTransmitor(oDocument);
            switch (nType) {
                case TRANSMIT_COPY: {
                    oReports.addReport(transmitor.copy(oFromChannel, oDocument, oTargetChannel));
                    break;
                }
                case TRANSMIT_QUOTE: {
                    oReports.addReport(transmitor.quote(oFromChannel, oDocument, oTargetChannel));
                    break;
                }
                case TRANSMIT_MIRROR: {
                    oReports.addReport(transmitor.mirror(oFromChannel, oDocument, oTargetChannel));
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable e) {
			oReports.addFailedReport(CMyString.format(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label73",
					"{0}{4}[{1}]到栏目[{2}][ID={3}]失败!"), new String[] { sTransInfo,
					oDocument.getTitle(), oTargetChannel.getDispDesc(), String.valueOf(oTargetChannel.getId()), sObjectName }), e);
		}
	}

	/**
	 * Maps a mode code to its localized verb; an unknown code leaves the result null.
	 */
	private String makeTransmitDesc(int nType) {
		String sTransInfo = null;
		switch (nType) {
		case TRANSMIT_COPY: {
			sTransInfo = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label37", "复制");
			break;
		}
		case TRANSMIT_QUOTE: {
			sTransInfo = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label32", "引用");
			break;
		}
		case TRANSMIT_MIRROR: {
			sTransInfo = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label38", "镜像");
			break;
		}
		default:
			break;
		}
		return sTransInfo;
	}

	/**
	 * Uses the same skip-and-report pattern as transmit: links are walked backwards, and a missing
	 * link, channel or document is reported. WCMRightTypes.DOC_MOVE is required in the source
	 * channel.
	 */
	private Reports move(User oUser, ChnlDocs oChnlDocs, Channel oToChannel,String type) throws WCMException {
		String sInfo = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label39", "移动");
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label23", "文档");
		String successObjName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label74", "图片");
			successObjName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label75", "图片");
		}
		
		Reports oReports = new Reports(sInfo + sObjectName);
		ChnlDoc oChnlDoc = null;
		Channel oFromChannel = null;
		Document oDocument = null;
		for (int i = oChnlDocs.size() - 1; i >= 0; i--) {
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null) {
				oReports.addFailedReport(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label40",
						"移动失败:{1}[ID={0}]没有找到!"), new String[] {
						String.valueOf(oChnlDocs.getIdAt(i)), successObjName }), null);
				continue;
			}
			oFromChannel = oChnlDoc.getChannel();
			if (oFromChannel == null) {
				oReports.addFailedReport( CMyString
						.format(I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label41",
								"移动失败:待移动的{1}的栏目[Id={0}]不存在!"), new String[] {
								String.valueOf(oChnlDoc.getChannelId()), successObjName }),
						null);
				continue;
			}
			oDocument = oChnlDoc.getDocument();
			if (oDocument == null) {
				oReports.addFailedReport(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label42",
						"移动失败:待移动的{1}[Id={0}]不存在!"), new String[] {
						String.valueOf(oChnlDoc.getDocId()), successObjName }), null);
				continue;
			}
			String sPrompt = oDocument.getId() + ", Title=" + oDocument.getTitle();
			if (!hasRight(oUser, oFromChannel, oDocument, WCMRightTypes.DOC_MOVE)) {
				oReports.addFailedReport(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label43",
						"移动失败:没有权限移动{1}[Id={0}]!"), new String[] { sPrompt,
						successObjName }), null);
				continue;
			}
			try {
				// The type flag is passed on to moveTo. Any Throwable from one move becomes a
				// failed entry, and the loop goes on with the next link.
				oReports.addReport(m_oDocumentMgr.moveTo(oDocument, oFromChannel, oToChannel, type));
			} catch (Throwable e) {
				oReports.addFailedReport(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label44",
						"移动{3}[{0}]到栏目[{1}][ID={2}]失败!"), new String[] { oDocument.getTitle(),
						oToChannel.getDispDesc(), String.valueOf(oToChannel.getId()), successObjName }), e);
			}
		}
		return oReports;
	}

    /**
     * Chooses the search scope in this order: ChannelIds, then SiteIds, then SiteType when it is 0
     * or more, else every site the login user can see through SiteMemberMgr.
     */
    public Object query(MethodContext oContext) throws Exception{
		User oUser = getLoginUser();
		Object objectsRegionObj = null;
		String channelIds = oContext.getValue("ChannelIds");
		String siteIds = oContext.getValue("SiteIds");
		int siteType = oContext.getValue("SiteType", -1);
		boolean inChannelsHost = false;
		int nRightIndex = 30;
		CMSBaseObjs objects ;
		if (channelIds != null && channelIds.length() > 0 ) {
			objects = Channels.findByIds(oUser, channelIds);
			inChannelsHost = true;
		} else if(siteIds != null && siteIds.length() > 0 ){
			objects = WebSites.findByIds(oUser, siteIds);
		}else if(siteType >= 0){
			objects = WebSiteHelper.getWebSitesByType(oUser, siteType, null);
		}
		else{
			objects = WebSites.openWCMObjs(ContextHelper.getLoginUser(), null);
			SiteMemberMgr siteMgr = (SiteMemberMgr) DreamFactory.createObjectById("SiteMemberMgr");
			WebSite oWebSite = null;
			// 去掉当前用户不可见的站点
			for (int i = objects.size() - 1; i >= 0; i--) {
				oWebSite = (WebSite) objects.getAt(i);
				if(!siteMgr.isVisible(ContextHelper.getLoginUser(), oWebSite)){
					objects.remove(oWebSite, false);
					continue;
				}
			}
		}

		Object objectRegion = null;
		boolean isAdmin = oUser.isAdministrator();
		Channels oQueryChannels;

		// In channel scope, ContainsChildren decides whether sub-channels join. When it is absent,
		// a single selected channel's own setting decides, and several channels default to no
		// children.
		if (inChannelsHost ) {
		    boolean bIncludeChildren=false;
			if (oContext.containsParameter("ContainsChildren")) {
				bIncludeChildren = oContext.getValue("ContainsChildren", false);
			}else{
			    // 如果没有指定，则看指定的栏是否包含子栏
			    if(objects.size()==1){
			        bIncludeChildren=((Channel)objects.getAt(0)).isContainsChildren();
			    }
			}
		    oQueryChannels = makeChannelsWithRightOfChannels(oUser, isAdmin, objects,
					nRightIndex, bIncludeChildren);
		} else {
			oQueryChannels = makeChildChannelsWithRightOfSites(oUser, isAdmin, nRightIndex, objects);
		}
		// An empty channel scope returns an empty ViewDocuments list rather than null, so callers
		// can still read its size.
		if (oQueryChannels.isEmpty()){
			ViewDocuments viewDocs =new ViewDocuments(oUser, 1, 1);
			return viewDocs;
		}
		
		// TRS_SEARCHER names the factory id of the searcher and defaults to
		// SearchByTRSServerService.
		String searchType = ConfigServer.getServer().getSysConfigValue(
				"TRS_SEARCHER", "SearchByTRSServerService");

		if("SearchByLuceneService".equalsIgnoreCase(searchType)){
			
			// 只有设置了检索表达式的栏目时，或者没有填写任何快速检索字段时，改用sql检索
			List quickSearchFields = LuceneContext.getInstance().getIndexConfig().getQuickSearchFieldList();
			boolean quickSearchFlag = false;
			int nSize = oQueryChannels.size();
			List<Channel> queryChannelList = new ArrayList<Channel>();
			// Channels with a query expression are pulled out of the scope. If none remain, they
			// are put back and SQL search is used. Otherwise SQL is used unless a quick-search
			// field from the index config has a value in the request. For example, channel A with
			// a query and B without leave only B in scope, and A is not searched.
			for(int i=nSize-1; i>=0; i--) {
				Channel channelObj = (Channel) oQueryChannels.getAt(i);
				if(!CMyString.isEmpty(channelObj.getQuery())){
					oQueryChannels.remove(channelObj, false);
					queryChannelList.add(channelObj);
				}
			}
			if(oQueryChannels.size()==0){
				quickSearchFlag = true;
				for(int j=0;j<queryChannelList.size();j++){
					oQueryChannels.addElement(queryChannelList.get(j));
				}
			}
			if(quickSearchFlag == false){
				boolean searchBySQLFlag = true;
				for(int j=0;j<quickSearchFields.size();j++){
					//如果有一个快速检索字段有值，则表示用lucene检索;
					if(!CMyString.isEmpty(oContext.getValue((String)quickSearchFields.get(j)))){
						searchBySQLFlag = false;
						break;
					}
				}
				if(searchBySQLFlag == true){
					searchType = "SearchBySqlService";
				}
			}else{
				searchType = "SearchBySqlService";
			}
		}
		// 快速检索使用lucene检索
		if("QUICKQUERY".equalsIgnoreCase(oContext.getMethodConfig().getName()))
			searchType = "SearchByLuceneService";
		// 将检索条件传递给检索服务
			oContext.setValue("bInChannelsHost",Boolean.valueOf(inChannelsHost));
			// The searcher reads its scope from these context values, so they must be set before
			// search is called. A method configured as QUICKQUERY always ends up on Lucene.
			oContext.setValue("objects", objects);
			oContext.setValue("oQueryChannels", oQueryChannels);
		
	ISearcherService oSearcherService = null;
	try{
		// An unknown or failing searcher id is logged and replaced by SearchBySqlService.
		oSearcherService = (ISearcherService) DreamFactory.createObjectById(searchType);
	}catch (Exception e){
		logger.info("TRS_SEARCHER配置信息有误");
		oSearcherService = (ISearcherService) DreamFactory.createObjectById("SearchBySqlService");
	}
	logger.debug(oSearcherService);
	return oSearcherService.search(oContext);
	}
    
	/**
	 * 从指定的栏目中过滤出有权限的栏目列表，需要时加入有权限的子栏目
	 * 
	 * @param oUser
	 *            登录用户
	 * @param isAdmin
	 *            是否是超级管理组
	 * @param objects
	 *            搜索下来的栏目列表
	 * @param nRightIndex
	 *            权限指标值
	 * @return Channels 有权限的栏目列表
	 * @throws WCMException
	 */
	private Channels makeChannelsWithRightOfChannels(User oUser, boolean isAdmin, CMSBaseObjs objects,  
			int nRightIndex, boolean bContainsChildren)
			throws WCMException {
		// The given list must be a Channels instance; it is filtered in place and returned. The
		// loop walks backwards from the original size, so children that makeChildren appends at
		// the end are not revisited. Administrators and channel creators keep a channel without a
		// rights lookup.
		Channels channels = (Channels) objects;
		// 过滤权限
		Channel oChannel = null;
		boolean isCreator = false;
		RightValue rightvalue;
		for (int i = channels.size() - 1; i >= 0 ; i--) {
			oChannel = (Channel) channels.getAt(i);
			if (oChannel == null)
				continue;
			isCreator = isAdmin || oUser.getName().equals(oChannel.getCrUserName());
			if(isCreator){
				if(bContainsChildren){
					makeChildren(oUser, isAdmin, nRightIndex, channels, oChannel);
				}
				continue;
			}
			// For other users, a channel is removed when right nRightIndex is missing. Its
			// children are still explored whenever the user holds any right on it (value above
			// zero), so a readable child can appear under an unreadable parent.
			rightvalue = AuthServer.getRightValue(oChannel, oUser);
			if (!rightvalue.isHasRight(nRightIndex)) {
				channels.removeAt(i, false);
			}
			if(rightvalue.getValue()>0  && bContainsChildren){
				makeChildren(oUser, isAdmin, nRightIndex, channels, oChannel);
			}
		}
		return channels;
	}
	private Channels makeChildChannelsWithRightOfSites(User oUser,
			boolean isAdmin,
			int nRightIndex,
			CMSBaseObjs objects) throws WCMException {

		// Collects channels across all given sites. The config key chooses between leaf channels
		// only (those with no child in the same site) and all channels of the site.
		Channels channels = new Channels(null,200 , 1);
		WebSite oWebSite = null;
		Channels children = null;
		Channel actChannel = null;
		for (int i = 0, ii = objects.size(); i < ii; i++) {
			oWebSite = (WebSite) objects.getAt(i);
			if (oWebSite == null)
				continue;
			WCMFilter filter = null;

			String sQueryLCMode = ConfigServer.getServer().getSysConfigValue(sQueryLeafChannelMode, "false");
			// 是否启用获取站点（模块）下叶子栏目的方式，默认是false
			if (sQueryLCMode.equalsIgnoreCase("true") || sQueryLCMode.equals("1")) {
				// 获取站点下没有子栏目的所有栏目对象
				filter = new WCMFilter("WCMChannel a",
						"SiteId=? and not exists(select 1 from WCMChannel b where b.SiteId=? and b.ParentId = a.ChannelId)", "");
				filter.addSearchValues(oWebSite.getId());
				filter.addSearchValues(oWebSite.getId());
			} else { // 一次性获取站点（模块）下所有栏目对象
				filter = new WCMFilter("", "SiteId = ?", "");
				filter.addSearchValues(oWebSite.getId());
			}

			children = Channels.openWCMObjs(null, filter);

			// Administrators and the site's creator take the site's channels unfiltered. For the
			// first site, the list is replaced by that site's channels rather than merged into.
			if (isAdmin || oUser.getName().equals(oWebSite.getCrUserName())) {// 拥有权限
				if (i == 0) {
					channels = children;
				} else {
					channels.addWith(children);
				}
			} else {
				// 过滤权限，item的多少由站点下的栏目多少决定
				for (int j = 0, jj = children.size(); j < jj; j++) {
					actChannel = (Channel) children.getAt(j);
					if (actChannel == null)
						continue;
					// 如果有权限
					if (AuthServer.hasRight(oUser, actChannel, nRightIndex)
							&& actChannel.getStatus() >= 0) {
						// Other users get a channel only when they hold the right on it and its
						// status is 0 or more.
						channels.addElement(actChannel);
					}
				}
			}
		}

		return channels;
	}

	/**
	 * 查询相关文档
	 * 参数:ChnlDocId/DocumentId:栏目文档关联ID/文档ID
	 * 返回：Relations：相关文档数组
	 */
	public Relations queryRelations(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();
		Document oDocument = null;
		// ChnlDocId takes precedence over DocumentId when both are given; with neither, the call
		// throws.
		int nDocumentId = oContext.getValue("DocumentId", 0);
		int nChnlDocId = oContext.getValue("ChnlDocId", 0);
		// A FlowDocId of 0 means the ordinary right-34 check. A positive value replaces it with a
		// workflow right check for that flow node.
		int nFlowDocId = oContext.getValue("FlowDocId", 0);

		if (nChnlDocId > 0) {
			// 如果指定的ChnlDocId，则验证是否有文档的浏览权限
			ChnlDoc oChannelDoc = ChnlDoc.findById(nChnlDocId);
			oDocument = Document.findById(oChannelDoc.getDocId());
			// 对于选择指定的流程节点的操作，无需再次的验证其权限
			if (nFlowDocId == 0 && !DocumentAuthServer.hasRight(oUser, oChannelDoc, 34)) {
				throw new WCMException(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label53",
						"您[{0}]对文档[{1}]没有权限进行{2}"), new String[] { oUser.toString(),
						nDocumentId + "", I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label46",
								"获取相关文档") }));
			}
		} else if (nDocumentId > 0) {
			oDocument = Document.findById(nDocumentId);
			// When only DocumentId is given, the document's own channel is used for the right
			// check.
			Channel oChannel = oDocument.getChannel();
			// 对于选择指定的流程节点的操作，无需再次的验证其权限
			if (nFlowDocId == 0 && !DocumentAuthServer.hasRight(oUser, oChannel, oDocument, 34)) {
				throw new WCMException(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label53",
						"您[{0}]对文档[{1}]没有权限进行{2}"), new String[] { oUser.toString(),
						nDocumentId + "", I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label46",
								"获取相关文档") }));
			}
		} else
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label47",
					"传入的参数不合法,没有指定ChnlDocId或DocumentId"));
		if (nFlowDocId > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(oUser, oDocument, nFlowDocId, -1, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label46", "获取相关文档"));
		}
		// The request's query filter is copied into a new WCMFilter before the relations are read.
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		return m_oRelationMgr.getRelations(oDocument, oFilter);
	}

	/**
	 * 查询附件信息
	 * 参数:ChnlDocId/DocumentId:栏目文档关联ID/文档ID
	 	  FilterType/AppendixType:附件类型
	 * 返回：Appendixes：附件列表
	 */
	public Appendixes queryAppendixes(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();
		Document oDocument = null;
		int nDocumentId = oContext.getValue("DocumentId", 0);
		int nChnlDocId = oContext.getValue("ChnlDocId", 0);
		int nFlowDocId = oContext.getValue("FlowDocId", 0);
		if (nChnlDocId > 0) {
			ChnlDoc oChnlDoc = ChnlDoc.findById(nChnlDocId);
			oDocument = Document.findById(oChnlDoc.getDocId());
			if (nFlowDocId == 0 && !DocumentAuthServer.hasRight(oUser, oChnlDoc, 34)) {
				throw new WCMException(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label53",
						"您[{0}]对文档[{1}]没有权限进行{2}"), new String[] { oUser.toString(),
						nDocumentId + "", I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label48",
								"获取文档的附件信息") }));
			}
		} else if (nDocumentId > 0) {
			oDocument = Document.findById(nDocumentId);
			Channel oChannel = oDocument.getChannel();
			if (nFlowDocId == 0 && !DocumentAuthServer.hasRight(oUser, oChannel, oDocument, 34)) {
				throw new WCMException(CMyString.format(I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label53",
						"您[{0}]对文档[{1}]没有权限进行{2}"), new String[] { oUser.toString(),
						nDocumentId + "", I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label48",
								"获取文档的附件信息") }));
			}
		} else
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label47",
					"传入的参数不合法,没有指定ChnlDocId或DocumentId"));
		if (nFlowDocId > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(oUser, oDocument, nFlowDocId, -1, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label48", "获取文档的附件信息"));
		}
		// FilterType takes precedence; when it is absent AppendixType is used, and 50 when neither
		// is given.
		int nAppendixType = oContext.getValue("FilterType", oContext.getValue("AppendixType", 50));
		
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		return m_oAppendixMgr.getAppendixes(oDocument, nAppendixType, oFilter);
	}

	/**
	 * 提供文档的扩展字段属性值，不需要其它参数
	 * **/
	public ContentExtendValues queryExtendFields(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();
		Document oDocument = null;
		int nDocumentId = oContext.getValue("DocumentId", 0);
		int nChnlDocId = oContext.getValue("ChnlDocId", 0);
		int nFlowDocId = oContext.getValue("FlowDocId", 0);
		// Unlike the other two readers, rights go through validateRight: by ChnlDoc id, or on the
		// document's channel when only DocumentId is given.
		if (nChnlDocId > 0) {
			// 对于选择指定的流程节点的操作，无需再次的验证其权限
			if (nFlowDocId == 0)
				validateRight(oUser, String.valueOf(nChnlDocId), 34, I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label49",
						"获取扩展字段"));
			oDocument = Document.findById(ChnlDoc.findById(nChnlDocId).getDocId());
		} else if (nDocumentId > 0) {
			oDocument = Document.findById(nDocumentId);
			Channel oChannel = oDocument.getChannel();
			// 对于选择指定的流程节点的操作，无需再次的验证其权限
			if (nFlowDocId == 0)
				validateRight(oUser, oChannel, 34, I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label49",
						"获取扩展字段"));
		} else
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label47",
					"传入的参数不合法,没有指定ChnlDocId或DocumentId"));

		if (nFlowDocId > 0) {
			// 对于选择指定的流程节点的操作，需要验证是否有当前文档的状态的查看扩展字段权限
			WCMProcessServiceHelper.validateWorkFlowRight(oUser, oDocument, nFlowDocId, -1, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label49", "获取扩展字段"));
		}
		Channel oChannel = oDocument.getChannel();
		// A document with no channel yields an empty value list.
		if (oChannel == null)
			return new ContentExtendValues(oUser);
		WCMFilter oFilter = new WCMFilter(oContext.getQueryFilter());
		ContentExtFields oExtFields = m_oExtFieldMgr.getExtFields(oChannel, oFilter, false);
		ContentExtendValues retList = new ContentExtendValues(oUser, oExtFields.size(), 1);
		for (int i = 0, size = oExtFields.size(); i < size; i++) {
			ContentExtField oExtField = (ContentExtField) oExtFields.getAt(i);
			if (oExtField == null)
				continue;
			
			String value = oDocument.getPropertyAsString(oExtField.getName());			
			// The field type text is HTML-filtered. When the document has a value and the type
			// string occurs within "678", stored codes are mapped back to their display labels.
			String nType = CMyString.filterForHTMLValue(oExtField.getAttributeValue("FIELDTYPE")); 
			//取出扩展字段的类型，看是否是下拉框，如果是则：多替换项用~为分隔符
			String showvalues = null;
			String vs = "";
			String[] lValues = null;
			if (value != null
			        && nType != null
			        && "678".indexOf(nType) != -1) {
				vs = CMyString.filterForHTMLValue(oExtField.getAttributeValue("ENMVALUE"));
				// A choice field with no ENMVALUE options is left out of the result entirely.
				if(CMyString.isEmpty(vs)){
					continue;
				}
				lValues = vs.split( "~");
				if(!CMyString.isEmpty(value)){
					// For example, value "1,3" with options "Red`1~Blue`2~Green`3" becomes
					// "Red,Green". Labels follow the option order, not the order of the stored
					// codes, and matching ignores case and the spaces around each code.
					String str[] = value.split( ",");
					boolean first = true;
					for (int j = 0; j < lValues.length; j++) {
						String aValues = lValues[j];
						String srcValues[] = pairSplit(aValues);
						for (int k = 0; k < str.length; k++) {
							if (str[k].trim().equalsIgnoreCase(srcValues[1])) {
								value = first ? srcValues[0] : value + ","
										+ srcValues[0];
								first = false;
							}
						}
					}
				}
			}
			//统一用“~”连接多个值
			value = value + "~" + nType;
			// Each entry carries the value and the type joined by ~. Its position i+1 keeps the
			// field's index in the definition list even when earlier fields were skipped.
			retList.addElement(i+1, oExtField.getDesc(), oExtField.getName(), value);
		}
		return retList;
	}

	/**
	 * Splits an option "label`code" into {label, code}. "Red`1" gives {"Red","1"}, while "Red" and
	 * "Red`" both give {"Red","Red"}. "a`b`c" gives two empty strings.
	 */
	private  String[] pairSplit(String srcStr) {
		String[] pairValues = new String[] {"", ""};
		if (srcStr.indexOf("`") != -1) {
			String array[] = srcStr.split("`");
			if (array.length == 2) {
				pairValues[0] = array[0];
				pairValues[1] = array[1];
			} else if (array.length == 1) {
				pairValues[0] = array[0];
				pairValues[1] = array[0];
			} else {
				return pairValues;
			}
		} else {
			pairValues[0] = srcStr;
			pairValues[1] = srcStr;
		}
		return pairValues;
	}
	/**
	 * 搜索回收站文档
	 * 
	 * 参数:ChannelIds/SiteIds:检索的栏目/站点
	 */
	public ViewDocuments queryRecycle(MethodContext oContext) throws Exception {
		// Unlike query, one of ChannelIds or SiteIds is required. Scope and right filtering use
		// the same helpers with right index 30.
		User oUser = getLoginUser();
		Object objectsRegionObj = null;

		String channelIds = oContext.getValue("ChannelIds");
		String siteIds = oContext.getValue("SiteIds");
		boolean inChannelsHost = false;
		CMSBaseObjs objects;
		if (channelIds != null && channelIds.length() > 0) {
			objects = Channels.findByIds(oUser, channelIds);
			inChannelsHost = true;
		} else if (siteIds != null && siteIds.length() > 0) {
			objects = WebSites.findByIds(oUser, siteIds);
		} else {
			throw new WCMException( I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label45",
					"没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
		}
		int nRightIndex = 30;
		boolean isAdmin = oUser.isAdministrator();
		Channels oQueryChannels = null;
		if (inChannelsHost) {
			oQueryChannels = makeChannelsWithRightOfChannels(oUser, isAdmin, objects, nRightIndex,
					oContext.getValue("ContainsChildren",false));
		} else {
			oQueryChannels = makeChildChannelsWithRightOfSites(oUser, isAdmin, nRightIndex, objects);
		}

		if (oQueryChannels.isEmpty())
			//避免前台tag空指针
			return new ViewDocuments(oUser, 1, 1);

		// The filter merges any extra filter from the request and the creation and publish time
		// ranges from CrTimeInterval and PubTimeInterval. It also merges a FilterType restriction
		// computed against the selected objects.
		WCMFilter oFilter = new WCMFilter("", "", "");
		oFilter.mergeWith(oContext.getExtraWCMFilter());
		
		WCMFilter filterForTimeType = SearcherTool.makeTimeFilterByType(oContext.getValue(
				"CrTimeInterval", 0), "WCMChnlDoc.CrTime");
		oFilter.mergeWith(filterForTimeType);
		
		filterForTimeType = SearcherTool.makeTimeFilterByType(oContext.getValue(
				"PubTimeInterval", 0), "WCMChnlDoc.DocPubTime");
		oFilter.mergeWith(filterForTimeType);
		
		int nFilterType =  oContext.getValue("FilterType", 0);
		oFilter.mergeWith(SearcherTool.makeFilterByType(oUser, objects, nFilterType));
			
		ViewDocuments oViewDocuments = new ViewDocuments(oUser, 1, 1);
		oViewDocuments.setSelectFields(oContext.getValue("ChnlDocSelectFields"), oContext
				.getValue("DocumentSelectFields"));
		// Marks the list as reading from the recycle bin, before paging and opening.
		oViewDocuments.setFromRecycle(true);
		oViewDocuments.setPageSize(oContext.getPageSize());
		oViewDocuments.setCurrPage(oContext.getPageIndex());
		oViewDocuments.setRightIndex(inChannelsHost ? 33 : -1); // 必须先设置权限指标值
		if (inChannelsHost) {
			oViewDocuments.open(oQueryChannels, oFilter);
		} else {
			// 如果是系统管理员
			if (oUser.isAdministrator()) {
				// Administrators entering from sites open the list over the sites themselves
				// instead of the filtered channels.
				oViewDocuments.open(objects, oFilter);
			} else {
				oViewDocuments.open(oQueryChannels, oFilter);
			}
		}
		// The pager turns the list size, page size and page index into an item range; its first
		// and last indexes are shifted down by one for getAt. Only rows in that range are checked,
		// walking backwards so removals keep earlier positions valid.
		CPager oPager = new CPager();
		oPager.setItemCount(oViewDocuments.size());
		oPager.setPageSize(oContext.getPageSize());
		oPager.setCurrentPageIndex(oContext.getPageIndex());
		ViewDocument oDocument = null;
		for (int i = oPager.getLastItemIndex() - 1; i >= oPager.getFirstItemIndex() - 1; i--) {
			oDocument = (ViewDocument) oViewDocuments.getAt(i);
			if (oDocument == null)
				continue;
			// 没有权限18但有权限31的用户，只能看到自己创建的文档
			if (!oDocument.hasRight(oUser, 18)) {
				if (oDocument.hasRight(oUser, 31)
						&& !oDocument.getCrUser().equals(oUser)) {
					oViewDocuments.removeAt(i, false);
					continue;
				}
			}
			// 如果是从站点进入，只有拥有了删除权限才可以看到回收站内容
			if (!inChannelsHost && !oDocument.hasRight(oUser, 33)) {
				oViewDocuments.removeAt(i, false);
				continue;
			}
		}
		return oViewDocuments;
	}

	/**
	 * 预览
	 */
	public String preview(MethodContext oContext) throws Throwable {
		// Returns JSON with Title, URLCount and a Data array holding one map per selected link, in
		// link order. Each map gets Name when the document exists, plus URLs and, on failure,
		// Exception details.
		User oUser = getLoginUser();
		String type = oContext.getValue("isPhoto");
		String viMedia = oContext.getValue("isVideo");
		int nFlowDocId = oContext.getValue("FlowDocId", 0);
		
		String sObjectName = I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label19", "文档");
		if(type != null && type.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label75", "图片");
		} else if(viMedia != null && viMedia.trim().equals("true")) {
			sObjectName = I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label77", "视频");
		}
		// 在同一个批次批量产生一个共签名
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oUser, oContext.getObjectIds());
		// One-slot array that previewContent may fill with a warning for the current document.
		String[] sWarning = new String[1];
		HashMap ret = new HashMap(2);
		int nTotal = 0;
		Object[] datas = new Object[oChnlDocs.size()];
		String[] mResults = null;
		Document oDocument = null;
		Channel oChannel = null;
		for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
			oDocument = null;
			HashMap curData = new HashMap(2);
			datas[i] = curData;
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc != null) {
				oDocument = oChnlDoc.getDocument();
				oChannel=oChnlDoc.getChannel();
			}
			if (oDocument == null) {
				curData.put("Exception", I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label50",
						"相关文档[DocId=") + (oChnlDoc != null ? oChnlDoc.getDocId() : oChnlDocs.getIdAt(i))
						+ I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label25",
								"]没有找到!"));
				curData.put("URLs", new String[0]);
				continue;
			}
			curData.put("Name", oDocument.getTitle());
			if (oChannel == null) {
				curData.put("Exception", I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label51",
						"相关栏目[ChannelId=") + oChnlDoc.getChannelId()
						+ I18NMessage.get(
								ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label25",
								"]没有找到!"));
				curData.put("URLs", new String[0]);
				continue;
			}
			// 对于选择指定的流程节点的操作，无需再次的验证其权限
			if (nFlowDocId == 0
					&& !DocumentAuthServer.hasRight(oUser, oChannel, oDocument, 38)) {
				curData.put("Exception", I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label52",
						"没有权限预览文档"));
				curData.put("URLs", new String[0]);
				continue;
			}
			
			// With a FlowDocId, the right-38 check is replaced by a workflow check. A failure is
			// recorded in that entry and the loop continues.
			if (nFlowDocId > 0) {
				try {
					WCMProcessServiceHelper.validateWorkFlowRight(oUser, oDocument, nFlowDocId, -1, "预览文档信息");
				} catch (WCMException e) {
					curData.put("Exception", e.getMessage());
					curData.put("URLs", new String[0]);
					continue;
				}
			}
			
			IPublishContent oPubDocument = PublishElementFactory.makeContentFrom(oDocument,
					(IPublishFolder) PublishElementFactory.makeElementFrom(oChannel));
			try {
				mResults = new String[1];
				mResults[0] = m_oPublishServer.previewContent(oPubDocument, sWarning);
				// The generated URLs are signed in place with the key file.
				PreviewURLSign.getUniqueSignedStrs(mResults, KEY_PRIVATE_PREVIEW_ACCESS);
				if (sWarning[0] != null)
					curData.put("Warning", sWarning[0]);
			} catch (Exception e) {
				mResults = new String[0];
				// Only the first line of the message is shown, unless the newline sits at index 0;
				// the full stack trace goes into ExceptionDetail.
				int n = e.getMessage().indexOf('\n');
				String sMsg = e.getMessage();
				if (n > 0)
					sMsg = sMsg.substring(0, n);
				curData.put("Exception", sMsg);
				curData.put("ExceptionDetail", CMyException.getStackTraceText(e));
			}
			// URLCount totals the URLs produced; failed documents contribute 0.
			nTotal += mResults.length;
			curData.put("URLs", mResults);
		}
		ret.put("Title", sObjectName);
		ret.put("URLCount", String.valueOf(nTotal));
		ret.put("Data", datas);
		oContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(ret, 0);
	}

	/**
	 * Document-level right check through DocumentAuthServer, taking both the channel and the
	 * document into account.
	 */
	private boolean hasRight(User user, Channel actChannel, Document oDocument, int rightIndex)
			throws WCMException {
		return DocumentAuthServer.hasRight(user, actChannel, oDocument, rightIndex);
	}

	/**
	 * Administrators always pass; other users are checked on the channel alone.
	 */
	private boolean hasRight(User oUser, Channel oChannel, int nMask) throws WCMException {
		if (oUser.isAdministrator())
			return true;
		return AuthServer.hasRight(oUser, oChannel, nMask);
	}

	/**
	 * Parses the link ids as integers and joins them into an IN list. It then opens the channels
	 * whose ids come from the ChnlId column of matching WCMChnlDoc rows.
	 */
	private Channels findChannelsByChnlDocIds(User oUser, String sChnlDocIds) throws WCMException {
		// 只拼接解析出的数字ID，防止SQL注入
		StringBuilder sIds = new StringBuilder();
		// A null argument leaves the IN list empty.
		if (sChnlDocIds != null) {
			int[] aChnlDocIds = CMyString.splitToInt(sChnlDocIds, ",");
			for (int i = 0; i < aChnlDocIds.length; i++) {
				if (i > 0)
					sIds.append(',');
				sIds.append(aChnlDocIds[i]);
			}
		}
		return Channels.openWCMObjs(oUser, new WCMFilter("WCMChnlDoc", "RecId in("
				+ sIds + ")", "", "ChnlId As ChannelId"));
	}

	/**
	 * Runs one prepared query per link id on a single connection, collecting document ids in input
	 * order. For example, links "12,15" that map to documents 301 and 302 give ",301,302", and the
	 * leading comma is cut before Documents.findByIds. Unknown link ids are skipped; when none are
	 * found an empty Documents list is returned.
	 */
	private Documents findDocumentsByChnlDocIds(User oUser, String sChnlDocIds)
			throws WCMException {
		DBManager oDBManager = DBManager.getDBManager();
		Connection oConnection = null;
		PreparedStatement oPrepStmt = null;
		ResultSet oResultSet = null;
		String sSQL = "select DOCID from WCMCHNLDOC where RECID=?";
		StringBuffer sDocIds = new StringBuffer();
		try {
			oConnection = oDBManager.getConnection();
			oPrepStmt = oConnection.prepareStatement(sSQL);
			int[] aChnlDocId = CMyString.splitToInt(sChnlDocIds, ",");
			for (int nChnlDocId : aChnlDocId) {
				oPrepStmt.setInt(1, nChnlDocId);
				oResultSet = oPrepStmt.executeQuery();
				if (oResultSet.next()) {
					sDocIds.append(',').append(oResultSet.getInt(1));
				}
				// Each result set is closed before the next execute. The finally block closes the
				// last one and the statement, and returns the connection to DBManager, ignoring
				// errors while closing.
				oResultSet.close();
			}

		} catch (SQLException e) {
			 // SQL errors are wrapped in a WCMException with code 40 and an empty message.
			 throw new WCMException(40, "",
			 e);
		} finally {
			if (oResultSet != null)
				try {
					oResultSet.close();
				} catch (Exception e1) {
				}
			if (oPrepStmt != null)
				try {
					oPrepStmt.close();
				} catch (Exception e1) {
				}
			if (oConnection != null)
				try {
					oDBManager.freeConnection(oConnection);
				} catch (Exception e1) {
				}
		}
		if (sDocIds.length() > 1)
			return Documents.findByIds(oUser, sDocIds.substring(1));
		return new Documents(oUser);
	}

	/**
	 * ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT picks one of two modes. One checks each
	 * ViewDocument's own rights and throws on the first failure; the other checks the channels
	 * behind the links. The administrator shortcut applies only in the channel mode.
	 */
	private void validateRight(User oUser, String sChnlDocs1, int nRightIndex, String sAction)
			throws WCMException {
		if (ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT) {
			ViewDocuments oViewDocuments = WCMDocumentHelper.findViewDocumentsByIds(oUser, sChnlDocs1);
			for (int i = 0, nSize = oViewDocuments.size(); i < nSize; i++) {
				ViewDocument oViewDocument = (ViewDocument) oViewDocuments.getAt(i);
				if (oViewDocument == null)
					continue;
				String sDocDescribe = "DocId=" + oViewDocument.getDocId();
				if (!oViewDocument.hasRight(oUser, nRightIndex))
					throw new WCMException(CMyString.format(I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label53",
							"您[{0}]对文档[{1}]没有权限进行{2}"), new String[] { oUser.toString(),
							sDocDescribe, sAction }));
			}
			return;
		}
		if (oUser.isAdministrator())
			return;
		Channels oChannels = findChannelsByChnlDocIds(oUser, sChnlDocs1);
		for (int i = 0, nSize = oChannels.size(); i < nSize; i++) {
			Channel oChannel = (Channel) oChannels.getAt(i);
			if (oChannel == null)
				continue;
			validateRight(oUser, oChannel, nRightIndex, sAction);
		}
	}

	/**
	 * Returns quietly when AuthServer grants the right. Otherwise it throws a message naming the
	 * user, the channel or site, and the action.
	 */
	private void validateRight(User oUser, BaseChannel oSite, int nRightIndex, String sAction)
			throws WCMException {
		if (AuthServer.hasRight(oUser, oSite, nRightIndex))
			return;
		throw new WCMException(I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label56",
				"对不起，您[")
				+ oUser.getName()
				+ I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label57",
						"]没有权限在(")
				+ oSite
				+ I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label58",
						")上执行[")
				+ sAction
				+ I18NMessage.get(
						ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label59", "]操作！"));
	}

	/**
	 * Unlike Channel.findById, this never returns null: an unknown id throws.
	 */
	private Channel findChannelById(int nChannelId) throws WCMException {
		Channel oChannel = Channel.findById(nChannelId);
		if (oChannel == null)
			// 提示：ID为：nChannelId的栏目不存在！
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label61",
					"没有找到指定的栏目[ID=")
					+ nChannelId + "]！");
		return oChannel;

	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}

	/**
	 * Recursively appends a channel's descendants to the shared list. Administrators and creators
	 * (name compared ignoring case) get every descendant. Others get a child only when they hold
	 * the right on it, and descend further while they hold any right value above zero.
	 */
	private void makeChildren(User cmsUser, boolean isAdmin, int nRightIndex,
			 Channels channels, Channel actChannel) throws WCMException {
		List vec = actChannel.getChildren(null);
		if (vec == null || vec.isEmpty())
			return;
		Channel son = null;
		//是否为管理员或栏目创建者
		boolean creatorSame = false;
		RightValue rightvalue = null;
		for (int j = 0, l = vec.size(); j < l; j++) {
			son = (Channel) vec.get(j);
			if (son == null) {
				continue;
			}
			creatorSame = isAdmin || cmsUser.getName().equalsIgnoreCase(son.getCrUserName());
			if (!creatorSame) {
				rightvalue = AuthServer.getRightValue(son, cmsUser);
				if (rightvalue.isHasRight(nRightIndex)) {
					channels.addElement(son);
				}
				if (rightvalue.getValue() >0) {
					makeChildren(cmsUser, isAdmin, nRightIndex, channels, son);
				}
			} else {
				// 不作权限判断，直接加入权限
				channels.addElement(son);
				makeChildren(cmsUser, isAdmin, nRightIndex, channels, son);
			}
		}
	}

	/**
	 * 根据ID查找文档，需要添加页面对象的属性
	 * 参数:ObjectId:ChnlDocId,栏目文档关联Id
	 	  SelectFieldsOfChnlDoc:ChnlDoc需要查询的字段
	 	  SelectFieldsOfDocument:Document需要查询的字段
		  FlowDocId:流程文档关联Id,目的在于查询流程节点对应的浏览权限，如若不进行流程相关操作诶，请忽略该属性
	 */
	public Object findById(MethodContext context) throws Throwable {
		User oUser = getLoginUser();
		// SiteID or ChannelId may scope the lookup, and with neither the scope is null. The
		// requested ChnlDoc and Document field selections are passed through.
		BaseChannel oSite = makeCurrChannelOrSite(context);
		ViewDocument oDocument = ViewDocument.findById(oSite, context.getObjectId(), context.getValue("SelectFieldsOfChnlDoc"),
				context.getValue("SelectFieldsOfDocument"));
		if (oDocument == null)
			throw new WCMException(200006, I18NMessage
					.makeObjectNotFound(new String[] { String.valueOf(context.getObjectId()),
							WCMTypes.getLowerObjName(Document.OBJ_TYPE) }));
		int nFlowDocId = context.getValue("FlowDocId", 0);
		// A positive FlowDocId replaces the right-34 check with a workflow check, but only when
		// ObjectId is also positive.
		if (nFlowDocId > 0 && context.getObjectId() > 0) {
			WCMProcessServiceHelper.validateWorkFlowRight(oUser, Document.findById(oDocument
					.getDocId()), nFlowDocId, -1, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label63", "查看"));
		} else if (!oDocument.hasRight(oUser, 34)) {
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label56",
					"对不起，您[")
					+ oUser.getName()
					+ I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label57",
							"]没有权限在(")
					+ oSite
					+ I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label64",
							")上执行[浏览文档]操作！[RecId=")
					+ oDocument.getId() + "]");
		}

	return oDocument;
	}

	/**
	 * 将相关东东还原
	 * 参数:ObjectIds:ChnlDocId，可以多个
		  RestoreAll:是否将当前站点下所有废稿箱数据还原
		  SiteID:当前栏目所在站点
 		  ChannelId:当前操作栏目ID
	 */
	public void restore(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		ChnlDocs oChnlDocs = null;
		BaseChannel oSite = null;
		// RestoreAll checks right 33 on the current channel or site and restores everything there.
		// Otherwise right 33 is checked on the listed links, and only links flagged deleted are
		// restored; the others are left unchanged.
		boolean bAll = context.getValue("RestoreAll", false);
		if (bAll) {
			oSite = this.makeCurrChannelOrSite(context);
			validateRight(oLoginUser, oSite, 33, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label65",
					"恢复回收站的文档"));
		} else {
			String sDocIds = context.getObjectIds();
			validateRight(oLoginUser, sDocIds, 33, I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label65",
					"恢复回收站的文档"));
			oChnlDocs = ChnlDocs.findByIds(oLoginUser, sDocIds);
		}
		if (bAll)
			m_oDocumentMgr.restoreAll(oLoginUser, oSite);
		else {
			ChnlDoc oChnlDoc = null;
			for (int i = 0, nSize = oChnlDocs.size(); i < nSize; i++) {
				oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
				if (oChnlDoc != null && oChnlDoc.isDeleted()) {
					m_oDocumentMgr.restore(oChnlDoc);
				}
			}
		}
	}

	/**
	 * 清除回收站的文档
	 * 参数:SiteID:如果废箱在站点下，则按照站点读写权限
 		  ChannelId:当前操作栏目ID，如果废箱在栏目下，则需要按照栏目权限
	 */
	public void clearRecycle(MethodContext context) throws Throwable {
		User oLoginUser = getLoginUser();
		// Right 33 is checked on the channel or site from makeCurrChannelOrSite before the manager
		// clears its recycle bin.
		BaseChannel oSite = makeCurrChannelOrSite(context);
		validateRight(oLoginUser, oSite, 33, I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label66",
				"清空回收站的文档"));
		m_oDocumentMgr.clearAll(oLoginUser, oSite);
	}

	/**
	 * Returns null when neither SiteID nor ChannelId is positive, and throws when both are. A
	 * channel that is found is also cached in the context as CurrChannel. An id that matches
	 * nothing throws.
	 */
	private BaseChannel makeCurrChannelOrSite(MethodContext context) throws WCMException {
		int nSiteID = context.getValue("SiteID", 0);
		int nChannelId = context.getValue("ChannelId", 0);
		if (nSiteID <= 0 && nChannelId <= 0)
			return null;
		if (nSiteID > 0 && nChannelId > 0) {
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label67",
					"指定的参数有误！同时指定了站点ID[")
					+ nSiteID
					+ I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label68",
							"]和栏目ID[")
					+ nChannelId + "]!");
		}
		BaseChannel oSite = null;
		if (nSiteID > 0) {
			oSite = WebSite.findById(nSiteID);
		}
		if (nChannelId > 0) {
			oSite = Channel.findById(nChannelId);
			context.putContextCacheData("CurrChannel", oSite);
		}
		if (oSite == null)
			throw new WCMException(I18NMessage.get(
					ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label69",
					"指定的参数有误！没有找到指定的站点[ID=")
					+ nSiteID
					+ I18NMessage.get(
							ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label70",
							"]或栏目[ID=") + nChannelId + "]!");
		return oSite;
	}

	/**
	 * 根据id，检测文档被引用的信息 参数:ObjectIds:ChnlDocId，可以多个
	 *  返回：建好的HashMap
	 */
	public String getDocumentRefrences(MethodContext context) throws Exception {
		String r = "";
		String channelIds = context.getValue("ChannelIds");
		String siteIds = context.getValue("SiteIds");
		String sObjectIds;
		String operation = context.getValue("operation");
		// The operation values _forcedelete and _delete (any case) turn on the appendix and
		// image-quote checks.
		boolean bForceDelete = false;
		if(!CMyString.isEmpty(operation) && (operation.equalsIgnoreCase("_forcedelete") || operation.equalsIgnoreCase("_delete"))){
			bForceDelete = true;
		}
		// Without ChannelIds and SiteIds, the ObjectIds are used. Otherwise the ids come from
		// queryRecycle with the same context, and an empty recycle result returns null instead of
		// JSON.
		if(CMyString.isEmpty(channelIds) && CMyString.isEmpty(siteIds)){
			sObjectIds = context.getObjectIds();
		}else{
			ViewDocuments recycle = this.queryRecycle(context);
			if (recycle == null || recycle.size() == 0)
				return null;
			sObjectIds = recycle.getIdListAsString(',');
		}
		context.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(getReferencesByChnlDocIds(sObjectIds, bForceDelete), 0);
	}

	/**
	 * 将相关的删除关系获得
	 */
	private HashMap getReferencesByChnlDocIds(String sChnlDocIds, boolean bForceDelete)
			throws WCMException {
		User oLoginUser = getLoginUser();
		// Requires right 34 on all links, then fills one map per link at that link's position.
		// Skipped links leave a null slot in the docinfo array.
		validateRight(oLoginUser, sChnlDocIds, 34, I18NMessage.get(
				ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label71",
				"浏览"));
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, sChnlDocIds);
		HashMap result =new HashMap(1);
		Object[] datainfo = new Object[oChnlDocs.size()];
		ChnlDoc oChnlDoc = null;
		for (int j = 0; j < datainfo.length; j++) {
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(j);
			if (oChnlDoc == null)
				continue;
			Document doc = oChnlDoc.getDocument();
			if (doc == null)
				continue;
			Channel curr = doc.getChannel();
			if (curr == null)
				continue;
			// Channels that quote the document are listed under refchannels as HTML-filtered
			// names.
			Channels channels = m_oDocumentMgr.getQutoedChannels(doc, 0, null, true);
			HashMap value =new HashMap(9);
			if (channels != null && !channels.isEmpty()) {
				String[] channelNames = new String[channels.size()];
				for (int i = 0; i < channels.size(); i++) {
					Channel channel = (Channel) channels.getAt(i);
					if (channel == null)
						continue;
					channelNames[i] = CMyString.filterForHTMLValue(channel.getDesc());
				}
				value.put("refchannels",channelNames);
			}
			value.put("docid",String.valueOf(doc.getId())); // id
			value.put("doctitle",doc.getTitle());
			value.put("docchnlid",oChnlDoc.getPropertyAsString("DOCCHANNEL"));
			value.put("channelid",oChnlDoc.getPropertyAsString("CHNLID"));
			value.put("channel",CMyString.filterForHTMLValue(curr.getDesc())); // 栏目名
			value.put("modal",String.valueOf(oChnlDoc.getModal()));
			WCMFilter oFilter = new WCMFilter("", "", "");
			// Extra lookups run only in delete mode, for links whose modal value is 1. Appendixes
			// whose RelatePhotoIds equals the document id give the refdocappendixs titles, and
			// documents that quote its image give the refdoccontents titles.
			if (bForceDelete && oChnlDoc.getModal() == 1) {
				// 处理当前文档中的相关文档, 查找引用的是当前文档的其他相关文档
				oFilter.setWhere("RelatePhotoIds=?");
				oFilter.addSearchValues(0, String.valueOf(doc.getId()));
				Appendixes oAppendixes = Appendixes.openWCMObjs(oLoginUser, oFilter);
				if (oAppendixes != null && !oAppendixes.isEmpty()) {
					String[] array = new String[oAppendixes.size()];
					for (int j1 = 0; j1 < oAppendixes.size(); j1++) {
						Appendix appendix = (Appendix) oAppendixes.getAt(j1);
						if (appendix == null)
							continue;
						Document document1 = Document.findById(appendix.getDocId());
						array[j1] = CMyString.filterForHTMLValue(document1.getTitle());
					}
					value.put("refdocappendixs",array);
				}

				// 检测图片引用关系
				IImageLibMgr iImageLibMgr=(IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
				Document document=doc;
				Documents oDocuments =iImageLibMgr.getDocumentsQuoteImage(document.getId());

				if (oDocuments == null || oDocuments.isEmpty())
					;
				else {
					String[] array = new String[oDocuments.size()];
					for (int j1 = 0; j1 < oDocuments.size(); j1++) {
						Document document1 = (Document) oDocuments.getAt(j1);
						if (document1 == null)
							continue;
						array[j1] = CMyString.filterForHTMLValue(document1.getTitle());
					}
					value.put("refdoccontents",array);
				}
			}
			datainfo[j] = value;
		}
		result.put("docinfo", datainfo);
		return result;
	}

	public int findChnlDocId(MethodContext context) throws Throwable {

		// A nonzero ChnlDocId is returned as it is. Otherwise the link is looked up by docId and
		// channelId, and 0 is returned when none matches.
		int nChnlDocId = context.getValue("ChnlDocId", 0);
		if (nChnlDocId != 0)
			return nChnlDocId;
		int nDocId = context.getValue("docId", 0);
		int nChannelId = context.getValue("channelId", 0);
		ChnlDoc oChnlDoc = ChnlDoc.findByDocAndChnl(nDocId , nChannelId);
		if(oChnlDoc!=null)
			return oChnlDoc.getId();
		return 0;
	}
	
	/**
	 * 
	 * 移动栏目下所有文档
	 * 把指定栏目(或子孙栏目)的文档移动到指定栏目
	 * 参数:FromChannelId:源栏目Id
	 	   ToChannelId:目标栏目Id
	 */
	public Reports moveAll(MethodContext oContext) throws Throwable {
		User oUser = getLoginUser();
		int nFromChannelId = oContext.getValue("FromChannelId", 0);
		Channel oFromChannel = findChannelById(nFromChannelId);
		Channel oToChannel = findChannelById(oContext.getValue("ToChannelId", 0));
		// A target with a negative status returns null without moving anything.
		if(oToChannel.getStatus()<0)
			return null;
		// Right 56 is checked on the source and right 31 on the target. The labels come from
		// DocumentServiceProvider's message keys.
		validateRight(oUser, oFromChannel, 56, I18NMessage.get(
				DocumentServiceProvider.class, "DocumentServiceProvider.label37", "移动"));
		validateRight(oUser, oToChannel, 31, I18NMessage.get(
				DocumentServiceProvider.class, "DocumentServiceProvider.label38", "添加"));
		WCMFilter oFilter = SearcherTool.getFilterFromList(oContext, Channels.findByIds(oUser,
				nFromChannelId + ""));
		// The source-channel condition is appended only when the list filter already has a where
		// clause; for example "DocStatus>0" becomes "DocStatus>0 and ( chnlId=12)".
		if (!CMyString.isEmpty(oFilter.getWhere())) {
			if (oFilter.getWhere().length() > 0) {
				oFilter.setWhere(oFilter.getWhere() + " and "
						+ "( chnlId=" + nFromChannelId + ")");
			} else
				oFilter.setWhere("( chnlId=" + nFromChannelId + ")");
		}
		
		ViewDocuments documents = new ViewDocuments(oUser, 1, 1);
		// A page size of 0 or less becomes -1 before the list is opened.
		if (oContext.getPageSize() > 0) {
			documents.setPageSize(oContext.getPageSize());
		} else {
			documents.setPageSize(-1);
		}

		documents.open(oFromChannel, oFilter);
		ContextParameters.set0(true);
		return m_oDocumentMgr.moveDocumentsToChannel(documents, oFromChannel, oToChannel);
		
	}
	
	/**
	 * 
	 * 复制图片接口
	 */
	public String cloneFile(MethodContext oContext) throws Throwable {
		String sourcefile = oContext.getValue("Sourfile");
		// The first two characters of the source name are passed as the second argument of
		// copyWCMFile, so names shorter than two characters throw.
		return FilesMan.getFilesMan().copyWCMFile(sourcefile, sourcefile.substring(0,2));
	}
	
	/**
	 * 
	 * 上传图片接口
	 */
	public String uploadImg(MethodContext oContext) throws Throwable{
		String sourcefile = oContext.getValue("Sourfile");
		// Returns null unless the source is a public http URL without a forbidden extension. The
		// file is downloaded to the next W0 path with the same extension and then copied. Any
		// exception also yields null.
		if (!HTMLContent.isPublicHttpUrl(sourcefile) || FileHelper.isForbidFileExt(sourcefile)) {
			return null;
		}
		try {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			String targetFile = oFilesMan.getNextFilePathName("W0", CMyFile.extractFileExt(sourcefile));
			CMy3WLib.getFile(sourcefile, targetFile);
		return oFilesMan.copyFile(targetFile, "W0", false);
		}catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * 查询trs服务器的文档库
	 * @param oContext
	 * @throws Exception
	 */
	public Object trsQuery(MethodContext oContext) throws Exception {
		DatasFromTRSServer trs = new DatasFromTRSServer();
		String docTitle = oContext.getValue("docTitle");
		if(docTitle != null && !docTitle.trim().equals("")) {
			// Single quotes are stripped from the title before it is embedded, so O'Neil gives the
			// condition IR_URLTITLE = '%ONeil%'.
			trs.setWhere("IR_URLTITLE = '%" + CMyString.replaceStr(docTitle, "'", "") + "%'");
		}
		return trs.getDatasFromTRSServer(oContext.getPageIndex(), oContext.getPageSize());
	}
	
	/**
	 * 保存trs的相关配置
	 * @param oContext
	 * @throws Exception
	 */
	public void saveTRSConfig(MethodContext oContext) throws Exception {
		User oUser = getLoginUser();
		// A missing login user or a non-administrator is refused. The five settings are then
		// written one by one, so a failure partway leaves the earlier ones updated.
		if (oUser == null || !oUser.isAdministrator())
			throw new WCMException("只有系统管理员才能修改检索服务器配置！");
		ConfigServer cs = ConfigServer.getServer();
		cs.updateConfigValue("TRSSERVER_HOST", oContext.getValue("host"));
		cs.updateConfigValue("TRSSERVER_PORT", oContext.getValue("port"));
		cs.updateConfigValue("TRSSERVER_USER", oContext.getValue("user"));
		cs.updateConfigValue("TRSSERVER_PWD", oContext.getValue("pwd"));
		cs.updateConfigValue("TRSSERVER_DB", oContext.getValue("db"));
	}
	
	/**
	 * 查找文档，搜索时按创建用户分组
	 * @throws Exception 
	 */
	public Object queryForGroup(MethodContext oContext) throws Exception {
		User oUser = getLoginUser();
		int nGroupId = oContext.getValue("GroupId", 0);
		Group oGroup = Group.findById(nGroupId);
			
		ViewDocuments oViewDocuments = new ViewDocuments(oUser, 1, 1);
		
		String channelIds = oContext.getValue("ChannelIds");//取栏目id的级联
		String siteIds = oContext.getValue("SiteIds");//取站点id的id
		int siteType = oContext.getValue("SiteType", -1);
		
		CMSBaseObjs objects = null;
		int nRightIndex = 30;
		boolean inChannelsHost = false;
		// Scope selection follows query. With nothing specified, the sites on which the user holds
		// right 30 are used instead of the visible sites.
		if (channelIds != null && channelIds.length() > 0) {
			objects = Channels.findByIds(oUser, channelIds);
			inChannelsHost = true;
		} else if(siteIds != null && siteIds.length() > 0 ){
			objects = WebSites.findByIds(oUser, siteIds);
		} else if(siteType >= 0){
			objects = WebSiteHelper.getWebSitesByType(oUser, siteType, null);
		}
		else{
			//如果用户没有指定任何site或channel，则取当前用户有权限的站点
			objects = WebSiteHelper.getWebSitesByRightIndex(oUser,nRightIndex,new WCMFilter(),null,true);
		}
		Channels oQueryChannels = null;
		boolean isAdmin = oUser.isAdministrator();
		if (inChannelsHost) {
			//从系统配置参数中获取是否包含子栏目
			String sStatByCumulative = ConfigServer.getServer().getSysConfigValue("STAT_BY_CHANNELECUMULATIVE", "TRUE");
			oQueryChannels = makeChannelsWithRightOfChannels(oUser, isAdmin, objects,
					nRightIndex, "TRUE".equalsIgnoreCase(sStatByCumulative));
		} else {
			oQueryChannels = makeChildChannelsWithRightOfSites(oUser, isAdmin, nRightIndex, objects);
		}	
		if (oQueryChannels.isEmpty()){
			return oViewDocuments;
		}
		
		Users allusers = new Users(oUser);
		
//      判断该分组下的用户是否是系统管理员
		Groups allgroups = oUser.getGroups();
		// A CrUser name selects that user alone. With a GroupId, the group's users are taken when
		// the login user administers that group or an ancestor, or is a system administrator;
		// otherwise only the login user is taken. Without a group, the list holds the login user
		// (unless a system administrator) plus users of each group the login user administers.
		String userName = oContext.getValue("CrUser");
		if(userName != null && !"".equals(userName)) {
			allusers.addElement(User.findByName(userName));
		} else {
			if (nGroupId != 0) {
				// 判断该分组是否含有系统管理员组
				Group thisgroup = oGroup;
				boolean isParent = false;
				Group parentGroup = thisgroup.getParent();
				while(parentGroup != null) {
					if(parentGroup.isAdministrator(oUser)) {
						isParent = true;
						break;
					}
					parentGroup = parentGroup.getParent();
				}
				if(thisgroup.isAdministrator(oUser) || oUser.isAdministrator() || isParent) {
					allusers = SearcherTool.getAllUsers(oGroup, oUser);
				} else {
					allusers.addElement(oUser);
				}
			} else {
				if(!oUser.isAdministrator()) {
					allusers.addElement(oUser);
				}
				for(int i=0;i<allgroups.size();i++) {
					Group group = (Group)allgroups.getAt(i);
					if(group.isAdministrator(oUser)) {
						allusers.addElements(SearcherTool.getAllUsers(group, oUser));
					}
				}
			}
		}
		Users users = new Users(oUser);
		// 过滤掉不用的user
		for (int i = 0; i < allusers.size(); i++) {
			if (allusers.getAt(i) != null)
				users.addElement(allusers.getAt(i));
		}
		allusers = users;
		WCMFilter oFilter = new WCMFilter("", "", "");
		String StrWhere = "WCMChnlDoc.DocStatus > 0 ";
		
		// 是否进入统计
		boolean bInStat = oContext.getValue("IsInStat", false);
		// IsInStat adds conditions on Modal, site id and channel id, and excludes status 1028.
		if(bInStat){
			StrWhere += "and Modal>0 and  WCMChnlDoc.SITEID>0 and  WCMChnlDoc.CHNLID>0 and WCMChnlDoc.DocStatus != 1028 ";
		}
		
		User tempuser = null;
		// With three users, the where clause becomes "WCMChnlDoc.DocStatus > 0 and
		// (WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ?)", with their
		// names bound at positions 0 to 2. A single user gets a plain equality, and no users
		// leaves only the status condition.
		if (allusers != null && allusers.size() > 0) {
			if (allusers.size() == 1) {
				tempuser = (User) allusers.getAt(0);
				StrWhere += "and WCMChnlDoc.Cruser = ?";
				oFilter.setWhere(StrWhere);
				oFilter.addSearchValues(0, User.findById(tempuser.getId()).getName());
			} else {
				for(int h=0;h<allusers.size();h++) {
					tempuser = (User)allusers.getAt(h);
					if(h == 0) {
						StrWhere += "and (WCMChnlDoc.CrUser = ? or ";
					} else if(h !=  allusers.size()-1){
						StrWhere += "WCMChnlDoc.CrUser = ? or ";
					} else {
						StrWhere += "WCMChnlDoc.CrUser = ?)";
					}
					oFilter.setWhere(StrWhere);
					oFilter.addSearchValues(h,
							User.findById(tempuser.getId()).getName());
				}
			}

		} else {
			oFilter.setWhere(StrWhere);
		}
		WCMFilter oFilter1 = SearcherTool.getFilterFromList(oContext,objects);
		WCMFilter oFilterCopyOnly = SearcherTool.getFilterForCopyOnly(oContext);
		oFilter1.mergeWith(oFilterCopyOnly);
		oFilter1.mergeWith(oFilter);
		// Without an order from the request, results are sorted by creator name in ascending
		// order.
		if (CMyString.isEmpty(oFilter1.getOrder()))
			oFilter1.setOrder("WCMChnlDoc.CrUser asc");
		
		oViewDocuments.setSelectFields(oContext.getValue(
				"ChnlDocSelectFields"), oContext
				.getValue("DocumentSelectFields"));
		oViewDocuments.setPageSize(oContext.getPageSize());
		oViewDocuments.setCurrPage(oContext.getPageIndex());
		/**
		 * 指定使用指定用户名的查询
		 */
		oViewDocuments.setRightIndex(64);//必须先设置权限指标值
		oViewDocuments.setNeedWithAuthFilter(oUser, true);
		// The list is opened over the permitted channels with the merged scope, copy-only and
		// creator filters.
		oViewDocuments.open(oQueryChannels, oFilter1);
		return oViewDocuments;
	}
	
	
	/**
	 * 以当前的登陆用户编辑ChnlDocIds相应的内容
	 * 参数:ChnlDocIds:ChnlDocId,可以多个
		 以及待修改的属性及值
	 */
	public void editDocuments(MethodContext context) throws Exception{
		// EditAll runs query() with PageSize forced to -1 and edits every hit; otherwise
		// ChnlDocIds is used. An empty id list returns without any change.
		boolean bAllDoc=context.getValue("EditAll",false);
		String sChnlDocIds="";
		if(bAllDoc){
			//如果是全选
			context.setValue("PageSize",-1);
			ViewDocuments viewDocuments=(ViewDocuments)query(context);
			sChnlDocIds= viewDocuments.getIdListAsString();
		}else
		{
			sChnlDocIds=context.getValue("ChnlDocIds");
		}
		if(CMyString.isEmpty(sChnlDocIds))
		    return;
		User loginUser = ContextHelper.getLoginUser();
		WCMFilter filter=new WCMFilter("","recid in(?)","");
		int[] sids=CMyString.splitToInt(sChnlDocIds,",");
		// One placeholder per id, so "5,8,9" becomes "recid in(?,?,?)" with 5, 8 and 9 bound,
		// replacing the initial where text.
		String sqlWhere="recid in(";
		//在此处得到对象的选项
		for (int i=0;i<sids.length;i++){
			 sqlWhere+="?";
			 filter.addSearchValues(sids[i]);
			 if (i<sids.length-1) sqlWhere+=",";
		}
		 sqlWhere+=")";
		filter.setWhere(sqlWhere);

		//根据传人的记录id循环更改	
		changeViewDocsProperties(ChnlDocs.openWCMObjs(loginUser,filter),context);
	}
	/**
	 * Links where the user lacks right 32 are skipped without notice. For the others, request
	 * properties are applied first to the document and then to the link, each saved straight
	 * after, with {"CHNLID"} passed as the helper's property-name argument.
	 */
	private void changeViewDocsProperties(ChnlDocs oChnlDocs, MethodContext oContext) throws WCMException
	  {
	    User loginUser = ContextHelper.getLoginUser();
	    ChnlDoc oChnlDoc = null;

	    if (oChnlDocs == null)
	      return;
	    for (int i = 0; i < oChnlDocs.size(); i++)
	    {
	      oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
	      if (oChnlDoc == null)
	        continue;
	      //在本栏目和副栏目中检测权限
			if(!hasRight(loginUser, oChnlDoc , 32))//用户必须有编辑权限才能修改内容
				continue;

			String[] webpropertynames={"CHNLID"};
			Document oDocument =(Document) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, oContext, oChnlDoc.getDocument(), webpropertynames);
			oDocument.save(loginUser);
			oChnlDoc=(com.calbedor.components.wcm.content.persistent.ChnlDoc)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, oContext, oChnlDoc, webpropertynames);
			oChnlDoc.save(loginUser);
	    }
	  }
	/**
	 * Resolves the link's channel and document and checks the document-level right for them.
	 */
	private boolean hasRight(User user, ChnlDoc oChnlDoc, int rightIndex) throws WCMException
	{
		return DocumentAuthServer.hasRight(user,oChnlDoc.getChannel(),oChnlDoc.getDocument(),rightIndex);

	}
	 /**
	 * 接收DocumentIds和DocLevel两个参数来批量修改这些文档的密级
	 * 参数：DocumentIds:逗号分隔的文档ID字符串
	   DocLevel:指定的密级Id,默认为删除该文档的密级
	 */
	 public void changeDocLevel(MethodContext context) throws Throwable{
	   // Ids are split on commas and parsed one at a time, so a non-numeric entry throws
	   // NumberFormatException after earlier documents were already saved. Missing documents and
	   // documents without right 61 are skipped without notice.
	   String sDocumentIds=context.getValue("DocumentIds");
	   if(CMyString.isEmpty(sDocumentIds))
	     throw new WCMException("指定的DocumentIds为空");
	   int nDocLevel=context.getValue("DocLevel",0);
	   // A positive DocLevel must exist; a value of 0 or below is applied as given.
	   if(nDocLevel>0&&DocLevel.findById(nDocLevel)==null)
	      throw new WCMException("指定的文档密级[id="+nDocLevel+"]不存在");
	   User oUser=getLoginUser();
	   String[] sDocIdArray=sDocumentIds.split(",");
	   Document oDocument=null;
	   for(int i=0;i<sDocIdArray.length;i++){
	     oDocument=Document.findById(Integer.parseInt(sDocIdArray[i]));
	     if(oDocument==null)
	       continue;
	    if(hasRight(oUser, oDocument.getChannel(), oDocument, 61)){
	     oDocument.setDocLevel(nDocLevel);
	     oDocument.save(oUser);
	    }
	   }
	 }
}
