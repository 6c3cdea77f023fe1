/*
 * Copies, quotes or mirrors documents and metadata records from a source channel into target
 * channels, following the ChannelSyn rules whose SRCCHANNEL is that channel. Work enters through
 * the add/modify listener callbacks, the public synContent overloads and the manual rule-driven
 * synContent(ChannelSyn). Each per-rule private synContent filters by time window, creation time,
 * sync type, target channel, status list and an optional SQL condition, then transmits the content
 * and may queue a publish task. Each transmit writes a DocumentSyn row for the target channel and
 * source id, and DocumentSyn.isSyned is checked first, so the same content is not sent twice to
 * one channel. The constructor builds the relation, appendix and reply managers; DocumentMgr is
 * created on first use and shared by all paths.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMProcessServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObjDefaultImpl;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskDispatcher;
import com.calbedor.components.common.publish.domain.taskdispatch.IPublishTaskMgr;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.common.publish.persistent.taskdispatch.PublishTask;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.metadata.definition.IMetaDataDefCacheMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.metadata.definition.MetaViewField;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChannelSyn;
import com.calbedor.components.wcm.content.persistent.ChannelSyns;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentSyn;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyBitsValue;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * 内容同步管理器。
 */
public class ContentSynMgr implements IContentSynMgr,
		IObjectLCListenerOnAdd, IObjectLCListenerOnModify {
	private static Logger logger = Logger
			.getLogger(ContentSynMgr.class);

	/**
	 * Filled on first use by getDocumentMgr and reused for this instance's lifetime.
	 */
	private DocumentMgr m_currDocumentMgr=null;

	/**
	 * Used only by transmitDocument's plain-document copy branch, to carry appendixes, relations
	 * and replies over to the new document.
	 */
	private AppendixMgr m_oAppendixMgr = null;

	private DocReplyMgr m_oDocReplyMgr = null;

	private RelationMgr m_oRelationMgr = null;

	public ContentSynMgr() {
		this.m_oRelationMgr = (RelationMgr) DreamFactory
				.createObjectById("RelationMgr");
		this.m_oAppendixMgr = (AppendixMgr) DreamFactory
				.createObjectById("AppendixMgr");
		this.m_oDocReplyMgr = (DocReplyMgr) DreamFactory
				.createObjectById("DocReplyMgr");
	}

	/**
	 * 同步内容（在用户新增、修改内容时都会调用此方法，提供给接受同步的内容一次获取已同步内容列表机会） 同步一篇文档
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _document
	 *            同步的文档对象
	 */
	public void synContent(String _sSynType, Document _document)
			throws WCMException {
		// Passes true for the ignore-publish flag, so this entry point never queues a publish
		// task, even for the PUBLISH type.
		synContent(_sSynType, _document, true);
	}

	/**
	 * 文档从一个栏目同步到多个栏目(开放扩展接口)
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)
	 * @param _channel
	 *            原始栏目对象
	 * @param _document
	 *            同步的文档对象
	 */
	public void synContent(String _sSynType, Channel _channel,
			Document _document, boolean _bIgnorePublishAction)
			throws WCMException {
		if (_channel == null || _document == null)
			return;
		int nSrcChannelId = _channel.getId();

		// check the document is in the channel
		ChnlDoc chnldoc = ChnlDoc.findByDocAndChnl(_document, _channel);
		// Sync only happens when a ChnlDoc row links the document to this channel; a document not
		// placed in the channel is skipped silently.
		if (chnldoc == null)
			return;

		// open syns
		WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
		filter.addSearchValues(nSrcChannelId);
		ChannelSyns syns = ChannelSyns.openWCMObjs(null, filter);
		if (syns.isEmpty())
			return;

		// do syn by syns

		int nSize = syns.size();

		// Rules run one after another; an exception thrown by one rule leaves the remaining rules
		// unprocessed.
		for (int oI = 0; oI < nSize; oI++) {
			ChannelSyn syn = (ChannelSyn) syns.getAt(oI);
			synContent(_sSynType, _channel, _document, syn,
					_bIgnorePublishAction);
		}// endof do syn by syns
	}

	/**
	 * 文档从一个栏目同步到多个栏目
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _document
	 *            同步的文档对象
	 */
	public void synContent(String _sSynType, Document _document,
			boolean _bIgnorePublishAction) throws WCMException {
		// The source channel comes from the document itself, and unlike the Channel overload no
		// ChnlDoc link is checked.
		int nSrcChannelId = _document.getChannelId();

		// check channel id
		if (nSrcChannelId <= 0)
			return;

		Channel oSrcChannel = _document.getChannel();
		if (oSrcChannel == null)
			return;

		// open syns
		WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
		filter.addSearchValues(nSrcChannelId);
		ChannelSyns syns = ChannelSyns.openWCMObjs(null, filter);
		if (syns.isEmpty()) {
			return;
		}

		// do syn by syns
		_sSynType = _sSynType.toUpperCase();
		int nSize = syns.size();

		for (int oI = 0; oI < nSize; oI++) {
			ChannelSyn syn = (ChannelSyn) syns.getAt(oI);
			synContent(_sSynType, oSrcChannel, _document, syn,
					_bIgnorePublishAction);
		}
	}

	/**
	 * 同步文档。
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _oSrcChannel
	 *            原始栏目对象
	 * @param _document
	 *            同步的文档对象
	 * @param _syn
	 *            文档同步关系对象
	 * @param _bIgnorePublishAction
	 *            忽略发布操作
	 * @throws WCMException
	 */
	private void synContent(String _sSynType, Channel _oSrcChannel,
			Document _document, ChannelSyn _syn, boolean _bIgnorePublishAction)
			throws WCMException {
		logger.debug("do syn[" + _document + "] ....");
		if (_syn == null)
			return;
		logger.debug("to channel[ID=" + _syn.getToChannelId() + "]");

		// check time effect pared
		CMyDateTime now = CMyDateTime.now();
		// The rule is active only while StartTime <= now <= EndTime; outside that window nothing
		// is transmitted.
		if (_syn.getStartTime().compareTo(now) > 0)
			return;
		if (_syn.getEndTime().compareTo(now) < 0)
			return;
		logger.debug("synContent.1");
		// Documents created before the rule's DocStartTime are left out.
		if (_syn.getDocStartTime().compareTo(_document.getCrTime()) > 0)
			return;
		logger.debug("synContent.2");
		// check synType
		String sSynTypes = _syn.getPropertyAsString("SynTypes", "NEW");
		sSynTypes = sSynTypes.toUpperCase();
		_sSynType = _sSynType.toUpperCase();
		if (("," + sSynTypes + ",").indexOf("," + _sSynType + ",") < 0)
			return;

		logger.debug("synContent.3");
		// check to channel
		Channel toChannel = _syn.getToChannel();
		if (toChannel == null || toChannel.isDeleted())
			return;
		logger.debug("synContent.4");
		// check publish type
		if (_sSynType.equals("MODIFY")) {
			String sStatusIds = _syn.getStatusIds();
			if (("," + sStatusIds + ",")
					.indexOf("," + _document.getStatusId() + ",")
					< 0)
				return;
		}

		// check where expression
		String sWhereSQL = _syn.getWhereSql();
		// Evaluated against the source document id, not the target.
		if (!isMeetWith(_document.getId(), sWhereSQL))
			return;

		// do transmit
		int nType = _syn.getTransmitType();
		// Returns the new copy for type 1 and the source document for quote and mirror, so the
		// publish below acts on whichever of these is returned.
		Document oNewDocument = transmitDocument(_document, _oSrcChannel,
				toChannel, nType);

		// do publish
		if (!_bIgnorePublishAction && isDoPublish(_syn, _sSynType)) {
			publishNewContent(toChannel, oNewDocument);
		}
	}

	/**
	 * 将同步过的文档记录下来
	 * 
	 * @param _nTargetChannelId
	 *            目标栏目ID
	 * @param _nSynDocumentId
	 *            同步文档ID（始同步文档ID）
	 */
	private void recordTransmited(int _nTargetChannelId, int _nSynDocumentId)
			throws WCMException {
		// The row inserted here is what DocumentSyn.isSyned and the manual path's WCMDOCSYN "not
		// exists" clause look for to skip repeat transmits.
		DocumentSyn docsyn = new DocumentSyn();
		docsyn.setChannelId(_nTargetChannelId);
		docsyn.setDocumentId(_nSynDocumentId);
		docsyn.insert();
	}

	/**
	 * Lazy creation; the cached manager is shared by transmitDocument and the MetaViewData path.
	 */
	private DocumentMgr getDocumentMgr() {
		if (this.m_currDocumentMgr != null)
			return this.m_currDocumentMgr;
		this.m_currDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		return this.m_currDocumentMgr;
	}

	/**
	 * 新增对象时，将内容同步到所有接受同步的栏目
	 */
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		logger.debug("do syn[Type=" + _oObjAdded.getWCMType()
				+ "]......");
		try {
			switch (_oObjAdded.getWCMType()) {
			// Type 614 is handled as a ChnlDoc. Status 1028, the value the metadata paths label as
			// removing, is ignored.
			case 614: // ChnlDoc
				ChnlDoc chnlDoc = (ChnlDoc) _oObjAdded;
				if (chnlDoc.getStatusId() == 1028)
					return;
				logger.debug("DOCKIND=" + chnlDoc.getPropertyAsInt("DOCKIND", 0));
				// check is first doc
				if (chnlDoc.getPropertyAsInt("DOCKIND", 0) == 0)
					synContent("NEW", chnlDoc.getChannel(),
							chnlDoc.getDocument(), true);
				break;
			default:
				// Any other object is synced only when it is a generic CMS object stored in a
				// table whose name starts with WCMMetaTable.
				if (_oObjAdded instanceof CMSObjDefaultImpl && _oObjAdded.getDbTableName().startsWith("WCMMetaTable"))
					synContent("NEW", ((CMSObjDefaultImpl)_oObjAdded));
				break;
			}
		} catch (Throwable e) {
			logger.error("Fail to syn content", e);
		}// end try
	}

	/**
	 * 源数据同步功能
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _oMetaData
	 *            原数据对象
	 * @throws WCMException
	 */
	public void synContent(String _sSynType, CMSObjDefaultImpl _oMetaData)
			throws WCMException {
		// The record's MetaDataId is used as the document id. Only the listed columns are loaded,
		// enough for the status, channel and time checks.
		int nMetaDataId = _oMetaData.getPropertyAsInt("MetaDataId", 0);
		Document document = Document.findById(
				nMetaDataId,
				"DocId,DocStatus,DocType,DocKind,DocChannel,CrUser,CrTime,"
						+ "SiteId,DocRelTime,SrcSiteId,CRDEPT,DocVersion");

		// check document is Removing
		if (document.getStatusId() == 1028)
			return;

		// check channel id
		int nSrcChannelId = _oMetaData.getPropertyAsInt("ChannelId", 0);
		if (nSrcChannelId <= 0)
			return;

		Channel oSrcChannel = Channel.findById(nSrcChannelId);
		if (oSrcChannel == null)
			return;

		// open syns
		WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
		filter.addSearchValues(nSrcChannelId);
		ChannelSyns syns = ChannelSyns.openWCMObjs(null, filter);
		if (syns.isEmpty()) {
			return;
		}

		// do syn by syns
		_sSynType = _sSynType.toUpperCase();
		int nSize = syns.size();

		for (int oI = 0; oI < nSize; oI++) {
			ChannelSyn syn = (ChannelSyn) syns.getAt(oI);
			synContent(_sSynType, oSrcChannel, _oMetaData, document, syn);
		}
	}

	/**
	 * 同步源数据。
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _oSrcChannel
	 *            原始栏目对象
	 * @param _oMetaData
	 *            同步的源数据对象
	 * @param _document
	 * @param _syn
	 *            源数据同步关系对象
	 * @throws WCMException
	 */
	private void synContent(String _sSynType, Channel _oSrcChannel,
			CMSObjDefaultImpl _oMetaData, Document _document, ChannelSyn _syn)
			throws WCMException {
		// Same checks as the document path, except that DocStartTime is compared with the metadata
		// record's creation time. Publishing cannot be suppressed here.
		if (_syn == null)
			return;

		// check time effect pared
		CMyDateTime now = CMyDateTime.now();
		if (_syn.getStartTime().compareTo(now) > 0)
			return;
		if (_syn.getEndTime().compareTo(now) < 0)
			return;
		if (_syn.getDocStartTime().compareTo(_oMetaData.getCrTime()) > 0)
			return;

		// check synType
		String sSynTypes = _syn.getPropertyAsString("SynTypes", "NEW");
		sSynTypes = sSynTypes.toUpperCase();
		_sSynType = _sSynType.toUpperCase();
		if (("," + sSynTypes + ",").indexOf("," + _sSynType + ",") < 0)
			return;

		// check to channel
		Channel toChannel = _syn.getToChannel();
		if (toChannel == null || toChannel.isDeleted())
			return;

		// check publish type
		if (_sSynType.equals("MODIFY")) {
			String sStatusIds = _syn.getStatusIds();
			if (("," + sStatusIds + ",")
					.indexOf("," + _document.getStatusId() + ",")
					< 0)
				return;
		}

		// check where expression
		String sWhereSQL = _syn.getWhereSql();
		if (!isMeetWith(_document.getId(), sWhereSQL))
			return;

		// do transmit
		int nType = _syn.getTransmitType();
		Document oNewDocument = transmitDocument(_document, _oSrcChannel,
				toChannel, nType);

		// do publish
		if (isDoPublish(_syn, _sSynType)) {
			publishNewContent(toChannel, oNewDocument);
		}
	}

	private void publishNewContent(Channel _toChannel, Document _oNewDocument)
			throws WCMException {
		// Builds the publish folder for the target channel, then the content element inside that
		// folder.
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(_toChannel);
		IPublishContent content = PublishElementFactory.makeContentFrom(
				_oNewDocument, folder);

		// Full validation runs unless ignoring destination limits is on and status checking is
		// off. In that one case the only check is that the folder allows detail pages or the
		// content has a detail template.
		boolean bIgnoreDestRestrict = ConfigServer
				.getServer()
				.getSysConfigValue("PUB_CONT_IGONRE_DEST_RESTRICT", "false")
				.trim().equalsIgnoreCase("true");

		boolean bNeedStatusCheck = ConfigServer
				.getServer()
				.getSysConfigValue("DIRECTPUB_STATUS_CHECK", "false").trim()
				.equalsIgnoreCase("true");

		if (!bIgnoreDestRestrict || bNeedStatusCheck) {
			content.validateCanDoPub();
		} else {
			// only check that the folder allows detail pages
			IPublishFolder channel = content.getFolder();
			if (!channel.canDoDetailPageTask()
					&& content.getDetailTemplate() == null) {
				throw new WCMException(I18NMessage.get(PublishServer.class, "PublishServer.label7",
						"所在的Folder[") + channel.getInfo()
						+ I18NMessage.get(PublishServer.class, "PublishServer.label8", "]不允许发布细览！"));
			}
		}

		IPublishTaskMgr m_taskManager = (IPublishTaskMgr) DreamFactory
				.createObjectById("IPublishTaskMgr");
		IPublishTaskDispatcher m_taskDispatcher = (IPublishTaskDispatcher) DreamFactory
				.createObjectById("IPublishTaskDispatcher");
		// A null task means nothing is queued and the method returns without error.
		PublishTask task = m_taskManager
				.createContentPublishTask(content, 3);
		if (task == null)
			return;
		m_taskDispatcher.pushTask(task);
	}

	/**
	 * 判断是否需要做发布操作
	 * 
	 * @param _syn
	 *            同步关系
	 * @param _sCurrSynType
	 *            当前同步类型（new，modify，publish）
	 * @return
	 */
	private boolean isDoPublish(ChannelSyn _syn, String _sCurrSynType) {
		// Only the PUBLISH type may publish, and only when bit 0 of the rule's OperAfter value is
		// set. A rule without OperAfter reads as 0, so it never publishes.
		if (!_sCurrSynType.equals("PUBLISH"))
			return false;
		int nOperAfter = _syn.getPropertyAsInt("OperAfter", 0);
		CMyBitsValue oBitsValue = new CMyBitsValue(nOperAfter);
		// bit 0: publish after syn
		return oBitsValue.getBit(0);
	}

	private Document copyMetaViewData(int _nSrcMetaDataId, Document _document,
			Channel _toChannel) throws WCMException {
		// Loads the view data for the source id and delegates the actual copy.
		MetaViewData metaViewData = MetaViewData.findById(_nSrcMetaDataId);
		return copyMetaViewData(metaViewData, _document, _toChannel);
	}

	/**
	 * Clones the record, points it at the target channel and saves it as the logged-in user. It
	 * then reloads the saved record as a Document, optionally starts its workflow and copies
	 * appendixes. The reloaded Document is returned.
	 */
	private Document copyMetaViewData(MetaViewData _oMetaViewData,
			Document _document, Channel _toChannel) throws WCMException {
		User currUser = ContextHelper.getLoginUser();

		int nSrcMetaDataId = _oMetaViewData.getMetaDataId();

		MetaViewData newMetaViewData = (MetaViewData) _oMetaViewData
				.cloneToNewObj();

		MetaView view = _oMetaViewData.getMetaView();
		newMetaViewData.setMetaView(view);

		// setChannelId
		newMetaViewData.setProperty("channelId",
				_toChannel.getId());

		// For multi-table views, the relation row keyed by the source MetaDataId supplies the
		// WCMMETATABLE* columns. Fields not stored in the main table are then removed from the
		// clone, leaving only main-table values and those relation columns.
		if (view.isMultiTable()) {
			String sTableName = "WCMMetaRelation" + view.getId();
			CMSObjDefaultImpl oRelationTablePO = new CMSObjDefaultImpl(
					sTableName, "MetaDataId");
			boolean bFind = oRelationTablePO.loadById(nSrcMetaDataId, null);
			if (bFind) {
				for (Enumeration enPropNames = oRelationTablePO.getProperties()
						.keys(); enPropNames.hasMoreElements();) {
					String sPropName = (String) enPropNames.nextElement();
					// Property names are compared against the upper-cased prefix, so only relation
					// columns named with that prefix are carried over.
					if (!sPropName.startsWith("WCMMetaTable".toUpperCase()))
						continue;
					newMetaViewData.setProperty(sPropName, oRelationTablePO
							.getProperty(sPropName));
				}
			}

			IMetaDataDefCacheMgr m_oDataDefCacheMgr = (IMetaDataDefCacheMgr) DreamFactory
					.createObjectById("IMetaDataDefCacheMgr");
			HashMap hFields = m_oDataDefCacheMgr.getMetaViewFields(view.getId());
			for (Iterator iter = hFields.values().iterator(); iter.hasNext();) {
				MetaViewField field = (MetaViewField) iter.next();
				if (field == null || field.isFromMainTable())
					continue;
				newMetaViewData.removeProperty(field.getName());
			}
		}

		// Saving under the current login user; the clone's id is read right after this to load the
		// matching Document.
		newMetaViewData.save(currUser);

		// inflow document
		Document newDoc = Document.findById(newMetaViewData.getId(),
				"DocId,DocStatus,DocType,DocKind,DocChannel,DocVersion, CrUser,CrTime,SiteId");
		if (newDoc != null) {
			// Workflow start on copy is off unless the DOCUMENT_INFLOW_ONCOPY setting equals
			// "true", ignoring case.
			boolean bDocumentInFlowOnCopy = "true".equalsIgnoreCase(
					ConfigServer.getServer()
					.getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"));
			if (bDocumentInFlowOnCopy)
				WCMProcessServiceHelper.startDocumentInFlow(currUser, newDoc, true);
		}

		// Appendixes are copied only when the save gave the clone a new id. This branch uses a
		// fresh AppendixMgr rather than the field.
		if (_oMetaViewData.getId() != newMetaViewData.getId()) {
			// 如果复制的是元数据，则它的附件也要被复制进来
			AppendixMgr oAppendixMgr = (AppendixMgr) DreamFactory
					.createObjectById("AppendixMgr");
			oAppendixMgr.copyAppendixes(_document, newDoc);
		}

		return newDoc;
	}

	/**
	 * 源数据同步功能
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _oMetaData
	 *            源数据对象
	 * @throws WCMException
	 */
	public void synContent(String _sSynType, MetaViewData _oMetaData)
			throws WCMException {
		logger.debug("synContent.MetaViewData.1");
		// The document and the source channel id both come from the view data object.
		Document document = _oMetaData.getDocument();

		// check document is Removing
		if (document.getStatusId() == 1028)
			return;

		// check channel id
		int nSrcChannelId = _oMetaData.getChannelId();
		if (nSrcChannelId <= 0)
			return;

		Channel oSrcChannel = Channel.findById(nSrcChannelId);
		if (oSrcChannel == null)
			return;
		logger.debug("synContent.MetaViewData.2");
		// open syns
		WCMFilter filter = new WCMFilter("", "SRCCHANNEL=?", "");
		filter.addSearchValues(nSrcChannelId);
		ChannelSyns syns = ChannelSyns.openWCMObjs(null, filter);
		if (syns.isEmpty()) {
			return;
		}

		// do syn by syns
		_sSynType = _sSynType.toUpperCase();
		int nSize = syns.size();

		for (int oI = 0; oI < nSize; oI++) {
			ChannelSyn syn = (ChannelSyn) syns.getAt(oI);
			synContent(_sSynType, oSrcChannel, _oMetaData, document, syn);
		}
	}

	/**
	 * 同步源数据。
	 * 
	 * @param _sSynType
	 *            同步类型：new(新增)、modify(修改)、publish(发布)
	 * @param _oSrcChannel
	 *            原始栏目对象
	 * @param _oMetaData
	 *            同步的源数据对象
	 * @param _document
	 * @param _syn
	 *            源数据同步关系对象
	 * @throws WCMException
	 */
	private void synContent(String _sSynType, Channel _oSrcChannel,
			MetaViewData _oMetaData, Document _document, ChannelSyn _syn)
			throws WCMException {
		// Differs from the other per-rule paths: the already-synced check runs before the SQL
		// condition, the condition uses the MetaDataId property, and the transmit switch is done
		// here. Quote and mirror use the two-argument DocumentMgr calls.
		if (_syn == null)
			return;
		logger.debug("synContent.MetaViewData.syn.1");

		// check time effect pared
		CMyDateTime now = CMyDateTime.now();
		if (_syn.getStartTime().compareTo(now) > 0)
			return;
		if (_syn.getEndTime().compareTo(now) < 0)
			return;
		if (_syn.getDocStartTime().compareTo(_oMetaData.getCrTime()) > 0)
			return;
		logger.debug("synContent.MetaViewData.syn.2");
		// check synType
		String sSynTypes = _syn.getPropertyAsString("SynTypes", "NEW");
		sSynTypes = sSynTypes.toUpperCase();
		_sSynType = _sSynType.toUpperCase();
		if (("," + sSynTypes + ",").indexOf("," + _sSynType + ",") < 0)
			return;
		logger.debug("synContent.MetaViewData.syn.3");
		// check to channel
		Channel toChannel = _syn.getToChannel();

		if (toChannel == null || toChannel.isDeleted()) {
			return;
		}

		// Defaults to 0 when the property is absent; the already-synced check and the SQL
		// condition both use this id.
		int nMetaDataId = _oMetaData.getPropertyAsInt("MetaDataId", 0);

		// check publish type
		if (_sSynType.equals("MODIFY")) {
			String sStatusIds = _syn.getStatusIds();
			if (("," + sStatusIds + ",")
					.indexOf("," + _document.getStatusId() + ",")
					< 0)
				return;
		}
		logger.debug("synContent.MetaViewData.syn.4");
		if (DocumentSyn.isSyned(toChannel.getId(), nMetaDataId)) {
			return;
		}

		logger.debug("synContent.MetaViewData.syn.5");
		// check where expression
		String sWhereSQL = _syn.getWhereSql();
		if (!isMeetWith(nMetaDataId, sWhereSQL))
			return;

		DocumentMgr documentMgr = getDocumentMgr();

		// Starts as the source document, so for quote, mirror or an invalid type the source is
		// what gets published.
		Document oNewDocument = _document;
		int nType = _syn.getTransmitType();
		switch (nType) {
		case 1: // copy
			oNewDocument = copyMetaViewData(_oMetaData, _document, toChannel);
			break;

		case 2: // quote
			documentMgr.quoteTo(_document, toChannel);
			break;
		case 3: // mirror
			documentMgr.mirrorTo(_document, toChannel);
			break;
		default:
			// An unknown type is only logged; the method still goes on to publish and record the
			// transmit.
			logger.error("auto transmit documents failed,caused by invalid transmit type["
							+ nType + "]!");
			break;
		}

		logger.debug("synContent.MetaViewData.syn.6");
		// do publish
		if (isDoPublish(_syn, _sSynType)) {
			publishNewContent(toChannel, oNewDocument);
		}

		logger.debug("synContent.MetaViewData.syn.7");
		// record transmit
		recordTransmited(toChannel.getId(), _oMetaData.getMetaDataId());

	}

	/**
	 * 检查本站点目标文档是否符合指定的搜索条件 <br>
	 * 
	 * @param _nDocId
	 *            目标文档ID
	 * @param _sWhereSQL
	 *            搜索条件 <br>
	 *            示例："DOCHEADLINES LIKE 'ABC%'"
	 */
	private boolean isMeetWith(int _nDocId, String _sWhereSQL)
			throws WCMException {
		// A null or empty condition lets every document through.
		if (CMyString.isEmpty(_sWhereSQL))
			return true;

		// The condition is wrapped in parentheses so an OR inside it stays bound to the DocId
		// test: "A OR B" becomes "DocId=? and (A OR B)".
		String sQueryExistsSQL = "select 1 from WCMDocument where DocId=? and ("
				+ _sWhereSQL + ")";
		if (logger.isDebugEnabled()) {
			logger.debug(sQueryExistsSQL + "\nDocId:" + _nDocId);
		}// endif
		int nResult = DBManager.getDBManager().sqlExecuteIntQuery(
				sQueryExistsSQL, new int[] { _nDocId });
		if (logger.isDebugEnabled()) {
			logger.debug("\n nResult: " + nResult);
		}
		// Only a result of exactly 1 counts as a match; any other value is treated as not
		// matching.
		return nResult == 1;
	}

	/**
	 * 同步文档（手工触发同步功能）
	 * 
	 * @param _syn
	 *            要同步的关系
	 */
	public void synContent(ChannelSyn _syn) throws WCMException {
		// check source channel id
		Channel oSrcChannel = _syn.getSrcChannel();
		// Manual sync throws when the source or target channel is missing, but returns quietly
		// when the target is deleted. It ignores the rule's time window and never publishes.
		if (oSrcChannel == null) {
			throw new WCMException("被同步的栏目不存在！[栏目ID="
					+ _syn.getSrcChannelId() + "]");
		}

		// check target channel id
		Channel toChannel = _syn.getToChannel();
		if (toChannel == null) {
			throw new WCMException("同步目标栏目不存在！[栏目ID="
					+ _syn.getToChannelId() + "]");
		}

		if (toChannel.isDeleted()) {
			return;
		}

		// get cond properties
		CMyDateTime dtDocStartTime = _syn.getDocStartTime();

		// Picks the status filter from SynTypes. If NEW is present, any status >= 1 is taken.
		// Otherwise, if MODIFY is present, the rule's status ids are used. Only when SynTypes is
		// exactly "PUBLISH" is the filter "DocStatus in (10)". For example, "MODIFY,PUBLISH" uses
		// the rule's status ids.
		String sSynTypes = _syn.getPropertyAsString("SynTypes", "NEW,");
		sSynTypes = sSynTypes.toUpperCase();

		String sStatusIds = null;
		if (("," + sSynTypes + ",").indexOf("," + "NEW".toUpperCase() + ",") >= 0)
			sStatusIds = null;
		else if (("," + sSynTypes + ",").indexOf(
				"," + "MODIFY".toUpperCase() + ",") >= 0)
			sStatusIds = _syn.getStatusIds();
		else if (sSynTypes.equals("PUBLISH".toUpperCase()))
			sStatusIds = String.valueOf(10);
		else
			sStatusIds = null;

		String sWhereSQL = _syn.getWhereSql();

		// get documents those meet with conds
		StringBuffer whereBuff = new StringBuffer(256);
		// The three ? placeholders are bound in order below: source channel id, DocStartTime,
		// target channel id.
		whereBuff.append("ChnlId=? and CrTime>=? and ");
		if (CMyString.isEmpty(sStatusIds)) {
			whereBuff.append("DocStatus>=1");
		}
		else {
			whereBuff.append("DocStatus in (");
			whereBuff.append(sStatusIds);
			whereBuff.append(')');
		}
		// Excludes documents already recorded in WCMDOCSYN for the target channel, matching what
		// recordTransmited writes.
		whereBuff.append(" and not exists(select 1 from WCMDOCSYN t where ");
		whereBuff.append("t.ChnlId=? and t.DocId=WCMCHNLDOC.DocId)");
		// The rule's own condition is applied through a correlated subquery on WCMDocument.
		if (!CMyString.isEmpty(sWhereSQL)) {
			whereBuff
					.append(" and exists(select 1 from WCMDocument where ("
							+ sWhereSQL
							+ ") and WCMDocument.DocId=WCMChnlDoc.DocId)");
		}

		WCMFilter filter = new WCMFilter("WCMCHNLDOC", "", "");
		filter.setWhere(whereBuff.toString());
		filter.addSearchValues(oSrcChannel.getId());
		filter.addSearchValues(dtDocStartTime);
		filter.addSearchValues(toChannel.getId());
		String sOrderBy = "DocOrder desc";
		filter.setOrder(sOrderBy);
		// Only the link row id and document id are loaded; each document is fetched separately in
		// the loop.
		filter.setSelect("RECID,DOCID");
		ChnlDocs chnldocs = new ChnlDocs(null);
		chnldocs.open(filter);
		if (logger.isDebugEnabled())
			logger.debug(filter);
		if (chnldocs.isEmpty())
			return;

		// do syn
		int size = chnldocs.size();

		// begin open
		int nTransmitType = _syn.getTransmitType();

		// copy (type 1) needs all fields
		String sSelectFields = nTransmitType == 1 ? "*"
				:
				"DOCID,DocTitle,DocType,DocKeyWords,"
						+ "DocStatus,DocKind,DocChannel,SiteId,SrcSiteId,"
						+ "CrDept,DocPeople,DocRelTime, DocSource,DocSourceName,"
						+ "CrUser,CrTime,ATTACHPIC"
				;

		// The list is ordered by DocOrder descending, so walking it backwards transmits documents
		// from the lowest DocOrder to the highest.
		for (int i = size - 1; i >= 0; i--) {
			ChnlDoc chnldoc = (ChnlDoc) chnldocs.getAt(i);
			if (chnldoc == null)
				continue;

			// openDocument
			int nDocId = chnldoc.getDocId();

			Document document = Document.findById(nDocId, sSelectFields);

			// do transmit
			transmitDocument(document, oSrcChannel, toChannel, nTransmitType);
		}
	}

	private Document transmitDocument(Document _document, Channel _oSrcChannel,
			Channel _toChannel, int _nTransmitType) throws WCMException {
		logger.debug("transmitDocument.....");
		DocumentMgr documentMgr = getDocumentMgr();

		// An already-recorded pair returns the source document without transmitting or writing
		// another record.
		if (DocumentSyn.isSyned(_toChannel.getId(), _document.getId()))
			return _document;

		logger.debug("transmitDocument.1");

		logger.debug("[TransmitType=" + _nTransmitType + "]");
		Report result = null;

		Document newDocument = _document;
		switch (_nTransmitType) {
		case 1: // copy
			// Documents with a positive kind id are copied through their metadata record. Plain
			// documents use DocumentMgr.copyDocument.
			if (_document.getKindId() > 0) {
				newDocument = copyMetaViewData(_document.getId(), _document,
						_toChannel);
			} else {
				newDocument = documentMgr.copyDocument(_document,
						_oSrcChannel, _toChannel);
				// Appendixes, relations and replies are copied only when copyDocument returned a
				// different document, so a document is never copied onto itself.
				if (newDocument != null
						&& newDocument.getId() != _document.getId()) {
					m_oAppendixMgr.copyAppendixes(_document, newDocument);
					m_oRelationMgr.copyRelations(_document, newDocument);
					m_oDocReplyMgr.copyDocReplys(_document, newDocument);
				}// endif
			}
			break;
		case 2: // quote
			logger.debug("transmitDocument.2");
			// Quote and mirror return a Report, which is only logged; newDocument stays the source
			// document.
			result = documentMgr.quoteTo(_document, _oSrcChannel, _toChannel);
			logger.debug("transmitDocument.3");
			break;
		case 3: // mirror
			result = documentMgr.mirrorTo(_document, _oSrcChannel, _toChannel);
			break;
		default:
			logger.error("auto transmit documents failed,caused by invalid transmit type["
							+ _nTransmitType + "]!");
			break;
		}

		if (result != null) {
			logger.debug(result);
		}

		// record transmit
		recordTransmited(_toChannel.getId(), _document.getId());

		return newDocument;
	}

	/**
	 * Only ChnlDoc changes where ChnlId itself changed are synced, and only for DOCKIND 0 and
	 * status other than 1028. The new ChnlId becomes the source channel, and the sync runs as NEW
	 * with publishing suppressed.
	 */
	public void notifyOnModifyObj(BaseObj objModified, int eventType)
			throws WCMException {
		try {
			switch (objModified.getWCMType()) {
			case 614: // ChnlDoc
				ChnlDoc chnlDoc = (ChnlDoc) objModified;
				if (chnlDoc.getStatusId() == 1028)
					return;
				if (!chnlDoc.isChangeProperty("ChnlId"))
					return;

				logger.debug("DOCKIND=" + chnlDoc.getPropertyAsInt("DOCKIND", 0));
				// check is first doc
				if (chnlDoc.getPropertyAsInt("DOCKIND", 0) == 0) {
					// If no channel has the new id, findById's result goes to the Channel
					// overload, which returns at once on null.
					Channel newChannel = Channel.findById(chnlDoc
							.getNewPropertyAsInt("ChnlId", 0));
					synContent("NEW", newChannel, chnlDoc.getDocument(), true);
				}// endif
				break;

			default:
				break;
			}// end switch
		} catch (Throwable e) {
			logger.error("Fail to syn content", e);
		}// end try
	}
}
