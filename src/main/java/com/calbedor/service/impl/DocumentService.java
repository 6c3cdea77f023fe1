/*
 * Saves, deletes, copies, moves, quotes, mirrors, restores, versions, reorders, imports and
 * exports documents for the logged-in user, and saves form documents backed by XML. Most public
 * methods first check the user's numeric right on a document or channel, then open a LogServer
 * record, then hand the work to a manager object obtained by id from DreamFactory. Single-document
 * operations throw WCMException on denial or failure. The batch transfer paths (transmitTo with
 * its private copyTo, moveTo, quoteTo and mirroTo helpers) instead collect per-pair outcomes into
 * Reports and merge them. Form saves build or merge the XML, turn marked nodes into appendixes,
 * save through the common save path, and then reconcile the stored appendixes against the
 * submitted ones.
 */
package com.calbedor.service.impl;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.content.ExtendedField;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.components.infoview.InfoViewHelper;
import com.calbedor.components.infoview.InfoViewMgr;
import com.calbedor.components.infoview.helper.BaseInfoViewFieldValueCreator;
import com.calbedor.components.infoview.helper.InfoViewFieldValueCreatorFactory;
import com.calbedor.components.infoview.mad.InfoViewDataHelper;
import com.calbedor.components.infoview.persistent.InfoView;
import com.calbedor.components.wcm.content.domain.AppendixMgr;
import com.calbedor.components.wcm.content.domain.DocBakMgr;
import com.calbedor.components.wcm.content.domain.DocReplyMgr;
import com.calbedor.components.wcm.content.domain.DocumentExporter;
import com.calbedor.components.wcm.content.domain.DocumentImporter;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.domain.DocumentPriMgr;
import com.calbedor.components.wcm.content.domain.IDocKeywordMgr;
import com.calbedor.components.wcm.content.domain.RelationMgr;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.Appendix;
import com.calbedor.components.wcm.content.persistent.Appendixes;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.DocBak;
import com.calbedor.components.wcm.content.persistent.DocBaks;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.Relations;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMDatainvalidException;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.support.log.LogServer;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.DiscoveryFactoryBuddy;
import com.calbedor.infra.util.Reports;
import com.calbedor.service.IDocumentService;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.webframework.exception.ServiceInvocationException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

public class DocumentService implements IDocumentService {

	/**
	 * Used only for debug and error messages when a batch loop meets a null entry.
	 */
	private static Logger m_oLogger = Logger.getLogger(DocumentService.class);

    /**
     * The four transfer codes run from 1 to 4 with no gaps. Both transmitTo overloads range-check
     * a code against COPY and MIRROR and use the code minus one as an index into
     * TRANSMIT_TYPE_TEXT. Adding a type therefore means widening that range and extending the text
     * array in the same order.
     */
    private static final int TRANSMIT_TYPE_COPY = 1; // 复制

    private static final int TRANSMIT_TYPE_MOVE = 2; // 移动

    private static final int TRANSMIT_TYPE_QUOTE = 3; // 链接型引用

    private static final int TRANSMIT_TYPE_MIRROR = 4; // 镜像型引用

    /**
     * Localised labels indexed by type code minus one. For example, TRANSMIT_TYPE_QUOTE (3) reads
     * element 2, so the order here must follow the constants above.
     */
    private static final String[] TRANSMIT_TYPE_TEXT = new String[] {
        I18NMessage.get(DocumentService.class, "DocumentService.label1", "复制"),  
        I18NMessage.get(DocumentService.class, "DocumentService.label2", "移动"),  
        I18NMessage.get(DocumentService.class, "DocumentService.label3", "链接型引用"),  
        I18NMessage.get(DocumentService.class, "DocumentService.label4", "镜像型引用")};

    

    /**
     * These managers are created once per service instance in the constructor. Several methods
     * below create a fresh manager with the same id on each call instead of using these fields.
     */
    public AppendixMgr m_oAppendixMgr = null;
	public DocumentMgr m_oDocumentMgr = null;
	private DocBakMgr m_oDocBakMgr = null;
	public RelationMgr m_oRelationMgr=null;
	private DocReplyMgr m_oDocReplyMgr = null;
	private IDocKeywordMgr m_oDocKeywordMgr = null;

	public DocumentService()
	{
		// Each lookup result is cast to its expected type, so an id registered with an
		// incompatible class fails here with ClassCastException when the service is constructed.
		m_oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
		m_oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		m_oDocBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
		m_oRelationMgr=(RelationMgr)DreamFactory.createObjectById("RelationMgr");
		m_oDocReplyMgr = (DocReplyMgr)DreamFactory.createObjectById("DocReplyMgr");
		m_oDocKeywordMgr = (IDocKeywordMgr)DreamFactory.createObjectById("IDocKeywordMgr");
	}

	/**
	 * The unfiltered form passes a null filter straight through to DocBakMgr.findDocBaks.
	 */
	public DocBaks getDocBaks(Document oDocument) throws WCMException
	{
		return getDocBaks(oDocument, null);
	}


	public DocBaks getDocBaks(Document oDocument,WCMFilter oFilter) throws WCMException
	{
		return m_oDocBakMgr.findDocBaks(oDocument,oFilter);
	}


	/**
	 * nIndex reaches the manager unchanged; any range rule for it is applied there.
	 */
	public DocBak getDocBak(Document oDocument, int nIndex) throws WCMException
	{
		return m_oDocBakMgr.getDocBak(oDocument, nIndex);
	}

	/**
	 * An empty workflow parameter map is passed and the Map overload is used, so the document save
	 * right is still checked.
	 */
	public Document save(Document oDocument,List appendixes,List relations) throws WCMException
	{
		return save(oDocument,appendixes,relations,new HashMap(0));
	}
    /**
     * Converts the current workflow node id into the parameter map that startDocumentInFlow later
     * receives.
     */
    public Document save(Document oDocument,List appendixes,List relations,String sCurNodeId) throws WCMException
    {
    	return save(oDocument,appendixes,relations,WCMProcessServiceHelper.makeFlowContextInfoMap(sCurNodeId));
    }

	/**
	 * 设置指定文档在当前指定工作流节点上开始流转操作.	
	 */
	public Document save(Document oDocument, List appendixes, List relations,int iAtCurNodeId) throws WCMException {
		// Right 32 is checked against the given workflow node, not the document. The call below
		// then passes checkID false, so the document right check in the main save is skipped, and
		// it passes an empty parameter map.
		if (!WCMProcessServiceHelper.hasFlowingActionRight(this.getLoginUser(),
				iAtCurNodeId, 32)) {
			throw new WCMException(1002,
					I18NMessage.get(DocumentService.class,
							"DocumentService.label5","对不起,您无权在当前工作流节点上保存文档!"));
		}
		return this.save(oDocument, appendixes, relations, new HashMap(0),false);
	}

    /**
     * 保存文档，并可以传递工作流参数, 可以设置指定文档流转时被参照操作的工作流.
     */
	public Document save(Document oDocument, List appendixes, List relations,Map params) throws WCMException {
		return this.save(oDocument, appendixes, relations, params,true);
	}

    public Document save(Document oDocument,List appendixes,List relations, Map params, boolean checkID) throws WCMException
    {
        // The document right (80) is checked only when checkID is true. The workflow-node overload
        // always passes false, and saveInfoViewDocument passes false for new documents.
        if (checkID && !validateRight(this.getLoginUser(), oDocument, 80)) {
            throw new WCMException(1002,
				I18NMessage.get(DocumentService.class, "DocumentService.label6","对不起,您无权保存文档!"));
        }
	    String strLog = I18NMessage.get(DocumentService.class, "DocumentService.label7","保存") + oDocument;
	    // Add mode is captured before the manager save runs, so the log action and the later
	    // workflow decision both follow the state the caller passed in.
	    boolean isAdd = oDocument.isAddMode();
	    String sAction = isAdd ? "DOCUMENT_ADD"
	      : "DOCUMENT_EDIT";
	    // The returned index must be closed with either endRecordFailedOperation or
	    // endRecordSucceedOperation.
	    long logindex = LogServer.startRecord(this.getLoginUserName(),
	      sAction, strLog, oDocument);
        // The document is saved first, then its appendixes, then its relations, so the two later
        // managers work on the document as just saved. Any Throwable, including runtime errors, is
        // logged as a failure and wrapped with code 1100.
        try {
            m_oDocumentMgr.save(oDocument);
            m_oAppendixMgr.saveAppendixes(oDocument, appendixes);
        	m_oRelationMgr.saveRelations(oDocument,relations);
        } catch (Throwable ex) {
            LogServer.endRecordFailedOperation(logindex, ex);
            throw new WCMException(1100,
				I18NMessage.get(DocumentService.class, "DocumentService.label8","保存文档失败!"),ex);
        }
   
        // Only newly added documents whose DocFlag property reads 0 enter workflow; a missing
        // property also reads 0 through the default. For example, a new document with DocFlag 5 is
        // saved but not put into flow, and an edited document never is.
        int nFlag = oDocument.getPropertyAsInt ("DocFlag",0);
        if (isAdd && nFlag == 0)
	    {
		    try
		    {	//将文档投入工作流流转。
		        WCMProcessServiceHelper.startDocumentInFlow(this.getLoginUser(),oDocument,params);
		    } catch (Throwable ex)
		    {
		        // The document is already stored at this point, so error code 17080 reports a
		        // saved document that failed to enter workflow, not a failed save.
		        ServiceInvocationException foreigh_EX_WF_EXCEPT_SEQ = new ServiceInvocationException(
				  I18NMessage.get(DocumentService.class, "DocumentService.label120","文档[") + oDocument.getTitle() + "-" + oDocument.getId() + 
				  I18NMessage.get(DocumentService.class, "DocumentService.label121","]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"), ex);
				foreigh_EX_WF_EXCEPT_SEQ.setErrorCode("17080") ;
		        throw foreigh_EX_WF_EXCEPT_SEQ;
		    }
	    }
	    LogServer.endRecordSucceedOperation(logindex);
        return oDocument;
    }
	public boolean delete(String sIds,Channel channel,boolean intoRec) throws WCMException
	{
		// A null or empty id string counts as success with nothing deleted.
		if (sIds == null || sIds.length() == 0)
			return true;
		// The login user is passed to Documents.findByIds, so the collection is built in that
		// user's context.
		Documents oDocuments = Documents.findByIds(this.getLoginUser(),sIds);
		return delete(oDocuments,channel,intoRec);
	}

