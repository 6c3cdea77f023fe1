/*
 * Serves Ajax calls on documents placed in channels. Each request names channel-document records
 * (ChnlDoc) by id, and the provider changes status, copies, quotes, mirrors, moves, deletes,
 * restores, exports, publishes, previews, edits or lists them. Every public method reads its
 * parameters from a MethodContext, takes the user from ContextHelper, and checks rights through
 * AuthServer, DocumentAuthServer or the validateRight helpers. It then hands the work to manager
 * objects created once in the constructor. Batch writes either throw at the first refused item or
 * collect one success or failure line per item in a Reports object that is returned. List queries
 * first build a channel scope trimmed by right index 30, then merge request, time-range and type
 * filters into one WCMFilter and open a paged ViewDocuments.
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
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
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
import com.calbedor.components.wcm.content.trsserver.DocsFromTRSServer;
import com.calbedor.components.wcm.content.trsserver.TRSToWCMFilter;
import com.calbedor.components.wcm.publish.IFolderPubStatusCacheMgr;
import com.calbedor.components.wcm.resource.DocLevel;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.common.WCMRightTypes;
import com.calbedor.infra.common.WCMTypes;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FileHelper;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMy3WLib;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyException;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.CPager;
import com.calbedor.infra.util.Reports;
import com.calbedor.wcm.photo.IImageLibMgr;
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

/**
 * The instance holds only the manager and server references filled by the constructor. Every
 * request method reads its own input from the passed MethodContext, so nothing request-specific is
 * kept between calls.
 */
