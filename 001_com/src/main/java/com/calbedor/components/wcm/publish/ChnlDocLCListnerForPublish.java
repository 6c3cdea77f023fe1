/*
 * Keeps published pages in step with changes to channel-document rows (ChnlDoc). On delete, it
 * withdraws the pages of a published row and schedules removal of its published content. On
 * modify, it handles channel moves, then status changes, then the previous/next page refresh, in
 * that order. On add, it demotes a row that arrives in published status. Status changes go
 * straight to the database as SQL on WCMChnlDoc and WCMDocument, using the site's
 * WCMPubStatusConfig value or 2 by default. Page work uses PublishElementFactory folders and
 * contents, PageDestroyer withdrawals and PublishServer republishing.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.domain.publisher.PageDestroyer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.support.config.ConfigServer;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 监听对象 WCMChnlDoc 的变化，从而实现对文档发布的处理： 对文档的删除、对文档状态的修改、文档移动，
 * 对应地实现对文档的同步删除、状态同步修改、 文档同步移动
 * 
 */

public class ChnlDocLCListnerForPublish implements
		IObjectLCListenerOnAdd, IObjectLCListenerOnDel,
		IObjectLCListenerOnModify {

	private static Logger logger = Logger
			.getLogger(ChnlDocLCListnerForPublish.class);

	/**
	 * Created through DreamFactory in the constructor and used only to find the channels that
	 * quote a document.
	 */
	private DocumentMgr m_oDocumentMgr;

	/**
	 * 缺省构造函数。
	 */
	public ChnlDocLCListnerForPublish() {
		m_oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
	}

	/**
	 * Acts only for a deleted ChnlDoc whose status is 10 (published); any other object type is
	 * logged and ignored. Failures in destroyChnlDoc, including a missing publish folder, are
	 * caught and logged here, so nothing reaches the caller.
	 */
	public void notifyOnDelObj(BaseObj _oObjDeleted, int _nEventType) {
		if (!(_oObjDeleted instanceof ChnlDoc)) {
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage
							.get(
									ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label1",
									"]\u4e0d\u80fd\u76d1\u542c\u5bf9\u8c61[")
					+ _oObjDeleted.getClass()
					+ I18NMessage
							.get(
									ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label2",
									"]\u7684\u5220\u9664\uff01"));
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc) _oObjDeleted;
		int nStatusId = chnlDoc.getStatusId();
		if (nStatusId < 0 || nStatusId != 10) {
			// 若文档不是已发布状态,则不需要删除
			return;
		}
		// 撤回已发布的页面
		try {
			destroyChnlDoc(chnlDoc);
		} catch (Throwable e) {
			logger.error(I18NMessage
					.get(
							ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label3",
							"\u6587\u6863\u5220\u9664\u64a4\u56de\u7a3f\u4ef6\u5931\u8d25\uff01"),
					e);
		}
	}

	/**
	 * Runs only when the status or channel changed. Move handling runs first and catches its own
	 * errors, status handling errors are logged, and the previous/next refresh then runs whatever
	 * either step did.
	 */
	public void notifyOnModifyObj(BaseObj _oObjModified, int _nEventType) {
		if (!(_oObjModified instanceof ChnlDoc)) {
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage
							.get(
									ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label1",
									"]\u4e0d\u80fd\u76d1\u542c\u5bf9\u8c61[")
					+ _oObjModified.getClass()
					+ I18NMessage
							.get(
									ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label4",
									"]\u7684\u4fee\u6539\uff01"));
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc) _oObjModified;
		// 若不是状态或栏目修改,则不需要管
		if (!chnlDoc.isChangeProperty("DOCSTATUS")
				&& !chnlDoc.isChangeProperty("CHNLID"))
			return;
		// 处理已发布文档的移动
		onMovePublishedChnlDoc(chnlDoc);

		try {
			// 处理已发布文档的状态修改
			onChangePublishedChnlDocStatus(chnlDoc);

		} catch (Exception e) {
			logger.error(I18NMessage.get(ChnlDocLCListnerForPublish.class,
					"ChnlDocLCListnerForPublish.label5",
					"状态触发的操作发生异常！"), e);
		}
		refreshPreNextPagesIfNeed(chnlDoc);
	}

	/**
	 * 刷新文档的上下篇页面
	 * 
	 * @param chnlDoc
	 */
	protected void refreshPreNextPagesIfNeed(ChnlDoc chnlDoc) {
		// Skips static rows (modal 2), moves (the move handler covers them), unpublished rows, and
		// calls where context parameter 0 holds Boolean.TRUE; otherwise it rebuilds the document's
		// neighbouring pages. Errors are logged, not thrown.
		try {
			if (chnlDoc.getModal() == 2) {
				// 静态文档不需要
				return;
			} else if (chnlDoc.isChangeProperty("CHNLID")) {
				// 移动文档时由移动处理完成
				return;
			} else if (!chnlDoc.isPublished()) {
				return;
			} else if (ContextParameters.get(0, true) == Boolean.TRUE) {
				return;
			}
			PreNextPageRefresher p = new PreNextPageRefresher(chnlDoc
					.getDocument());
			p.refresh();
		} catch (Exception e) {
			logger.error("refresh prenext detail pages failed.", e);
		}

	}

	/**
	 * 处理已发布文档移动到其他栏目时的同步发布
	 */
	private void onMovePublishedChnlDoc(ChnlDoc _chnlDoc) {
		// New channel id from the pending change, 0 when absent; 0 or below ends the method
		// without work.
		int nNewChnlId = _chnlDoc.getNewPropertyAsInt("ChnlId", 0);
		// 只处理未删除、已发布且移动到有效栏目的文档
		if (_chnlDoc.isDeleted()
				|| !_chnlDoc.isChangeProperty("CHNLID")
				|| (nNewChnlId <= 0) || !_chnlDoc.isPublished())
			return;
		// 移动后是否保持文档的发布状态
		boolean bKeepPublishedStatus = true;
		// The value is trimmed and compared case-insensitively, so " TRUE " keeps the status and
		// "false" drops it; any error while reading leaves the default true.
		try {
			bKeepPublishedStatus = "true".equalsIgnoreCase(ConfigServer
					.getServer().getSysConfigValue(
							"KEEP_PUBLISH_STATUS_MOVE", "true").trim());
		} catch (Exception e) {
		}
		try {
			Channel newChannel = Channel.findById(nNewChnlId);
			if (newChannel == null)
				return;
			Channel oldChannel = _chnlDoc.getChannel();
			if (oldChannel == null)
				return;
			Document document = null;
			boolean bNeedDeleteDetailPage = false;
			// Entity rows and modal 3 rows own a detail page, so the document is loaded and its
			// MODAL property is set from this row, which makes contents built from it carry the
			// row's modal.
			if (_chnlDoc.isEntity()
					|| _chnlDoc.getModal() == 3) {
				document = _chnlDoc.getDocument();
				if (document == null)
					return;
				bNeedDeleteDetailPage = true;
				document.getProperties().put("MODAL",
						_chnlDoc.getProperty("Modal"));
			}

			IPublishFolder newFolder = (IPublishFolder) PublishElementFactory
					.makeElementFrom(newChannel);
			Channels needRefreshPubChannels = null;
			// 保持发布状态且新栏目可输出细览页
			if (bKeepPublishedStatus && newFolder.canDoDetailPageTask()) {
				// The document is published into the new folder before it is withdrawn from the
				// old one. Channels already quoting it with status 10, plus the new and old
				// channel when not already listed (matched by id), get their lists rebuilt.
				if (bNeedDeleteDetailPage) {
					// 新栏目上发布
					IPublishContent newContent = PublishElementFactory
							.makeContentFrom(document, newFolder);
					PublishServer.getInstance().publishContent(newContent);
					needRefreshPubChannels = m_oDocumentMgr
							.getQutoedChannels(document, 0, "DocStatus=10");
					if (needRefreshPubChannels.indexOf(newChannel.getId()) < 0) {
						needRefreshPubChannels.addElement(newChannel);
					}

					// 以前栏目下的撤稿
					withdraw(oldChannel, document);

					if (needRefreshPubChannels.indexOf(oldChannel.getId()) < 0) {
						needRefreshPubChannels.addElement(oldChannel);
					}
				} else {
					// 老栏目与新栏目均将自身列表页重新输出
					needRefreshPubChannels = new Channels(null, 2, 1);
					needRefreshPubChannels.addElement(oldChannel);
					needRefreshPubChannels.addElement(newChannel);
				}

			} else {
				// 对文档设置为不发布状态
				if (_chnlDoc.isEntity()) {
					needRefreshPubChannels = m_oDocumentMgr
							.getQutoedChannels(document, 0, "DocStatus=10");
				}
				changePublishedStatus(_chnlDoc, newChannel.getSiteId());
				if (bNeedDeleteDetailPage) {
					// 撤回原栏目下的细览页
					withdraw(oldChannel, document);
				}
				if (needRefreshPubChannels == null) {
					needRefreshPubChannels = new Channels(null, 1, 1);
				}
				// 原栏目列表须刷新
				needRefreshPubChannels.addElement(oldChannel);
			}
			// 刷新范围内所有栏目列表页
			int nSize = needRefreshPubChannels.size();
			// Null entries are skipped, and each channel is republished with 12 only where its own
			// publish settings allow outline pages.
			for (int i = 0; i < nSize; i++) {
				Channel channel = (Channel) needRefreshPubChannels.getAt(i);
				if (channel != null) {
					IPublishFolder quotedFolder = (IPublishFolder) PublishElementFactory
							.makeElementFrom(channel);
					// 使用栏目自身的发布配置,不强制输出概览页
					if (quotedFolder.canDoOutlinePageTask())
						PublishServer.getInstance().publishFolder(quotedFolder,
								12);
				}
			}

		} catch (Throwable e) {
			// Logged with the document id and both channel ids, and not rethrown.
			logger
					.error(
							I18NMessage
									.get(
											ChnlDocLCListnerForPublish.class,
											"ChnlDocLCListnerForPublish.label6",
											"移动文档时候同步发布操作出现异常！[DocId=")
									+ _chnlDoc.getDocId() + ", FromChannel="
									+ _chnlDoc.getChannelId() + ", ToChannel="
									+ nNewChnlId + "]", e);
		}
	}

	/**
	 * Handles a DocStatus change only. A deleted row at status -10 has its published rows demoted
	 * with the current channel's site config, and the method stops there; otherwise it needs a
	 * published row with a loaded document.
	 */
	private void onChangePublishedChnlDocStatus(ChnlDoc _chnlDoc)
			throws WCMException {
		// 若不是对DocStatus修改,则不需要管
		if (!_chnlDoc.isChangeProperty("DocStatus"))
			return;
		Channel currChannel = _chnlDoc.getChannel();
		if (currChannel == null)
			return;
		if (_chnlDoc.isDeleted()) {
			if (_chnlDoc.getStatusId() == -10)
				changePublishedStatus(_chnlDoc, currChannel.getSiteId());
			return;
		}
		// 只关心已发布的记录
		if (!_chnlDoc.isPublished())
			return;

		Document document = null;
		document = _chnlDoc.getDocument();
		if (document == null)
			return;
		boolean bNeedDeleteDetailPage = false;
		// As in the move handler, entity and modal 3 rows own a detail page, and MODAL is copied
		// onto the document for the contents built below.
		if (_chnlDoc.isEntity()
				|| _chnlDoc.getModal() == 3) {
			bNeedDeleteDetailPage = true;
			document.getProperties().put("MODAL",
					_chnlDoc.getProperty("Modal"));
		}
		Channels needRefreshPubChannels = null;
		// Entity rows also refresh every channel that quotes the document with status 10 or -10.
		if (_chnlDoc.isEntity()) {
			// 真实文档所在栏目及所有引用栏目的列表均应当刷新
			needRefreshPubChannels = m_oDocumentMgr.getQutoedChannels(document,
					0, "DocStatus in(10,-10)", true);
		}
		// 撤回细览页
		if (bNeedDeleteDetailPage) {
			// A withdrawal failure is only logged, so the list refresh below still runs.
			try {
				withdraw(currChannel, document);
			} catch (Exception e) {
				logger.error("Failed to delete file.", e);
			}
		}
		// 更新后续发布页面
		if (needRefreshPubChannels == null) {
			needRefreshPubChannels = new Channels(null, 1, 1);
		}
		// 当前栏目也须刷新
		needRefreshPubChannels.addElement(currChannel);

		boolean zEntity = _chnlDoc.isEntity();
		// One content object is reused, and setFolder points it at each channel in turn before
		// withdrawing there.
		IPublishContent content = PublishElementFactory.makeContentFrom(
				document, null);// 栏目在循环中逐个设置
		int nSize = needRefreshPubChannels.size();
		for (int i = 0; i < nSize; i++) {
			Channel channel = (Channel) needRefreshPubChannels.getAt(i);
			if (channel != null) {
				IPublishFolder quotedFolder = (IPublishFolder) PublishElementFactory
						.makeElementFrom(channel);

				// Every collected channel is republished with 12, without the outline check that
				// the move handler applies.
				PublishServer.getInstance().publishFolder(quotedFolder, 12);

				// 真实文档在所有相关栏目下撤回非静态细览页
				if (zEntity) {
					content.setFolder(quotedFolder);
					try {
						// Only entity rows withdraw detail pages in every channel, skipping static
						// (modal 2) content. A failure in one channel is logged and the loop goes
						// on.
						if (content.getModal() != 2) {
							PageDestroyer.withdraw(content, null);
						}
					} catch (Exception ex) {
						logger.error("withdraw detail fail:"
								+ content.getInfo(), ex);
					}
				}
			}
		}
	}

	/**
	 * Withdraws the pages of the document built for the given channel; exceptions pass to the
	 * caller.
	 */
	private void withdraw(Channel _oldChannel, Document _document)
			throws WCMException, Exception {
		IPublishFolder oldFolder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(_oldChannel);
		// 撤回该文档在老栏目下的页面
		IPublishContent oldContent = PublishElementFactory.makeContentFrom(
				_document, oldFolder);
		PageDestroyer.withdraw(oldContent, null);
	}

	private void changePublishedStatus(ChnlDoc _chnlDoc, int _nSitId)
			throws WCMException {
		// The status that replaces 10 comes from WCMPubStatusConfig.findOf(103, site); a missing
		// config or a value of 0 keeps 2.
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(103, _nSitId);
		// 未配置时使用默认状态
		int nNewStatusId = 2;
		if (config != null) {
			int nTemp = config.getStatusIdAfterModify();
			if (nTemp != 0)
				nNewStatusId = nTemp;
		}

		String sUpdateChnlDocSql = null;
		String sUpdateDocumentSql = null;
		int[] pParameters = null;
		// Entity rows demote every WCMChnlDoc row of the document still at 10, plus the
		// WCMDocument row at 10. Other rows demote only their own RecId and leave the second
		// statement null. Both statements share one parameter array: {2, 55, 10} sets rows of doc
		// 55 at status 10 to 2 and clears DocPubTime.
		if (_chnlDoc.isEntity()) {
			sUpdateChnlDocSql = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
			sUpdateDocumentSql = "UPDATE WCMDocument SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
			pParameters = new int[] { nNewStatusId, _chnlDoc.getDocId(), 10 };
		} else {
			sUpdateChnlDocSql = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE RecId=? and DocStatus=?";
			pParameters = new int[] { nNewStatusId, _chnlDoc.getId(), 10 };
		}

		DBManager.getDBManager().sqlExecuteUpdate(
				new String[] { sUpdateChnlDocSql, sUpdateDocumentSql },
				pParameters);
	}

	/**
	 * 删除关系对应文件
	 * 
	 * @param _chnlDoc
	 * @throws WCMException
	 * @throws Exception
	 */
	private void destroyChnlDoc(ChnlDoc _chnlDoc) throws WCMException,
			Exception {
		// A negative channel id, or a missing or deleted channel, leaves nothing to withdraw.
		if (_chnlDoc.getChannelId() < 0)
			return;
		Channel docChannel = _chnlDoc.getChannel();
		// 目标栏目不存在或已被删除,不处理
		if (docChannel == null || docChannel.isDeleted())
			return;

		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.lookupElement(101, _chnlDoc.getChannelId());
		// The thrown exception is caught and logged by notifyOnDelObj.
		if (folder == null) {
			// 发布域栏目不存在
			throw new WCMException(
					I18NMessage
							.get(
									ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label7",
									"没有找到文档[Id=")
							+ _chnlDoc.getDocId()
							+ I18NMessage
									.get(
											ChnlDocLCListnerForPublish.class,
											"ChnlDocLCListnerForPublish.label8",
											"]指定的folder[Id=")
							+ _chnlDoc.getChannelId() + "]!");
		}

		// Published contents for this document id; only the first one is used below.
		IPublishElements contents = PublishElementFactory
				.lookupElements(605, String.valueOf(_chnlDoc.getDocId()));

		Channels linkedChannels = null;
		if (_chnlDoc.isEntity()) {
			// 查找文档已发布的所有栏目
			linkedChannels = new Channels(null);
			// Collects every channel where a row of the document has a positive ChnlId, status 10
			// or -10, and a MODAL other than 1, for example "DocId=55 AND ChnlId>0 AND
			// (DocStatus=10 OR DocStatus=-10) AND NOT MODAL=1". ChnlId is aliased as ChannelId for
			// the Channels list.
			StringBuffer sbWhere = new StringBuffer(64);
			sbWhere.append("DocId=").append(_chnlDoc.getDocId());
			sbWhere.append(" AND ChnlId>0 AND (");
			sbWhere.append("DocStatus=").append(10);
			sbWhere.append(" OR ");
			sbWhere.append("DocStatus=-").append(10);
			sbWhere.append(") AND NOT MODAL=").append(1);
			WCMFilter filter = new WCMFilter("WCMChnlDoc", sbWhere
					.toString(), "", "ChnlId AS ChannelId");
			linkedChannels.open(filter);
			linkedChannels.addElement(docChannel);// 文档所在栏目总是包含在内
		}

		IPublishElements folders = null;
		if (linkedChannels != null && !linkedChannels.isEmpty()) {
			folders = PublishElementFactory.makeElementsFrom(linkedChannels);
			IPublishContent content = ((IPublishContent) contents
					.get(0));
			for (int i = 0; i < folders.size(); i++) {
				IPublishFolder quoteFolder = (IPublishFolder) folders.get(i);
				content.setFolder(quoteFolder);
				// Detail pages are withdrawn only where the content's modal is 3 or -3.
				if (Math.abs(content.getModal()) == 3) {
					PageDestroyer.withdraw(content, null);
				}
			}
		}

		// 3秒后在后台删除发布内容
		final IPublishElements ffolders = folders;
		final IPublishFolder ffolder = folder;
		final IPublishElements fcontents = contents;
		// The login user is captured on this thread and set again inside the task, because the
		// task runs on the Timer's own thread.
		final User currentUser = ContextHelper.getLoginUser();
		Timer timer = new Timer();
		// deleteContents runs once, 3000 ms later. Failures only print a stack trace, and the task
		// cancels itself after its run.
		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							ContextHelper.setLoginUser(currentUser);
							PublishServer.getInstance().deleteContents(fcontents,
									ffolder, ffolders, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						cancel();
					}
				}, 3000);
	}

	@Override
	public void notifyOnAddObj(BaseObj _oObjAdded) throws WCMException {
		// Handles only a ChnlDoc added with status 10 whose channel exists, and rewrites it to the
		// site's configured status, 2 by default.
		if (!isListening(_oObjAdded)) {
			return;
		}
		ChnlDoc chnldoc = (ChnlDoc) _oObjAdded;
		// 若ChnlDoc不为已发布状态,则不需要处理
		if (10 != chnldoc.getStatusId()) {
			return;
		}
		// 栏目不存在则不处理
		Channel channel = chnldoc.getChannel();
		if (channel == null)
			return;
		int nSiteId = channel.getSiteId();
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(103, nSiteId);
		int nStatusId = 2;
		if (config != null) {
			int nTemp = config.getStatusIdAfterModify();
			if (nTemp != 0) // 为0时使用默认状态
				nStatusId = nTemp;
		}
		// The SQL is built by concatenation. The WCMDOCUMENT update applies only while the
		// document is still at 10 and its DocChannel equals this row's channel: a row for doc 55
		// added in channel 7 demotes document 55 only if its DocChannel is 7.
		String[] sSql = new String[2];
		sSql[0] = "UPDATE WCMCHNLDOC SET DocStatus=" + nStatusId + " WHERE "
				+ "RecId" + "=" + chnldoc.getId();
		sSql[1] = "UPDATE WCMDOCUMENT SET DocStatus=" + nStatusId + " WHERE "
				+ "DocId" + "=" + chnldoc.getDocId() + " AND "
				+ "DocStatus" + "=" + 10
				+ " AND " + "DocChannel" + "="
				+ chnldoc.getChannelId();
		DBManager.getDBManager().sqlExecuteUpdate(sSql);
	}

	private boolean isListening(BaseObj _object) {
		return _object != null && _object instanceof ChnlDoc;
	}

}