	public boolean delete(Documents oDocuments,Channel channel,boolean intoRec) throws WCMException
	{
		if (oDocuments == null)
		{
			throw new WCMException(20,
					I18NMessage.get(DocumentService.class, "DocumentService.label9","没有要删除的文档！"));
		}
		// chnlFile carries over between iterations. When a channel is given, every document uses
		// it; otherwise the channel is recomputed for each document.
		Channel chnlFile = channel;
		for (int i=0; i<oDocuments.size(); i++)
		{
			Document oDocument = (Document)oDocuments.getAt(i);
			if (oDocument == null)
				continue;
			if (channel==null)
			{
				// A channel id of 0 maps to the draft channel. A document whose channel cannot be
				// resolved is skipped quietly rather than failing the batch.
				if(oDocument.getChannelId()==0)
					chnlFile = Channel.DRAFT_CHANNEL ;
				else
					chnlFile = oDocument.getChannel() ;
				if (chnlFile == null)
					continue;
			}
			// Each document gets its own rights check and log record. An exception from one
			// document ends the loop, and documents already handled stay deleted.
			delete(oDocument,chnlFile,intoRec);
		}
		return true;
	}

	public boolean delete(int nDocId,Channel channel,boolean intoRec) throws WCMException
	{
		// An unknown id raises code 200006 rather than returning false.
		Document oDocument = Document.findById(nDocId);
		if (oDocument == null) {
			throw new WCMException(200006,
				I18NMessage.get(DocumentService.class,
					"DocumentService.label10","没有找到[id=") + nDocId + I18NMessage.get(DocumentService.class,
							"DocumentService.label11","]的文档,无法删除！"));
		}
		return delete(oDocument,channel,intoRec);
	}

	public boolean delete(Document oDocument,Channel channel,boolean intoRec) throws WCMException
	{
		if (oDocument == null) {
			throw new WCMException(20,
					I18NMessage.get(DocumentService.class, "DocumentService.label12","当前文档为空，无法删除！"));
		}
		// Channel precedence is the explicit argument first, then the document's own channel. A
		// draft document always uses DRAFT_CHANNEL, whatever channel was passed.
		Channel chnlFile = channel;
		if (chnlFile == null) {
		    chnlFile = oDocument.getChannel() ;
		}
		if(oDocument.isDraft()){
			chnlFile = Channel.DRAFT_CHANNEL;
		}
		if (chnlFile == null)
		{
			throw new WCMException(20,
					I18NMessage.get(DocumentService.class, "DocumentService.label13","当前频道为空，无法删除！"));
		}
		// Right 33 is checked on the document itself. The resolved channel only appears in the
		// message and is passed on to the manager.
		if (!validateRight(this.getLoginUser(),oDocument,33))
		{
			throw new WCMException(1002,
					I18NMessage.get(DocumentService.class, "DocumentService.label14","您暂时无权在[")+chnlFile+
					I18NMessage.get(DocumentService.class, "DocumentService.label15","]下删除文档[")+oDocument+"]");
		}
		String sAction = "DOCUMENT_DEL";
		long logindex = LogServer.startRecord(this.getLoginUser().getName(),
			sAction,
			I18NMessage.get(DocumentService.class, "DocumentService.label16","删除:") + oDocument, oDocument);
		try
		{
			// intoRec goes to DocumentMgr.delete unchanged.
			m_oDocumentMgr.delete(oDocument,chnlFile,intoRec);
		}
		catch (Throwable ex)
		{
			LogServer.endRecordFailedOperation(logindex, ex);
			throw new WCMException(1100,
				I18NMessage.get(DocumentService.class, "DocumentService.label17","删除文档失败！"),ex);
		}
		LogServer.endRecordSucceedOperation(logindex);
		return true;
	}

	private Reports copyTo(Document oDocument,Channel chnlFrom,Channel chnlTo) throws WCMException
	{

		// Failures go into the returned report instead of being thrown, so transmitTo can continue
		// with the remaining document and channel pairs.
		Reports oReports = new Reports(I18NMessage.get(DocumentService.class, "DocumentService.label18","复制文档"));
		// Two checks run in order: right 34 on the document in the source channel, then right 31
		// on the target channel. Each denial returns at once with one failed entry and opens no
		// log record.
		if (!DocumentAuthServer.hasRight(this.getLoginUser(),chnlFrom,oDocument,34))
		{
			oReports.addFailedReport(oDocument + I18NMessage.get(DocumentService.class, "DocumentService.label19","复制失败!"),
				new WCMException(1002,I18NMessage.get(DocumentService.class, "DocumentService.label20","对不起,您暂时无权从频道[") + chnlFrom.getName() + 
				I18NMessage.get(DocumentService.class, "DocumentService.label21","]复制文档!")));
			return oReports;
		}
		if (!validateRight(this.getLoginUser(),chnlTo,31))
		{
			oReports.addFailedReport(chnlTo + I18NMessage.get(DocumentService.class, "DocumentService.label22","添加失败!"),
				new WCMException(1002,I18NMessage.get(DocumentService.class, "DocumentService.label23","对不起,您暂时无权在频道[") + chnlTo.getName() + 
				I18NMessage.get(DocumentService.class, "DocumentService.label24","]添加文档!")));
			return oReports;
		}

		String sAction = "DOCUMENT_COPY";
	    String strLog = I18NMessage.get(DocumentService.class, "DocumentService.label122","复制") + oDocument + 
	    	I18NMessage.get(DocumentService.class, "DocumentService.label25","到") + chnlTo;
	    long logindex = LogServer.startRecord(this.getLoginUserName(),sAction,strLog,oDocument);
	    Document oDocument2 = null;
		try
		{
			
			// A null result is reported as a success, stating that a quote relation already exists
			// in the target channel.
			oDocument2 = m_oDocumentMgr.copyDocument(oDocument,chnlFrom,chnlTo);
			if(oDocument2 == null){
				oReports.addSucessedReport(oDocument+
						I18NMessage.get(DocumentService.class, "DocumentService.label26","在")+chnlTo+
						I18NMessage.get(DocumentService.class, "DocumentService.label27","下已存在引用关系!"));
				return oReports;
			}
			// Appendixes, relations and replies are copied only when the manager returned a
			// different document. An equal id means no new document was created, so nothing is
			// copied onto itself.
			if(oDocument2.getId()!=oDocument.getId()){
				m_oAppendixMgr.copyAppendixes(oDocument,oDocument2);
				m_oRelationMgr.copyRelations(oDocument,oDocument2);
				m_oDocReplyMgr.copyDocReplys(oDocument, oDocument2);	
			}
			oReports.addSucessedReport(oDocument + I18NMessage.get(DocumentService.class, "DocumentService.label28","复制成功！"));		
		}
		catch (WCMException ex) {
			LogServer.endRecordFailedOperation(logindex, ex);
			oReports.addFailedReport(oDocument + I18NMessage.get(DocumentService.class, "DocumentService.label19","复制失败!"), ex);
			return oReports;
		}

	    LogServer.endRecordSucceedOperation(logindex);
		return oReports;
	}

	private Reports moveTo(Document oDocument,Channel chnlFrom,Channel chnlTo) throws WCMException
	{
		// Unlike copyTo, one combined condition covers both rights (33 on the source, 31 on the
		// target), any denial yields a single generic message, and no log record is written here.
		Reports oFailedReports = new Reports(I18NMessage.get(DocumentService.class, "DocumentService.label29","移动文档."));
		if (!DocumentAuthServer.hasRight(this.getLoginUser(),chnlFrom,oDocument,33)
			|| !validateRight(this.getLoginUser(),chnlTo,31))
		{
			oFailedReports.addFailedReport(oDocument + I18NMessage.get(DocumentService.class, "DocumentService.label30","移动失败!"),
				new WCMException(1002,
					I18NMessage.get(DocumentService.class, "DocumentService.label31","对不起,您暂时无权移动!")));
			return oFailedReports;
		}

		try
		{
			// The report returned by DocumentMgr.moveTo is merged in, so the detailed outcome of a
			// move comes from the manager.
			oFailedReports.addReport(m_oDocumentMgr.moveTo(oDocument,chnlFrom,chnlTo));
		}
		catch (WCMException oEx)
		{
			oFailedReports.addFailedReport(oDocument + I18NMessage.get(DocumentService.class, "DocumentService.label30","移动失败!"), oEx);
		}
		return oFailedReports;
	}

	public void withdraw(Document oDocument)
	{}

	public Reports importDocuments(String sSourceFile,int nChannelId,String sFileEncoding,boolean bLogErrors,boolean bIsPublish)
		throws WCMException
	{
		// A new importer is created for each call.
		DocumentImporter oImporter = (DocumentImporter) DreamFactory.createObjectById("DocumentImporter");

		// The channel is looked up before the try, but the rights check runs inside it. A denial
		// is therefore logged as a failed import and rethrown wrapped under code 1100, with the
		// original exception as the cause.
		Channel oChannel = Channel.findById(nChannelId);

		String strLog = I18NMessage.get(DocumentService.class, "DocumentService.label32","导入文档");
		long logindex = LogServer.startRecord(this.getLoginUserName(),
			"DOCUMENT_IMPORT", strLog, oChannel);
		Reports docReports = new Reports("");
		try
		{
			if (!validateRight(this.getLoginUser(),oChannel,31))
			{
				throw new WCMException(1002,
					I18NMessage.get(DocumentService.class, "DocumentService.label33","对不起,您无权在") + oChannel + 
					I18NMessage.get(DocumentService.class, "DocumentService.label34","上采集文档!"));
			}
			// The importer's report replaces the empty placeholder report.
			docReports = oImporter.importFromFile(sSourceFile,oChannel,sFileEncoding,bLogErrors,bIsPublish);
		}
		catch (WCMException ex) {
			LogServer.endRecordFailedOperation(logindex, ex);
			docReports.addFailedReport(I18NMessage.get(DocumentService.class, "DocumentService.label35","文档导入失败"), ex);
			throw new WCMException(1100,
				I18NMessage.get(DocumentService.class, "DocumentService.label36","导入文档失败!"), ex);
		}

		LogServer.endRecordSucceedOperation(logindex);
		return docReports;
	}
	public Reports importTRSDocuments(String sSourceFile,int nChannelId,String sFileEncoding,boolean bLogErrors,boolean bIsPublish)
	throws WCMException
	{
	// Follows the same sequence as importDocuments; only the importer method called differs.
	DocumentImporter oImporter = (DocumentImporter) DreamFactory.createObjectById("DocumentImporter");

	Channel oChannel = Channel.findById(nChannelId);

	String strLog = I18NMessage.get(DocumentService.class, "DocumentService.label32","导入文档");
	long logindex = LogServer.startRecord(this.getLoginUserName(),
		"DOCUMENT_IMPORT", strLog, oChannel);
	Reports docReports = new Reports("");
	try
	{
		if (!validateRight(this.getLoginUser(),oChannel,31))
		{
			throw new WCMException(1002,
				I18NMessage.get(DocumentService.class, "DocumentService.label33","对不起,您无权在") + oChannel + 
				I18NMessage.get(DocumentService.class, "DocumentService.label34","上采集文档!"));
		}
		docReports = oImporter.importFromTRSFile(sSourceFile,oChannel,sFileEncoding,bLogErrors,bIsPublish);
	}
	catch (WCMException ex) {
		LogServer.endRecordFailedOperation(logindex, ex);
		docReports.addFailedReport(I18NMessage.get(DocumentService.class, "DocumentService.label35","文档导入失败"), ex);
		throw new WCMException(1100,
			I18NMessage.get(DocumentService.class, "DocumentService.label36","导入文档失败!"), ex);
	}

	LogServer.endRecordSucceedOperation(logindex);
	return docReports;
}