public class ViewDocumentServiceProvider implements ISelfDefinedServiceProvider, IDeleteServiceProvider,
         IQueryServiceProvider,IFindByIdServiceProvider
 {
	/**
	 * Written to only when publishing one document throws, to keep the full stack trace that the
	 * returned report line leaves out.
	 */
	private static Logger logger = Logger.getLogger(ViewDocumentServiceProvider.class);
    /**
     * Does the document writes for status change, delete, copy, quote, mirror, move, restore and
     * recycle clearing.
     */
    private DocumentMgr m_oDocumentMgr = null;
    /**
     * Shared publishing server, used by publishContent in publishDocument and by previewContent in
     * preview.
     */
    private PublishServer m_oPublishServer = null;

    /**
     * Transmit mode codes. They pick the branch in the per-target transmit switch and the verb
     * returned by makeTransmitDesc; any other value does neither.
     */
    private static final int TRANSMIT_COPY      = 1;
    private static final int TRANSMIT_QUOTE     = 2;
    private static final int TRANSMIT_MIRROR    = 3;
    
    /**
     * Reads the creator name of one document. Export uses it to keep documents the user created
     * even when the document-level right check fails.
     */
    private static final String GET_CRUSER_SQL = "select CrUser from WCMDocument where DocId=?";

    /**
     * Copies related-document links when transmit makes a new copy, and serves queryRelations.
     */
    private RelationMgr   m_oRelationMgr = null;
    /**
     * Copies attachments onto a new copy and serves queryAppendixes.
     */
    private AppendixMgr	m_oAppendixMgr	= null;
    /**
     * Used only to copy replies onto a newly made copy.
     */
    private	DocReplyMgr	m_oDocReplyMgr	= null;
    /**
     * Supplies the extension fields of a channel for queryExtendFields.
     */
    private ContentExtFieldMgr m_oExtFieldMgr = null;
    /**
     * Used by delete to remove quoted-image records when a document of type 20 is dropped.
     */
    private IImageLibMgr m_oImageLibMgr = null;
    /**
     * Name of the system config key read in makeChildChannelsWithRightOfSites. A value of "true"
     * (any case) or "1" limits site scopes to channels that have no child channel.
     */
    private static String sQueryLeafChannelMode = "QUERY_LEAF_CHANNEL_MODE";

    /**
     * Resolves each manager by its registered id through DreamFactory and casts it. A registration
     * of another type therefore fails here with a ClassCastException rather than at first use.
     */
    public ViewDocumentServiceProvider(){
    	m_oPublishServer = PublishServer.getInstance();
    	m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
    	m_oRelationMgr = (RelationMgr)DreamFactory.createObjectById("RelationMgr");
    	m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
    	m_oDocReplyMgr = (DocReplyMgr)DreamFactory.createObjectById("DocReplyMgr");
    	m_oExtFieldMgr = (ContentExtFieldMgr)DreamFactory.createObjectById("ContentExtFieldMgr");
    	m_oImageLibMgr  = (IImageLibMgr)DreamFactory.createObjectById("IImageLibMgr");
    }
 
	/**
	 * Loads the target status from StatusId (default 0) and fails with code 1100 if it does not
	 * exist. It then checks the status's own right index against every selected record before any
	 * record is touched, so one refused record stops the whole batch with nothing changed.
	 */
	public void changeStatus(MethodContext oContext) throws Throwable{
        User oLoginUser = getLoginUser();
        Status oStatus = Status.findById(oContext.getValue("StatusId", 0));
        if(oStatus == null){
            throw new WCMException(1100,
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label1","指定的文档状态不存在！"));
        }
        //检查文档[状态]权限
        validateRight(oLoginUser, oContext.getObjectIds(), oStatus.getRightIndex(),I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label2","改变文档状态为[") + oStatus.getDisp() + "]");
        // The loop below skips null slots in the loaded collection.
        ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, oContext.getObjectIds());
   	  	// When ExcludeTrashed is true, a record with a negative status id aborts the batch with an
   	  	// error. Records earlier in the list have already been changed by then.
   	  	boolean bExcludeTrashedByBatch = oContext.getValue("ExcludeTrashed", false);
   	  
   	  	// set0 receives true only for batches of more than one record. The finally block calls
   	  	// get0 so the pair is matched even when a change throws.
   	  	ContextParameters.set0(oChnlDocs.size() > 1);
   	  	try{
	        for (int i=0,nCount = oChnlDocs.size(); i<nCount; i++)  {
	            ChnlDoc oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
	            // Null slots and records whose status id is already 1028 are passed over without
	            // any report.
	            if (oChnlDoc == null || oChnlDoc.getStatusId() == 1028)
	                continue;
	            if(bExcludeTrashedByBatch && oChnlDoc.getStatusId() < 0 ){
	                throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label3","[文档-")+oChnlDoc.getId()+
	                		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label4","]尚在废稿箱中，您暂时无法对其进行此操作！"));
	            }
	            // Records are changed through the manager one at a time, in the order findByIds
	            // returned them.
	            m_oDocumentMgr.changeStatus(oStatus.getId(), oChnlDoc);
	        }
   	  	}finally{
   	  		ContextParameters.get0();
   	  	}
	}

	/**
	 * Ajax动态加载方法
	 * 
	 * 复制文档
	 */
	public Reports copy(MethodContext oCont) throws Throwable {
		// Reads the target channels from ToChannelIds and copies each selected record into each of
		// them. isPhoto is not read here, so the messages always use the document wording.
		User oLoginUser = getLoginUser();		
		
		Channels oChannels = Channels.findByIds(oLoginUser,
				oCont.getValue("ToChannelIds"));
		return transmit(oLoginUser, ChnlDocs.findByIds(oLoginUser,
						oCont.getObjectIds()),oChannels, TRANSMIT_COPY);
	}

	/**
	 * 引用
	 */
	public Reports quote(MethodContext oContext) throws Throwable {
		// Same flow as copy, but the isPhoto flag travels through transmit to the manager's
		// quoteTo as well as into the message wording.
		User oLoginUser = getLoginUser();
		String strChannelIds = oContext.getValue("ToChannelIds");
	    String isPhoto = oContext.getValue("isPhoto");
		Channels oChannels = Channels.findByIds(oLoginUser,strChannelIds);

		return transmit(oLoginUser, ChnlDocs.findByIds(oLoginUser,
				oContext.getObjectIds()), oChannels, TRANSMIT_QUOTE,isPhoto);
	}

	/**
	 * 镜像
	 */
	public Reports mirror(MethodContext oCont) throws Throwable {
		// Mirrors every selected record into every channel in ToChannelIds, with document wording
		// in the report.
		User oLoginUser = getLoginUser();
		Channels oChannels = Channels.findByIds(oLoginUser, oCont.getValue("ToChannelIds"));
		return transmit(oLoginUser,ChnlDocs.findByIds(oLoginUser, oCont.getObjectIds()),
				oChannels, TRANSMIT_MIRROR);
	}
	
	/**
	 * 移动
	 */
	public Reports move(MethodContext oCont) throws Throwable {
		// Moves the selected records into the single channel ToChannelId. A missing target throws
		// from findChannelById before any rights check.
		User oLoginUser = getLoginUser();
		Channel oChannel = findChannelById(oCont.getValue("ToChannelId",0));
	    String isPhoto = oCont.getValue("isPhoto");
	    String type1 = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19","文档");
	    // Only the exact text "true", after trimming, switches the wording to the picture label.
	    if(isPhoto!=null&& isPhoto.trim().equals("true")){
	    	type1 = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label74","图片");
	    }
		// A cluster target skips the channel right check, and an administrator passes it through
		// hasRight. Otherwise, lacking right 31 on the target throws before any record is loaded,
		// and the error names the channel id and display name.
		boolean bChannel = oChannel.isCluster();
		String strLabel2 = oChannel.getId()+",Name="+oChannel.getDispDesc();
		if (!bChannel && !hasRight(oLoginUser, oChannel, 31)) 
			throw new WCMException(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label5","移动失败:没有权限在目标栏目下创建{1}[ID={0}]!"), new String[]{strLabel2,type1}), null);
		
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, oCont.getObjectIds());
   	  	// Flags a batch of more than one record before the per-record moves run in the private
   	  	// move method.
   	  	ContextParameters.set0(oChnlDocs.size() > 1);
		return move(oLoginUser, oChnlDocs, oChannel, isPhoto);
	}
	
	/**
	 * Returns the hot-word links configured for a channel. Right 13 on the channel is validated
	 * first and throws if missing; then the channel attribute ContentLinkType selects which links
	 * to load.
	 */
	private ContentLinks getContentLinks(User u, Channel oChannel) throws Throwable{
		validateRight(u, oChannel, 13, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label6","获取内容超链接的信息"));
                
		int nLinkType = 0;
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException, which
		// leaves the type at 0.
		try{
			nLinkType = Integer.parseInt(oChannel.getAttributeValue("ContentLinkType"));
		}catch(NumberFormatException nfe){}
		
		ContentLinks oLnks = new ContentLinks(u);
		// A type of 0 or below returns the new, unopened collection, which replaceContentLink then
		// finds empty and treats as a channel with no hot words.
		if(nLinkType <= 0){
			return oLnks;
		}
		
		// 初始化查询过滤器
		WCMFilter oFilter = new WCMFilter("", "ContentLinkType=?", "");
		oFilter.addSearchValues(0, nLinkType);
		
		oLnks.open(oFilter);
		
		return oLnks;
	}
	
	/**
	 * Wraps hot words found in each selected document's HTML body with links and saves the
	 * document, reporting per channel or per document. Right 33 is validated across all records
	 * first, so a refusal there throws with nothing changed.
	 */
	public Reports replaceContentLink(MethodContext oContext) throws Throwable{
		User oUser = getLoginUser();
		validateRight(oUser, oContext.getObjectIds(), 33, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label7","删除"));
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oUser, oContext.getObjectIds());
		
		Reports oReports = new Reports(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label8","文档热词替换"));
		
		// Per-channel cache keyed by channel id, where the array length is the state. Length 0
		// means the links could not be loaded, length 1 means the channel has no hot words, and
		// length 2 holds the regex text and the upper-case name map.
		HashMap<Integer,Object[]> oReplaceCache = new HashMap<Integer,Object[]>(1);

		for(int i=0,nSize=oChnlDocs.size(); i<nSize; i++){
			ChnlDoc oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
			if(oChnlDoc == null){
				continue;
			}
			
			Channel oChannel = oChnlDoc.getChannel();
			if(oChannel == null){
				continue;
			}
			
			Integer oChannelId = new Integer(oChannel.getId());
			
			// A cache hit replays the stored outcome. A channel's links are therefore read, and
			// its rights checked, only once, however many selected documents live in it.
			Object[] oPattern = oReplaceCache.get(oChannelId);
			if(oPattern == null){
				try{
					ContentLinks oLnks = getContentLinks(oUser, oChannel);
					// An empty link list records a success line and the one-slot marker, and the
					// document is left untouched.
					if(oLnks.size() == 0){
						oReports.addSucessedReport(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label9","[栏目-")+oChannel.getId()+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label10","]上没有热词，不需要替换."));
						oReplaceCache.put(oChannelId, new Object[1]);
						continue;
					}

					// 组装热词匹配模式
					oPattern = new Object[2];
					// Joins the link names with '|' into one alternation: for names Foo and Bar
					// the text becomes Foo|Bar and then (?im)(Foo|Bar).
					String sPatternText = "";
					HashMap<String,ContentLink> oMap = new HashMap<String,ContentLink>();
					
					for(int nIndex=0;nIndex<oLnks.size(); nIndex++){
						ContentLink oLnk = (ContentLink)oLnks.getAt(nIndex);
						
						if(nIndex != 0){
							sPatternText += '|';
						}
						sPatternText += oLnk.getName();
						
						// Keys are upper-cased so that doCLReplace can look up a match whatever
						// case it has in the body.
						oMap.put(oLnk.getName().toUpperCase(),oLnk);
					}
					// (?i) makes matching case-insensitive and (?m) makes ^ and $ match at line
					// ends; group 1 is the whole alternation.
					oPattern[0] = "(?im)("+sPatternText+')';
					oPattern[1] = oMap;
					oReplaceCache.put(oChannelId,oPattern);
				}catch(Throwable err){
					oReports.addFailedReport(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label11","您在[栏目-")+oChannel.getId()+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label12","]上没有获取替换热词的权限."),err);
					oReplaceCache.put(oChannelId, new Object[0]);
					continue;
				}
			}else{
				// A cached empty marker repeats the rights failure line, but without the original
				// cause.
				if(oPattern.length == 0){
					oReports.addFailedReport(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label11","您在[栏目-")+oChannel.getId()+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label12","]上没有获取替换热词的权限."),null);
					continue;
				}else if(oPattern.length == 1){
					oReports.addSucessedReport(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label9","[栏目-")+oChannel.getId()+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label10","]上没有热词，不需要替换."));
					continue;
				}
			}
			
			// 读入html内容,并写入新内容
			Document oDocument = oChnlDoc.getDocument();
			if(oDocument == null)
				continue;
			
			// The body is rewritten in memory before the edit lock is taken. When
			// validCanEditAndLock or save throws a WCMException, a failure line is added and the
			// loop goes on; any other throwable leaves the loop and ends the whole call.
			oDocument.setHtmlContent(doCLReplace(oDocument.getHtmlContent(), oPattern));
			
			try{
				oDocument.validCanEditAndLock(oUser);
				m_oDocumentMgr.save(oDocument);
				oReports.addSucessedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label14","文档[{0}]替换热词成功."), new String[]{oDocument.getTitle()}));
			}catch(WCMException err){
				oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label15","文档[{0}]替换热词失败."), new String[]{oDocument.getTitle()}),err);
			}
		}
		
		return oReports;
	}
	
	/**
	 * Rebuilds the HTML by copying the text between matches unchanged and replacing each match
	 * with an anchor built from the link found under its upper-cased text. oTerms must be the
	 * two-slot array built in replaceContentLink.
	 */
	private String doCLReplace(String sHtml, Object[] oTerms){
		System.out.println( oTerms[0]) ;
		Pattern oPattern = Pattern.compile((String)oTerms[0]);
		Matcher oMathcer = oPattern.matcher(sHtml);
		int nOffset = 0;
		String sNewHtml = "";
		
		@SuppressWarnings("unchecked")
		HashMap<String,ContentLink> oMap = (HashMap<String,ContentLink>)oTerms[1];
		// Example: body "see foo here" with pattern (?im)(Foo) and a map entry FOO gives "see ",
		// then an anchor around "foo" keeping its original case, then " here" after the loop. A
		// match with no map entry is copied as is.
		while(oMathcer.find()){
			int nBeginIndex = oMathcer.start();
			int nEndInex = oMathcer.end();
			sNewHtml += sHtml.substring(nOffset, nBeginIndex);
			String sText = oMathcer.group(0);
			
			ContentLink oLnk = oMap.get(sText.toUpperCase());
			if(oLnk != null){
				sNewHtml += "<a name=\"AnchorAddByWCM\" href=\""+oLnk.getLinkUrl()+"\" _href=\""+oLnk.getLinkUrl()+
				"\" title=\""+oLnk.getLinkTitle()+"\" target=\"_blank\">"+sText+"</a>";
			}else{
				sNewHtml += sText;
			}
			
			// Moves the copy start past the current match, so the next gap begins right after it.
			nOffset = nEndInex;
		}
		// Appends the tail after the last match, or the whole body when nothing matched.
		sNewHtml += sHtml.substring(nOffset);
		System.out.println(sNewHtml);
		return sNewHtml;
	}

	/**
	 * Ajax动态加载方法
	 * 
	 * 删除文档
	 */
	public void delete(MethodContext oCont) throws Throwable {
		// Deletes each selected record through the manager, passing Drop on unchanged. When Drop
		// is true, a document of type 20 also has its quoted-image records removed after the
		// delete returns.
		User oLoginUser = getLoginUser();
		boolean bDrop = oCont.getValue("Drop", false);
		int nRetflowDocId = oCont.getValue("FlowDocId", 0);
		
		String strLabel = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label7","删除");
		// Without a positive FlowDocId, right 33 is validated across all records first and the
		// batch stops at the first refusal. With one, each document is instead checked against
		// that workflow record inside the loop.
		if(nRetflowDocId <= 0){
			validateRight(oLoginUser, oCont.getObjectIds(), 33, strLabel);
		}
		
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, oCont.getObjectIds());
   	  	// Marks whether more than one record is being deleted before the loop starts.
   	  	ContextParameters.set0(oChnlDocs.size() > 1);
		
		for (int i=0, nCount=oChnlDocs.size(); i<nCount; i++)  {
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				continue;
			
			Channel oChannel = oChnlDoc.getChannel();
			if (oChannel == null)
				continue;

			Document oDocument = oChnlDoc.getDocument();
			if (oDocument == null)
				continue;
			
			// The workflow check runs per document inside the loop, after earlier documents in the
			// list have already been deleted.
			if(nRetflowDocId > 0){
				// 检查工作流权限
				WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser, oDocument,
						nRetflowDocId, 1, strLabel);
			}
  
			m_oDocumentMgr.delete(oDocument, oChannel, bDrop);
			// The image cleanup runs only after the manager's delete call has returned without
			// throwing.
			if(oDocument.getType() == 20 && bDrop){
				m_oImageLibMgr.deleteDocumentQuoteImage(oDocument.getId());
			}
		}
	}
	
	
	/**
	 * 导出
	 */
	public String export(MethodContext oContext) throws Throwable {
		// Builds an export for either the selected records or all documents under a site or
		// channel, and returns the exporter's result text. ExportFields lists the columns,
		// ExportExtFields adds the document extension fields, ExportAppendix is passed to the
		// exporter and ExportAll picks the scope.
		User oLoginUser = getLoginUser();
		String sFields = oContext.getValue("ExportFields");
		boolean bExportExtFields = oContext.getValue("ExportExtFields", false);
		boolean bExportAppendix = oContext.getValue("ExportAppendix", false);
		boolean isExportAll = oContext.getValue("ExportAll", false);
		
		DBManager oDBMgr = DBManager.getDBManager();
		// Appends every extension field registered for the WCMDOCUMENT table, ordered by
		// EXTFIELDID, after the requested fields. For ExportFields "DOCTITLE" and fields A and B
		// the result is "DOCTITLE,A,B".
		if(bExportExtFields){
			// 查找扩展字段
			ExtendedFields oFields = new ExtendedFields(oLoginUser);
			WCMFilter oFilter = new WCMFilter("", "TableName=?", "EXTFIELDID asc", "EXTFIELDID,FIELDNAME");
			oFilter.addSearchValues(0, "WCMDOCUMENT");
			
			oFields.open(oFilter);
			
			StringBuffer oFieldsBuf = new StringBuffer(256);
			if(!CMyString.isEmpty(sFields)){
				oFieldsBuf.append(sFields).append(",");
			}
			
			for(int i=0, nSize=oFields.size(); i<nSize; i++){
				ExtendedField oField = (ExtendedField)oFields.getAt(i);
				if(oField == null)
					continue;
				
				// 跳过数据库中不存在的扩展字段
				if( null == oDBMgr.getFieldInfo("WCMDOCUMENT",oField.getName())){
					continue;
				}

				oFieldsBuf.append(oField.getName());
				oFieldsBuf.append(",");
			}
			
			// Drops the trailing comma that every appended name leaves behind.
			sFields = oFieldsBuf.substring(0,oFieldsBuf.length()-1);
		}
		
		Documents oDocs = null;
		WCMFilter oFilter = new WCMFilter("","","",sFields);
		// Right 34 is the one checked for every export path below, at scope, record and document
		// level.
		int nRight = 34;
		
		if (isExportAll){	// 导出栏目下所有的文档
			// The scope comes from SiteID or ChannelId, and the user must hold right 34 on it or
			// the export throws.
			BaseChannel oChannel = makeCurrChannelOrSite(oContext);
			validateRight(oLoginUser, oChannel, nRight, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label16","导出文档"));
			
			String strChannelIds = oContext.getValue("ChannelIds");
			// With ChannelIds, the document set comes from running query() on the same context, so
			// it follows the list filters and the page size and index of the request. The ids of
			// that page's rows are joined into a comma list and loaded with Documents.findByIds.
			// Without ChannelIds, every document under the scope is loaded with the field list as
			// its select filter.
			if (strChannelIds!=null && strChannelIds.length()>0 ){
				ViewDocuments oDocTemp = (ViewDocuments) query(oContext);
				String strDocIds = "";
				for (int i=oDocTemp.size()-1;i>=0;i--){
					ViewDocument oDoc = (ViewDocument) oDocTemp.getAt(i);
					if ( oDoc != null ){
						int nFId = oDoc.getId();
						if ( strDocIds == "" )
							strDocIds += nFId;
						else
							strDocIds += "," + nFId;
					}
				}
				oDocs = Documents.findByIds(oLoginUser, strDocIds);
			}else{
				// 查找当前栏目下所有文档选择的文档
				oDocs = m_oDocumentMgr.getDocuments(oChannel, oFilter);
			}
			
			// 判断是否有权限导出所有文档
			int nDocId = 0;
			String strUserName = oLoginUser.getName();
			RightValue oRight = new RightValue();
			// Walks from the end so removeAt does not shift the positions still to be visited.
			// Documents with no rights defined on them are kept as they are.
			for (int i=oDocs.size()-1;i>=0;i--){
				nDocId = oDocs.getIdAt(i);
				
				if(!DocumentAuthServer.isDefineRightOnDocument(nDocId))
					continue;
				
				// One RightValue is reloaded per document for code 605 and the document id. When
				// it lacks right 34, the document stays only if its creator name, read through
				// GET_CRUSER_SQL, equals the user's name.
				oRight.load(oLoginUser, 605, nDocId, true);
				if( !oRight.isHasRight(nRight)){	// 若当前权限没有权限则查看是否建立人
					String sUserName = (String)oDBMgr.sqlExecuteStringQuery(GET_CRUSER_SQL, new int[]{nDocId});
					if(strUserName.equals(sUserName)){
						continue;
					}
					else{
						oDocs.removeAt(i, false);
					}
				}
				
			}
		}else {
			// The selected-records path needs at least one id and throws code 10 otherwise.
			String strIds = oContext.getObjectIds();
	        if(CMyString.isEmpty(strIds)){
	        	
		        	throw new WCMException(10 ,I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label17","没有选择要导出的文档"));
	        	
	        }
	        
	        validateRight(oLoginUser, strIds, nRight, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label16","导出文档"));	                
			
	        // Maps the record ids to their document ids, then applies the field list as the
	        // collection's filter.
	        oDocs = findDocumentsByChnlDocIds(oLoginUser, strIds);
	        oDocs.setFilter(oFilter);

		}
		
		// An empty set returns the marker text no-available-documents instead of calling the
		// exporter.
		if(oDocs.isEmpty()){
			return "no-available-documents";
		}
		DocumentExporter oExport = (DocumentExporter)DreamFactory.createObjectById("DocumentExporter");
		String strHref = oExport.export(oDocs, sFields, bExportAppendix);
		
		oContext.setContentTypeIsHTML();	
		return strHref;
	}

	/**
	 * Publishes every selected record with the publish type from PublishType (default 8) and
	 * reports one line per document. isPhoto and isVideo only change the wording, and isPhoto wins
	 * when both are "true".
	 */
	public Reports publish(MethodContext oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		
		// 查询选择的文档
		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, oContext
				.getObjectIds());
		int nPublishType = oContext.getValue("PublishType",
				8);
        String isPhoto = oContext.getValue("isPhoto");
        String isVideo = oContext.getValue("isVideo");
        String  strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label18","发布"),
                strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label23","文档"),
                strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19","文档");
        if(isPhoto!=null&& isPhoto.trim().equals("true")){
            strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label74","图片");
            strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label75","图片");
        }else if (isVideo != null && isVideo.trim().equals("true")){
        	strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label76","视频");
            strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label77","视频");
        }
		Reports oReports = new Reports(strType + strRight);
		// withdrawall is used only when the publish type is 7, where publishDocument passes it to
		// DocumentPublishHelper.delete.
		boolean bWithdrawall	=	oContext.getValue("withdrawall", false);
		Document oDocument = null;
		Channel oChannel = null;
		ChnlDoc oChnlDoc = null;
		
		for (int i = 0, nCount = oChnlDocs.size(); i < nCount; i++) 
		{
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null){
				continue;
			}
			
			oChannel = oChnlDoc.getChannel();
			if (oChannel == null){
				continue;
			}

			oDocument = oChnlDoc.getDocument();
			if (oDocument == null){
				continue;
			}

			try {
				// 执行发布
				if(publishDocument(oLoginUser, oChannel, oDocument, nPublishType,bWithdrawall)){
					oReports.addSucessedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label20","发布{1}[{0}]成功."),
                            new String[]{oDocument.getTitle(),strObj}));
				}else{
					oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label21","发布{1}[{0}]失败！可能是没有权限进行发布！"),
                            new String[]{oDocument.getTitle(),strObj}), null);
				}
				
			} catch (Exception err) {
				// Only Exception is caught here, so one failing document does not stop the rest.
				// The full error goes to the log and the report keeps a shortened message.
				logger.error(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label72","发布{1}[{0}]失败！"), new String[] { oDocument.getTitle(),strObj }),err);
				String strMsg = err.getMessage();
				// Cuts an "[ERR-...]" prefix. For "[ERR-123] disk full" the bracket closes at
				// index 8 and the message kept is " disk full"; messages without the prefix are
				// reported whole.
				int nIndex = strMsg.indexOf("[ERR-");
				if(nIndex >= 0){
					nIndex = strMsg.indexOf(']',nIndex+1);
					if(nIndex > 0)
						strMsg = strMsg.substring(nIndex+1);
				}
				oReports.addFailedReport(strMsg,null);
			} 
		}

		return oReports;
	}

	/**
	 * Returns false without doing anything when right 39 is missing on the document in this
	 * channel, and true once the work has been handed on.
	 */
	private boolean publishDocument(User oLoginUser, Channel oChannel, Document oDocument, int nPublishType,boolean withdrawall) 
		throws WCMException 
	{
        if (!hasRight(oLoginUser, oChannel, oDocument, 39))
            return false;
        
        // Type 7 does not publish. The document is wrapped in a one-element collection and passed,
        // with the channel and the withdrawall flag, to DocumentPublishHelper.delete.
        if(7 == nPublishType){  	    
    	    Documents oDocs	=	new Documents(oLoginUser,1, 1);
    	    oDocs.addElement(oDocument);
    	    DocumentPublishHelper.delete(oDocs,oChannel,withdrawall);
    	    return true;
    	}

		// Any other type builds publish elements for the channel and the document, attaches the
		// document to the channel folder, and lets the publish server handle it with that type.
		IPublishFolder ofolder = (IPublishFolder)PublishElementFactory.makeElementFrom(oChannel);
		IPublishContent ocontent = (IPublishContent)PublishElementFactory.makeElementFrom(oDocument);
		
		ocontent.setFolder(ofolder);
		m_oPublishServer.publishContent(ocontent, nPublishType);
		return true;
	}

	/**
	 * Overload for copy and mirror, which send "false" as the picture flag so the wording stays on
	 * documents.
	 */
	private Reports transmit(User oLoginUser, ChnlDocs oChnlDocs,
			Channels oChannels, int nTransmitType) throws WCMException  {
		return transmit(oLoginUser,oChnlDocs,oChannels,nTransmitType,"false");
	}

	/**
	 * 复制，引用，镜像文档
	 */
	private Reports transmit(User oLoginUser, ChnlDocs oChnlDocs,
			Channels oChannels, int nTransmitType,String isPhoto) throws WCMException 
	{
		// Applies one transmit mode from each source record to each target channel and returns the
		// collected report. For non-administrators, the target list is first pruned of channels
		// that were not found or where they lack right 31; cluster channels are kept without that
		// check.
		Channel oChannel = null;
    
        String strType = makeTransmitDesc(nTransmitType);
        String strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label23","文档");
        String strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19","文档");
        if(isPhoto!=null&& isPhoto.trim().equals("true")){
            strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label74","图片");
            strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label75","图片");
        }
		Reports oReports = new Reports(strType + strRight);

		// 检查是否有权限在所有的目标栏目下进行操作
		if (!oLoginUser.isAdministrator()) {
			// Runs backwards so removeAt leaves unvisited positions in place. Each removed target
			// gets one failure line, and the later loop never sees it.
			for (int j = oChannels.size()-1; j >= 0 ; j--) 
			{
				Channel oTargetChannel = (Channel) oChannels.getAt(j);
				if (oTargetChannel == null) {
					oReports.addFailedReport(strType + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label24","失败:栏目[ID=")
							+ oChannels.getIdAt(j) + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label25","]没有找到!"), null);
					oChannels.removeAt(j, false);
				}
				else {
					if (oTargetChannel.isCluster()) 
					    continue;
                    if (!AuthServer.hasRight(oLoginUser, oTargetChannel,
                            31)) {
                        oReports.addFailedReport(strType + CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label26","失败:没有权限在栏目下创建{0}["),
                                new String[]{strObj}) + oTargetChannel
                                + "].", null);
                        oChannels.removeAt(j, false);
                    }
				}
			}
		}

		// Records are processed from last to first, so report lines come out in the reverse of the
		// selection order.
		for (int i = oChnlDocs.size()-1; i >= 0; i--) 
		{
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null)
				oReports.addFailedReport(strType + CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label27","失败:{0}[ID="),
                        new String[]{strRight}) + oChnlDocs.getIdAt(i) + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label25","]没有找到!"), null);
			else if(TRANSMIT_COPY == nTransmitType && oChnlDoc.isEntity() && oChnlDoc.getPropertyAsInt("dockind", 0) != 0){
			    oReports.addFailedReport(strType + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label78","失败:元数据实体文档不支持在站点下直接复制"), null);
			}
			else 
			{
				oChannel = oChnlDoc.getChannel();
				if (oChannel == null)
					oReports.addFailedReport(strType + CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label28","失败:{0}的栏目[Id="),
							new String[] { strRight })+ oChnlDoc.getChannelId() + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label29","]不存在!"), null);
				else {
					// Once the document loads, it needs right 34 in its own channel. Without it
					// the record is skipped for every target, with one failure line.
					Document oDocument = oChnlDoc.getDocument();
					if (oDocument == null)
						oReports.addFailedReport(strType + CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label30","失败:{0}[Id="),
								new String[] { strRight })+ oChnlDoc.getDocId() + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label29","]不存在!"), null);
					else {
						// 检查文档引用权限
						if(!hasRight(oLoginUser, oChannel, oDocument, 34))
                            oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label31","引用失败:没有权限浏览{0}[Id="),
                                    new String[]{strObj}) + oDocument.getId()+",Title="
                                    + oDocument.getTitle() + "]!", null);
						else {	// 对每一个目标栏目复制、镜像或引用当前文档
							// Administrators skip the pruning above, so a target that was not
							// found is reported here once per source document.
							for (int j = 0, nCount2 = oChannels.size(); j < nCount2; j++) 
							{
								Channel oTargetChannel = (Channel) oChannels.getAt(j);
								if (oTargetChannel == null) 
									oReports.addFailedReport(strType + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label24","失败:栏目[ID=")
											+ oChannels.getIdAt(j) + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label25","]没有找到!"), null);
								else 
									transmit(oChannel, oDocument, oTargetChannel, nTransmitType, oReports,isPhoto);
							}
						}
					}
				}
			}
		}
		return oReports;
	}

    private void transmit(Channel oSourceChannel, Document oDocument,
			Channel oTargetChannel, int nTransmitType, Reports oReports) 
	{
    	transmit(oSourceChannel,oDocument,oTargetChannel,nTransmitType,oReports,"false");
    }

    /**
     * Carries out one mode for one document and one target and adds its result to oReports. Any
     * throwable is caught and reported with its cause, so a failing target does not stop the other
     * targets or documents.
     */
    private void transmit(Channel oSourceChannel, Document oDocument,
			Channel oTargetChannel, int nTransmitType, Reports oReports, String isPhoto) 
	{
        String strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19","文档");
        if(isPhoto!=null&& isPhoto.trim().equals("true")){
            strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label75","图片");
        }
    	String strType = makeTransmitDesc(nTransmitType);
        // A virtual target only changes the verb in the messages to the quote wording; the mode
        // run below stays as given.
        if ( oTargetChannel.isVirtual()){
            strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label32","引用");
        }
        try {
			switch (nTransmitType) 
			{
				case TRANSMIT_COPY: // 复制文档
					// A null copy is reported with the message that the document already has a
					// relation in the target channel.
					Document oCopy = m_oDocumentMgr.copyDocument(oDocument,oSourceChannel, oTargetChannel);
					if(oCopy == null){
                        oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                                "ViewDocumentServiceProvider.label33","{0}在{1}下已存在引用关系!"),new Object[]{oDocument,oTargetChannel}), null);
					}else{
						// Attachments, related documents and replies are copied only when the
						// returned document has a different id from the source.
						if ( oCopy.getId() != oDocument.getId())
						{
							//复制附件。
							m_oAppendixMgr.copyAppendixes(oDocument, oCopy);
							//复制相关文档
							m_oRelationMgr.copyRelations(oDocument, oCopy);
							//拷贝评论
							m_oDocReplyMgr.copyDocReplys(oDocument, oCopy);
						}
						oReports.addSucessedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label35","成功{0}[{1}]到栏目[{2}][ID={3}]."),
								new String[]{strType,oDocument.getTitle(),oTargetChannel.getDispDesc(),String.valueOf(
										oTargetChannel.getId())}));
					}
					break;
				case TRANSMIT_QUOTE: // 引用文档
					// Quote and mirror let the manager build the report lines, which are merged in
					// here. A mode that is none of the three adds nothing.
					oReports.addReport(m_oDocumentMgr.quoteTo(oDocument, oTargetChannel,isPhoto));
					
					break;
					
				case TRANSMIT_MIRROR: // 镜像文档
					oReports.addReport(m_oDocumentMgr.mirrorTo(oDocument,
							oTargetChannel));
					
					break;
			}
		} catch (Throwable err) {			
			oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label73","{0}{4}[{1}]到栏目[{2}][ID={3}]失败!"),
				new String[] { strType,oDocument.getTitle(),oTargetChannel.getDispDesc(),String.valueOf(oTargetChannel.getId()),strObj}), err);				
		}
    }
    
    /**
     * Maps a transmit code to its localized verb; any other code gives null.
     */
    private String makeTransmitDesc(int nTransmitType){
        String strType = null;
        switch (nTransmitType) 
        {
            case TRANSMIT_COPY: // 复制文档
            	strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label37","复制");
                break;
            case TRANSMIT_QUOTE: // 引用文档
            	strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label32","引用");
                break;
            case TRANSMIT_MIRROR: // 镜像文档
            	strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label38","镜像");
                break;
        }
        return strType;
    }

    /**
     * Moves each record into oToChannel and returns the report. Each record needs its channel and
     * document loaded, and the DOC_MOVE right in its current channel. Failures are reported and
     * the loop continues, visiting records from last to first.
     */
    private Reports move(User oLoginUser, ChnlDocs oChnlDocs, Channel oToChannel,String isPhoto) 
    	throws WCMException 
   	{
    	Channel oChannel = null;
        String strType = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label39","移动");
        String strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label23","文档");
        String strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19","文档");
        if(isPhoto!=null&& isPhoto.trim().equals("true")){
            strRight = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label74","图片");
            strObj = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label75","图片");
        }
		Reports oReports = new Reports(strType + strRight);
        for (int i=oChnlDocs.size()-1;i>=0;i--) 
        {
        	ChnlDoc oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
            if (oChnlDoc == null)
                oReports.addFailedReport( CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                        "ViewDocumentServiceProvider.label40","移动失败:{1}[ID={0}]没有找到!"),new String[]{String.valueOf(oChnlDocs.getIdAt(i)),strObj}), null);
            else{
            	oChannel = oChnlDoc.getChannel();
				if ( oChannel == null)
					oReports.addFailedReport(CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                            "ViewDocumentServiceProvider.label41","移动失败:待移动的{1}的栏目[Id={0}]不存在!"),new String[]{String.valueOf(oChnlDoc.getChannelId()),strObj}), null);
				else{
					Document oDocument = oChnlDoc.getDocument();
					if (oDocument == null)
						oReports.addFailedReport( CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
                                "ViewDocumentServiceProvider.label42","移动失败:待移动的{1}[Id={0}]不存在!"),new String[]{String.valueOf(oChnlDoc.getDocId()),strObj}), null);
		            else
		            {
		            	String strTitle = oDocument.getId()+", Title="+oDocument.getTitle();
	                    if( !hasRight(oLoginUser, oChannel, oDocument, WCMRightTypes.DOC_MOVE))
	                    	oReports.addFailedReport( CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
	                                "ViewDocumentServiceProvider.label43","移动失败:没有权限移动{1}[Id={0}]!"),new String[]{strTitle,strObj}), null);
	                    else
	                    {
	                    	try 
	                        {
		                        // The manager's own report lines are merged. A throwable from the
		                        // move becomes one failure line with the cause attached.
		                        oReports.addReport(m_oDocumentMgr.moveTo(oDocument, oChannel, oToChannel,isPhoto));
		                    }catch (Throwable err) 
	                        {
	                            oReports.addFailedReport( CMyString.format(I18NMessage.get(ViewDocumentServiceProvider.class,
	                                    "ViewDocumentServiceProvider.label44","移动{3}[{0}]到栏目[{1}][ID={2}]失败!"),
	                                    new String[]{oDocument.getTitle(),oToChannel.getDispDesc(),
	                                    String.valueOf(oToChannel.getId()),strObj}),err);
	                        }
	                    }
		            }
				}
            }
        }
        return oReports;
	}
	

	/*
	 * 文档查询方法
	 * 
	 */
    public Object query(MethodContext oContext) throws Exception 
   	{
        // Lists documents for a channel or site scope, one page at a time. The scope comes from
        // the first of ChannelIds, SiteIds or SiteType (0 or more) that is given; otherwise it
        // comes from WebSiteHelper.getWebSitesByRightIndex with right 30.
        User oLoginUser = getLoginUser();
        
        CMSBaseObjs oScope = null;
        String strChannelIds = oContext.getValue("ChannelIds");
        String strSiteIds = oContext.getValue("SiteIds");
        int nSiteType = oContext.getValue("SiteType", -1);
        String strIsSearch	= oContext.getValue("ISSEARCH");
        
        boolean bIsChannelIds = false;
    	int nRightIndex = 30;
    	    	
    	// 首先求出查询发布文档作用域
        if(strChannelIds!=null && strChannelIds.length()>0)
        {
            oScope = Channels.findByIds(oLoginUser, strChannelIds);
            bIsChannelIds = true;  // 用于区分查询站点文档列表还是栏目文档列表
        }
        else if(strSiteIds!=null && strSiteIds.length()>0)
        {	
            oScope = WebSites.findByIds(oLoginUser, strSiteIds);
        }
        else if ( nSiteType>=0 )
        {
            oScope = WebSiteHelper.getWebSitesByType(oLoginUser,nSiteType, null);
        }
        else
        {
            oScope = WebSiteHelper.getWebSitesByRightIndex(oLoginUser, nRightIndex, new WCMFilter(), null,false);
        }
        
    	boolean bIsAdministrator = oLoginUser.isAdministrator();

    	//如果关联栏目
        Channels oScope2 = null;
        if( bIsChannelIds )
        {
        	// ContainsChildren, when present, decides whether child channels are added. Without
        	// it, a single selected channel uses its own contains-children setting, and several
        	// channels get no children.
        	boolean bSelectChild = false;
        	if (oContext.containsParameter("ContainsChildren")){
        		bSelectChild = oContext.getValue("ContainsChildren", false);
        	}else if(oScope.size()==1)
        		bSelectChild = ((Channel)oScope.getAt(0)).isContainsChildren();
        	
        	// The helper edits the channel collection in place and returns it, so for channel
        	// scopes oScope and oScope2 are the same object after this call.
        	oScope2 = this.makeChannelsWithRightOfChannels(oLoginUser, bIsAdministrator, oScope, nRightIndex, bSelectChild);
        	
        }
        else
        {
        	oScope2 = this.makeChildChannelsWithRightOfSites(oLoginUser, bIsAdministrator, nRightIndex, oScope);
        }

        // An empty allowed scope returns an empty result instead of querying.
        if (oScope2.isEmpty())
            return new ViewDocuments(oLoginUser, 1,1);


        // The list filter is built from oScope, which for channel scopes is already trimmed.
        // makeFilterByType reads its first element when FilterType is 2 and the scope holds a
        // single object.
        WCMFilter oFilter = getFilterFromList(oContext, oScope);
        oFilter.mergeWith( getFilterForCopyOnly(oContext) );

        // IsInStat keeps only records with a positive status, a positive channel id and a status
        // other than 1028.
        if(oContext.getValue("IsInStat",false)){
            WCMFilter oFilter2 = new WCMFilter("","WCMChnlDoc.DocStatus > 0 and WCMChnlDoc.CHNLID>0 and WCMChnlDoc.DocStatus != 1028","");
            oFilter.mergeWith(oFilter2);
        }
              
        ViewDocuments oDocs = new ViewDocuments(oLoginUser,1,1);
        
        // 是否从搜索入口进入
        boolean isSearch	= strIsSearch != null && strIsSearch.trim().equals("1");
        // The external search server answers instead of the database only when TRSSERVER_ENABLE is
        // "true" and either the query is site-scoped or ISSEARCH is "1". Plain channel lists
        // always use the database.
        if ("true".equals(ConfigServer.getServer().getSysConfigValue("TRSSERVER_ENABLE", "false").trim()) && (!bIsChannelIds || isSearch)){
            String strFiler = "";
        	if (!bIsChannelIds){
        		// Site scopes restrict on siteid and channel searches on docchannel;
        		// getFilterWhere adds docstatus > 0 in both cases.
        		strFiler = getFilterWhere(oScope, "siteid");
        	}else if (isSearch){
        		strFiler = getFilterWhere(oScope, "docchannel");
            }
            	
            DocsFromTRSServer oDatasFromTrsServer = (DocsFromTRSServer)DreamFactory.createObjectById("DocsFromTRSServer");
            oFilter.setSelect(oContext.getValue("DocumentSelectFields"));

            TRSToWCMFilter oTRSFilter = oDatasFromTrsServer.toTRSFilter(oFilter);

        	if(oTRSFilter.getTRSWhere() !=""){
        		oTRSFilter.setTRSWhere("(" + oTRSFilter.getTRSWhere() + ") and " + strFiler);
        	}else{
        		oTRSFilter.setTRSWhere(strFiler);
        	}
            
            // The search is opened as the system user, with the request's page index and size.
            return oDatasFromTrsServer.openViewDocs(User.getSystem(),oTRSFilter,oContext.getPageIndex(),oContext.getPageSize());
        }
            
    	//为ViewDocuments 设置待取出的字段
    	String strChnlDocFields = "";
        String strDocFields = "";
    	//定制列表显示
    	String strChannelId = oContext.getValue("ChannelId");
    	String strCustomDisplayFields = "";
    
    	// With ChannelId and no SiteIds, the channel's SHOWFIELDS setting overrides the field
    	// lists sent in the request.
    	if ( !CMyString.isEmpty(strChannelId)){
    		strCustomDisplayFields = makeSelectFields(oContext);
    	}
    	if(CMyString.isEmpty(strCustomDisplayFields) ){
    		strChnlDocFields = oContext.getValue("ChnlDocSelectFields");
            strDocFields = oContext.getValue("DocumentSelectFields");
    	}else{
    		// Each custom field goes to the record list or the document list by its table prefix,
    		// compared in upper case; a field with neither prefix is dropped.
    		ArrayList<String> oListChnlDoc = new ArrayList<String>();
            ArrayList<String> oListDoc = new ArrayList<String>();

    		String[] tempArray = strCustomDisplayFields.split(",");
    		for(int m = 0 ; m<tempArray.length ; m++){
    			if(tempArray[m].toUpperCase().indexOf("WCMCHNLDOC.") > -1 ){
    				oListChnlDoc.add(tempArray[m]);
    			}else if(tempArray[m].toUpperCase().indexOf("WCMDOCUMENT.") > -1 ){
    				oListDoc.add(tempArray[m]);
    			}
    		}
    		// ArrayList.toString gives "[a, b]", so stripping the brackets leaves the names joined
    		// by ", ", and an empty list gives "".
    		String str1 = oListChnlDoc.toString();
    		strChnlDocFields = str1.substring(1,str1.length()-1);
    		String str2 = oListDoc.toString();
    		strDocFields = str2.substring(1,str2.length()-1);
    	}
    		
        oDocs.setSelectFields(strChnlDocFields, strDocFields);
        oDocs.setPageSize(oContext.getPageSize());
        oDocs.setCurrPage(oContext.getPageIndex());
        // Rows are read with right index 64, and the authorization filter for the user is switched
        // on.
        oDocs.setRightIndex(64);
        oDocs.setNeedWithAuthFilter(oLoginUser,true);
        // Channel scopes always open over the trimmed channels. Site scopes open over the sites
        // themselves for administrators and over the allowed channels for everyone else.
        if(bIsChannelIds){
            oDocs.open(oScope2, oFilter);
        }else{
            if (oLoginUser.isAdministrator() ){
        		oDocs.open(oScope, oFilter);
            }
            else{
                oDocs.open(oScope2, oFilter);
            }            
        }
    	return  oDocs;        
    }

    /**
     * Adds a Modal condition only when OnlyForCopy is true. DocModal 5 keeps modal 2 or 3, 4 keeps
     * modal 1 with a positive DocOutUpId, 1 keeps modal 1 without one, and any other value returns
     * an empty filter.
     */
    private WCMFilter getFilterForCopyOnly(MethodContext oContext) {
        boolean bOnlyForCopy = oContext.getValue("OnlyForCopy", false);
        
        WCMFilter oFilter = new WCMFilter();
        if(bOnlyForCopy){
            int nDocModal = oContext.getValue("DocModal",0);
            if(nDocModal == 5){
                oFilter.setWhere("WCMChnlDoc.Modal = 2 or WCMChnlDoc.Modal = 3");
            }else if(nDocModal == 4){
                oFilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId > 0");
            }else if(nDocModal == 1){
                oFilter.setWhere("WCMChnlDoc.Modal = 1 and WCMChnlDoc.DocOutUpId <= 0");
            }
        }

        return oFilter;
    }

    /**
     * Builds the where text for the external search. Ids 3 and 7 on siteid give "siteid =(3,7) and
     * docstatus > 0", and id 3 alone gives "siteid = 3 and docstatus > 0".
     */
    private String getFilterWhere(CMSBaseObjs obj, String column){

    	String strFiler = "";
    	if(obj.size()==1){
    		strFiler = strFiler + column +" = " + obj.getIdAt(0);
    	}else{
    		strFiler = strFiler + column +" =(" + obj.getIdAt(0);
        	for (int i = 1,ni = obj.size(); i < ni; i++){
    		   strFiler = strFiler + ","+ obj.getIdAt(i);
    	     }
    		strFiler = strFiler + ")";
    	}
    	strFiler = strFiler + " and docstatus > 0";
       
    	return strFiler; 
    }

    //定制栏目列表根据栏目配置内容显示
    
    private String makeSelectFields(MethodContext context)
		throws NumberFormatException, WCMException {
    	// Returns "" when SiteIds is given, ChannelId is empty or the channel has no SHOWFIELDS
    	// value, so query falls back to the request's field lists.
    	String strChannelId = context.getValue("ChannelId");
        if(!CMyString.isEmpty( context.getValue("SiteIds"))){
			return "" ;
		}
		if ( CMyString.isEmpty(strChannelId)){
			return "";
		}
		Channel oChannel = Channel.findById(Integer.parseInt(strChannelId));
		String strCustomDisplayFields = oChannel.getPropertyAsString("SHOWFIELDS");

		if ( CMyString.isEmpty(strCustomDisplayFields)){
			return "";
		}
		// Adds a fixed set of id, type, status and order columns after the configured ones, so
		// each row still carries these fields whatever the channel shows.
		strCustomDisplayFields = strCustomDisplayFields + "," +
		   "WCMDocument.CRUSER,WCMDocument.CRTIME,WCMDocument.DOCTYPE,WCMDocument.DOCTITLE,WCMDocument.DOCID,WCMCHNLDOC.DOCCHANNEL" +
		   ",WCMDocument.ATTACHPIC,WCMDocument.DOCLINKTO,WCMDocument.DOCMIRRORTO,WCMCHNLDOC.CHNLID,WCMCHNLDOC.DOCORDERPRI,WCMCHNLDOC.MODAL," +
		   "WCMCHNLDOC.INVALIDTIME,WCMCHNLDOC.DOCKIND,WCMChnlDoc.DocStatus,WCMCHNLDOC.RECID,WCMCHNLDOC.DOCID,WCMDocument.FLOWOPERATIONMARK";
		return strCustomDisplayFields;
	}

	/**
	 * Builds the list filter from the request in this order: the extra filter from the context,
	 * optional extension-field conditions, creation and publish time ranges, the FilterType
	 * condition, and finally a raw _sqlWhere_ clause.
	 */
	private WCMFilter getFilterFromList(MethodContext context, BaseObjs oObjs) throws Exception 
    {
    	User oLoginUser = this.getLoginUser();
        WCMFilter oFilter = new WCMFilter();
        oFilter.mergeWith(context.getExtraWCMFilter());
       // Extension-field search runs only when EXTFIELD_QUERY is "true", and it covers every
       // WCMDOCUMENT field that is not DATETIME.
       if(ConfigServer.getServer().getSysConfigValue("EXTFIELD_QUERY", "false").toLowerCase().trim().equals("true")){ 
		   // 查找所有文档的扩展字段
		   ExtendedFields oExtFields = ExtendedFields.openWCMObjs(oLoginUser, new WCMFilter("", "TABLENAME = 'WCMDOCUMENT' AND FIELDTYPE != 'DATETIME'", "", "EXTFIELDID"));
		   
		   ExtendedField oExtField = null;
		   
		   WCMFilter oExtFilter = new WCMFilter();
		   
		   String strWhere = null;
		   String strName = null;
		   String strValue = null;
		   
		   String strSplit = " and ";
		   // IsOr joins the field conditions with " or " instead of " and ", and the same
		   // connector later joins them to the existing where.
		   if(context.getValue("IsOr", false)){
			   strSplit = " or ";
		   }
		   
		   if(oExtFields.size() > 0){
			   for(int index=0,size = oExtFields.size(); index < size; index++){
				   oExtField = (ExtendedField)oExtFields.getAt(index);
				   if(oExtField == null)
					   continue;
				   
				   strName = oExtField.getName();
				   
				   strValue = context.getValue(strName);
				   
				   // A field takes part only when its name is a request parameter with a non-blank
				   // value. containsParameter is tested first, so a missing parameter never
				   // reaches trim.
				   if(!context.containsParameter(strName) || strValue.trim().equals("")){
					   continue;
				   }
				   
				   if(oExtField.getTypeName().equalsIgnoreCase("string")){
					   // String fields are searched with LIKE on %value%, so "abc" matches any
					   // value containing abc; other types use equality.
					   strValue = "%"+strValue+"%";
				   }
				   // One search value is added per condition, in the same order, keeping values
				   // and ? placeholders aligned.
				   oExtFilter.addSearchValues(strValue);
				   
				   strWhere = (strWhere != null ? (strWhere + strSplit) : "")
					   + extFilter(oExtField, context);
			   }
			   
			   // Pads the connector with an extra space on each side; the trailing copy is cut off
			   // below by this padded length.
			   strSplit = " " + strSplit + " ";
			   StringBuffer oBuf = new StringBuffer();
			   // Puts the existing where first, then the field conditions. For "A=?" and one
			   // string field X without IsOr this gives "A=?  and   ( WCMDocument.X like ? ) ".
			   String strs[] = new String[]{oFilter.getWhere(),strWhere};
			   for(int i=0;i<strs.length;i++){
				   if(!CMyString.isEmpty(strs[i]))
					   oBuf.append(strs[i]).append(strSplit);
			   }
			   if(oBuf.length() > 1)
				   oBuf.setLength(oBuf.length()-strSplit.length());

			   oFilter.setWhere(oBuf.toString());
			   
			   // The field values go after any values already in the filter, matching the order of
			   // their placeholders in the joined where.
			   if(oExtFilter.getSearchValues() != null && oFilter.getSearchValues() != null){
				   oFilter.getSearchValues().addAll(oExtFilter.getSearchValues());
			   }else if(oExtFilter.getSearchValues() != null){
				   oFilter.setSearchValues(oExtFilter.getSearchValues());
			   }
		   }
       }
	   
	   // 支持创建时间区间查询
	   int nCrTimeInterval = context.getValue("CrTimeInterval",0);
	   // Only interval codes 5, 6 and 7 produce a condition; makeTimeFilterByType gives null for
	   // the rest.
	   WCMFilter oFilter2 = makeTimeFilterByType(nCrTimeInterval,"WCMChnlDoc.CrTime");
	   oFilter.mergeWith(oFilter2);
	   
       // 支持发布区间
       int nPubTimeInterval = context.getValue("PubTimeInterval",0);
       WCMFilter oFilter4 = makeTimeFilterByType(nPubTimeInterval,"WCMChnlDoc.DocPubTime");
       oFilter.mergeWith(oFilter4);
		
        // 支持二级查询
		int nType = context.getValue("FilterType",0);
		// FilterType picks one of the status, creator or time conditions in makeFilterByType, and
		// 0 adds nothing.
		WCMFilter oFilter3 = makeFilterByType(oLoginUser,oObjs,nType);
		oFilter.mergeWith(oFilter3);
		
        //在传入的参数中指定更多where条件作为查询依据
        //注意：_sqlWhere_所指定的查询值直接动态组装到SQL语句中，不当心很容易导致sql injection，所以
        //必须过滤禁止用户触发此参数.
        String sSqlWhere	= context.getValue("_sqlWhere_");
        
        // The clause is wrapped in parentheses. When a where already exists, it is joined with "
        // or " unless IsOr is false, which is the opposite default from the extension-field join
        // above.
        if(!CMyString.isEmpty(sSqlWhere)) {
        	if(oFilter.getWhere().length() > 0){
        		boolean bIsOr = context.getValue("IsOr", true);
	            oFilter.setWhere(oFilter.getWhere()+(bIsOr?" or ":" and ")+"("+sSqlWhere+")");
        	}
            else
                oFilter.setWhere("(" + sSqlWhere +")");
        }
       	        
        return oFilter;
    }
	
	/**
	 * Gives one parenthesized condition with a single placeholder, using LIKE for string fields
	 * and = otherwise. A string field TITLE2 yields " ( WCMDocument.TITLE2 like ? ) ".
	 */
	private String extFilter(ExtendedField oField, MethodContext oContext){
		String strTypeName = oField.getTypeName();
		
		String strBuf = " ( WCMDocument." + oField.getName();
		if(strTypeName.equalsIgnoreCase("string")){
			strBuf += " like ? ) ";
		}else{
			strBuf += " = ? ) ";
		}
		
		return strBuf;
	}

	/**
	 * Trims a channel collection to the channels the user may use and optionally adds their
	 * descendants, editing the passed collection in place. Administrators and the channel's
	 * creator always keep it, and when bSelectChild is set its children are added through
	 * makeChildren. Other users lose a channel without nRightIndex, but its children are still
	 * searched when they hold any right on it.
	 */
	private Channels makeChannelsWithRightOfChannels(User userLogin,boolean isWcmAdmin,CMSBaseObjs scope, int nRightIndex, boolean bSelectChild) throws WCMException
	{
		Channel oChannel = null;
        Channels oScopeNew = (Channels)scope;
        // Runs backwards from the original last index. Removals therefore do not shift unvisited
        // channels, and the children that makeChildren appends at the end are never visited by
        // this loop.
        for (int i=oScopeNew.size()-1;i>=0;i--){
        	oChannel = (Channel)oScopeNew.getAt(i);
            if (oChannel==null){
                continue;
            }
			if( isWcmAdmin || userLogin.getName().equals(oChannel.getCrUserName()) ){// 系统管理员和自己创建的可做所有的权限，不受权限控制
				if(bSelectChild){
                    makeChildren(userLogin,isWcmAdmin,nRightIndex, oScopeNew, oChannel);
                }
            }else{	
            	RightValue oRightValue = AuthServer.getRightValue(oChannel, userLogin);
                if (!oRightValue.isHasRight(nRightIndex))
                	oScopeNew.removeAt(i, false);
                if (oRightValue.getValue()>0 && bSelectChild)
                    makeChildren(userLogin, isWcmAdmin,nRightIndex, oScopeNew, oChannel);
            }
        }
        return oScopeNew;
	}

	/**
	 * Collects the channels of every site the user may list. Administrators and a site's creator
	 * get all of that site's channels; other users get only channels where they hold nRightIndex
	 * and whose status is 0 or more.
	 */
	private Channels makeChildChannelsWithRightOfSites(User userLogin,boolean isWcmAdmin,int nRightIndex, CMSBaseObjs oSites) throws WCMException 
	{
		WCMFilter oFilter; 
		Channel oChannel;
		Channels oChannels = new Channels(null,200,1);
		String strSysConfigValue =  ConfigServer.getServer().getSysConfigValue(sQueryLeafChannelMode, "false");
		for(int i=0;i < oSites.size();i++){
			Channels oChannels2 = null;
			WebSite oWebSite = (WebSite)oSites.getAt(i);
			if (oWebSite==null){
				continue;
			}else if(strSysConfigValue.equalsIgnoreCase("true") || strSysConfigValue.equals("1")){
				// In leaf mode, the NOT EXISTS subquery drops any channel that is the parent of
				// another channel in the same site; both placeholders take the site id.
				oFilter = new WCMFilter("WCMChannel a", "SiteId=? and not exists(select 1 from WCMChannel b where b.SiteId=? and b.ParentId = a.ChannelId)", "");
				oFilter.addSearchValues(oWebSite.getId());
				oFilter.addSearchValues(oWebSite.getId());
			}else{
				oFilter = new WCMFilter("", "SiteId = ?", "");
				oFilter.addSearchValues(oWebSite.getId());
			}		
			oChannels2 = Channels.openWCMObjs(null, oFilter);	
			if(isWcmAdmin || userLogin.getName().equals(oWebSite.getCrUserName()))
			{ // 系统管理员和自己创建的可做所有的权限，不受权限控制
				// For the first site, the loaded collection replaces the initial empty one instead
				// of being merged into it.
				if( i == 0)
					oChannels = oChannels2;
				else
					oChannels.addWith(oChannels2);
			}
			else			
			{
                for (int j=0, nCount=oChannels2.size();j<nCount;j++)
                {
					oChannel = (Channel)oChannels2.getAt(j);
                    if (oChannel==null)
                        continue;
                    if (AuthServer.hasRight(userLogin, oChannel, nRightIndex) && oChannel.getStatus()>=0)
                        oChannels.addElement(oChannel);
                }
			}
        }
		return oChannels;
	}

	/**
	 * Walks the child tree depth first and appends to oChannels each child the user may list. A
	 * child the user cannot list is still descended into when the user holds any right on it, so
	 * allowed grandchildren are found beneath it.
	 */
	private void makeChildren(User oUser,boolean isWcmAdmin,int nRightIndex, Channels oChannels, Channel oChannel) throws WCMException{
        List oCollChildren = oChannel.getChildren(null);
        if (oCollChildren==null || oCollChildren.isEmpty())
            return;
        Channel oChildChannel = null;
        for(int i=0,nCount=oCollChildren.size();i<nCount;i++){
        	oChildChannel = (Channel)oCollChildren.get(i);
            if (oChildChannel==null)
                continue;
            // Creator names are compared ignoring case here, while makeChannelsWithRightOfChannels
            // and makeChildChannelsWithRightOfSites compare them exactly.
            if( isWcmAdmin || oUser.getName().equalsIgnoreCase(oChildChannel.getCrUserName())){
                oChannels.addElement(oChildChannel);
                makeChildren(oUser,isWcmAdmin,nRightIndex, oChannels, oChildChannel);
            }else{
				RightValue oRightValue = AuthServer.getRightValue(oChildChannel, oUser);
		        if (oRightValue.isHasRight(nRightIndex))
                {
		            oChannels.addElement(oChildChannel);
                }
		        if (oRightValue.getValue()>0)
		        {
		            makeChildren(oUser, isWcmAdmin,nRightIndex, oChannels, oChildChannel);
		        }
            }
        }	
	}	
	
    /*-----------------------------------------------------------------------
	 * 文档查询相关方法
	 --------------------------------------------------------------------*/	
	public Relations queryRelations(MethodContext oCont) throws Throwable {
		// Returns the related documents of one document. It finds the document by ChnlDocId when
		// that is positive; otherwise by DocumentId, which must then be positive or the call
		// throws.
		User oLoginUser = getLoginUser();
		Document oDocument = null;
		Channel oChannel = null;
		
		int nDocId = oCont.getValue("DocumentId", 0);
		int nChnlDocId	= oCont.getValue("ChnlDocId", 0);
		
		int nRetflowDocId = oCont.getValue("FlowDocId", 0);
		if(nChnlDocId > 0){
			ChnlDoc oChnlDoc = ChnlDoc.findById(nChnlDocId);
			oDocument = Document.findById(oChnlDoc.getDocId());
			// With FlowDocId 0, the user needs right 34 on the record or the call throws. A
			// positive FlowDocId uses the workflow check below instead.
			if(nRetflowDocId == 0){
				if(!DocumentAuthServer.hasRight(oLoginUser, oChnlDoc, 34)){
					throw new WCMException(CMyString.format( I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label53","您[{0}]对文档[{1}]没有权限进行{2}"),new String[]{oLoginUser.toString(),nDocId+"",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label46","获取相关文档")}));
				}
			}
		}else if (nDocId <=0 ) {
			throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label47","传入的参数不合法,没有指定ChnlDocId或DocumentId"));
		}else{
			// With only a DocumentId, the right is checked against the document's own channel.
			oDocument = Document.findById(nDocId);
			oChannel = oDocument.getChannel();
			if(nRetflowDocId == 0){
				if(!DocumentAuthServer.hasRight(oLoginUser, oChannel, oDocument, 34)){
					throw new WCMException(CMyString.format( I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label53","您[{0}]对文档[{1}]没有权限进行{2}"),new String[]{oLoginUser.toString(),nDocId+"",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label46","获取相关文档")}));
				}
			}
		}
		
		if(nRetflowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser,oDocument,nRetflowDocId, -1,
					I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label46","获取相关文档"));
		}
		
		// Ordering and paging for the manager come from the context's query filter, passed on as a
		// new WCMFilter.
		WCMFilter oFilter = new WCMFilter(oCont.getQueryFilter());
		
		return m_oRelationMgr.getRelations(oDocument,oFilter);
	}
	
	/**
	 * Returns the attachments of one document, with the same lookup and rights rules as
	 * queryRelations.
	 */
	public Appendixes queryAppendixes(MethodContext oCont) throws Throwable {
		User oLoginUser = getLoginUser();
		Document oDocument = null;
		Channel oChannel = null;
		
		int nDocId		= oCont.getValue("DocumentId", 0);
		int nChnlDocId	= oCont.getValue("ChnlDocId", 0);
		int nRetflowDocId = oCont.getValue("FlowDocId", 0);
			
		if(nChnlDocId > 0){
			ChnlDoc oChnlDoc = ChnlDoc.findById(nChnlDocId);
			oDocument = Document.findById(oChnlDoc.getDocId());
			if(nRetflowDocId == 0){
				if(!DocumentAuthServer.hasRight(oLoginUser, oChnlDoc, 34)){
					throw new WCMException(CMyString.format( I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label53","您[{0}]对文档[{1}]没有权限进行{2}"),new String[]{oLoginUser.toString(),nDocId+"",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label48","获取文档的附件信息")}));
				}
			}
		}else if (nDocId <=0 ) {
			throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label47","传入的参数不合法,没有指定ChnlDocId或DocumentId"));
		}else{
			oDocument = Document.findById(nDocId);
			oChannel = oDocument.getChannel();
			if(nRetflowDocId == 0){
				if(!DocumentAuthServer.hasRight(oLoginUser, oChannel, oDocument, 34)){
					throw new WCMException(CMyString.format( I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label53","您[{0}]对文档[{1}]没有权限进行{2}"),new String[]{oLoginUser.toString(),nDocId+"",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label48","获取文档的附件信息")}));
				}
			}
		}
		
		if(nRetflowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser,oDocument,nRetflowDocId, -1,
					I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label48","获取文档的附件信息"));
		}
		
		// The attachment type comes from FilterType, then AppendixType, then 50.
		int nFilter = oCont.getValue("FilterType", oCont.getValue("AppendixType",50));
		WCMFilter oFilter = new WCMFilter(oCont.getQueryFilter());
		return m_oAppendixMgr.getAppendixes(oDocument, nFilter, oFilter);
	}
	
	/**
	 * Returns the extension-field values of one document as display rows, one per extension field
	 * of the document's channel. Each value is followed by "~" and the field type, and a missing
	 * channel gives an empty result.
	 */
	public ContentExtendValues queryExtendFields(MethodContext oCont) throws Throwable {
		User oLoginUser = getLoginUser();
		Document oDocument = null;
		Channel oChannel = null;
		
		int nDocId = oCont.getValue("DocumentId", 0);
		int nChnlDocId = oCont.getValue("ChnlDocId", 0);
		int nRetflowDocId = oCont.getValue("FlowDocId", 0);
		
		// For ChnlDocId, the right 34 check runs before the record is loaded; for DocumentId it
		// runs against the document's channel. Both checks run only when FlowDocId is 0.
		if(nChnlDocId > 0){
			if(nRetflowDocId == 0)
				validateRight(oLoginUser, String.valueOf(nChnlDocId),34, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label49","获取扩展字段"));
			ChnlDoc oChnlDoc = ChnlDoc.findById(nChnlDocId);
			oDocument = Document.findById(oChnlDoc.getDocId());
		}else if (nDocId <=0 ) {
			throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label47","传入的参数不合法,没有指定ChnlDocId或DocumentId"));
		}else{
			oDocument = Document.findById(nDocId);
			oChannel = oDocument.getChannel();
			if(nRetflowDocId == 0)
				validateRight(oLoginUser, oChannel, 34,I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label49","获取扩展字段"));
		}
		
		if(nRetflowDocId > 0){
			WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser,oDocument,nRetflowDocId, -1,
			I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label49","获取扩展字段"));
		}
		
		oChannel = oDocument.getChannel();
		if(oChannel == null){
			return new ContentExtendValues(oLoginUser);
		}
		
		WCMFilter oFilter = new WCMFilter(oCont.getQueryFilter());
		ContentExtFields oFields = m_oExtFieldMgr.getExtFields(oChannel, oFilter,false);
		
		ContentExtendValues oValues = new ContentExtendValues(oLoginUser,oFields.size(),1);
		ContentExtField oField = null;
		String strDefVal = null;
		String strFieldType = null;
		String strEnmValue = null;
		for(int i=0,nSize=oFields.size(); i<nSize; i++){
			oField = (ContentExtField)oFields.getAt(i);
			if(oField == null)
				continue;

			// The stored value is read from the document property named after the field.
			strDefVal = oDocument.getPropertyAsString(oField.getName());
			strFieldType = CMyString.filterForHTMLValue(oField.getAttributeValue("FIELDTYPE"));
			strEnmValue = null;
			
			// Choice-type fields, whose type text is found in "678", get their stored values
			// turned into labels. A field of that kind with an empty ENMVALUE is left out of the
			// result.
			if(strDefVal != null && strFieldType != null && "678".indexOf(strFieldType)!= -1 ){
				strEnmValue = CMyString.filterForHTMLValue(oField.getAttributeValue("ENMVALUE"));
				if(CMyString.isEmpty(strEnmValue)){
					continue;
				}
				// ENMVALUE holds "~"-separated entries of the form label`value. For ENMVALUE
				// "Red`r~Blue`b" and stored "b,r", the labels come out in list order, giving
				// "Red,Blue".
				String[] strArray = strEnmValue.split("~");
                        //复选框、下拉多选、单选：将选中的值转换为对应的显示值
						if (!CMyString.isEmpty(strDefVal)){
						   // Stored values are comma-separated and compared to each entry's value
						   // after trimming, ignoring case. If none match, the raw stored value is
						   // kept.
						   String[] strArraySelected = strDefVal.split(",");
						   String[] strPaire;
						   boolean	bIsFirst	= true;
						    for(String strPair:strArray){
								strPaire = pairSplit(strPair);
								for(int j = 0 ; j<strArraySelected.length;j++){
									 
								   if(strArraySelected[j].trim().equalsIgnoreCase(strPaire[1])){
									   if(bIsFirst)
										   strDefVal =  strPaire[0];
									   else 
										   strDefVal += "," + strPaire[0]; 
									   bIsFirst = false;
								   }
								}
							}
					   }
			}
			
			// For the example above and type 6, the row value becomes "Red,Blue~6".
			strDefVal = strDefVal + "~" + strFieldType;
			// Rows are numbered by field position plus one, so a skipped field leaves a gap in the
			// numbering.
			oValues.addElement(
				i+1,
				oField.getDesc(),
				oField.getName(),
				strDefVal
			);
		}
		return oValues;
	}
	
	/**
	 * Splits one ENMVALUE entry into label and value. "Red`r" gives [Red, r], and "Red" gives
	 * [Red, Red]. "Red`" also gives [Red, Red] because split drops the trailing empty part, and
	 * three or more parts give two empty strings.
	 */
	private String[] pairSplit(String strPair){
		String[] strReturn = new String[]{"",""};
		if(strPair.indexOf("`") != -1 ){
			String[] strPairTmp = strPair.split("`");
			if(strPairTmp.length == 2){
				strReturn[0] = strPairTmp[0];
				strReturn[1] = strPairTmp[1];
			}else if(strPairTmp.length ==1){
				strReturn[0] = strPairTmp[0];
				strReturn[1] = strPairTmp[0];
			}else{
				return strReturn;
			}
		}else{
			strReturn[0] = strPair;
			strReturn[1] = strPair;
		}
		return strReturn;
	}
		 
	/**
	 * 从回收站查询文档
	 * @param oContext
	 * @return ViewDocuments
	 * @throws Exception
	 */
	public ViewDocuments queryRecycle(MethodContext oContext) throws Exception
	{
		
		// Lists deleted records of the given channels or sites. Unlike query, one of ChannelIds or
		// SiteIds is required, children are added only when ContainsChildren is true, and no
		// extension-field or raw where filters apply.
		User oLoginUser = this.getLoginUser();
		
		CMSBaseObjs oScope = null;
		
		// 首先求出查询已发布文档作用域
		boolean bIsChannelIds = false;
		String strChannelIds = oContext.getValue("ChannelIds");
		String strSiteIds = oContext.getValue("SiteIds");
		
		if(strChannelIds !=null && strChannelIds.length() > 0)
		{
			oScope = Channels.findByIds(oLoginUser, strChannelIds);
			bIsChannelIds = true;
		}
		else if(strSiteIds !=null && strSiteIds.length() > 0)
		{
			oScope = WebSites.findByIds(oLoginUser, strSiteIds);
		}
		else
		{
			throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label45","没有指定检索的栏目[ChannelIds]或者检索的站点[SiteIds]！"));
		}
		
		boolean bIsAdministrator = oLoginUser.isAdministrator();
		int nRightIndex = 30;
		
		//如果关联栏目
		Channels oScope2 = null;
		if( bIsChannelIds == true)
		{//直接取文档
			
			oScope2 = this.makeChannelsWithRightOfChannels(oLoginUser, bIsAdministrator, oScope, nRightIndex, oContext.getValue("ContainsChildren", false));
		}
		else
		{//先取栏目再取文档。
			oScope2 = this.makeChildChannelsWithRightOfSites(oLoginUser, bIsAdministrator, nRightIndex, oScope);
		}
		
		if (oScope2.isEmpty())
		{
			return new ViewDocuments(oLoginUser,1,1);
		}
	
		WCMFilter oFilter = new WCMFilter("","","");
		
		//过滤HttpRequest中属性配置的过滤属性
		oFilter.mergeWith( oContext.getExtraWCMFilter() );
		
		// 支持创建时间区间查询
		int nCrTimeInterval = oContext.getValue("CrTimeInterval",0);
		WCMFilter oFilter2 = makeTimeFilterByType(nCrTimeInterval,"WCMChnlDoc.CrTime");
		
		oFilter.mergeWith(oFilter2);
		

        // 支持发布区间
        int nPubTimeInterval = oContext.getValue("PubTimeInterval",0);
        WCMFilter oFilter4 = makeTimeFilterByType(nPubTimeInterval,"WCMChnlDoc.DocPubTime");
        oFilter.mergeWith(oFilter4);

		
		// 支持二级查询
		int nType = oContext.getValue("FilterType",0);
		// FilterType is evaluated against oScope, which is the trimmed channel collection for
		// channel scopes and the untrimmed sites for site scopes.
		WCMFilter oFilter3 = makeFilterByType(oLoginUser,oScope,nType);
		oFilter.mergeWith(oFilter3);
		
		ViewDocuments oDocs = new ViewDocuments(oLoginUser,1,1);		
		oDocs.setSelectFields(oContext.getValue("ChnlDocSelectFields"), oContext.getValue("DocumentSelectFields"));
		// 从回收站查询文档
		oDocs.setFromRecycle(true);    //设置从回收站查询
		
		// 设置分页信息
		oDocs.setPageSize(oContext.getPageSize());
		oDocs.setCurrPage(oContext.getPageIndex());
		
		
		// Channel scopes open with right index 33. Site scopes open with -1, and for
		// administrators they search the sites directly.
		if( bIsChannelIds == true )
		{
            oDocs.setRightIndex(33);
			oDocs.open(oScope2, oFilter);
		}
		else
		{
			oDocs.setRightIndex(-1);
			if (oLoginUser.isAdministrator() )
				oDocs.open(oScope, oFilter);
			else
				oDocs.open(oScope2, oFilter);
		}

		
		// 按权限筛选当前页的文档
		CPager oPager = new CPager();
		oPager.setItemCount(oDocs.size());
		oPager.setPageSize(oContext.getPageSize());
		oPager.setCurrentPageIndex(oContext.getPageIndex());
		for(int i=oPager.getLastItemIndex()-1; i>=oPager.getFirstItemIndex()-1; i--){
            ViewDocument oDoc = (ViewDocument)oDocs.getAt(i);

			// 筛选
			if (oDoc != null)
			{
				if ( !oDoc.hasRight( oLoginUser, 18 ) && oDoc.hasRight ( oLoginUser, 31 ) && !oDoc.getCrUser().equals(oLoginUser) )
				{
					oDocs.removeAt(i, false);
				}
                else if ( !bIsChannelIds && !oDoc.hasRight( oLoginUser, 33 ) )
                {
                    oDocs.removeAt(i, false);
                }				
			}
		}
		return oDocs;
	}	
    
	/**
	 * 文档预览
	 * 
	 */
	public String preview(final MethodContext oContext) throws Throwable {
		// Builds preview links for the selected records and returns them as JSON with Title,
		// URLCount and a Data array that has one entry per selected position.
		User oLoginUser = this.getLoginUser();
		String strTitle = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label19", "文档");		
        String isPhoto = oContext.getValue("isPhoto");
        String isVideo = oContext.getValue("isVideo");
		if(isPhoto!=null&& isPhoto.trim().equals("true")){
			strTitle = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label75", "图片");
		}else if(isVideo != null && isVideo.trim().equals("true")){
			strTitle = I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label77", "视频");
		}

		ChnlDocs oChnlDocs = ChnlDocs.findByIds(oLoginUser, oContext.getObjectIds());

		String[] sWarning = new String[1];
		//------------组织json
		HashMap<String,Object> oJson = new HashMap<String,Object>(2);
		int nCount = 0;
        Object[] oInfos = new Object[oChnlDocs.size()];

        Object oInfoObj = null;
        Document oDocument = null;
        ChnlDoc oChnlDoc = null;
        Channel oChannel = null;
		for (int i = 0, nOffset = oChnlDocs.size(); i < nOffset; i++) 
		{
            oDocument = null;
			HashMap<String,Object> oInfo = new HashMap<String,Object>(2);
			oInfoObj = oInfo;
			
			oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
			if(oChnlDoc != null){
				oDocument = oChnlDoc.getDocument();
				oChannel = oChnlDoc.getChannel();
			}
			
			// Every entry carries URLs, which is empty when the document or channel is missing,
			// right 38 is lacking, or the preview throws; Exception holds the reason.
			if(oDocument == null){
				oInfo.put("Exception",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label50", "相关文档[DocId=")+(oChnlDoc != null ? oChnlDoc.getDocId() : oChnlDocs.getIdAt(i))+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label25", "]没有找到!"));
				oInfo.put("URLs",new String[0]);
			}else{
				oInfo.put("Name", oDocument.getTitle());
				
				if(oChannel == null){
					oInfo.put("Exception",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label51", "相关栏目[ChannelId=")+oChnlDoc.getChannelId()+I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label25", "]没有找到!"));
					oInfo.put("URLs",new String[0]);
				}
				// 检查文档预览权限
				else if(!DocumentAuthServer.hasRight(oLoginUser, oChannel, oDocument, 38))
	            {
	                oInfo.put("Exception",I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label52", "没有权限预览文档"));
					oInfo.put("URLs",new String[0]);
				}else{
					String[] strURLs = null;

					// The content is built against this record's channel as its folder, so the
					// link is for the channel the record sits in.
					IPublishContent oIPContent = PublishElementFactory.makeContentFrom(oDocument,(IPublishFolder)PublishElementFactory.makeElementFrom(oChannel));
					
		            try{
		            	strURLs = new String[1];
						// A warning text placed in sWarning by the server is added to the entry
						// under Warning.
						strURLs[0] = m_oPublishServer.previewContent(oIPContent,sWarning);
						if(sWarning[0] != null){
							oInfo.put("Warning",sWarning[0]);
						}
					}catch(Exception err){
						strURLs = new String[0];
						int nIndexLF = err.getMessage().indexOf(0x0A);	// 以LF为换行符
						String sMsgTemp = err.getMessage();
						if(nIndexLF > 0){
							sMsgTemp = sMsgTemp.substring(0,nIndexLF);
						}
						oInfo.put("Exception",sMsgTemp);
						oInfo.put("ExceptionDetail",CMyException.getStackTraceText(err));
		            }
					
					// URLCount sums the links actually produced, so failed previews add nothing.
					nCount += strURLs.length;
					
					oInfo.put("URLs", strURLs);
				}
			}
			
			oInfos[i] = oInfoObj;
		}

		oJson.put("Title",strTitle);
		oJson.put("URLCount",String.valueOf(nCount));	
		oJson.put("Data",oInfos);
		
		oContext.setReturnJSON(true);
		return JSONHelper.toSimpleJSON(oJson,0);
	}
	
	/*-----------------------------------------------------------------------
	 * 文档查询相关方法结束
	 --------------------------------------------------------------------*/	
	//检查关联用户oUser对栏目oChannel中的文档oDocument的某一操作nRight 是否拥有相应的权限。
	private boolean hasRight(User oUser,Channel oChannel,Document oDocument,int nRight) throws WCMException
	{
		return DocumentAuthServer.hasRight(oUser, oChannel, oDocument, nRight );

	}

	//检查关联用户oUser对单个栏目oChannel的某一操作nRight 是否拥有相应的权限。
	private boolean hasRight(User oUser,Channel oChannel,int nRight) throws WCMException
	{
        // Administrators pass every channel check here without asking AuthServer.
        if( oUser.isAdministrator() )
        {
            return true;
        }
        return AuthServer.hasRight(oUser, oChannel, nRight );
	}
	
	//根据稿件索引号批量查找稿件所属的栏目。
	private Channels findChannelsByChnlDocIds(User oUser,String strIds)throws WCMException{
		// 只拼接解析后的整数编号，避免SQL注入
		int[] nIds = strIds == null ? new int[0] : CMyString.splitToInt(strIds, ",");
		// Ids "5,9" give the where RecId in(5,9), and each row's ChnlId is read as the ChannelId
		// of a Channel.
		StringBuffer oIds = new StringBuffer();
		for(int i=0; i<nIds.length; i++){
			if(i > 0)
				oIds.append(',');
			oIds.append(nIds[i]);
		}
		return Channels.openWCMObjs(oUser, new WCMFilter("WCMChnlDoc", "RecId in("+oIds+")","","ChnlId As ChannelId"));
	}
	
	/**
	 * Maps record ids to document ids with one lookup per id on a single prepared statement. Ids
	 * with no row are skipped, and each found id is appended with a leading comma.
	 */
	private Documents findDocumentsByChnlDocIds(User oUser,String strIds)throws WCMException{
		DBManager oDBM = DBManager.getDBManager();
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		String sql = "select DOCID from WCMCHNLDOC where RECID=?";
		StringBuffer oBuf = new StringBuffer();
		try{
			con = oDBM.getConnection();
			ps = con.prepareStatement(sql);
			int[] nIds = CMyString.splitToInt(strIds,",");
			for(int i=0; i<nIds.length; i++){
				ps.setInt(1,nIds[i]);
				rs = ps.executeQuery();

				if(rs.next()){
					oBuf.append(',').append(rs.getInt(1));
				}
				rs.close();
			}
		}catch(SQLException err){
			// A database error is rethrown as WCMException code 40, after the finally block has
			// released the result set, the statement and the connection.
			throw new WCMException(40, "", err);
		}finally{
			if(rs != null){
				try{rs.close();}catch(Exception e){}
			}
			if(ps != null){
				try{ps.close();}catch(Exception e){}
			}
			if(con != null){
				try{oDBM.freeConnection(con);}catch(Exception e){}
			}
		}
		// "4,8" mapping to documents 100 and 200 builds ",100,200", and substring(1) hands
		// "100,200" to findByIds; no hits give an empty collection.
		if(oBuf.length() > 1){
			return Documents.findByIds(oUser, oBuf.substring(1));
		}
		else{
			return new Documents(oUser);
		}
	}
		
	/**
	 * 根据稿件索引号批量（集合）检查关联用户oUser对单篇稿件所附属栏目是否拥有相应权限。
	 */
	private void validateRight(User user, String strChnlDocIds, int nRight,
			String strError) throws WCMException {
		// Throws at the first record the user may not act on. When this flag is set, each record's
		// document right is checked, with no administrator shortcut here. Otherwise administrators
		// pass at once, and every channel holding one of the records is checked.
		if(ViewDocuments.QUERY_ACCORD_DOCUMENT_RIGHT){
			ViewDocuments oDocuments = WCMDocumentHelper.findViewDocumentsByIds(user, strChnlDocIds);
			ViewDocument oDocument = null;
			String strName = null;
			for(int i=0,nCount=oDocuments.size(); i<nCount; i++){
				oDocument = (ViewDocument)oDocuments.getAt(i);
				if(oDocument == null)
					continue;
				strName = "DocId="+oDocument.getDocId();
				if(!oDocument.hasRight(user, nRight)){
					throw new WCMException(CMyString.format( I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label53","您[{0}]对文档[{1}]没有权限进行{2}"),new String[]{user.toString(),strName,strError}));
				}
			}
		}else{
			if(user.isAdministrator())
				return;
			
			Channels oChannels = findChannelsByChnlDocIds(user,strChnlDocIds);
			Channel oChannel = null;
			for(int i=0,nCount=oChannels.size(); i<nCount; i++){
				oChannel = (Channel)oChannels.getAt(i);
				if(oChannel == null)
					continue;
				
				validateRight(user, oChannel, nRight, strError);
			}
		}
	}
	
	/**
	 * Throws a message naming the user, the channel and the action when AuthServer refuses; this
	 * method has no administrator shortcut.
	 */
	private void validateRight(User oUser,BaseChannel oChannel,int nRight, String strError) throws WCMException{
		if(!AuthServer.hasRight(oUser, oChannel, nRight)){
            throw new WCMException(
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label56","对不起，您[") +
            		oUser.getName() + 
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label57","]没有权限在(") +
            		oChannel + 
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label58",")上执行[") + 
            		strError + 
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label59","]操作！"));
        }
	}
	
	/**
	 * Turns a missing channel into a WCMException naming the id, instead of returning null.
	 */
	private Channel findChannelById(final int channelId) throws WCMException
    {
        Channel oChannel = null;
        
        oChannel = Channel.findById(channelId);
        if (oChannel==null)
        {
            throw new WCMException(
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label61"
                    ,"没有找到指定的栏目[ID=")+channelId+"]！");
        }
        
        return oChannel;
    }
	
	/**获取当前登陆用户*/
	private User getLoginUser(){
		return ContextHelper.getLoginUser();
	}
	
	//根据时间区间类型创建时间过滤器
	private WCMFilter makeTimeFilterByType(int nType,String strTimeField) throws WCMException{
		WCMFilter	oFilter0 = new WCMFilter("", strTimeField+">=?", "");
		try{
			switch(nType){
			case 5:
				oFilter0.addSearchValues(0, CMyDateTime.now().dateAdd(
						3,
						-3));
				break;
			case 6:
				oFilter0.addSearchValues(0, CMyDateTime.now().dateAdd(
						12,
						-1));
				break;
			case 7:
				oFilter0.addSearchValues(0, CMyDateTime.now().dateAdd(
						2,
						-1));
				break;
			default : return null;
			}
		}catch(Exception err){
			throw new WCMException(
					I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label62", "构造时间过滤器失败!"),
					err);
		}
		return oFilter0;
	}	
	
	/**
	 * oScope 只在type==2的情况下发挥作用
	 * @param oUser
	 * @param oScope
	 * @param nType 1-仅显示待发布文档, 2-仅显示增量待发布文档, 3-仅显示所有已经发布文档,0/默认或不传-显示所有类型文档,
	 * 4-自己创建的文档,5/6/7-按创建时间区间筛选,8-审核未通过文档
     * 9-待审稿件
	 */
	private WCMFilter makeFilterByType(User oUser, BaseObjs oScope, int nType) throws Exception
    {
        if(nType == 0)
        {   // 0 表示不在此层进行二次过滤.
            return null;
        }
		WCMFilter	oFilter = new WCMFilter();
		String		strSql	= null;
		
		switch(nType){
        case 1://待发布
            strSql = "WCMChnlDoc.DocStatus=?";
            oFilter.addSearchValues(0, 1);
            break;
        case 2://增量待发布
            // With several scope objects, a fixed status list is used. With one, the statuses come
            // from IFolderPubStatusCacheMgr for the site of that object.
            if( oScope.size()>1)
            {                
                strSql = "WCMChnlDoc.DocStatus in(1,2,16,18)";
            }
            else
            {    
                WebSite oSite = ((BaseChannel)oScope.getAt(0)).getSite();
                IFolderPubStatusCacheMgr oICache = (IFolderPubStatusCacheMgr)DreamFactory.createObjectById("IFolderPubStatusCacheMgr");
                
                int[] pendingStatusId = oICache.findStatusesCanDoIncreasePub(oSite.getWCMType(),oSite.getId());
                // When the cache names no status, -1 is used so the IN list still has one entry.
                if(pendingStatusId == null || pendingStatusId.length == 0){//系统中没有定义可以进行增量发布的状态
                    pendingStatusId = new int[]{-1};
                }
                // Statuses {1, 2} build "WCMChnlDoc.DocStatus in(?,?)" with 1 and 2 as the values
                // at positions 0 and 1.
                for(int i = 0; i<pendingStatusId.length;i++){
                    if(strSql ==null)
                        strSql = "WCMChnlDoc.DocStatus in(?";
                    else
                        strSql += ",?";                        
                    oFilter.addSearchValues(i, pendingStatusId[i]);
                }
                if(strSql != null)
                    strSql = strSql +")";
            }
            break;
        case 3://已发布
            strSql = "WCMChnlDoc.DocStatus=?";
            oFilter.addSearchValues(0, 10);
            break;
        case 4://自己创建的
            strSql = "WCMChnlDoc.CrUser=?";
            oFilter.addSearchValues(0, oUser.getName());
            break;
        case 5:
            strSql = "WCMChnlDoc.CrTime>=?";
            oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(3,-3));
            break;
        case 6:
            strSql = "WCMChnlDoc.CrTime>=?";
            oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(12,-1));
            break;
        case 7:
            strSql = "WCMChnlDoc.CrTime>=?";
            oFilter.addSearchValues(0, CMyDateTime.now().dateAdd(2,-1));
            break;
        case 8://未通过
            strSql = "WCMChnlDoc.DocStatus=?";
            oFilter.addSearchValues(0, 15);
            break;
       case 9://待审稿件
           strSql = "WCMChnlDoc.DocStatus=?";
           oFilter.addSearchValues(0, 2);
           break;
        // Codes without a case, such as 10, leave the where null on an empty filter.
        default:break;
		}
		oFilter.setWhere(strSql);
		return oFilter;
	}
	
	/**
	 * Loads one record as a ViewDocument, within the optional site or channel from SiteID or
	 * ChannelId, using the select fields given in the context. A missing record throws code
	 * 200006.
	 */
	public Object findById(MethodContext oContext)throws Throwable
    {
        User oLoginUser = this.getLoginUser();
        BaseChannel oParCH	= this.makeCurrChannelOrSite(oContext);
           
       	ViewDocument  oDoc = ViewDocument.findById(oParCH, oContext.getObjectId(),
       			oContext.getValue("SelectFieldsOfChnlDoc"),
       			oContext.getValue("SelectFieldsOfDocument")
       	);

        if (oDoc == null){
            throw new WCMException(200006, 
            		I18NMessage.makeObjectNotFound(new String[]{
                            String.valueOf(oContext.getObjectId()),
                            WCMTypes.getLowerObjName(605)
            		}));
        }

		//检查工作流权限
		int nRetflowDocId = oContext.getValue("FlowDocId", 0);
		// With a positive FlowDocId and a positive object id, the workflow check replaces the
		// right 34 check. Otherwise right 34 on the record is required, or the call throws naming
		// the record id.
		if(nRetflowDocId > 0 && oContext.getObjectId() > 0){
			Document oDocument = Document.findById(oDoc.getDocId());		
			WCMProcessServiceHelper.validateWorkFlowRight(oLoginUser,oDocument,nRetflowDocId, -1,
					I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label63","查看"));
		}else{
	        if( oDoc.hasRight(oLoginUser, 34) )
	        {
	            ;
	        }
	        else
	        {
	            throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label56","对不起，您[") +
	            		oLoginUser.getName() + 
	        			I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label57","]没有权限在(") +
	                    oParCH + 
	                    I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label64",")上执行[浏览文档]操作！[RecId=") + 
	                    oDoc.getId() + "]");
	        }
        }
        return oDoc;
    }

	/**
	 * 恢复回收站中被删除的文档
	 * 
	 */
	public void restore(MethodContext oContext) throws Throwable {
		// Restores deleted records. RestoreAll restores everything in the site or channel after
		// right 33 is checked there. Otherwise right 33 is validated for the selected ids, and
		// only records reporting isDeleted are restored; the rest are passed over silently.
		User oLoginUser = getLoginUser();
		
		// 查询回收站所属的站点\栏目
		BaseChannel oCluster = null;
		ChnlDocs oChnlDocs = null;
		boolean bIsAll = oContext.getValue("RestoreAll", false);
		if(bIsAll){
			oCluster = (BaseChannel) makeCurrChannelOrSite(oContext);
			validateRight(oLoginUser, oCluster, 33, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label65","恢复回收站的文档"));
		}else{
			String strIds = oContext.getObjectIds();
			validateRight(oLoginUser, strIds, 33, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label65","恢复回收站的文档"));
			oChnlDocs = ChnlDocs.findByIds(oLoginUser, strIds);
		}
        
		if(bIsAll){
			m_oDocumentMgr.restoreAll(oLoginUser, oCluster);
		}else{
			ChnlDoc oChnlDoc = null;
			for (int i=0, nCount = oChnlDocs.size(); i<nCount; i++) 
			{
				oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
				if (oChnlDoc == null)
					continue;
				
				// 执行恢复动作
				if (oChnlDoc.isDeleted())
					m_oDocumentMgr.restore(oChnlDoc);
			}
		}
	}

	/**
	 * 清空废稿箱
	 * 
	 */
	public void clearRecycle(MethodContext oContext) throws Throwable {
		// Empties the recycle bin of the site or channel given by SiteID or ChannelId, after right
		// 33 there is confirmed.
		User oLoginUser = getLoginUser();
		BaseChannel oObj = (BaseChannel) makeCurrChannelOrSite(oContext);
		validateRight(oLoginUser, oObj, 33, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label66","清空回收站的文档"));
		m_oDocumentMgr.clearAll(oLoginUser, oObj);
	}
	
	/**
	 * Resolves the site or channel from SiteID or ChannelId. Neither gives null, both throws, and
	 * an id that finds nothing throws. The channel lookup result is stored under CurrChannel in
	 * the context cache before the null check.
	 */
	private BaseChannel makeCurrChannelOrSite(MethodContext oContext) throws WCMException{
        int nSiteId = oContext.getValue("SiteID", 0);
        int nChannelId	= oContext.getValue("ChannelId", 0);
        BaseChannel oCurrentChannel	= null;
        if (nSiteId <= 0 && nChannelId <= 0)
            return null;
        if (nSiteId > 0 && nChannelId > 0)
        {
            throw new WCMException(
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label67",
                    "指定的参数有误！同时指定了站点ID[") + nSiteId + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label68"
                    ,"]和栏目ID[") + nChannelId + "]!");
        }
        if(nSiteId > 0)
        {
            oCurrentChannel	= WebSite.findById(nSiteId);
        }
        if(nChannelId > 0)
        {
            oCurrentChannel	= Channel.findById(nChannelId);
            oContext.putContextCacheData("CurrChannel", oCurrentChannel);
        }
        if (oCurrentChannel == null)
            throw new WCMException(
            		I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label69"
                    ,"指定的参数有误！没有找到指定的站点[ID=") + nSiteId + I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label70"
                    ,"]或栏目[ID=") + nChannelId + "]!");
		return oCurrentChannel;
	}
	
	/**
	 * Describes where the selected or recycled documents are referenced, as JSON. The operation
	 * _delete or _forcedelete, in any case, also asks for attachment and body-image references.
	 */
	public String getDocumentRefrences(MethodContext oContext) throws Exception
   	{
		String strLabel = "";
		
        String strChannelIds	= oContext.getValue("ChannelIds");
        String strSiteIds		= oContext.getValue("SiteIds");
        String strOperation		= oContext.getValue("operation");
        boolean bIsForceClear	= false;
        
        if(!CMyString.isEmpty(strOperation) && (strOperation.equalsIgnoreCase("_forcedelete") || strOperation.equalsIgnoreCase("_delete"))){
        	bIsForceClear	= true;
        }
        
        String strChnldocIds	= null;
        // Without ChannelIds and SiteIds, the selected record ids are used. Otherwise the ids come
        // from running queryRecycle on the same context, and an empty result returns null without
        // JSON.
        if(	CMyString.isEmpty(strChannelIds) &&
        	CMyString.isEmpty(strSiteIds))
        {
        	strChnldocIds = oContext.getObjectIds();
        }else{
        	ViewDocuments oDocs = this.queryRecycle(oContext);
        	if(oDocs == null || oDocs.size()==0)
                return null;
        	strChnldocIds = oDocs.getIdListAsString(',');
        }
        
        oContext.setReturnJSON(true);
        return JSONHelper.toSimpleJSON(getReferencesByChnlDocIds(strChnldocIds, bIsForceClear),0);
	}
	
	/**
	 * Builds a docinfo array with one slot per loaded record after right 34 is validated for all
	 * ids. A slot stays null when its record, its document or the document's channel is missing.
	 */
	private HashMap<String,Object> getReferencesByChnlDocIds(String strChnldocIds,boolean bIsForceClear) throws WCMException{
		
		User oCurrentUser = this.getLoginUser();
		
		validateRight(oCurrentUser, strChnldocIds, 34, I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label71","浏览"));
		
		ChnlDocs oChnlDocs	= ChnlDocs.findByIds(oCurrentUser, strChnldocIds);
		
		// 文档ＪＳＯＮ对象，便于组织输出信息
		HashMap<String, Object> oHashMapChnlDocs = new HashMap<String, Object>(1);
		
		Object[] oDocAry = new Object[oChnlDocs.size()];
		
		for(int i=0,nOffset=oDocAry.length; i<nOffset; i++){
			ChnlDoc oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
			
			if(oChnlDoc == null)
				continue;
			
			Document oDocument = oChnlDoc.getDocument();	
			
			if(oDocument==null)
				continue;
			
			Channel oChannel = oDocument.getChannel();
			
			if(oChannel==null)
				continue;
			
			// 文档引用关系
			Channels oQuotedChannels = m_oDocumentMgr.getQutoedChannels(oDocument, 0, null, true);
			
			// 设置文档属性
			HashMap<String, Object> oJosnObj = new HashMap<String, Object>(9);
			String[] oRefChannelArray = null;
			
			// 被文档引用的栏目
			if (oQuotedChannels != null && !oQuotedChannels.isEmpty() ){
				// Channels that quote this document become refchannels, listed by their
				// HTML-escaped descriptions; the key is added only when at least one such channel
				// exists.
				oRefChannelArray = new String[oQuotedChannels.size()];
				for(int j=0;j<oQuotedChannels.size();j++){
					Channel oQuotedChannel = (Channel)oQuotedChannels.getAt(j);
					if(oQuotedChannel==null)
						continue;
					
					oRefChannelArray[j] = CMyString.filterForHTMLValue(oQuotedChannel.getDesc());
				}
				
				oJosnObj.put("refchannels", oRefChannelArray);
			}
			
			// 主键索引
			oJosnObj.put("docid",String.valueOf(oDocument.getId()));
			
			// 文档标题
			oJosnObj.put("doctitle",oDocument.getTitle());
			
			// 文档所属栏目
			oJosnObj.put("docchnlid",oChnlDoc.getPropertyAsString("DOCCHANNEL"));
			
			// 所在栏目
			oJosnObj.put("channelid",oChnlDoc.getPropertyAsString("CHNLID"));
			
			// 栏目描述
			oJosnObj.put("channel",CMyString.filterForHTMLValue(oChannel.getDesc()));
			
			// 文档模式(引用/镜像/复制...)
			oJosnObj.put("modal",String.valueOf(oChnlDoc.getModal()));
			
			WCMFilter oFilter = new WCMFilter("","","");
			
			// Only records with modal 1 under a delete operation also list the attachments and
			// body texts that point at this document.
			if(bIsForceClear && oChnlDoc.getModal() == 1){
				oFilter.setWhere("RelatePhotoIds=?");
				oFilter.addSearchValues(0, String.valueOf(oDocument.getId()));

				// Attachments whose RelatePhotoIds equals this document id are loaded, and the
				// title of each attachment's owning document is reported.
				Appendixes oAppendixes = Appendixes.openWCMObjs(oCurrentUser, oFilter);
					
				// （被）附件
				String[] oDocAppenAry = null; 
				if(oAppendixes != null && !oAppendixes.isEmpty() ){
					oDocAppenAry = new String[oAppendixes.size()];
					for(int j=0;j<oAppendixes.size();j++){
						Appendix oAppendix = (Appendix)oAppendixes.getAt(j);
						if(oAppendix == null)
							continue;
						oDocAppenAry[j] = CMyString.filterForHTMLValue(Document.findById(oAppendix.getDocId()).getTitle());
					}

					oJosnObj.put("refdocappendixs", oDocAppenAry);
				}
				
				// 取得文档正文中引用的图片
				IImageLibMgr oImageLibMgr = (IImageLibMgr) DreamFactory.createObjectById("IImageLibMgr");
                Documents oQuoteImage = oImageLibMgr.getDocumentsQuoteImage(oDocument.getId());

                // （被）正文引用
				String[] oDocImageAry = null; 
				if(oQuoteImage != null && !oQuoteImage.isEmpty() ){
					oDocImageAry = new String[oQuoteImage.size()];
					for(int j=0;j<oQuoteImage.size();j++){
						Document oDocumentImage = (Document)oQuoteImage.getAt(j);
						if(oDocumentImage == null)
							continue;
						oDocImageAry[j] = CMyString.filterForHTMLValue(oDocumentImage.getTitle());
					}

					oJosnObj.put("refdoccontents", oDocImageAry);
				}
			}

			oDocAry[i] = oJosnObj;
		}
		
		oHashMapChnlDocs.put("docinfo",oDocAry);
		return oHashMapChnlDocs;
	}

    /**
     * Returns a non-zero ChnlDocId as given. With 0, it looks up the record by docId and channelId
     * and returns its id, or 0 when none exists.
     */
    public int findChnlDocId(MethodContext oContext) throws Throwable{
        int nChnlDocId = oContext.getValue("ChnlDocId", 0);
        if(nChnlDocId != 0){
            return nChnlDocId;
        }else{            
            int nDocId     = oContext.getValue("docId", 0);
            int nChannelId = oContext.getValue("channelId", 0);
            ChnlDoc oChnlDoc = ChnlDoc.findByDocAndChnl(nDocId,nChannelId);
            return oChnlDoc != null?oChnlDoc.getId():0;
        }        
    }	
    
    /**
     * 批量将文档从某一栏目移动到另一个栏目下
     * @param oContext
     * @return
     * @throws Throwable
     */
    public Reports moveAll(MethodContext oContext) throws Throwable
    {
        // Moves documents matching the list filters from FromChannelId to ToChannelId and returns
        // the manager's report. Both channels must exist, a target with negative status returns
        // null with no report, and rights 56 on the source and 31 on the target are required.
        User oLoginUser			= this.getLoginUser();
        
        int nFromChannelId   	= oContext.getValue("FromChannelId", 0);
        Channel oFromChannel   	= findChannelById(nFromChannelId);
        
        int nToChannelId		= oContext.getValue("ToChannelId", 0);
        Channel oToChannel		= findChannelById(nToChannelId);        

        // 目标栏目未启用
        if( 0 > oToChannel.getStatus() )
        {
            return null;
        }
        
        // 检查源栏目的稿件移除权限和目标栏目的添加权限
        validateRight(oLoginUser, oFromChannel, 56, 
        		I18NMessage.get(DocumentServiceProvider.class,"DocumentServiceProvider.label37","移动"));
        validateRight(oLoginUser, oToChannel, 31,
        		I18NMessage.get(DocumentServiceProvider.class,"DocumentServiceProvider.label38","添加"));
        
        Channels oChannels	= Channels.findByIds(oLoginUser, nFromChannelId+"");
        WCMFilter oFilter	= getFilterFromList(oContext, oChannels);
        
        // 限制栏目的选择条件
        if(!CMyString.isEmpty(oFilter.getWhere())){
            // The source channel restriction is appended only to a where clause that already has
            // text.
            if(oFilter.getWhere().length() > 0){
                oFilter.setWhere(oFilter.getWhere()+" and ( chnlId="+ nFromChannelId + ")");
            }else{
                oFilter.setWhere("( chnlId="+ nFromChannelId + ")");
            }
        }
        
        // 查询操作增加分页
        ViewDocuments oDocuments = new ViewDocuments(oLoginUser,1,1);
		// 设置分页信息
		if(oContext.getPageSize() > 0){
			// A page size of 0 or less is sent as -1 instead.
			oDocuments.setPageSize(oContext.getPageSize());
		}else{
			oDocuments.setPageSize(-1);
		}
		// set0(true) is called even for a single document, before the manager moves the listed
		// documents.
		oDocuments.open(oFromChannel, oFilter);
        
		// 文档移动服务
		ContextParameters.set0(true);
        return m_oDocumentMgr.moveDocumentsToChannel(
                            oDocuments,
                            oFromChannel,
                            oToChannel
                        );
    }
    
    /**
     * Copies a stored file and returns the new name, passing the first two characters of the
     * source name as the second argument.
     */
    public String cloneFile(MethodContext oContext) throws Throwable{
        String src = oContext.getValue("Sourfile");
        return FilesMan.getFilesMan().copyWCMFile(src, src.substring(0,2));
    }
    /**
     * Downloads a file from a public HTTP address into a new stored file with the same extension
     * and returns the stored name. An address rejected by isPublicHttpUrl, a forbidden extension,
     * or any failure while fetching or copying returns null.
     */
    public String uploadImg(MethodContext oContext) throws Throwable {
    	String oFileName = oContext.getValue("Sourfile");
    	if (!HTMLContent.isPublicHttpUrl(oFileName) || FileHelper.isForbidFileExt(oFileName)) {
    		return null;
    	}
    	String result = null;
    	try {
			FilesMan oFilesMan = FilesMan.getFilesMan();
			String filename = oFilesMan.getNextFilePathName("W0", CMyFile.extractFileExt(oFileName));
			CMy3WLib.getFile(oFileName, filename);
			result = oFilesMan.copyFile(filename, "W0", false);
		} catch (Exception e) {
			result = null;
		}
    	return result;
    }
   	
    /**
     * Queries the external search server by page. When docTitle is given, single quotes are
     * removed from it before it is placed between '%' marks in the where text.
     */
    public Object trsQuery(MethodContext oContext) throws Exception{
    	DatasFromTRSServer docs = new DatasFromTRSServer();
    	String docTitle = oContext.getValue("docTitle");
    	if (docTitle != null && !docTitle.trim().equals("")){
    		docs.setWhere("IR_URLTITLE = '%" + CMyString.replaceStr(docTitle, "'", "") + "%'");
    	}
    	return docs.getDatasFromTRSServer(oContext.getPageIndex(),oContext.getPageSize());
    }
    
    /**
     * Only administrators may change the search server settings. The five keys are written from
     * the host, port, user, pwd and db parameters, each as received.
     */
    public void saveTRSConfig(MethodContext oContext) throws Exception{
    	User oUser = getLoginUser();
    	if (oUser == null || !oUser.isAdministrator())
    		throw new WCMException("只有系统管理员才能修改检索服务器配置！");
    	ConfigServer oConfigServer = ConfigServer.getServer();
    	oConfigServer.updateConfigValue("TRSSERVER_HOST", oContext.getValue("host"));
    	oConfigServer.updateConfigValue("TRSSERVER_PORT", oContext.getValue("port"));
    	oConfigServer.updateConfigValue("TRSSERVER_USER", oContext.getValue("user"));
    	oConfigServer.updateConfigValue("TRSSERVER_PWD", oContext.getValue("pwd"));
    	oConfigServer.updateConfigValue("TRSSERVER_DB", oContext.getValue("db"));
    }
    
    /**
     * Lists documents created by the members of one group and all its descendant groups, with the
     * same scope rules as query except that child channels are always included. A missing group
     * throws.
     */
    public Object queryForGroup(MethodContext oContext) throws Exception
   	{
        User oLoginUser = this.getLoginUser();
        int nGroupId = oContext.getValue("GroupId",0);
        Group oGroup = Group.findById(nGroupId);
        if(oGroup == null){
        	throw new WCMException(I18NMessage.get(ViewDocumentServiceProvider.class,"ViewDocumentServiceProvider.label80", "没有找到指定的部门[GroupId=")+nGroupId);
        }

        ViewDocuments oDocs = new ViewDocuments(oLoginUser,1,1);//定义返回对象
        
        CMSBaseObjs oScope = null;
        String strChannelIds = oContext.getValue("ChannelIds");
        String strSiteIds = oContext.getValue("SiteIds");
        int nSiteType = oContext.getValue("SiteType", -1);
        
    	int nRightIndex = 30;
    	boolean bIsChannelIds = false;
    	
    	// 首先求出查询发布文档作用域
        if(strChannelIds!=null && strChannelIds.length()>0)
        {
            oScope = Channels.findByIds(oLoginUser, strChannelIds);
            bIsChannelIds = true;  // 用于区分查询站点文档列表还是栏目文档列表
        }
        else if(strSiteIds!=null && strSiteIds.length()>0)
        {	
            oScope = WebSites.findByIds(oLoginUser, strSiteIds);
        }
        else if ( nSiteType>=0 )
        {
            oScope = WebSiteHelper.getWebSitesByType(oLoginUser,nSiteType, null);
        }
        else
        {
            oScope = WebSiteHelper.getWebSitesByRightIndex(oLoginUser, nRightIndex, new WCMFilter(), null,false);
        }
        
    	boolean bIsAdministrator = oLoginUser.isAdministrator();

    	//如果关联栏目
        Channels oScope2 = null;
        if( bIsChannelIds )
        {
        	oScope2 = this.makeChannelsWithRightOfChannels(oLoginUser, bIsAdministrator, oScope, nRightIndex, true);

        }
        else
        {
        	oScope2 = this.makeChildChannelsWithRightOfSites(oLoginUser, bIsAdministrator, nRightIndex, oScope);
        }

        if (oScope2.isEmpty()){
        	return oDocs;
        }
        
        Users oUsers = this.getAllUsers(oGroup, oLoginUser);
        WCMFilter oUserFiler = new WCMFilter("","","");
        // Only positive statuses are listed, and IsInStat adds the same channel id and status 1028
        // limits as in query.
        String sFilter = "WCMChnlDoc.DocStatus > 0 ";
        if(oContext.getValue("IsInStat",false)){
        	sFilter += "and WCMChnlDoc.CHNLID>0 and WCMChnlDoc.DocStatus != 1028 ";
        }
        User oUser = null;
        // For three users a, b and c, the where becomes "WCMChnlDoc.DocStatus > 0 and
        // (WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ? or WCMChnlDoc.CrUser = ?)" with a, b, c
        // as values. A group with no users adds no creator condition.
        if(oUsers!=null && oUsers.size()>0){
        	if(oUsers.size() == 1	){
        		oUser = (User)oUsers.getAt(0);
        		oUserFiler.setWhere(sFilter + "and WCMChnlDoc.Cruser = ?");
        		oUserFiler.addSearchValues(0, oUser.getName());
        	}else{
        		for(int i = 0,nSize= oUsers.size();i<nSize;i++){
        			oUser = (User)oUsers.getAt(i);
        			if(i==0){
            			sFilter += "and (WCMChnlDoc.CrUser = ? or ";
        			}else if(i!=nSize-1){
            			sFilter += "WCMChnlDoc.CrUser = ? or ";
            		}else{
            			sFilter += "WCMChnlDoc.CrUser = ?)";
            		}
        			oUserFiler.setWhere(sFilter);
        			oUserFiler.addSearchValues(i, oUser.getName());
        		}
        	}
        }
        
        WCMFilter oFilter = getFilterFromList(oContext, oScope);
        oFilter.mergeWith( getFilterForCopyOnly(oContext) );
        oFilter.mergeWith(oUserFiler);
        // Without a requested order, rows come sorted by creator name.
        if (CMyString.isEmpty(oFilter.getOrder())){
			oFilter.setOrder("WCMChnlDoc.CrUser asc");
		}
        
    	oDocs.setSelectFields(oContext.getValue("ChnlDocSelectFields"), oContext.getValue("DocumentSelectFields"));      
        oDocs.setPageSize(oContext.getPageSize());
        oDocs.setCurrPage(oContext.getPageIndex());
        oDocs.setRightIndex(64);
        oDocs.setNeedWithAuthFilter(oLoginUser,true);
        
        // Administrators query the raw scope; everyone else queries the allowed channels.
        if( oLoginUser.isAdministrator() ){
        	oDocs.open(oScope, oFilter);
        }else{
        	oDocs.open(oScope2, oFilter);            
        }
            
    	return  oDocs;        
    }
  //获得所有后代用户
    private Users getAllUsers(Group oGroup,User oUser) throws WCMException{
    	// Starts from the group's direct users and adds the users of each child group found by
    	// ParentId, recursing until a group has no children.
    	Users oUsers = oGroup.getUsers(oUser);
    	WCMFilter oFilter = new WCMFilter("","ParentId = ?","");
    	oFilter.addSearchValues(0, oGroup.getId());
    	Groups oGroups = Groups.openWCMObjs(oUser, oFilter);
    	if(oGroups.size()>0){
    		for(int i=0,nSize = oGroups.size();i<nSize;i++){
    			Group oGroup2 = (Group)oGroups.getAt(i);
    			if(oGroup2==null){
    				continue;
    			}
    			oUsers.addWith(getAllUsers(oGroup2, oUser));
    		}
    	}
    	return oUsers;
    }
    
    /**
     * Sets properties from the request on many records. EditAll lists every record the query would
     * return, with PageSize forced to -1; otherwise ChnlDocIds names the records, and no ids ends
     * the call.
     */
    public void editDocuments(MethodContext oContext) throws Exception{
    	boolean bIsEditAll		= oContext.getValue("EditAll",false);
		String sChnlDocIds		= "";
		if(bIsEditAll)
		{
			oContext.setValue("PageSize", -1);
			ViewDocuments oViewDocuments=(ViewDocuments)query(oContext);
			sChnlDocIds=oViewDocuments.getIdListAsString();			
		}
		else
			sChnlDocIds= oContext.getValue("ChnlDocIds");
		if(CMyString.isEmpty(sChnlDocIds))
			return;
		User oLoginUser = ContextHelper.getLoginUser();
		// 按编号查询稿件并修改属性
		WCMFilter oFilter = new WCMFilter("","recid in(?)","");
		// One placeholder per id replaces the initial where: "3,5" gives "recid in(?,?)" with 3
		// and 5 as values.
		int[] nDocIds = CMyString.splitToInt(sChnlDocIds, ",");
		String strId = "recid in(";
		for(int i = 0;i<nDocIds.length ; i++){
			strId+= "?" ;
			oFilter.addSearchValues(nDocIds[i]);
			if( i<nDocIds.length - 1  )
				strId+= "," ;				
		}
		oFilter.setWhere(strId+")");	
		ChnlDocs oChnlDocs = ChnlDocs.openWCMObjs(oLoginUser,oFilter);
		this.changeViewDocsProperties(oChnlDocs,oContext);
    }

	/**
	 * For each record where the user holds right 32, request values are applied to the document
	 * and then to the record, each saved right after, with "CHNLID" passed as the property list.
	 * Records without the right are skipped silently.
	 */
	private void changeViewDocsProperties(ChnlDocs oChnlDocs, MethodContext oContext) throws WCMException {
		User oLoginUser = ContextHelper.getLoginUser();
		if(oChnlDocs == null)
			return ;
		for(int i = 0 ; i < oChnlDocs.size() ; i++){
			ChnlDoc oChnlDoc = (ChnlDoc)oChnlDocs.getAt(i);
			if(oChnlDoc == null){
				continue;
			}
			if(hasRight(oLoginUser,oChnlDoc,32)){
				String[] oPropeties = {"CHNLID"}; 
				((Document)WCMAJAXServiceHelper.setWCMObjectProperties(oLoginUser, oContext, oChnlDoc.getDocument(), oPropeties)).save(oLoginUser);
				((ChnlDoc)WCMAJAXServiceHelper.setWCMObjectProperties(oLoginUser, oContext, oChnlDoc, oPropeties)).save(oLoginUser);
			}
		}
	}
	
	//检查关联用户oUser对一篇稿件outDoc的某一操作nRight 是否拥有相应的权限。
	private boolean hasRight(User oUser,ChnlDoc outDoc,int nRight) throws WCMException
	{
		return DocumentAuthServer.hasRight(oUser, outDoc.getChannel(), outDoc.getDocument(), nRight );

	}
	/**
	 * Sets the level from DocLevel on each listed document. DocumentIds must not be empty, a
	 * positive level must exist, and 0 or below is written without a lookup. Ids are parsed one by
	 * one, so a non-numeric id throws after earlier documents are saved; documents not found or
	 * without right 61 are skipped.
	 */
	public void changeDocLevel(MethodContext oContext) throws Throwable{
		String strDocumentIds = oContext.getValue("DocumentIds");
		if(CMyString.isEmpty(strDocumentIds)){
			throw new WCMException("指定的DocumentIds为空");
		}
		int nDocLevel  = oContext.getValue("DocLevel",0);
		if(nDocLevel>0){
			DocLevel oLevel = DocLevel.findById(nDocLevel);
			if(oLevel == null){
				throw new WCMException("指定的文档密级[id="+nDocLevel+"]不存在");
			}
		}
		User oUser = this.getLoginUser();
		String[] oIds = strDocumentIds.split(","); 
		for(int i =0,nSize = oIds.length;i<nSize;i++){
			Document oDoc = Document.findById(Integer.parseInt(oIds[i]));
			if(oDoc !=null && hasRight(oUser,oDoc.getChannel(),oDoc,61)){
				oDoc.setDocLevel(nDocLevel);
				oDoc.save(oUser);
			}
		}
	}
}
