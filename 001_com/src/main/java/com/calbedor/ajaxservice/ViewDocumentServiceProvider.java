/*
 * Serves service calls on document references (ChnlDoc records that place a document in a
 * channel): status changes, copy, quote, mirror and move between channels, deletion, export,
 * publishing, preview, recycle-bin restore and clearing, searches, and lookups of relations,
 * appendixes and extension fields. Most public methods read their parameters and target ids from
 * the MethodContext and take the login user from ContextHelper. They check rights through the
 * validateRight or hasRight overloads, then hand the work to manager objects that the constructor
 * creates once through DreamFactory. Batch operations mostly collect per-item outcomes in a
 * Reports list and keep going, while single-object lookups throw WCMException. query, queryRecycle
 * and queryForGroup share makeChannelsWithRightOfChannels and makeChildChannelsWithRightOfSites to
 * narrow the searchable channels before documents are opened.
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
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.element.PublishElementsListImpl;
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
import com.calbedor.infra.util.Report;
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 文档信息的服务提供类
 */
public class ViewDocumentServiceProvider implements 
    ISelfDefinedServiceProvider, IDeleteServiceProvider, IQueryServiceProvider, IFindByIdServiceProvider {
    
    /**
     * Class-level logger; publish failures and the fallback when the configured search engine
     * cannot be created are written here.
     */
    private static Logger logger = Logger.getLogger(ViewDocumentServiceProvider.class);
    
    /**
     * Document manager that does the persistent work for status changes, delete, save, move,
     * restore and recycle clearing. It is set once in the constructor and shared by every call on
     * this instance.
     */
    private DocumentMgr m_oDocumentMgr = null;
    /**
     * Publish server singleton used to publish single contents, publish content lists per folder
     * and build preview URLs.
     */
    private PublishServer m_oPublishServer = null;
    
    /**
     * Transmit type codes passed from copy, quote and mirror into transmit. makeTransmitDesc and
     * the per-channel transmit both switch on these values, so a new type needs a case in both:
     * without one, the description stays null and the switch adds no report.
     */
    private static final int TRANSMIT_COPY = 1;
    private static final int TRANSMIT_QUOTE = 2;
    private static final int TRANSMIT_MIRROR = 3;
    /**
     * Parameterized lookup of a document's creator name by DocId. export uses it to keep documents
     * that the login user created even when a per-document right denies export.
     */
    private static final String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";
    
    /**
     * The remaining managers are each resolved by id through DreamFactory in the constructor and
     * are not reassigned afterwards.
     */
    private RelationMgr m_oRelationMgr = null;
    private AppendixMgr m_oAppendixMgr = null;
    private DocReplyMgr m_oDocReplyMgr = null;
    private ContentExtFieldMgr m_oExtFieldMgr = null;
    private IImageLibMgr m_oImageLibMgr = null;
    private IDocumentTransmitorFactory m_oDocumentTransmitorFactory = null;
    
    /**
     * System configuration key read by makeChildChannelsWithRightOfSites. A value of "true" in any
     * case, or exactly "1", limits site-wide searches to channels that no other channel of the
     * site names as parent.
     */
    private static String sQueryLeafChannelMode="QUERY_LEAF_CHANNEL_MODE";
    /**
     * Key file location under the application root, handed to PreviewURLSign when preview URLs are
     * signed in preview.
     */
    public static final String KEY_PRIVATE_PREVIEW_ACCESS = 
        ConfigConstants.DIR_APPROOT + "private_platform_log.key";
    
    /**
     * Builds every collaborator up front; the methods below use these fields without checking them
     * for null.
     */
    public ViewDocumentServiceProvider(){
        this.m_oPublishServer = PublishServer.getInstance();
        this.m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
        this.m_oRelationMgr = (RelationMgr)DreamFactory.createObjectById("RelationMgr");
        this.m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
        this.m_oDocReplyMgr = (DocReplyMgr)DreamFactory.createObjectById("DocReplyMgr");
        this.m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");
        this.m_oImageLibMgr = (IImageLibMgr)DreamFactory.createObjectById("IImageLibMgr");
        this.m_oDocumentTransmitorFactory = (IDocumentTransmitorFactory)DreamFactory.createObjectById("IDocumentTransmitorFactory");
    }
    
    /**
     * 改变文档状态
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"changeStatus"方法的描述
     * @throws Throwable 运行过程中的所有异常
     */
    public void changeStatus(MethodContext _methodContext) throws Throwable{
        // The login user comes from the request context through getLoginUser and is used for every
        // right check and lookup below.
        User loginUser = this.getLoginUser();
        // A missing StatusId is read as 0 and looked up like any other id; only a null result
        // raises error 1100.
        Status status = Status.findById(_methodContext.getValue("StatusId", 0));
        if(status == null){
            throw new WCMException(1100,
                    I18NMessage.get(ViewDocumentServiceProvider.class,
                    "ViewDocumentServiceProvider.label1", 
                    "指定的文档状态不存在！"));
        }
        // The right that is checked comes from the target status itself, so different target
        // statuses can need different rights. On failure, the status display name is appended to
        // the operation description in the message.
        this.validateRight(loginUser, _methodContext.getObjectIds(), 
                status.getRightIndex(), I18NMessage.get(
                        ViewDocumentServiceProvider.class, 
                        "ViewDocumentServiceProvider.label2", 
                        "改变文档状态为[") + status.getDisp() + "]");
        
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        // ExcludeTrashed defaults to false. When it is set, a reference with a negative status id
        // throws out of the loop, and references handled earlier in the loop keep their new
        // status.
        boolean bExcludeTrashed = _methodContext.getValue("ExcludeTrashed",
                false);
        // set0 records whether more than one reference is processed. The matching get0 sits in the
        // finally block so it runs even when a status change throws, which means the two calls
        // must stay paired.
        ContextParameters.set0(chnlDocs.size() > 1);
        try {
            int nSize = chnlDocs.size();
            for (int i = 0; i < nSize; i++) {
                ChnlDoc chnldoc = (ChnlDoc) chnlDocs.getAt(i);
                // Null entries and references whose status id is already 1028 are skipped
                // silently, with no report and no exception.
                if (chnldoc == null || chnldoc.getStatusId() == 1028){
                    continue;
                }
                if(bExcludeTrashed && chnldoc.getStatusId() < 0){
                    throw new WCMException(I18NMessage.get(
                            ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label3", "[文档-")
                            + chnldoc.getId()
                            + I18NMessage.get(
                                    ViewDocumentServiceProvider.class,
                                    "ViewDocumentServiceProvider.label4",
                                    "]尚在废稿箱中，您暂时无法对其进行此操作！"));
                }
                this.m_oDocumentMgr.changeStatus(status.getId(), chnldoc);
            }
        } finally {
            ContextParameters.get0();
        }
    }
    
    /**
     * 复制选择的文档列表到目标栏目下
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"copy"方法的描述
     * @return Reports 执行文档复制的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports copy(MethodContext _methodContext) throws Throwable{
        User loginUser = this.getLoginUser();
        // ToChannelIds may name several targets. transmit drops the targets that are missing or
        // that a non-administrator cannot create in, then copies each selected reference into each
        // remaining target.
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());
        return this.transmit(loginUser, chnlDocs, toChannels, ViewDocumentServiceProvider.TRANSMIT_COPY);
    }
    
    /**
     * 引用选择的文档列表到目标栏目下
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"quote"方法的描述
     * @return Reports 执行文档引用的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports quote(MethodContext _methodContext) throws Throwable{
        User loginUser = this.getLoginUser();
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        // isPhoto is passed on as a string. Only a value that equals "true" after trimming
        // switches the report wording to the picture label; any other value, null included, keeps
        // the document wording.
        String isPhoto = _methodContext.getValue("isPhoto");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());
        return this.transmit(loginUser, chnlDocs, toChannels, ViewDocumentServiceProvider.TRANSMIT_QUOTE,isPhoto);
    }
    
    /**
     * 镜像选择的文档列表到目标栏目下
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"mirror"方法的描述
     * @return Reports 执行文档镜像的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports mirror(MethodContext _methodContext) throws Throwable{
        // Same flow as copy and quote, with the mirror type; the wording stays that of documents
        // because the four-argument transmit passes "false".
        User loginUser = this.getLoginUser();
        String sToChannelIds = _methodContext.getValue("ToChannelIds");
        Channels toChannels = Channels.findByIds(loginUser, sToChannelIds);
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());
        return this.transmit(loginUser, chnlDocs, toChannels, ViewDocumentServiceProvider.TRANSMIT_MIRROR);
    }

    /**
     * 移动选择的文档列表到目标栏目下
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"move"方法的描述
     * @return Reports 执行文档移动的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports move(MethodContext _methodContext) throws Throwable{
        User loginUser = this.getLoginUser();
        // ToChannelId is a single id. findChannelById throws when no channel has it, so toChannel
        // is used below without a null check.
        Channel toChannel = this.findChannelById(_methodContext.getValue("ToChannelId", 0));
        String sEntryName=I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label19",
                "文档");
        String isPhoto = _methodContext.getValue("isPhoto");
        // Only the label changes for pictures; the same isPhoto string is also passed on to
        // DocumentMgr.moveTo through the private move.
        if(isPhoto != null && isPhoto.trim().equals("true")) {
			sEntryName=I18NMessage.get(ViewDocumentServiceProvider.class,
	                "ViewDocumentServiceProvider.label74",
	                "图片");
        }  
        // Cluster target channels skip the right-31 check, and administrators pass it through the
        // private hasRight. Any other user without the right gets an exception before any
        // reference is loaded.
        boolean bIsCluster = false;  
        bIsCluster = toChannel.isCluster();
        String sChnlInfo = toChannel.getId() + ",Name=" + toChannel.getDispDesc();
        if(!bIsCluster && !this.hasRight(loginUser, toChannel, 
                31)){
            throw new WCMException(CMyString.format(I18NMessage.get(
                    ViewDocumentServiceProvider.class,
                    "ViewDocumentServiceProvider.label5",
                    "移动失败:没有权限在目标栏目下创建{1}[ID={0}]!"),
                    new String[] { sChnlInfo ,sEntryName}), null);
        }
        
        // References are loaded only after the target check, so a refused target never touches the
        // documents.
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext.getObjectIds());
        ContextParameters.set0(chnlDocs.size() > 1);
        
        // The per-reference checks and the moves happen in the private move overload, which
        // records failures in the report list instead of throwing.
        return this.move(loginUser, chnlDocs, toChannel,isPhoto);
    }
    
    /**
     * Loads the hot-word links for a channel; the channel's ContentLinkType attribute selects
     * which link set applies.
     */
    private ContentLinks getContentLinks(User loginUser, Channel channel) throws Throwable {    	
    	// Throws WCMException when right 13 is missing on the channel; replaceContentLink catches
    	// it and records a failure for that channel.
    	this.validateRight(loginUser, channel, 13, I18NMessage.get(
                ViewDocumentServiceProvider.class, 
                "ViewDocumentServiceProvider.label6", 
                "获取内容超链接的信息"));
    	
    	// A missing or non-numeric attribute leaves the type at 0. A null attribute also ends
    	// here, because Integer.parseInt(null) throws NumberFormatException.
    	int nLinkType = 0;
    	try {
        	String sLinkType = channel.getAttributeValue("ContentLinkType");
        	nLinkType = Integer.parseInt(sLinkType);
    	} catch(NumberFormatException e) {}
    	
    	// The collection is created before the type check so the method always returns a non-null,
    	// possibly empty, ContentLinks.
    	ContentLinks links = new ContentLinks(loginUser);
    	
    	// 如果未指定任何链接类型则返回空的链接集合
    	if(nLinkType <= 0) {
    		return links;
    	}
    	
    	// 按指定的链接类型查询
    	WCMFilter filter = new WCMFilter("", "ContentLinkType=?", "");
    	// Example: a ContentLinkType attribute of "3" opens only links whose ContentLinkType
    	// column equals 3.
    	filter.addSearchValues(0, nLinkType);
    	links.open(filter);
    	
    	return links;
    }
    
    /**
     * 替换文档中的热词
     * @param _methContext 上下文，其中可指定的参数具体参考ant文件中"replaceContentLink"方法的描述
     * @return Reports 热词替换的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports replaceContentLink(MethodContext _methContext) throws Throwable{
        // Reads the selected references and rewrites the HTML of each document so that hot words
        // of its channel become links.
        User loginUser = this.getLoginUser();
        // Right 33, the same index delete checks, is required on all references up front; a denial
        // throws before any document is touched.
        this.validateRight(loginUser, _methContext.getObjectIds(), 33, I18NMessage.get(ViewDocumentServiceProvider.class,
		"ViewDocumentServiceProvider.label7", "删除"));
        ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _methContext.getObjectIds());
        Reports reports = new Reports(I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label8", "文档热词替换"));
        
        // Per-channel cache keyed by channel id, so the links and the pattern are built once per
        // channel even when many documents share it. The array length holds the outcome: 0 means
        // the lookup failed, 1 means the channel has no links, 2 holds the pattern text and the
        // name map.
        HashMap oCachedInfos = new HashMap(1);
        int nSize = chnldocs.size();
        for(int i = 0; i < nSize; i++) {
        	ChnlDoc chnldoc = (ChnlDoc)chnldocs.getAt(i);
        	if(chnldoc == null) continue;
        	
        	Channel channel = chnldoc.getChannel();
        	if(channel == null) continue;
        	
        	Integer oKey = new Integer(channel.getId());
        	Object[] contentLinksInfo = (Object[])oCachedInfos.get(oKey);
        	// The first document seen for a channel builds and caches the channel's info; later
        	// documents of the same channel take the else branch and repeat the cached outcome in
        	// a report of their own.
        	if(contentLinksInfo == null) { 
    			try {
    				ContentLinks links = this.getContentLinks(loginUser, channel);
    				if(links.size() == 0) {
    					reports.addSucessedReport(I18NMessage.get(ViewDocumentServiceProvider.class, 
    					    "ViewDocumentServiceProvider.label9", "[栏目-") 
    						 + channel.getId() + I18NMessage.get(ViewDocumentServiceProvider.class, 
    						"ViewDocumentServiceProvider.label10", "]上没有热词，不需要替换."));
    					oCachedInfos.put(oKey, new Object[1]);
    					continue;
    				}
    				
    				// Example: links named "A.B" and "cat" give the pattern
    				// (?im)(\QA.B\E|\Qcat\E). Pattern.quote keeps dots and other metacharacters
    				// literal, the i flag makes matching case-insensitive and m turns on multiline
    				// mode.
    				contentLinksInfo = new Object[2];
    				String sRegExp = "";
    				HashMap oHashTmp = new HashMap();
    				for(int mIdx = 0; mIdx < links.size(); mIdx++) {
    					ContentLink oContentLink = (ContentLink)links.getAt(mIdx);
    					if(mIdx != 0) sRegExp += '|';
    		            sRegExp += Pattern.quote(oContentLink.getName());
    		            // Names are stored in upper case so a match of any casing can be mapped
    		            // back to its link in doCLReplace. Two links whose names differ only by
    		            // case share one key, and the later one wins.
    		            oHashTmp.put(oContentLink.getName().toUpperCase(), 
    		                oContentLink);    					
    				}
    				contentLinksInfo[0] = "(?im)(" + sRegExp + ')';
    				contentLinksInfo[1] = oHashTmp;
    				oCachedInfos.put(oKey, contentLinksInfo);
    			} catch(Throwable tx) {
    				reports.addFailedReport(I18NMessage.get(ViewDocumentServiceProvider.class, 
    						"ViewDocumentServiceProvider.label11", "您在[栏目-") + channel.getId() 
    		            + I18NMessage.get(ViewDocumentServiceProvider.class, 
    		            	"ViewDocumentServiceProvider.label12", 
    		            	"]上没有获取替换热词的权限."), tx);
    		        oCachedInfos.put(oKey, new Object[0]);
    				continue;
    			}
        	} else {
    			// Cached outcomes are reported again for each further document of the channel, so
    			// one channel can add several identical reports.
    			if(contentLinksInfo.length == 0) {
    				reports.addFailedReport(I18NMessage.get(ViewDocumentServiceProvider.class, 
    					"ViewDocumentServiceProvider.label11", "您在[栏目-") + channel.getId()
    	                + I18NMessage.get(ViewDocumentServiceProvider.class, 
    	                	"ViewDocumentServiceProvider.label12", 
    	                	"]上没有获取替换热词的权限."), null);
    				continue;
    			} else if(contentLinksInfo.length == 1) {
					reports.addSucessedReport(I18NMessage.get(ViewDocumentServiceProvider.class, 
						"ViewDocumentServiceProvider.label9", "[栏目-")
						+ channel.getId() + I18NMessage.get(ViewDocumentServiceProvider.class, 
						"ViewDocumentServiceProvider.label10", "]上没有热词，不需要替换."));
					continue;
    			}
        	}
        	
        	// Documents are loaded only after the channel outcome is settled, so channels without
        	// links or without the right never load their documents.
        	Document document = chnldoc.getDocument();
        	if(document == null) continue;
        	
        	// The replacement changes the in-memory document before the edit lock is taken. If
        	// validCanEditAndLock throws, the changed HTML is not saved and the document gets a
        	// failure report.
        	String sHtml = document.getHtmlContent();
        	sHtml = this.doCLReplace(sHtml, contentLinksInfo);
        	document.setHtmlContent(sHtml);
        	try {
        		document.validCanEditAndLock(loginUser);
        		this.m_oDocumentMgr.save(document);
        		reports.addSucessedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class, 
					"ViewDocumentServiceProvider.label14", "文档[{0}]替换热词成功."), 
					new String[]{document.getTitle()}));
        	} catch(WCMException ex) {
    			// Only WCMException is caught here; any other exception from locking or saving
    			// ends the whole request.
    			reports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class, 
    				"ViewDocumentServiceProvider.label15", "文档[{0}]替换热词失败."), 
    				new String[]{document.getTitle()}), ex);
        	}
        }
        return reports;
    }

    /**
     * Rebuilds the HTML by copying the text between matches unchanged and wrapping each match in
     * an anchor built from its link's URL and title.
     */
    private String doCLReplace(String _sOrigHtml, Object[] _oContentLinksInfo) {
		Pattern oPattern = Pattern.compile((String)_oContentLinksInfo[0]);
		Matcher oMatcher = oPattern.matcher(_sOrigHtml);
		String sRetVal = "";
		int nLastStartIndex = 0;
		HashMap oHash = (HashMap)_oContentLinksInfo[1];
		// Matches come left to right without overlap, so nLastStartIndex only moves forward.
		// Example: for "a cat" and a link named "cat", the loop appends "a " and then the anchor
		// for "cat", and the tail after the loop is empty.
		while(oMatcher.find()) {
			int nStartIndex = oMatcher.start();
			int nEndIndex = oMatcher.end();
			sRetVal += _sOrigHtml.substring(nLastStartIndex, nStartIndex);
			// group(0) keeps the casing found in the HTML. The lookup upper-cases it to find the
			// link, while the anchor text keeps the original spelling.
			String sKey = oMatcher.group(0);
			ContentLink oContentLink = (ContentLink)oHash.get(
				sKey.toUpperCase());
			// A match that has no map entry is copied back as it was.
			if(oContentLink != null) {
				sRetVal += "<a name=\"AnchorAddByWCM\" " + "href=\""
					+ oContentLink.getLinkUrl() + "\" " + "_href=\""
					+ oContentLink.getLinkUrl() + "\" " + "title=\""
					+ oContentLink.getLinkTitle() + "\" "
					+ "target=\"_blank\">" + sKey + "</a>";
			} else sRetVal += sKey;
			nLastStartIndex = nEndIndex;
		}
		// Appends whatever follows the last match; with no match at all this is the whole input.
		sRetVal += _sOrigHtml.substring(nLastStartIndex);
		return sRetVal;
	}

	/**
     * 删除文档
     * @param _methContext 上下文，其中可指定的参数具体参考ant文件中"delete"方法的描述
     * @throws Throwable 方法运行过程中的所有异常
     */
    @Override
    public void delete(MethodContext _methContext) throws Throwable{
        User loginUser = this.getLoginUser();
        // Drop defaults to false and is passed straight to DocumentMgr.delete. It also decides
        // whether quoted images are removed for documents of type 20.
        boolean bDrop = _methContext.getValue("Drop", false);
        
        // A positive FlowDocId skips the up-front right check on all references; a per-document
        // workflow check inside the loop takes its place.
        int nFlowDocId = _methContext.getValue("FlowDocId", 0);
        if(nFlowDocId <= 0){
            this.validateRight(loginUser, _methContext.getObjectIds(),
                    33, I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label7",
                    "删除"));
        }
        
        ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _methContext.getObjectIds());
        // Flag set when more than one reference is deleted in this request.
        ContextParameters.set0(chnldocs.size() > 1);
        
        int nSize = chnldocs.size();
        for(int i = 0; i < nSize; i++){
            ChnlDoc chnldoc = (ChnlDoc)chnldocs.getAt(i);
            if(chnldoc == null) continue;
            
            Channel channel = chnldoc.getChannel();
            if(channel == null) continue;
            
            Document document = chnldoc.getDocument();
            if(document == null) continue;
            
			// 流程文档信息
            if(nFlowDocId > 0){
                // The workflow check throws on failure, so a refused document stops the loop, and
                // documents deleted earlier in it stay deleted.
                WCMProcessServiceHelper.validateWorkFlowRight(loginUser, 
                        document, nFlowDocId, 1, I18NMessage.get(
                                ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label7", "删除"));
            }			
			
            // References missing a channel or a document are skipped silently before this call.
            this.m_oDocumentMgr.delete(document, channel, bDrop);
            // Quoted images are cleaned up only after DocumentMgr.delete returned, and only when a
            // type-20 document is dropped.
            if(document.getType() == 20 && bDrop){
                this.m_oImageLibMgr.deleteDocumentQuoteImage(document.getId());
            }
        }
    }

    /**
     * 导出多个文档到一个静态文件中
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"export"方法的描述
     * @return String 导出的静态文件的URL
     * @throws Throwable 方法运行过程中的所有异常
     */
    public String export(MethodContext _methodContext) throws Throwable{
        User loginUser = this.getLoginUser();
        
        // ExportFields is the caller's field list. When extension fields are requested, the names
        // of those that really exist as columns of WCMDOCUMENT are appended to it.
        String sExportFields = _methodContext.getValue("ExportFields");
        boolean bExportExtFields = _methodContext.getValue("ExportExtFields", false);
        boolean bExportAppendix = _methodContext.getValue("ExportAppendix", false);
        boolean bExportAll = _methodContext.getValue("ExportAll", false);

        // 如果需要同时导出扩展字段
        DBManager dbmanager = DBManager.getDBManager();
        // Example: ExportFields "DOCTITLE" plus extension fields F1 and F2 that exist as columns
        // builds "DOCTITLE,F1,F2,", and the trailing comma is then cut. With no ExportFields and
        // no existing extension column the buffer stays empty, and sExportFields keeps its
        // original value.
        if(bExportExtFields){
            ExtendedFields fields = new ExtendedFields(loginUser);
            WCMFilter filter = new WCMFilter("", "TableName=?", "EXTFIELDID asc",
                    "EXTFIELDID,FIELDNAME");
            filter.addSearchValues(0, "WCMDOCUMENT");
            fields.open(filter);
            StringBuffer buff = new StringBuffer(256);
            if(!CMyString.isEmpty(sExportFields)){
                buff.append(sExportFields).append(",");
            }
            
            ExtendedField field = null;
            String sTableName = "WCMDOCUMENT";
            for(int i = 0, p = fields.size(); i < p; i++){
                field = (ExtendedField)fields.getAt(i);
                if(field != null){
                    // getFieldInfo is consulted so that extension fields defined in metadata but
                    // absent as real columns are left out of the export.
                    if(dbmanager.getFieldInfo(sTableName, field.getName()) != null){
                        buff.append(field.getName());
                        buff.append(",");
                    }
                }
            }
            
            if(buff.length() > 0){
                sExportFields = buff.substring(0, buff.length() - 1);
            }
        }
        
        Documents documents = null;
        
        // Filter that carries only the selected field list; it is applied to the documents in the
        // selected-ids branch alone.
        WCMFilter oSelectFieldsFilter = new WCMFilter("", "", "", sExportFields);
        // 如果导出指定栏目下所有的文档
        int nRightIndex = 34;
		// Right 34 is checked on the host in the export-all branch, on the selected references in
		// the other branch, and per document through RightValue when a document defines rights of
		// its own.
		if(bExportAll){
            // 取出站点或栏目
            BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
            // The host comes from SiteID or ChannelId; makeCurrChannelOrSite throws when both are
            // given or the given one is not found.
            this.validateRight(loginUser, oSiteOrChannel, nRightIndex, I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label16", "导出文档"));
            
            ViewDocuments viewDocuments = null;
            // Reuses query with the same context, so the search parameters of the export request
            // decide which references are exported.
            viewDocuments = (ViewDocuments)this.query(_methodContext);
            
            // 提取所有的文档Id列表
			String sIds = "";
			// Builds a comma-separated list of the view results' ids, e.g. ids 5, 8 and 9 give
			// "5,8,9". The test sIds == "" compares references and is true only before the first
			// append, because sIds starts as the same literal.
			for (int i = 0; i < viewDocuments.size(); i++) {
				ViewDocument viewDocument = (ViewDocument) viewDocuments.getAt(i);
				if (viewDocument == null)
					continue;

				int nViewDocId = viewDocument.getId();
				if (sIds == "") {
					sIds = sIds + nViewDocId;
				} else {
					sIds = sIds + "," + nViewDocId;
				}
			}
            
            // 找到所有的文档对象
			documents = Documents.findByIds(loginUser, sIds);
			
			// 检查单个文档是否有导出的权限
			int[] docIdParam = new int[1];
			int nDocId = 0;
			String sCrUser = null;
			String loginUserName = loginUser.getName();
			// One RightValue is reused for every document; load refills it for type code 605 and
			// the current id.
			RightValue rightValue = new RightValue();
			// Walks backwards so removeAt does not shift the indexes still to be visited. Only
			// documents with their own right definitions are checked; for those, a missing right
			// 34 removes the document unless the login user's name equals the stored creator.
			for (int i = documents.size() - 1; i >= 0; i--) {
				nDocId = documents.getIdAt(i);
				if (DocumentAuthServer.isDefineRightOnDocument(nDocId)) {
					rightValue.load(loginUser, 605, nDocId, true);
					if (!rightValue.isHasRight(nRightIndex)) {
						docIdParam[0] = nDocId;

						// The creator is read straight from WCMDocument with the id bound as the
						// only parameter.
						sCrUser = dbmanager.sqlExecuteStringQuery(GET_CRUSER_SQL, docIdParam);

						// 非作者，去除无权访问的文档、
						if (!loginUserName.equals(sCrUser)) {
							documents.removeAt(i, false);
						}
					}
				}
			}
			
        } else {// 如果只导出指定的文档
            // In this branch the ids are reference ids; findDocumentsByChnlDocIds turns them into
            // document ids before loading.
            String sObjIds = _methodContext.getObjectIds();
            
			if (CMyString.isEmpty(sObjIds)){
				// With no selected ids, error 10 is thrown before any right check.
				throw new WCMException(10,
						I18NMessage.get(ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label17", "没有选择要导出的文档"));
			}
			
			this.validateRight(loginUser, sObjIds, nRightIndex, 
                    I18NMessage.get(ViewDocumentServiceProvider.class, "ViewDocumentServiceProvider.label16", "导出文档"));
			
			documents = this.findDocumentsByChnlDocIds(loginUser, sObjIds);
			
			// 重新设置需要呈现的字段列
            documents.setFilter(oSelectFieldsFilter);
		}
        
        // 如果需要导出的文档为空
        if(documents.isEmpty()){
            // This marker string replaces a file URL whenever nothing is left to export, including
            // after per-document filtering removed every entry.
            return "no-available-documents";
        }
        
        // 文档导出服务
        DocumentExporter exporter = (DocumentExporter)DreamFactory
            .createObjectById("DocumentExporter");
        // A new exporter is created for each call; it receives the documents, the final field list
        // and the appendix flag.
        String sExportFile = exporter.export(documents, sExportFields, bExportAppendix);
        
        // The response is marked as HTML before the export file reference is returned.
        _methodContext.setContentTypeIsHTML();
        return sExportFile;
    }

    /**
     * 发布文档列表
     * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"publish"方法的描述
     * @return Reports 发布文档的报告列表
     * @throws Throwable 方法运行过程中的所有异常
     */
    public Reports publish(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        ChnlDocs chnldocs = ChnlDocs
                .findByIds(loginUser, _methodContext.getObjectIds());
        // PublishType defaults to 8. Type 8 publishes the documents of each channel one by one
        // with a report each; type 7 reaches DocumentPublishHelper.delete; any other type goes to
        // the publish server as one batch per channel.
        int nPublishType = _methodContext.getValue("PublishType", 8);
        String sIsPhoto = _methodContext.getValue("isPhoto");
        String sIsVideo = _methodContext.getValue("isVideo");
        String sTitle = I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label18", "发布");
        String sEntryName = I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label23", "文档");
        String sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label19", "文档");
        if(sIsPhoto != null && sIsPhoto.trim().equals("true")) {
        		 sEntryName =I18NMessage.get(ViewDocumentServiceProvider.class,
                         "ViewDocumentServiceProvider.label74",
                         "图片");
        		 sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                         "ViewDocumentServiceProvider.label75",
                         "图片");
        } else if(sIsVideo != null && sIsVideo.trim().equals("true")) {
        		 sEntryName =I18NMessage.get(ViewDocumentServiceProvider.class,
                         "ViewDocumentServiceProvider.label76",
                         "视频");
        		 sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                         "ViewDocumentServiceProvider.label77",
                         "视频");
        }
        Reports reports = new Reports(sTitle + sEntryName);
        
        // withdrawall defaults to false and matters only when type 7 reaches the delete helper.
        boolean bWithdrawAll = _methodContext.getValue("withdrawall",false);
        
        // 文档列表按栏目分类
        Map<Channel, List<Document>> documentMap = this.groupByChannel(chnldocs);
        // Channels are keys of a HashMap, so the order in which channels are handled and reported
        // is not fixed. hasRightDocuments is a single list, cleared at the start of each channel.
        List<Document> hasRightDocuments = new ArrayList<>();
        
        
        // Titles without right 39 are gathered across all channels and reported once, after the
        // loop.
        StringBuffer buffNoRightTitles = new StringBuffer(); //记录无权限发布的稿件title 
        String titleSeperator = ", ";
        for(Channel channel : documentMap.keySet()){
            List<Document> documents = documentMap.get(channel);
            StringBuffer buffHasRightTitles = new StringBuffer(); //记录有权限发布的稿件title
            // 判断是否具有发布权限
            hasRightDocuments.clear();
            // Each document is sorted into the allowed list or the refused titles; titles carry a
            // trailing ", " that is trimmed later.
            for(int index = 0; index < documents.size(); ++index){
                Document document = documents.get(index);
                // 判断是否具有发布权限
                if(this.hasRight(loginUser, channel, document, 39)){
                    hasRightDocuments.add(document);
                    buffHasRightTitles.append(document.getTitle());
                    buffHasRightTitles.append(titleSeperator);
                }else{
                	buffNoRightTitles.append(document.getTitle());
                	buffNoRightTitles.append(titleSeperator);
                }
            }
            // 如果没有任何支持发布功能的文档
            if(hasRightDocuments.isEmpty()){
                // A channel with no allowed document produces no report of its own; its titles
                // appear only in the combined failure.
                continue;
            }
			// 逐个发布文档
			if (nPublishType == 8)
			{
                // For type 8 the channel's whole list is passed, not only the allowed subset.
                // publishDocument re-checks right 39 for each document and returns false for
                // refused ones, which then get a failure report there.
                reports = this.publishMyselfOnly(loginUser, channel, documents, nPublishType, bWithdrawAll,reports,sEntryNameLower);
				continue;
			}
            
            // Drops the trailing separator; the list is non-empty here, so at least one title and
            // ", " were appended.
            buffHasRightTitles.setLength(buffHasRightTitles.length()-titleSeperator.length());
            boolean bResult = false;
            try
            {
                // A single allowed document goes through publishDocument, while several go through
                // publishDocuments and one publish server call.
                if(hasRightDocuments.size() == 1){
                    bResult = this.publishDocument(loginUser, channel, hasRightDocuments.get(0), nPublishType, bWithdrawAll);
                }else{
                    bResult = this.publishDocuments(loginUser, channel, hasRightDocuments, nPublishType, bWithdrawAll);
                }
                if (bResult)
                {
                    reports.addSucessedReport(getI18nPublishResult(buffHasRightTitles.toString(), sEntryNameLower, true));
                }
                else
                {
                    reports.addFailedReport(getI18nPublishResult(buffHasRightTitles.toString(), sEntryNameLower, false)
                            + I18NMessage.get(ViewDocumentServiceProvider.class,
                                    "ViewDocumentServiceProvider.label80", "可能是没有权限进行发布！"), null);
                }
            }
            catch (Exception e)
            {
                // The full exception is logged, while the report shows only the message text after
                // extractErrorMsg strips the error code.
                String errorMsg=getI18nPublishResult(buffHasRightTitles.toString(), sEntryNameLower, false);
                logger.error(errorMsg, e);
                reports.addFailedReport(errorMsg + this.extractErrorMsg(e), null);
                
            }
        }//for
        // Example: refused titles "A, B, " lose the two separator characters and become "A, B"
        // before the combined failure report is added.
        if (buffNoRightTitles.length() >= 2)
        {
            buffNoRightTitles.setLength(buffNoRightTitles.length() - 2);
            reports.addFailedReport(
                    getI18nPublishResult(buffNoRightTitles.toString(), sEntryNameLower, false)
                            + I18NMessage.get(ViewDocumentServiceProvider.class,
                                    "ViewDocumentServiceProvider.label80", "可能是没有权限进行发布！"), null);

        }
        return reports;
    }
    
    /**
     * Publishes the documents of one channel one at a time and adds one report per document to the
     * Reports it receives, which it also returns. The guards make it return the list unchanged for
     * any type other than 8 or for missing input.
     */
    private Reports publishMyselfOnly(User _loginUser,Channel _channel,List<Document> _documents,int _nPublishType,boolean _bWithdrawAll,Reports _reports,String _sEntryNameLower)
			throws Exception
	{
		if (_nPublishType != 8)
		{
			return _reports;
		}
		if (_documents == null || _documents.isEmpty() || _channel == null)
		{
			return _reports;
		}
		int len = _documents.size();
		boolean bResult = false;
		for (int i = 0; i < len; i++)
		{
			Document doc = _documents.get(i);
			if (doc == null)
			{
				continue;
			}
			try
			{
                // A thrown exception is logged and turned into a failure report, so later
                // documents of the channel are still published.
                bResult = this.publishDocument(_loginUser, _channel, doc, _nPublishType, _bWithdrawAll);
                if (bResult)
                {
                    _reports.addSucessedReport(getI18nPublishResult(doc.getTitle(), _sEntryNameLower, true));
                }
                else
                {
                    _reports.addFailedReport(getI18nPublishResult(doc.getTitle(), _sEntryNameLower, false)
                            + I18NMessage.get(ViewDocumentServiceProvider.class,
                                    "ViewDocumentServiceProvider.label80", "可能是没有权限进行发布！"), null);
                }
            }
            catch (Exception e)
            {
                String errorMsg = getI18nPublishResult(doc.getTitle(), _sEntryNameLower, false);
                logger.error(errorMsg, e);
                _reports.addFailedReport(errorMsg + this.extractErrorMsg(e), null);
                
            }
        }// for
        return _reports;
    }
    /**
     * 获取 资源国际化后的发布信息
     * @param _title
     * @param _entryName
     * @param isSuccess
     * @return
     */
    private String getI18nPublishResult(String _title, String _entryName, boolean isSuccess)
    {
        // Argument order matters: the title fills {0} and the entry name fills {1}. With the
        // default text, title "News" and entry "文档" give "发布文档[News]成功.".
        if (isSuccess)
        {
            return CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label20", 
                    "发布{1}[{0}]成功."), 
                    new String[]{_title, _entryName});
        }
        else
        {
            return CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label72", 
                    "发布{1}[{0}]失败！"), 
                    new String[]{_title, _entryName});
        }

    }
    
    /**
     * 去除异常信息中的ERR码，提取其中的实际错误信息
     */    
    private String extractErrorMsg(Exception _ex) {
		// Example: "[ERR-12] [ERR-40] disk full" gives " disk full". lastIndexOf finds the last
		// code marker, and everything after its closing bracket is kept, leading space included.
		// Without a marker or without a closing bracket the message is returned whole.
		String sDetailMsg = _ex.getMessage();
		int nPos = sDetailMsg.lastIndexOf("[ERR-");
		if (nPos >= 0) {
			nPos = sDetailMsg.indexOf(']', nPos + 1);
			if (nPos > 0) {
				sDetailMsg = sDetailMsg.substring(nPos + 1);
			}
		}

		return sDetailMsg;
	}
    
    /**
     * 对ChnlDocs进行分类
     * @param _chnldocs 待处理的chnldocs列表
     * @return 用于存储分类后文档的数据结构
     * @throws WCMException
     */
    private Map<Channel, List<Document>> groupByChannel(ChnlDocs _chnldocs) throws WCMException{
        // Grouping depends on Channel's equals and hashCode: references to the same channel share
        // one list only if their Channel objects compare equal.
        Map<Channel, List<Document>> documentMap = new HashMap<Channel, List<Document>>();
        
        int nSize = _chnldocs.size();
        for(int i = 0; i < nSize; i++){
            ChnlDoc chnldoc = (ChnlDoc)_chnldocs.getAt(i);
            if(chnldoc == null){
                continue;
            }
            
            Channel channel = chnldoc.getChannel();
            if(channel == null){
                continue;
            }
            
            Document document = chnldoc.getDocument();
            // References missing a channel or a document are left out without any report.
            if(document != null){
                List<Document> documents = documentMap.get(channel);
                if(documents == null){
                    documents = new ArrayList<Document>();
                    documentMap.put(channel, documents);
                }
                documents.add(document);
            }
        }
        return documentMap;
    }
    
    /**
     * 发布单个文档
     * <p>Description: 针对回收站进行处理</p>
     * @param loginUser 当前用户
     * @param _channel 相应的栏目
     * @param _document 待发布的文档
     * @param _nPublishType 发布类型
     * @param _bWithAll 是否全部撤销
     * @return true：发布成功 false：发布失败（可能是没有权限进行发布）
     * @throws WCMException
     */
    private boolean publishDocument(User loginUser, Channel _channel, Document _document, 
    		int _nPublishType, boolean _bWithAll) throws WCMException {
        // Repeats the right-39 check so that callers passing unchecked documents, such as
        // publishMyselfOnly, still get false for refused ones.
        if(!this.hasRight(loginUser, _channel, _document, 39)){
            return false;
        }
        // 针对页面回收站进行处理
        if(_nPublishType == 7){
            // For type 7 the single document is wrapped in a one-element Documents and handed to
            // the delete helper with the channel and the withdraw flag; the publish server is not
            // called.
            Documents documents = new Documents(loginUser, 1, 1);
            documents.addElement(_document);
            DocumentPublishHelper.delete(documents, _channel, _bWithAll);
            return true;
        }
        
        // The document's publish element is tied to the channel's folder before publishing, so it
        // is published in the context of this channel.
        IPublishFolder folder = (IPublishFolder)PublishElementFactory.makeElementFrom(_channel);
        IPublishContent content = (IPublishContent)
            PublishElementFactory.makeElementFrom(_document);
        content.setFolder(folder);
        this.m_oPublishServer.publishContent(content, _nPublishType);
        return true;
    }

    /**
     * 发布多个文档
     * @param loginUser 当前用户
     * @param _channel 相应的栏目
     * @param _documents 待发布的文档列表
     * @param _nPublishType 发布类型
     * @param _bWithAll 是否全部撤销
     * @return true：发布成功 false：发布失败（可能是没有权限进行发布）
     * @throws WCMException
     */
    private boolean publishDocuments(User loginUser, Channel _channel, List<Document> _documents, 
    		int _nPublishType, boolean _bWithAll) throws Exception {
		// Builds either a list of publish elements or a Documents collection for the delete
		// helper, depending on the type, and then makes a single call for the whole channel.
		IPublishElements list = new PublishElementsListImpl();
        // 针对页面回收站的情况
        Documents toRecallPublishDocs = new Documents(loginUser, 
                _documents.size(), _documents.size()); 
        // The folder is built once and shared by every content element in the list.
        IPublishFolder folder = (IPublishFolder) PublishElementFactory
                .makeElementFrom(_channel);
        
        for (int index = 0; index < _documents.size(); ++index) {
            Document document = (Document) _documents.get(index);
            // Documents that fail the right check are dropped without any report from this method.
            if (this.hasRight(loginUser, _channel, document, 39)) {
                // 如果是进行页面回收处理
                if(_nPublishType == 7){
                    toRecallPublishDocs.addElement(document);
                }else{
                    IPublishContent content = (IPublishContent) 
                        PublishElementFactory.makeElementFrom(document);
                    content.setFolder(folder);
                    list.add(content);
                }
            }
        }
        // The type decides the single call at the end: DocumentPublishHelper.delete for type 7,
        // publishContents on the publish server for every other type.
        if(_nPublishType == 7){
            DocumentPublishHelper.delete(toRecallPublishDocs, _channel, _bWithAll);
        }else{
            this.m_oPublishServer.publishContents(list, folder, _nPublishType);
        }
        
        // Returns true whenever nothing was thrown, even if the right check skipped every
        // document.
        return true;
    }
    
    /**
     * 处理文档相关的复制操作
     * @param _loginUser 当前登录的用户
     * @param _chnldocs 作为复制源的文档引用列表
     * @param _toChannels 需要执行复制操作的目标栏目列表
     * @param _nTransmitType 转稿的类型,可取值：Copy（复制）/Quote（引用）/Mirror（镜像）
     * @return 生成报告列表
     * @throws WCMException
     */
    private Reports transmit(User _loginUser, ChnlDocs _chnldocs, Channels _toChannels,
            int _nTransmitType) throws WCMException
    {
    	// Passes "false" so copy and mirror always use the plain document wording in their
    	// reports.
    	return transmit(_loginUser,_chnldocs,_toChannels,_nTransmitType,"false");
    }
    
    /**
     * Filters the target channels once, then sends every source reference to each remaining
     * target. With n references and m targets this makes up to n times m transmit calls, each
     * adding its own report.
     */
    private Reports transmit(User _loginUser, ChnlDocs _chnldocs, Channels _toChannels,
                             int _nTransmitType,String _sIsPhoto) throws WCMException {
        // 转稿类型描述信息
        String sTransmitDesc = this.makeTransmitDesc(_nTransmitType);
        // Entry labels are picked once here and used in every report text below.
        String sEntryName=I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label23",
                "文档");
        String sEntryNameLower=I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label19",
                "文档");
        if(_sIsPhoto != null && _sIsPhoto.trim().equals("true")) {
			sEntryName =I18NMessage.get(ViewDocumentServiceProvider.class,
	                "ViewDocumentServiceProvider.label74",
	                "图片");
			sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
	                "ViewDocumentServiceProvider.label75",
	                "图片");
        }
        
        Reports reports = new Reports(sTransmitDesc + sEntryName);
        
        // Administrators skip target filtering entirely. For other users targets are checked from
        // the end so that removeAt keeps the remaining indexes valid.
        if(!_loginUser.isAdministrator()){
            // 过滤掉用户没有操作权限的目标栏目
            Channel toChannel = null;
            for(int j = _toChannels.size() - 1; j >= 0; j--){
                toChannel = (Channel)_toChannels.getAt(j);
                // A missing target is reported once and removed, so the loop below does not report
                // it again for every document.
                if(toChannel == null){
                    reports.addFailedReport(sTransmitDesc
                            + I18NMessage
                                    .get(ViewDocumentServiceProvider.class,
                                            "ViewDocumentServiceProvider.label24",
                                            "失败:栏目[ID=")
                            + _toChannels.getIdAt(j)
                            + I18NMessage
                                    .get(ViewDocumentServiceProvider.class,
                                            "ViewDocumentServiceProvider.label25",
                                            "]没有找到!"), null);
                    _toChannels.removeAt(j, false);
                    continue;
                }
                // Cluster channels are kept without a right check.
                if(toChannel.isCluster()){
                    continue;
                }
                // Targets without right 31 are reported once and removed, so every document below
                // skips them.
                if(!AuthServer.hasRight(_loginUser, toChannel, 31)){
                    reports.addFailedReport(
                            sTransmitDesc +
                            CMyString.format(
                                    I18NMessage
                                            .get(ViewDocumentServiceProvider.class,
                                             "ViewDocumentServiceProvider.label26",
                                             "失败:没有权限在栏目下创建{0}["), new String[]{sEntryNameLower})
                            + toChannel + "].", null);
                    _toChannels.removeAt(j, false);
                }
            }
        }

        // 逐个考虑每个相应的ChnlDoc引用对象
        for(int i = _chnldocs.size() - 1; i >= 0; i--){
            ChnlDoc chnldoc = (ChnlDoc)_chnldocs.getAt(i);
            if(chnldoc == null){
                reports.addFailedReport(sTransmitDesc
                        + CMyString
                                .format(I18NMessage
                                        .get(ViewDocumentServiceProvider.class,
                                                "ViewDocumentServiceProvider.label27",
                                                "失败:{0}[ID="), new String[]{sEntryName}) + _chnldocs.getIdAt(i)
                        + I18NMessage.get(ViewDocumentServiceProvider.class,
                                        "ViewDocumentServiceProvider.label25",
                                        "]没有找到!"), null);
                continue;
            }
            Channel fromChannel = chnldoc.getChannel();
            if(fromChannel == null){
                reports.addFailedReport(
                        sTransmitDesc +
                        CMyString.format(
                                I18NMessage.get(ViewDocumentServiceProvider.class,
                                			"ViewDocumentServiceProvider.label28",
                                			"失败:{0}的栏目[Id="),new String[]{sEntryName})
                        + chnldoc.getChannelId() + I18NMessage.get(ViewDocumentServiceProvider.class,
						"ViewDocumentServiceProvider.label29",
						"]不存在!"), null);
                continue;
            }
            Document fromDocument = chnldoc.getDocument();
            if(fromDocument == null){
                reports.addFailedReport(
                        sTransmitDesc +
                        CMyString.format(
                                I18NMessage.get(ViewDocumentServiceProvider.class,
                                			"ViewDocumentServiceProvider.label30",
                                			"失败:{0}[Id="),new String[]{sEntryName})
                        + chnldoc.getDocId() + I18NMessage.get(ViewDocumentServiceProvider.class,
						"ViewDocumentServiceProvider.label29",
						"]不存在!"), null);
                continue;
            }
            // Right 34 is required on every source document before any target is tried.
            if(!this.hasRight(_loginUser, fromChannel, fromDocument, 34)){
                reports.addFailedReport(CMyString.format(
                		I18NMessage.get(ViewDocumentServiceProvider.class,
                				"ViewDocumentServiceProvider.label31",
                				"引用失败:没有权限浏览{0}[Id="),new String[]{sEntryNameLower})
                        + fromDocument.getId() + ",Title=" + fromDocument.getTitle() + "]!", null);
                continue;
            }
            
            // 逐个考虑对单个文档进行引用
            int nChannelCount = _toChannels.size();
            // The target list has already been filtered above, so the count covers only the
            // remaining targets.
            for(int j = 0; j < nChannelCount; j++){
                Channel toChannel = (Channel)_toChannels.getAt(j);
                if(toChannel == null){
                    reports.addFailedReport(sTransmitDesc
                            + I18NMessage
                                    .get(ViewDocumentServiceProvider.class,
                                            "ViewDocumentServiceProvider.label24",
                                            "失败:栏目[ID=")
                            + _toChannels.getIdAt(j)
                            + I18NMessage
                                    .get(ViewDocumentServiceProvider.class,
                                            "ViewDocumentServiceProvider.label25",
                                            "]没有找到!"), null);
                    continue;
                }
                // 对单个目标栏目执行复制/引用/镜像操作
                this.transmit(fromChannel, fromDocument, toChannel, _nTransmitType,
                        reports,_sIsPhoto);
            }
        }
        
        return reports;
    }

    /**
     * 处理单个文档的复制/引用/镜像操作
     * @param _fromChannel 来源栏目
     * @param _fromDocument 来源文档
     * @param _toChannel 目标栏目
     * @param _nTransmitType 转稿类型
     * @param reports 转稿对象生成的报告
     */
    private void transmit(Channel _fromChannel, Document _fromDocument, Channel _toChannel, int _nTransmitType, Reports reports) {
    	// Convenience overload that uses the plain document wording.
    	this.transmit(_fromChannel,_fromDocument,_toChannel,_nTransmitType,reports,"false");
    }
    
    /**
     * Runs one copy, quote or mirror of a document into one channel through the transmitor chosen
     * for that document. Any Throwable becomes a failure report, so one failing target never stops
     * the outer loops.
     */
    private void transmit(Channel _fromChannel, Document _fromDocument, Channel _toChannel,
            int _nTransmitType, Reports reports,String _sIsPhoto) {
    	String sEntryName = I18NMessage.get(ViewDocumentServiceProvider.class,
				"ViewDocumentServiceProvider.label19", "文档");
    	if(_sIsPhoto != null && _sIsPhoto.trim().equals("true")) {
			sEntryName = I18NMessage.get(ViewDocumentServiceProvider.class,
					"ViewDocumentServiceProvider.label75", "图片");
		}
        // 转稿类型描述信息
        String sTransmitDesc = this.makeTransmitDesc(_nTransmitType);
        // For a virtual target, the wording in a failure report reads as a quote whatever the
        // requested type; the operation itself still follows _nTransmitType.
        if(_toChannel.isVirtual()){
            sTransmitDesc = 
                I18NMessage.get(ViewDocumentServiceProvider.class,
                          		"ViewDocumentServiceProvider.label32", 
                          		"引用");
        }
        // The transmitor is obtained from the factory by passing the source document, and its
        // errors are caught below with the rest.
        try{            
            // 根据来源文档获取转稿器
            IDocumentTransmitor transmitor = 
                this.m_oDocumentTransmitorFactory.getTransmitor(_fromDocument);
            // The transmitor's own report, success or failure, is added unchanged to the shared
            // list.
            Report report = null;
            switch(_nTransmitType){
            // 复制操作
            case TRANSMIT_COPY:
                // Each case passes source channel, source document and target channel in the same
                // order.
                report = transmitor.copy(_fromChannel, _fromDocument, _toChannel);
                reports.addReport(report);
                break;
            // 引用操作
            case TRANSMIT_QUOTE:
                report = transmitor.quote(_fromChannel, _fromDocument, _toChannel);
                reports.addReport(report);
                break;
            // 镜像操作 
            case TRANSMIT_MIRROR:
                report = transmitor.mirror(_fromChannel, _fromDocument, _toChannel);
                reports.addReport(report);
                break;
            }
        }catch(Throwable e){
            // Format argument order: {0} operation, {1} document title, {2} channel description,
            // {3} channel id, {4} entry name.
            reports.addFailedReport(
                    CMyString.format(
                            I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label73", 
                            "{0}{4}[{1}]到栏目[{2}][ID={3}]失败!"), 
                            new String[]{sTransmitDesc, _fromDocument.getTitle(),
                                         _toChannel.getDispDesc(),
                                         String.valueOf(_toChannel.getId()),sEntryName}), e);
        }        
    }
    
    /**
     * 生成转稿类型的字符串描述信息
     * @param _nTransmitType 转稿类型
     * @return 字符串描述信息
     */
    private String makeTransmitDesc(int _nTransmitType) {
        // Remains null for any type other than the three constants.
        String sTransmitDesc = null;
        switch(_nTransmitType){
        // 复制
        case TRANSMIT_COPY:
            sTransmitDesc = I18NMessage
                    .get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label37", "复制");
            break;
        // 引用
        case TRANSMIT_QUOTE:
            sTransmitDesc = I18NMessage
                    .get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label32", "引用");
            break;
        // 镜像
        case TRANSMIT_MIRROR:
            sTransmitDesc = I18NMessage.get(
                    ViewDocumentServiceProvider.class,
                    "ViewDocumentServiceProvider.label38", "镜像");
            break;
        }
        return sTransmitDesc;
    }

    /**
     * 移动文档列表
     * @param _loginUser 当前用户
     * @param _chnldocs 待处理的ChnlDoc引用列表
     * @param _toChannel 目标栏目
     * @return 执行移动文档所生成的报告列表
     * @throws WCMException
     */
    private Reports move(User _loginUser, ChnlDocs _chnldocs, Channel _toChannel,
                         String _sIsPhoto) throws WCMException {
        // Each reference is checked for existence, channel, document and move right before
        // DocumentMgr.moveTo; each failure becomes a report and the loop goes on.
        String sTitle = I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label39", "移动");
        
        String sEntryName=I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label23",
                "文档");
        String sEntryNameLower=I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label19",
                "文档");
        if(_sIsPhoto != null && _sIsPhoto.trim().equals("true")) {
			sEntryName =I18NMessage.get(ViewDocumentServiceProvider.class,
	                "ViewDocumentServiceProvider.label74",
	                "图片");
			sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
	                "ViewDocumentServiceProvider.label75",
	                "图片");
            }
        Reports reports = new Reports(sTitle + sEntryName);
        
        // References are walked from last to first, so reports follow that order.
        for(int i = _chnldocs.size() - 1; i >= 0; i--){
            ChnlDoc chnldoc = (ChnlDoc)_chnldocs.getAt(i);
            if(chnldoc == null){
                reports.addFailedReport(CMyString.format(
                        I18NMessage.get(ViewDocumentServiceProvider.class, 
                                        "ViewDocumentServiceProvider.label40", 
                                        "移动失败:{1}[ID={0}]没有找到!"), new String[]{String.valueOf(_chnldocs.getIdAt(i)),sEntryNameLower}),null);
                continue;
            }
            
            // 对稿件所属栏目相关信息的检查
            Channel fromChannel = chnldoc.getChannel();
            if(fromChannel == null){
                reports.addFailedReport(
                        CMyString.format(I18NMessage.get(
                                        ViewDocumentServiceProvider.class, 
                                        "ViewDocumentServiceProvider.label41", 
                                        "移动失败:待移动的{1}的栏目[Id={0}]不存在!"),
                                        new String[]{String.valueOf(chnldoc.getChannelId()),sEntryNameLower}), null);
                continue;
            }
            
            // 对稿件信息的检查
            Document fromDocument = chnldoc.getDocument();
            if(fromDocument == null){
                reports.addFailedReport(
                        CMyString.format(I18NMessage.get(
                                        ViewDocumentServiceProvider.class, 
                                        "ViewDocumentServiceProvider.label42", 
                                        "移动失败:待移动的{1}[Id={0}]不存在!"), 
                                        new String[]{String.valueOf(chnldoc.getDocId()),sEntryNameLower}), null);
                continue;
            }
            
            // The move right is WCMRightTypes.DOC_MOVE, checked on the source channel and
            // document; the target channel was already checked by the public move.
            String sDocInfo = fromDocument.getId() + ", Title=" + fromDocument.getTitle();
            
            // 对稿件所属栏目的移动权限进行检查
            if(!this.hasRight(_loginUser, fromChannel, fromDocument, 
                    WCMRightTypes.DOC_MOVE)){
                reports.addFailedReport(
                        CMyString.format(
                                I18NMessage.get(ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label43", 
                                "移动失败:没有权限移动{1}[Id={0}]!"), 
                                new String[]{sDocInfo,sEntryNameLower}), null);
                continue;
            }
            
            // 执行文档的移动操作
            try {
            	// moveTo returns the report that is added; the isPhoto string is passed on
            	// unchanged.
            	reports.addReport(this.m_oDocumentMgr.moveTo(
                        fromDocument, fromChannel, _toChannel,_sIsPhoto));
			} catch (Throwable e) {
				// Any Throwable from the move is caught, so later references are still moved.
				reports.addFailedReport(CMyString.format(
								I18NMessage
										.get(ViewDocumentServiceProvider.class,
												"ViewDocumentServiceProvider.label44",
												"移动{3}[{0}]到栏目[{1}][ID={2}]失败!"),
								new String[] { fromDocument.getTitle(),
										_toChannel.getDispDesc(),
										String.valueOf(_toChannel.getId()),sEntryNameLower }), e);
			}
        }
        
        return reports;
    }

    /**
     * 处理文档信息的智能搜索
     * @param _methContext 执行查询的上下文参数，其中可指定的参数具体参考ant文件中"query"方法的描述
     * @return ViewDocuments 查询得到的文档信息列表
     * @throws Exception 方法运行过程中的所有异常信息
     */
    @Override
	public Object query(MethodContext _methContext) throws Exception {
        // Finds the searchable channels, picks a search engine and returns whatever that engine's
        // search returns.
        User loginUser = this.getLoginUser();
        CMSBaseObjs objects = null;
        // Chooses the search scope by priority: ChannelIds first, then SiteIds, then SiteType when
        // it is 0 or more, and otherwise every site that the site member manager reports as
        // visible to the login user.
        String sChannelIds = _methContext.getValue("ChannelIds");
        String sSiteIds = _methContext.getValue("SiteIds");
        int nSiteType = _methContext.getValue("SiteType", -1);
        boolean bInChannelsHost = false;
        // Right 30 is required on each channel that is searched.
        int nRightIndex = 30;
        if(sChannelIds != null && sChannelIds.length() > 0){
            objects = Channels.findByIds(loginUser, sChannelIds);
            bInChannelsHost = true;
        }else if(sSiteIds != null && sSiteIds.length() > 0){
            objects = (CMSBaseObjs)WebSites.findByIds(loginUser, sSiteIds);
        }else if(nSiteType >= 0){
            objects = (CMSBaseObjs)WebSiteHelper.
                getWebSitesByType(loginUser, nSiteType,null);
        }
        else {
        	WebSites webSites =WebSites.openWCMObjs(ContextHelper.getLoginUser(), null);
        	SiteMemberMgr siteMgr = (SiteMemberMgr) DreamFactory
			.createObjectById("SiteMemberMgr");    	 
        	
        	// Sites are removed from the end so removal does not skip entries.
        	for (int i = webSites.size() - 1; i >= 0; i--){
        		WebSite webSite= (WebSite)webSites.getAt(i);
        		if (!siteMgr.isVisible(ContextHelper.getLoginUser(), webSite)){
        			webSites.remove(webSite, false);
        		}
        	}
        	objects =webSites;
        }
        
        Channels oQueryChannels = null;
        boolean bAdminstrator = loginUser.isAdministrator();
        if(bInChannelsHost){
            boolean bContainsChildren = false;
            // An explicit ContainsChildren parameter wins. Otherwise, only when exactly one
            // channel was selected, that channel's own setting decides whether its descendants are
            // searched.
            if(_methContext.containsParameter("ContainsChildren")){
                bContainsChildren = _methContext.getValue("ContainsChildren", false);
            }else if(objects.size() == 1){
                bContainsChildren = ((Channel)objects.getAt(0))
                        .isContainsChildren();
            }
            oQueryChannels = this.makeChannelsWithRightOfChannels(loginUser, 
                    bAdminstrator, objects, nRightIndex, bContainsChildren);
        }else{
            // Site scope: all channels of the sites, filtered by right 30 unless the user is an
            // administrator or created the site.
            oQueryChannels = this.makeChildChannelsWithRightOfSites(loginUser, 
                    bAdminstrator, nRightIndex, objects);
        }
        // When no channel is searchable, an empty ViewDocuments is returned instead of an
        // exception.
        if(oQueryChannels.isEmpty()){
            return new ViewDocuments(loginUser, 1, 1);
        }
        
        
        // 切换搜索引擎
        String isearcherSericeClass = ConfigServer.getServer().getSysConfigValue("TRS_SEARCHER"
        		, "SearchByTRSServerService");
        // The engine id comes from the system setting TRS_SEARCHER and defaults to
        // SearchByTRSServerService; the final value is used as a DreamFactory object id.
        if("SearchByLuceneService".equalsIgnoreCase(isearcherSericeClass)){
        	// Field names from the index configuration; a value in any of them keeps the Lucene
        	// engine in play.
        	List<String> list = LuceneContext.getInstance().getIndexConfig().getQuickSearchFieldList();
        	//判断栏目是否有查询条件
        	List<Channel> removeChannel = new ArrayList<Channel>();
        	boolean flag = false;
        	// Channels that carry their own query string are set aside. If that empties the list,
        	// they are all put back and the SQL search is used; otherwise they stay out of this
        	// search.
        	for (int i = oQueryChannels.size()-1;i>=0;i--){
        		Channel channel = (Channel)oQueryChannels.getAt(i);
        		if (!CMyString.isEmpty(channel.getQuery())){
        			oQueryChannels.remove(channel,false);
        			removeChannel.add(channel);
        		}
        	}
        	if (oQueryChannels.size() == 0){
        		flag = true;
        		for (int i = 0;i<removeChannel.size();i++){
        			oQueryChannels.addElement(removeChannel.get(i));
        		}
        	}
        	// Example: three channels, one with a query string. The other two remain, and Lucene
        	// is used if at least one quick-search field has a value in the request, SQL
        	// otherwise.
        	if(!flag){
	        	//判断是否有条件
	        	flag = true;
	        	for (int i = 0 ; i<list.size();i++){
	        		if (!CMyString.isEmpty(_methContext.getValue(list.get(i)))){
	        			flag = false;
	        			break;
	        		}
	        	}
	        	if(flag){
	        		isearcherSericeClass = "SearchBySqlService";
	        	}
        	}else{
        		isearcherSericeClass = "SearchBySqlService";
        	}
        }
        // A method named QUICKQUERY, in any case, always uses the Lucene service, overriding the
        // choice above.
        String methodname = _methContext.getMethodConfig().getName();
        if("QUICKQUERY".equalsIgnoreCase(methodname)){
        	isearcherSericeClass = "SearchByLuceneService";
        }
        // The scope is handed to the search service through these context values rather than
        // through arguments.
        _methContext.setValue("bInChannelsHost", Boolean.valueOf(bInChannelsHost));
        _methContext.setValue("objects", objects);
        _methContext.setValue("oQueryChannels", oQueryChannels);
        
        // 使用搜索引擎
        ISearcherService isearcherSerice = null;
        // An engine id that DreamFactory cannot create falls back to SearchBySqlService after an
        // info log.
        try {
        	isearcherSerice =(ISearcherService)DreamFactory.createObjectById(isearcherSericeClass);
        }catch(Exception e){
        	logger.info("TRS_SEARCHER配置信息有误");
        	isearcherSerice =(ISearcherService)DreamFactory.createObjectById("SearchBySqlService");
        }
        logger.debug(isearcherSerice);
        return isearcherSerice.search(_methContext);
    }

    /**
     * 从指定的栏目列表中，剔除没有相应权限的栏目
     * @param _loginUser 当前用户
     * @param _bAdminstrator 系统管理员标志
     * @param _channels 待清理的栏目列表
     * @param _nRightIndex 相应的权限
     * @return 清理后留下的栏目列表
     */
    private Channels makeChannelsWithRightOfChannels(User _loginUser, 
            boolean _bAdminstrator, CMSBaseObjs _channels, int _nRightIndex, 
            boolean _bContainsChildren) throws WCMException {
        // Casts and edits the passed collection in place, so the caller's objects list becomes the
        // filtered channel list.
        Channels oQueryChannels = ((Channels)_channels);
        // Walks backwards because removeAt and the appended descendants change the list. Children
        // appended at the end lie past the current index, so this loop does not visit them again.
        for(int nRemoveChannelIndex = oQueryChannels.size() - 1;
        nRemoveChannelIndex >= 0; nRemoveChannelIndex--){
            Channel channel = (Channel)oQueryChannels.getAt(nRemoveChannelIndex);
            if(channel == null){
                continue;
            }
            // Administrators and the channel's creator keep the channel without a right lookup,
            // and with ContainsChildren all descendants are added.
            boolean bSuperManOnTheChannel = _bAdminstrator
                    || _loginUser.getName().equals(channel.getCrUserName());
            if(bSuperManOnTheChannel){
                if(_bContainsChildren){
                    this.makeChildren(_loginUser, _bAdminstrator
                        , _nRightIndex, oQueryChannels, channel);
                }                
            }else{
                // For other users the channel is dropped without the right, but its children are
                // still searched whenever the user holds any right value above 0 on it, so a
                // descendant can be included while its parent is not.
                RightValue rightValue = AuthServer.getRightValue(channel, _loginUser);
                if(!rightValue.isHasRight(_nRightIndex)){
                    oQueryChannels.removeAt(nRemoveChannelIndex, false);
                }
                if(rightValue.getValue() > 0 && _bContainsChildren){
                    this.makeChildren(_loginUser, _bAdminstrator
                            , _nRightIndex, oQueryChannels, channel);
                }
            }
        }
        return oQueryChannels;
    }
    
    /**
     * 获取站点下用户具有相应权限的栏目列表
     * @param _loginUser
     * @param _bAdminstrator
     * @param _nRightIndex
     * @param _sites
     * @return
     * @throws WCMException
     */
    private Channels makeChildChannelsWithRightOfSites(User _loginUser, 
            boolean _bAdminstrator, int _nRightIndex, CMSBaseObjs _sites) 
            throws WCMException {
        // Starting collection; in the unrestricted branch it can be replaced by the first site's
        // channel list.
        Channels oQueryChannels = new Channels(null, 200, 1);
        WebSite site = null;
        int nSize = _sites.size();
        for(int nSiteIndex = 0; nSiteIndex < nSize; nSiteIndex++){
            site = (WebSite)_sites.getAt(nSiteIndex);
            if(site == null){
                continue;
            }
            WCMFilter filterChannels=null;
            // The leaf-mode setting is read again for each site.
            String sLeafMode = ConfigServer.getServer().getSysConfigValue(
    				sQueryLeafChannelMode, "false");
    		if (sLeafMode.equalsIgnoreCase("true") || sLeafMode.equals("1")) {
    			// Leaf mode selects channels of the site that no channel of the same site names as
    			// parent. The site id is bound twice, once for the outer query and once for the
    			// subquery.
    			String sLeafChannelsWhere = "SiteId=? and not exists"
    				+ "(select 1 from WCMChannel b where b.SiteId=? and b.ParentId = a.ChannelId)";
    			filterChannels = new WCMFilter("WCMChannel a",sLeafChannelsWhere, "");
    			filterChannels.addSearchValues(site.getId());
    			filterChannels.addSearchValues(site.getId());
    		}else{	
	            String sChannelsWhere = "SiteId = ?";
	            filterChannels = new WCMFilter("", sChannelsWhere, "");
	            filterChannels.addSearchValues(site.getId());
    		}
            // Channels are opened without a user, so rights are applied by the code below and not
            // by the query.
            Channels channels = Channels.openWCMObjs(null, filterChannels);
            // 对于不是系统管理员, 进行权限过滤 
            if(!_bAdminstrator && !_loginUser.getName().equals(site.getCrUserName())){
                int nChannelsSize = channels.size();
                Channel channel = null;
                for(int nChannelIndex = 0; nChannelIndex < nChannelsSize; nChannelIndex++){
                    channel = (Channel)channels.getAt(nChannelIndex);
                    if(channel == null){
                        continue;
                    }
                    // Users who are neither administrators nor the site's creator get only
                    // channels with the right and a status of 0 or more. Privileged users get
                    // every channel the filter returns, whatever its status.
                    if(AuthServer.hasRight(_loginUser, channel, _nRightIndex)
                            && channel.getStatus() >= 0){
                        oQueryChannels.addElement(channel);
                    }
                }
            }
            else{
                // For privileged users the first site's result becomes the collection itself and
                // later sites are appended with addWith. If the first site is null and skipped,
                // the initial collection is kept and later results are added to it.
                if(nSiteIndex == 0){
                    oQueryChannels = channels;
                }else{
                    oQueryChannels.addWith(channels);
                }
            }
        }
        return oQueryChannels;
    }
    
    /**
     * 获取指定文档的相关文档信息
     * @param _methodContext 上下文，参加ant文件中方法"queryRelations"的描述
     * @return 获取的相关文档信息列表
     * @throws Throwable
     */
    public Relations queryRelations(MethodContext _methodContext) throws Throwable{
        // Resolves a document from a reference id or a document id, checks access, and returns its
        // relations.
        User loginUser = this.getLoginUser();
        Document oDocument = null;
        int nDocId = _methodContext.getValue("DocumentId", 0);
        int iChnlDocId = _methodContext.getValue("ChnlDocId", 0);
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // ChnlDocId takes precedence over DocumentId; when neither is positive an exception is
        // thrown.
        if(iChnlDocId > 0){
            ChnlDoc oChnlDoc = ChnlDoc.findById(iChnlDocId);
            oDocument = Document.findById(oChnlDoc.getDocId());
            // A positive FlowDocId skips the document right check here; the workflow check after
            // the branch replaces it.
            if((nFlowDocId == 0)
                    && !DocumentAuthServer.hasRight(loginUser, oChnlDoc, 34)){
                throw new WCMException(CMyString.format(I18NMessage.get(
                        ViewDocumentServiceProvider.class, 
                        "ViewDocumentServiceProvider.label53", 
                        "您[{0}]对文档[{1}]没有权限进行{2}"), new String[]{
                        loginUser.toString(), nDocId + "", I18NMessage.get(
                                ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label46", 
                        "获取相关文档")}));
            }
        }else if(nDocId > 0){
            oDocument = Document.findById(nDocId);
            Channel channel = oDocument.getChannel();
            if((nFlowDocId == 0) && !DocumentAuthServer.hasRight(loginUser, channel, oDocument, 34)){
                throw new WCMException(CMyString.format(
                        I18NMessage.get(ViewDocumentServiceProvider.class, 
                                        "ViewDocumentServiceProvider.label53", 
                                        "您[{0}]对文档[{1}]没有权限进行{2}"), 
                    new String[]{
                        loginUser.toString(), nDocId + "", I18NMessage.get(
                                ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label46", 
                        "获取相关文档")}));
            }
        }else{
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label47", 
                    "传入的参数不合法,没有指定ChnlDocId或DocumentId"));
        }
		// 流程文档信息
        if(nFlowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser, oDocument, nFlowDocId, 
					-1, I18NMessage.get(ViewDocumentServiceProvider.class,
			                "ViewDocumentServiceProvider.label46", 
					"获取相关文档"));
        }
        // The request's query filter is wrapped in a new WCMFilter and passed to the relation
        // manager as extra conditions.
        WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());

        return this.m_oRelationMgr.getRelations(oDocument, extraFilter);
    }
    
    /**
     * 获取指定文档的附件列表
     * @param _methodContext 上下文，参加ant文件中方法"queryAppendixes"的描述
     * @return 获取的附件列表
     * @throws Throwable
     */
    public Appendixes queryAppendixes(MethodContext _methodContext) throws Throwable{
        // Same resolution and right checks as queryRelations, then the appendixes of one type.
        User loginUser = this.getLoginUser();
        Document oDocument = null;
        int nDocId = _methodContext.getValue("DocumentId", 0);
        int iChnlDocId = _methodContext.getValue("ChnlDocId", 0);
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        if(iChnlDocId > 0){
            ChnlDoc oChnlDoc = ChnlDoc.findById(iChnlDocId);
            oDocument = Document.findById(oChnlDoc.getDocId());
            if((nFlowDocId == 0)
                    && !DocumentAuthServer.hasRight(loginUser, oChnlDoc, 34)){
                throw new WCMException(CMyString.format(I18NMessage.get(
                        ViewDocumentServiceProvider.class, 
                        "ViewDocumentServiceProvider.label53", 
                        "您[{0}]对文档[{1}]没有权限进行{2}"), new String[]{
                        loginUser.toString(), nDocId + "", I18NMessage.get(
                                ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label48", 
                        "获取文档的附件信息")}));
            }
        }else if(nDocId > 0){
            oDocument = Document.findById(nDocId);
            Channel channel = oDocument.getChannel();
            if((nFlowDocId == 0) 
                    && !DocumentAuthServer.hasRight(loginUser, channel, oDocument, 34)){
                throw new WCMException(CMyString.format(
                        I18NMessage.get(ViewDocumentServiceProvider.class, 
                                        "ViewDocumentServiceProvider.label53", 
                                        "您[{0}]对文档[{1}]没有权限进行{2}"), 
                    new String[]{
                        loginUser.toString(), nDocId + "", I18NMessage.get
                        (ViewDocumentServiceProvider.class, 
                                "ViewDocumentServiceProvider.label48", 
                          "获取文档的附件信息")}));
            }
        }else{
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label47", 
                    "传入的参数不合法,没有指定ChnlDocId或DocumentId"));
        }
		// 流程文档信息
        if(nFlowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser, oDocument, nFlowDocId, 
					-1, I18NMessage.get(ViewDocumentServiceProvider.class, 
	                        "ViewDocumentServiceProvider.label48", 
					  	"获取文档的附件信息"));
        }
        
        // AppendixType defaults to 60, and FilterType, when present, overrides it. Example:
        // AppendixType 10 with FilterType 20 queries type 20.
        int nAppendixType = _methodContext.getValue("AppendixType", 60);
        nAppendixType = _methodContext.getValue("FilterType", nAppendixType);
        WCMFilter extraFilter = new WCMFilter(_methodContext.getQueryFilter());
        return this.m_oAppendixMgr.getAppendixes(oDocument, nAppendixType, extraFilter);
    }
    
    /**
     * 获取指定文档的扩展字段及其值
     * @param _methodContext 上下文，参加ant文件中方法"queryExtendFields"的描述
     * @return 获取的扩展字段及其值
     * @throws Throwable
     */
    public ContentExtendValues queryExtendFields(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        Document oDocument = null;
        int iDocId = _methodContext.getValue("DocumentId", 0);
        int iChnlDocId = _methodContext.getValue("ChnlDocId", 0);
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        // Unlike the two methods above, rights go through validateRight here: on the reference for
        // ChnlDocId, and on the document's channel for DocumentId, both with right 34.
        if(iChnlDocId > 0){
            if(nFlowDocId == 0){
                this.validateRight(loginUser, String.valueOf(iChnlDocId), 34, I18NMessage.get(
                        ViewDocumentServiceProvider.class, 
                        "ViewDocumentServiceProvider.label49", 
                        "获取扩展字段"));
            }
            ChnlDoc oChnlDoc = ChnlDoc.findById(iChnlDocId);
            oDocument = Document.findById(oChnlDoc.getDocId());
        }else if(iDocId > 0){
            oDocument = Document.findById(iDocId);
            Channel channel = oDocument.getChannel();
            if(nFlowDocId == 0){
                this.validateRight(loginUser, channel, 34, I18NMessage.get(
                        ViewDocumentServiceProvider.class, 
                        "ViewDocumentServiceProvider.label49", 
                "获取扩展字段"));
            }
        }else{
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label47", 
                    "传入的参数不合法,没有指定ChnlDocId或DocumentId"));
        }
		// 流程文档信息
        if(nFlowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser, oDocument, nFlowDocId, 
					-1, I18NMessage.get(ViewDocumentServiceProvider.class,
 	                        "ViewDocumentServiceProvider.label49", 
							"获取扩展字段"));
        }
        
        // A document without a channel gets an empty value list, because the extension fields are
        // taken from the channel.
        Channel channel = oDocument.getChannel();
        if(channel == null){
            return new ContentExtendValues(loginUser);
        }
       WCMFilter filter = new WCMFilter(_methodContext.getQueryFilter());
       ContentExtFields extFields = this.m_oExtFieldMgr.getExtFields(channel, filter, false);//返回排好序的栏目扩展字段信息
       ContentExtendValues extendValues = new ContentExtendValues(loginUser, extFields.size(), 1);
       ContentExtField extend = null;
       String sValue = null;
       String sTYpe = null;
       // Field types are tested with indexOf against choiceString, which is a substring test.
       String choiceString = "678";
       String sEValue = null;
       String[] arValues = null;
       
       int nSize = extFields.size();
       for(int i = 0; i< nSize; i++){
           extend = (ContentExtField)extFields.getAt(i);
           if(extend == null) continue;
           sValue = oDocument.getPropertyAsString(extend.getName()); // 取出文档的扩展字段的值
           sTYpe = CMyString.filterForHTMLValue(extend.getAttributeValue("FIELDTYPE")); // 获取扩展字段的字段类型
           arValues = null;
           // Example: ENMVALUE "Red`1~Blue`2" and stored value "1,2" give pairs (Red,1) and
           // (Blue,2). Each stored code equal to a pair's second part contributes that pair's
           // first part, so the value becomes "Red,Blue", in the order of the option list.
           if(sValue != null && sTYpe != null && (choiceString.indexOf(sTYpe) != -1)){
               sEValue = CMyString.filterForHTMLValue(
                       extend.getAttributeValue("ENMVALUE"));
               // A field of these types without option text is skipped entirely and does not
               // appear in the returned values.
               if(CMyString.isEmpty(sEValue)) {
            	   continue;
               }
               // The option text is HTML-filtered before it is split, so the labels returned are
               // the filtered ones.
               arValues =  sEValue.split("~");
               if(!CMyString.isEmpty(sValue)){
                   // Stored codes are split on commas and compared after trimming, ignoring case.
                   String[] sDValue = sValue.split(",");
                   boolean bCheckBox = true;
                   int len = arValues.length;
                   for(int ix = 0; ix < len; ix++){
                       String[] arValue = pairSplit(arValues[ix]);
                       for(int ip = 0; ip < sDValue.length; ip++){
                           if(sDValue[ip].trim().equalsIgnoreCase(arValue[1])){
                                   sValue = bCheckBox ? arValue[0] : sValue + "," + arValue[0];
                                   bCheckBox = false;
                           }
                       }
                   }
               }
           }
           // Each value carries its field type after a tilde, e.g. "Red,Blue~" followed by the
           // type string.
           sValue += "~" + sTYpe;
           // Positions start at 1 and follow the order of extFields; skipped fields still use up
           // their index, which leaves gaps.
           extendValues.addElement(i + 1, extend.getDesc(), extend.getName(), sValue);
           
       }
       return extendValues;
		
	}
    
    /**
	 * 对拆分扩展字段可选项值的处理
	 */
    private String[] pairSplit(String sPair){
        // Splits one option on the backtick: "Red`1" gives {"Red","1"}, "Red" or "Red`" gives
        // {"Red","Red"}, and more than one backtick gives two empty strings.
        String[] arValue = {"",""};
        if(sPair.indexOf("`") != -1){
            String[] tempArr = sPair.split("`");
            if(tempArr.length == 2){
                arValue[0] = tempArr[0];
                arValue[1] = tempArr[1];
            }else if(tempArr.length == 1){
                arValue[0] =  arValue[1] = tempArr[0]; 
            }else{
                return arValue;
            }
        }else{
            arValue[0] =  arValue[1] = sPair;
        }
        return arValue;
    }
    
    /**
     * 处理文档信息的智能搜索(查询回收站中的文档信息)
     * @param _methContext 上下文，参加ant文件中方法"queryRecycle"的描述
     * @return ViewDocuments 查询返回的文档信息列表
     * @throws Exception
     */
    public ViewDocuments queryRecycle(MethodContext _methContext)
            throws Exception {
        // Searches recycled references within the permitted channels and then removes entries of
        // the current page that the user may not see.
        User loginUser = this.getLoginUser();
        CMSBaseObjs objects = null;
        String sChannelIds = _methContext.getValue("ChannelIds");
        String sSiteIds = _methContext.getValue("SiteIds");
        boolean bInChannelsHost = false;
        // Unlike query, a scope is required: ChannelIds or SiteIds, otherwise an exception.
        if (sChannelIds != null && sChannelIds.length() > 0) {
            objects = Channels.findByIds(loginUser, sChannelIds);
            bInChannelsHost = true;            
        } else if (sSiteIds != null && sSiteIds.length() > 0) {
            objects = WebSites.findByIds(loginUser, sSiteIds);
        } else {
            throw new WCMException(
                    I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label45", 
                            "没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
        }

        Channels oQueryChannels = null;
        boolean bAdminstrator = loginUser.isAdministrator();
        int nRightIndex = 30;
        if(bInChannelsHost){
            // ContainsChildren defaults to false here; the single-channel fallback of query does
            // not apply.
            boolean bContainsChildren = _methContext.getValue("ContainsChildren",
                    false);
            oQueryChannels = this.makeChannelsWithRightOfChannels(loginUser, 
                    bAdminstrator, objects, nRightIndex, bContainsChildren);
        }else{
            oQueryChannels = this.makeChildChannelsWithRightOfSites(loginUser, 
                    bAdminstrator, nRightIndex, objects);
        }
        if(oQueryChannels.isEmpty()){
            return new ViewDocuments(loginUser, 1, 1);
        }
        // Conditions are merged in order: the request's extra filter, the creation-time and
        // publish-time intervals, then the type filter built for the scope objects.
        WCMFilter filter = new WCMFilter("", "", "");
        filter.mergeWith(_methContext.getExtraWCMFilter());
        filter.mergeWith(SearcherTool.makeTimeFilterByType(
                _methContext.getValue("CrTimeInterval", 0), "WCMChnlDoc.CrTime"));
        filter.mergeWith(SearcherTool.makeTimeFilterByType(
                _methContext.getValue("PubTimeInterval", 0), "WCMChnlDoc.DocPubTime"));        
        int nFilterType = _methContext.getValue("FilterType", 0);
        filter.mergeWith(SearcherTool.makeFilterByType(loginUser, objects, nFilterType));        
        
        ViewDocuments viewDocuments = new ViewDocuments(loginUser, 1, 1);
		viewDocuments.setSelectFields(_methContext.getValue("ChnlDocSelectFields"), 
				_methContext.getValue("DocumentSelectFields"));
		// Marks the collection as a recycle search before it is opened.
		viewDocuments.setFromRecycle(true);
		viewDocuments.setPageSize(_methContext.getPageSize());
		viewDocuments.setCurrPage(_methContext.getPageIndex());
		// Right index 33 is set for channel-scoped searches and -1 for site-scoped ones.
		viewDocuments.setRightIndex(bInChannelsHost ? 33 : -1);
		if (bInChannelsHost) {			
			viewDocuments.open(oQueryChannels, filter);
		} else {
			// Administrators searching by site open against the site objects; everyone else opens
			// against the permitted channel list.
			if (loginUser.isAdministrator()) {
				viewDocuments.open(objects, filter);
			} else {
				viewDocuments.open(oQueryChannels, filter);
			}
		}
		// The pager works out the item range of the requested page from the result size; only that
		// range is checked below.
		CPager pager = new CPager();
		pager.setItemCount(viewDocuments.size());
		pager.setPageSize(_methContext.getPageSize());
		pager.setCurrentPageIndex(_methContext.getPageIndex());	

        // 移除当前页中当前用户无权查看的文档
        ViewDocument viewDocument = null;
        // The page range is walked backwards so that removeAt does not shift entries not yet
        // visited.
        for(int i = pager.getLastItemIndex() - 1; 
            i >= pager.getFirstItemIndex() - 1; i--){
            viewDocument = (ViewDocument)viewDocuments.getAt(i);
            if(viewDocument == null) continue;
            // A document without right 18 is removed only when the user holds right 31 on it and
            // is not its creator.
            if(!viewDocument.hasRight(loginUser, 18)) {
				if(viewDocument.hasRight(loginUser, 31) && !viewDocument.getCrUser().equals(loginUser)) {
					viewDocuments.removeAt(i, false);
					continue;
				}
            }
			// 站点范围内查询时，需具有删除权限
			if (!bInChannelsHost && !viewDocument.hasRight(loginUser, 33)) {
				viewDocuments.removeAt(i, false);
			}            
        }
        return viewDocuments;
    }
    
    /**
     * 对指定的文档执行预览操作
     * @param _methodContext 上下文，参加ant文件中方法"preview"的描述
     * @return 预览结果描述信息
     * @throws Throwable
     */
    public String preview(MethodContext _methodContext) throws Throwable{
        // Builds a JSON object with a title, the total URL count and one entry per reference
        // holding its name, preview URLs, and any warning or exception.
        User loginUser = this.getLoginUser();
        String sIsPhoto = _methodContext.getValue("isPhoto");
        String sIsVideo = _methodContext.getValue("isVideo");
        int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
        String sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                "ViewDocumentServiceProvider.label19", "文档");
        if(sIsPhoto != null&&sIsPhoto.trim().equals("true")){
        	 sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                     "ViewDocumentServiceProvider.label75",
                     "图片");
        } else if(sIsVideo != null) {
        	if(sIsVideo.trim().equals("true")) {
        		 sEntryNameLower = I18NMessage.get(ViewDocumentServiceProvider.class,
                         "ViewDocumentServiceProvider.label77",
                         "视频");
        	}
        }
        
        ChnlDocs chnlDocs = ChnlDocs.findByIds(loginUser, _methodContext
                .getObjectIds());
        
        // One-element array passed to previewContent to receive a warning; the same array serves
        // every document in the loop.
        String[] pWarning = new String[1];
        HashMap hResult = new HashMap(2);
        int nURLCount = 0;
        // One result map per reference, in request order; every path through the loop stores a map
        // with a URLs entry.
        Object[] pResult = new Object[chnlDocs.size()];
        HashMap hTemp = null;
        ChnlDoc chnlDoc = null;
        Document document = null;
        Channel channel = null;
        
        int nSize = chnlDocs.size();
        for(int i = 0; i < nSize; i++){
            document = null;
            // document is reset on every pass so that a missing reference is reported as not
            // found.
            hTemp = new HashMap(2);
            chnlDoc = (ChnlDoc)chnlDocs.getAt(i);
            if(chnlDoc != null){
                document = chnlDoc.getDocument();
                channel = chnlDoc.getChannel();
            }
            
            // The reported id is the reference's DocId when the reference exists, and otherwise
            // the requested id at this position.
            if(document == null){
                hTemp.put("Exception", I18NMessage.get(ViewDocumentServiceProvider.class,
                		"ViewDocumentServiceProvider.label50",
                		"相关文档[DocId=") + (chnlDoc != null ? chnlDoc.getDocId() : chnlDocs.getIdAt(i))
                        + I18NMessage.get(ViewDocumentServiceProvider.class,
                				"ViewDocumentServiceProvider.label25",
                				"]没有找到!"));
                hTemp.put("URLs", new String[0]);
                pResult[i] = hTemp;
                continue;
            }
            hTemp.put("Name", document.getTitle());
            
            if(channel == null){
                hTemp.put("Exception", I18NMessage.get(ViewDocumentServiceProvider.class,
                		"ViewDocumentServiceProvider.label51",
                		"相关栏目[ChannelId=") + chnlDoc.getChannelId()
                        + I18NMessage.get(ViewDocumentServiceProvider.class,
                				"ViewDocumentServiceProvider.label25",
                				"]没有找到!"));
                hTemp.put("URLs", new String[0]);
                pResult[i] = hTemp;
                continue;
            }
            // Right 38 is required unless a FlowDocId is given; in that case the workflow check
            // below applies instead.
            if((nFlowDocId == 0)
                    && !DocumentAuthServer
                            .hasRight(loginUser, channel, document, 38)){
                hTemp.put("Exception", I18NMessage.get(ViewDocumentServiceProvider.class,
                		"ViewDocumentServiceProvider.label52",
                		"没有权限预览文档"));
                hTemp.put("URLs", new String[0]);
                pResult[i] = hTemp;
                continue;
            }
            
			// 流程文档信息
            if(nFlowDocId > 0){
                // A workflow refusal is stored as this document's exception instead of failing the
                // request.
                try{
    				WCMProcessServiceHelper.validateWorkFlowRight(loginUser, document, nFlowDocId, 
    				        -1, "预览文档信息");
                }catch(WCMException e){
                    hTemp.put("Exception", e.getMessage());
                    hTemp.put("URLs", new String[0]);
                    pResult[i] = hTemp;
                    continue;
                }
            }
            
            // The content element is built with the channel's folder so the preview reflects this
            // channel.
            IPublishFolder folder = (IPublishFolder)PublishElementFactory
                    .makeElementFrom(channel);
            IPublishContent content = PublishElementFactory.makeContentFrom(document, folder);
            
            String[] pURL = null;
            // The preview URL is signed with the key file; the array passed to the signer is the
            // one stored under URLs.
            try{
                pURL = new String[1];
                pURL[0]=m_oPublishServer.previewContent(content, pWarning);
                PreviewURLSign.getUniqueSignedStrs(pURL, KEY_PRIVATE_PREVIEW_ACCESS);
                if(pWarning[0] != null){
                    hTemp.put("Warning", pWarning[0]);
                }
            }catch(Exception e){
                pURL = new String[0];
                // Only the first line of a multi-line message is shown, e.g. "Template missing\nat
                // ..." shows "Template missing"; the stack trace goes to ExceptionDetail.
                int nPos = e.getMessage().indexOf('\n');
                String sMessage = e.getMessage();
                if(nPos > 0){
                    //如果错误信息中包括多行，只取第一行的错误描述信息
                    sMessage = sMessage.substring(0, nPos);
                }
                hTemp.put("Exception", sMessage);
                hTemp.put("ExceptionDetail", CMyException.getStackTraceText(e));
            }
            // URLCount adds one for each successful preview and nothing for a failed one.
            nURLCount += pURL.length;
            hTemp.put("URLs", pURL);
            pResult[i] = hTemp;
        }
        hResult.put("Title", sEntryNameLower);
        hResult.put("URLCount", String.valueOf(nURLCount));
        hResult.put("Data", pResult);
        
        // The result is returned as JSON text, and the context is told so.
        _methodContext.setReturnJSON(true);
        return JSONHelper.toSimpleJSON(hResult, 0);
    }

    /**
     * 判断用户是否具有对文档的某个操作权限
     * @param _loginUser 当前用户
     * @param _channel 文档相应的栏目
     * @param _document 待判断的文档
     * @param _nRightIndex 待判断的具体权限
     * @return true 用户操作具有该权限 false 操作没有该权限
     * @throws WCMException
     */
    private boolean hasRight(User _loginUser, Channel _channel, 
                             Document _document, int _nRightIndex) throws WCMException{
        // Delegates to DocumentAuthServer, which receives the channel and the document together.
        return DocumentAuthServer.hasRight(_loginUser, _channel, 
            _document, _nRightIndex);
    }
    
    /**
     * 判断用户对某个栏目是否具有相应的权限
     * @param _loginUser 当前用户
     * @param _channel 待判断权限的栏目
     * @param _nRightIndex 待判断的权限类型
     * @return true 用户操作具有该权限 false 用户操作没有该权限
     * @throws WCMException
     */
    private boolean hasRight(User _loginUser, Channel _channel, int _nRightIndex)
            throws WCMException{
        // Administrators pass without consulting AuthServer.
        if(_loginUser.isAdministrator()){
            return true;
        }
        return AuthServer.hasRight(_loginUser, _channel, _nRightIndex);
    }
    
    /**
     * 根据ChnlDocId指定的请求文档，查询其相应的栏目列表
     * @param _loginUser 当前用户
     * @param _sChnlDocIds 文档引用Id列表
     * @return 查询得到的栏目列表
     * @throws WCMException
     */
    private Channels findChannelsByChnlDocIds(User _loginUser, String _sChnlDocIds)
            throws WCMException{
        // 只使用解析得到的整数Id拼接查询条件
        int[] pRecIds = CMyString.splitToInt(_sChnlDocIds, ",");
        // Example: "7,9" gives "RecId in(7,9)". The select alias maps each reference's ChnlId to
        // ChannelId so that the rows load as channels.
        StringBuffer sbRecIds = new StringBuffer();
        for(int i = 0; i < pRecIds.length; i++){
            if(i > 0) sbRecIds.append(',');
            sbRecIds.append(pRecIds[i]);
        }
        WCMFilter filter = new WCMFilter("WCMChnlDoc", 
            "RecId in(" + sbRecIds + ")", "",
            "ChnlId As ChannelId");
        return Channels.openWCMObjs(_loginUser, filter);
    }
    
	/**
	 * 根据ChnlDocId指定的请求文档，查询其相应的文档列表
	 * @param _loginUser 当前用户
	 * @param _sChnlDocIds 文档引用Id列表
	 * @return 查询得到的文档列表
	 * @throws WCMException
	 */
	private Documents findDocumentsByChnlDocIds(User _loginUser,
			String _sChnlDocIds) throws WCMException {
		// Runs one prepared query per reference id to turn reference ids into document ids, then
		// loads the documents with one findByIds call.
		DBManager dbman = DBManager.getDBManager();

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String sql = "select DOCID from WCMCHNLDOC where RECID=?";
		StringBuffer buff = new StringBuffer();
		try {
			conn = dbman.getConnection();
			pstmt = conn.prepareStatement(sql);

			int[] pRecIds = CMyString.splitToInt(_sChnlDocIds, ",");
			
			int len = pRecIds.length;

			for (int i = 0; i < len; i++) {
				pstmt.setInt(1, pRecIds[i]);

				rs = pstmt.executeQuery();
				// Only the first row per reference is used; an unknown reference id adds nothing.
				if (rs.next()) {
					// A comma is put before each id, e.g. ids 11 and 12 build ",11,12", and
					// substring(1) later drops the leading comma.
					buff.append(',').append(rs.getInt(1));
				}
				rs.close();
			}
		} catch (SQLException ex) {
			// SQL errors are wrapped as WCMException code 40 with an empty message.
			throw new WCMException(40, "", ex);
		} finally {
			// Cleanup closes the result set, the statement and the connection in that order and
			// swallows close errors, so a failed close does not keep the connection from going
			// back to the manager.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (Exception e) {
				}

			if (conn != null)
				try {
					dbman.freeConnection(conn);
				} catch (Exception e) {
				}
		}
		// With no match an empty Documents is returned instead of querying with an empty id list.
		if (buff.length() > 1) {
			return Documents.findByIds(_loginUser, buff.substring(1));
		}

		return new Documents(_loginUser);
	}
    
    /**
     * 判断用户是否具有操作指定文档引用的权限
     * @param _loginUser 当前用户
     * @param _sChnlDocIds 待判断的文档引用Id列表，用逗号隔开(如"1001, 1002, 1003")
     * @param _nRightIndex 待判断的具体权限类型
     * @param _sOperDesc 操作的字符串描述
     * @throws WCMException
     */
    private void validateRight(User _loginUser, String _sChnlDocIds, 
            int _nRightIndex, String _sOperDesc)throws WCMException{
        // A static switch on ViewDocuments chooses between checks on each document and checks on
        // each channel of the references.
        if(ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT){
            ViewDocuments viewDocuments = WCMDocumentHelper.
                findViewDocumentsByIds(_loginUser,_sChnlDocIds);
            int nSize = viewDocuments.size();
            for(int i = 0 ; i < nSize; i++){
                ViewDocument viewDocument = (ViewDocument)viewDocuments.getAt(i);
                if(viewDocument == null) continue;
                String sDocInfo = "DocId=" + viewDocument.getDocId();
                // The first document without the right throws; the message names its DocId and the
                // operation.
                if(!viewDocument.hasRight(_loginUser, _nRightIndex)){
                    throw new WCMException(CMyString.format(I18NMessage.get(
                            ViewDocumentServiceProvider.class, 
                            "ViewDocumentServiceProvider.label53", 
                            "您[{0}]对文档[{1}]没有权限进行{2}"), new String[]{
                            _loginUser.toString(), sDocInfo, _sOperDesc}));
                }
            }
        }else{            
            // Channel mode: administrators pass at once; otherwise every channel found for the
            // references must grant the right, and the first one that does not throws.
            if(_loginUser.isAdministrator()) return;            
            Channels channels = this.findChannelsByChnlDocIds(_loginUser, _sChnlDocIds);        
            Channel channel = null;
            int nSize = channels.size();
            for(int i = 0 ; i < nSize; i++){
                channel = (Channel)channels.getAt(i);
                if(channel == null) continue;
                this.validateRight(_loginUser, channel, _nRightIndex, _sOperDesc); 
            }
        }
        
    }
    
    /**
     * 判断用户是否对指定的站点/栏目具有相应的权限
     * @param _loginUser 当前用户
     * @param _oSiteOrChannel 待判断权限的站点/栏目
     * @param _nRightIndex 待判断的具体权限
     * @param _sOperDesc 操作的字符串描述
     * @throws WCMException
     */
    private void validateRight(User _loginUser, BaseChannel _oSiteOrChannel,
            int _nRightIndex, String _sOperDesc) throws WCMException {
        // No administrator shortcut here, unlike the private hasRight for channels; the outcome
        // rests on AuthServer alone.
        if(!AuthServer.hasRight(_loginUser, _oSiteOrChannel, _nRightIndex)){
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label56", 
                    "对不起，您[") + _loginUser.getName()
                    + I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label57",
                            "]没有权限在(")
                    + _oSiteOrChannel
                    + I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label58", ")上执行[")
                    + _sOperDesc
                    + I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label59", "]操作！"));
        }
    }

    /**
     * 根据请求的Id值查找Channel实例
     * @param _nObjectId 待查找的栏目Id值
     * @return 找到的栏目实例
     * @throws WCMException
     */
    private Channel findChannelById(int _nObjectId) throws WCMException{
        // Callers use the returned channel without a null check, since a missing one throws here.
        Channel channel = Channel.findById(_nObjectId);
        if(channel == null){
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label61", 
                    "没有找到指定的栏目[ID=") + _nObjectId + "]！");
        }
        return channel;
    }
    
    /**
     * 获取缺省的登录用户信息
     * @return User 登陆用户的描述信息
     */
    private User getLoginUser(){
        // Several methods call ContextHelper.getLoginUser() directly instead, e.g. editDocuments;
        // both read the same source.
        return ContextHelper.getLoginUser();
    }
    
    /**
     * 递归查找子栏目，有权限的栏目并将其加入到权限队列中
     * @param _loginUser 登录用户
     * @param _bAdminstrator 是否管理员
     * @param _nRightIndex 操作权限序号
     * @param _oRecordChannels 有权限栏目队列，子栏目相同被插入
     * @param _parent 父栏目
     * @throws WCMException
     */
    private void makeChildren(User _loginUser, boolean _bAdminstrator,
            int _nRightIndex, Channels _oRecordChannels, Channel _parent) throws WCMException {
        // Adds the children of a channel that the user may see, then descends into their own
        // children by recursion.
        List lChildren = _parent.getChildren(null);
        if(lChildren == null || lChildren.isEmpty()) return;
        
        Channel child = null;
        int nSize = lChildren.size();
        for(int i = 0; i < nSize; i++){
            child = (Channel)lChildren.get(i);
            if(child == null) continue;
            // 如果既不是系统管理员也不是该栏目的创建者
            if(!_bAdminstrator
                    && !_loginUser.getName().equalsIgnoreCase(child.getCrUserName())){
                // For users who are neither administrators nor the creator (compared ignoring
                // case), a child is added only with the right.
                RightValue rightValue = AuthServer.getRightValue(child, _loginUser);
                if(rightValue.isHasRight(_nRightIndex)){
                    _oRecordChannels.addElement(child);
                }
                // Any positive right value lets the descent go on even without the specific right,
                // so grandchildren can be added under a child that was left out.
                if(rightValue.getValue() > 0){
                    this.makeChildren(_loginUser, _bAdminstrator 
                            , _nRightIndex, _oRecordChannels, child);
                }
            }else{
                //当前用户是系统管理员或当前栏目的创建者
                _oRecordChannels.addElement(child);
                // Administrators and creators get the child and all its descendants added.
                this.makeChildren(_loginUser, _bAdminstrator, _nRightIndex, 
                        _oRecordChannels, child);
            }
        }
    }

    /**
     * 根据指定的RecId查找相应的文档信息
     * @param _methodContext 上下文，参加ant文件中方法"findById"的描述
     * @return 获取的文档信息实例
     * @throws Throwable
     */
    @Override
    public Object findById(MethodContext _methodContext) throws Throwable {
		// Loads one reference by id within a site or channel host and checks the right to view it.
		User loginUser = this.getLoginUser();
		// The host can be null when neither SiteID nor ChannelId is given; it is passed on as it
		// is.
		BaseChannel host = this.makeCurrChannelOrSite(_methodContext);		
		ViewDocument viewDocument = ViewDocument.findById(host, 
				_methodContext.getObjectId(), 
				_methodContext.getValue("SelectFieldsOfChnlDoc"), 
				_methodContext.getValue("SelectFieldsOfDocument"));
		// Not-found raises error 200006 with the requested id and the lower-case name of type code
		// 605.
		if(viewDocument == null){
			throw new WCMException(200006,
					I18NMessage.makeObjectNotFound(new String[]{
			                String.valueOf(_methodContext.getObjectId()), 
			                WCMTypes.getLowerObjName(605)}));
		}
		
		int nFlowDocId = _methodContext.getValue("FlowDocId", 0);
		// The workflow check applies only with both a positive FlowDocId and a positive object id;
		// otherwise right 34 on the view document is required.
		if(nFlowDocId > 0 && _methodContext.getObjectId() > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(loginUser, 
				Document.findById(viewDocument.getDocId()), nFlowDocId, 
				-1, 
				I18NMessage.get(ViewDocumentServiceProvider.class, 
		                "ViewDocumentServiceProvider.label63", 
				"查看"));
		}else if(!viewDocument.hasRight(loginUser, 34)){
			throw new WCMException(
					I18NMessage
							.get(ViewDocumentServiceProvider.class,
									"ViewDocumentServiceProvider.label56",
									"对不起，您[")
							+ loginUser.getName()
							+ I18NMessage.get(
									ViewDocumentServiceProvider.class,
									"ViewDocumentServiceProvider.label57",
									"]没有权限在(")
					        + host
					        + I18NMessage.get(
									ViewDocumentServiceProvider.class,
									"ViewDocumentServiceProvider.label64",
									")上执行[浏览文档]操作！[RecId=")
							+ viewDocument.getId() + "]");
		}
		return viewDocument;
    }

    /**
     * 恢复回收站中的文档信息
     * @param _methodContext 上下文，参见ant文件中方法"restore"的描述
     * @throws Throwable
     */
    public void restore(MethodContext _methodContext) throws Throwable {
        User loginUser = this.getLoginUser();
        ChnlDocs oRestoreChnlDocs = null;
        BaseChannel oSiteOrChannel = null;
        // RestoreAll restores everything in the host named by SiteID or ChannelId after a right-33
        // check on that host; otherwise the selected references are checked and restored one by
        // one.
        boolean bRestoreAll = _methodContext.getValue("RestoreAll", false);
        // 执行恢复回收站的所有废稿件信息
        if(bRestoreAll){
            // 取出站点或栏目
            oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
            this.validateRight(loginUser, oSiteOrChannel, 33, I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label65", 
                    "恢复回收站的文档"));
        // 执行恢复回收站的指定数量的废稿件
        }else{
            String sChnlDocIds = _methodContext.getObjectIds();
            this.validateRight(loginUser, sChnlDocIds, 33, I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label65", 
                    "恢复回收站的文档"));
            oRestoreChnlDocs = ChnlDocs.findByIds(loginUser, sChnlDocIds);
        }
        // 执行具体的文档恢复操作
        if(bRestoreAll){
            this.m_oDocumentMgr.restoreAll(loginUser, oSiteOrChannel);
        }else{
            int nSize = oRestoreChnlDocs.size();
            for(int i = 0; i < nSize; i++){
                ChnlDoc chnldoc = (ChnlDoc)oRestoreChnlDocs.getAt(i);
                // Only references for which isDeleted is true are restored; others are ignored
                // silently.
                if(chnldoc != null && chnldoc.isDeleted()){
                    this.m_oDocumentMgr.restore(chnldoc);
                }
            }
        }
    }
    
    /**
     * 清空回收站信息
     * @param _methodContext 上下文，参见ant文件中方法"clearRecycle"的描述
     * @throws Throwable
     */
    public void clearRecycle(MethodContext _methodContext) throws Throwable{
        User loginUser = this.getLoginUser();
        // 取出站点或栏目
        BaseChannel oSiteOrChannel = this.makeCurrChannelOrSite(_methodContext);
        // Right 33 is required on the host; then everything in its recycle bin is cleared in a
        // single manager call.
        this.validateRight(loginUser, oSiteOrChannel, 33, I18NMessage.get(
                ViewDocumentServiceProvider.class, 
                "ViewDocumentServiceProvider.label66", "清空回收站的文档"));
        this.m_oDocumentMgr.clearAll(loginUser, oSiteOrChannel);
    }
    
    /**
     * Resolves the host from SiteID or ChannelId: returns null when neither is positive, throws
     * when both are, and throws when the one given is not found. A channel host is also put into
     * the context cache under CurrChannel.
     */
    private BaseChannel makeCurrChannelOrSite(MethodContext _methodContext)
            throws WCMException {
        int nSiteId = _methodContext.getValue("SiteID", 0);
        int nChannelId = _methodContext.getValue("ChannelId", 0);
        if(nSiteId <= 0 && nChannelId <= 0) return null;
        // 取出站点或栏目
        if(nSiteId > 0 && nChannelId > 0){
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label67", 
                    "指定的参数有误！同时指定了站点ID[") + nSiteId
                    + I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label68",
                            "]和栏目ID[") + nChannelId + "]!");
        }
        BaseChannel channelOrSite = null;
        if(nSiteId>0){
            channelOrSite = WebSite.findById(nSiteId);
        }
        if(nChannelId>0){
            channelOrSite = Channel.findById(nChannelId);
            _methodContext.putContextCacheData("CurrChannel",channelOrSite);
        }
        if(channelOrSite == null){
            throw new WCMException(I18NMessage.get(
                    ViewDocumentServiceProvider.class, 
                    "ViewDocumentServiceProvider.label69", 
                    "指定的参数有误！没有找到指定的站点[ID=") + nSiteId
                    + I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label70", "]或栏目[ID=")
                    + nChannelId + "]!");
        }
        return channelOrSite;
    }
    
    
    /**
     * Returns JSON describing each selected reference, its channels and, for drop operations,
     * documents that still refer to it. Ids come from the request's object ids, or, when
     * ChannelIds or SiteIds is set, from a recycle search over that scope.
     */
    public String getDocumentRefrences(MethodContext _methContext)throws Exception {    	
    	String sDocids = "";
    	String sChnlId = _methContext.getValue("ChannelIds");
        String sSiteId = _methContext.getValue("SiteIds");
        String sOperation = _methContext.getValue("operation");
        boolean bDrop = false;
        // Only the operation names _forcedelete and _delete, in any case, turn on the drop
        // details.
        if(!CMyString.isEmpty(sOperation) && (sOperation.equalsIgnoreCase("_forcedelete") || sOperation.equalsIgnoreCase("_delete") ) ){
        	bDrop = true;
        }
        if(CMyString.isEmpty(sChnlId) && CMyString.isEmpty(sSiteId))
        	sDocids = _methContext.getObjectIds();
        else{
        	ViewDocuments docs = (ViewDocuments)queryRecycle(_methContext);
        	// An empty recycle search returns null rather than an empty JSON object.
        	if(docs == null || docs.size() == 0) return null;        	
        	sDocids = docs.getIdListAsString(',');
        }
        _methContext.setReturnJSON(true);
        return JSONHelper.toSimpleJSON(getReferencesByChnlDocIds(sDocids,bDrop),0);
    }
    
	/**
	 * Checks right 34 on all references, then builds one map per reference with document id and
	 * title, reference channel values, channel description, modal value and the descriptions of
	 * channels the document is quoted into.
	 */
	private HashMap getReferencesByChnlDocIds(String _sChnlDocIds,boolean drop)
			throws WCMException {
		User loginUser = this.getLoginUser();
		this.validateRight(loginUser, _sChnlDocIds, 34, I18NMessage.get(
				ViewDocumentServiceProvider.class, 
				"ViewDocumentServiceProvider.label71", "浏览"));

		ChnlDocs chnldocs = ChnlDocs.findByIds(loginUser, _sChnlDocIds);
		HashMap hResult = new HashMap(1);
		Object[] pResult = new Object[chnldocs.size()];
		// Skipped references leave null slots in the result array, so positions still match the
		// loaded references.
		for (int i = 0; i < pResult.length; i++) {
			ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
			if (chnldoc == null)
				continue;

			Document document = chnldoc.getDocument();
			if (document == null)
				continue;

			Channel channel = document.getChannel();
			if (channel == null)
				continue;

			// Channels the document is quoted into; each description is HTML-filtered below.
			Channels channels = m_oDocumentMgr.getQutoedChannels(document, 0,
					null, true);
			HashMap hValue = new HashMap(9);
			if (channels != null && !channels.isEmpty()) {
				Channel refChnl = null;
				// A null channel at position j leaves a null slot in chnlDescs.
				String[] chnlDescs = new String[channels.size()];
				for (int j = 0; j < channels.size(); j++) {
					refChnl = (Channel) channels.getAt(j);
					if (refChnl == null)
						continue;
					chnlDescs[j] = CMyString.filterForHTMLValue(refChnl.getDesc());
				}
				hValue.put("refchannels", chnlDescs);
			}

			hValue.put("docid", String.valueOf(document.getId()));
			hValue.put("doctitle", document.getTitle());
			// docchnlid and channelid are read as the raw properties DOCCHANNEL and CHNLID of the
			// reference.
			hValue.put("docchnlid", chnldoc.getPropertyAsString(
							"DOCCHANNEL"));
			hValue.put("channelid", chnldoc
							.getPropertyAsString("CHNLID"));
			hValue.put("channel", CMyString.filterForHTMLValue(channel.getDesc()));
			hValue.put("modal", String.valueOf(chnldoc.getModal()));

			WCMFilter filter = new WCMFilter("", "", "");
			// Drop details are gathered only for references with modal 1: titles of documents
			// owning appendix rows whose RelatePhotoIds equals the document id, and titles of
			// documents that quote the image through the image library.
			if(drop && chnldoc.getModal() == 1){
				filter.setWhere("RelatePhotoIds=?");
				filter.addSearchValues(0, String.valueOf(document.getId()));
				Appendixes appendixes = Appendixes.openWCMObjs(loginUser, filter);
				Appendix refApp = null;
				if (appendixes != null && !appendixes.isEmpty()) {
					String[] docTitles = new String[appendixes.size()];
					for (int j = 0; j < appendixes.size(); j++) {
						refApp = (Appendix) appendixes.getAt(j);
						if (refApp == null)
							continue;
						Document temp = Document.findById(refApp.getDocId());
						docTitles[j] = CMyString.filterForHTMLValue(temp.getTitle());
					}
					hValue.put("refdocappendixs", docTitles);
				}
				IImageLibMgr m_libManager = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
				if (drop) {
					Documents docs = m_libManager.getDocumentsQuoteImage(document.getId());
					Document doc = null;
					if (docs != null && !docs.isEmpty()) {
						String[] docTitles = new String[docs.size()];
						for (int j = 0; j < docs.size(); j++) {
							doc = (Document) docs.getAt(j);
							if (doc == null)
								continue;
							docTitles[j] = CMyString.filterForHTMLValue(doc.getTitle());
						}
						hValue.put("refdoccontents", docTitles);
					}
				}
			}
			pResult[i] = hValue;

		}
		hResult.put("docinfo", pResult);
		return hResult;
	}
	
	/**
	 * 查找指定文档和栏目(docId, channelId)对应的文档引用(ChnlDocId)值
	 * 
	 * @param _methodContext 上下文，其中可指定的参数具体参考ant文件中"findChnlDocId"方法的描述
	 */
	public int findChnlDocId(MethodContext _methodContext) throws Throwable {
		// 首先对chnlDocId参数进行检查
		int nChnlDocId = _methodContext.getValue("ChnlDocId", 0);
		// Any non-zero ChnlDocId, negative values included, is returned as it is without a lookup.
		if (nChnlDocId != 0) {
			return nChnlDocId;
		}

		// 查找指定文档和栏目对应的文档引用
		int nDocId = _methodContext.getValue("docId", 0);
		int nChnlId = _methodContext.getValue("channelId", 0);
		// Otherwise the docId and channelId pair is looked up; 0 means no reference was found.
		ChnlDoc chnlDoc = ChnlDoc.findByDocAndChnl(nDocId, nChnlId);

		return chnlDoc != null ? chnlDoc.getId() : 0;
	}
	
	/**
	 * 一次性将某一个栏目下面的所有文档转移到另一个栏目下面(要同时转移大量文档信息) <p>
	 * 
	 * @param _methodContext 上下文，参加ant文件中方法"moveAll"的描述
	 * @return 返回生成的执行操作报告信息列表
	 * @throws Throwable 在方法执行过程中的所有异常
	 */
	public Reports moveAll(MethodContext _methodContext) throws Throwable {
		// Moves every reference of one channel that matches the request's search filter to another
		// channel in one manager call.
		User loginUser = this.getLoginUser();
		
		int nFromChannelId = _methodContext.getValue("FromChannelId", 0);
		// Both channels must exist; findChannelById throws otherwise.
		Channel fromChannel = this.findChannelById(nFromChannelId);
		Channel toChannel = this.findChannelById(_methodContext.getValue("ToChannelId", 0));
		
		// A target with a negative status makes the method return null, before any right check and
		// without a report.
		if(toChannel.getStatus()<0){ //目标栏目状态小于0时不执行移动
			return null;
		}
		
		// Right 56 on the source and right 31 on the target are required; the operation labels
		// come from DocumentServiceProvider's resources.
		this.validateRight(loginUser, fromChannel, 56, I18NMessage.get(
				DocumentServiceProvider.class, 
				"DocumentServiceProvider.label37", 
				"移动"));
		
		this.validateRight(loginUser, toChannel, 31, I18NMessage.get(
				DocumentServiceProvider.class, 
				"DocumentServiceProvider.label38", 
				"添加"));
		// The search filter is built from the request for the source channel alone.
		CMSBaseObjs objects = Channels.findByIds(loginUser, nFromChannelId+"");  
        WCMFilter currFilter = SearcherTool.getFilterFromList(_methodContext,objects); 
        // When the filter already has a WHERE clause, a condition on the source chnlId is ANDed
        // onto it; an empty clause is left as it is.
        if(!CMyString.isEmpty(currFilter.getWhere())) {
        	if(currFilter.getWhere().length()>0) {
        		currFilter.setWhere(currFilter.getWhere() + " and ( chnlId="+nFromChannelId+")");
        	}else {
        		currFilter.setWhere("( chnlId="+nFromChannelId+")");
        	}
        }
        
		ViewDocuments viewDocuments = new ViewDocuments(loginUser, 1, 1);
		// A positive page size from the request is used; otherwise the page size is set to -1.
		if(_methodContext.getPageSize() > 0){
			viewDocuments.setPageSize(_methodContext.getPageSize());
		}else{
			viewDocuments.setPageSize(-1);
		}
		viewDocuments.open(fromChannel, currFilter);
		// The multi-document flag is set to true whatever the number of references.
		ContextParameters.set0(true);
		return this.m_oDocumentMgr.moveDocumentsToChannel(viewDocuments, 
			fromChannel, toChannel);
    }
	
	/**
	 * 复制图片
	 * @param _methodContext
	 * @return
	 */
	public String cloneFile(MethodContext _methodContext) throws Throwable {
        
		// The first two characters of the source name are passed as the second argument of
		// copyWCMFile; a name shorter than two characters makes substring throw.
		String sSrc = _methodContext.getValue("Sourfile");
        return FilesMan.getFilesMan().copyWCMFile(sSrc, sSrc.substring(0, 2));
    }
	
	/**
	 * 下载指定地址的图片并保存为系统文件
	 * @param _methodContext
	 * @return
	 */
	public String uploadImg(MethodContext _methodContext) throws Throwable { 
		// Returns null for anything other than a public HTTP URL, for a forbidden file extension,
		// and for any failure while fetching or copying.
		String _sImgSrc = _methodContext.getValue("Sourfile");
		if (!HTMLContent.isPublicHttpUrl(_sImgSrc) || FileHelper.isForbidFileExt(_sImgSrc)) {
			return null;
		}
		try {
			FilesMan filesMan = FilesMan.getFilesMan();
			String sExt = CMyFile.extractFileExt(_sImgSrc);			 
			// A new file name in the W0 area, with the URL's extension, receives the download, and
			// copyFile's result is returned.
			String sFilePathName = filesMan.getNextFilePathName("W0", sExt);					
			CMy3WLib.getFile(_sImgSrc, sFilePathName);			 
			return filesMan.copyFile(sFilePathName,"W0",false);			
		}
		catch (Exception ex) {
			return null;
		}
    }
	
	public Object trsQuery(MethodContext _methContext) throws Exception {
		DatasFromTRSServer currServer = new DatasFromTRSServer();
		String sTitle = _methContext.getValue("docTitle");
		// A non-blank docTitle adds a title condition with single quotes removed from the input,
		// e.g. "O'Neil" becomes "ONeil"; paging comes from the request.
		if (sTitle != null && !sTitle.trim().equals("")) {
			currServer.setWhere("IR_URLTITLE = '%" + CMyString.replaceStr(sTitle, "'", "") + "%'");
		}
		return currServer.getDatasFromTRSServer(_methContext.getPageIndex(), _methContext.getPageSize());
	}
	
	public void saveTRSConfig(MethodContext _methContext) throws Exception {
		User oUser = getLoginUser();
		// Only administrators may write the five server settings; each value is stored as read
		// from the request.
		if (oUser == null || !oUser.isAdministrator())
			throw new WCMException("只有系统管理员才能修改检索服务器配置！");
		ConfigServer configServer = ConfigServer.getServer();
		configServer.updateConfigValue("TRSSERVER_HOST", _methContext.getValue("host"));
		configServer.updateConfigValue("TRSSERVER_PORT", _methContext.getValue("port"));
		configServer.updateConfigValue("TRSSERVER_USER", _methContext.getValue("user"));
		configServer.updateConfigValue("TRSSERVER_PWD", _methContext.getValue("pwd"));
		configServer.updateConfigValue("TRSSERVER_DB", _methContext.getValue("db"));
	}
	
	public Object queryForGroup(MethodContext _methContext) throws Exception {
        User user = this.getLoginUser();        
        // Counts documents for a set of authors within the channels the user may search; the group
        // is loaded even when GroupId is 0.
        int nGroupId = _methContext.getValue("GroupId", 0);
        Group currGroup = Group.findById(nGroupId);
        ViewDocuments viewDocuments = new ViewDocuments(user, 1, 1);
        String sChannelIds = _methContext.getValue("ChannelIds");
        String sSiteIds = _methContext.getValue("SiteIds");
        int nSiteType = _methContext.getValue("SiteType", -1);
        CMSBaseObjs objects =null;
        int nRightIndex = 30;
        boolean bInChannelsHost = false;
        // Scope priority matches query, except for the fallback, which takes the sites where the
        // user has right 30 through WebSiteHelper.
        if(sChannelIds != null && sChannelIds.length() > 0){
            objects = Channels.findByIds(user, sChannelIds);
            bInChannelsHost = true;
        }else if(sSiteIds != null && sSiteIds.length() > 0){
            objects = WebSites.findByIds(user, sSiteIds);
        }else if(nSiteType >= 0){
            objects = WebSiteHelper.getWebSitesByType(user, nSiteType,null);
        }else{
        	objects = WebSiteHelper.getWebSitesByRightIndex(user, 
                nRightIndex, new WCMFilter(), null, true);
       }
        
        Channels oQueryChannels = null;
        boolean bAdminstrator = user.isAdministrator();
        if(bInChannelsHost){
            // Descendant channels are included when STAT_BY_CHANNELECUMULATIVE is TRUE, which is
            // also its default.
            boolean bContainsChildren = "TRUE".equalsIgnoreCase(ConfigServer
                .getServer().getSysConfigValue("STAT_BY_CHANNELECUMULATIVE",
                        "TRUE"));
            oQueryChannels = this.makeChannelsWithRightOfChannels(user, 
                    bAdminstrator, objects, nRightIndex, bContainsChildren);
        }else{
            oQueryChannels = this.makeChildChannelsWithRightOfSites(user, 
                    bAdminstrator, nRightIndex, objects);
        }
        if(oQueryChannels.isEmpty()){
            return viewDocuments;
        }
        
        
        // Author set: a named CrUser alone; or, with a GroupId, all users of the group when the
        // caller administers that group, one of its ancestors or the whole system, else the caller
        // alone; otherwise the caller (unless a system administrator) plus all users of every
        // group the caller administers.
        Users users = new Users(user);
        Groups oGroups = user.getGroups();
        String CrUser = _methContext.getValue("CrUser");
        if(!CMyString.isEmpty(CrUser)){
        	User oUser = User.findByName(CrUser);
        	users.addElement(oUser);
        }
        else if(nGroupId != 0){
        	boolean isParentGroupAdmin = false;
        	// Walks up the group chain until an ancestor administered by the user is found or the
        	// top is reached.
        	Group parentGroup = currGroup.getParent();
        	while(parentGroup != null) {
        		if(parentGroup.isAdministrator(user)) {
        			isParentGroupAdmin = true;
        			break;
        		}   		
        		parentGroup = parentGroup.getParent();
        	}     	    		
        	if(currGroup.isAdministrator(user) || user.isAdministrator() || isParentGroupAdmin) {
        		users = SearcherTool.getAllUsers(currGroup, user);
        	}
        	else {
        		users.addElement(user);
        	}
        }
        else{ 
        	if(!user.isAdministrator()) {
        		users.addElement(user);
        	}
			for(int i=0;i< oGroups.size();i++){
	          	Group group = (Group)oGroups.getAt(i);
	          	if(group.isAdministrator(user))
	          		users.addElements(SearcherTool.getAllUsers(group,user));
	        }
		}
		// Rebuilds the user list without null entries before the author condition is built.
		Users _users = new Users(user);
		for(int i = 0; i<users.size(); i++) {
			if(users.getAt(i) != null)
				_users.addElement(users.getAt(i));
		}
		users = _users;
         
		WCMFilter newFilter = new WCMFilter("", "", "");
		// The base condition keeps references with a positive status; IsInStat adds conditions on
		// modal, site, channel and status 1028.
		String sWhere="WCMChnlDoc.DocStatus > 0 ";
		boolean bInStat=_methContext.getValue("IsInStat", false);
		if(bInStat){
			sWhere = sWhere + "and Modal>0 and  WCMChnlDoc.SITEID>0 and  WCMChnlDoc.CHNLID>0 and WCMChnlDoc.DocStatus != 1028 ";
		}
		User currUser = null;
		// Example: three users build "and (WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ? or
		// WCMChnlDoc.CrUser = ?)" with their names bound at positions 0, 1 and 2; one user gives a
		// plain equality. With no users no author condition is added.
		if (users != null && users.size() > 0) {
			if (users.size() == 1) {
				currUser = (User) users.getAt(0);
				sWhere = sWhere + "and WCMChnlDoc.Cruser = ?";
				newFilter.setWhere(sWhere);
				// Each user is reloaded by id to get the name that is bound.
				User oTUser = User.findById(currUser.getId());
				newFilter.addSearchValues(0, oTUser.getName());
			} else {
				int nsize = users.size();
				for (int i = 0; i < nsize; i++) {
					currUser = (User) users.getAt(i);
					if (i == 0)
						sWhere = sWhere + "and (WCMChnlDoc.CrUser = ? or ";
					else if (i != nsize - 1)
						sWhere = sWhere + "WCMChnlDoc.CrUser = ? or ";
					else
						sWhere = sWhere + "WCMChnlDoc.CrUser = ?)";
					newFilter.setWhere(sWhere);

					User nTUser = User.findById(currUser.getId());
					newFilter.addSearchValues(i, nTUser.getName());
				}
			}
		}
		else
			newFilter.setWhere(sWhere);	
		
		// The scope filter, the copy-only filter and the author filter are merged; without an
		// order the results sort by creator ascending.
		WCMFilter filter = SearcherTool.getFilterFromList(_methContext,objects);
		WCMFilter extendFilter = SearcherTool.getFilterForCopyOnly(_methContext);
		filter.mergeWith(extendFilter);
		filter.mergeWith(newFilter);
		if(CMyString.isEmpty(filter.getOrder())){
			filter.setOrder("WCMChnlDoc.CrUser asc");
		}
		viewDocuments.setSelectFields(_methContext.getValue("ChnlDocSelectFields"),_methContext.getValue("DocumentSelectFields"));
		viewDocuments.setPageSize(_methContext.getPageSize());
		viewDocuments.setCurrPage(_methContext.getPageIndex());
		// Right index 64 and the auth filter for the current user are set before the collection is
		// opened against the permitted channels.
		viewDocuments.setRightIndex(64);
		viewDocuments.setNeedWithAuthFilter(user,true);
		viewDocuments.open(oQueryChannels, filter);
	        return viewDocuments;
		}

		public void editDocuments(MethodContext _methContext) throws Exception {
			// EditAll sets PageSize to -1 in the context and reuses query to collect every
			// matching reference id; otherwise ChnlDocIds names them.
			boolean bEditAll = _methContext.getValue("EditAll", false);
			String sChnlDocIds = "";
			if(bEditAll){		
				_methContext.setValue("PageSize", -1);
				sChnlDocIds = ((ViewDocuments) query(_methContext)).getIdListAsString();		
			}
			else{
				sChnlDocIds = _methContext.getValue("ChnlDocIds");
			}
			// With no ids the method returns silently.
			if(CMyString.isEmpty(sChnlDocIds)) return;
			
			User loginUser = ContextHelper.getLoginUser();
			// One placeholder per id is built and bound in order, e.g. ids 3 and 4 give "recid
			// in(?,?)" with 3 and 4 bound; the initial where text is replaced.
			WCMFilter currFilter = new WCMFilter("", "recid in(?)", "");
			int[] ids = CMyString.splitToInt(sChnlDocIds, ",");
			String sWhere = "recid in(";
			for (int i = 0; i < ids.length; i++) {
				sWhere = sWhere + "?";
				currFilter.addSearchValues(ids[i]);
				if(i < ids.length -1)
					sWhere = sWhere + ",";
			}
			sWhere = sWhere + ")";
			currFilter.setWhere(sWhere);
			ChnlDocs chnlDocs = ChnlDocs.openWCMObjs(loginUser, currFilter);
			changeViewDocsProperties(chnlDocs,_methContext);
		}
		
		private void changeViewDocsProperties( ChnlDocs chnlDocs,MethodContext _methContext) throws WCMException {
			User loginUser = ContextHelper.getLoginUser();
			if(chnlDocs == null) return;
			ChnlDoc chnlDoc = null;
			for (int i = 0; i < chnlDocs.size(); i++) {
				chnlDoc = (ChnlDoc) chnlDocs.getAt(i);
				// References without right 32 are skipped without notice.
				if (chnlDoc == null || !hasRight(loginUser,chnlDoc,32))
					continue;
				// CHNLID is passed as an excluded field to both property setters.
				String[] excludeFields = { "CHNLID"};
				Document doc = chnlDoc.getDocument();		
				// The same request properties are applied to the document and then to the
				// reference, each saved right away, so a failure on the reference leaves the
				// document already saved.
				doc = (Document) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,_methContext,doc,excludeFields);
				doc.save(loginUser);
				chnlDoc = (ChnlDoc)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,_methContext,chnlDoc,excludeFields);
				chnlDoc.save(loginUser);
			}
		}
		
		/**
		 * Resolves the channel and the document from the reference and delegates to
		 * DocumentAuthServer.
		 */
		private boolean hasRight(User _currUser, ChnlDoc _currChnlDoc,int rightIndex) throws WCMException {	
			return DocumentAuthServer.hasRight(_currUser, _currChnlDoc
					.getChannel(), _currChnlDoc.getDocument(), rightIndex);
		}
		
		/**
		 * 修改文档密级
		 */
		public void changeDocLevel(MethodContext _context) throws Throwable {
			// Sets one security level on several documents named by DocumentIds.
			String sDocIds = _context.getValue("DocumentIds");
			if(CMyString.isEmpty(sDocIds)){
				throw new WCMException("指定的DocumentIds为空");
			}
			
			int nDocLevel = _context.getValue("DocLevel", 0);
			// A level of 0 or less is stored without any lookup; a positive level must exist.
			if(nDocLevel > 0){
				DocLevel docLevel = DocLevel.findById(nDocLevel);
				if(docLevel == null){
					throw new WCMException("指定的文档密级[id=" + nDocLevel + "]不存在");
				}
			}
			
			User loginUser = this.getLoginUser();
			
			// Ids are split on commas and parsed with Integer.parseInt, so an entry like " 6" in
			// "5, 6" throws NumberFormatException partway, after earlier documents were already
			// saved.
			String[] pDocIds = sDocIds.split(",");
			for(int i = 0; i < pDocIds.length; i++){
				int docId = Integer.parseInt(pDocIds[i]);
				Document currDocument = Document.findById(docId);
				if(currDocument == null) continue;
				// Documents without right 61 on their channel are skipped silently, as are ids
				// that find no document.
				if(!hasRight(loginUser, currDocument.getChannel(), currDocument, 61)){
					continue;
				}
				currDocument.setDocLevel(nDocLevel);
				currDocument.save(loginUser);
			}
		}

}