	public File[] getExitedXslFiles() throws WCMException
	{
		// The login user is passed so that DocumentImporter decides which files to list.
		return DocumentImporter.getExistedXslFiles(this.getLoginUser());
	}

	public File[] getExitedMappingFiles() throws WCMException
	{
		return DocumentImporter.getExistedMapingFiles(this.getLoginUser());
	}

	public String getMyDocumentImportSourceFilePath() throws WCMException
	{
		return DocumentImporter.getMyDocumentImportSourceFilePath(this.getLoginUser());
	}

	public void changeDocumentsStatus(Documents oDocuments,Channel oChannelParam,Status oStatus) throws WCMException
	{
		// A null or empty collection is an error here, whereas restore(Documents) returns quietly.
		// Null entries are skipped, and the first failing document stops the loop, leaving earlier
		// status changes in place.
		if (oDocuments == null || oDocuments.isEmpty())
		{
			throw new WCMException(20,
				I18NMessage.get(DocumentService.class, "DocumentService.label37","文档集合为空，无法修改状态！"));
		}

		Channel oChannel = null;
		for (int i=0; i<oDocuments.size(); i++)
		{
			Document oDocument = (Document)oDocuments.getAt(i);
			if (oDocument == null)
				continue;
			changeDocumentStatus(oDocument,oChannelParam,oStatus);
		}
	}

	public void changeDocumentStatus(Document oDocument,Channel oChannelParam,Status oStatus) throws WCMException
	{
		if (oDocument == null)
		{
			throw new WCMException(20,
				I18NMessage.get(DocumentService.class, "DocumentService.label38","文档不存在，无法修改状态！"));
		}

		// Falls back to the document's own channel when no channel is given.
		Channel oChannel = oChannelParam==null?oDocument.getChannel():oChannelParam;

		if (oChannel == null)
		{
			throw new WCMDatainvalidException(20,
				I18NMessage.get(DocumentService.class, "DocumentService.label39","没有指定频道，无法修改状态！"));
		}

		// The right index to check comes from the target Status, so each status carries its own
		// permission.
		if (!DocumentAuthServer.hasRight(this.getLoginUser(),oChannelParam,oDocument,oStatus.getRightIndex()))
		{
			throw new WCMDatainvalidException(I18NMessage.get(DocumentService.class, "DocumentService.label40","没有权限改变") + oChannel + 
				I18NMessage.get(DocumentService.class, "DocumentService.label41","下文档的状态！"));
		}
		m_oDocumentMgr.changeStatus(oDocument,oChannel,oStatus);
	}

	public Appendixes getAppendixes(Document oDocument) throws WCMException
	{
		// Passes flag -1 with no filter; how AppendixMgr treats that flag is decided there.
		return getAppendixes(oDocument,-1);
	}

    public Appendixes getAppendixes(Document oDocument,int nAppendixFlag)
     throws WCMException
    {
        return getAppendixes(oDocument, nAppendixFlag, null);
    }

	public Appendixes getAppendixes(Document oDocument,int nAppendixFlag, WCMFilter oFilterTmp) throws WCMException
	{
        // A fresh AppendixMgr is created here, while the two-argument filter overload below uses
        // the m_oAppendixMgr field.
        AppendixMgr oAppendixMgr = (AppendixMgr)DreamFactory.createObjectById("AppendixMgr");
        return oAppendixMgr.getAppendixes(oDocument, nAppendixFlag, oFilterTmp);
	}


	public Appendixes getAppendixes(Document oDocument, WCMFilter oFilterTmp) throws WCMException {
		return m_oAppendixMgr.getAppendixes(oDocument,oFilterTmp);
	}

	public Documents getRelatedDocuments(Document oDocument, int nDocType,
	  WCMFilter oFilter, boolean isGetRevertedDocuments, boolean isCalculateCount) throws WCMException
	{
	    // The shorter overloads default to fetching reverted documents (true) and not calculating
	    // the count (false).
	    return m_oDocumentMgr.getRelatedDocuments(oDocument, nDocType, oFilter,
				isGetRevertedDocuments, isCalculateCount);
	}

	public Documents getRelatedDocuments( Document oDocument,int nDocType ) throws WCMException
	{
		return getRelatedDocuments(oDocument,nDocType,null);
	}

	public Documents getRelatedDocuments(Document oDocument, int nDocType,WCMFilter oFilter) throws WCMException
	{
	    return getRelatedDocuments(oDocument, nDocType, oFilter, true, false);
	}

	public Document recoverDocument(DocBak oDocBak,Document oDocument) throws WCMException
	{
		// Both the backup and the document are required; a missing one raises code 10.
		if (oDocBak == null || oDocument == null)
		{
			throw new WCMException(10,
				I18NMessage.get(DocumentService.class, "DocumentService.label42","文档备份或者文档无效，无法从备份恢复文档!"));
		}

		// Restoring from a backup, making a backup and deleting a backup all require right 32 on
		// the document.
		if (!validateRight(this.getLoginUser(),oDocument,32))
		{
			throw new WCMException(1002,
				I18NMessage.get(DocumentService.class, "DocumentService.label43","对不起,你无权修改文档!"));
		}

		DocBakMgr oDocBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
		return oDocBakMgr.recoverDocument(oDocBak,oDocument);
	}

	public DocBak backup(Document oDocument) throws WCMException
	{
		if (!validateRight(this.getLoginUser(),oDocument,32))
		{
			throw new WCMException(1002,
			  I18NMessage.get(DocumentService.class, "DocumentService.label44","对不起,您无权备份该文档!"));
		}
		return m_oDocBakMgr.bakupDocument(oDocument);
	}

	public void deleteDocBak(int nDocBakId) throws WCMException
	{
		// An unknown backup id raises code 200006.
		DocBak oDocBak = (DocBak)DocBak.findById(nDocBakId);
		if (oDocBak == null)
		{
			throw new WCMException(200006,
					I18NMessage.get(DocumentService.class, "DocumentService.label45","没有找到指定[id=") + nDocBakId + I18NMessage.get(DocumentService.class, "DocumentService.label46","]的文档版本！"));
		}
		deleteDocBak(oDocBak);
	}

	public void deleteDocBaks(String sDocBakIds) throws WCMException
	{
		// An empty lookup returns quietly, which keeps the call away from the collection overload,
		// since that overload throws on empty input.
		DocBaks oDocBaks = DocBaks.findByIds(this.getLoginUser(),sDocBakIds);
		if(oDocBaks.isEmpty())
			return ;
		deleteDocBaks(oDocBaks);
	}

	public void deleteDocBaks(DocBaks oDocBaks) throws WCMException
	{
		if (oDocBaks == null || oDocBaks.isEmpty())
		{
			throw new WCMException(10,
					I18NMessage.get(DocumentService.class, "DocumentService.label47","无效的文档版本集合,没有需要删除的文档版本!"));
		}

		// Each backup is rights-checked against its own document. The first failure aborts the
		// loop, and backups already deleted stay deleted.
		for (int i=0; i<oDocBaks.size(); i++)
		{
			DocBak oDocBak = (DocBak)oDocBaks.getAt(i);
			if (oDocBak == null)
				continue;
			deleteDocBak(oDocBak);
		}
	}

	public void deleteDocBak(DocBak oDocBak) throws WCMException
	{
		if (oDocBak == null)
		{
			throw new WCMException(10,
					I18NMessage.get(DocumentService.class, "DocumentService.label48","无效的文档版本对象,无法删除!"));
		}
		if (!validateRight(this.getLoginUser(),oDocBak.getDocument(),32))
		{
			throw new WCMException(1002,
					I18NMessage.get(DocumentService.class, "DocumentService.label49","对不起,您无权删除文档版本!"));
		}
		m_oDocBakMgr.deleteDocBak(oDocBak);
	}

	public User getLoginUser()
	{
		// Reads the user from ContextHelper on every call, so the service always acts for
		// whichever user is current there.
		return ContextHelper.getLoginUser();
	}

	public Channels getQuoteChannels(Document oDocument) throws WCMException
	{
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		// Passes type 0 to getQutoedChannels. getChannels repeats this exact call, and
		// getMirrorChannels passes 3 instead.
		return oDocumentMgr.getQutoedChannels(oDocument,0, null);
	}

	public Channels getQuoteChannels(int nDocId) throws WCMException
	{
		// Ids of 0 or below are rejected with code 10 before any lookup.
		if (nDocId <=0 )
		{
			throw new WCMException(10,
					I18NMessage.get(DocumentService.class, "DocumentService.label50","无效的文档Id[")+nDocId+"]");
		}
		Document oDocument = Document.findById(nDocId);
		if (oDocument == null)
		{
			throw new WCMException(200006,
					I18NMessage.get(DocumentService.class, "DocumentService.label51","没有找到指定Id的文档,无法获取引用该文档的频道"));
		}

		return getQuoteChannels(oDocument);
	}

	public void restore(Document oDocument,Channel oChannelParam) throws WCMException
	{
		// Right 33 is checked with the channel exactly as given. restore(String,int) passes null
		// here when no positive channel id was supplied.
		if (!DocumentAuthServer.hasRight(this.getLoginUser(),oChannelParam,oDocument,33))
		{
			throw new WCMException(1002,
				I18NMessage.get(DocumentService.class, "DocumentService.label52","对不起,您无权从回收站中恢复文档!"));
		}
		m_oDocumentMgr.restore(oDocument,oChannelParam);
	}

