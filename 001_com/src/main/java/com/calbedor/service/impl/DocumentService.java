/*
 * Acts as the document service: it saves documents with their appendixes, relations and workflow
 * start, deletes and restores them, and copies, moves, quotes or mirrors them between channels. It
 * also keeps backups, imports and exports documents, tops and reorders them inside a channel, and
 * saves form (InfoView) documents built from XML. Most public methods check the login user's right
 * through validateRight or DocumentAuthServer.hasRight and then hand the work to a manager object
 * made by DreamFactory. Many of them bracket that call with LogServer start and end records. Batch
 * transfers all pass through the two transmitTo methods, which merge the Reports from each
 * document and target channel pair. The login user is read from ContextHelper on every call, so
 * each operation runs as whoever is bound to the current context.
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
import com.calbedor.infra.common.BizError;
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
import com.calbedor.infra.util.store.FileStore;
import com.calbedor.service.IDocumentService;
import com.calbedor.service.IInfoViewService;
import com.calbedor.service.ServiceHelper;
import com.calbedor.webframework.exception.AuthError;
import com.calbedor.webframework.exception.ServiceInvocationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

public class DocumentService implements IDocumentService
{

	/**
	 * Written to only when a batch holds a null entry: a null document while restoring by ids, or
	 * a null channel-document while deleting channel documents.
	 */
	private static Logger m_oLogger = Logger.getLogger(DocumentService.class);

	// 文档转授类型定义开始

	/**
	 * 复制
	 */
	private final static int TRANSMIT_TYPE_COPY = 1;

	/**
	 * 移动
	 */
	private final static int TRANSMIT_TYPE_MOVE = 2;

	/**
	 * 链接型引用
	 */
	private final static int TRANSMIT_TYPE_QUOTE = 3;

	/**
	 * 镜像型引用
	 */
	private static final int TRANSMIT_TYPE_MIRROR = 4;

	/**
	 * 所有转授类型的文本
	 */
	private final static String[] TRANSMIT_TYPE_TEXT = {
	    
	    I18NMessage.get(DocumentService.class, "DocumentService.label1", "复制"),
	    I18NMessage.get(DocumentService.class, "DocumentService.label2", "移动"),
	    I18NMessage.get(DocumentService.class, "DocumentService.label3", "链接型引用"),
	    I18NMessage.get(DocumentService.class, "DocumentService.label4", "镜像型引用") };
	// 文档转授类型定义结束

	public AppendixMgr m_oAppendixMgr = null;

	/**
	 * The manager fields are filled once in the constructor and shared by every call on this
	 * instance. Several methods still ask DreamFactory for a fresh DocumentMgr, AppendixMgr,
	 * DocBakMgr or RelationMgr instead of using these fields.
	 */
	public DocumentMgr m_oDocumentMgr = null;

	private DocBakMgr m_oDocBakMgr = null;

	public RelationMgr m_oRelationMgr = null;

	private DocReplyMgr m_oDocReplyMgr = null;

	private IDocKeywordMgr m_oDocKeywordMgr = null;

	/**
	 * Each manager is looked up by its id string through DreamFactory and cast to the expected
	 * type. If the object registered under an id is of another type, the cast throws
	 * ClassCastException while the service is being built.
	 */
	public DocumentService()
	{
		m_oAppendixMgr = (AppendixMgr)DreamFactory
		        .createObjectById("AppendixMgr");
		m_oDocumentMgr = (DocumentMgr)DreamFactory
		        .createObjectById("DocumentMgr");
		m_oDocBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
		m_oRelationMgr = (RelationMgr)DreamFactory
		        .createObjectById("RelationMgr");
		m_oDocReplyMgr = (DocReplyMgr)DreamFactory
		        .createObjectById("DocReplyMgr");
		m_oDocKeywordMgr = (IDocKeywordMgr)DreamFactory
		        .createObjectById("IDocKeywordMgr");
	}

	/**
	 * Same as the filtered form with a null filter, so the filtering is left to
	 * DocBakMgr.findDocBaks.
	 */
	public DocBaks getDocBaks(Document _currDocument) throws WCMException
	{
		return getDocBaks(_currDocument, null);
	}

	public DocBaks getDocBaks(Document _currDocument, WCMFilter _filter)
	        throws WCMException
	{
		return m_oDocBakMgr.findDocBaks(_currDocument, _filter);
	}

	/**
	 * Reads one backed-up version straight from DocBakMgr; unlike backup, recoverDocument and
	 * deleteDocBak, no right is checked here.
	 */
	public DocBak getDocBak(Document _currDocument, int _nVersion)
	        throws WCMException
	{
		return m_oDocBakMgr.getDocBak(_currDocument, _nVersion);
	}

	/**
	 * Passes an empty flow-context map and goes through the overload that checks the save right.
	 */
	public Document save(Document newDocument, List _aAppendixList,
	        List _aRelationList) throws WCMException
	{
		return save(newDocument, _aAppendixList, _aRelationList,
		        new HashMap(0));
	}

	/**
	 * The flow context arrives as a string and is turned into a map by
	 * WCMProcessServiceHelper.makeFlowContextInfoMap before the right-checked save runs.
	 */
	public Document save(Document newDocument, List _aAppendixList,
	        List _aRelationList, String _sFlowContextInfo) throws WCMException
	{
		Map flowContextInfoMap = WCMProcessServiceHelper
		        .makeFlowContextInfoMap(_sFlowContextInfo);
		return save(newDocument, _aAppendixList, _aRelationList,
		        flowContextInfoMap);
	}

	/**
	 * Used when the document sits inside a workflow: the right checked is the flowing-action right
	 * 32 on the given flow document, not the ordinary save right. The save itself is then called
	 * with validation off, so right 80 on the document is never checked on this path.
	 */
	public Document save(Document newDocument, List _aAppendixList,
	        List _aRelationList, int _nFlowDocId) throws WCMException
	{
		if (!WCMProcessServiceHelper.hasFlowingActionRight(getLoginUser(),
		        _nFlowDocId, 32))
		    throw new WCMException(1002,
		            I18NMessage.get(DocumentService.class,
		                    "DocumentService.label5",
		                    "对不起,您无权在当前工作流节点上保存文档!"));
		return save(newDocument, _aAppendixList, _aRelationList,
		        new HashMap(0), false);
	}

	/**
	 * Entry for callers that already hold a flow-context map; it always asks for the right check.
	 */
	public Document save(Document newDocument, List _aAppendixList,
	        List _aRelationList, Map _hFlowContextInfo) throws WCMException
	{
		return save(newDocument, _aAppendixList, _aRelationList,
		        _hFlowContextInfo, true);
	}

	/**
	 * Core save. The steps run in order: an optional right check (index 80), a log record, the
	 * document save, then its appendixes, then its relations. Any Throwable from those three saves
	 * marks the log record failed and is wrapped as WCMException 1100 with the cause attached.
	 * Only after all three succeed can a new formal document be sent into workflow.
	 */
	public Document save(Document newDocument, List _aAppendixList,
	        List _aRelationList, Map _hFlowContextInfo, boolean _bNeedValidateRight) throws WCMException
	{
		if (_bNeedValidateRight)
		{
			if (!validateRight(getLoginUser(), newDocument, 80))
				throw new WCMException(1002, 
						I18NMessage.get(DocumentService.class, "DocumentService.label6", 
						"对不起,您无权保存文档!"));
		}
		// 记录日志开始
		String sLogDesc = I18NMessage.get(DocumentService.class,
		        "DocumentService.label7", "保存") + newDocument;
		// The add mode is read before the document is saved, and this captured value picks both
		// the log operation name and whether workflow is started later.
		boolean bAddMode = newDocument.isAddMode();
		String sOper = bAddMode ? "DOCUMENT_ADD" : "DOCUMENT_EDIT";
		// The long returned by startRecord is the handle that the later endRecordFailedOperation
		// or endRecordSucceedOperation call must receive to close this same record.
		long lStartTime = LogServer.startRecord(getLoginUserName(), sOper,
		        sLogDesc, newDocument);
		// 记录日志结束
		try
		{
			// The document is saved first, then the appendix list, then the relation list, each
			// passed the same Document object. If the appendix save fails, the document row
			// written just before is not undone here.
			m_oDocumentMgr.save(newDocument);
			m_oAppendixMgr.saveAppendixes(newDocument, _aAppendixList);
			m_oRelationMgr.saveRelations(newDocument, _aRelationList);
		}
		catch (Throwable t)
		{
			LogServer.endRecordFailedOperation(lStartTime, t);
			throw new WCMException(1100, 
					I18NMessage.get(DocumentService.class, "DocumentService.label8",
							"保存文档失败!"), t);
		}
		// A missing DocFlag property counts as 0. Together with add mode, only a value of 0 starts
		// workflow; any other flag value saves the document without a workflow start.
		int nDocFlag = newDocument.getPropertyAsInt("DocFlag", 0);
		// 只有新建正式文档才向工作流发消息
		if (bAddMode && nDocFlag==0)
		{
			try
			{
				WCMProcessServiceHelper.startDocumentInFlow(getLoginUser(), newDocument, _hFlowContextInfo);
			}
			catch (Throwable ex)
			{
				// The document is already stored at this point, so a workflow failure does not
				// roll the save back. The message built here names the title and id of the saved
				// document.
				ServiceInvocationException exp = new ServiceInvocationException(I18NMessage
				        .get(DocumentService.class, "DocumentService.label120", "文档["   )
				        + newDocument.getTitle() + "-" + newDocument.getId() + I18NMessage
				                        .get(DocumentService.class, "DocumentService.label121",
				                                "]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"),
				        ex);
				// The string code "17080" is set on the exception; saveInfoViewDocument sets the
				// same code in its own workflow-start failure.
				exp.setErrorCode("17080");
				throw exp;
			}
		}
		LogServer.endRecordSucceedOperation(lStartTime);
		return newDocument;
	}

	/*
	 * 删除文档
	 */
	public boolean delete(String _sDocumentIds, Channel _currChannel,
	        boolean _bDrop) throws WCMException
	{
		// A null or empty id string returns true at once, and nothing is looked up or deleted.
		if (_sDocumentIds == null || _sDocumentIds.length() == 0) return true;
		// 从数据库获取要删除的文档
		Documents delDocuments = Documents.findByIds(
		        getLoginUser(), _sDocumentIds);
		return delete(delDocuments, _currChannel, _bDrop);
	}

	/**
	 * Deletes each document in turn through the single-document delete. A null collection throws
	 * code 20, while null entries inside it are skipped. The first document that fails to delete
	 * throws out of the loop, and the documents before it stay deleted.
	 */
	public boolean delete(Documents _currDocuments, Channel _currChannel,
	        boolean _bDrop) throws WCMException
	{
		if (_currDocuments == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label9", "没有要删除的文档！"));
		Channel channel = _currChannel;
		for (int i = 0; i < _currDocuments.size(); i++)
		{
			Document delDoc = (Document)_currDocuments.getAt(i);
			if (delDoc == null) continue;
			// With no channel given, each document picks its own. A channel id of 0 maps to the
			// draft channel, and a document whose channel cannot be loaded is skipped without any
			// report.
			if (_currChannel == null)
			{
				if (delDoc.getChannelId() == 0)
					channel = Channel.DRAFT_CHANNEL;
				else
				    channel = delDoc.getChannel();
				if (channel == null) { continue; }
			}
			delete(delDoc, channel, _bDrop);
		}
		return true;
	}

	/**
	 * A document id that finds nothing throws code 200006 before any right check is made.
	 */
	public boolean delete(int _nDocumentId, Channel _currChannel, boolean _bDrop)
	        throws WCMException
	{
		Document currDocument = Document.findById(_nDocumentId);

		if (currDocument == null)
		    throw new WCMException(200006, I18NMessage
		            .get(DocumentService.class, "DocumentService.label10",
		                    "没有找到[id=")
		            + _nDocumentId
		            + I18NMessage.get(DocumentService.class,
		                    "DocumentService.label11", "]的文档,无法删除！"));
		return delete(currDocument, _currChannel, _bDrop);
	}

	/**
	 * Chooses the channel and checks right 33 on the document. It logs the operation and lets
	 * DocumentMgr.delete do the work with the _bDrop flag as given. Failures from the manager end
	 * the log as failed and are wrapped as WCMException 1100.
	 */
	public boolean delete(Document _currDocument, Channel _currChannel,
	        boolean _bDrop) throws WCMException
	{
		if (_currDocument == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label12", "当前文档为空，无法删除！"));
		Channel channel = _currChannel;
		// The passed channel wins over the document's own channel. A draft document, though, is
		// always deleted from the draft channel, even when a channel was passed in.
		if (channel==null)
		{
			channel = _currDocument.getChannel();	
		}
		if (_currDocument.isDraft())
		{
			channel = Channel.DRAFT_CHANNEL;
		}
		// This check is reached only when neither the argument nor the document gives a channel
		// and the document is not a draft.
		if (channel==null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label13", "当前频道为空，无法删除！"));
		if (!validateRight(getLoginUser(), _currDocument, 33))
		    throw new WCMException(1002, I18NMessage
		            .get(DocumentService.class, "DocumentService.label14",
		                    "您暂时无权在[")
		            + _currChannel
		            + I18NMessage.get(DocumentService.class,
		                    "DocumentService.label15", "]下删除文档[")
		            + _currDocument + "]");
		// 记录日志
		long lStartTime = LogServer.startRecord(
		        getLoginUser().getName(), "DOCUMENT_DEL", I18NMessage.get(
		                DocumentService.class, "DocumentService.label16", "删除:")
		                + _currDocument, _currDocument);
		// The manager call is the only step inside the try, so a right failure above throws code
		// 1002 before any log record is opened.
		try
		{
			m_oDocumentMgr.delete(_currDocument, channel, _bDrop);
		}
		catch (Throwable t)
		{
			LogServer.endRecordFailedOperation(lStartTime, t);
			throw new WCMException(1100, I18NMessage.get(DocumentService.class,
			        "DocumentService.label17", "删除文档失败！"), t);
		}
		LogServer.endRecordSucceedOperation(lStartTime);
		return true;
	}

	/**
	 * 复制文档
	 * 
	 * @param _fromDocument
	 *            需复制的文档
	 * @param _fromChannel
	 *            需复制的文档所属频道
	 * @param _toChannel
	 *            目标频道
	 * @return 复制日志
	 * @throws WCMException
	 *             当不允许操作时抛出异常
	 */
	private Reports copyTo(Document _fromDocument, Channel _fromChannel,
	        Channel _toChannel) throws WCMException
	{
		// A denied right does not throw here. It is written to the returned Reports as a failure,
		// so that a batch in transmitTo moves on to the next pair. The source is checked through
		// DocumentAuthServer with right 34 in the source channel, and the target with right 31.
		Reports currReports = new Reports(I18NMessage.get(
		        DocumentService.class, "DocumentService.label18", "复制文档"));
		// 校验源频道中文档的复制权限
		if (!DocumentAuthServer.hasRight(getLoginUser(), _fromChannel, _fromDocument,
						34))
		{
			currReports
			        .addFailedReport(
			                _fromDocument
			                        + I18NMessage
			                                .get(DocumentService.class,
			                                        "DocumentService.label19",
			                                        "复制失败!"),
			                new WCMException(
			                        1002,
			                        I18NMessage
			                                .get(DocumentService.class,
			                                        "DocumentService.label20",
			                                        "对不起,您暂时无权从频道[")
			                                + _fromChannel.getName()
			                                + I18NMessage
			                                        .get(
			                                                DocumentService.class,
			                                                "DocumentService.label21",
			                                                "]复制文档!")));
			return currReports;
		}
		if (!validateRight(getLoginUser(), _toChannel, 31))
		{
			currReports
			        .addFailedReport(
			                _toChannel
			                        + I18NMessage
			                                .get(DocumentService.class,
			                                        "DocumentService.label22",
			                                        "添加失败!"),
			                new WCMException(
			                        1002,
			                        I18NMessage
			                                .get(DocumentService.class,
			                                        "DocumentService.label23",
			                                        "对不起,您暂时无权在频道[")
			                                + _toChannel.getName()
			                                + I18NMessage
			                                        .get(
			                                                DocumentService.class,
			                                                "DocumentService.label24",
			                                                "]添加文档!")));
			return currReports;
		}
		// 记录日志
		String sLogDesc = I18NMessage.get(DocumentService.class,
		        "DocumentService.label122", "复制")
		        + _fromDocument
		        + I18NMessage.get(DocumentService.class,
		                "DocumentService.label25", "到") + _toChannel;
		// The log record opens only after both right checks pass, so a refused copy leaves no log
		// entry.
		long lStartTime = LogServer.startRecord(getLoginUserName(),
		        "DOCUMENT_COPY", sLogDesc, _fromDocument);
		Document newDoc = null;
		try
		{
			// copyDocument returning null is written as a success entry saying a quote relation
			// already exists in the target. That return skips the appendix, relation and reply
			// copying and leaves the log record open.
			newDoc = m_oDocumentMgr.copyDocument(
			        _fromDocument, _fromChannel, _toChannel);
			if (newDoc == null)
			{
				currReports.addSucessedReport(_fromDocument
				        + I18NMessage.get(DocumentService.class,
				                "DocumentService.label26", "在") + _toChannel
				        + I18NMessage.get(DocumentService.class,
				                "DocumentService.label27", "下已存在引用关系!"));
				return currReports;
			}
			// Appendixes, relations and replies are copied only when the manager returned a
			// document with a different id from the source. A result that keeps the source id gets
			// just the success entry.
			if (newDoc.getId() != _fromDocument.getId())
			{
				m_oAppendixMgr.copyAppendixes(_fromDocument, newDoc);
				m_oRelationMgr.copyRelations(_fromDocument, newDoc);
				m_oDocReplyMgr.copyDocReplys(_fromDocument, newDoc);
			}
			currReports.addSucessedReport(_fromDocument
			        + I18NMessage.get(DocumentService.class,
			                "DocumentService.label28", "复制成功！"));
		}
		catch (WCMException e)
		{
			LogServer.endRecordFailedOperation(lStartTime, e);
			currReports
			        .addFailedReport(
			                _fromDocument
			                        + I18NMessage
			                                .get(DocumentService.class,
			                                        "DocumentService.label19",
			                                        "复制失败!"), e);
			return currReports;
		}
		LogServer.endRecordSucceedOperation(lStartTime);
		return currReports;
	}

	/**
	 * 移动文档
	 * 
	 * @param _fromDocument
	 *            需移动的文档
	 * @param _fromChannel
	 *            需移动的文档所属频道
	 * @param _toChannel
	 *            目标频道
	 * @return 移动日志
	 * @throws WCMException
	 *             当不允许操作时抛出异常
	 */
	private Reports moveTo(Document _fromDocument, Channel _fromChannel,
			Channel _toChannel) throws WCMException
	{
		// The move runs only when the user holds right 33 on the document in its source channel
		// and right 31 on the target. Otherwise one failure entry carrying a 1002 exception is
		// added. The manager's own Reports from moveTo are added in whole, and its WCMException
		// becomes a failure entry.
		Reports currReports = new Reports(I18NMessage.get(DocumentService.class,
		        "DocumentService.label29", "移动文档."));
		// 校验文档的移动权限
		if (DocumentAuthServer.hasRight(getLoginUser(), _fromChannel, 
				_fromDocument, 33) 
				&& validateRight(getLoginUser(), _toChannel, 31))
		{
			try
			{
				currReports.addReport(m_oDocumentMgr.moveTo(
				        _fromDocument, _fromChannel, _toChannel));
			}
			catch (WCMException ex)
			{
				currReports
				        .addFailedReport(
				                _fromDocument
				                        + I18NMessage
				                                .get(DocumentService.class,
				                                        "DocumentService.label30",
				                                        "移动失败!"), ex);
			}
			return currReports;
		}
		currReports
		        .addFailedReport(
		                _fromDocument
		                        + I18NMessage.get(DocumentService.class,
		                                "DocumentService.label30", "移动失败!"),
		                new WCMException(
		                        1002,
		                        I18NMessage
		                                .get(DocumentService.class,
		                                        "DocumentService.label31",
		                                        "对不起,您暂时无权移动!")));
		return currReports;
	}

	public void withdraw(Document _currDocument)
	{
	}

	/**
	 * The importer is made fresh for each call. The log record opens before the right check (31 on
	 * the target channel), so a denied import is thrown from inside the try.
	 */
	public Reports importDocuments(String _sImportFile, int _nDstChnlId,
	        String _sXSLFile, boolean _bExitWhenDocumentExisted,
	        boolean _bOmitOriginalChannel) throws WCMException
	{
		DocumentImporter importer = (DocumentImporter)DreamFactory
		        .createObjectById("DocumentImporter");
		Channel dstChannel = Channel.findById(_nDstChnlId);
		long lStartTime = LogServer.startRecord(
		        getLoginUserName(), "DOCUMENT_IMPORT", I18NMessage.get(
		                DocumentService.class, "DocumentService.label32",
		                "导入文档"), dstChannel);
		Reports importReports = new Reports("");
		try
		{
			if (!validateRight(getLoginUser(), dstChannel, 31))
				throw new AuthError(I18NMessage.get(DocumentService.class,
				        "DocumentService.label33", "对不起,您无权在")
				        + dstChannel
				        + I18NMessage.get(DocumentService.class,
				                "DocumentService.label34", "上采集文档!"));
			// importFromFile returns the Reports that the caller gets back when the import
			// succeeds.
			importReports = importer.importFromFile(_sImportFile, dstChannel,
			        _sXSLFile, _bExitWhenDocumentExisted, _bOmitOriginalChannel);
		}
		catch (BizError e)
		{
			// A BizError leaves unchanged, without closing the log record. A WCMException closes
			// it as failed and is replaced by a new BizError that does not carry the original
			// exception as its cause.
			throw e;
		}
		catch (WCMException e)
		{
			LogServer.endRecordFailedOperation(lStartTime, e);
			importReports.addFailedReport(I18NMessage.get(
			        DocumentService.class, "DocumentService.label35",
			        "文档导入失败"), e);
			throw new BizError(I18NMessage.get(DocumentService.class,
			        "DocumentService.label36", "导入文档失败!"));
		}
		LogServer.endRecordSucceedOperation(lStartTime);
		return importReports;
	}

	/**
	 * Works like importDocuments, but the denial is a WCMException 1002 thrown inside the try. It
	 * is caught by the same handler and comes out as WCMException 1100 with the denial attached as
	 * cause.
	 */
	public Reports importTRSDocuments(String _sImportFile,
	        int _nDestChannelId, String _sDefineXmlFile,
	        boolean _bExitWhenDocumentExisted, boolean _bOmitOriginalChannel)
	        throws WCMException
	{
		DocumentImporter importer = (DocumentImporter)DreamFactory
		        .createObjectById("DocumentImporter");
		Channel dstChannel = Channel.findById(_nDestChannelId);
		long lStartTime = LogServer.startRecord(
		        getLoginUserName(), "DOCUMENT_IMPORT", I18NMessage.get(
		                DocumentService.class, "DocumentService.label32",
		                "导入文档"), dstChannel);
		Reports importReports = new Reports("");
		try
		{
			if (!validateRight(getLoginUser(), dstChannel, 31))
				throw new WCMException(1002,
				        I18NMessage.get(DocumentService.class,
				                "DocumentService.label33", "对不起,您无权在")
				                + dstChannel
				                + I18NMessage.get(DocumentService.class,
				                        "DocumentService.label34",
				                        "上采集文档!"));
			importReports = importer.importFromTRSFile(
			        _sImportFile, dstChannel, _sDefineXmlFile,
			        _bExitWhenDocumentExisted, _bOmitOriginalChannel);
		}
		catch (WCMException e)
		{
			LogServer.endRecordFailedOperation(lStartTime, e);
			importReports.addFailedReport(I18NMessage.get(
			        DocumentService.class, "DocumentService.label35",
			        "文档导入失败"), e);
			throw new WCMException(1100, I18NMessage
			        .get(DocumentService.class,
			                "DocumentService.label36", "导入文档失败!"), e);
		}
		LogServer.endRecordSucceedOperation(lStartTime);
		return importReports;
	}

	/**
	 * The three lookups below hand the login user to static DocumentImporter methods, so the files
	 * and paths they return are the ones kept for that user.
	 */
	public FileStore[] getExitedXslFiles() throws WCMException
	{
		return DocumentImporter.getExistedXslFiles(getLoginUser());
	}

	public FileStore[] getExitedMappingFiles() throws WCMException
	{
		return DocumentImporter.getExistedMapingFiles(getLoginUser());
	}

	public String getMyDocumentImportSourceFilePath() throws WCMException
	{
		return DocumentImporter
		        .getMyDocumentImportSourceFilePath(getLoginUser());
	}

	/**
	 * 修改文档的状态（包括审批，退稿等）
	 * 
	 * @param _currDocuments
	 *            欲修改状态的文档集合
	 * @param _currChannel
	 *            被修改文档所在的频道
	 * @param _currStatus
	 *            文档的新状态
	 * @exception WCMException
	 *                当修改文档状态出现异常时抛出
	 */
	public void changeDocumentsStatus(Documents _currDocuments,
	        Channel _currChannel, Status _currStatus) throws WCMException
	{
		// A null or empty collection throws code 20. Null entries are skipped. The first document
		// whose change fails throws and stops the loop, and the documents before it keep their new
		// status.
		if (_currDocuments == null || _currDocuments.isEmpty())
		    throw new WCMException(20,
		            I18NMessage.get(DocumentService.class,
		                    "DocumentService.label37",
		                    "文档集合为空，无法修改状态！"));
		Document currDocument = null;
		for (int i = 0; i < _currDocuments.size(); i++)
		{
			currDocument = (Document)_currDocuments.getAt(i);
			if (currDocument != null)
			    changeDocumentStatus(
			            currDocument, _currChannel, _currStatus);
		}
	}

	/**
	 * 修改单个文档的状态（包括审批，退稿等）
	 * 
	 * @param _currDocument
	 *            要修改状态的文档
	 * @param _currChannel
	 *            被修改文档所在的频道
	 * @param _currStatus
	 *            文档的新状态
	 * @exception WCMException
	 *                当修改文档状态出现异常时抛出
	 */
	public void changeDocumentStatus(Document _currDocument,
	        Channel _currChannel, Status _currStatus) throws WCMException
	{
		// The channel falls back to the document's own channel when none is given. The right index
		// comes from the target Status itself, so each status needs its own right.
		if (_currDocument == null)
		    throw new WCMException(20,
		            I18NMessage.get(DocumentService.class,
		                    "DocumentService.label38",
		                    "文档不存在，无法修改状态！"));
		Channel currChannel = (_currChannel == null) ? _currDocument
		        .getChannel() : _currChannel;
		if (currChannel == null)
		    throw new WCMDatainvalidException(20,
		            I18NMessage.get(DocumentService.class,
		                    "DocumentService.label39", "没有指定频道，无法修改状态！"));
		if (!DocumentAuthServer.hasRight(getLoginUser(), _currChannel, 
				_currDocument, _currStatus.getRightIndex()))
		    throw new WCMDatainvalidException(I18NMessage.get(
		            DocumentService.class, "DocumentService.label40",
		            "没有权限改变")
		            + currChannel
		            + I18NMessage.get(DocumentService.class,
		                    "DocumentService.label41", "下文档的状态！"));
		// The resolved channel, never null here, is what DocumentMgr.changeStatus receives.
		m_oDocumentMgr.changeStatus(_currDocument, currChannel, _currStatus);
	}

	/**
	 * Delegates with appendix type -1 and no filter; what -1 selects is decided inside
	 * AppendixMgr.
	 */
	public Appendixes getAppendixes(Document _currDocument)
	        throws WCMException
	{
		return getAppendixes(_currDocument,
		        -1);
	}

	/**
	 * 取出文档的附件
	 * 
	 * @param _currDocument
	 *            文档
	 * @param _nAppendixType
	 *            附件类型
	 * @return 文档的附件
	 */
	public Appendixes getAppendixes(Document _currDocument,
			int _nAppendixType) throws WCMException
	{
		return getAppendixes(_currDocument, _nAppendixType, null);
	}

	/**
	 * 取出文档的附件
	 * 
	 * @param _document
	 *            文档
	 * @param _nAppendixType
	 *            附件类型
	 * @param _filter
	 *            过滤条件
	 * @return 文档的附件
	 * @throws WCMException 在查询时抛出
	 */
	public Appendixes getAppendixes(Document _document,
			int _nAppendixType, WCMFilter _filter) throws WCMException
	{
		// Asks DreamFactory for a new AppendixMgr on each call instead of using m_oAppendixMgr;
		// the filter-only overload below uses the shared field.
		AppendixMgr manager = (AppendixMgr)DreamFactory
				.createObjectById("AppendixMgr");
		return manager.getAppendixes(_document, _nAppendixType, _filter);
	}

	public Appendixes getAppendixes(Document _currDocument, WCMFilter _apdFilter) throws WCMException
	{
		return m_oAppendixMgr.getAppendixes(_currDocument, _apdFilter);
	}

	/**
	 * Passes every argument straight to DocumentMgr.getRelatedDocuments; no right is checked.
	 */
	public Documents getRelatedDocuments(Document _currDocument,
	        int _nGetByWhich, WCMFilter _filter, boolean _bExactMatch,
	        boolean _bMultiSites) throws WCMException
	{
		return m_oDocumentMgr.getRelatedDocuments(_currDocument,
		        _nGetByWhich, _filter, _bExactMatch, _bMultiSites);
	}

	public Documents getRelatedDocuments(Document _currDocument,
	        int _nGetByWhich) throws WCMException
	{
		return getRelatedDocuments(_currDocument, _nGetByWhich, null);
	}

	/**
	 * The shorter forms fix exact matching on and multi-site search off.
	 */
	public Documents getRelatedDocuments(Document _currDocument,
	        int _nGetByWhich, WCMFilter _filter) throws WCMException
	{
		return getRelatedDocuments(_currDocument, _nGetByWhich, _filter,
		        true, false);
	}

	public Document recoverDocument(DocBak _aDocBak,
	        Document _currDocument) throws WCMException
	{
		// A null backup or document throws code 10 before any right is looked at.
		if (_aDocBak == null || _currDocument == null)
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label42",
			                "文档备份或者文档无效，无法从备份恢复文档!"));
		// Restoring from a backup needs right 32 on the current document, the same right backup
		// and deleteDocBak check. A fresh DocBakMgr does the restore and its returned Document is
		// passed back.
		if (!validateRight(getLoginUser(), _currDocument, 32))
			throw new WCMException(1002,
					I18NMessage.get(DocumentService.class, "DocumentService.label43",
					"对不起,你无权修改文档!"));
		DocBakMgr aDocBakMgr = (DocBakMgr)DreamFactory.createObjectById("DocBakMgr");
		return aDocBakMgr.recoverDocument(_aDocBak, _currDocument);
	}

	public DocBak backup(Document _currDocument) throws WCMException
	{
		if (!validateRight(getLoginUser(), _currDocument, 32))
			throw new WCMException(1002,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label44", "对不起,您无权备份该文档!"));
		// DocBakMgr.bakupDocument makes the backup and returns the new DocBak.
		return m_oDocBakMgr.bakupDocument(_currDocument);
	}

	public void deleteDocBak(int _nDocBakId) throws WCMException
	{
		// An id that finds no backup throws code 200006; otherwise the object overload does the
		// right check and the delete.
		DocBak docbak = (DocBak)DocBak.findById(_nDocBakId);
		if (docbak == null)
			throw new WCMException(200006,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label45", "没有找到指定[id=")
			                + _nDocBakId
			                + I18NMessage.get(DocumentService.class,
			                        "DocumentService.label46", "]的文档版本！"));
		deleteDocBak(docbak);
		return;
	}

	/**
	 * Ids are resolved for the login user. An empty result returns quietly, so the string form
	 * never reaches the empty-collection error of the DocBaks overload.
	 */
	public void deleteDocBaks(String _sDocBakIds) throws WCMException
	{
		DocBaks docbaks = DocBaks.findByIds(getLoginUser(),
		        _sDocBakIds);
		if (docbaks.isEmpty()) { return; }
		deleteDocBaks(docbaks);
		return;
	}

	/**
	 * Null or empty input throws code 10. Null entries are skipped, and the first failing delete
	 * stops the loop with the earlier backups already removed.
	 */
	public void deleteDocBaks(DocBaks _docbaks) throws WCMException
	{
		if (_docbaks == null || _docbaks.isEmpty())
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label47",
			                "无效的文档版本集合,没有需要删除的文档版本!"));
		for (int i = 0; i < _docbaks.size(); i++)
		{
			DocBak docbak = (DocBak)_docbaks.getAt(i);
			if (docbak != null) deleteDocBak(docbak);
		}
	}

	public void deleteDocBak(DocBak _docbak) throws WCMException
	{
		if (_docbak == null)
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label48", "无效的文档版本对象,无法删除!"));
		// The right is checked on the document the backup belongs to (index 32), not on the backup
		// itself.
		if (!validateRight(getLoginUser(), _docbak.getDocument(), 32))
			throw new WCMException(1002,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label49", "对不起,您无权删除文档版本!"));
		m_oDocBakMgr.deleteDocBak(_docbak);
		return;
	}

	/**
	 * Not cached: every right check, log record and id lookup in this service asks ContextHelper
	 * again.
	 */
	public User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * The three channel lookups differ only in the int passed to getQutoedChannels: this one and
	 * getChannels pass 0, and getMirrorChannels passes 3.
	 */
	public Channels getQuoteChannels(Document _currDocument)
	        throws WCMException
	{
		DocumentMgr currDocumentMgr = (DocumentMgr)DreamFactory
		        .createObjectById("DocumentMgr");
		return currDocumentMgr.getQutoedChannels(_currDocument,
		        0, null);
	}

	public Channels getQuoteChannels(int _nDocumentId)
	        throws WCMException
	{
		// Ids of zero or below throw code 10 at once. An id that finds no document throws code
		// 200006.
		if (_nDocumentId <= 0)
		    throw new WCMException(10, I18NMessage
		            .get(DocumentService.class, "DocumentService.label50",
		                    "无效的文档Id[")
		            + _nDocumentId + "]");
		Document currDocument = Document.findById(_nDocumentId);
		if (currDocument == null)
		    throw new WCMException(200006, I18NMessage.get(
		            DocumentService.class, "DocumentService.label51",
		            "没有找到指定Id的文档,无法获取引用该文档的频道"));
		return getQuoteChannels(currDocument);
	}

	public void restore(Document _currDocument, Channel _currChannel)
	        throws WCMException
	{
		// Restoring from the recycle bin needs right 33 on the document within the given channel,
		// checked through DocumentAuthServer.
		if (!DocumentAuthServer.hasRight(getLoginUser(), _currChannel, _currDocument,
						33))
			throw new WCMException(1002,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label52", "对不起,您无权从回收站中恢复文档!"));
		m_oDocumentMgr.restore(_currDocument, _currChannel);
	}

	public void restore(Documents _documents) throws WCMException
	{
	    // A null or empty collection returns quietly. Each document goes back to its own channel,
	    // and the first failure throws and stops the loop.
	    if (_documents==null || _documents.isEmpty())
		    return;
		Document currDocument = null;
		for (int i = 0; i < _documents.size(); i++)
		{
			currDocument = (Document)_documents.getAt(i);
			if (currDocument!=null)
			    restore(currDocument, currDocument.getChannel());
		}
	}

	/*
	 * 恢复文档到_nChannelId指定的频道，_nChannelId不大于0时不指定频道
	 */
	public Reports restore(String _sDelDocIds, int _nChannelId)
	        throws WCMException
	{
		// Unlike the collection overload, this form reports per document. Only an empty lookup, or
		// a positive channel id that finds nothing, throws. A null entry becomes a warning, and a
		// WCMException from one restore becomes a failure entry while the loop goes on.
		Documents delDocuments = Documents
		        .findByIds(ContextHelper.getLoginUser(), _sDelDocIds);

		if (delDocuments == null || delDocuments.isEmpty())
			throw new WCMException(I18NMessage.get(
			        DocumentService.class, "DocumentService.label53", "没有要恢复的文档！"));
		Channel currChannel = null;
		if (_nChannelId > 0)
		{
			currChannel = Channel.findById(_nChannelId);
			if (currChannel == null)
				throw new WCMException(
					I18NMessage.get(DocumentService.class, "DocumentService.label54", "频道为空，无法恢复文档！"));
		}
		Reports currReports = new Reports(I18NMessage.get(DocumentService.class, 
				"DocumentService.label55", "恢复文档."));
		for (int i = 0; i < delDocuments.size(); i++)
		{
			Document currDocument = (Document)delDocuments.getAt(i);
			if (currDocument==null)
			{
				m_oLogger.debug(I18NMessage.get(DocumentService.class, "DocumentService.label56", "恢复文档时发现有一篇为空！"));
				currReports
						.addWarnedReport(
								I18NMessage.get(DocumentService.class,
										"DocumentService.label57",
										"恢复文档时发现有一篇为空"), null);
				continue;
			}
			try
			{
				// currChannel is null when no positive channel id was given, and that null is what
				// the right check and DocumentMgr.restore receive.
				restore(currDocument, currChannel);
				currReports.addSucessedReport(I18NMessage.get(
				        DocumentService.class, "DocumentService.label58",
				        "成功恢复一篇文档！文档标题：")
				        + currDocument.getTitle());
			}
			catch (WCMException ex)
			{
				currReports.addFailedReport(
						I18NMessage.get(DocumentService.class, 
								"DocumentService.label59", "恢复文档失败！"),
								ex);
			}
		}
		return currReports;
	}

	public Relations getRelations(Document _currDocument) throws WCMException
	{
		// A null document returns null rather than throwing; otherwise a new RelationMgr is asked
		// for the relations.
		if (_currDocument == null) return null;
		RelationMgr currRelationMgr = (RelationMgr)DreamFactory
		        .createObjectById("RelationMgr");
		return currRelationMgr.getRelations(_currDocument);
	}
	
	public int getMaxToppedNum()
	{
		return m_oDocumentMgr.getMaxToppedNum();
	}

	/**
	 * Topping queries go straight to DocumentMgr with no right check; only setTopDocument and
	 * removeToppedDocument check a right.
	 */
	public Documents getToppedDocuments(Channel _currChannel,
			WCMFilter _docFilter) throws WCMException
	{
		return m_oDocumentMgr.getToppedDocuments(_currChannel, _docFilter);
	}

	public boolean isDocumentTopped(Document _currDocument,
			Channel _currChannel) throws WCMException
	{
		DocumentMgr aDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		return aDocumentMgr.isDocumentTopped(_currDocument, _currChannel);
	}

	/**
	 * Right 32 is checked on the channel, not on the document, because topping is a setting of the
	 * document's place in that channel.
	 */
	public void setTopDocument(Document _currDocument,
			Channel _currChannel, int _nToppedOrder, CMyDateTime _dtValidUntil) throws WCMException
	{
		if (!validateRight(getLoginUser(), _currChannel, 32))
			throw new WCMException(1002,
					I18NMessage.get(DocumentService.class, 
							"DocumentService.label60", "对不起,您无权对此文档进行置顶设置!"));
		DocumentMgr aDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		aDocumentMgr.setTopedDocument(_currDocument, _currChannel, 
				_nToppedOrder, _dtValidUntil);
	}

	/**
	 * Needs the same channel right 32. Note the manager call takes the channel first and the
	 * document second, the reverse of this method's own parameters; getTopPosition does the same.
	 */
	public void removeToppedDocument(Document _currDocument, Channel _currChannel)
			throws WCMException
	{
		if (!validateRight(getLoginUser(), _currChannel, 32))
			throw new WCMException(1002,I18NMessage.get(
			        DocumentService.class, "DocumentService.label61",
			        "对不起,您无权编辑此文档!"));
		DocumentMgr aDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		aDocumentMgr.removeToppedDocument(_currChannel, _currDocument);		
	}
	
	public int getTopPosition(Document _currDocument, Channel _currChannel) 
			throws WCMException
	{
		DocumentMgr aDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		return aDocumentMgr.getTopPosition(_currChannel, _currDocument);
	}
	
	
	/**
	 * The document and channel are first resolved to their link record by findChnlDoc. A schedule
	 * found for that link means the topping is scheduled; no schedule gives false.
	 */
	public boolean isDocumentTopScheduled(Document _currDocument,
			Channel _currChannel) throws WCMException
	{
		DocumentMgr currMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		DocumentPriMgr currDocPriMgr = (DocumentPriMgr)DreamFactory
				.createObjectById("DocumentPriMgr");
		if (currDocPriMgr.findSchedule(currMgr.findChnlDoc(
				_currDocument, _currChannel))!=null)
		{
			return true;
		}
		return false;
	}
	
	public CMyDateTime getTopTime(Document _currDocument, Channel _currChannel)
			throws WCMException
	{
		DocumentMgr currMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		return currMgr.getDocumentTopTime(_currDocument, _currChannel);
	}
	
	/**
	 * Each of the four moves finds the channel-document link and asks DocumentMgr for a neighbour
	 * link, the previous one here. If there is no neighbour, as for a document already at the
	 * edge, it returns with no change. Otherwise it moves the document next to the neighbour's
	 * document.
	 */
	public void moveForward(int _currDocumentId, int _currChannelId) throws WCMException
	{
		ChnlDoc toChnlDoc = m_oDocumentMgr
				.getPreviousChnlDoc(m_oDocumentMgr.findChnlDoc(Document
						.findById(_currDocumentId), Channel
						.findById(_currChannelId)), false);
		if (toChnlDoc == null) { return; }
		// Goes through the three-argument overload, which passes position code 1; only moveLast
		// passes code 0.
		moveDocumentInChannel(_currDocumentId, toChnlDoc.getDocId(), _currChannelId);
	}

	public void moveBackward(int _currDocumentId, int _currChannelId) throws WCMException
	{
		ChnlDoc toChnlDoc = m_oDocumentMgr.getNextChnlDoc(m_oDocumentMgr
				.findChnlDoc(Document.findById(_currDocumentId), Channel
						.findById(_currChannelId)), false);
		if (toChnlDoc == null) { return; }
		moveDocumentInChannel(_currDocumentId, toChnlDoc.getDocId(), _currChannelId);
	}

	public void moveFirst(int _currDocumentId, int _currChannelId) throws WCMException
	{
		ChnlDoc toChnlDoc = m_oDocumentMgr
				.getFirstChnlDoc(m_oDocumentMgr.findChnlDoc(Document
						.findById(_currDocumentId), Channel.findById(_currChannelId)), false);
		if (toChnlDoc == null) { return; }
		moveDocumentInChannel(_currDocumentId, toChnlDoc.getDocId(), _currChannelId);
	}

	public void moveLast(int _currDocumentId, int _currChannelId) throws WCMException
	{
		ChnlDoc toChnlDoc = m_oDocumentMgr
				.getLastChnlDoc(m_oDocumentMgr.findChnlDoc(Document
						.findById(_currDocumentId), Channel.findById(_currChannelId)), false);
		if (toChnlDoc == null) { return; }
		// moveLast alone passes position code 0; moveForward, moveBackward and moveFirst all end
		// up with code 1.
		moveDocumentInChannel(_currDocumentId, toChnlDoc.getDocId(), 
				_currChannelId, 0);
	}

	public void moveDocumentInChannel(int _fromDocumentId, int _toDocumentId,
			int _currChannelId) throws WCMException
	{
		moveDocumentInChannel(_fromDocumentId, _toDocumentId, _currChannelId, 
				1);
	}

	/**
	 * Only the source document is checked (code 10). The target document and the channel are
	 * looked up again and handed to the manager as findById returns them, and the source is looked
	 * up a second time for the call.
	 */
	public void moveDocumentInChannel(int _fromDocumentId, int _toDocumentId,
			int _currChannelId, int _nPostionCode) throws WCMException
	{
		Document fromDocument = Document.findById(_fromDocumentId);
		if (fromDocument == null )
				throw new WCMException(10, 
					I18NMessage.get(DocumentService.class, "DocumentService.label62", "源文档为空，无法修改顺序！")); 
		m_oDocumentMgr.moveDocumentInChannel(Document.findById(_fromDocumentId), 
				Document.findById(_toDocumentId), Channel.findById(_currChannelId),
				_nPostionCode);
	}
	
	public void mirrorTo(Document _currDocument, Channel _toChannel)
			throws WCMException
	{
		// Needs right 34 on the document. No right on the target channel is checked and no
		// existing link is looked for, unlike the private mirroTo used by the batch mirror
		// operations.
		if (!validateRight(getLoginUser(), _currDocument, 34))
			throw new WCMException(1002,  
						I18NMessage.get(DocumentService.class,
								"DocumentService.label64", "你无权建立文档镜像：")
								+ _currDocument.getTitle());
		DocumentMgr currDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		currDocumentMgr.mirrorTo(_currDocument, _toChannel);
	}

	public Channels getMirrorChannels(Document _currDocument)
			throws WCMException
	{
		DocumentMgr currDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		return currDocumentMgr.getQutoedChannels(_currDocument, 3, null);
	}
	
	public Channels getChannels(Document _currDocument) throws WCMException
	{
		DocumentMgr currDocumentMgr = (DocumentMgr)DreamFactory
				.createObjectById("DocumentMgr");
		return currDocumentMgr.getQutoedChannels(_currDocument, 0, null);
	}

	/**
	 * A null collection throws code 10. A null entry is logged as an error and skipped. Every
	 * other link is deleted through delete(Document, Channel, boolean) with that link's own
	 * channel, so each still gets that method's right check and log. The first failure stops the
	 * loop.
	 */
	public boolean delete(ChnlDocs _delChnlDocs, boolean _bDrop) throws WCMException
	{
	    if (_delChnlDocs == null)
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label65", "频道文档为空，无法删除！"));
		for (int i = 0; i < _delChnlDocs.size(); i++)
		{
			ChnlDoc currChnlDoc = (ChnlDoc)_delChnlDocs.getAt(i);
			if (currChnlDoc == null)
			{
				m_oLogger.error(I18NMessage.get(
				        DocumentService.class, "DocumentService.label66",
				        "删除频道文档时，有一篇频道文档为空！"));
				continue;
			}
			else
			{
			    delete(currChnlDoc.getDocument(),
					currChnlDoc.getChannel(), _bDrop);
			}
		}
		return true;
	}

	/**
	 * Fetches the user from ContextHelper directly, so it fails the same way getLoginUser() would
	 * when no user is bound.
	 */
	public String getLoginUserName()
	{
		return ContextHelper.getLoginUser().getName();
	}

	/**
	 * All export overloads get a new DocumentExporter for each call and return the string the
	 * exporter gives back.
	 */
	public String export(Document _document, String _sFieldsList,
	        boolean _bWithAppendixes) throws WCMException
	{
		return getExporter().export(_document, _sFieldsList, _bWithAppendixes);
	}

	public String export(int _nDocId, String _sFieldsList,
	        boolean _bWithAppendixes) throws WCMException
	{
		return getExporter().export(_nDocId, _sFieldsList, _bWithAppendixes);
	}

	/**
	 * Ids are resolved for the login user, and the resulting collection goes to the exporter.
	 */
	public String export(String _sDocIds, String _sFieldsList,
	        boolean _bWithAppendixes) throws WCMException
	{
		return export(Documents.findByIds(
		        getLoginUser(), _sDocIds), _sFieldsList, _bWithAppendixes);
	}

	public String export(Documents _documents, String _sFieldsList,
	        boolean _bWithAppendixes) throws WCMException
	{
		return getExporter().export(_documents, _sFieldsList, _bWithAppendixes);
	}

	/**
	 * 根据字段ID和附件标志导出文档
	 * 
	 * @param _sDocIds
	 *            文档ID集合
	 * @param _sFieldsList
	 *            字段ID集合
	 * @param _bWithAppendixes
	 *            是否带附件
	 * @param _bWithExtFields
	 *            是否带扩展字段的数据
	 * @return 导出文档后的文件路径
	 * @throws WCMException
	 *             <p>
	 *             1. 文档ID集合没有对应的文档<br>
	 *             2. 无法创建临时文件实例/文件不存在时
	 *             </p>
	 */
	public String export(String _sDocIds, String _sFieldsList,
			boolean _bWithAppendixes, boolean _bWithExtFields)
			throws WCMException
	{
		// When extended fields are wanted, every extended field of the document table is appended
		// after the caller's field list. For example, "Title,Content" with extended fields A and B
		// builds "Title,Content,A,B," and then drops the trailing comma to give
		// "Title,Content,A,B".
		User loginUser = getLoginUser();
		String sFieldList = _sFieldsList;
		if (_bWithExtFields)
		{
			ExtendedFields fields = new ExtendedFields(loginUser);
			// The filter reads EXTFIELDID and FIELDNAME where TableName matches, sorted by
			// EXTFIELDID, so extended fields join the list in id order; the table name is bound as
			// search value 0.
			WCMFilter filter = new WCMFilter("", "TableName=?",
					"EXTFIELDID asc", "EXTFIELDID,FIELDNAME");
			filter.addSearchValues(0, "WCMDOCUMENT");
			fields.open(filter);
			StringBuffer buff = new StringBuffer(256);
			// The separating comma is added only when the caller's list is not empty, so a null
			// list plus fields A and B gives "A,B" with no leading comma.
			if (!CMyString.isEmpty(sFieldList))
				buff.append(sFieldList).append(",");
			ExtendedField field = null;
			int p = fields.size();
			for (int i = 0; i < p; i++)
			{
				field = (ExtendedField)fields.getAt(i);
				if (field != null)
				{
					buff.append(field.getName());
					buff.append(",");
				}
			}
			// 去掉末尾的逗号
			if (buff.length() > 0)
				sFieldList = buff.substring(0, buff.length() - 1);
		}
		return export(_sDocIds, sFieldList, _bWithAppendixes);
	}

	private DocumentExporter getExporter()
	{
		return (DocumentExporter)DreamFactory
		        .createObjectById("DocumentExporter");
	}

	public Reports quoteTo(Document _currDocument, String _sToChannelIds)
	        throws WCMException
	{
		// Makes the document's quotes match the given channel list. It first removes quotes to
		// channels left out of the list, then quotes the document from its own channel into each
		// listed channel and merges each channel's report.
		if (_currDocument == null)
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label69", "文档为空，无法设置其引用！"));
		Reports currReports = new Reports(I18NMessage.get(
		        DocumentService.class, "DocumentService.label70", "引用")
		        + _currDocument);
		try
		{
			// 按取消的频道删除我的引用
			m_oDocumentMgr
			        .deleteDocQuotes(_currDocument, _sToChannelIds);
		}
		catch (WCMException ex)
		{
			currReports
			        .addFailedReport(
			                I18NMessage
			                        .get(DocumentService.class,
			                                "DocumentService.label71",
			                                "删除不再使用的引用关系时发生错误！"), ex);
			return currReports;
		}
		Channels toChannels = Channels.findByIds(
		        ContextHelper.getLoginUser(), _sToChannelIds);
		// An empty or unresolved target list gives a warning entry; the quote removal above has
		// already run by then.
		if (toChannels == null || toChannels.isEmpty())
		{
			currReports
			        .addWarnedReport(
			                I18NMessage.get(DocumentService.class,
			                        "DocumentService.label72",
			                        "目标频道为空，没有执行引用的操作！"), null);
			return currReports;
		}
		for (int i = 0; i < toChannels.size(); i++)
		{
			Channel _toChannel = (Channel)toChannels.getAt(i);
			Reports oneReports = quoteTo(
			        _currDocument, _currDocument.getChannel(), _toChannel);
			currReports.merge(oneReports);
		}
		return currReports;
	}

	/**
	 * 链接型引用,需要预置好文档、源频道及目标频道
	 * 
	 * @param _currDocument
	 *            要引用的文档
	 * @param _fromChannel
	 *            从本频道引用该文档
	 * @param _toChannel
	 *            被引用到本频道
	 * @return 引用日志
	 */
	private Reports quoteTo(Document _currDocument, Channel _fromChannel,
	        Channel _toChannel)
	{
		// Never throws: every outcome is written to the returned Reports. A null target becomes a
		// warning. Missing right 34 on the source or 31 on the target becomes a 1002 failure. An
		// exception during the right check or the quote itself becomes a failure entry.
		Reports currReports = new Reports(I18NMessage.get(
		        DocumentService.class, "DocumentService.label73", "引用文档."));
		if (_toChannel == null)
		{
			currReports.addWarnedReport(
					I18NMessage.get(DocumentService.class, "DocumentService.label74",
							"引用文档时，一个目标频道为空！继续执行。"), null);
			return currReports;
		}
		try
		{
			if (!DocumentAuthServer.hasRight(getLoginUser(), _fromChannel, 
					_currDocument, 34)
					|| !validateRight(getLoginUser(), _toChannel, 31))
			{
				currReports
				        .addFailedReport(
				                _currDocument
				                        + I18NMessage.get(
				                                DocumentService.class,
				                                "DocumentService.label75",
				                                "]引用失败!"),
				                new WCMException(
				                        1002,
				                        I18NMessage.get(
				                                DocumentService.class,
				                                "DocumentService.label76",
				                                "对不起,您暂时无权引用文档!")));
				return currReports;
			}
		}
		catch (WCMException ex)
		{
			currReports
			        .addFailedReport(
			                I18NMessage.get(DocumentService.class,
			                        "DocumentService.label77", "校验引用文档[")
			                        + _currDocument.getTitle()
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label78",
			                                "]权限时发生异常！"), ex);
			return currReports;
		}
		try
		{
			// An existing link between the document and the target is reported as a success, and
			// no second quote is made.
			if (ChnlDoc.findByDocAndChnl(
			        _currDocument, _toChannel) != null)
			{
				currReports
				        .addSucessedReport(_currDocument
				                + I18NMessage.get(
				                        DocumentService.class,
				                        "DocumentService.label79", "已在")
				                + _toChannel
				                + I18NMessage.get(
				                        DocumentService.class,
				                        "DocumentService.label80",
				                        "下存在引用关系!"));
			}
			else
			{
				m_oDocumentMgr.quoteTo(_currDocument, _toChannel);
				currReports.addSucessedReport(_currDocument
				        + I18NMessage.get(DocumentService.class,
				                "DocumentService.label81", "引用成功!"));
			}
		}
		catch (WCMException ex)
		{
			currReports
			        .addFailedReport(
			                _currDocument
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label82",
			                                "引用到") + _toChannel
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label83",
			                                "失败！"), ex);
			return currReports;
		}
		return currReports;
	}

	/**
	 * The public transfer methods come in two families. The three-argument forms take document ids
	 * plus a source channel id and use the transmitTo that can also transfer a whole channel. The
	 * two-argument forms take channel-document ids and use the other transmitTo.
	 */
	public Reports quoteTo(String _sDocumentIds, int _nFromChannelId,
	        String _sToChannelIds) throws WCMException
	{
		return transmitTo(_sDocumentIds, _nFromChannelId,
				_sToChannelIds, TRANSMIT_TYPE_QUOTE);
	}

	public Reports copyTo(String _sDocumentIds, int _nFromChannelId,
	        String _sToChannelIds) throws WCMException
	{
		return transmitTo(_sDocumentIds, _nFromChannelId,
				_sToChannelIds, TRANSMIT_TYPE_COPY);
	}

	public Reports moveTo(String _sDocumentIds, int _nFromChannelId,
	        String _sToChannelIds) throws WCMException
	{
		return transmitTo(_sDocumentIds, _nFromChannelId,
				_sToChannelIds, TRANSMIT_TYPE_MOVE);
	}

	/**
	 * 将一批文档复制到指定频道
	 * 
	 * @param _fromChnlDocIds
	 *            欲复制频道文档Id序列，以逗号分隔
	 * @param _toChannelIds
	 *            目标频道I序列，以逗号分隔
	 * @return 复制文档时的日志集合
	 * @throws WCMException
	 *             当发生数据错误时抛出
	 */
	public Reports copyTo(String _fromChnlDocIds, String _toChannelIds)
	        throws WCMException
	{
		// Channel-document ids carry their own source channel, so no source channel id is needed
		// here.
		return transmitTo(_fromChnlDocIds, _toChannelIds,
				TRANSMIT_TYPE_COPY);
	}

	/**
	 * 移动频道文档至目标频道
	 * 
	 * @param _fromChnlDocIds
	 *            频道文档Id序列,以逗号分隔
	 * @param _toChannelIds
	 *            目标频道Id序列,以逗号分隔
	 * @return 移动文档时的日志
	 * @throws WCMException
	 *             当发生数据错误时抛出
	 */
	public Reports moveTo(String _fromChnlDocIds, String _toChannelIds)
        throws WCMException
	{
		return transmitTo(_fromChnlDocIds, _toChannelIds,
				TRANSMIT_TYPE_MOVE);
	}

	/**
	 * 链接型引用
	 * 
	 * @param _fromChnlDocIds
	 *            源频道文档Id序列,以逗号分隔
	 * @param _toChannelIds
	 *            目标频道Id序列,以逗号分隔
	 * @return 引用操作的操作日志
	 * @throws WCMException
	 *             当发生数据错误时抛出
	 */
	public Reports quoteTo(String _fromChnlDocIds, String _toChannelIds)
        throws WCMException
	{
		return transmitTo(_fromChnlDocIds, _toChannelIds,
				TRANSMIT_TYPE_QUOTE);
	}

	public Reports mirrorTo(String _fromChnlDocIds, String _toChannelIds)
        throws WCMException
	{
		return transmitTo(_fromChnlDocIds, _toChannelIds,
				TRANSMIT_TYPE_MIRROR);
	}
	
	/**
	 * 传递文档
	 * 
	 * @param _fromChnlDocIds
	 *            源频道文档Id序列,以逗号分隔
	 * @param _toChannelIds
	 *            目标频道Id序列,以逗号分隔
	 * @param _nTransmitType
	 *            传递类型
	 * @return 传递文档时的日志
	 * @throws WCMException
	 *             当发生数据错误时抛出
	 */
	private Reports transmitTo(String _fromChnlDocIds,
			String _toChannelIds, int _nTransmitType) throws WCMException
	{
		// Only types 1 to 4 pass. The type then indexes the label array at type minus one; for
		// example TRANSMIT_TYPE_MOVE, which is 2, reads the second entry, the move label. That
		// label is used in every report and error message of this call.
		if (_nTransmitType < TRANSMIT_TYPE_COPY
				|| _nTransmitType > TRANSMIT_TYPE_MIRROR)
			throw new WCMException(10,
					I18NMessage.get(DocumentService.class, "DocumentService.label84",
							"操作类型参数[")
							+ _nTransmitType
                            + I18NMessage.get(DocumentService.class, "DocumentService.label85", "]无效！"));
		String sOperText = TRANSMIT_TYPE_TEXT[_nTransmitType - 1];
		Reports currReports = new Reports(sOperText + I18NMessage.get(DocumentService.class, "DocumentService.label86", "文档."));
		// In this form an empty source or target list throws code 10, while the document-id form
		// only warns about an empty target list.
		if (_fromChnlDocIds == null || _fromChnlDocIds.trim().length() == 0)
			throw new WCMException(10, I18NMessage.get(
			        DocumentService.class, "DocumentService.label87", "源频道文档为空，无法")
			        + sOperText + "！");
		if (_toChannelIds == null || _toChannelIds.trim().length() == 0)
			throw new WCMException(10, I18NMessage.get(
			        DocumentService.class, "DocumentService.label88", "目标频道为空，无法")
			        + sOperText + "！ ");
		ChnlDocs currChnlDocs = ChnlDocs.findByIds(
		        ContextHelper.getLoginUser(), _fromChnlDocIds);
		if (currChnlDocs == null || currChnlDocs.isEmpty())
			throw new WCMException(10, I18NMessage.get(
			        DocumentService.class, "DocumentService.label87", "源频道文档为空，无法")
			        + sOperText + "！");
		// Null entries are reported as failures and removed from the collection before any
		// transfer runs.
		for (int i = 0; i < currChnlDocs.size(); i++)
		{
			if (currChnlDocs.getAt(i) == null)
			{
				currReports.addFailedReport(
						sOperText
                                + I18NMessage.get(DocumentService.class, "DocumentService.label89", "过程中有一篇源频道文档为空！"), null);
				// 将其剔出
				currChnlDocs.remove(currChnlDocs.getAt(i), false);
			}
		}
		Channels toChannels = Channels.findByIds(ContextHelper.getLoginUser(),_toChannelIds);
		if (toChannels == null || toChannels.isEmpty())
			throw new WCMException(10, I18NMessage.get(
			        DocumentService.class, "DocumentService.label88", "目标频道为空，无法")
			        + sOperText + "！ ");
		for (int i = 0; i < toChannels.size(); i++)
		{
			if (toChannels.getAt(i) == null)
			{
				currReports.addFailedReport(
						sOperText
                                + I18NMessage.get(DocumentService.class, "DocumentService.label90", "过程中有一个目标频道为空！"), null);
				// 将其剔出
				toChannels.remove(toChannels.getAt(i), false);
			}
		}
		// Documents are walked from last to first, and the targets in order inside that. For
		// documents [d1, d2] and channels [c1, c2] the calls run d2 to c1, d2 to c2, d1 to c1,
		// then d1 to c2. Each pair's Reports is merged, so one failing pair does not stop the
		// rest.
		for (int nChnlDoc = (currChnlDocs.size() - 1); nChnlDoc >= 0; nChnlDoc--)
		{
			ChnlDoc fromChnlDoc = (ChnlDoc)currChnlDocs.getAt(nChnlDoc);
			for (int nToChnl = 0; nToChnl < toChannels.size(); nToChnl++)
			{
				Channel toChannel = (Channel)toChannels.getAt(nToChnl);
				switch (_nTransmitType)
				{
					case TRANSMIT_TYPE_COPY:
						currReports.merge(copyTo(fromChnlDoc.getDocument(),
						        fromChnlDoc.getChannel(), toChannel));
						break;
					case TRANSMIT_TYPE_MOVE:
						currReports.merge(moveTo(fromChnlDoc.getDocument(),
						        fromChnlDoc.getChannel(), toChannel));
						break;
					case TRANSMIT_TYPE_QUOTE:
						currReports.merge(quoteTo(fromChnlDoc.getDocument(),
						        fromChnlDoc.getChannel(), toChannel));
						break;
					case TRANSMIT_TYPE_MIRROR:
						currReports.merge(mirroTo(fromChnlDoc.getDocument(),
						        fromChnlDoc.getChannel(), toChannel));
						break;
					default:
						currReports
						        .addFailedReport(
                                        I18NMessage.get(DocumentService.class, "DocumentService.label91", "无效的操作类型，无法进行操作！"),
						                null);
				}
			}
		}
		return currReports;
	}

	/**
	 * 镜像型引用,需要预置好文档、源频道及目标频道
	 * 
	 * @param _currDocument
	 *            要镜像引用的文档
	 * @param _fromChannel
	 *            从本频道镜像引用该文档
	 * @param _toChannel
	 *            被镜像引用到本频道
	 * @return 镜像引用日志
	 */
	private Reports mirroTo(Document _currDocument, Channel _fromChannel,
	        Channel _toChannel)
	{
		// Mirrors the private quoteTo step by step but calls DocumentMgr.mirrorTo. It never
		// throws: null targets warn, denied rights (34 on the source, 31 on the target) fail with
		// 1002, and an existing link is reported as success and returns early.
		Reports currReports = new Reports(I18NMessage.get(
		        DocumentService.class, "DocumentService.label92", "镜像引用文档."));
		if (_toChannel == null)
		{
			currReports.addWarnedReport(
					I18NMessage.get(DocumentService.class, "DocumentService.label93",
							"镜像引用文档时，一个目标频道为空！继续执行。"), null);
			return currReports;
		}
		try
		{
			if (!DocumentAuthServer.hasRight(getLoginUser(), _fromChannel, 
					_currDocument, 34)
					|| !validateRight(getLoginUser(), _toChannel, 31))
			{
				currReports
				        .addFailedReport(
				                _currDocument
				                        + I18NMessage.get(
				                                DocumentService.class,
				                                "DocumentService.label94",
				                                "镜像引用失败!"),
				                new WCMException(
				                        1002,
				                        I18NMessage.get(
				                                DocumentService.class,
				                                "DocumentService.label95",
				                                "对不起,您暂时无权镜像引用文档!")));
				return currReports;
			}
		}
		catch (WCMException ex)
		{
			currReports
			        .addFailedReport(
			                I18NMessage.get(DocumentService.class,
			                        "DocumentService.label96", "校验镜像引用文档[")
			                        + _currDocument.getTitle()
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label78",
			                                "]权限时发生异常！"), ex);
			return currReports;
		}
		try
		{
			if (ChnlDoc.findByDocAndChnl(
			        _currDocument, _toChannel) != null)
			{
				currReports
				        .addSucessedReport(_currDocument
				                + I18NMessage.get(
				                        DocumentService.class,
				                        "DocumentService.label79", "已在")
				                + _toChannel
				                + I18NMessage.get(
				                        DocumentService.class,
				                        "DocumentService.label80",
				                        "下存在引用关系!"));
				return currReports;
			}
			// The mirror is made only after confirming that no link between the document and the
			// target channel exists.
			m_oDocumentMgr.mirrorTo(_currDocument, _toChannel);
			currReports.addSucessedReport(_currDocument
			        + I18NMessage.get(DocumentService.class,
			                "DocumentService.label97", "成功引用到了")
			        + _toChannel);
		}
		catch (WCMException ex)
		{
			currReports
			        .addFailedReport(
			                _currDocument
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label98",
			                                "文档引用到") + _toChannel
			                        + I18NMessage.get(
			                                DocumentService.class,
			                                "DocumentService.label83",
			                                "失败！"), ex);
		}
		return currReports;
	}

	/**
	 * Resolves through the document-id transmitTo, the same path as quoteTo, copyTo and moveTo
	 * with a source channel id.
	 */
	public Reports mirrorTo(String _sDocumentIds, int _nFromChannelId,
	        String _sToChannelIds) throws WCMException
	{
		return transmitTo(_sDocumentIds, _nFromChannelId,
				_sToChannelIds, TRANSMIT_TYPE_MIRROR);
	}

	/**
	 * 所有可传递文档的操作都有相同的需求：一次对多篇文档进行传递， 所以定义了一个统一的对应的方法 <b>注意</b>：该方法仅仅用于
	 * mirrorTo、 copyTo、 moveTo、 quoteTo 方法以便简化整个操作的复杂度。该方法调用下层
	 * 过程(mirroTo、copyTo、moveTo和quoteTo等方法)作具体转授操作。 具体转授方式由<code>_nTransmitType</code>控制
	 * 
	 * @param _sDocumentIds
	 *            希望转授的文档Id序列，如果为空，则表示待授文档为该频道的所有文档（仅支持复制和移动）<br>
	 *            该值是可选的。
	 * @param _nFromChannelId
	 *            转授文档的来源频道，如果为空 则_sDocumentIds需指定
	 * @param _sToChannelIds
	 *            目标频道Id列表
	 * @param _nTransmitType
	 *            转授类型 系统支持的转授类型参见： TRANSMIT_TYPE_COPY TRANSMIT_TYPE_MIRROR
	 *            TRANSMIT_TYPE_MOVE TRANSMIT_TYPE_QUOTE
	 * @return 进行转授操作时的日志集合
	 */
	private Reports transmitTo(String _sDocumentIds,
	        int _nFromChannelId, String _sToChannelIds, int _nTransmitType)
	        throws WCMException
	{
		// After the type check, an empty target list only adds a warning and returns. A positive
		// source channel id must exist or code 10 is thrown. Documents then come either from the
		// whole source channel or from the given ids, and each document and target pair is
		// dispatched like in the channel-document form.
		if (_nTransmitType < TRANSMIT_TYPE_COPY
				|| _nTransmitType > TRANSMIT_TYPE_MIRROR)
			throw new WCMException(10,
					I18NMessage.get(DocumentService.class, "DocumentService.label84",
							"操作类型参数[")
                            + _nTransmitType
                            + I18NMessage.get(DocumentService.class, "DocumentService.label85", "]无效！"));
		String sOperText = TRANSMIT_TYPE_TEXT[_nTransmitType - 1];
		Reports currReports = new Reports(sOperText + I18NMessage.get(DocumentService.class, "DocumentService.label86", "文档."));
		if (_sToChannelIds == null || _sToChannelIds.trim().length() == 0)
		{
			currReports.addWarnedReport(I18NMessage.get(
			        DocumentService.class, "DocumentService.label99", "欲")
			        + sOperText + I18NMessage.get(DocumentService.class,
                            "DocumentService.label100", "的目标频道Id序列为空！"), null);
			return currReports;
		}
		Channel fromChannel = null;
		if (_nFromChannelId > 0)
		{
			fromChannel = Channel.findById(_nFromChannelId);
			if (fromChannel == null)
                throw new WCMException(10, I18NMessage.get(
		                DocumentService.class, "DocumentService.label101", "指定频道为空，无法执行") + sOperText
		                + I18NMessage.get(DocumentService.class,
		                        "DocumentService.label102", "操作！"));
		}
		Channels toChannels = Channels.findByIds(
		        ContextHelper.getLoginUser(), _sToChannelIds);
		if (toChannels == null || toChannels.isEmpty())
		{
			currReports.addWarnedReport(I18NMessage.get(DocumentService.class,
                    "DocumentService.label103", "没有要") + sOperText + I18NMessage.get(DocumentService.class,
                            "DocumentService.label104", "的目标频道！"), null);
			return currReports;
		}
		Documents fromDocs = null;
		// With no document ids, a source channel is required. Copy loads every document of that
		// channel. Move hands the whole channel to moveAllDocuments and returns its Reports. Quote
		// and mirror throw code 10.
		if (_sDocumentIds == null || _sDocumentIds.trim().length() == 0)
		{
			if (fromChannel == null)
                throw new WCMException(10, I18NMessage.get(
		                DocumentService.class, "DocumentService.label99", "欲") + sOperText
		                + I18NMessage.get(DocumentService.class,
		                        "DocumentService.label105", "的文档Id序列为空！"));
			switch (_nTransmitType)
			{
				case TRANSMIT_TYPE_COPY:
					fromDocs = m_oDocumentMgr.getDocuments(
					        fromChannel, null);
					break;
				case TRANSMIT_TYPE_MOVE:
					return moveAllDocuments(
					        currReports, fromChannel, toChannels);
				default:
					throw new WCMException(10, I18NMessage.get(
			                DocumentService.class, "DocumentService.label99", "欲") + sOperText
			                + I18NMessage.get(DocumentService.class,
			                        "DocumentService.label105", "的文档Id序列为空！"));
			}
		}
		else
		{
			// 频道Id为0、-1或-2时,在所有频道范围内查找文档
			if (_nFromChannelId == 0 || _nFromChannelId == -2
			        || _nFromChannelId == -1)
			{
				fromDocs = Documents.findByIds(
				        getLoginUser(), _sDocumentIds);
			}
			else
			{
				// The ids are cut down by toSafeIdList before they are pasted into the SQL
				// condition, and the query is limited to the source channel's documents.
				WCMFilter fromFilter = new WCMFilter("", "DocId IN("
				        + toSafeIdList(_sDocumentIds) + ")", "");
				fromDocs = m_oDocumentMgr.getDocuments(
				        fromChannel, fromFilter);
			}
		}
		// If no document is found, whether from an empty channel or from ids that match nothing,
		// only a warning is added.
		if (fromDocs == null || fromDocs.isEmpty())
		{
			currReports.addWarnedReport(I18NMessage.get(DocumentService.class,
                    "DocumentService.label103", "没有要") + sOperText + I18NMessage.get(DocumentService.class,
                            "DocumentService.label106", "的文档！"), null);
			return currReports;
		}
		// Same last-to-first order as the other transmitTo. When the documents were found across
		// all channels, the null fromChannel is what the per-document helpers receive as the
		// source channel.
		for (int nDoc = fromDocs.size() - 1; nDoc >= 0; nDoc--)
		{
			Document fromDoc = (Document)fromDocs.getAt(nDoc);
			for (int nChnl = 0; nChnl < toChannels.size(); nChnl++)
			{
				Channel toChnl = (Channel)toChannels.getAt(nChnl);
				switch (_nTransmitType)
				{
					case TRANSMIT_TYPE_COPY:
						currReports.merge(copyTo(fromDoc, fromChannel,
						        toChnl));
						break;
					case TRANSMIT_TYPE_MOVE:
						currReports.merge(moveTo(fromDoc, fromChannel,
						        toChnl));
						break;
					case TRANSMIT_TYPE_QUOTE:
						currReports.merge(quoteTo(fromDoc, fromChannel,
						        toChnl));
						break;
					case TRANSMIT_TYPE_MIRROR:
						currReports.merge(mirroTo(fromDoc, fromChannel,
						        toChnl));
						break;
					default:
						currReports
						        .addFailedReport(
                                        I18NMessage.get(DocumentService.class, "DocumentService.label91", "无效的操作类型，无法进行操作！"),
						                null);
				}
			}
		}
		return currReports;
	}

	/**
	 * 只保留Id序列中的整数Id，避免拼接到SQL中时被注入
	 * 
	 * @param _sIds
	 *            以逗号分隔的Id序列
	 * @return 只包含整数Id的序列
	 */
	private String toSafeIdList(String _sIds)
	{
		// Each comma-separated token is trimmed and kept only if it is an optional minus sign
		// followed by digits. For example " 5,abc, -2 ,3;1" gives the tokens "5", "abc", "-2" and
		// "3;1", and the result is "5,-2".
		StringBuffer buff = new StringBuffer();
		String[] arIds = _sIds.split(",");
		for (int i = 0; i < arIds.length; i++)
		{
			String sId = arIds[i].trim();
			if (!sId.matches("-?\\d+")) continue;
			// A comma is written only between kept ids, so dropped tokens leave no empty slots or
			// trailing comma.
			if (buff.length() > 0) buff.append(",");
			buff.append(sId);
		}
		return buff.toString();
	}

	/**
	 * 将一个频道所有的文档移到输入的频道
	 * 
	 * @param currReports
	 *            统计结果集合
	 * @param _fromChannel
	 *            源频道
	 * @param _toChannels
	 *            目标频道集合
	 */
	private Reports moveAllDocuments(Reports currReports,
	        Channel _fromChannel, Channels _toChannels) throws WCMException
	{
		// The source channel needs right 56. Each non-null target needs right 31 and gets its own
		// moveAllDocumentsToChannel call from the same source. A denied target returns at once, so
		// targets before it have already received the documents and later ones are not tried.
		if (!validateRight(getLoginUser(), _fromChannel, 56))
		{
			currReports.addFailedReport(
					I18NMessage.get(DocumentService.class,
                            "DocumentService.label107", "您无权移动")
                            + _fromChannel
                            + I18NMessage.get(DocumentService.class,
                                    "DocumentService.label108", "的文档!"), null);
			return currReports;
		}
		int nSize = _toChannels.size();
		for (int i = 0; i < nSize; i++)
		{
			Channel channel = (Channel)_toChannels.getAt(i);
			if (channel != null)
			{
				if (!validateRight(getLoginUser(), channel, 31))
				{
					currReports
							.addFailedReport(
									I18NMessage.get(
											DocumentService.class,
											"DocumentService.label109",
											"您无权往")
											+ channel
											+ I18NMessage.get(
													DocumentService.class,
													"DocumentService.label110",
													"添加文档!"), null);
					return currReports;
				}
				m_oDocumentMgr.moveAllDocumentsToChannel(_fromChannel, channel);
				currReports.addSucessedReport(I18NMessage.get(
				        DocumentService.class,
				        "DocumentService.label111", "成功移动频道[")
				        + _fromChannel.getName()
				        + I18NMessage.get(DocumentService.class,
				                "DocumentService.label112",
				                "]的全部文档到指定频道[") + channel.getName() + "]");
			}
		}
		return currReports;
	}
	
	public ChnlDoc findChnldoc(int _currDocumentId, int _currChannelId)
			throws WCMException
	{
		// Both ids are resolved with findById and handed to findChnlDoc as they come back.
		return m_oDocumentMgr.findChnlDoc(Document
				.findById(_currDocumentId), Channel
				.findById(_currChannelId));
	}

	public Documents getRecycleDocuments(BaseChannel _channelOrSite,
			WCMFilter _filter) throws WCMException
	{
		// A null channel or site throws code 200006; the filter is passed to the manager
		// unchanged.
		if (_channelOrSite == null)
			throw new WCMException(200006,
                    I18NMessage.get(DocumentService.class,
                            "DocumentService.label113", "没有找到指定的频道"));
		return m_oDocumentMgr.getRecycleDocuments(_channelOrSite, _filter);
	}
	
	public Documents getAllRelatedDocumentsByKeywords(String _sKeywords, 
			int _nExcludeDocId, WCMFilter _filter) throws WCMException
	{
		// Passes the keyword string, the document id to leave out and the filter straight to the
		// keyword manager.
		return m_oDocKeywordMgr.getAllRelatedDocumentsByKeywords(_sKeywords, 
				_nExcludeDocId, _filter);
	}

	public Document saveInfoViewDocument(Document _document,
			org.dom4j.Document _contentXmlDoc) throws WCMException
	{
		// Passes an empty flow-context map into the map-taking overload that does the full form
		// save.
		return saveInfoViewDocument(_document, _contentXmlDoc, new HashMap(0));
	}

	public Document saveInfoViewDocument(Document _document,
			org.dom4j.Document _contentXmlDoc, String _sFlowContextInfo)
			throws WCMException
	{
		// Parses the flow-context string into a map with the same helper as save and then uses the
		// map overload.
		Map flowContextInfoMap = WCMProcessServiceHelper
		        .makeFlowContextInfoMap(_sFlowContextInfo);
		return saveInfoViewDocument(_document, _contentXmlDoc,
		        flowContextInfoMap);
	}

	public Document saveInfoViewDocument(Document _document,
	        InfoView _oInfoView, Map _oInfoViewData) throws WCMException
	{
		// Builds a form document from its InfoView template and a data map. The template is filled
		// with the data and turned into HTML content, then the document is saved with the filled
		// XML. New documents with serial numbering then get a serial, a title is derived from the
		// filled XML, and the document is saved once more.
		if (_document == null || _oInfoViewData == null
		        || _oInfoView == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label114",
			                "无效的文档对象[null],无法保存!"));
		// The InfoView id is stored as the document flag; synInfoViewFieldValue later reads that
		// flag back as the InfoView id to find its value creators.
		_document.setFlag(_oInfoView.getId());
		Channel docChannel = _document.getChannel();
		if (docChannel == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label115", "文档的所属频道不存在!"));
		// Only documents whose channel has type 13 are accepted; any other type throws code 10,
		// and the later saveInfoViewDocument overload applies the same check.
		if (13 != docChannel.getType())
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label116", "要保存的文档不是一个有效的表单文档!"));
		InfoViewMgr oInfoViewMgr = (InfoViewMgr)DreamFactory
		        .createObjectById("InfoViewMgr");
		// The template file of the InfoView is resolved to an absolute path, and a new DOM is
		// parsed from it on each call, so the template file itself is never changed.
		String sFile = oInfoViewMgr.getAbsolutePath(
		        _oInfoView, _oInfoView.getTemplateFile());
		
		// 将模板信息解析成DOM
		org.dom4j.Document dom4jDocument = InfoViewHelper
		        .buildDOM4JDocument(sFile);
		
		Element rootElement = dom4jDocument.getRootElement();
		
		// 填充数据
		fillDomData(rootElement, _oInfoViewData, null);

		// 呼叫helper对象对内容进行格式化
		String sDocContent = getInfoViewDataHelper().buildContent(
		        _oInfoView, _document, dom4jDocument);
		// The HTML content is set before the inner save, so that save stores both this HTML and
		// the XML content it writes.
		_document.setHtmlContent(sDocContent);
		_document = saveInfoViewDocument(_document, dom4jDocument);
		IInfoViewService oInfoViewService = ServiceHelper
		        .createInfoViewService();
		// The add-mode check runs after the inner save. When the InfoView uses numbering, the
		// serial is stored in the DOCNO property and also written into the first element named by
		// the serial field.
		if (_document.isAddMode() && _oInfoView.hasDocSerial())
		{
			// 处理编号
			String serial = oInfoViewService
			        .getInfoViewSerial(_oInfoView);
			_document.setProperty("DOCNO", serial);
			// 处理在自定义表单中的编号保存
			String serialField = _oInfoView.getSerialField();
			if (!CMyString.isEmpty(serialField))
			{
				Node serialNode = dom4jDocument
				        .selectSingleNode("//" + serialField);
				if (serialNode != null) serialNode.setText(serial);
			}
		}

		// 生成新的标题
		String sNewTitle = oInfoViewService.getDocumentTitle(
		        _oInfoView, dom4jDocument);
		// An empty generated title is replaced with a fixed localized default label.
		if (CMyString.isEmpty(sNewTitle))
		{
			sNewTitle = I18NMessage.get(DocumentService.class,
			        "DocumentService.label117", "自定义表单数据");
		}
		_document.setTitle(sNewTitle);
		// This second save goes straight to DocumentMgr, with no right check, log record or
		// workflow step.
		m_oDocumentMgr.save(_document); // 重新保存
		return _document;
	}

	/**
	 * 将Map中的数据填充到DOM4J解析出来的内存中
	 * 
	 * @param _rootElement
	 * @param _infoViewData
	 * @param _sXpath
	 */
	private void fillDomData(Element _rootElement, Map _infoViewData,
	        String _sXpath)
	{
		// Recursive fill: every leaf element looks up its value in the data map, and any value
		// found replaces the leaf's content as CDATA. A leaf with no matching key keeps its
		// template content, and elements with children are only walked, never written.
		List childElements = _rootElement.elements();
		if (childElements.size() == 0)
		{
			// 依据xpath获取到数据中的元素，并将其填入该DOM对应节点中
			if (_sXpath != null)
			{
				// With a path, the leaf name is appended and every slash with an optional
				// namespace prefix becomes an underscore. For example "x/ns:y" plus leaf "z"
				// becomes "x/ns:y/z" and then "x_y_z".
				_sXpath += "/" + _rootElement.getName();
				//去掉命名空间前缀
				_sXpath = _sXpath.replaceAll("/([^:]*:)?", "_");
			}
			else
			{
				// With no path, the key is the bare leaf name with any prefix removed, so a leaf
				// "ns:title" is looked up as "title". The path stays null all the way down from a
				// null first call, so such fills key on leaf names alone.
				_sXpath = _rootElement.getName().replaceAll("([^:]*:)?", "");
			}
			Object oElementData = _infoViewData.get(_sXpath);
			if (oElementData != null)
			{
				// The old content is cleared before the CDATA is added, so template text and
				// earlier children do not remain beside the new value.
				_rootElement.clearContent();
				_rootElement.addCDATA(oElementData
				        .toString());
			}
		}
		else
		{
			Iterator iter = childElements.iterator();
			while (iter.hasNext())
			{
				Element oElement = (Element)iter.next();
				if (_sXpath != null){
					_sXpath += "/"+oElement.getName();
				}
				fillDomData(oElement, _infoViewData, _sXpath);
			}
		}
	}

	public Document saveInfoViewDocument(Document _document,
			org.dom4j.Document _contentXmlDoc, Map _hFlowContextInfo)
			throws WCMException
	{
		// Stores a form document from its content XML. The steps are: merge in old nodes when
		// editing, pull appendix markers out of the XML, set the XML as content, sync field
		// values, save, then match the extracted appendixes to the stored ones by file name. New
		// documents are then put into workflow.
		if (_document == null || _contentXmlDoc == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label114",
			                "无效的文档对象[null],无法保存!"));
		Channel docChannel = _document.getChannel();
		if (docChannel == null)
			throw new WCMException(20,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label115", "文档的所属频道不存在!"));
		if (13 != docChannel.getType())
			throw new WCMException(10,
			        I18NMessage.get(DocumentService.class,
			                "DocumentService.label116", "要保存的文档不是一个有效的表单文档!"));
		// 内容的DOM文档
		org.dom4j.Document dom4jDocument = _contentXmlDoc;
		IInfoViewService oInfoViewService = ServiceHelper
		        .createInfoViewService();
		boolean bAddMode = _document.isAddMode(); // 判断新增与修改
		// For an existing document, nodes found only in the stored content are copied into the new
		// XML, so fields the submitted XML leaves out keep their old values.
		if (!bAddMode)
		{
			// 编辑情况下从数据库里取出信息,补上新文档中缺少的节点
			dom4jDocument = recoverWithOldDoc(dom4jDocument,
					oInfoViewService
			                .getDOM4JDocument(_document.getContent()));
		}
		// 1. 文件信息
		List fileNodes = dom4jDocument.selectNodes("//@trs_is_inline_file");
		List fileAppendixes = processAppendix(fileNodes,
		        10);
		// 2. 图片信息
		List picNodes = dom4jDocument
		        .selectNodes("//@trs_is_inline_image");
		List picAppendixes = processAppendix(picNodes,
		        20);
		// 3. 远程图片信息
		List linkNodes = dom4jDocument
		        .selectNodes("//@trs_is_linked_image");
		List linkAppendixes = processAppendix(linkNodes,
		        40);
		// 需要保存的所有的附件信息
		List result = new ArrayList();
		result.addAll(fileAppendixes);
		result.addAll(picAppendixes);
		result.addAll(linkAppendixes);
		
		// 不需要删除的附件
		Map oNeedNotDeleteApds = new HashMap();

		// 4. 去除属性中缓存的DOM4J对象
		if (_document.getProperties() != null) 
            _document.getProperties().remove(getInfoViewDataHelper().getKEY_DOM4J());
        if (_document.getNewProperties()!= null)
            _document.getNewProperties().remove(
                    getInfoViewDataHelper().getKEY_DOM4J());
		// The content is set before the field sync, so the value creators work on this XML.
		_document.setContent(dom4jDocument.asXML());
		// 同步表单中自定义字段的值
		_document = synInfoViewFieldValue(_document);

		// Saved without a right check and with null appendix and relation lists; the appendixes
		// are matched by hand below against what the save left in store.
		save(_document, null, null, _hFlowContextInfo, false);
		Appendixes tempApds = getAppendixes(_document);
		System.out.println();
		Appendix anOldAppendix = null;
		Map hRawAppendixes = new HashMap();
		if (tempApds != null && tempApds.size() > 0)
		{
			// 按附件文件名建立原有附件的索引
			for (int i = 0; i < tempApds.size(); i++)
			{
				anOldAppendix = (Appendix)tempApds.getAt(i);
				if (anOldAppendix == null) continue;
				// Stored appendixes are indexed by file name; when two share a name, the later one
				// replaces the earlier in the map.
				hRawAppendixes.put(anOldAppendix.getFile(), 
						anOldAppendix);
			}
		}
		User loginUser = getLoginUser();
		// The document id is read after the save and given to appendixes that have no stored
		// match.
		int docId = _document.getId();
		// 5. 保存所有附件信息
		Appendix appendix = null;
		for (int i = 0; i < result.size(); i++)
		{
			appendix = (Appendix)result.get(i);
			String sApdSrc = appendix.getFile();
			anOldAppendix = (Appendix)hRawAppendixes.get(sApdSrc);
			// A stored appendix with the same file name is reused in place of the newly built one
			// and taken out of the index, which keeps it from the deletion below. An unmatched new
			// appendix just gets the document id.
			if (anOldAppendix != null)
			{
				appendix = anOldAppendix;
				appendix.canEdit(loginUser);
				hRawAppendixes.remove(sApdSrc);
			}
			else
			{
				appendix.setDocId(docId);
			}
			// Every kept or new appendix is marked as used by the document's current version and
			// given its position in the combined list as serial number.
			appendix.setUsedByVersion(_document.getVersion(), true);
			appendix.setSerialNo(i);
			appendix.save(loginUser);
		}
		// 将已经没用的附件删掉
		Collection values = hRawAppendixes.values();
		Iterator it = values.iterator();
		while (it.hasNext())
		{
			anOldAppendix = (Appendix)it.next();
			if (oNeedNotDeleteApds.containsKey(anOldAppendix.getFile())) {
				continue;
			} else {	
				anOldAppendix.delete(loginUser);
			}
		}
		result.clear();
		// 只有新建文档才向工作流发消息
		if (bAddMode)
		{
			try
			{
				WCMProcessServiceHelper.startDocumentInFlow(getLoginUser(),
						_document, _hFlowContextInfo);
			}
			catch (Throwable ex)
			{
				ServiceInvocationException exp = new ServiceInvocationException(I18NMessage
				        .get(DocumentService.class,
				                "DocumentService.label120", "文档["   )
				        + _document.getTitle()
				        + "-"
				        + _document.getId()
				        + I18NMessage
				                .get(
				                        DocumentService.class,
				                        "DocumentService.label121",
				                        "]已经保存成功，但因您的工作流设置有误，将其投入流转失败！请联系管理员检查工作流，修正后将文档重新投入流转！"),
				        ex);
				exp.setErrorCode("17080");
				throw exp;
			}
		}
		return _document;
	}
	
	/**
	 * 将旧文档中有而新文档中没有的节点补充到新文档中
	 * @param dom4jDocument 新文档
	 * @param document 旧文档
	 * @return 补充后的新文档
	 */
	private org.dom4j.Document recoverWithOldDoc(
			org.dom4j.Document dom4jDocument, org.dom4j.Document document) 
	{
		// The old document's root is walked, and its missing nodes are added to the new document
		// in place. The new document object itself is returned.
		Element eleR1 = document.getRootElement();
		Element eleR2 = dom4jDocument.getRootElement();
		this.asynNode(eleR1, eleR2);
		return dom4jDocument;
	}

	/**
	 * For each child of the old element, the first child of the new element with the same name is
	 * found. If none exists a deep copy is appended; if one exists the walk goes into it. For
	 * example old <r><a/><b><c/></b></r> merged into new <r><b/></r> gives <r><b><c/></b><a/></r>.
	 * Existing text is never overwritten.
	 */
	private void asynNode(Element e1, Element e2)
	{
		List childNodes = e1.elements();
		if (childNodes.size() == 0) return;
		Iterator iter = childNodes.iterator();
		while (iter.hasNext())
		{
			Element child1 = (Element)iter.next();
			String name = child1.getName();
			Element child2 = e2.element(name);
			if (child2 == null) {
				e2.add(child1.createCopy());
			} else {
				asynNode(child1, child2);
			}
		}
	}
	
	/**
	 * 用文档中的原值还原标记为不可读的字段
	 * @param dom4jDocument
	 * @param _document
	 * @param oMayBeAppendix
	 * @throws WCMException
	 */
	private void recoverUnReadFields(org.dom4j.Document dom4jDocument,
			Document _document, Map oMayBeAppendix) throws WCMException     
	{
		// Every element that carries the unreadable-field marker attribute is refilled from the
		// document's stored values through renderWithOldValue.
		List linkUnReadableNodes = dom4jDocument.selectNodes(
				"//@trs_unreadable_field");
		Iterator iter = linkUnReadableNodes.iterator();
		while (iter.hasNext())
		{
			Node node = (Node)iter.next();
			Element element = node.getParent();
			renderWithOldValue(element, _document, oMayBeAppendix);
		}
	}
	
	/**
	 * 用文档中的原值填充元素及其子元素
	 * @param element
	 * @param _document
	 * @param oMayBeAppendix
	 * @throws WCMException
	 */
	private void renderWithOldValue(Element element, Document _document,
			Map oMayBeAppendix) throws WCMException
	{
		// Leaves take their value from the InfoView data helper by element name, and it replaces
		// the content as CDATA. Values beginning with "W0" or "P0", the same prefixes
		// processAppendix uses as path flags, are recorded as keys with empty values in the given
		// map.
		List childNodes = element.elements();
		if (childNodes.size() == 0)
		{
			// 依据字段名取出文档中的原值，并将其填入该DOM对应节点中
			String sName = element.getName();
			if (sName != null)
			{
				String sLastValue = getInfoViewDataHelper()
						.getFieldValue(_document,sName);
				element.clearContent();
				element.addCDATA(sLastValue);
				if (oMayBeAppendix != null && sLastValue != null)   
				{
					if (sLastValue.startsWith("W0")
							|| sLastValue.startsWith("P0"))
					{
						oMayBeAppendix.put(sLastValue,"");
					}
				}

			}
		}
		else
		{
			Iterator iter = childNodes.iterator();
			while (iter.hasNext())
			{
				Element childElement = (Element)iter.next();
				renderWithOldValue(childElement, _document, oMayBeAppendix);
			}
		}
	}

	/**
	 * Turns each marker attribute into a new unsaved Appendix. The owning element's trimmed text
	 * is the source file, its name is the related column, and its FileName attribute is the
	 * description, falling back to the source file. The marker attribute is detached from the DOM.
	 */
	public List processAppendix(List nodes, int nFlag)
	        throws WCMException
	{
		List appendixes = new ArrayList(nodes.size());
		Node tempNode = null;
		String srcfile = null;
		String sRelatedColumn = null;
		Appendix appendix = null;
		Element parent = null;
		// Flag 20 uses path flag "W0" and every other flag uses "P0"; flag 40 never reaches
		// processAppendixFile, so the path flag matters only for flags 10 and 20.
		String pathFlag = (nFlag == 20) ? "W0"
		        : "P0";
		String sFileDesc = null;
		for (int i = 0; i < nodes.size(); i++)
		{
			tempNode = (Node)nodes.get(i);
			parent = tempNode.getParent();
			srcfile = parent.getTextTrim();
			sRelatedColumn = parent.getName();
			sFileDesc = parent.attributeValue("FileName");
			
			// 将该节点从DOM文档中去除
			tempNode.detach();

			appendix = new Appendix();
			appendix.setFlag(nFlag);
			appendix.setSrcFile(srcfile);
			// 如果是外部链接图片，则不用处理
			String appendixFile = srcfile;
			// Linked images keep their source as the appendix file. Other types are stored through
			// processAppendixFile, and the element's text is replaced with the stored name, so the
			// saved XML points at the stored file.
			if (nFlag != 40)
			{
				// 处理附件
				appendixFile = processAppendixFile(srcfile, pathFlag);
				parent.setText(appendixFile);
			}
			appendix.setFile(appendixFile);
			// The extension is taken from the source file name, not from the stored name.
			appendix.setFileExt(CMyFile.extractFileExt(srcfile));
			appendix.setDesc(CMyString.showNull(sFileDesc, srcfile));
			appendix.setRelatedColumn(sRelatedColumn);
			appendixes.add(appendix);
		}
		return appendixes;
	}

	private String processAppendixFile(String srcFile, String pathFlag)
	        throws WCMException
	{
		// A source that FilesMan already accepts as a valid file for the path flag is returned
		// unchanged; anything else is copied, and the name returned by copyWCMFile is used.
		FilesMan filesMan = FilesMan.getFilesMan();
		if (FilesMan.isValidFile(srcFile, pathFlag))
		{
			return srcFile;
		}
		return filesMan.copyWCMFile(srcFile, pathFlag);
	}

	private InfoViewDataHelper getInfoViewDataHelper() throws WCMException
	{
		// The helper implementation is found at run time. When none is registered, every form path
		// that needs it fails here with a WCMException.
		InfoViewDataHelper helper = (InfoViewDataHelper)DiscoveryFactoryBuddy
		        .getImplementor(InfoViewDataHelper.class);
		if (helper == null)
			throw new WCMException(I18NMessage.get(DocumentService.class,
			        "DocumentService.label119", "没有安装表单选件！请正确安装后再使用该选项功能！"));
		return helper;
	}

	private boolean validateRight(User _user, CMSObj _obj, int _nRightIndex) 
			throws WCMException
	{
		// Every right check in this service that does not go through DocumentAuthServer ends here,
		// with the caller giving the right index.
		return AuthServer.hasRight(_user, _obj, _nRightIndex);	
	}
	
	/**
	 * 依次调用表单的字段值生成器，在保存文档前同步表单中自定义字段的值
	 * 
	 * @param _document
	 * @return document
	 */
	private Document synInfoViewFieldValue(Document _document)
			throws WCMException
	{
		// The document flag is read as the InfoView id, which the InfoView overload of
		// saveInfoViewDocument sets. A null creator list returns the document unchanged. Each
		// creator runs set, build updater, set values and update in that order. The document it
		// returns is passed to the next creator, so with creators A then B, B works on A's result.
		int nInfoViewId = _document.getFlag();
		List listCreator = InfoViewFieldValueCreatorFactory.createValueCreator(nInfoViewId);
		if (listCreator == null)
		{
			return _document;
		}

		BaseInfoViewFieldValueCreator creator ;
		int length = listCreator.size();
		for (int i = 0; i < length; i++)
		{
			creator = (BaseInfoViewFieldValueCreator) listCreator.get(i);
			creator.setDocument(_document);
			creator.createInfoviewXMLDataUpdator();
			creator.setInfoViewFieldValueBeforeSaveDoc();
			creator.updateDocument();
			_document = creator.getDocument();
		}
		return _document;
	}
}
