/*
 * Manages documents and the per-channel records that place them in channels, which are ChnlDoc
 * rows of WCMCHNLDOC created with modal 1 for a document's home channel and 2 or 3 elsewhere. It
 * covers recycling and permanent deletion, restore, move, copy, quote and mirror, status changes,
 * pinning and manual ordering. Reads go through WCMFilter objects: getFilterForDocuments picks a
 * site or channel builder, and the channel builder joins WCMCHNLDOC with WCMDOCUMENT and passes
 * the result through analyseFilterForChannel, which table-qualifies the select, from, where and
 * order parts. Writes mix object saves on Document and ChnlDoc with direct SQL through DBManager,
 * mainly for order arithmetic on DocOrder and DocOrderPri, whose default channel sort is
 * descending so higher values list first. Actions run as the user from ContextHelper.getLoginUser,
 * and ConfigServer switches such as DOCUMENT_SETTOP_ALLOW_SWITCH and DOCUMENT_COPY_INHERIT are
 * read on each call.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.DocumentServiceProvider;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowContentFactory;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.metadata.center.IMetaViewEmployerMgr;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.ViewDocument;
import com.calbedor.components.wcm.content.ViewDocuments;
import com.calbedor.components.wcm.content.domain.auth.DocumentAuthServer;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.ChnlDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.Documents;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.components.wcm.publish.WCMPubStatusConfig;
import com.calbedor.components.wcm.publish.logo.Logo;
import com.calbedor.components.wcm.publish.logo.Logos;
import com.calbedor.components.wcm.resource.Status;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.support.file.FilesMan;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.infra.util.CMyFile;
import com.calbedor.infra.util.CMyString;
import com.calbedor.infra.util.Report;
import com.calbedor.infra.util.Reports;
import com.calbedor.infra.util.database.TableInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class DocumentMgr {

	private static Logger m_oLogger = Logger.getLogger(DocumentMgr.class);

	// 文档复制时标题前缀的配置项名称
	private static final String CONFIG_COPY_TITLE_PREFIX = "DOC_COPY_TITLE_PRE";

	/**
	 * Keyword-based related-document service, looked up by id through DreamFactory in the
	 * constructor; getRelatedDocuments hands relation types 10 and 20 to it, and
	 * getAllRelatedDocuments uses it to fill up short relation results.
	 */
	private IDocKeywordMgr m_oDocKeywordMgr = null;
	/**
	 * Supplies an optional earliest time per site or channel; when it returns one,
	 * makeFilterForSite adds a CrTime lower bound and makeFilterForChannel adds a DocRelTime lower
	 * bound as an extra bound parameter.
	 */
	private IDocumentsTimeRangeMgr m_oTimeRangeMgr=null;

	private static final int DIRECTION_MOVE_FORWARD = 1;
	private static final int DIRECTION_MOVE_BACK = -1;
	private static final int DIRECTION_MOVE_NO = 0;

	/**
	 * POSITION_BEFORE is 1 and POSITION_AFTER is 0. The pinning overload of setTopDocument adds
	 * this value directly to the target's priority to find the insertion point, so the numbers
	 * themselves carry meaning and changing them changes where documents land.
	 */
	public static final int POSITION_BEFORE = 1;
	public static final int POSITION_AFTER = 0;
	public static final int POSITION_AFTER_NEW = -1;

	/**
	 * Each instance looks up its own keyword and time-range managers by id through DreamFactory
	 * here, once, and keeps them for all later calls.
	 */
	public DocumentMgr() {
		m_oDocKeywordMgr = (IDocKeywordMgr) DreamFactory
				.createObjectById("IDocKeywordMgr");
		m_oTimeRangeMgr = (IDocumentsTimeRangeMgr) DreamFactory
				.createObjectById("IDocumentsTimeRangeMgr");
	}

	/**
	 * 删除频道文档
	 * 
	 * @param oChnlDoc
	 * @param bDeleteForever
	 *            true表示彻底从数据库中清除, false表示只是进行回收
	 * @throws WCMException
	 */
	private void delete(ChnlDoc oChnlDoc, boolean bDeleteForever)
			throws WCMException {
		// A null record fails with code 10. In the recycle branch the row is only flagged deleted,
		// stamped with operator and time, and updated when the current user can edit it; a locked
		// row is left as it is without an exception, so callers cannot tell that the recycle was
		// skipped.
		if (oChnlDoc == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label1","频道文档为空，无法删除！"));
		}
		// 彻底删除
		if (bDeleteForever) {
			// Permanent removal goes straight to ChnlDoc.delete with no canEdit check in this
			// method; any lock handling there belongs to that call.
			oChnlDoc.delete(getLoginUser());
		} else {
			if (oChnlDoc.canEdit(getLoginUser())) {
				oChnlDoc.setDeleted(true);
				oChnlDoc.setOperUser(getLoginUser());
				oChnlDoc.setOperTime();
				oChnlDoc.update(getLoginUser());
			}
		}
	}

	/**
	 * 删除文档
	 * 
	 * @param document
	 * @param bDeleteForever
	 *            true表示彻底从数据库中清除, false表示只是进行回收
	 * @throws WCMException
	 */
	private void delete(Document document, boolean bDeleteForever)
			throws WCMException {
		// Follows the same rules as the ChnlDoc overload, but recycling only sets the deleted flag
		// on the document row, without stamping operator user or time.
		if (document == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label1","频道文档为空，无法删除！"));
		}
		// 彻底删除
		if (bDeleteForever) {
			document.delete(getLoginUser());
		} else {
			if (document.canEdit(getLoginUser())) {
				document.setDeleted(true);
				document.update(getLoginUser());
			}
		}
	}

	/**
	 * 将频道文档移动到指定频道的最前面
	 * 
	 * @param oChnlDoc
	 * @param oChannel
	 * @throws WCMException
	 */
	private ChnlDoc moveTo(ChnlDoc oChnlDoc, Channel oChannel)
			throws WCMException {
		User oLoginUser = getLoginUser();
		// Refuses with code 1013 when the record is not editable by the login user, and the
		// message names the user holding the lock.
		if (!oChnlDoc.canEdit(oLoginUser)) {
			throw new WCMException(1013,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label2","对象已被[")+oChnlDoc.getLockerUser()+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label3","]锁定！"));
		}
		// The moved record gets one more than the highest DocOrder already in the target channel,
		// so under the descending DocOrder sort it lists first among that channel's unpinned
		// records. Example: target orders 3, 7 and 12 give the moved record 13.
		String sqlQueryMax = "SELECT MAX(DocOrder) FROM " + "WCMCHNLDOC"
				+ " WHERE ChnlId=" + oChannel.getId();
		int iMaxOrder = getDBManager().sqlExecuteIntQuery(sqlQueryMax);
		oChnlDoc.setDocOrder(iMaxOrder + 1);
		// 是否允许置顶属性随文档移动
		boolean bIsToppedCopyAllowed = Boolean
				.parseBoolean(ConfigServer.getServer().getSysConfigValue(
						"DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));
		// 如果不允许，则取消置顶
		if (!bIsToppedCopyAllowed) {
			// With the switch off, pinning is always cleared on move. With it on, a pinned record
			// is reset to priority 1 rather than keeping its old priority, and an unpinned record
			// stays unpinned.
			oChnlDoc.setDocOrderPri(ChnlDoc.NOT_ON_TOP);
		} else if (oChnlDoc.isTopped()) {
			oChnlDoc.setDocOrderPri(1);
		}
		// The channel id changes only after order and priority were computed against the target,
		// and one save then persists all three values together.
		oChnlDoc.setChannelId(oChannel.getId());
		oChnlDoc.save(oLoginUser);
		return oChnlDoc;
	}

	/**
	 * 删除文档
	 * 
	 * @param oDocument
	 *            被删除文档对象
	 * @param oChannel
	 *            为null表示在文档所在频道进行删除,否则为在指定频道进行删除
	 * @param bDeleteForever
	 *            true表示彻底从数据库中清除, false表示只是进行回收
	 * @throws WCMException
	 */
	public void delete(Document oDocument, Channel oChannel,
			boolean bDeleteForever) throws WCMException {
		if (oDocument == null) {
			throw new WCMException(10, I18NMessage.get(
					DocumentMgr.class, "DocumentMgr.label4", "文档无效，无法删除！"));
		}
		// The working channel is the explicit one when given, else the document's home channel; if
		// neither exists the call fails with code 10 before anything is touched.
		Channel tmpChannel = oChannel;
		if(null == tmpChannel) {
			// 未指定频道时使用文档所在的频道
			tmpChannel = oDocument.getChannel();
		}
		if(null == tmpChannel) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label5", "频道无效，无法删除！"));
		}

		// The document lock is checked only when deleting from its home channel, so removing a
		// quote or mirror record from another channel proceeds even while the document itself is
		// locked.
		boolean bIsInSameChannel = (oDocument.getChannelId() == tmpChannel.getId());
		User oLoginUser = getLoginUser();
		if (bIsInSameChannel) {
			if (oDocument.isLocked()) {
				throw new WCMException(1013,
						I18NMessage.get(DocumentMgr.class, "DocumentMgr.label6",
								"文档[")
								+ oDocument.getTitle()
								+ I18NMessage.get(DocumentMgr.class, "DocumentMgr.label7",
										"]已被[") + oDocument.getLockerUser()
								+ I18NMessage.get(DocumentMgr.class, "DocumentMgr.label8",
										"]锁定,无法删除!"));
			}
		}
		try {
			ChnlDoc oChnDoc;
			// 在文档所在频道彻底删除
			if (bDeleteForever && bIsInSameChannel) {
				// Channel id 0 means there is no real channel record to work on, so the document
				// row itself is deleted or recycled. Otherwise a permanent delete in the home
				// channel removes every channel record of the document, because a modal filter of
				// 0 means all modals, so quotes and mirrors elsewhere disappear too.
				if (tmpChannel.getId() == 0) {
					delete(oDocument, bDeleteForever);
				} else {
					// 删除该文档在所有频道下的关联记录
					getChnlDocs(oDocument.getId(), 0, null).removeAll(true);
				}

			} else {
				// Recycling, or any delete in a channel other than the home channel, touches only
				// this document's record in that channel; when no such record exists the call
				// throws with both channel and document in the message.
				if (tmpChannel.getId() == 0) {
					delete(oDocument, bDeleteForever);
				} else {
					// 只删除指定频道下的频道文档
					oChnDoc = findChnlDoc(oDocument, tmpChannel);
					if (oChnDoc == null) {
						throw new WCMException(I18NMessage.get(
								DocumentMgr.class, "DocumentMgr.label9",
								"没有找到预删除的频道文档!") + tmpChannel + ":" + oDocument);
					}
					delete(oChnDoc, bDeleteForever);
				}
			}
		} finally {
			// Runs even when the delete throws: if the document is still locked by the current
			// user, the lock is released so a failed delete does not leave it held. Locks held by
			// other users are left in place.
			if (bIsInSameChannel && oDocument.isLocked()) {
				if (oDocument.getLocker().lockUserIs(oLoginUser)) {
					oDocument.unlock();
				}
			}
		}
	}

	/**
	 * 获取当前登录用户
	 * 
	 * @return User
	 */
	private User getLoginUser() {
		// Every operation in this class resolves the acting user through this call, so it acts as
		// whoever the context reports at the moment of the call.
		return ContextHelper.getLoginUser();
	}

	/**
	 * 判断文档在指定频道下是否为引用: 文档所在频道与指定频道不同即为引用
	 * 
	 * @param oDocument
	 *            文档
	 * @param oChannel
	 *            频道
	 * @return boolean 该文档在该频道下是否是引用
	 * @throws WCMException
	 */
	private boolean isDocumentLink(Document oDocument, Channel oChannel)
			throws WCMException {
		// A missing document throws code 20. A null channel or channel id 0 is never a link, and
		// any other channel is a link exactly when it differs from the document's home channel.
		// Example: a document in channel 5 checked against channel 9 gives true, against channel 5
		// gives false.
		if (oDocument == null) {
			throw new WCMException(20,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label10",
							"文档为空，无法判断是否转发！"));
		}
		if (oChannel == null || oChannel.getId() == 0) {
			return false;
		}
		return (oDocument.getChannelId() == oChannel.getId()) ? false : true;
	}

	/**
	 * 取得文档在指定频道下的频道文档
	 * 
	 * @param oDocument
	 *            文档
	 * @param oChannel
	 *            频道
	 * @return ChnlDoc 频道文档
	 * @throws WCMException
	 */
	public ChnlDoc findChnlDoc(Document oDocument, Channel oChannel)
			throws WCMException {
		// Callers throughout this class treat a null result from this lookup as meaning the
		// document has no record in that channel.
		return ChnlDoc.findByDocAndChnl(oDocument, oChannel);
	}

	/**
	 * 为文档生成指定频道下的频道文档（未保存）
	 * 
	 * @param oDocument
	 * @param oChannel
	 * @param bIsLink
	 * @return
	 * @throws WCMException
	 */
	ChnlDoc createChnlDocWithEntity(Document oDocument, Channel oChannel, boolean bIsLink) throws WCMException {
		// Builds the record in memory only; the one database access here is the MAX(DOCORDER) read
		// at the end, and callers must save the returned record themselves.
		ChnlDoc newChnlDoc = new ChnlDoc();
		// 设置ChnlDoc与Document同步的字段的值
		if (Document.SYNCHRONIZE_PROPERTIES_TO_CHNLDOC) {
			// When synchronisation is enabled, each field listed in Document.SYNCHRONIZED_FIELDS
			// is copied, null values included, so the new record starts with exactly the
			// document's current values for those fields.
			Object oValue=null;
			for (int i = 0; i < Document.SYNCHRONIZED_FIELDS.length; i++) {
				String property = Document.SYNCHRONIZED_FIELDS[i];
				oValue = oDocument.getProperty(property);
				//无论是否为空都要放
				newChnlDoc.setProperty(property, oValue);
			}
		}
		newChnlDoc.setDocId(oDocument.getId());
		// Modal stays 1 when no channel is given or it is the home channel. For another channel it
		// becomes 2 when a link is requested or the channel type is 1 or 2, else 3. Example:
		// mirroring into a channel of type 0 yields 3, while mirroring into a type 2 channel still
		// yields 2.
		int modal = 1;
		int channelId = oDocument.getChannelId();
		if (oChannel != null && channelId != oChannel.getId()) {
			// 放到其他频道时为引用(2)或镜像(3)
			int channelType = oChannel.getType();
			if (bIsLink || channelType == 2 || channelType == 1) {
				modal = 2;
			} else {
				modal = 3;
			}
			channelId = oChannel.getId();
		}
		newChnlDoc.setModal(modal);
		newChnlDoc.setChannelId(channelId);

		// Status is copied from the document, then, for a non-home record of a document at status
		// 10 or 1027, replaced by the after-modify status from config 103 of the target's site. It
		// falls back to 2 when no config exists or the configured value is 0.
		int iStatusId = oDocument.getStatusId();
		newChnlDoc.setStatusId(oDocument.getStatusId());
		// 非实体记录引用已发布的文档时，状态改为配置的修改后状态
		if (modal != 1 && (iStatusId == 10 || iStatusId == 1027)) {
			WCMPubStatusConfig oPubConfig = WCMPubStatusConfig.findOf(
					103, Channel.findById(channelId).getSiteId());
			int iStatusAfterLoad = 2;//默认为待发
			if(oPubConfig != null){
				int status = oPubConfig.getStatusIdAfterModify();
				// 配置了状态时使用配置的状态
				if( status != 0 ){
					iStatusAfterLoad = status;
				}
			}
			newChnlDoc.setStatusId(iStatusAfterLoad);
		}
		// The site id comes from the channel argument, or is 0 when none is passed, even though
		// the channel id above then falls back to the document's home channel.
		int siteId = (oChannel != null) ? oChannel.getSiteId() : 0;
		newChnlDoc.setSiteId(siteId);
		// 将文档放在指定频道的最前面
		String sqlQueryMax = "SELECT MAX(DOCORDER) FROM " + "WCMCHNLDOC"
				+ " WHERE ChnlId=" + channelId;
		// The new record takes one above the current maximum DocOrder of the resolved channel,
		// which puts it first among unpinned records under the descending sort. Example: a maximum
		// of 41 gives 42.
		int iOrder = getDBManager().sqlExecuteIntQuery(sqlQueryMax);
		iOrder = iOrder + 1;
		newChnlDoc.setDocOrder(iOrder);
		return newChnlDoc;
	}

	/**
	 * @param oDocument
	 * @param oChannel
	 * @param bIsLink
	 * @throws WCMException
	 */
	private Report transmitTo(Document oDocument, Channel oChannel,boolean bIsLink) throws WCMException {
		// Convenience form with no source channel, so no pin state is carried over, and messages
		// use the document wording.
		return transmitTo(oDocument, null, oChannel, bIsLink, "false");
	}

	private Report transmitTo(Document oDocument, Channel oChannel,Channel targetChannel, boolean bIsLink, String isTransmitFromRef) throws WCMException {
		// The label used in report messages switches to the picture wording only when the flag is
		// exactly "true" after trimming; any other value, null included, keeps the document
		// wording.
		String tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");
		if(isTransmitFromRef != null && isTransmitFromRef.trim().equals("true")){
			tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");
		}

		if (oDocument == null) {
			throw new WCMException(20,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label11","{0}不存在，无法转发！"),new String[]{tempDocType}));
		}
		if (targetChannel == null) {
			throw new WCMException(20,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label12","目标频道为空，无法转发！"));
		}

		// A target channel with negative status yields null rather than a report, so callers must
		// be ready for a null result.
		if (targetChannel.getStatus() < 0) {
			return null;
		}
		
		// 草稿状态的文档不能引用
		if(oDocument.getStatusId() == 1028) {
			throw new WCMException(CMyString.format(I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label121","{1}[{0}]状态为草稿，无法转发！"),new String[]{oDocument.getTitle(),tempDocType}));
		}
		
		ChnlDoc newChnlDoc = null;
		
		// 目标频道中已存在该文档（包括废稿箱中的）则不能再引用
		synchronized (this) {
			// The existence check and the insert run inside one monitor on this manager instance,
			// so two transmits through the same DocumentMgr cannot both pass the check; separate
			// instances do not share this lock. An existing record, even a recycled one, produces
			// a failure report of type 5 whose detail tells where it was found.
			ChnlDoc oOldChnlDoc = findChnlDoc(oDocument,targetChannel);
			if (oOldChnlDoc != null) {
				Report oReport = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label101","{0}引用{5}[{1}][ID={2}]到栏目[{3}][ID={4}]失败！"),new String[]{bIsLink ? I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label13","链接") :I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label14","镜像"),oDocument.getTitle(),String.valueOf(oDocument.getId()),targetChannel.getDispDesc(),String.valueOf(targetChannel.getId()),tempDocType}  ));
				oReport.setRportDetail(I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label18","由于引用在")+ (oOldChnlDoc.isDeleted()?I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label19","废稿箱"):I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label20","目标栏目"))+ I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label21","中已经存在！") );
				oReport.setType(5);
				return oReport;
			}
	
			newChnlDoc = createChnlDocWithEntity(oDocument, targetChannel,
					bIsLink);	
			// 是否允许置顶属性随引用带过去
			if(oChannel != null){
				// With a source channel given, its record supplies the pin state: when it is
				// pinned and the switch is on, the new record becomes priority 1 with the same
				// expiry. This lookup requires that the document has a record in the source
				// channel.
				ChnlDoc oldChnlDoc = ChnlDoc.findByDocAndChnl(oDocument, oChannel);
				boolean bIsToppedCopyAllowed = Boolean.parseBoolean(ConfigServer
						.getServer().getSysConfigValue(
								"DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));
				if(oldChnlDoc.isTopped()&&bIsToppedCopyAllowed){					
					newChnlDoc.setDocOrderPri(1);
					newChnlDoc.setInvalidTime(oldChnlDoc.getInvalidTime());
				}	
			}
			newChnlDoc.save(getLoginUser());
		}
		// Publishing follows config 103 of the target's site: only when its after-modify status is
		// 10 or 1027 and the document is at status 10 is the document published into the target
		// channel, and for 1027 the new record's status is then also changed to 1027 through
		// changeStatus.
		WCMPubStatusConfig pubConfig = WCMPubStatusConfig.findOf(103, newChnlDoc.getChannel().getSiteId());			
		
		if(pubConfig != null){
			int changeStatus = pubConfig.getStatusIdAfterModify();
			if((changeStatus == 10) || (changeStatus == 1027)){
				 if (oDocument.getStatusId() == 10) {
					  IPublishFolder folderObj = (IPublishFolder) PublishElementFactory.makeElementFrom(newChnlDoc.getChannel());
					  IPublishContent aContent = PublishElementFactory.makeContentFrom(newChnlDoc.getDocument(), folderObj);
					  PublishServer.getInstance().publishContent(aContent, 3);
					  // 如果发布状态配置为变更发布
				  	 if(changeStatus == 1027){
						changeStatus(1027,newChnlDoc);
				  	 }
				 } 
			}
		}			
		// 返回转发成功的报告
		return new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label102","{0}引用{5}[{1}][ID={2}]到栏目[{3}][ID={4}]成功！"), new String[]{bIsLink ? I18NMessage.get(DocumentMgr.class, "DocumentMgr.label13","链接") : I18NMessage.get(DocumentMgr.class, "DocumentMgr.label14","镜像"),  oDocument.getTitle(), String.valueOf(oDocument.getId()), targetChannel.getDispDesc(), String.valueOf(targetChannel.getId()),tempDocType}));
	}
	
	/**
	 * 获取文档在一个栏目中的工作状态
	 * @param oDocument
	 * @param ChnlId
	 * @return Status 状态资源对象
	 * @throws WCMException
	 */
	public Status getDocStatus(Document oDocument, int ChnlId)
			throws WCMException {
		// Reads at most one record for the document and channel and returns its status. A
		// WCMException from the query is replaced by code 1100 without keeping the original cause.
		String where = "DocId=" + oDocument.getId() + " and ChnlId=" + ChnlId;
		WCMFilter wcmFilter = new WCMFilter("WCMChnlDoc", where, "");
		wcmFilter.setMaxRowNumber(1);
		try {
			// 获取ChnlDoc集合
			ChnlDocs docs = ChnlDocs.openWCMObjs(getLoginUser(), wcmFilter);
			ChnlDoc doc = (ChnlDoc) (docs.getAt(0));
			return doc.getStatus();
		} catch (WCMException e) {
			throw new WCMException(1100,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label23","获取文档的ChnlDoc失败!"));
		}
	}

	/**
	 * 改变栏目文档的工作状态
	 * 
	 * @param oDocument
	 *            文档
	 * @param oChannel
	 *            频道
	 * @param oStatus
	 *            目标状态资源
	 * @throws WCMException
	 */
	public void changeStatus(Document oDocument, Channel oChannel, Status oStatus)
			throws WCMException {
		if (oStatus == null) {
			throw new WCMException(10,
					"New status required!");
		}
		// Only the status id of the resource is used; the rest of the status object is not
		// consulted.
		changeStatus(oDocument, oChannel, oStatus.getId());
	}

	/**
	 * 改变栏目文档的工作状态
	 * 
	 * @param oDocument
	 * @param oChannel
	 * @param statusId
	 * @throws WCMException
	 */
	public void changeStatus(Document oDocument, Channel oChannel, int statusId)
			throws WCMException {

		// Both arguments are required. When the document has no record in the channel, the null
		// record makes the next overload return without any change.
		if (oDocument != null && oChannel != null) {
			ChnlDoc chnldoc = findChnlDoc(oDocument, oChannel);
			changeStatus(statusId, chnldoc);
		} else {
			throw new WCMException(10, I18NMessage.get(
					DocumentMgr.class, "DocumentMgr.label24",
					"文档、频道或者状态参数为空，无法修改文档状态！"));
		}
	}

	/**
	 * 改变频道文档的状态. 频道文档为空或状态不变时什么也不做.
	 * 
	 * @param statusId
	 *            即将修改的状态ID
	 * @param oChnlDoc
	 *            频道文档
	 * @throws WCMException
	 */
	public void changeStatus(int statusId, ChnlDoc oChnlDoc)
			throws WCMException {
		if (oChnlDoc == null) {
			return;
		}
		if (oChnlDoc.getStatusId() == statusId) {
			return;
		}
		// The status changes only when the current user can edit the record; a locked record is
		// left unchanged without an exception. The publish time is stamped when the record's
		// status before the change is 10.
		User oCurrUser = getLoginUser();
		if (oChnlDoc.canEdit(oCurrUser)) {
			boolean bFirstPublish = (10 == oChnlDoc
					.getStatusId()) ? true : false;
			// 原状态为已发布时更新发布时间
			if (bFirstPublish) {
				oChnlDoc.setDocPubTime(new CMyDateTime());
			}
			oChnlDoc.setStatusId(statusId);
			oChnlDoc.save(oCurrUser);
		}
		// Runs whether or not the edit happened: for a home-channel record now at status 10, the
		// document row's DOCPUBTIME is set to NULL by direct SQL, bypassing the Document object
		// and any cached copy of it.
		if(oChnlDoc.isEntity() && oChnlDoc.getStatusId()==10){
			String sql="update WCMDocument set DOCPUBTIME=NULL where DocId="+oChnlDoc.getDocId();
			getDBManager().sqlExecuteUpdate(sql);
		}
	}

	/**
	 * 获取站点或栏目下的所有文档
	 * 
	 * @param oChannel
	 * @param oWcmFilter
	 * @throws WCMException
	 */
	public Documents getAllDocuments(BaseChannel oChannel, WCMFilter oWcmFilter)
			throws WCMException {
		// The site or channel filter is built first with the caller's filter merged in, then
		// documents are opened as the login user. A query failure is logged at debug level and
		// rethrown as code 1100 with the original cause attached.
		if (oChannel == null) {
			throw new WCMException(10, I18NMessage.get(
					DocumentMgr.class, "DocumentMgr.label25", "没有指定站点或频道"));
		}
		oWcmFilter = getFilterForDocuments(oChannel, oWcmFilter);
		try {
			return Documents.openWCMObjs(getLoginUser(), oWcmFilter);
		} catch (WCMException e) {
			m_oLogger.debug("failed to get documents.", e);
			throw new WCMException(1100, I18NMessage.get(
					DocumentMgr.class, "DocumentMgr.label26", "获取频道的文档集合失败"), e);
		}
	}

	/**
	 * 获取指定栏目/站点下的有效文档
	 * 
	 * @param oChannel
	 *            站点或频道
	 * @param oWcmFilter
	 *            附加的过滤器
	 * @return Documents
	 * @throws WCMException
	 *             如果oChannel不合法,或者其他数据库异常.
	 */
	public Documents getDocuments(BaseChannel oChannel, WCMFilter oWcmFilter)
			throws WCMException {
		if (oChannel == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label27","无效的站点/频道对象"));
		}
		// bChanged records whether the optimised single-table path must be avoided. It is true
		// when the caller's filter has a where clause, or when the ordering in use contains
		// DOCTITLE past its first character; the channel's own ordering is checked only when the
		// caller supplies neither where nor order.
		boolean bChanged = false;
		if (oWcmFilter != null
				&& ((oWcmFilter.getOrder() != null && oWcmFilter.getOrder().length() > 0)
				|| (oWcmFilter.getWhere() != null && oWcmFilter.getWhere().length() > 0))) {

			if (oWcmFilter.getWhere() != null
					&& oWcmFilter.getWhere().length() > 0) {
				bChanged = true;
			} else {
				String strOrder = oWcmFilter.getOrder();
				bChanged = (strOrder != null && strOrder.trim().length() > 0 && strOrder
						.toUpperCase().indexOf("DOCTITLE") > 0);
			}
		} else if (!oChannel.isSite()) {
			String orderBy = ((Channel) oChannel).getOrderBy();

			bChanged = (orderBy != null && orderBy.trim().length() > 0 && orderBy
					.toUpperCase().indexOf("DOCTITLE") > 0);
		}
		boolean isSiteChannel = oChannel.isSite();
		WCMFilter oDefaultFilter;
		// Sites see only documents with positive status and channel; channels also require
		// positive status on both the channel record and the document. The caller's filter is
		// merged into these defaults, and getAllDocuments then adds the site or channel conditions
		// on top.
		if (isSiteChannel) {
			oDefaultFilter = new WCMFilter("", "WCMDOCUMENT.DocStatus>0 and DocChannel>0", "");
		} else {
			// 没有查询条件且不按标题排序时，开启优化后走单表查询
			if(bChanged == false && Document.DOCUMENTS_GET_OPTIMIZE) {
				// This path skips both the default status conditions and getAllDocuments; the
				// caller's filter goes to DocumentsGetHelper as it is.
				return DocumentsGetHelper
						.getDocuments((Channel) oChannel, oWcmFilter);
			}
			oDefaultFilter = new WCMFilter(
					"",
					"WCMCHNLDOC.DocStatus>0 and WCMCHNLDOC.DocChannel>0 "
							+ "and WCMDocument.DocStatus>0",
					"");
		}
		oDefaultFilter.mergeWith(oWcmFilter);
		return getAllDocuments(oChannel, oDefaultFilter);
	}

	/**
	 * 获取站点或栏目下回收站中的文档
	 * 
	 * @param oChannel
	 * @param oWcmFilter
	 * @throws WCMException
	 */
	public Documents getRecycleDocuments(BaseChannel oChannel,
			WCMFilter oWcmFilter) throws WCMException {
		WCMFilter oDefaultFilter = null;
		// For a site, recycled means a negative document status; for a channel, a negative record
		// status or a negative modal counts, so a recycled quote shows up in that channel's
		// recycle bin while the document itself stays active.
		if(oChannel.isSite()){						
			 oDefaultFilter = new WCMFilter("", "WCMDocument.DOCSTATUS<0",
					"");			
		}else{
			// Modal<0表示频道文档已被删除
			oDefaultFilter = new WCMFilter("", "(WCMCHNLDOC.DOCSTATUS<0  OR WCMCHNLDOC.Modal<0)", "");
		}
		oDefaultFilter.mergeWith(oWcmFilter);
		return getAllDocuments(oChannel, oDefaultFilter);
	}

	/**
	 * 构造获取站点或频道下文档所用的过滤器
	 * 
	 * @param oChannel
	 * @param oSource
	 *            传入的过滤器
	 */
	public WCMFilter getFilterForDocuments(BaseChannel oChannel,
			WCMFilter oSource) throws WCMException {
		// The cast follows isSite: a site must be a WebSite and anything else a Channel. Only the
		// channel path gets its column names table-qualified afterwards.
		if (oChannel.isSite()) {
			return makeFilterForSite((WebSite) oChannel, oSource);
		}
		return makeFilterForChannel((Channel) oChannel, oSource);
	}

	/**
	 * 构造获取站点下文档所用的过滤器
	 * 
	 * @param oWebSite
	 * @param oSource
	 *            传入的过滤器
	 */
	private WCMFilter makeFilterForSite(WebSite oWebSite, WCMFilter oSource) {
		// Keeps documents whose home channel belongs to the site and has status 0, with the site
		// id bound as parameter 0. When the site defines no ordering, the newest document id comes
		// first.
		String where = "EXISTS(SELECT  CHANNELID FROM WCMCHANNEL where SiteId=? and Status=0 and CHANNELID=WCMDOCUMENT.DOCCHANNEL)";
		String order = oWebSite.getOrderBy();
		if (order == null) {
			order = "DocId DESC";
		}
		WCMFilter oFilter = new WCMFilter("", where,order);
		oFilter.addSearchValues(0, oWebSite.getId());			

		// 查询文档的时间范围配置
		CMyDateTime  oStartTime=m_oTimeRangeMgr.getStartDateTime(oWebSite.getId(),103);
		// When the time-range manager returns a start time for this site, the where gains a CrTime
		// lower bound bound as parameter 1. The caller's filter is merged last, so its conditions
		// are added to these.
		if(oStartTime!=null){
			oFilter.setWhere(where+" and CrTime >= ?");
			oFilter.addSearchValues(1, oStartTime);
		}
		oFilter.mergeWith(oSource);
		return oFilter;
	}

	/**
	 * 构造获取频道下文档所用的过滤器, 关联WCMCHNLDOC和WCMDOCUMENT两张表
	 * 
	 * @param oChannel
	 *            频道对象
	 * @param oSource
	 *            传入的过滤器
	 * @throws WCMException
	 * @return WCMFilter 补全表名后的过滤器
	 */
	private WCMFilter makeFilterForChannel(Channel oChannel, WCMFilter oSource)
			throws WCMException {

		// Builds the join of channel records and documents. Example for a normal channel whose
		// query expression is X: WCMCHNLDOC.CHNLID=? AND WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID AND
		// (X). A search-only channel drops the CHNLID condition and its parameter and adds
		// WCMCHNLDOC.MODAL=1 instead, so it lists home records from any channel that match its
		// query.
		final String ChnlQueryExp = oChannel.getQuery();
		final String ChnlDocName = "WCMCHNLDOC";
		final String DocumentName = "WCMDOCUMENT";
		final boolean IsSwitchChnlId = !oChannel.isOnlySearch();
		String where = null;
		StringBuffer where2 = new StringBuffer();
		// WCMCHNLDOC.CHNLID=? AND WCMCHNLDOC.DOCID=WCMDOCUMENT.DOCID
		if (IsSwitchChnlId) {
			where2.append(ChnlDocName).append(".CHNLID=?");
			where2.append(" AND ");
		}
		where2.append(ChnlDocName).append(".DOCID=").append(DocumentName).append(".DOCID");
		if (!CMyString.isEmpty(ChnlQueryExp)) {
			where2.append(" AND (").append(ChnlQueryExp).append(')');
		}
		if (oChannel.isOnlySearch()) {
			where2.append(" AND (")
					.append(ChnlDocName).append(".MODAL=").append(1)
					.append(')');
		}
		where = where2.toString();
		where2.setLength(0);
		// 兼容旧的查询表达式，将SRCCHNLID=0换成MODAL=1
		String whereUpperString = where.toUpperCase();
		// When the legacy SRCCHNLID=0 test appears, the whole where is replaced by its upper-cased
		// form with MODAL=1 substituted, so any quoted literal inside the channel query is
		// upper-cased as well.
		if (whereUpperString.indexOf("SRCCHNLID=0") >= 0) {
			whereUpperString = CMyString.replaceStr(whereUpperString,
					"SRCCHNLID=0", "MODAL=1");
			where = whereUpperString;
		}

		// 去掉查询表达式中重复的关联条件
		if (whereUpperString.indexOf("WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID") >= 0) {
			where = CMyString.replaceStr(whereUpperString,
					"WCMDOCUMENT.DOCID=WCMCHNLDOC.DOCID", "1=1");
		}
		// 频道没有排序字段时使用站点的排序字段
		String order = oChannel.getOrderBy();

		// Falls back to the site's ordering when the channel has none, and to empty text when the
		// site has none either; empty ordering later becomes the default priority and DocOrder
		// sort in filterOrderForChannel.
		if (order == null || order.trim().length() == 0) {
			order = oChannel.getSite().getOrderBy();
			if (order == null) {
				order = "";
			}
		}

		WCMFilter oFilter = null;
		// A channel bound to a metadata view also joins the view's table. The from list then
		// starts with WCMChnlDoc plus that table, and filterFromForChannel adds WCMDOCUMENT later.
		IMetaViewEmployerMgr metaViewEmployerMgr = (IMetaViewEmployerMgr) DreamFactory
				.createObjectById("IMetaViewEmployerMgr");
		MetaView oView = metaViewEmployerMgr.getViewOfEmployer(oChannel);
		if (oView != null) {
			// 频道配置了视图时同时关联视图的数据表
			oFilter = new WCMFilter("WCMChnlDoc," + oView.getTrueTableName(), where, order);
		} else {
			oFilter = new WCMFilter("", where, order);
		}
		// 查询参数的位置
		int valueIndex = 0;
		// Bound values must follow the order of the ? marks: the channel id takes slot 0 when
		// present, so the time bound lands in slot 0 or 1. Example: a search-only channel with a
		// start time binds only the time, at slot 0.
		if (IsSwitchChnlId) {
			oFilter.addSearchValues(valueIndex++, oChannel.getId());
		}
		// 查询文档的时间范围配置
		CMyDateTime oStartTime = m_oTimeRangeMgr.getStartDateTime(oChannel.getId());
		if (oStartTime != null) {
			if(where.length()>0){
				where += " and ";
			}
			oFilter.setWhere(where + "DocRelTime >= ?");
			oFilter.addSearchValues(valueIndex, oStartTime);
		}
		// The caller's filter is merged before qualification, so its columns are table-qualified
		// together with the built conditions.
		oFilter.mergeWith(oSource);
		// 为Select、From、Where、Order中的字段补全表名
		return analyseFilterForChannel(oFilter);
	}

	/**
	 * 为频道下文档查询的过滤器补全Select、From、Where、Order部分
	 */
	private WCMFilter analyseFilterForChannel(WCMFilter oChenFilter)
			throws WCMException {
		// Works on a copy, and each rewritten part replaces the copy's part. Failures while
		// rewriting select, where or order are wrapped as code 1100 with the cause attached; the
		// from rewrite declares no checked exception.
		WCMFilter oResultFilter = new WCMFilter(oChenFilter);
		String strSelect = oChenFilter.getSelect();
		String strFrom = oChenFilter.getFrom();
		String strWhere = oChenFilter.getWhere();
		String strOrder = oChenFilter.getOrder();
		try {
			strSelect = filterSelectForChannel(strSelect);
			oResultFilter.setSelect(strSelect);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label28","重整Select语句失败！"), e);
		}
		strFrom = filterFromForChannel(strFrom);
		oResultFilter.setFrom(strFrom);
		try {
			strWhere = filterWhereForChannel(strWhere);
			oResultFilter.setWhere(strWhere);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label29","重整where语句失败！"), e);
		}
		try {
			strOrder = filterOrderForChannel(strOrder);
			oResultFilter.setOrder(strOrder);
		} catch (Exception e) {
			throw new WCMException(1100, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label30","重整Order语句失败！"), e);
		}
		return oResultFilter;
	}

	/**
	 * 为select列表中与WCMCHNLDOC同名的字段加上WCMDOCUMENT表名
	 */
	private String filterSelectForChannel(String strSelect) throws Exception {
		// Unqualified names that are columns of WCMCHNLDOC are prefixed with WCMDOCUMENT, so
		// columns present in both tables are read from the document table. Example: DOCID,DOCTITLE
		// becomes WCMDOCUMENT.DOCID,DOCTITLE when DOCID is a WCMCHNLDOC column and DOCTITLE is
		// not. Missing table metadata gives * and an empty select stays empty.
		DBManager oDB = DBManager.getDBManager();
		TableInfo tblInfo = oDB.getTableInfo("WCMDOCUMENT");
		if (tblInfo == null) {
			return "*";
		}
		TableInfo oChnlDocTI = oDB.getTableInfo("WCMCHNLDOC");
		if (oChnlDocTI == null) {
			return "*";
		}
		String strRetSelect = strSelect;
		if (strRetSelect != null && strRetSelect.length() > 0) {
			Enumeration em = oChnlDocTI.getFieldNames();
			do{
				strRetSelect = filterExpression(strRetSelect, (String) em.nextElement(), "WCMDOCUMENT");
			}while(em.hasMoreElements());
		}
		return strRetSelect;
	}

	/**
	 * 补全from部分, 保证包含WCMCHNLDOC和WCMDOCUMENT两张表
	 */
	private String filterFromForChannel(String strFrom) {
		// Makes sure both join tables appear. Names are compared after trimming and upper-casing,
		// and the returned list is upper-cased. Example: WCMChnlDoc,XView becomes
		// WCMCHNLDOC,XVIEW,WCMDOCUMENT, and empty input becomes WCMCHNLDOC,WCMDOCUMENT.
		String strRetFrom = null;
		if (strFrom == null || strFrom.length() == 0) {
			strRetFrom = "WCMCHNLDOC,WCMDOCUMENT";
		} else {
			strRetFrom = strFrom.toUpperCase();
			boolean bHasChnlDocTable = false;
			boolean bHasDocTable = false;
			String strFromTable = null;
			StringTokenizer splitToken = new StringTokenizer(strRetFrom, ",");
			do{				
				strFromTable = ((String) splitToken.nextElement()).trim().toUpperCase();
				if (strFromTable.equals("WCMCHNLDOC")) {
					bHasChnlDocTable = true;
				} else if (strFromTable.equals("WCMDOCUMENT")) {
					bHasDocTable = true;
				}
			}while(splitToken.hasMoreElements());
			//如果包含WCMChnlDoc表则不用再加
			if (bHasChnlDocTable == false) {
				strRetFrom = strRetFrom + ",WCMCHNLDOC";
			}
			//如果包含Document表则不用再加
			if (bHasDocTable == false) {
				strRetFrom = strRetFrom + ",WCMDOCUMENT";
			}
		}
		return strRetFrom;
	}

	/**
	 * 为where条件中WCMCHNLDOC的字段加上表名
	 *
	 * @param strWhere
	 * @return
	 * @throws Exception
	 */
	private String filterWhereForChannel(String strWhere) throws Exception {
		// Unlike the select list, unqualified WCMCHNLDOC column names in the where are bound to
		// WCMCHNLDOC, so a bare DOCSTATUS filters the channel record's status rather than the
		// document's. An empty where returns empty text, and missing metadata returns it
		// unchanged.
		if (strWhere == null || strWhere.trim().length() == 0) {
			return "";
		}

		DBManager oDB = DBManager.getDBManager();
		TableInfo tblInfo = oDB.getTableInfo("WCMDOCUMENT");
		if (tblInfo == null) {
			return strWhere;
		}
		TableInfo oChnlDocTI = oDB.getTableInfo("WCMCHNLDOC");
		if (oChnlDocTI == null) {
			return strWhere;
		}
		String strRetWhere = strWhere;
		String strTableField = null;
		
		Enumeration tableFieldNames2 = oChnlDocTI.getFieldNames();
		do{			
			strTableField = (String) tableFieldNames2.nextElement();
			strRetWhere = filterExpression(strRetWhere, strTableField,"WCMCHNLDOC");
		}while(tableFieldNames2.hasMoreElements());
		return strRetWhere;
	}

	/**
	 * 为排序字段补全表名. 没有指定排序时按置顶和文档顺序排序;
	 * 字段在两张表中都不存在时抛出异常.
	 *
	 * @param order
	 * @return
	 * @throws Exception
	 */
	private String filterOrderForChannel(String order) throws Exception {
		// The default sort is priority then DocOrder, both descending, with the priority part
		// present only when ChnlDoc.IS_ORDER_BY_PRI is set. That default is returned for empty
		// ordering or missing table metadata.
		String strWcm_Chnldoc = "";
		DBManager oDB = DBManager.getDBManager();
		if (ChnlDoc.IS_ORDER_BY_PRI) {
			strWcm_Chnldoc = "WCMCHNLDOC.DOCORDERPRI desc,";
		}
		strWcm_Chnldoc +="WCMCHNLDOC.DOCORDER desc ";
		if (order == null || order.length() == 0) {

			return strWcm_Chnldoc;
		}
		TableInfo tblInfo = oDB.getTableInfo("WCMDOCUMENT");
		if (tblInfo == null) {
			return strWcm_Chnldoc;
		}
		TableInfo oChnlDocTI = oDB.getTableInfo("WCMCHNLDOC");
		if (oChnlDocTI == null) {
			return strWcm_Chnldoc;
		}

		String strOrderField = null;
		int i = -1;
		// Each comma-separated item is rewritten; the first one replaces the default entirely and
		// later ones are appended. Example: DocTitle desc,DOCORDER gives WCMDOCUMENT.DOCTITLE
		// DESC,WCMCHNLDOC.DOCORDER asc when DOCTITLE is a document column and DOCORDER is not. The
		// document table is tried first, an item without a direction gets asc, and an unknown
		// field throws code 10.
		StringTokenizer splitToken = new StringTokenizer(order, ",");
		do{			
			strOrderField = ((String) splitToken.nextElement()).trim();
			i++;
			int split = strOrderField.indexOf(" ");
			String strField = "";
			String strOrder = "";
			//如果只有字段名没有排序规则
			if (split < 0) { 
				strField = strOrderField;
				strOrder = "asc";
			} else {
				strField = strOrderField.substring(0, split).toUpperCase();
				strOrder = strOrderField.substring(split).toUpperCase();
			}
			//字段已经带有表名
			if (strField.indexOf(".") >= 0) {
				if (i > 0) {
					strWcm_Chnldoc += "," + strField + " " + strOrder;
				} else {
					strWcm_Chnldoc = strField + " " + strOrder;
				}
				continue;
			}
			//字段存在于Document表
			if (tblInfo.getFieldInfo(strField) != null) {
				strField = "WCMDOCUMENT."+ strField;
				if (i > 0) {
					strWcm_Chnldoc += "," + strField + " " + strOrder;
				} else {
					strWcm_Chnldoc = strField + " " + strOrder;
				}
				continue;
			} else if (oChnlDocTI.getFieldInfo(strField) != null) {
				strField = "WCMCHNLDOC."+ strField;
				if (i > 0) {
					strWcm_Chnldoc += "," + strField + " " + strOrder;
				} else {
					strWcm_Chnldoc = strField + " " + strOrder;
				}
				continue;
			} else {
				Exception e = new Exception(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label31","字段不存在!"));
				throw new WCMException(10, I18NMessage.get(
						DocumentMgr.class, "DocumentMgr.label32", "指定的排序字段[")
						+ strField + I18NMessage.get(DocumentMgr.class, "DocumentMgr.label33",
								"]在系统中不存在!"), e);
			}
			
		}while(splitToken.hasMoreElements());
		return strWcm_Chnldoc;
	}

	/**
	 * 为表达式中不带表名的字段加上表名
	 * 
	 * @param strExpression
	 *            表达式
	 * @param strPropName
	 *            字段名
	 * @param subObjType
	 *            表名
	 * @return 替换后的表达式
	 */
	private String filterExpression(String strExpression, String strPropName, String subObjType) {
		// Searches case-insensitively and prefixes each standalone occurrence of the field with
		// the table name, upper-casing the field. An occurrence is skipped when a letter is on
		// either side or a dot precedes it. Example: field DOCID, table WCMCHNLDOC, on docid=? and
		// RELDOCID=1 and a.DOCID=2 gives WCMCHNLDOC.DOCID=? and RELDOCID=1 and a.DOCID=2.
		if (strExpression == null) {
			return "";
		}
		if (strPropName == null || strPropName.trim().length() == 0) {
			return strExpression;
		}
		StringBuffer oExpr = new StringBuffer(strExpression);

		strPropName = strPropName.toUpperCase();
		int nLen_PropName = strPropName.length();
		int currPos = 0;
		String strExpr = null;
		int nFindIdx = 0;
		int nStartIdx = 0;
		do {
			// 查找时不区分大小写
			strExpr = oExpr.toString().toUpperCase();
			currPos = strExpr.indexOf(strPropName, nStartIdx);
			if (currPos < 0) {
				break;
			}
			if (currPos > 0) {
				char leftPart = strExpr.charAt(currPos - 1);
				// 前面是字母，说明只是其它字段名的一部分
				if (leftPart >= 'A' && leftPart <= 'Z') {
					nStartIdx = currPos + nLen_PropName;
					continue;
				}
				// 已经带有表名
				if (leftPart == '.') {
					nStartIdx = currPos + nLen_PropName;
					continue;
				}
			}
			nFindIdx = currPos + nLen_PropName;
			// 后面是字母，说明只是其它字段名的一部分
			if (nFindIdx < strExpr.length()) {
				char rightPart = strExpr.charAt(nFindIdx);
				if (rightPart >= 'A' && rightPart <= 'Z') {
					nStartIdx = currPos + nLen_PropName;
					continue;
				}
			}
			String strDest = subObjType + "." + strPropName;
			String strOrigExpr = oExpr.toString();
			oExpr.setLength(0);
			oExpr.append(strOrigExpr.substring(0, currPos)).append(strDest)
					.append(strOrigExpr.substring(nFindIdx));
			// The search resumes after the inserted text, so the freshly added prefix is never
			// scanned again.
			nStartIdx = currPos + strDest.length();
		} while (nStartIdx >= 0 && nStartIdx < oExpr.length());

		return oExpr.toString();
	}

	/**
	 * 取得最大置顶数
	 * @return 最大置顶数
	 */
	public int getMaxToppedNum() {
		// A blank setting falls back to ChnlDoc.PRI_DOCS_SIZE, and a non-numeric one raises an
		// exception that is caught and falls back the same way. Example: 8 gives 8, while x gives
		// the default.
		try {	
			String ret = ConfigServer.getServer().getSysConfigValue("PRI_DOCS_SIZE","");
			if("".equals(ret)){
				return ChnlDoc.PRI_DOCS_SIZE;
			}else{
				return Integer.parseInt(ret);
			}				
		} catch (Exception e) {
			return ChnlDoc.PRI_DOCS_SIZE;
		}
	}

	/**
	 * 是否按栏目文档置顶优先级排序
	 * @return  是否按栏目文档置顶优先级排序
	 */
	public boolean isTopEnabled() {
		// Any non-empty setting other than true, ignoring case, reads as false through
		// Boolean.parseBoolean; an empty setting or a failed read uses ChnlDoc.IS_ORDER_BY_PRI.
		String ret = "";
		boolean b;
		try {
			ret = ConfigServer.getServer().getSysConfigValue("IS_ORDER_BY_PRI","");
			if("".equals(ret)){
				b = ChnlDoc.IS_ORDER_BY_PRI;
			}else{
				b = Boolean.parseBoolean(ret);
			}				
		} catch (Exception e) {
			b = ChnlDoc.IS_ORDER_BY_PRI;
		}
		return (b);
	}

	/**
	 * 获得置顶文档
	 * 
	 * @param oChannel
	 *            频道
	 * @param oWcmFilter
	 *            WCMFilter
	 * @return 置顶文档
	 * @throws WCMException
	 */
	public Documents getToppedDocuments(Channel oChannel, WCMFilter oWcmFilter)
			throws WCMException {
		if (oChannel == null) {
			throw new WCMException(10, I18NMessage.get(
					DocumentMgr.class, "DocumentMgr.label34",
					"频道为空，无法获得其下的置顶文档集合!"));
		}

		// Pinned means a positive DOCORDERPRI on the channel record. Because this filter always
		// carries a where clause, getDocuments takes the joined query path with its status
		// defaults rather than the optimised one.
		WCMFilter oTmpWcmFilter = new WCMFilter("", "WCMCHNLDOC.DOCORDERPRI>0",
				"");
		oTmpWcmFilter.mergeWith(oWcmFilter);

		return getDocuments(oChannel, oTmpWcmFilter);
	}

	/**
	 * 判断文档是否在栏目置顶文档列表中
	 * 
	 * @param oDocument
	 *            文档
	 * @param oChannel
	 *            栏目
	 * @return 是否在栏目置顶文档列表中
	 */
	public boolean isDocumentTopped(Document oDocument, Channel oChannel)
			throws WCMException {
		// Null arguments, or no record in the channel, read as not pinned instead of raising
		// errors; a DOCORDERPRI that is missing or not positive is also not pinned.
		if (oChannel == null || oDocument == null) {
			return false;
		}

		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oChannel);
		if (oChnlDoc == null) {
			return false;
		}

		return oChnlDoc.getPropertyAsInt("DOCORDERPRI", 0) > 0;
	}

	/**
	 * 设置或者取消置顶文档
	 * 
	 * @param oChannel
	 *            栏目
	 * @param oDocument
	 *            文档
	 * @param iTopOrder
	 *            ChnlDoc.NOT_ON_TOP表示取消置顶，1~n：置顶顺序号,n为最大置顶数
	 * @param oInvalidTime
	 *            截止时间,传入null表示不定时结束置顶,否则表示限时结束
	 * @throws WCMException
	 */
	public void setTopDocument(Channel oChannel, Document oDocument,
			int iTopOrder, CMyDateTime oInvalidTime) throws WCMException {
		// The record is looked up before the argument check, so an absent record returns silently.
		// The checks then run in this order: a position above getMaxToppedNum throws, drafts are
		// ignored, NOT_ON_TOP unpins through removeToppedDocument, and anything below 1 throws.
		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oChannel);
		if (oChnlDoc == null) {
			return;
		}

		if (oChannel == null || oDocument == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label35",
							"传入的文档和频道参数无效，无法设置置顶标志!"));
		}

		if (iTopOrder > this.getMaxToppedNum()) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label36",
							"对不起, 文档置顶的位置无效，无法继续!"));
		}

		if (oDocument.isDraft()) {
			return;
		}

		if (iTopOrder == ChnlDoc.NOT_ON_TOP) {
			removeToppedDocument(oChannel, oDocument);
			return;
		}

		if (iTopOrder < 1) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label36",
							"对不起, 文档置顶的位置无效，无法继续!"));
		}

		if (iTopOrder == ChnlDoc.NOT_ON_TOP) {
			if(oChnlDoc.getDocOrderPri() != ChnlDoc.NOT_ON_TOP){
				return;
			}
		}
		
		// moveTopped first pushes any record already at that position further down, then saves
		// this record at the new position.
		if (oChnlDoc.getDocOrderPri() != iTopOrder) {
			moveTopped(oChnlDoc, iTopOrder);
		}
	
		// Expiry handling: no old and no new expiry ends here; a null new expiry removes an
		// existing one; otherwise priority and new expiry are saved together. The lock checks
		// below apply only to these two expiry paths.
		if (oChnlDoc.getInvalidTime()==null && oInvalidTime==null){
			return;
		}

		User oUser=getLoginUser();	
		if(oInvalidTime == null){							
			if(!oChnlDoc.canEdit(oUser)){
				throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label37","对不起，频道下的文档对象已经被锁定，无法设置其置顶!"));
			}			
			//清除截止时间
			oChnlDoc.removeProperty("INVALIDTIME");
			oChnlDoc.save(oUser);
			return;
		} 
		
		if(!oChnlDoc.canEdit(oUser)){
			throw new WCMException(1013, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label37","对不起，频道下的文档对象已经被锁定，无法设置其置顶!"));
		}		
		
		oChnlDoc.setDocOrderPri(iTopOrder);
		oChnlDoc.setInvalidTime(oInvalidTime);		
		oChnlDoc.save(oUser);
	}

	/**
	 * 设置文档的置顶顺序和截止时间
	 * 
	 * @param oDocument
	 *            文档
	 * @param oChannel
	 *            栏目
	 * @param iTopOrder
	 *            置顶顺序号
	 * @param oInvalidTime
	 *            截止时间
	 * @throws WCMException
	 */
	public void setTopedDocument(Document oDocument, Channel oChannel,
			int iTopOrder, CMyDateTime oInvalidTime) throws WCMException {
		// Unlike setTopDocument, this sets priority and expiry directly, with no range check and
		// no shifting of other pinned records. An absent record returns silently and a locked one
		// throws code 1013.
		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oChannel);
		if (oChnlDoc == null) {
			return;
		}
		if (!oChnlDoc.canEdit(getLoginUser())) {
			throw new WCMException(1013,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label38",
							"对不起,文档已被") + oChnlDoc.getLockerUser()
							+ I18NMessage.get(DocumentMgr.class, "DocumentMgr.label39",
									"锁定!"));
		}
		
		oChnlDoc.setDocTopPriOrder(iTopOrder);

		oChnlDoc.setInvalidTime(oInvalidTime);
		oChnlDoc.save(getLoginUser());
	}

	/**
	 * 取消置顶文档
	 * 
	 * @param oChannel
	 *            栏目
	 * @param oDocument
	 *            文档
	 * @throws WCMException
	 */
	public void removeToppedDocument(Channel oChannel, Document oDocument)
			throws WCMException {
		// Silently does nothing for drafts and for documents not currently pinned in the channel;
		// otherwise it clears both priority and expiry in one save after a lock check.
		if (oChannel == null || oDocument == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label35",
							"传入的文档和频道参数无效，无法设置置顶标志!"));
		}

		if (oDocument.isDraft()) {
			return;
		}

		if (!isDocumentTopped(oDocument, oChannel)) {
			return;
		}

		User oUser = getLoginUser();

		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oChannel);
		if (oChnlDoc == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label40",
							"找不到频道下对应的文档，无法置顶!"));
		}

		if (!oChnlDoc.canEdit(oUser)) {
			throw new WCMException(1013,
					I18NMessage
							.get(
									DocumentMgr.class,
									"DocumentMgr.label41",
									"对不起，频道下的文档对象已经被锁定，无法取消其置顶设置!"));
		}

		oChnlDoc.setDocOrderPri(ChnlDoc.NOT_ON_TOP);
		oChnlDoc.removeProperty("INVALIDTIME");
		oChnlDoc.save(oUser);
	}

	/**
	 * 移动置顶文档位置
	 * 
	 * @param oChnlDoc
	 *            频道文档
	 * @param iNewTopOrder
	 *            新的置顶位置,1...n
	 * @throws WCMException
	 */
	private void moveTopped(ChnlDoc oChnlDoc, int iNewTopOrder)
			throws WCMException {
		// Cascades downward: the record at the target position is pushed one place further, which
		// may push the next, until a free place is found. Example: moving to 2 while 2 and 3 are
		// taken moves 3's occupant to 4, then 2's to 3, then this record to 2. The range check
		// precedes every save, so a push past ChnlDoc.PRI_DOCS_SIZE throws before that chain
		// writes anything.
		if (oChnlDoc == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label42",
							"频道文档无效，无法移动其置顶顺序!"));
		}

		if ((iNewTopOrder < 1)
				|| (iNewTopOrder > ChnlDoc.PRI_DOCS_SIZE)) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label43",
							"对不起, 文档新的置顶位置无效，无法继续!"));
		}

		if (oChnlDoc.getDocOrderPri() == iNewTopOrder) {
			return;
		}

		User oUser = getLoginUser();
		// 新位置上已有的置顶文档依次后移
		ChnlDoc outOfRange = findChnlDoc(oChnlDoc.getChannel(), iNewTopOrder);
		if (outOfRange != null) {
			int tempTopOrder = iNewTopOrder + 1;
			moveTopped(outOfRange, tempTopOrder);
		}

		// The lock is checked only after the deeper pushes have been saved, so a locked record
		// here leaves those pushes in place.
		if (!oChnlDoc.canEdit(oUser)) {
			throw new WCMException(1013,
					I18NMessage
							.get(
									DocumentMgr.class,
									"DocumentMgr.label44",
									"对不起，频道下的文档对象已经被锁定，无法移动其置顶属性!"));
		}

		oChnlDoc.setDocOrderPri(iNewTopOrder);
		oChnlDoc.save(oUser);
	}

	/**
	 * 根据置顶顺序号找到对应频道文档
	 * 
	 * @param oChannel
	 *            频道
	 * @param iTopOrder
	 *            置顶顺序号
	 * @return 频道文档
	 * @throws WCMException
	 */
	private ChnlDoc findChnlDoc(Channel oChannel, int iTopOrder)
			throws WCMException {
		// Positions count from 1 at the top while priorities are stored high-first, so the stored
		// value is getMaxToppedNum()+1-position. Example: with a maximum of 5, position 1 looks up
		// DocOrderPri 5 and position 5 looks up 1. Returns the first match, or null when the
		// channel is null or nothing matches.
		if (oChannel == null) {
			return null;
		}

		WCMFilter filter = null;
		// 置顶优先级按倒序存放
		int desc = this.getMaxToppedNum() + 1 - iTopOrder;
		filter = new WCMFilter("", "ChnlId=" + oChannel.getId()
				+ " and DocOrderPri=" + desc, "");

		ChnlDocs oTopedDocuments = ChnlDocs.openWCMObjs(getLoginUser(), filter);
		if (oTopedDocuments == null || oTopedDocuments.isEmpty()) {
			return null;
		}

		return (ChnlDoc) oTopedDocuments.getAt(0);
	}

	/**
	 * 获取某个文档的置顶位置
	 * 
	 * @param oChannel
	 * @param oDocument
	 * @return
	 * @throws WCMException
	 */
	public int getTopPosition(Channel oChannel, Document oDocument)
			throws WCMException {
		// Returns the stored DocOrderPri as it is, not converted to a 1-based position; a missing
		// argument or missing record throws code 10.
		if ((oChannel == null) || (oDocument == null)) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label45",
							"频道或者文档为空，无法获得其置顶顺序!"));
		}

		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oChannel);
		if (oChnlDoc == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label46",
							"频道文档没有找到，无法获得其置顶顺序！"));
		}

		return oChnlDoc.getDocOrderPri();
	}

	/**
	 * 保存文档, 并同步维护对应的频道文档
	 * 
	 * @param oDoc
	 *            文档对象
	 * @return Document 保存后的文档
	 * @throws WCMException
	 */
	public Document save(Document oDoc) throws WCMException {
		if (oDoc == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label47","文档为空，无法保存！"));
		}
		// Move, delete and recover flags are refused here with code 10, so those changes have to
		// go through moveTo, delete and restore, which keep the channel records in step.
		if (oDoc.isDoMove()) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label48","移动文档到另一个频道请通过移动操作进行，无法通过直接修改文档属性完成！"));
		}
		if (oDoc.isDoDelete()) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label49","删除文档到回收站请通过删除操作进行，无法通过直接修改文档属性完成！"));
		}
		if (oDoc.isDoRecover()) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label50","从回收站中恢复文档请通过恢复操作进行，无法通过直接修改文档属性完成！"));
		}
		User oCurrUser;
		boolean isAddMode = oDoc.isAddMode();
		boolean bIsDraft = oDoc.isDraft();
		boolean bIsChangeDocState = false;
		// For an existing document, a status change is detected before the save so the home record
		// can be synchronised afterwards. An unchanged status of 1 is turned into 2 and treated as
		// a change.
		if (!isAddMode) {
			// 是否改变文档状态
			bIsChangeDocState = oDoc.isChangeProperty("DOCSTATUS");
		}
		// 编辑状态为1的已有文档时，状态改为2并同步到频道文档
		if (!bIsChangeDocState && (1 == oDoc.getStatusId()) && (!isAddMode)) {
			oDoc.setStatus(2);
			bIsChangeDocState = true;
		}

		// New documents of type 40 have their file copied into the P0 area and the stored name
		// replaced by the copy's file name. The original is deleted only when its name starts with
		// U0, and any failure during that deletion is ignored.
		if (isAddMode && 40 == oDoc.getType()) {
			// 将附件文件复制到发布目录
			String strOrigFileName = oDoc.getPropertyAsString("DOCFILENAME");
			FilesMan oFilesMan = FilesMan.getFilesMan();
			String strToFileName = oFilesMan.copyWCMFile(strOrigFileName,
					"P0");
			oDoc.setProperty("DOCFILENAME",
					CMyFile.extractFileName(strToFileName));
			// 删除上传目录中的临时文件
			try {
				if (strOrigFileName.indexOf("U0") == 0) {
					oFilesMan.deleteFile(strOrigFileName);
				}
			} catch (Exception e) {
			}
		}
		
		// A pending DOCTYPE change clears the old type's content before saving, so stale fields or
		// files of the previous type do not remain.
		if(oDoc.isChangeProperty("DOCTYPE")){
			this.clearOldContent(oDoc);
		}
		
		
		oCurrUser = getLoginUser();
		oDoc.setPropertyWithString("OperUser",
				oCurrUser.getName());
		oDoc.setProperty("OperTime",
				CMyDateTime.now());
		
		// 根据正文中是否含有图片更新附属图片标记
		boolean hasImgInDocContent = oDoc.hasImgInDocContent();
		// Attached-picture flag: 1 stays 1 without body images and becomes 3 with them; any other
		// value becomes 2 with body images and 0 without. Example: a flag of 3 whose body images
		// were removed drops to 0.
		if (oDoc.getAttachPic() == 1) {
			if (hasImgInDocContent) {
				oDoc.setAttachPic(3);
			}
		} else {
			if (hasImgInDocContent) {
				oDoc.setAttachPic(2);
			} else{
				oDoc.setAttachPic(0);
			}
		}
		oDoc.save(oCurrUser);

		// Drafts are saved without any channel record being created or synchronised.
		if (bIsDraft) {
			// 草稿文档不维护频道文档
			return oDoc;
		}
		// Only documents stored in WCMDOCUMENT get a home record on creation. It is built for the
		// document's own channel, so its modal is 1, and it copies creation time and creator when
		// present and stamps the operator.
		if (isAddMode) {
			// 新增的实体文档同时建立频道文档
			if (oDoc.getDbTableName().equals("WCMDOCUMENT")) {
				ChnlDoc oChnlDoc = createChnlDocWithEntity(oDoc, oDoc
						.getChannel(), false);
				String crtime = oDoc.getPropertyAsString("CrTime");
				if (crtime != null) {
					oChnlDoc.setPropertyWithString("CrTime", crtime);
				}
				String cruser = oDoc.getPropertyAsString("CrUser");
				if (cruser != null) {
					oChnlDoc.setPropertyWithString("CrUser", cruser);
				}
				oChnlDoc.setPropertyWithString("OperUser",
						oCurrUser.getName());
				oChnlDoc.setProperty("OperTime",
						CMyDateTime.now());
				oChnlDoc.save(getLoginUser());
			}

		} else {
			// 修改操作，如果进行了文档状态的修改, 那么更新ChnlDoc
			if (bIsChangeDocState) {
				// Copies the new status to the home record. A locked record throws code 10, and at
				// that point the document row has already been saved with the new status.
				ChnlDoc oChnlDoc = findChnlDoc(oDoc, oDoc.getChannel());
				if (!oChnlDoc.canEdit(getLoginUser())) {
					throw new WCMException(10,
							I18NMessage.get(DocumentMgr.class,
									"DocumentMgr.label51", "保存文档时,由于ChnlDoc被")
									+ oChnlDoc.getLockerUser()
									+ I18NMessage.get(DocumentMgr.class,
											"DocumentMgr.label52", "锁定,无法同步其属性"));
				} else {
					// 同步频道文档的状态
					oChnlDoc.setStatusId(oDoc.getStatusId());
					oChnlDoc.save(getLoginUser());
				}
			}
			// Without a status change, only operator and time are refreshed on the home record,
			// with no lock check.
			if ((bIsChangeDocState == false) && (isAddMode == false)) {
				ChnlDoc oChnlDoc = findChnlDoc(oDoc, oDoc.getChannel());
				oChnlDoc.setPropertyWithString("OperUser",
						oCurrUser.getName());
				oChnlDoc.setProperty("OperTime",
						CMyDateTime.now());
				oChnlDoc.save(getLoginUser());
			}
		}
		return oDoc;
	}

	/*
	 * 文档类型修改时清理原有类型的内容
	 * @param oDoc
	 */
	private void clearOldContent(Document oDoc) throws WCMException{
		// The old type is the current value and the new one is the pending DOCTYPE, 20 when
		// absent. Moving between 10 and 20 keeps the shared content: from 10 to 20 DOCHTMLCON is
		// kept, and from 20 to 10 DOCCONTENT is kept; every other change clears both.
		int oldDocType = oDoc.getType();
		int newDocType = oDoc.getNewPropertyAsInt("DOCTYPE", 20);
		switch (oldDocType) {
			case 10: {
				oDoc.setPropertyWithString("DOCCONTENT","");
				if(newDocType != 20){
					oDoc.setPropertyWithString("DOCHTMLCON","");
				}
				break;
			}
			case 20: {
				// 没有被文档备份引用时才删除正文中的文件，否则无法回滚
				if(unUsedByDocBak(oDoc.getId(), 20)){
					// Files referenced by the HTML body are deleted one by one; a failure on one
					// file is logged at debug level and the remaining files are still tried.
					List htmlWCMFiles = oDoc.getHTMLWCMFiles();
					if(htmlWCMFiles != null){
						FilesMan oFilesMan = null;
						for (int i = 0; i < htmlWCMFiles.size(); i++) {
							String path = (String)htmlWCMFiles.get(i);
							if(path != null && path.trim().length() > 0){
								try{
									oFilesMan = FilesMan.getFilesMan();
									
									oFilesMan.deleteFile(path);
								}catch(Exception e){
									if(m_oLogger.isDebugEnabled())
										m_oLogger.debug(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label53", "删除文档包含的HTML文件[")+path+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label54", "]时发生异常！"),e);
								}
							}
						}
					}
				}
				oDoc.setPropertyWithString("DOCHTMLCON","");
				if(newDocType != 10){
					oDoc.setPropertyWithString("DOCCONTENT","");
				}
				break;
			}
			case 30: {
				oDoc.setPropertyWithString("DOCLINK","");
				break;
			}
			case 40: {
				// The attachment file is deleted only when it exists and no backup row names it;
				// the file name field is cleared in either case.
				String fileName=oDoc.getPropertyAsString("DOCFILENAME");
				if(fileName!=null && fileName.trim().length()>0){
					FilesMan oFilesMan = FilesMan.getFilesMan();
					// 没有被文档备份引用时才删除附件，否则无法回滚
					if(oFilesMan.fileExists(fileName) 
							&& unUsed(oDoc.getId(), fileName)){
						oFilesMan.deleteFile(fileName);
					}
				}
				oDoc.setPropertyWithString("DOCFILENAME","");
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * True when no WCMDOCBAK row of this document names the file; single quotes in the name are
	 * doubled before the name is placed into the SQL text.
	 */
	private boolean unUsed(int docId,String fileName) throws WCMException{
		String sql="SELECT COUNT(DocBakId) FROM WCMDOCBAK WHERE DocId="+docId+" AND DocFileName='"+fileName.replace("'", "''")+"'";
		return DBManager.getDBManager().sqlExecuteIntQuery(sql) == 0;
	}

	/**
	 * True when the document has no backup rows of the given type, which is what allows
	 * clearOldContent to delete body files.
	 */
	private boolean unUsedByDocBak(int docId,int oldDocType) throws WCMException{
		String sql="SELECT COUNT(DocBakId) FROM WCMDOCBAK WHERE DocId="+docId+" AND DocType="+oldDocType;
		return DBManager.getDBManager().sqlExecuteIntQuery(sql) == 0;
	}

	/**
	 * 复制文档.
	 * 文档在源栏目中不是引用时复制出一篇新文档, 否则只在目标栏目中新建一条频道文档.
	 * 
	 * @param document
	 *            原始文档
	 * @param sourceChannel
	 *            源栏目, 为null时使用文档所在栏目
	 * @param targetChannel
	 *            目标栏目
	 * @return Document 复制后的文档对象; 目标栏目中已存在该文档时返回null
	 * @throws WCMException
	 */
	public Document copyDocument(Document document, Channel sourceChannel,
			Channel targetChannel) throws WCMException {
		User oOperUser = getLoginUser();
		Document oNewDocument = null;
		Channel oRealSourceChannel;

		if (document == null) {
			throw new WCMException(10,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label55",
							"原文档为空，无法复制文档！"));
		}
		if (targetChannel == null) {
			throw new WCMException(10,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label56",
							"目标栏目为空，无法复制文档！"));
		}

		// The source channel is the given one, else the document's home channel, and always the
		// draft channel for drafts; a document at status 1028 is refused afterwards.
		oRealSourceChannel = (sourceChannel != null) ? sourceChannel : document
				.getChannel();
		// 如果为草稿
		if (document.isDraft()) {
			oRealSourceChannel = Channel.DRAFT_CHANNEL;
		}

		if (oRealSourceChannel == null) {
			throw new WCMException(10,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label57",
							"原始栏目为空，无法复制文档！"));
		}

		if(document.getStatusId() == 1028){
			throw new WCMException(CMyString.format(I18NMessage.get(DocumentMgr.class,  "DocumentMgr.label122","文档[{0}]状态为草稿，无法复制！"),new String[]{document.getTitle()}));
		}
		// A document in its home channel is copied as a new document; a quote or mirror in the
		// source channel instead gets one more record in the target pointing at the same document,
		// in the branch after this block. Copies require equal channel types, for type 13 at most
		// one distinct form across both channels, and for a non-zero DocKind a target that employs
		// that view.
		if (!isDocumentLink(document, oRealSourceChannel)) {
			if(targetChannel.getType() != oRealSourceChannel.getType()){
				throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label111","复制文档[{0}]到栏目[{1}][ID={2}]失败！因为不同类型之间的栏目不允许复制数据！"),new String[]{document.getTitle(),targetChannel.getDispDesc(),String.valueOf(targetChannel.getId())}));
			}
			
			// 自定义表单的栏目之间只有关联同一个表单时才允许复制
			if(oRealSourceChannel.getType() == 13){
				// Counts distinct forms employed by the two channel ids under employer type 101.
				// Example: source and target bound to the same form count 1 and pass; bound to two
				// different forms they count 2 and fail.
				String allCids = oRealSourceChannel.getId()+","+targetChannel.getId();
				String sqlStr = "select count(distinct InfoViewId) from WCMInfoViewEmploy where EmployerType=101 and EmployerID in("+allCids+")";
				int c=DBManager.getDBManager().sqlExecuteIntQuery(sqlStr);
				if(c > 1){
					throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label112","复制文档[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同表单的栏目不允许复制数据！"),new String[]{document.getTitle(),targetChannel.getDispDesc(),String.valueOf(targetChannel.getId())}));		
				}
			}
			int docKind = document.getPropertyAsInt("DocKind",0);
			if(docKind != 0){
				int targetId = targetChannel.getId();
				String sqlStr = "select count(distinct ViewId) from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId="+targetId+" and XWCMMetaViewEmployer.ViewId="+docKind;
				int c=DBManager.getDBManager().sqlExecuteIntQuery(sqlStr);
				if(c <= 0){
					throw new WCMException(10, CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label114","复制文档[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同视图的栏目不允许复制数据！"),new String[]{document.getTitle(),targetChannel.getDispDesc(),String.valueOf(targetChannel.getId())}));		
				}
			}
			
			
			// The clone goes to the target channel with the configured title prefix. With
			// DOCUMENT_COPY_INHERIT on, creation time is kept and only documents at 10 or 1027
			// reset to status 1; with it off the status is always 1.
			oNewDocument = (Document) document.cloneToNewWCMObj();
			oNewDocument.setChannel(targetChannel);
			oNewDocument.setTitle(getDoctitleWhenCopy(oNewDocument.getTitle()));
			
			if( "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_COPY_INHERIT", "false"))){
				// 保留原文档的创建时间
				oNewDocument.setProperty("CRTIME", document.getCrTime());
				if (document.getStatusId() == 10
						|| document.getStatusId() == 1027) {
					oNewDocument.setStatus(1);
				}
			}else{
				oNewDocument.setStatus(1);
			}
			
			// 配置开启时将创建人改为当前用户
			if ("true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("CHANGENAME", "false"))) {
				oNewDocument.setCrUser(oOperUser.getName());
			}
			// 记录来源文档ID
			oNewDocument.setOutUpId(document.getId());
			// 清除首次发布时间
			oNewDocument.setProperty("DOCFIRSTPUBTIME", null);
			
			// Saving through this class's save creates the new document's home record in the
			// target channel for a WCMDOCUMENT document, which the pin copy below looks up.
			oNewDocument = save(oNewDocument);
			
			// Each logo of kind 605 hosted by the original document is cloned and attached to the
			// new document's id, one save per logo.
			Logos originalLogos = Logos.findOf(oOperUser, 605, document.getDocId(), null);
			int logoSize = originalLogos.size();
			for(int i=0; i<logoSize; i++){
				Logo originalLogo = (Logo) originalLogos.getAt(i);
				if(originalLogo != null){
					Logo newLogo = (Logo) originalLogo.cloneToNewObj();
					newLogo.removeProperty("CRTIME");// 这样系统会重新设置其为当前时间
					newLogo.setHostId(oNewDocument.getId());
					newLogo.save(oOperUser);
				}
			}
			
			// 配置开启时复制后的文档进入流程
			if( "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_INFLOW_ONCOPY", "false"))){
				// Flow submission comes after the save and the logo copies, so the flow receives
				// the stored copy with its logos.
				startInFlow(oNewDocument);
			}
			
			// This uses the resolved source channel. Without a row there, no top status is copied.
			ChnlDoc oldChnlDoc = findChnlDoc(document, oRealSourceChannel);
			ChnlDoc newChnlDoc = findChnlDoc(oNewDocument, targetChannel);
			// 是否允许置顶属性随复制带过去
			if (oldChnlDoc != null && oldChnlDoc.isTopped()) {
				// Pin state is copied only when the switch is on; the target record then gets
				// priority 1 whatever the source priority was, keeps the source expiry, and is
				// written with update.
				boolean bIsToppedCopyAllowed = Boolean.parseBoolean(ConfigServer
						.getServer().getSysConfigValue(
								"DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));
				if (bIsToppedCopyAllowed) {
					newChnlDoc.setDocOrderPri(1);
					newChnlDoc.setInvalidTime(oldChnlDoc.getInvalidTime());
					newChnlDoc.update();
				}
			}

			return oNewDocument;
		}

		// 目标栏目中已经存在该文档时不作任何处理
		if (ChnlDoc.findByDocAndChnl(document, targetChannel) != null) {
			return null;
		}

		// 以源栏目的频道文档为模板在目标栏目新建一条频道文档
		ChnlDoc oldChnlDoc = findChnlDoc(document, oRealSourceChannel);
		// The source record is cloned with only its channel changed, so modal, status and order
		// come from the source; a record must exist in the source channel. The original document
		// is returned rather than a new one, and the null returned just above means the target
		// already held a record.
		ChnlDoc newChnlDoc = (ChnlDoc) oldChnlDoc.cloneToNewObj();
		newChnlDoc.setChannelId(targetChannel.getId());
		// 是否允许置顶属性随复制带过去
		if (oldChnlDoc.isTopped()) {
			boolean bIsToppedCopyAllowed = Boolean.parseBoolean(ConfigServer
					.getServer().getSysConfigValue(
							"DOCUMENT_SETTOP_ALLOW_SWITCH", "false"));
			if (bIsToppedCopyAllowed) {
				newChnlDoc.setDocOrderPri(1);
				newChnlDoc.setInvalidTime(oldChnlDoc.getInvalidTime());
			}
		}
		// 通过配置项控制是否保留创建时间
		if( "true".equalsIgnoreCase(ConfigServer.getServer().getSysConfigValue("DOCUMENT_COPY_INHERIT", "false"))){
			// With DOCUMENT_COPY_INHERIT on, the new record takes the source record's creation
			// time; otherwise CRTIME is not set in this method.
			newChnlDoc.setProperty("CRTIME",oldChnlDoc.getCrTime());
		}
		newChnlDoc.save(getLoginUser());
		return document;
	}

	/**
	 * 文档所在栏目配置了工作流时，将文档提交到流程中
	 * @param oDocument
	 */
	private void startInFlow(Document oDocument) throws WCMException{
		// Does nothing when the flow content has no owning flow; otherwise the document is
		// submitted as the login user with a fixed system note.
		IFlowServer fs = (IFlowServer) DreamFactory.createObjectById("IFlowServer");
		IFlowContent fc = FlowContentFactory.makeFlowContent(oDocument);
		if(fc.getOwnerFlow() == null){
			return;
		}
		FlowContext oFlowCntxt = new FlowContext(ContextHelper.getLoginUser(), fc);
		oFlowCntxt.setPostDesc(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label58","系统根据栏目工作流配置自动驱动流转！"));
		fs.submitTo(oFlowCntxt);
	}
	
	/**
	 * 获取文档被引用到的其它频道（不含文档所在频道）
	 * 
	 * @param oDocument 指定文档
	 * @param targetType 频道文档的Modal, 为0时不限制
	 * @param condition 附加的查询条件
	 * @return 频道集合
	 * @throws WCMException
	 */
	public Channels getQutoedChannels(Document oDocument, int targetType, String condition) throws WCMException{	
		return getQutoedChannels(oDocument,targetType,condition,false);
	}
	
	public Channels getQutoedChannels(Document oDocument, int targetType, String sqlExprOfTargets, boolean bIncludeUnpublished) throws WCMException
	{
		// Returns null for drafts. Keeps records of the document in positive channel ids other
		// than its home channel, tested as greater-than or less-than the home id, and requires
		// positive record status unless unpublished ones are included. ChnlId is selected as
		// ChannelId so the rows open as Channels, and the extra expression is appended in
		// parentheses as written.
		if (oDocument == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label59",
							"无效的文档对象,获取存在该文档镜像的所有频道失败"));
		}
		if(oDocument.isDraft()){
			return null;
		}  
		StringBuffer sbWhere = new StringBuffer(128);
		sbWhere.append("DocId=").append(
				oDocument.getId());
		sbWhere.append(" AND ChnlId>0");
		if(!bIncludeUnpublished){
			sbWhere.append(" AND DocStatus>0");
		}
		sbWhere.append(" AND (ChnlId>");
		sbWhere.append(oDocument.getChannelId());
		sbWhere.append(" OR ChnlId<");
		sbWhere.append(oDocument.getChannelId()).append(")");
		
		if (targetType != 0) {
			sbWhere.append(" AND Modal=").append(targetType);
		}
		if(!CMyString.isEmpty(sqlExprOfTargets)){
			sbWhere.append(" AND (").append(sqlExprOfTargets).append(")");
		}
		
		Channels oChannelList = new Channels(getLoginUser());
		oChannelList.open(new WCMFilter("WCMChnlDoc",sbWhere.toString(),"","ChnlId as ChannelId"));
		return oChannelList;
	}
	
	/**
	 * 获取文档所在的所有频道
	 * 
	 * @param doc 指定文档
	 * @param targetType 频道文档的Modal, 为0时不限制
	 * @param condition 附加的查询条件
	 * @return 频道集合
	 * @throws WCMException
	 */
	public Channels getChannels(Document doc, int targetType,String condition)throws WCMException{
		// Same shape as getQutoedChannels but includes the home channel, always requires positive
		// status, and binds the document id and then the modal as parameters.
		if(doc == null){
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label59",
							"无效的文档对象,获取存在该文档镜像的所有频道失败"));
		}
		if(doc.isDraft()){
			return null;
		}
		StringBuffer bufWhere = new StringBuffer(128);
		bufWhere.append("DocId=?  AND ChnlId>0 AND DocStatus>0 ");
		if (targetType != 0) {
			bufWhere.append(" AND Modal=?");
		}
		if(!CMyString.isEmpty(condition)) {
			bufWhere.append(" AND (").append(condition).append(")");
		}
		
		Channels oChannelList = new Channels(getLoginUser());
		WCMFilter oChnlDocFilter = new WCMFilter("WCMChnlDoc",bufWhere.toString(),"","ChnlId as ChannelId");
		oChnlDocFilter.addSearchValues(doc.getId());
		if(targetType != 0){
			oChnlDocFilter.addSearchValues(targetType);
		}
		oChannelList.open(oChnlDocFilter);
		return oChannelList;
	}
	
	/**
	 * 移动文档
	 * 
	 * @param oDocument
	 * @param oChndocsrc 源栏目, 为null时使用文档所在栏目
	 * @param oChannel 目标栏目
	 * @return
	 * @throws WCMException
	 */
	public Report moveTo(Document oDocument, Channel oChndocsrc, Channel oChannel) throws WCMException {
		return moveTo(oDocument, oChndocsrc, oChannel, "false");
	}

	public Report moveTo(Document oDocument, Channel oChndocsrc, Channel oChannel, String isInReference) throws WCMException {
		String tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");
		if(isInReference != null && isInReference.trim().equals("true")){
			tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");
		}

		if (oDocument == null) {
			throw new WCMException(10,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label108","{0}为空，无法移动！"),new String[]{tempDocType}));
		}
		// The source channel is resolved the same way as in copyDocument, with drafts always
		// coming from the draft channel.
		Channel oRealSourceChannel = (oChndocsrc != null) ? oChndocsrc : oDocument.getChannel();
		if (oDocument.isDraft()) {
			oRealSourceChannel = Channel.DRAFT_CHANNEL;
		}
		if (oRealSourceChannel == null) {
			throw new WCMException(10,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label107","原始栏目为空，无法移动{0}！"),new String[]{tempDocType}));
		}

		// A record of the document already in the target yields a type 5 report rather than an
		// exception. The other refusals below also return type 5 reports, and success returns type
		// 3.
		ChnlDoc oldChnlDoc = ChnlDoc.findByDocAndChnl(oDocument, oChannel);
		if (null != oldChnlDoc && oldChnlDoc.getChannelId() == oChannel.getId()) {
			Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label96","移动{3}[{0}]到栏目[{1}][ID={2}]失败！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),String.valueOf(oChannel.getId()),tempDocType}));
			oReportedDocs.setRportDetail(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label104","因为已经在目标栏目中存在！"));
			oReportedDocs.setType(5);
			return oReportedDocs;
		}

		// Drafts move by creating a new home record with modal 1 in the target; no source record
		// is changed.
		if (oRealSourceChannel == Channel.DRAFT_CHANNEL){
			ChnlDoc newChnlDoc = createChnlDocWithEntity(oDocument, oChannel, false);
			newChnlDoc.setModal(1);
			newChnlDoc.save(getLoginUser());

			Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label97","移动{3}[{0}]到栏目[{1}][ID={2}]成功！"),new String[]{oDocument.getTitle(), oChannel.getDispDesc(), String.valueOf(oChannel.getId()),tempDocType}));
			oReportedDocs.setType(3);
			return oReportedDocs;
		}
		
		if(oDocument.getStatusId() == 1028){
			Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label120","{1}[{0}]状态为草稿，无法移动！"),new String[]{oDocument.getTitle(),tempDocType}));
			oReportedDocs.setType(5);
			return oReportedDocs;
		}

		// Moving the home record checks channel type, form and view compatibility and the document
		// lock, then unlocks the document even when the move throws. A quote or mirror record is
		// moved without these checks. The source channel must hold a record of the document.
		ChnlDoc oChnlDoc = findChnlDoc(oDocument, oRealSourceChannel);
		if(oChnlDoc.isEntity()){
			if(oChannel.getType() != oRealSourceChannel.getType()){
				Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label98","移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为不同类型之间的栏目不允许移动数据！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),String.valueOf(oChannel.getId()),tempDocType}));
				oReportedDocs.setType(5);
				return oReportedDocs;
			}
			
			// 自定义表单的栏目之间只有关联同一个表单时才允许移动
			if(oRealSourceChannel.getType() == 13){
				String allCids = oRealSourceChannel.getId()+","+oChannel.getId();
				String sqlStr = "select count(distinct InfoViewId) from WCMInfoViewEmploy where EmployerType=101 and EmployerID in("+allCids+")";
				int c=DBManager.getDBManager().sqlExecuteIntQuery(sqlStr);
				if(c > 1){
					Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label110","移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同表单的栏目不允许移动数据！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),String.valueOf(oChannel.getId()),tempDocType}));
					oReportedDocs.setType(5);
					return oReportedDocs;			
				}
			}
			
			int docKind = oChnlDoc.getPropertyAsInt("DocKind",0);
			if(docKind != 0){
				int targetId = oChannel.getId();
				String sqlStr = "select count(distinct ViewId) from XWCMMetaViewEmployer where XWCMMetaViewEmployer.ChannelId="+targetId+" and XWCMMetaViewEmployer.ViewId="+docKind;
				int c=DBManager.getDBManager().sqlExecuteIntQuery(sqlStr);
				if(c <= 0){
					Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label113","移动{3}[{0}]到栏目[{1}][ID={2}]失败！因为配置了不同视图的栏目不允许移动数据！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),String.valueOf(oChannel.getId()),tempDocType}));
					oReportedDocs.setType(5);
					return oReportedDocs;				
				}
			}
			
			// The lock test uses the document rather than the record, and the failure report names
			// the user holding it.
			if(!oDocument.canEdit(getLoginUser())){
				Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label99","移动{4}[{0}]到栏目[{1}][ID={3}]失败！因为{4}被{2}锁定！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),oDocument.getLockerUserName(),String.valueOf(oChannel.getId()),tempDocType}));
				oReportedDocs.setType(5);
				return oReportedDocs;
			}

			try {
				moveTo(oChnlDoc, oChannel);
			} finally {
				// 文档解锁
				oDocument.unlock();
			}
		} else {
			moveTo(oChnlDoc, oChannel);
		}

		Report oReportedDocs = new Report(CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label97","移动{3}[{0}]到栏目[{1}][ID={2}]成功！"),new String[]{oDocument.getTitle(),oChannel.getDispDesc(),String.valueOf(oChannel.getId()),tempDocType}));
		oReportedDocs.setType(3);
		return oReportedDocs;
	}

	/**
	 * 从回收站中恢复文档.
	 * 
	 * @param document
	 *            文档
	 * @param targetChannel
	 *            所在频道, 为null时使用文档所在频道
	 * @throws WCMException
	 */
	public void restore(Document document, Channel targetChannel)
			throws WCMException {
		if (document == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label66",
							"无效的文档对象,不能进行恢复操作!"));
		}
		Channel oRealSourceChannel = (targetChannel != null) ? targetChannel
				: document.getChannel();
		// 如果是草稿
		if (document.isDraft()) {
			oRealSourceChannel = Channel.DRAFT_CHANNEL;
		}
		if (oRealSourceChannel == null) {
			throw new WCMException(10, I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label67",
							"频道为空，无法恢复文档！"));
		}

		// Channel id 0 restores the document row itself, silently skipping a locked one; any other
		// channel restores the document's record there, which throws when the record is missing or
		// locked.
		if (oRealSourceChannel.getId() == 0) {
			if (document.canEdit(getLoginUser())) {
				document.setDeleted(false);
				document.update(getLoginUser());
			}
		} else {
			ChnlDoc oChnlDoc = findChnlDoc(document, oRealSourceChannel);
			restore(oChnlDoc);
		}
	}

	/**
	 * 从回收站中恢复频道文档.
	 * 
	 * @param oChnlDoc
	 * @throws WCMException
	 */
	public void restore(ChnlDoc oChnlDoc) throws WCMException {
		if (oChnlDoc == null) {
			throw new WCMException(I18NMessage
					.get(DocumentMgr.class, "DocumentMgr.label68",
							"无法找到频道文档，不能进行恢复操作！"));
		}
		// Unlike the recycle path in delete, a locked record throws code 1013 here instead of
		// being skipped.
		if (!oChnlDoc.canEdit(getLoginUser())) {
			throw new WCMException(1013,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label69",
							"当前文档已经被其他用户锁定，无法恢复！"));
		}

		oChnlDoc.setDeleted(false);
		oChnlDoc.setOperUser(getLoginUser());
		oChnlDoc.setOperTime();
		oChnlDoc.update(getLoginUser());
	}

	/**
	 * 恢复站点或频道回收站中的全部文档
	 * 
	 * @param currentUser
	 * @param oChannel
	 * @throws WCMException
	 */
	public void restoreAll(User currentUser, BaseChannel oChannel) throws WCMException{
		String where = null;
		WCMFilter oFilter = null;
		boolean isChannel=true;
		// Site mode takes recycled records, meaning negative status or negative modal, from every
		// channel of the site with non-negative channel status; channel mode takes them from one
		// channel. Both bind the site or channel id as the only parameter, and the records are
		// read with a null user.
		if(oChannel.isSite()){
			isChannel=false;
			where = "(DocStatus<0 or Modal<0) and exists( select c.ChannelId from WCMChannel c   Where c.Status>=0 and c.SiteId=? and WCMChnlDoc.ChnlId=c.ChannelId)";
		}else{
			// Modal<0表示频道文档已被删除
			where = "ChnlId=? and (DocStatus<0 or Modal<0)";
		}
		oFilter = new WCMFilter("WCMChnlDoc",where,"");
		oFilter.addSearchValues(oChannel.getId());

		ChnlDocs oChnlDocs = ChnlDocs.openWCMObjs(null, oFilter);
		int docSize=oChnlDocs.size();
		ChnlDoc oChnlDoc;
		for(int i=0;i<docSize;i++)	{
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			// Records that isDeleted does not report as deleted are skipped even when the query
			// matched them. In channel mode a record is restorable when its document has no
			// document-level rights defined or the user holds right 33; in site mode right 33 is
			// always required.
			if(oChnlDoc==null || !oChnlDoc.isDeleted())continue;
			// 频道下的文档没有单独定义权限时也可以恢复
			boolean bCanRestore;
			if(isChannel){
				bCanRestore = !DocumentAuthServer.isDefineRightOnDocument(oChnlDoc.getDocId())
						|| DocumentAuthServer.hasRight(currentUser,oChnlDoc,33);
			}else{
				bCanRestore = DocumentAuthServer.hasRight(currentUser,oChnlDoc,33);
			}
			if(bCanRestore){
				restore(oChnlDoc);					
			}
		} 
	}
	
	/**
	 * 清空站点或频道回收站中的全部文档
	 * 
	 * @param currentUser
	 * @param oChannel
	 * @throws WCMException
	 */
	public void clearAll(User currentUser, BaseChannel oChannel) throws WCMException{
		String where = null;
		WCMFilter oFilter = null;
		boolean isChannel=true;
		// Selection and permission rules match restoreAll, except that matched records are not
		// filtered through isDeleted.
		if(oChannel.isSite()){
			isChannel=false;
			where = "(DocStatus<0 or Modal<0) and exists( select c.ChannelId from WCMChannel c   Where c.Status>=0 and c.SiteId=? and WCMChnlDoc.ChnlId=c.ChannelId)";
		}else{
			// Modal<0表示频道文档已被删除
			where = "ChnlId=? and (DocStatus<0 or Modal<0)";
		}
		oFilter = new WCMFilter("WCMChnlDoc",where,"");
		oFilter.addSearchValues(oChannel.getId());

		ChnlDocs oChnlDocs = ChnlDocs.openWCMObjs(null, oFilter);
		int docSize = oChnlDocs.size();
		ChnlDoc oChnlDoc;
		for(int i=0;i<docSize;i++)	{
			oChnlDoc = (ChnlDoc) oChnlDocs.getAt(i);
			if(oChnlDoc==null)continue;
			// 频道下的文档没有单独定义权限时也可以清除
			boolean bCanClear;
			if(isChannel){
				bCanClear = !DocumentAuthServer.isDefineRightOnDocument(oChnlDoc.getDocId())
						|| DocumentAuthServer.hasRight(currentUser,oChnlDoc,33);
			}else{
				bCanClear = DocumentAuthServer.hasRight(currentUser,oChnlDoc,33);
			}
			if(bCanClear){
				// For a home record, every record of the document is removed first, then this
				// record is deleted permanently; an exception from that delete is printed and the
				// loop continues with the next record.
				if(oChnlDoc.isEntity()){
					// 实体文档同时清除其所有频道文档
					ChnlDocs entitys = getChnlDocs(oChnlDoc.getDocId(), 0, null);
					entitys.removeAll(true);
				}
				try {
					delete(oChnlDoc, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
	}

	/**
	 * 将文档以链接方式引用到目标频道
	 * 
	 * @param oDocument
	 *            文档
	 * @param targetChannel
	 *            目标频道
	 */
	public Report quoteTo(Document oDocument, Channel targetChannel) throws WCMException {
		// The shorter quoteTo forms fill in a null source channel or the "false" label flag and
		// all end in the four-argument form.
		return quoteTo(oDocument, null, targetChannel, "false");	
	}
	public Report quoteTo(Document oDocument, Channel oChannel, Channel targetChannel) throws WCMException{	
		return quoteTo(oDocument,oChannel,targetChannel,"false");
	}
	public Report quoteTo(Document oDocument, Channel targetChannel,String isInReference) throws WCMException{
		return quoteTo(oDocument,null,targetChannel,isInReference);
	}

	/**
	 * Missing documents, documents without a home channel and drafts are refused with code 10
	 * before transmitTo runs in link mode; the flag only switches message wording to the picture
	 * form.
	 */
	public Report quoteTo(Document oDocument, Channel oRealSourceChannel, Channel targetChannel, String isTransmitFromRef) throws WCMException{
		String tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label105", "文档");
		if(isTransmitFromRef != null && isTransmitFromRef.trim().equals("true")){
			tempDocType = I18NMessage.get(DocumentMgr.class, "DocumentMgr.label106", "图片");
		}

		if (oDocument == null) {
			throw new WCMException(10,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label70","{0}为空，无法转发！"),new String[]{tempDocType}));
		}
		if (oDocument.getChannel() == null) {
			throw new WCMException(10,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label71","{0}不属于任何频道，无法转发！"), new String[]{tempDocType}));
		}
		if(oDocument.isDraft()){
			throw new WCMException(10,CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label72","无法从草稿箱中转发{0}！"),new String[]{tempDocType}));
		}
		
		return transmitTo(oDocument, oRealSourceChannel, targetChannel,true,isTransmitFromRef);
	}
	
	/**
	 * 将文档以镜像方式引用到目标频道
	 */
	public Report mirrorTo(Document oDocument, Channel targetChannel) throws WCMException {
		return mirrorTo(oDocument, null, targetChannel);	
	}
	/**
	 * Runs the same checks as quoteTo but with link mode off, so transmitTo picks modal 2 or 3
	 * from the target channel type.
	 */
	public Report mirrorTo(Document oDocument, Channel oRealSourceChannel, Channel targetChannel) throws WCMException{
		if (oDocument == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label70","文档为空，无法转发！"));
		}
		if (oDocument.getChannel() == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label71","文档不属于任何频道，无法转发！"));
		}
		if(oDocument.isDraft()){
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label72","无法从草稿箱中转发文档！"));
		}
		return transmitTo(oDocument, oRealSourceChannel, targetChannel,false,"false");
	}

	/**
	 * 查询相关文档.
	 * 
	 * @param iRelType 相关文档获取方式, 取值为0,10,20,30
	 * @return 相关文档
	 * @throws WCMException
	 */
	public Documents getRelatedDocuments(Document oDocument, int iRelType,WCMFilter oFilter) throws WCMException {
		return getRelatedDocuments(oDocument, iRelType, oFilter, true, false);
	}

	/**
	 * 查询相关文档.
	 * 
	 * @param iRelType 相关文档获取方式, 取值为0,10,20,30
	 * @return 相关文档
	 * @throws WCMException
	 */
	public Documents getRelatedDocuments(Document oDocument, int iRelType,
			WCMFilter oFilter, boolean bQueryHigher, boolean getFromAllSites)
			throws WCMException {
		// Passes no list of titles to exclude and includes duplicated documents.
		return getRelatedDocuments(oDocument, iRelType, oFilter, bQueryHigher,
				getFromAllSites, null, true);
	}
	public Documents getRelatedDocuments(Document oDocument, int iRelType, WCMFilter oFilter, boolean bQueryHigher, boolean getFromAllSites, boolean includeDuplicated) throws WCMException{
		return getRelatedDocuments(oDocument, iRelType, oFilter, bQueryHigher, getFromAllSites, null, includeDuplicated); 	
	}

	private Documents getRelatedDocuments(Document oDocument, int iRelType, WCMFilter oFilter, boolean bQueryHigher, boolean bIsSearchAnyWebSite, ArrayList titleOfInflows, boolean includeDuplicated) throws WCMException {
		if (oDocument == null) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label73","当前文档为空,无法取到与它相关的文档!"));
		}
		Documents oDocuments = null;
		switch (iRelType) {
		case 0:
			// 先按数据关联获取，不足时按关键词补足
			return getAllRelatedDocuments(oDocument, oFilter, bQueryHigher,
					bIsSearchAnyWebSite);
		case 10:
		case 20: {
			// 按关键词获取
			int maxSize = 100;
			// Keyword lookup defaults to 100 results, no select override and any status. With a
			// filter, its select and row limit are used, and only status 10 is requested when its
			// where mentions DOCSTATUS and contains 10 past its first character; such a filter
			// must have a where clause because it is upper-cased directly.
			String selectField = "";
			boolean bOnlyPublished = false;
			int[] statuses = { 10 };
			if (oFilter != null) {
				selectField = oFilter.getSelect();
				maxSize = oFilter.getMaxRowNumber();
				String upperWhere = oFilter.getWhere().toUpperCase();
				if (upperWhere.indexOf("DOCSTATUS") >= 0
						&& upperWhere
								.indexOf(String
										.valueOf(10)) > 0)
					bOnlyPublished = true;
			}
			return m_oDocKeywordMgr.getRelatedDocumentsByKeywords(oDocument,
					maxSize, selectField, bOnlyPublished ? statuses
							: null, bIsSearchAnyWebSite, titleOfInflows,
					includeDuplicated);
		}
		// Relation lookup returns documents linked from this one through WCMRelation, in relation
		// sequence order; a query failure becomes code 1100, and any relation type other than 0,
		// 10, 20 or 30 throws code 10.
		case 30:
			// 按数据关联获取
			oFilter = constructRelationFilter(oDocument, oFilter,
					bIsSearchAnyWebSite);
			try {
				oDocuments = Documents.openWCMObjs(getLoginUser(), oFilter);
			} catch (WCMException e) {
				throw new WCMException(1100,
						I18NMessage.get(DocumentMgr.class, "DocumentMgr.label75",
								"获取与当前文档相关的文档集合失败!"), e);
			}
			break;
		default:
			throw new WCMException(10,
					I18NMessage.get(DocumentMgr.class, "DocumentMgr.label74",
							"无效的相关文档获取方式!"));
		}

		return oDocuments;
	}

	/**
	 * 获取与当前文档相关的文档: 先按数据关联获取并按标题去重,
	 * 不足指定数目时按关键词补足.
	 * 
	 * @param oDocument
	 *            当前文档对象
	 * @param oFilter
	 *            过滤器, 最大行数为返回文档的最大数目
	 * @return Documents
	 * @throws WCMException
	 */
	private Documents getAllRelatedDocuments(Document oDocument, WCMFilter oFilter, boolean b, boolean bSearchAnyWebSite) throws WCMException {
		// The limit is the filter's positive row count, or 30. Relation results are deduplicated
		// by title scanning from the end, so the last copy of each title stays. Example: titles A,
		// B, A leave B, A. When fewer than the limit remain, keyword results fill the gap with the
		// collected titles passed along, and the caller's filter row limit is changed in place to
		// the remaining count.
		Documents oDocuments = null;
		int maxSize = 0;// 默认最多30篇
		maxSize = oFilter != null && oFilter.getMaxRowNumber() > 0 ? oFilter
				.getMaxRowNumber() : 30;
		
		int maxNeedsCount = maxSize;
		oDocuments = getRelatedDocuments(oDocument,
				30, oFilter, b, bSearchAnyWebSite);
		oDocuments.setMaxBufferSize(oDocuments.size());
		String stringTitle = null;
		// 去掉标题重复的文档
		ArrayList titlesContext = new ArrayList(maxNeedsCount);
		for (int i = (oDocuments.size() - 1); i >= 0; i--) {
			Document document = (Document) oDocuments.getAt(i);
			if (document == null) {
				oDocuments.removeAt(i, false);
				continue;
			}
			stringTitle = document.getTitle();
			if (!titlesContext.contains(stringTitle)) {
				titlesContext.add(stringTitle);
				continue;
			}
			oDocuments.removeAt(i, false);
		}

		if (oDocuments.size() >= maxNeedsCount)
			return oDocuments;

		int socondRemainingSize = maxSize - oDocuments.size();
		if (oFilter != null)
			oFilter.setMaxRowNumber(socondRemainingSize);
		Documents secondDocuments = getRelatedDocuments(oDocument,
				10, oFilter, b, bSearchAnyWebSite,
				titlesContext, true);
		oDocuments.addWith(secondDocuments);

		return oDocuments;
	}

	private WCMFilter constructRelationFilter(Document document, WCMFilter oFilter, boolean b) throws WCMException {
		// Parameters bind in order: document id, then site id only when not searching all sites.
		// The caller's select is rewritten in place by filterSelectForRelations before merging, so
		// its DOCID references point at WCMDocument rather than WCMRelation.
		int siteId = document.getChannel().getSiteId();

		String sqlTable = "WCMDocument,WCMRelation";
		String sqlOrder = "WCMRelation.SERN";
		// 源文档为当前文档, 关联文档有效
		String sqlCondition = "(WCMRelation.DocId=?) and (WCMDocument.DocId=WCMRelation.RelDocId) and (WCMDocument.DocStatus>0) AND (WCMDocument.DocChannel>0)";
		// 只查询当前站点下的关联文档
		if (!b)
			sqlCondition = sqlCondition
					+ "and exists(select 1 from WCMChannel where WCMChannel.Siteid=? and WCMChannel.Channelid=WCMDocument.DocChannel)";
		WCMFilter oRelationFilter = new WCMFilter(sqlTable, sqlCondition,
				sqlOrder);
		oRelationFilter.addSearchValues(document.getId());
		if (!b)
			oRelationFilter.addSearchValues(siteId);
		if (oFilter != null) {
			oFilter.setSelect(filterSelectForRelations(oFilter.getSelect()));
		}
		oRelationFilter.mergeWith(oFilter);
		return oRelationFilter;
	}

	/**
	 * 为select语句中不带表名的DOCID加上WCMDocument表名
	 * 
	 * @param strSelect
	 * @return 重新调整的select语句
	 */
	private String filterSelectForRelations(String strSelect) {
		// Returns the select upper-cased, with WCMDocument. inserted before each DOCID not
		// preceded by a dot; null or empty input gives empty text. Example: docid, doctitle
		// becomes WCMDocument.DOCID, DOCTITLE.
		String strRelationSelect = "";
		if (strSelect != null && strSelect.length() > 0) {
			strRelationSelect = strSelect.trim().toUpperCase();
			
			int startPos = 0;
			int currPos = 0;
			String tmp = "DOCID";
			do {
				currPos = strRelationSelect.indexOf(tmp, startPos);
				if (currPos < 0) {
					break;
				}
				if (currPos == 0
						|| (currPos > 0 && strRelationSelect
								.charAt(currPos - 1) != '.'))
					strRelationSelect = strRelationSelect.substring(0, currPos)
							+ "WCMDocument." + strRelationSelect.substring(currPos);
				// The next search starts past the inserted prefix, the DOCID just handled and one
				// more character, so an already prefixed DOCID is not matched again.
				startPos = currPos + tmp.length() + "WCMDocument.".length() + 1;
			} while (startPos < strRelationSelect.length());
		}

		return strRelationSelect;
	}

	private DBManager getDBManager() throws WCMException {
		// Fails with code 10 when no manager exists or it is not started. The order queries in
		// moveTo, createChnlDocWithEntity and changeStatus go through this check, while other
		// methods here call DBManager.getDBManager directly.
		DBManager oDB = DBManager.getDBManager();
		if (oDB == null || (!oDB.isStarted())) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label76","DBManaer配置不正确！"));
		}
		if (!oDB.isStarted()) {
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label77","DBManaer没有启动！"));
		}

		return oDB;
	}
	
	/**
	 *  获取文档在某一频道的置顶截止时间
	 *   
	 * @param oDocument 文档
	 * @param oChannel 频道
	 * @return 置顶截止时间, 没有置顶或没有截止时间时返回null
	 * @throws WCMException
	 */
	public CMyDateTime getDocumentTopTime(Document oDocument,Channel oChannel) throws WCMException{
		// Returns null for unpinned documents and for an expiry that is absent or holds a null
		// value; missing arguments throw code 10.
		if(oDocument == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label78", "文档为空，无法获得其置顶截止时间！"));
		}
		
		if(oChannel == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label79", "频道为空，无法获得其下文档的置顶截止时间！"));
		}
		if(!isDocumentTopped(oDocument,oChannel)){
			return null;
		}
		ChnlDoc oChnlDoc=findChnlDoc(oDocument,oChannel);
		if(oChnlDoc.getInvalidTime()!=null && !oChnlDoc.getInvalidTime().isNull()){
			return oChnlDoc.getInvalidTime();
		}
		return null;
	}
	
	
	/**
	 * 获取文档的频道文档
	 * @param nDocId
	 * @param nModal 为0时不限制
	 * @param filter 附加的过滤器
	 * @return
	 * @throws WCMException
	 */
	private ChnlDocs getChnlDocs(int nDocId, int nModal, WCMFilter filter) throws WCMException {
		// Opens, as the login user, the records of one document, optionally limited to one modal;
		// the document id binds first and the modal second, and the extra filter is merged after
		// them.
		ChnlDocs chnldocs = new ChnlDocs(this.getLoginUser());
		WCMFilter oDefaultFilter = new WCMFilter();
		oDefaultFilter.addSearchValues(nDocId);
		String where = "DOCID=?";
		if(nModal != 0){
			where+=" and MODAL=?";
			oDefaultFilter.addSearchValues(nModal);
		}
		oDefaultFilter.setWhere(where);
		if(filter != null){
			oDefaultFilter.mergeWith(filter);
		}	
		chnldocs.open(oDefaultFilter);
		return chnldocs;
	}

	/**
	 * 删除文档在指定频道以外的引用
	 * @param document
	 * @param exceptChannelIds
	 * @throws WCMException
	 */
	public void deleteDocQuotes(Document document, String exceptChannelIds) throws WCMException {
		// Removes the document's modal 2 records in every channel except the listed ones.
		addQuoteType(document,exceptChannelIds,2);
	}

	/**
	 * 删除文档在指定频道以外的镜像
	 * @param document
	 * @param exceptChannelIds
	 * @throws WCMException
	 */
	public void deleteDocMirrors(Document document, String exceptChannelIds) throws WCMException {
		// Removes the document's modal 3 records in every channel except the listed ones.
		addQuoteType(document,exceptChannelIds,3);
	}
	
	private void addQuoteType(Document document, String exceptChannelIds, int quoteType) throws WCMException{
		// Permanently removes each record of the given modal for the document, except in the
		// listed channels. A null, blank or id-less list means no exclusion, so every such record
		// goes. Example: 4, 9 removes records in every channel except 4 and 9.
		if(document == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label80", "文档为空，，无法转发！"));
		}
		
		String where = "";
		if(exceptChannelIds != null && exceptChannelIds.trim().length() != 0){
			String sIdList = toChannelIdList(exceptChannelIds);
			if(sIdList.length() > 0){
				where = "CHNLID NOT IN("+sIdList+")";
			}
		}
		WCMFilter filter = new WCMFilter("",where,"");
		ChnlDocs allQuotes = getChnlDocs(document.getId(),quoteType,filter);
		allQuotes.removeAll(true);
	}
	
	/**
	 * 将逗号分隔的频道ID串解析为整数并重新拼接
	 * @param sChannelIds 逗号分隔的频道ID
	 * @return 由整数ID组成的逗号分隔串
	 * @throws WCMException
	 */
	private String toChannelIdList(String sChannelIds) throws WCMException {
		// Only integers reach the SQL text: each token is trimmed and parsed, blank tokens are
		// skipped, and any non-number fails the whole call with code 10. Example: " 3, ,7" gives
		// 3,7, while 3,a throws.
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(sChannelIds, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token.length() == 0) {
				continue;
			}
			int nId;
			try {
				nId = Integer.parseInt(token);
			} catch (NumberFormatException e) {
				throw new WCMException(10, "Invalid channel id list!");
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(nId);
		}
		return sb.toString();
	}

	/**
	 * 文档复制时为原标题增加前缀
	 * @param oTitle 原标题
	 * @return 复制后的标题
	 */
	private String getDoctitleWhenCopy(String oTitle){
		// Null or blank titles are returned unchanged; any other title gets the configured prefix,
		// which is empty by default. Example: prefix Copy- and title News give Copy-News.
		String title = oTitle;
		if(title == null || title.trim().length() == 0){
			return title;
		}
		
		String prefix = getCopyPrefix();
		return prefix + title;
	}
	
	/**
	 * 从系统配置中读取复制文档时的标题前缀
	 * @return
	 */
	private String getCopyPrefix(){
		String str = "";
		// A failed config read is logged at debug level and treated as no prefix at all.
		try {
			str = ConfigServer.getServer().getSysConfigValue(CONFIG_COPY_TITLE_PREFIX,"");
			return str;
		} catch (Exception e) {
			m_oLogger.debug(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label81","读取配置文件中的文档复制时需要增加的前缀项目失败！"));
			return "";
		}
	}

	
	/**
	 * 调整文档在频道中的顺序, 将文档放到目标文档之前或之后
	 * @param oDocument 被移动的文档
	 * @param oDocTarget 目标文档
	 * @param oChannel 频道
	 * @param iPosition POSITION_AFTER或POSITION_BEFORE
	 * @throws WCMException
	 */
	public void moveDocumentInChannel(Document oDocument,Document oDocTarget, Channel oChannel, int iPosition) throws WCMException {
		// Null or search-only channels are ignored. The work runs while holding the monitor of the
		// object returned by getDocOrderLock, so reorderings that synchronise on that same object
		// run one at a time.
		if(oChannel == null || oChannel.isOnlySearch()){
			return;
		}
		synchronized(oChannel.getDocOrderLock()){
			ChnlDoc oSourceChnlDoc= findChnlDoc(oDocument,oChannel);
			ChnlDoc oTargetChnlDoc = findChnlDoc(oDocTarget,oChannel);
			if(oSourceChnlDoc == null || oTargetChnlDoc == null ){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label82","无法找到频道下的文档！"));
			}
			// Pinned records are refused both as source and as target, since their position comes
			// from DocOrderPri rather than DocOrder.
			if(oSourceChnlDoc.isTopped()){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label83","这篇文档是置顶文档，您不能这样对其调整顺序，请通过改变置顶顺序完成这样的操作！"));
			}
			if(oTargetChnlDoc.isTopped()){
				throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label109","您无法将这篇文档与置顶文档调整顺序，请选择其它位置！"));
			}
			int sourceOrder=oSourceChnlDoc.getDocOrder();
			int targetOrder=oTargetChnlDoc.getDocOrder();
			if(oSourceChnlDoc.equals(oTargetChnlDoc) || sourceOrder==targetOrder){
				return;
			}else{
				// Records between the two positions shift by one and the source takes the freed
				// slot; larger DocOrder lists first. Example for POSITION_AFTER, source 5, target
				// 2: orders 2..4 move up to 3..5 and the source takes 2, just below the target.
				// Source 2, target 5: orders 3..4 move down to 2..3 and the source takes 4. A
				// source already adjacent on the requested side returns at once.
				int newOrder=sourceOrder;
				int value=sourceOrder-targetOrder;
				int startPos=0,endPos=0;
				int step=0;
				switch(iPosition){
				case POSITION_AFTER: 
					if(value == -1)
						return ;
					if(value>0){
						startPos=targetOrder;
						endPos=sourceOrder-1;
						newOrder=startPos;
						step=1;//起点后影响
					}else if(value<0){						
						startPos=sourceOrder+1;
						endPos=targetOrder-1;
						newOrder=endPos;
						step=-1;//终点前影响
					}
					break;
				// Example for POSITION_BEFORE, source 5, target 2: orders 3..4 move up and the
				// source takes 3, just above the target. Source 2, target 5: orders 3..5 move
				// down, the target becomes 4 and the source takes 5. Any other position value
				// shifts nothing and saves the source at its own order.
				case POSITION_BEFORE:
					if(value == 1)
						return ;
					if(value>0){
						startPos=targetOrder+1;
						endPos=sourceOrder-1;
						newOrder=startPos;
						step=1;//起点  后影响
					}else if(value<0){
						startPos=sourceOrder+1;
						endPos=targetOrder;
						newOrder=endPos;
						step=-1;//终点  前影响
					}
					break;
				}
				// The shift is one bulk UPDATE restricted to this channel, with the range and
				// channel id bound as parameters; only the source record is then saved through its
				// object.
				String sql="UPDATE WCMChnlDoc SET DocOrder = DocOrder+("+step+") WHERE "+
						"DocOrder>=? AND DocOrder <=? and ChnlId=?";
				DBManager.getDBManager().sqlExecuteUpdate(new String[]{sql},new int[]{startPos,endPos,oChannel.getId()});			
				oSourceChnlDoc.canEdit(getLoginUser());
				oSourceChnlDoc.setDocOrder(newOrder);
				oSourceChnlDoc.save(getLoginUser());	
			}
		}				
	}

	public void moveDocumentInChannel(Document oDocument, Document oDocTarget, Channel oChannel) throws WCMException {
		// Places the document just before the target by default.
		this.moveDocumentInChannel(oDocument, oDocTarget, oChannel, POSITION_BEFORE);
	}
	
	/**
	 * 获得频道中排在前一个的频道文档
	 * @param oChnlDoc 频道文档
	 * @param includeTopped 是否包含置顶文档
	 * @return 前一个频道文档
	 * @throws WCMException
	 */
	public ChnlDoc getPreviousChnlDoc(ChnlDoc oChnlDoc,boolean includeTopped) throws WCMException{
		// Previous means listed just above, which under the descending DocOrder sort is the
		// smallest order greater than this one; pinned records can be excluded. A query result of
		// 0 reads as none. Example: orders 3, 8 and 12 with current 8 give 12.
		if(oChnlDoc == null) {
			return null;
		}
		String sql ="";
		if(includeTopped) {
			sql="SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER>"+oChnlDoc.getDocOrder()
						+" AND CHNLID="+oChnlDoc.getChannelId();
		}else{
			sql="SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER>"+oChnlDoc.getDocOrder()
						+" AND CHNLID="+oChnlDoc.getChannelId()
						+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		int order = DBManager.getDBManager().sqlExecuteIntQuery(sql);
		if(order == 0){
			return null;
		}
		return getChnlDocByDocOrder(oChnlDoc.getChannel(),order);
	}
	
	/**
	 * 获得频道中排在后一个的频道文档
	 * @param oChnlDoc 频道文档
	 * @param includeTopped 是否包含置顶文档
	 * @return 后一个频道文档
	 * @throws WCMException
	 */
	public ChnlDoc getNextChnlDoc(ChnlDoc oChnlDoc,boolean includeTopped) throws WCMException{
		// Next is the largest order below this one. Example: orders 3, 8 and 12 with current 8
		// give 3; a result of 0 reads as none.
		if(oChnlDoc == null){
			return null;
		}
		String sql="";
		if(includeTopped) {
			sql="SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER<"+oChnlDoc.getDocOrder()
						+" AND CHNLID="+oChnlDoc.getChannelId();
		}else{
			sql="SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE DOCORDER<"+oChnlDoc.getDocOrder()
						+" AND CHNLID="+oChnlDoc.getChannelId()
						+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		int order = DBManager.getDBManager().sqlExecuteIntQuery(sql);
		if(order == 0){
			return null;
		}
		return getChnlDocByDocOrder(oChnlDoc.getChannel(),order);
	}
	
	/**
	 * 获得频道中排在第一个的频道文档（DOCORDER最大）
	 * @param oChnlDoc 频道文档
	 * @param includeTopped 是否包含置顶文档
	 * @return 第一个频道文档
	 * @throws WCMException
	 */
	public ChnlDoc getFirstChnlDoc(ChnlDoc oChnlDoc,boolean includeTopped) throws WCMException{
		// First is the largest DocOrder in the channel, optionally among unpinned records only; a
		// result of 0 reads as an empty channel.
		if(oChnlDoc == null) {
			return null;
		}
		
		String sql="";
		if(includeTopped) {
			sql="SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+oChnlDoc.getChannelId();
		}else{
			sql="SELECT MAX(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+oChnlDoc.getChannelId()
						+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		int order = DBManager.getDBManager().sqlExecuteIntQuery(sql);
		if(order == 0){
			return null;
		}
		return getChnlDocByDocOrder(oChnlDoc.getChannel(),order);
	}
	
	/**
	 * 获得频道中排在最后一个的频道文档（DOCORDER最小）
	 * @param oChnlDoc 频道文档
	 * @param includeTopped 是否包含置顶文档
	 * @return 最后一个频道文档
	 * @throws WCMException
	 */
	public ChnlDoc getLastChnlDoc(ChnlDoc oChnlDoc,boolean includeTopped) throws WCMException{
		// Last is the smallest DocOrder in the channel, optionally among unpinned records only; a
		// result of 0 reads as none.
		if(oChnlDoc == null) {
			return null;
		}
		String sql="";
		if(includeTopped) {
			sql="SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+oChnlDoc.getChannelId();
		}else{
			sql="SELECT MIN(DOCORDER) FROM WCMCHNLDOC WHERE CHNLID="+oChnlDoc.getChannelId()
						+" AND DOCORDERPRI="+ChnlDoc.NOT_ON_TOP;
		}
		int order = DBManager.getDBManager().sqlExecuteIntQuery(sql);
		if(order == 0){
			return null;
		}
		return getChnlDocByDocOrder(oChnlDoc.getChannel(),order);
	}
	
	/**
	 * 根据频道及排序顺序号查找频道文档
	 * @param oChannel 频道
	 * @param order 排序顺序号
	 * @return 频道文档
	 * @throws WCMException
	 */
	private ChnlDoc getChnlDocByDocOrder(Channel oChannel,int order) throws WCMException {
		// Returns the first record found at that order in the channel, or null; when several
		// records share one order, which one comes back depends on the query result order.
		if(oChannel == null) {
			return null;
		}
		String where = "DOCORDER="+order+" AND CHNLID="+oChannel.getId();
		WCMFilter filter = new WCMFilter("",where,"");

		ChnlDocs oChnlDocs = ChnlDocs.openWCMObjs(getLoginUser(), filter);
		if(oChnlDocs == null || oChnlDocs.isEmpty()) {
			return null;
		}
		return (ChnlDoc) oChnlDocs.getAt(0);
	}
	
	/**
	 * 判定用户对文档是否具有指定权限
	 * @param user 用户
	 * @param oChannel 频道对象
	 * @param oDocument 文档对象
	 * @param iRight 权限
	 * @return
	 * @throws WCMException
	 */
	private boolean hasRight(User user, BaseChannel oChannel, Document oDocument, int iRight) throws WCMException{
		return DocumentAuthServer.hasRight(user,oChannel,oDocument,iRight);
	}
	
	/**
	 * 移动栏目下的全部文档
	 * 
	 * @param oChannelFrom   源栏目
	 * @param oChannelTo     目标栏目
	 * @return 报告集
	 * @throws WCMException
	 */
	public Reports moveAllDocumentsToChannel(Channel oChannelFrom, Channel oChannelTo) throws WCMException {
		// Collects the source channel's home documents with positive status, with page size -1 set
		// before opening, and hands them to moveDocumentsToChannel.
		WCMFilter oWcmFilter = new WCMFilter("","DocChannel=? and DocStatus>0","");
		oWcmFilter.addSearchValues(oChannelFrom.getId());
		ViewDocuments oViewDocuments = new ViewDocuments(getLoginUser(),1,1);
		oViewDocuments.setPageSize(-1);
		oViewDocuments.open(oChannelFrom, oWcmFilter);
		
		return moveDocumentsToChannel(oViewDocuments, oChannelFrom, oChannelTo);
	}

	/**
	 * 移动文档列表
	 * 
	 * @param oDocuments   	     文档列表
	 * @param oChannelFrom       源栏目
	 * @param oChannelTo         目标栏目
	 * @return Reports           报告列表
	 * @throws WCMException 
	 */
	public Reports moveDocumentsToChannel(ViewDocuments oDocuments, Channel oChannelFrom, Channel oChannelTo) throws WCMException {
		// Null channels produce a report set holding one failure instead of an exception.
		// Documents are moved last to first, each through moveTo with the source channel, and any
		// Throwable from one move is recorded as a failed report so the remaining documents still
		// move.
		if(oChannelFrom == null || oChannelTo == null) {
			Reports oReports = new Reports(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label84", "移动所有文档！"));
			oReports.addFailedReport(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label85", "指定栏目不存在！"),null);
			return oReports;
		}
		
		String name = CMyString.format(I18NMessage.get(DocumentMgr.class, "DocumentMgr.label87", "从栏目【{0}】移动所有文档到【{1}】"),new String[]{oChannelFrom.getDispDesc(),oChannelTo.getDispDesc()});
		Reports oReports = new Reports(name);
		
		ViewDocument oViewDocument = null;
		Document oDocument = null;
		int nSize = oDocuments.size();
		for(int i = nSize - 1; i >= 0; i--) {
			oViewDocument = (ViewDocument) oDocuments.getAt(i);
			if(oViewDocument == null) continue;
			
			oDocument = oViewDocument.getDocument();
			try {
				oReports.addReport(moveTo(oDocument, oChannelFrom, oChannelTo));
			} catch (Throwable t) {
				String strFailedReportMsg = CMyString.format(I18NMessage.get(DocumentServiceProvider.class, "DocumentServiceProvider.label102", "从栏目[{0}移动文档[{1}]到栏目[{2}]失败."), new String[] {oChannelFrom.getDispDesc(),oDocument.getTitle(), oChannelTo.getDispDesc()});
				oReports.addFailedReport(strFailedReportMsg, t);
			}
		}
		
		return oReports;
	}
	
	
	/**
	 * 将文档置顶到指定置顶文档之前或之后
	 * 
	 * @param oChannel           栏目
	 * @param oDocument   	     被置顶文档
	 * @param oDocTarget         目标置顶文档, null表示放在置顶列表的最前面
	 * @param iPosition		     POSITION_AFTER或POSITION_BEFORE
	 * @param oInvalidTime       置顶截止时间
	 * @throws WCMException 
	 */
	public void setTopDocument(Channel oChannel,Document oDocument,Document oDocTarget, int iPosition, CMyDateTime oInvalidTime) throws WCMException {
		// Null or search-only channels are ignored, and a missing source record throws code 10
		// naming channel and document.
		if(oChannel == null || oChannel.isOnlySearch()){
			return;
		}
		User oLoginUser = getLoginUser();
		ChnlDoc oSourceChnlDoc= findChnlDoc(oDocument,oChannel);
		if(oSourceChnlDoc == null ){
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label91","无法找到频道[")+oChannel+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label92","]下的文档[")+oDocument+"]！");
		}
		if(oDocTarget == null)	{
			// With no target, the record is checked and locked for editing; an unpinned record
			// goes to the front as described below, while a pinned one keeps its current priority.
			oSourceChnlDoc.validCanEditAndLock(oLoginUser);
			if(!oSourceChnlDoc.isTopped()){
				// Appending a document that was not topped puts it one above the current maximum
				// priority. That is the front, because a larger DocOrderPri sorts first under
				// "DOCORDERPRI desc".
				int iMaxPri = DBManager.getDBManager().sqlExecuteIntQuery("select max(DocOrderPri) from WCMChnlDoc where ChnlId=? and DocOrderPri>0", new int[]{oChannel.getId()});
				oSourceChnlDoc.setProperty("DOCORDERPRI", iMaxPri + 1);
			}
			// A non-null time holding a value is set, null clears the expiry, and a time object
			// holding a null value leaves the old expiry untouched.
			if(oInvalidTime != null && !oInvalidTime.isNull()){
				oSourceChnlDoc.setInvalidTime(oInvalidTime);
			} else if(oInvalidTime == null){
				oSourceChnlDoc.setInvalidTime(null);
			}
			oSourceChnlDoc.save(oLoginUser);
			return;
		}
		
		ChnlDoc oTargetChnlDoc = findChnlDoc(oDocTarget,oChannel);
		if(oTargetChnlDoc == null ){
			throw new WCMException(10,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label91","无法找到频道[")+oChannel+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label92","]下的文档[")+oDocTarget+"]！");
		}
		// The target must itself be pinned, or the call fails with code 1101.
		if(!oTargetChnlDoc.isTopped()){
			throw new WCMException(1101,I18NMessage.get(DocumentMgr.class, "DocumentMgr.label93","目标频道没有置顶，传入的TargetDocument[Id=") + oTargetChnlDoc.getDocId()
				+I18NMessage.get(DocumentMgr.class, "DocumentMgr.label94","]有误！"));
		}
		int sourceOrder=oSourceChnlDoc.getDocOrderPri(true);
		int targetOrder=oTargetChnlDoc.getDocOrderPri(true);
		int newOrder=sourceOrder;
		int value=sourceOrder-targetOrder;
		int startPos=0,endPos=0;
		int step=0;
		// An unpinned source is inserted beside the target by raising every priority from the
		// insertion point up to the current maximum by one, the point being the target's priority
		// plus the position value. Example: target 3, maximum 6, POSITION_BEFORE: 4..6 become 5..7
		// and the source takes 4, listed just above the target.
		if(!oSourceChnlDoc.isTopped()){
			startPos=targetOrder+iPosition;
			endPos=getMaxDocOrderPri(oChannel);
			newOrder=startPos;
			step=1;//起点后影响
		}else {
			// For a pinned source the arithmetic matches moveDocumentInChannel applied to
			// DocOrderPri. An already adjacent source, or an unknown position value, keeps its
			// priority, and the expiry below is still saved.
			switch(iPosition){
			case POSITION_AFTER: 
				if(value == -1)
					break;
				if(value>0){
					startPos=targetOrder;
					endPos=sourceOrder-1;
					newOrder=startPos;
					step=1;//起点后影响
				}else if(value<0){						
					startPos=sourceOrder+1;
					endPos=targetOrder-1;
					newOrder=endPos;
					step=-1;//终点前影响
				}
				break;
			case POSITION_BEFORE:
				if(value == 1)
					break;
				if(value>0){
					startPos=targetOrder+1;
					endPos=sourceOrder-1;
					newOrder=startPos;
					step=1;//起点  后影响
				}else if(value<0){
					startPos=sourceOrder+1;
					endPos=targetOrder;
					newOrder=endPos;
					step=-1;//终点  前影响
				}
				break;
			}
		}
		if(newOrder !=sourceOrder){
			// The bulk shift touches only pinned records of this channel, so unpinned records
			// never enter the range.
			String sql="UPDATE WCMChnlDoc SET DocOrderPri = DocOrderPri+("+step+") WHERE "+
					"DocOrderPri>=? AND DocOrderPri <=? and ChnlId=? and DocOrderPri>0";
			DBManager.getDBManager().sqlExecuteUpdate(new String[]{sql},new int[]{startPos,endPos,oChannel.getId()});			
			oSourceChnlDoc.setProperty("DOCORDERPRI", newOrder);
		}

		oSourceChnlDoc.canEdit(oLoginUser);
		if(null != oInvalidTime && !oInvalidTime.isNull()){
			oSourceChnlDoc.setInvalidTime(oInvalidTime);
		} else if(oInvalidTime == null){
			oSourceChnlDoc.setInvalidTime(null);
		}
		oSourceChnlDoc.save(oLoginUser);
	}
	
	/**
	 * 得到频道中置顶优先级的最大值, 没有置顶文档时为1
	 * @param oChannel
	 * @return
	 * @throws WCMException
	 */
	private int getMaxDocOrderPri(Channel oChannel)	throws WCMException {
		String sql="select max(DocOrderPri) from WCMChnlDoc where ChnlId=? and DocOrderPri>0";
		// A channel without pinned records reports 1 instead of 0, which keeps the shift range
		// used for inserting an unpinned source from starting above its end.
		int maxOrderPri=DBManager.getDBManager().sqlExecuteIntQuery(sql,new int[]{oChannel.getId()});
		return maxOrderPri>0?maxOrderPri:1;
	}

	/**
	 * 得到当前频道中文档顺序的最大值
	 * @param oChannel
	 * @return
	 * @throws WCMException
	 */
	private int getMaxDocOrder(Channel oChannel)	throws WCMException {
		String sql="select max(DocOrder) from WCMChnlDoc where ChnlId=?";
		// Returns 0 for a channel without records or with only non-positive orders.
		int maxDocOrder=DBManager.getDBManager().sqlExecuteIntQuery(sql,new int[]{oChannel.getId()});
		return maxDocOrder>0?maxDocOrder:0;
	}

	public void deleteDocQuotesInDelChnlIds(Document document, String delChannelIds) throws WCMException {
		// Removes the document's modal 2 and modal 3 records in the listed channels. A null, blank
		// or id-less list leaves the where empty, so every quote and mirror record of the document
		// is removed.
		if(document == null) {
			throw new WCMException(10, I18NMessage.get(DocumentMgr.class, "DocumentMgr.label80", "文档为空，，无法转发！"));
		}
		
		String where = "";
		if(delChannelIds != null && delChannelIds.trim().length() != 0){
			String sIdList = toChannelIdList(delChannelIds);
			if(sIdList.length() > 0){
				where = "CHNLID IN("+sIdList+")";
			}
		}
		WCMFilter filter = new WCMFilter("",where,"");
		ChnlDocs allQuotes = getChnlDocs(document.getId(),2,filter);
		allQuotes.removeAll(true);
		allQuotes = getChnlDocs(document.getId(),3,filter);	
		allQuotes.removeAll(true);
	}
	
}