	public void restore(Documents oDocuments) throws WCMException
	{
		// A null or empty collection is a no-op. Each document is restored into its own channel,
		// and the first failure stops the loop.
		if (oDocuments == null || oDocuments.isEmpty())
		{
			return;
		}
		Channel oChannel = null;
		for (int i=0; i<oDocuments.size(); i++)
		{
			Document oDocument = (Document)oDocuments.getAt(i);
			if (oDocument == null)
				continue;
			restore(oDocument,oDocument.getChannel());
		}
	}

	public Reports restore(String sDocIds,int nChannelId) throws WCMException
	{
		// Unlike restore(Documents), an empty lookup throws here.
		Documents oDocuments = Documents.findByIds(ContextHelper.getLoginUser(),sDocIds);
		if (oDocuments == null || oDocuments.isEmpty())
		{
			throw new WCMException(
					I18NMessage.get(DocumentService.class, "DocumentService.label53","没有要恢复的文档！"));
		}
		
		Channel oChannel = null;
		// The channel is looked up only for positive ids. Otherwise null is passed on to each
		// restore call.
		if(nChannelId>0)
		{
			oChannel = Channel.findById(nChannelId);//获取当前需要操作的频道
			if(oChannel == null)
			{
				throw new WCMException(
					I18NMessage.get(DocumentService.class, "DocumentService.label54","频道为空，无法恢复文档！"));
			}
		}

		Reports oReports = new Reports(I18NMessage.get(DocumentService.class, "DocumentService.label55","恢复文档."));
		for (int i=0; i<oDocuments.size(); i++)
		{
			Document oDocument = (Document)oDocuments.getAt(i);
			if (oDocument == null)
			{
				m_oLogger.debug(I18NMessage.get(DocumentService.class, "DocumentService.label56","恢复文档时发现有一篇为空！"));
				oReports.addWarnedReport(I18NMessage.get(DocumentService.class, "DocumentService.label57","恢复文档时发现有一篇为空"),null);
				continue;
			}
			// Per-document failures become failed entries so the remaining documents are still
			// tried; null entries become warnings.
			try
			{
				restore(oDocument,oChannel);
				oReports.addSucessedReport(I18NMessage.get(DocumentService.class, "DocumentService.label58","成功恢复一篇文档！文档标题：")+oDocument.getTitle());
			}
			catch (WCMException e)
		    {
				oReports.addFailedReport(I18NMessage.get(DocumentService.class, "DocumentService.label59","恢复文档失败！"), e);
				continue;
			}
		}
		return oReports;
	}

	public Relations getRelations(Document oDocument) throws WCMException
	{
		// A null document yields null rather than an empty Relations.
		if(oDocument==null)
			return null;
		return ((RelationMgr)DreamFactory.createObjectById("RelationMgr")).getRelations(oDocument);
	}
	
	public int getMaxToppedNum() {
		return this.m_oDocumentMgr.getMaxToppedNum();
	}

	public Documents getToppedDocuments(Channel chnl, WCMFilter oFilter)
			throws WCMException {
		return this.m_oDocumentMgr.getToppedDocuments(chnl,oFilter);
	}

	public boolean isDocumentTopped(Document doc, Channel chnl)
			throws WCMException {
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		return oDocumentMgr.isDocumentTopped(doc, chnl);
	}

	public void setTopDocument(Document doc, Channel chnl, int position, CMyDateTime cmd) throws WCMException {
		// Topping, untopping and reordering checks are made on the channel (right 32), not on the
		// document.
		if(!validateRight(this.getLoginUser(), chnl, 32)){
			throw new WCMException(1002, I18NMessage.get(DocumentService.class,"DocumentService.label60","对不起,您无权对此文档进行置顶设置!"));
		}
		DocumentMgr mgr = (DocumentMgr) DreamFactory.createObjectById("DocumentMgr");
		mgr.setTopedDocument(doc, chnl, position, cmd);
	}

	public void removeToppedDocument(Document doc, Channel chnl)
			throws WCMException {
		if(!validateRight(this.getLoginUser(), chnl, 32)){
			throw new WCMException(1002, I18NMessage.get(DocumentService.class,"DocumentService.label61","对不起,您无权编辑此文档!"));
		}
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		// The argument order flips here: the manager takes the channel first, then the document.
		oDocumentMgr.removeToppedDocument(chnl, doc);
	}

	public int getTopPosition(Document oDocument, Channel oChannel)
			throws WCMException {
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		return oDocumentMgr.getTopPosition(oChannel, oDocument);
	}

	public boolean isDocumentTopScheduled(Document oDocument, Channel channel)
			throws WCMException {
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		DocumentPriMgr oDocumentPriMgr = (DocumentPriMgr)DreamFactory.createObjectById("DocumentPriMgr");
		// Returns true exactly when DocumentPriMgr finds a schedule for this document's ChnlDoc in
		// the channel.
		ChnlDoc oChnlDoc = oDocumentMgr.findChnlDoc(oDocument, channel);
		if(oDocumentPriMgr.findSchedule(oChnlDoc)!=null)
			return true;
		return false;
	}

	public CMyDateTime getTopTime(Document oDocument, Channel oChannel)
			throws WCMException {
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		return oDocumentMgr.getDocumentTopTime(oDocument, oChannel);
	}

	public void moveForward(int nDocId,int nChannelId) throws WCMException {
		Document oDocument = Document.findById(nDocId) ;
		Channel oChannel = Channel.findById(nChannelId) ;
		// The document's neighbour is found among the channel's ChnlDoc records. With no
		// neighbour, because the document is already at that end, the method returns without
		// change; otherwise the source moves to the neighbour's place with flag 1.
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument,oChannel) ;
		ChnlDoc oPrevDoc = m_oDocumentMgr.getPreviousChnlDoc(oChnlDoc,false) ;
		if(oPrevDoc==null) return ;
		moveDocumentInChannel(nDocId,oPrevDoc.getDocId(),nChannelId);
	}

	public void moveBackward(int nDocId,int nChannelId) throws WCMException {
		Document oDocument = Document.findById(nDocId) ;
		Channel oChannel = Channel.findById(nChannelId) ;
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument,oChannel) ;
		ChnlDoc oNextDoc = m_oDocumentMgr.getNextChnlDoc(oChnlDoc,false) ;
		if(oNextDoc==null) return ;
		moveDocumentInChannel(nDocId,oNextDoc.getDocId(),nChannelId);	
	}

	public void moveFirst(int nDocId,int nChannelId) throws WCMException {
		Document oDocument = Document.findById(nDocId) ;
		Channel oChannel = Channel.findById(nChannelId) ;
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument,oChannel) ;
		ChnlDoc oFirstDoc = m_oDocumentMgr.getFirstChnlDoc(oChnlDoc,false) ;
		if(oFirstDoc==null) return ;
		moveDocumentInChannel(nDocId,oFirstDoc.getDocId(),nChannelId);			
	}

	public void moveLast(int nDocId,int nChannelId) throws WCMException {
		Document oDocument = Document.findById(nDocId) ;
		Channel oChannel = Channel.findById(nChannelId) ;
		ChnlDoc oChnlDoc = m_oDocumentMgr.findChnlDoc(oDocument,oChannel) ;
		ChnlDoc oLastDoc = m_oDocumentMgr.getLastChnlDoc(oChnlDoc,false) ;
		if(oLastDoc==null) return ;
		// moveLast alone calls the four-argument overload with flag 0; moveForward, moveBackward
		// and moveFirst go through the three-argument overload, which uses flag 1.
		moveDocumentInChannel(nDocId,oLastDoc.getDocId(),nChannelId,0);	
	}

	public void moveDocumentInChannel(int nSourceDocId,int nTargetDocId,int nChannelId) throws WCMException {
		moveDocumentInChannel(nSourceDocId, nTargetDocId, nChannelId, 1);
	}

	public void moveDocumentInChannel(int nSourceDocId,int nTargetDocId,int nChannelId,int nFlag) throws WCMException {
		Document oDocument = Document.findById(nSourceDocId) ;
		if(oDocument==null)
			throw new WCMException(10,I18NMessage.get(DocumentService.class,"DocumentService.label62","源文档为空，无法修改顺序！"));		
		// Right 80 is checked on the source document only; the target document and the channel are
		// not rights-checked here.
		if(!validateRight(this.getLoginUser(),oDocument,80))
			throw new WCMException(1002,I18NMessage.get(DocumentService.class,"DocumentService.label63","对不起,您暂时无权修改源文档!"));
		// The source is looked up again by id, and the target and channel are resolved by id here
		// and passed on as found.
		m_oDocumentMgr.moveDocumentInChannel(Document.findById(nSourceDocId) , Document.findById(nTargetDocId) ,
				Channel.findById(nChannelId) , nFlag);
	}

	public void mirrorTo(Document oDocument, Channel oChannel)
			throws WCMException {
		// Only right 34 on the document is checked here. The batch path through mirroTo also
		// checks right 31 on the target channel.
		if(!validateRight(this.getLoginUser(), oDocument, 34))
			throw new WCMException(1002,I18NMessage.get(DocumentService.class,"DocumentService.label64","你无权建立文档镜像：") + oDocument.getTitle());	
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		oDocumentMgr.mirrorTo(oDocument, oChannel);
	}

	public Channels getMirrorChannels(Document oDocument) throws WCMException {
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		return oDocumentMgr.getQutoedChannels(oDocument,3 , null);
	}
	public Channels getChannels(Document oDocument) throws WCMException
	{
		DocumentMgr oDocumentMgr = (DocumentMgr)DreamFactory.createObjectById("DocumentMgr");
		return oDocumentMgr.getQutoedChannels(oDocument,0, null);
	}
	public boolean delete(ChnlDocs oChnlDocs,boolean bIntoRecycle)throws WCMException{
		// A null collection throws. Each entry is deleted from its own channel through
		// delete(Document,...); null entries are logged and skipped.
		if(oChnlDocs==null)
			throw new WCMException(10,I18NMessage.get(DocumentService.class,"DocumentService.label65","频道文档为空，无法删除！"));
		for (int i=0; i<oChnlDocs.size(); i++)
		{
			ChnlDoc oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if (oChnlDoc == null) {
				m_oLogger.error(I18NMessage.get(DocumentService.class,"DocumentService.label66","删除频道文档时，有一篇频道文档为空！"));
				continue;
			}
			delete(oChnlDoc.getDocument(),oChnlDoc.getChannel(),bIntoRecycle);
		}
		return true;
	}
	
	public String getLoginUserName(){
		// Goes to ContextHelper directly rather than through getLoginUser.
		return ContextHelper.getLoginUser().getName();
	}
	
	public String export(Document oDocument,String sSourceName,boolean bExportInfo) throws WCMException{
		// The id-based overloads funnel into export(String,...), which looks up the documents in
		// the login user's context and then calls the collection form.
		return export(String.valueOf(oDocument.getId()), sSourceName, bExportInfo);
	}
	
	public String export(int nDocId,String sSourceName,boolean bExportInfo) throws WCMException{
		return export(String.valueOf(nDocId), sSourceName, bExportInfo);
	}
	
	public String export(String sDocIds,String sSourceName,boolean bExportInfo) throws WCMException{
		//有权限查阅所导文档才能导出.
		return export(Documents.findByIds(this.getLoginUser(),sDocIds),sSourceName,bExportInfo);
	}
	
	/**
	 * 导出指定的文档集合.
	 */
	public String export(Documents docs,String sSourceName,boolean bExportInfo) throws WCMException{
		//有权限查阅所导文档才能导出.
		for(int i=0,nSize=docs.size();i<nSize;i++){
			// Every document is checked for right 34 before anything is exported, so a single
			// denial exports nothing. Null entries are skipped.
			Document doc = (Document)docs.getAt(i);
			if(doc!=null && !this.validateRight(this.getLoginUser(),doc,34)){
				//没有查看权限，因而不能导出。
				throw new WCMException("["+this.getLoginUser()+I18NMessage.get(DocumentService.class,"DocumentService.label67","]不能查看[")+doc+I18NMessage.get(DocumentService.class,"DocumentService.label68","]的详细信息，所以不能导出！"));
			}
		}
		// getExporter supplies a new exporter for each call.
		return getExporter().export(docs, sSourceName, bExportInfo);
	}
	
	public String export(String sDocIds,String sSourceName,boolean bExportInfo,boolean bExportExtFields) throws WCMException{
		User user = this.getLoginUser() ;
		// When bExportExtFields is false, sSourceName is passed on unchanged.
		String sBExportExtFieldName = sSourceName ;
		if(bExportExtFields){
			ExtendedFields oEFields = new ExtendedFields(user) ;
			// Selects the EXTFIELDID and FIELDNAME of extended fields whose TableName equals
			// WCMDOCUMENT, ordered by EXTFIELDID ascending; the single ? is bound at index 0
			// below.
			WCMFilter oFieldFilter = new WCMFilter("","TableName=?","EXTFIELDID asc","EXTFIELDID,FIELDNAME") ;
			oFieldFilter.addSearchValues(0,"WCMDOCUMENT");

			oEFields.open(oFieldFilter) ;
			

			StringBuffer sbExtFieldName = new StringBuffer(256) ;	
			// Builds the given names followed by each extended field name, with a comma after each
			// item.
			if(!CMyString.isEmpty(sSourceName)) sbExtFieldName.append(sSourceName).append(",");	
			ExtendedField oEField = null ;
			for(int i=0,nSize=oEFields.size();i<nSize;i++){
				oEField = (ExtendedField)oEFields.getAt(i);
				if(oEField!=null){
					sbExtFieldName.append(oEField.getName());
					sbExtFieldName.append(",");
				}
			}	

			//去掉末尾的逗号.
			sBExportExtFieldName = sbExtFieldName.length() > 0 ? sbExtFieldName.substring(0,sbExtFieldName.length()-1) : "" ;
		}	
		// For example, sSourceName "TITLE" with extended fields F1 and F2 gives "TITLE,F1,F2". An
		// empty source name with no fields gives "".
		return export(sDocIds,sBExportExtFieldName,bExportInfo);
	}
	
	private DocumentExporter getExporter(){
		return (DocumentExporter)DreamFactory.createObjectById("DocumentExporter") ;
	}
	public Reports quoteTo(Document oDoc, String sChlIds) throws WCMException {
		if(oDoc==null)
			throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label69","文档为空，无法设置其引用！"));
		Reports oReports=new Reports(I18NMessage.get(DocumentService.class,"DocumentService.label70","引用")+oDoc);
		try {
			// The whole target id list is passed to deleteDocQuotes before any new quote is made.
			// If that call fails, the method returns without quoting anything.
			m_oDocumentMgr.deleteDocQuotes(oDoc,sChlIds);
		} catch (WCMException e) {
			oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label71","删除不再使用的引用关系时发生错误！"), e);
			return oReports;
		}
		// An empty target lookup yields only a warning, and the deletions above have already run.
		Channels oChls = Channels.findByIds(ContextHelper.getLoginUser(),sChlIds);
		if(oChls==null||oChls.isEmpty()){
			oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label72","目标频道为空，没有执行引用的操作！"), null);
			return oReports;
		}
		for(int i=0;i<oChls.size();i++){
			Channel oChannel = (Channel)oChls.getAt(i) ;
			// Every target is quoted from the document's own channel, and the per-channel reports
			// are merged into one.
			oReports.merge(quoteTo(oDoc,oDoc.getChannel() ,oChannel));
		}
		return oReports;
	}

	private Reports quoteTo(Document oDoc, Channel oFromChl, Channel oToChl) {
		Reports oReports=new Reports(I18NMessage.get(DocumentService.class,"DocumentService.label73","引用文档."));
		// A null target is reported as a warning so the surrounding loop continues.
		if(oToChl==null){
			oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label74","引用文档时，一个目标频道为空！继续执行。"), null);
			return oReports;
		}
		try{
			// Requires right 34 on the document in the source channel and right 31 on the target.
			// An exception raised during the check is reported as a failure rather than thrown.
			if(!DocumentAuthServer.hasRight(ContextHelper.getLoginUser(),oFromChl,oDoc,34)||
				 !validateRight(ContextHelper.getLoginUser(),oToChl,31)){
				oReports.addFailedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label75","]引用失败!"), new WCMException(1002,I18NMessage.get(DocumentService.class,"DocumentService.label76","对不起,您暂时无权引用文档!")));
				return oReports;
			}
		}
		catch(WCMException e){
			oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label77","校验引用文档[")+oDoc.getTitle()+I18NMessage.get(DocumentService.class,"DocumentService.label78","]权限时发生异常！"), e);
			return oReports;
		}
		
		
		try{
			// An existing ChnlDoc for the document in the target channel counts as success with no
			// change, so repeating a quote does not duplicate it.
			ChnlDoc oCD = ChnlDoc.findByDocAndChnl(oDoc, oToChl);
			if(oCD==null){
				m_oDocumentMgr.quoteTo(oDoc, oToChl);
				oReports.addSucessedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label81","引用成功!"));			
			}else{
				oReports.addSucessedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label79","已在")+oToChl+I18NMessage.get(DocumentService.class,"DocumentService.label80","下存在引用关系!"));
			}
		}catch(WCMException e){
			oReports.addFailedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label82","引用到")+oToChl+I18NMessage.get(DocumentService.class,"DocumentService.label83","失败！"), e);
			return oReports;
		}
		return oReports;
	}
	


    /**
     * 转换指定的文档集合，使其转换为被引用状态.
     * @param sDocIds 所要操作的源文档Ids, 用","相连.
     * @param nChlId 所要承载操作的业务频道Id.
     * @param sToChlIds 所要承载操作的被转换频道Ids, 用","相连.
     * @return 操作结果报告.
     */
    public Reports quoteTo(String sDocIds, int nChlId, String sToChlIds)
    	throws WCMException {
    	// Each of these public forms only selects a type code; all work happens in transmitTo.
    	return this.transmitTo(sDocIds,nChlId,sToChlIds,TRANSMIT_TYPE_QUOTE);
    }

    /**
     * 转换指定的文档集合，使其转换为复制(快捷操作)状态.
     * @param sDocIds 所要操作的源文档Ids.
     * @param nChlId 所要承载操作的业务频道Id.
     * @param sToChlIds 所要承载操作的被转换频道Ids.
     * @return 操作结果报告.
     */
    public Reports copyTo(String sDocIds, int nChlId, String sToChlIds)
    	throws WCMException {
    	return this.transmitTo(sDocIds,nChlId,sToChlIds,TRANSMIT_TYPE_COPY);
    }

    /**
     * 转换指定的文档集合，使其转换为移动(快捷操作)状态.
     * @param sDocIds 所要操作的源文档Ids.
     * @param nChlId 所要承载操作的业务频道Id.
     * @param sToChlIds 所要承载操作的被转换频道Ids.
     * @return 操作结果报告.
     */
    public Reports moveTo(String sDocIds, int nChlId, String sToChlIds)
    	throws WCMException {
    	return this.transmitTo(sDocIds,nChlId,sToChlIds,TRANSMIT_TYPE_MOVE);
    }

    public Reports copyTo(String sDocIds, String sToChlIds)
		throws WCMException {
		// In the two-argument forms, sDocIds are resolved as ChnlDoc records, and each item's
		// source channel is taken from its own ChnlDoc.
		return this.transmitTo(sDocIds,sToChlIds,TRANSMIT_TYPE_COPY);
	}

	public Reports moveTo(String sDocIds, String sToChlIds)
		throws WCMException {
		return this.transmitTo(sDocIds,sToChlIds,TRANSMIT_TYPE_MOVE);
	}

	public Reports quoteTo(String sDocIds, String sToChlIds)
		throws WCMException {
		return this.transmitTo(sDocIds,sToChlIds,TRANSMIT_TYPE_QUOTE);
	}

	public Reports mirrorTo(String sDocIds, String sToChlIds)
		throws WCMException {
		return this.transmitTo(sDocIds,sToChlIds,TRANSMIT_TYPE_MIRROR);
	}

	private Reports transmitTo(String sDocIds, String sToChlIds, int nType) throws WCMException{
		// Unlike the four-argument transmitTo, this variant throws on empty document or channel
		// input instead of returning a warning.
		if(nType<TRANSMIT_TYPE_COPY || nType>TRANSMIT_TYPE_MIRROR){
		    throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label84","操作类型参数[")+nType+I18NMessage.get(DocumentService.class,"DocumentService.label85","]无效！"));	
		}
		// For example, code 2 (MOVE) picks TRANSMIT_TYPE_TEXT[1].
		String sTypeText = TRANSMIT_TYPE_TEXT[nType-1];

		Reports oReports = new Reports(sTypeText+I18NMessage.get(DocumentService.class,"DocumentService.label86","文档."));

		if(sDocIds==null||sDocIds.trim().length()==0){
			throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label87","源频道文档为空，无法")+sTypeText+"！");
		}
		if(sToChlIds==null||sToChlIds.trim().length()==0){
			throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label88","目标频道为空，无法")+sTypeText+"！ ");
		}

		// The ids are resolved as ChnlDoc records in the login user's context.
		ChnlDocs oCDs = ChnlDocs.findByIds(ContextHelper.getLoginUser(),sDocIds);

		if(oCDs==null||oCDs.isEmpty()){
			throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label87","源频道文档为空，无法")+sTypeText+"！");
		}

		for(int i=0;i<oCDs.size();i++){
			ChnlDoc tmp = (ChnlDoc)oCDs.getAt(i);
			// A null entry is reported as a failure and removed without notifying listeners (the
			// false argument).
			if(tmp==null){
				oReports.addFailedReport(sTypeText+I18NMessage.get(DocumentService.class,"DocumentService.label89","过程中有一篇源频道文档为空！"), null);
				oCDs.remove(oCDs.getAt(i),false);
			}
		}

		Channels oToChns = Channels.findByIds(ContextHelper.getLoginUser(),sToChlIds);
		if(oToChns==null||oToChns.isEmpty()){
			throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label88","目标频道为空，无法")+sTypeText+"！ ");
		}

		for(int i=0;i<oToChns.size();i++){
			if(oToChns.getAt(i)==null){
				oReports.addFailedReport(sTypeText+I18NMessage.get(DocumentService.class,"DocumentService.label90","过程中有一个目标频道为空！"), null);
				oToChns.remove(oToChns.getAt(i),false);
			}		
		}

		Channel oToChl = null;
		// Documents are visited from last to first, and each is sent to every target channel in
		// list order, with every pair's report merged. For example, 2 documents and 3 channels
		// make 6 helper calls.
		for(int i=oCDs.size()-1;i>=0;i--){
			ChnlDoc oCD = (ChnlDoc)oCDs.getAt(i);
			for(int j=0;j<oToChns.size();j++){
				oToChl = (Channel)oToChns.getAt(j);
				switch(nType){
				case TRANSMIT_TYPE_MOVE:
					oReports.merge(moveTo(oCD.getDocument(),oCD.getChannel(),oToChl));
					break;
				case TRANSMIT_TYPE_COPY:
					oReports.merge(copyTo(oCD.getDocument(),oCD.getChannel(),oToChl));
					break;
				case TRANSMIT_TYPE_QUOTE:
					oReports.merge(quoteTo(oCD.getDocument(),oCD.getChannel(),oToChl));
					break;
				case TRANSMIT_TYPE_MIRROR:
					oReports.merge(mirroTo(oCD.getDocument(),oCD.getChannel(),oToChl));
				    break;
				// The default branch cannot be reached after the range check at the top of the
				// method.
				default:
					oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label91","无效的操作类型，无法进行操作！"),null);
				}
			}
		}
		return oReports;
	}


	/**
	 * Follows the same checks and outcomes as the private quoteTo, but calls DocumentMgr.mirrorTo
	 * and uses mirror-specific messages.
	 */
	private Reports mirroTo(Document oDoc, Channel oFromChl, Channel oToChl) {
		Reports oReports=new Reports(I18NMessage.get(DocumentService.class,"DocumentService.label92","镜像引用文档."));
		if(oToChl==null){
			oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label93","镜像引用文档时，一个目标频道为空！继续执行。"), null);
			return oReports;
		}
		try{
			if(!DocumentAuthServer.hasRight(ContextHelper.getLoginUser(),oFromChl,oDoc,34)||
				 !validateRight(ContextHelper.getLoginUser(),oToChl,31)){
				oReports.addFailedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label94","镜像引用失败!"), new WCMException(1002,I18NMessage.get(DocumentService.class,"DocumentService.label95","对不起,您暂时无权镜像引用文档!")));
				return oReports;
			}
		}catch(WCMException e){
			oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label96","校验镜像引用文档[")+oDoc.getTitle()+I18NMessage.get(DocumentService.class,"DocumentService.label78","]权限时发生异常！"), e);
			return oReports;
		}
		try{
			// An existing ChnlDoc in the target channel is reported as a success and returns
			// without mirroring again.
			ChnlDoc oCD = ChnlDoc.findByDocAndChnl(oDoc, oToChl);
			if(oCD==null){
				m_oDocumentMgr.mirrorTo(oDoc, oToChl);
				oReports.addSucessedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label97","成功引用到了")+oToChl);
			}else{
				oReports.addSucessedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label79","已在")+oToChl+I18NMessage.get(DocumentService.class,"DocumentService.label80","下存在引用关系!"));
				return oReports;
			}
		}catch(WCMException e){
			oReports.addFailedReport(oDoc+I18NMessage.get(DocumentService.class,"DocumentService.label98","文档引用到")+oToChl+I18NMessage.get(DocumentService.class,"DocumentService.label83","失败！"), e);
			return oReports;
		}
		return oReports;
	}



	public Reports mirrorTo(String sDocIds, int nChlId, String sToChlIds)
    	throws WCMException {
    	return this.transmitTo(sDocIds,nChlId,sToChlIds,TRANSMIT_TYPE_MIRROR);
    }





    /**
     * 按指定的操作类型将文档集合转换到目标频道.
     * @param sDocIds 所要操作的源文档Ids.
     * @param nChlId 所要承载操作的业务频道Id.
     * @param sToChlIds 所要承载操作的被转换频道Ids.
     * @param nType 操作类型.
     * @return 操作结果报告.
     */
    private Reports transmitTo(String sDocIds,int nChlId, String sToChlIds, int nType) throws WCMException
    {
    	// Same type validation and label lookup as the two-argument transmitTo.
    	if(nType<TRANSMIT_TYPE_COPY || nType>TRANSMIT_TYPE_MIRROR){
		    throw new WCMException(10, I18NMessage.get(DocumentService.class,"DocumentService.label84","操作类型参数[")+nType+I18NMessage.get(DocumentService.class,"DocumentService.label85","]无效！"));
    	}
    	String sTypeText = TRANSMIT_TYPE_TEXT[nType-1];
		
    	Reports oReports = new Reports(sTypeText+I18NMessage.get(DocumentService.class,"DocumentService.label86","文档."));

  	    // An empty target id list only adds a warning here; it does not throw.
  	    if(sToChlIds==null || sToChlIds.trim().length()==0) {
  	        oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label99","欲")+sTypeText+I18NMessage.get(DocumentService.class,"DocumentService.label100","的目标频道Id序列为空！"), null) ;
  	    	return oReports;
  	    }

  	    Channel oChannel = null;
		// The business channel is resolved only for positive ids, and an unknown positive id
		// throws code 10.
		if(nChlId>0) {
			oChannel = Channel.findById(nChlId) ;//获取当前需要操作的频道
    	    if(oChannel==null){
    	    	throw new WCMException(10,I18NMessage.get(DocumentService.class,"DocumentService.label101","指定频道为空，无法执行")+sTypeText+
    	    			I18NMessage.get(DocumentService.class,"DocumentService.label102","操作！"));
    	    }
		}

		Channels oToChns = Channels.findByIds(ContextHelper.getLoginUser(),sToChlIds);
  	      	    
  	    if(oToChns==null || oToChns.isEmpty()){
  	        oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label103","没有要")+sTypeText+
  	        		I18NMessage.get(DocumentService.class,"DocumentService.label104","的目标频道！"), null) ;
  	        return oReports;
  	    }

  	    Documents oDocs = null;
		// With no document ids, a channel is required. COPY takes every document in it (null
		// filter), MOVE hands the whole channel to moveAllDocuments, and QUOTE and MIRROR throw.
		if(sDocIds==null||sDocIds.trim().length()==0) {
			if(oChannel==null){
    	        throw new WCMException(10,
    	                I18NMessage.get(DocumentService.class,"DocumentService.label99","欲")+sTypeText+
    					I18NMessage.get(DocumentService.class,"DocumentService.label105","的文档Id序列为空！"));
		    }
			switch(nType){
			case TRANSMIT_TYPE_COPY:
				 oDocs = m_oDocumentMgr.getDocuments(oChannel,null) ;
				 break;
			case TRANSMIT_TYPE_MOVE:
				 return moveAllDocuments(oReports,oChannel,oToChns);//一次性移动指定频道下的全部文档.
			default:
				throw new WCMException(10,
    	                I18NMessage.get(DocumentService.class,"DocumentService.label99","欲")+sTypeText+
    					I18NMessage.get(DocumentService.class,"DocumentService.label105","的文档Id序列为空！"));				
			}
		}else if(nChlId==0 || nChlId==-2 ||nChlId==-1){
			oDocs = Documents.findByIds(this.getLoginUser(),sDocIds);
		}else {
		  	// toIdList cleans the ids before they are placed in the IN clause, so only integers
		  	// reach the filter text. For example, "5,abc, 9" becomes "DocId IN(5,9)".
		  	WCMFilter oDocFilter = new WCMFilter("","DocId IN("+toIdList(sDocIds)+")","");
			oDocs = m_oDocumentMgr.getDocuments(oChannel,oDocFilter) ;
		}

  	    if(oDocs==null || oDocs.isEmpty()){
  	        oReports.addWarnedReport(I18NMessage.get(DocumentService.class,"DocumentService.label103","没有要")+sTypeText+
  	        		I18NMessage.get(DocumentService.class,"DocumentService.label106","的文档！"), null) ;
  	        return oReports;
  	    }
  	    
  	    Document oDoc = null;
		Channel oToChl = null;
		// Same last-to-first order as the other transmitTo. Here oChannel, which is null for ids
		// 0, -1 and -2, is passed as the source channel rather than each document's own channel.
		for(int i=oDocs.size()-1;i>=0;i--){
			oDoc = (Document)oDocs.getAt(i) ;
			for(int j=0;j<oToChns.size();j++){
				oToChl = (Channel)oToChns.getAt(j);
				switch(nType){
				case TRANSMIT_TYPE_MOVE:
					oReports.merge(moveTo(oDoc,oChannel,oToChl));
					break;
				case TRANSMIT_TYPE_COPY:
					oReports.merge(copyTo(oDoc,oChannel,oToChl));
					break;
				case TRANSMIT_TYPE_QUOTE:
					oReports.merge(quoteTo(oDoc,oChannel,oToChl));
					break;
				case TRANSMIT_TYPE_MIRROR:
					oReports.merge(mirroTo(oDoc,oChannel,oToChl));
				    break;
				default:
					oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label91","无效的操作类型，无法进行操作！"),null);
				}
			}
		}
		return oReports;
    }

    /**
     * 只保留可解析为整数的Id, 拼成用于IN条件的列表.
     */
    private static String toIdList(String sIds) {
    	// Callers pass a non-null string, since split is called on it directly.
    	StringBuffer sbIds = new StringBuffer();
    	String[] arIds = sIds.split(",");
    	for(int i=0;i<arIds.length;i++){
    		try{
    			// Each part is trimmed and parsed. Empty parts, non-numeric text and values
    			// outside int range are dropped by the catch. For example, " 3,x,,4 " gives "3,4".
    			int nId = Integer.parseInt(arIds[i].trim());
    			if(sbIds.length()>0) sbIds.append(",");
    			sbIds.append(nId);
    		}catch(NumberFormatException ex){
    			//忽略非法的Id.
    		}
    	}
    	// If no id survives, "0" is returned so the IN clause built from it stays syntactically
    	// complete.
    	return sbIds.length()>0 ? sbIds.toString() : "0";
    }

    /*
     * 一次性移动指定频道下的全部文档.
     */
	private Reports moveAllDocuments(Reports oReports,Channel oChannel,Channels oToChns) throws WCMException {
		// A whole-channel move needs right 56 on the source channel. A denial adds one failed
		// entry and returns without throwing.
		if(!validateRight(ContextHelper.getLoginUser(),oChannel,56)){
			oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label107","您无权移动")+oChannel+
					I18NMessage.get(DocumentService.class,"DocumentService.label108","的文档!"), null);
			return oReports;
		}
		int nSize = oToChns.size();
		for(int i=0;i<nSize;i++){
			Channel oToChl = (Channel)oToChns.getAt(i);
			if(oToChl==null)	
				continue;
			// Targets are handled in list order, and the first target lacking right 31 ends the
			// method; moves already made to earlier targets remain.
			if(!validateRight(ContextHelper.getLoginUser(),oToChl,31)){
				oReports.addFailedReport(I18NMessage.get(DocumentService.class,"DocumentService.label109","您无权往")+oToChl+
						I18NMessage.get(DocumentService.class,"DocumentService.label110","添加文档!"), null);
				return oReports;
			}
			m_oDocumentMgr.moveAllDocumentsToChannel(oChannel,oToChl);
			oReports.addSucessedReport(I18NMessage.get(DocumentService.class,"DocumentService.label111","成功移动频道[")+oChannel.getName()+
					I18NMessage.get(DocumentService.class,"DocumentService.label112","]的全部文档到指定频道[")+oToChl.getName()+"]");
		}
		return oReports;
	}

	public ChnlDoc findChnldoc(int nDocId,int nChnlId) throws WCMException {
		// Both ids are resolved and passed on as found, even when a lookup returns null.
		return m_oDocumentMgr.findChnlDoc(Document.findById(nDocId),Channel.findById(nChnlId)) ;
	}


	/**
     * 获取指定频道回收站下的回收文档集合.
     * @param oChannel 所要限定范围的频道.
     */
	public Documents getRecycleDocuments(BaseChannel oChannel,WCMFilter ofilter) throws WCMException {
		// A null channel raises code 200006.
		if(oChannel==null)
			throw new WCMException(200006,I18NMessage.get(DocumentService.class,"DocumentService.label113","没有找到指定的频道"));
		return m_oDocumentMgr.getRecycleDocuments(oChannel,ofilter);
	}

	public Documents getAllRelatedDocumentsByKeywords(
			String sChannelIds, int nDocIds, WCMFilter pFilter)
			throws WCMException {
		return m_oDocKeywordMgr.getAllRelatedDocumentsByKeywords(sChannelIds, nDocIds, pFilter);
	}
	
	public Document saveInfoViewDocument(Document doc,org.dom4j.Document xml) throws WCMException{
		// The shorter forms supply an empty parameter map or one built from a workflow node id,
		// then call the Map variant.
		return this.saveInfoViewDocument(doc,xml,new HashMap(0));
	}
	
	public Document saveInfoViewDocument(Document doc,org.dom4j.Document xml,String sCurNodeId) throws WCMException{
		return this.saveInfoViewDocument(doc,xml,WCMProcessServiceHelper.makeFlowContextInfoMap(sCurNodeId));
	}
	
	
	public Document saveInfoViewDocument(Document doc,InfoView oView,Map params) throws WCMException{
		// The view is checked along with the document and params. The steps then run in order: set
		// the document flag, validate the channel, fill the view template from params, build the
		// HTML, save, then assign the serial and title and save once more.
		if(doc==null || params==null || oView == null)
			throw new WCMException(20,I18NMessage.get(DocumentService.class,"DocumentService.label114","无效的文档对象[null],无法保存!"));
		//设置文档所属的表单视图.
		doc.setFlag(oView.getId());
		Channel oChnl = doc.getChannel();
	    if(oChnl==null){
	    	throw new WCMException(20,I18NMessage.get(DocumentService.class,"DocumentService.label115","文档的所属频道不存在!"));
	    }
		// Only channels whose type equals 13 accept form documents; any other type raises code 10.
		if(13!=oChnl.getType()){
			throw new WCMException(10,I18NMessage.get(DocumentService.class,"DocumentService.label116","要保存的文档不是一个有效的表单文档!"));
		}
		
		InfoViewMgr oViewMgr = (InfoViewMgr)DreamFactory.createObjectById("InfoViewMgr") ;
		// The view's template file is parsed into a new DOM, and its leaf elements are filled from
		// params.
		String sTemplate = oViewMgr.getAbsolutePath(oView,oView.getTemplateFile()) ;
		org.dom4j.Document domDoc = InfoViewHelper.buildDOM4JDocument(sTemplate);
		fillDomData(domDoc.getRootElement(),params,null);
		// The HTML content is built from the filled DOM before the document is saved.
		doc.setHtmlContent(this.getInfoViewDataHelper().buildContent(oView,doc,domDoc)) ;
		
		// This calls the two-argument form, so params are not forwarded, and any workflow start
		// inside receives an empty map.
		Document getDoc = this.saveInfoViewDocument(doc,domDoc) ;
		IInfoViewService oInfoViewService = ServiceHelper.createInfoViewService();
		//自动将 序列字段的帐号跟文档一起保存.
		if(getDoc.isAddMode() && oView.hasDocSerial()){ //单据尚未保存时.
			// The serial is assigned only when the saved document still reports add mode and the
			// view has a document serial. The value is stored as DOCNO and written into the first
			// node that //field matches.
			String sDocNoDB = oInfoViewService.getInfoViewSerial(oView) ;
			getDoc.setProperty("DOCNO",sDocNoDB) ;
			String sUIDOCNOId = oView.getSerialField();
			if(!CMyString.isEmpty(sUIDOCNOId)){
				Node el = domDoc.selectSingleNode("//" + sUIDOCNOId);
				if(el!=null){
					el.setText(sDocNoDB) ;//把序列单号填入xml源.
				}
			}
		}
		
		// The title comes from the view and the DOM, with a default label when blank. The final
		// DocumentMgr.save runs without a rights check or log record.
		String sDocTitle = oInfoViewService.getDocumentTitle(oView,domDoc);
		if(CMyString.isEmpty(sDocTitle)){
			sDocTitle = I18NMessage.get(DocumentService.class,"DocumentService.label117","自定义表单数据");
		}
		getDoc.setTitle(sDocTitle) ;
		m_oDocumentMgr.save(getDoc) ;
		return getDoc ;
	}

	private void fillDomData(Element el,Map params,String sParent){
		List list = el.elements();
		// Leaf elements take their value from params. Because the first call passes a null parent
		// and sSub is set only when a parent exists, every leaf is looked up by its bare element
		// name, with any prefix up to a colon removed.
		if(list.size()==0){
			String sSub=null;
			if (sParent != null) 
				sSub=(sParent+"/"+el.getName()).replaceAll("/([^:]*:)?", "_");
			else
				sSub=el.getName().replaceAll("([^:]*:)?", "");
			// Only non-null values replace content, written as CDATA of toString(); leaves with no
			// matching key keep the template text.
			Object oValue = params.get(sSub);
			if (oValue != null) {
				el.clearContent();
				el.addCDATA(oValue.toString());
			}
		}else{
			String sSub=null;
			Element each = null ;
			for(int i=0,nSize=list.size();i<nSize;i++){
				each = (Element)list.get(i) ;
				if(sParent!=null) sSub=sParent+"/"+each.getName();
				fillDomData(each,params,sSub);
			}
		}
	}
	
	public Document saveInfoViewDocument(Document doc,org.dom4j.Document xml,Map params) throws WCMException{
		// Requires a non-null document and XML, and a channel of type 13.
		if(doc==null || xml==null)
			throw new WCMException(20,I18NMessage.get(DocumentService.class,"DocumentService.label114","无效的文档对象[null],无法保存!"));
		Channel oChnl = doc.getChannel();
	    if(oChnl==null){
	    	throw new WCMException(20,I18NMessage.get(DocumentService.class,"DocumentService.label115","文档的所属频道不存在!"));
	    }
		if(13!=oChnl.getType()){
			throw new WCMException(10,I18NMessage.get(DocumentService.class,"DocumentService.label116","要保存的文档不是一个有效的表单文档!"));
		}
		
		org.dom4j.Document domXmlData = xml;
		IInfoViewService oInfoViewService = ServiceHelper.createInfoViewService();
		//如果是编辑模式，则用已有数据补全缺失的字段
		boolean bIsAdd = doc.isAddMode();
		if(!bIsAdd){
			org.dom4j.Document oDomInDB =  oInfoViewService.getDOM4JDocument(doc.getContent()) ; //获取当前数据已经存在的字段.
			domXmlData = this.recoverWithOldDoc(domXmlData,oDomInDB) ;
		}
		
		//处理行内图片及正文附件.
		List oInlineFiles = processAppendix(domXmlData.selectNodes("//@trs_is_inline_file"),10);
		List oInlineImages = processAppendix(domXmlData.selectNodes("//@trs_is_inline_image"),20);
		List oLinkImages = processAppendix(domXmlData.selectNodes("//@trs_is_linked_image"),40);
		//合并附件.
		List oAppendixes = new ArrayList();
		oAppendixes.addAll(oInlineFiles);
		oAppendixes.addAll(oInlineImages);
		oAppendixes.addAll(oLinkImages);

		// Created empty and consulted before each old appendix is deleted.
		Map mapLinkMap = new HashMap() ;
		//设置所保存的xml数据.
		if(doc.getProperties()!=null){
			// The property keyed by getKEY_DOM4J is removed from both property maps before the
			// content is replaced.
			doc.getProperties().remove(this.getInfoViewDataHelper().getKEY_DOM4J()) ;
		}
		if(doc.getNewProperties()!=null){
			doc.getNewProperties().remove(this.getInfoViewDataHelper().getKEY_DOM4J()) ;
		}

		// The content is serialized after appendix processing, so rewritten file names are what
		// gets stored.
		doc.setContent(domXmlData.asXML()) ;
		
		//同步业务字段
		doc = this.synInfoViewFieldValue(doc) ;
		
		//保存文档.
		this.save(doc,null,null,params,!bIsAdd);
		//获取DB数据库的全部附件.
		Appendixes appendixes = getAppendixes(doc);
		// The save above passes checkID as !bIsAdd, so new form documents skip the save right
		// check while edits are checked; null appendix and relation lists are passed. The stored
		// appendixes are then indexed by file name, and a later entry with the same file replaces
		// an earlier one.
		Map mapOldApps = new HashMap();
		Appendix app = null;
		String sFile = null;
		if (appendixes != null && appendixes.size() > 0) {
			for (int i = 0; i < appendixes.size(); i++) {
				app = (Appendix) appendixes.getAt(i);
				if (app == null)
					continue;
				mapOldApps.put(app.getFile(), app);
			}
		}
		//处理表单中的图片和附件字段.
		User oLoginUser = this.getLoginUser();
		// A submitted appendix whose file is already stored reuses the stored record and is
		// removed from the old-file map; otherwise the submitted record is attached to this
		// document id. Both kinds are stamped with the current version and with their index in the
		// combined list as serial number.
		Appendix oWFTmpApp = null;
		int nDocId = doc.getId();
		for (int i = 0; i < oAppendixes.size(); i++) {
			oWFTmpApp = (Appendix) oAppendixes.get(i);
			sFile = oWFTmpApp.getFile();

			app = (Appendix) mapOldApps.get(sFile);
			if (app != null) { //已有的附件.
				app.canEdit(oLoginUser);
				mapOldApps.remove(sFile);	
			}else{//新附件.
				app=oWFTmpApp;
				app.setDocId(nDocId);
			}
			app.setUsedByVersion(doc.getVersion(), true);
			app.setSerialNo(i);
			app.save(oLoginUser);
		}
		//处理所有应当丢弃(被删除的)的附件.
		for (Iterator itrApps = mapOldApps.values().iterator(); itrApps.hasNext();) {
			// Appendixes still in the map were not referenced by the submitted form and are
			// deleted.
			app = (Appendix) itrApps.next();
            if (mapLinkMap.containsKey(app.getFile())) {
                continue;
            }
			app.delete(oLoginUser);
		}
		
        //手动清空对象.
        oAppendixes.clear();

		// New form documents enter workflow with the caller's params only after the appendixes are
		// reconciled. A failure here raises code 17080 although the document is already saved.
		if (bIsAdd)
	    {
		    try
		    {	//将文档投入工作流流转。
		        WCMProcessServiceHelper.startDocumentInFlow(this.getLoginUser(),doc,params);
		    } catch (Throwable ex)
		    {
		        ServiceInvocationException foreigh_EX_WF_EXCEPT_SEQ = new ServiceInvocationException(
						I18NMessage.get(DocumentService.class, "DocumentService.label120","文档[") + doc.getTitle() + "-" + doc.getId() + 
						I18NMessage.get(DocumentService.class, "DocumentService.label121","]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"), ex);
				foreigh_EX_WF_EXCEPT_SEQ.setErrorCode("17080") ;
		        throw foreigh_EX_WF_EXCEPT_SEQ;
		    }
	    }
	    return doc ;
	}


	private org.dom4j.Document recoverWithOldDoc(org.dom4j.Document newDom,
			org.dom4j.Document oldDom) {
		// For example, old <root><a/><b><c/></b></root> merged into new <root><b/></root> gives
		// <root><b><c/></b><a/></root>, and text already in the new DOM is kept.
		asynNode(oldDom.getRootElement(),newDom.getRootElement());
		return newDom ;
	}

	private void asynNode(Element oldRoot, Element newRoot) {
		List list = oldRoot.elements();
		if(list==null || list.size()==0)
			return ;
		Element eachOld = null,eachNew = null ;
		for(int i=0,nSize=list.size();i<nSize;i++){
			eachOld  = (Element)list.get(i);
			// element(name) returns the first child with that name, so repeated old siblings with
			// one name all merge into the first matching new element.
			eachNew = newRoot.element(eachOld.getName()) ;
			if(eachNew!=null){
				this.asynNode(eachOld,eachNew);
			}else{
				//直接将原数据拷贝到新数据Xml中.
				newRoot.add(eachOld.createCopy()) ;
			}
		}
	}

	/**
	 * Every element carrying the trs_unreadable_field attribute has its leaf values overwritten
	 * with the stored values.
	 */
	@SuppressWarnings("unchecked")
	private void recoverUnReadFields(org.dom4j.Document doc, Document oDocument, Map parameters) throws WCMException {
		List unreadlist  = doc.selectNodes("//@trs_unreadable_field");
		if(unreadlist==null || unreadlist.size()==0){ //无非法字段,不检查.
			return ;
		}
		//当前的字段如果为不可修改字段,则用历史数据的值填充
		Node node = null;		
		Element el = null ;
		for(int i=0,nSize=unreadlist.size();i<nSize;i++){
			node =(Node)unreadlist.get(i) ;
			el = node.getParent();
			renderWithOldValue(el,oDocument,parameters);
		}
	}

	private void renderWithOldValue(Element el, Document oDocument, Map parameters) throws WCMException {
		List list = el.elements();
		// A leaf's content is replaced by CDATA of the stored field value. Values starting with W0
		// or P0 are also added as keys, with an empty value, to the parameter map.
		if(list.size()==0){
			String sName = el.getName();
			if(sName==null) return;
			String ov =  this.getInfoViewDataHelper().getFieldValue(oDocument, sName);
			el.clearContent() ;
			el.addCDATA(ov);
			if(parameters!=null && ov!=null && (ov.startsWith("W0")||ov.startsWith("P0"))){ //字段值为W0/P0前缀的文件名时，记入参数表.
				parameters.put(ov, "");
			}
		}else{
			Element each = null ;
			for(int i=0,nSize=list.size();i<nSize;i++){
				each = (Element)list.get(i) ;
				this.renderWithOldValue(each,oDocument,parameters);
			}
		}
	}

	
	
    public List processAppendix(List appendixes, int nFlag) throws WCMException
    {
        // Each list item is an attribute node. Its parent element supplies the source path
        // (trimmed text), the related column (element name) and the description (the FileName
        // attribute, defaulting to the source path).
        List tmplist = new ArrayList(appendixes.size());

        Node node = null;
        Element el = null;
        String sFile = null;
        String sSrcFile = null;
        String sFileExt = "";
        String sColumnName = "";
        String sFileDesc = "";
        Appendix oApp = null;

        // Flag 20 gets prefix W0 and every other flag gets P0; flag 40 keeps the source path and
        // never uses the prefix.
        String sPrefix = nFlag==20?"W0":"P0";
        FilesMan oFilesMan = null;

        for (int i = 0; i < appendixes.size(); i++)
        {
            node = (Node) appendixes.get(i);
            el = node.getParent();
            sSrcFile = el.getTextTrim(); //获取源文件地址.
            sColumnName = el.getName();
            sFileDesc=el.attributeValue("FileName");
            // Detaching the marker means the saved XML no longer carries it, so a later save does
            // not select this node again.
            node.detach(); //去掉标记属性.

            oApp = new Appendix();
            oApp.setFlag(nFlag);
            oApp.setSrcFile(sSrcFile); //源地址.
            sFile = sSrcFile;
            if(nFlag!=40){
                // The element text is replaced by the stored file name, so the XML refers to the
                // stored copy.
                sFile = this.processAppendixFile(sSrcFile,sPrefix) ;
                el.setText(sFile) ; //设置注入字段为附件/图片附件.
            }
            oApp.setFile(sFile); //文件地址.
            // The file extension is taken from the source path, not from the stored name.
            oApp.setFileExt(CMyFile.extractFileExt(sSrcFile));
            oApp.setDesc(CMyString.showNull(sFileDesc, sSrcFile));

            oApp.setRelatedColumn(sColumnName);
            tmplist.add(oApp);
        }
        return tmplist;
    }

	private String processAppendixFile(String sSrcFilePath, String sPrefix)
	  throws WCMException {
		FilesMan oFilesMan = FilesMan.getFilesMan();
	
		// A path that is already a valid file for the prefix is returned unchanged; otherwise
		// FilesMan copies the file and returns the copy's name.
		if (FilesMan.isValidFile(sSrcFilePath, sPrefix)) {
			return sSrcFilePath; //已经是有效文件名字.
		}
	
		return  oFilesMan.copyWCMFile(sSrcFilePath, sPrefix);
	}
	
	private InfoViewDataHelper getInfoViewDataHelper() throws WCMException{
		// The form helper is resolved through discovery on every call. If no implementation is
		// present, an exception says the form option is not installed.
		InfoViewDataHelper oHelper = (InfoViewDataHelper)DiscoveryFactoryBuddy.getImplementor(InfoViewDataHelper.class);
		if(oHelper==null){
			throw new WCMException(I18NMessage.get(DocumentService.class,"DocumentService.label119","没有安装表单选件！请正确安装后再使用该选项功能！"));
		}
		return oHelper ;
	}

	private boolean validateRight(User oUser,CMSObj oCMSObj,int nRight) throws WCMException{
		// Checks that do not need a source channel go through AuthServer.hasRight with a numeric
		// right index; channel-scoped document checks call DocumentAuthServer directly.
		return AuthServer.hasRight(oUser, oCMSObj, nRight);
	}
	
	/**同步表单占位符字段的值到业务字段.*/
	private Document synInfoViewFieldValue(Document docForSave) throws WCMException{
		// Creators are chosen by the document flag, which saveInfoViewDocument with an InfoView
		// sets to the view id. A null list returns the document unchanged; otherwise each creator
		// receives the document returned by the previous one, so list order matters.
		List list = InfoViewFieldValueCreatorFactory.createValueCreator(docForSave.getFlag());
		if(list==null) return docForSave ;
		BaseInfoViewFieldValueCreator oCreator = null ;
		for(int i=0,nSize=list.size();i<nSize;i++){
			// Each creator in the list is applied in turn.
			oCreator = (BaseInfoViewFieldValueCreator)list.get(i);
			oCreator.setDocument(docForSave);
			oCreator.createInfoviewXMLDataUpdator() ;
			oCreator.setInfoViewFieldValueBeforeSaveDoc() ;
			oCreator.updateDocument();
			docForSave = oCreator.getDocument();
		}
		
		return docForSave ;
	}
}
