/*
 * Keeps published pages in step when channel-document links are deleted, modified or added.
 * Deleting a status-10 link withdraws its pages, also across the channels that quote an entity
 * document. A modification runs move handling, status handling and neighbour-page refresh in that
 * order, and each step logs its own errors so the later ones still run. Adding a link that already
 * has status 10 rewrites its status to the site's configured after-modify status, 2 by default.
 * DocumentMgr and PublishServer are fetched once in the constructor and shared by all handlers.
 */
package com.calbedor.components.wcm.publish;

import com.calbedor.DreamFactory;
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
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 文档在被发布过且没有发生变化的情况下，做栏目迁移、设置非流转为流转、设置流转为非流转（直接适用状态）三个操作时，
 * 需自动再发布一次。
 */
public class ChnlDocLCListnerForPublish implements IObjectLCListenerOnAdd,
		IObjectLCListenerOnDel, IObjectLCListenerOnModify {

	private static Logger logger = Logger
			.getLogger(ChnlDocLCListnerForPublish.class);

	private DocumentMgr m_oDocumentMgr = null;
	private PublishServer m_oPublishServer = null;

	public ChnlDocLCListnerForPublish() {
		// The document manager is created from the factory by id; the publish server is the shared
		// instance.
		this.m_oDocumentMgr = (DocumentMgr) DreamFactory
				.createObjectById("DocumentMgr");
		this.m_oPublishServer = PublishServer.getInstance();
	}

	public void notifyOnDelObj(BaseObj obj, int nEventType) {
		if (!(obj instanceof ChnlDoc)) {
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label1", "]不能监听对象[")
					+ obj.getClass()
					+ I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label2", "]的删除！"));
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc) obj;

		// 如果文档状态为已发布，则将文档撤下处理
		int docStatus = chnlDoc.getStatusId();
		if (docStatus < 0) {
			return;
		}
		// Only a link with status exactly 10 goes on to have its pages withdrawn.
		if (docStatus != 10) {
			return;
		}
		try {
			// Any Throwable from the withdrawal is logged and not passed on to the caller.
			destroyChnlDoc(chnlDoc);
		} catch (Throwable e) {
			logger.error(
					I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label3",
							"文档删除撤回稿件失败！"), e);
		}
	}

	public void notifyOnModifyObj(BaseObj obj, int nEventType) {
		if (!(obj instanceof ChnlDoc)) {
			logger.error("Listener["
					+ this.getClass()
					+ I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label1", "]不能监听对象[")
					+ obj.getClass()
					+ I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label4", "]的修改！"));
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc) obj;

		// 如果属性'DOCSTATUS'、'CHNLID'没发生变化，则不做其他处理
		if (!(chnlDoc.isChangeProperty("DOCSTATUS") || chnlDoc
				.isChangeProperty("CHNLID"))) {
			return;
		}

		// A failure in the move step is caught inside it, so status handling and refresh still
		// run.
		this.onMovePublishedChnlDoc(chnlDoc);
		try {
			this.onChangePublishedChnlDocStatus(chnlDoc);
		} catch (Exception e) {
			logger.error(I18NMessage.get(ChnlDocLCListnerForPublish.class,
					"ChnlDocLCListnerForPublish.label5",
					"状态触发的操作发生异常！"), e);
		}
		refreshPreNextPagesIfNeed(chnlDoc);
	}
	
	protected void refreshPreNextPagesIfNeed(ChnlDoc chnlDoc) {
		try {
			// Modal 2 links are skipped here, as in ChnlDocLCListenerForPreNextPage.
			if (chnlDoc.getModal() == 2) {
				return;
			}
			// Channel moves are left to ChnlDocLCListenerForPreNextPage, which handles CHNLID
			// changes.
			if (chnlDoc.isChangeProperty("CHNLID")) {
				return;
			}
			if (!chnlDoc.isPublished()) {
				return;
			}
			Object direct = ContextParameters.get(0, true);
			if (direct == Boolean.TRUE) {
				return;
			}
			PreNextPageRefresher refresher = new PreNextPageRefresher(chnlDoc.getDocument());
			refresher.refresh();
		} catch (Exception e) {
			logger.error("refresh prenext detail pages failed.", e);
		}
	}

	private void onMovePublishedChnlDoc(ChnlDoc chnlDoc) {
			// The target channel comes from the new ChnlId value; 0 when absent, which stops the
			// move handling.
			int toChnlId = chnlDoc.getNewPropertyAsInt("ChnlId", 0);
			// 文档是否发生移动 
			if (chnlDoc.isDeleted() || !(chnlDoc.isChangeProperty("CHNLID")) || toChnlId<=0) {
				return;
			}	
			if(!chnlDoc.isPublished()) {
				return;
			}
			try {
				Channel toChannel = Channel.findById(toChnlId);
				if (toChannel == null) {
					return;
				}
				Channel fromChannel = chnlDoc.getChannel();
				if (fromChannel == null) {
					return;
				}
				Document doc = null;
				boolean isEntity = false;
				// isEntity is assigned inside the condition, then forced true for a modal 3 link,
				// so both entity and modal 3 links take the document path.
				if ((isEntity=chnlDoc.isEntity())
						|| chnlDoc.getModal() == 3) {
					// 移动的稿件是实体或者映像稿件
					doc = chnlDoc.getDocument();
					if (doc == null) {
						return;
					}
					isEntity = true;
					// The link's Modal is copied onto the document so publish content built from
					// it carries the link's modal.
					doc.getProperties().put("MODAL", chnlDoc.getProperty("Modal"));
				}
				
				IPublishFolder toFolder =  (IPublishFolder) PublishElementFactory.makeElementFrom(toChannel);
				Channels relChannels = null;
				
				// 目的栏目是否可生成细览页
				if (toFolder.canDoDetailPageTask()) {
					if(isEntity) {
						// 更新实体文档
						IPublishContent publishDocument = PublishElementFactory.makeContentFrom(doc, toFolder);
						// The document is published into the target folder before the quoting
						// channels are collected for list refresh.
						m_oPublishServer.publishContent(publishDocument);
						// 获取引用了该文档且已发布的栏目，作为需要更新的列表
						relChannels = m_oDocumentMgr.getQutoedChannels(doc, 0,
								"DocStatus=10");	
						//目的栏目不在引用更新列表
						if (relChannels.indexOf(toChannel.getId()) < 0) {
							relChannels.addElement(toChannel);
						}
						// 撤下已发布文档
						this.withdraw(fromChannel, doc);
						//被撤下文档在原栏目的需要被更新
						if (relChannels.indexOf(fromChannel.getId()) < 0) {
							relChannels.addElement(fromChannel);
						}
					} else {
						// 直接更新栏目
						relChannels = new Channels(null, 2, 1);
						relChannels.addElement(fromChannel);
						relChannels.addElement(toChannel);					
					}
				} else {
					// 文档是否实体文档，实体文档需要更新引用栏目
					if (chnlDoc.isEntity()) {
						relChannels = m_oDocumentMgr.getQutoedChannels(doc, 0,
								"DocStatus=10");
					}
					// 修改个数据库的发布状态
					changePublishedStatus(chnlDoc,toChannel.getSiteId());
					// 撤下已发布文档
					if (isEntity) {
						this.withdraw(fromChannel, doc);
					}
					if (relChannels == null) {
						relChannels = new Channels(null, 1, 1);
					}
					relChannels.addElement(fromChannel);
				}
				
				// Every collected channel whose folder supports outline pages is republished with
				// type 12; null entries are skipped.
				int size = relChannels.size();
				for (int i=0; i<size; i++) {
					Channel relChannel = (Channel) relChannels.getAt(i);
					if (relChannel == null) {
						continue;
					}
					IPublishFolder relFolder = (IPublishFolder) PublishElementFactory.makeElementFrom(relChannel);
					if (relFolder.canDoOutlinePageTask()) {
						m_oPublishServer.publishFolder(relFolder, 12);
					}
				}
			} catch (Throwable th) {
				logger.error(
						I18NMessage
								.get(ChnlDocLCListnerForPublish.class,
										"ChnlDocLCListnerForPublish.label6",
										"移动文档时候同步发布操作出现异常！[DocId=")
								+ chnlDoc.getDocId() + ", FromChannel="
								+ chnlDoc.getChannelId() + ", ToChannel="
								+ toChnlId + "]",th);
			}
		}

	/**
	 * 如果文档状态值发生变化，则需要执行相关的后续操作 
	 * @param chnlDoc
	 * @throws WCMException 
	 */
	private void onChangePublishedChnlDocStatus(ChnlDoc chnlDoc) throws WCMException {
		 if (!(chnlDoc.isChangeProperty("DocStatus"))) {
			 return ;
		 }
		 Channel fromChannel = chnlDoc.getChannel();
		 if (fromChannel == null) {
		 	return ;
		 }
		 //如果文档删除，则需要更新文档在删除前的栏目
		 if(chnlDoc.isDeleted()) {
		 	// A deleted link only has its published status reset when its status is -10; either
		 	// way nothing more is done.
		 	if(chnlDoc.getStatusId() == -10) {
		 		changePublishedStatus(chnlDoc, fromChannel.getSiteId());
		 	}
		 	return ;
		 }
		 
		 if (!chnlDoc.isPublished()) {
		 	return ;
		 }
		 Document doc = null;
		 boolean isEntity = false;
		 doc = chnlDoc.getDocument();
		 if (doc == null) {
		 	return ;
		 }
		 if((isEntity=chnlDoc.isEntity()) || chnlDoc.getModal() == 3) {
		 	isEntity = true;
		 	// 更新文档的原稿标识，屏蔽更新原稿时操作的多次更新
		 	doc.getProperties().put("MODAL", chnlDoc.getProperty("Modal"));
		 }
		 Channels relChannels = null;
		 // Quoting channels come only for a true entity link, while a modal 3 link is still
		 // withdrawn below.
		 if (chnlDoc.isEntity()) {
		     // 实体文档，获取引用栏目，需要进行增量引用更新
		     relChannels = m_oDocumentMgr
		         .getQutoedChannels(doc,0,"DocStatus=10");
		 }
		 if (isEntity) {
			 try {
				 // 同步文档存在变化，撤下该文档，在重新创建
			     this.withdraw(fromChannel, doc);
			 } catch (Exception  e) {
			     logger.error("Failed to delete file.", e);
			 }
		 }
		 if(relChannels == null) {
		 	relChannels = new Channels(null, 1, 1);
		 }
		 // The link's own channel is always added to the refresh list.
		 relChannels.addElement(fromChannel);

		  boolean isDocEntity = chnlDoc.isEntity();

          // The content is built without a folder; each folder in the loop is set on it before
          // withdrawing.
          IPublishContent publishContent = PublishElementFactory.makeContentFrom(doc, null);
          int size = relChannels.size();

          for (int i = 0; i < size; i++) {
             Channel relChannel = (Channel) relChannels.getAt(i);
             if (relChannel == null) {
            	 continue;
             }
             IPublishFolder folder = (IPublishFolder) PublishElementFactory
             .makeElementFrom(relChannel);
            // 创建列表任务
             m_oPublishServer.publishFolder(folder, 12);
            // 只有实体内容进行多次引用栏目更新时，需要同步删除详细页面内容
            if (isDocEntity) {
           	 	publishContent.setFolder(folder);
                try {
                	//直接适用时候不需要撤回
                	if(publishContent.getModal() != 2) {
                		PageDestroyer.withdraw(publishContent, null);
                	}                   
                } catch (Exception e) {
                    logger.error("withdraw detail fail:"
                        + publishContent.getInfo(), e);
                }
            }
          }
	}


	/**
	 * Builds the document's publish content in the channel's folder and withdraws its published
	 * pages.
	 */
	private void withdraw(Channel channel, Document document)
			throws WCMException, Exception {
		
		IPublishContent sourceContent = PublishElementFactory
				.makeContentFrom(
						document,
						(IPublishFolder) PublishElementFactory
								.makeElementFrom(channel));
		PageDestroyer.withdraw(sourceContent, null);
	}

	private void changePublishedStatus(ChnlDoc chnlDoc, int siteId) throws WCMException {
		// 查找修改后的状态设置
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(WebSite.OBJ_TYPE, siteId);
		// The status defaults to 2 and is replaced only by a non-zero configured value, so no
		// config or a 0 value gives 2 and a configured 3 gives 3.
		int newDocStatus = 2;
		if (config != null) {
			int statusId = config.getStatusIdAfterModify();
			if (statusId != 0) {
				newDocStatus = statusId;
			}
		}
		
		String sqlDoc = null;
		String sqlChnlDoc = null;
		int[] nParams = null;
		
		// 发布状态的修改需要清除掉发布时间
		if (chnlDoc.isEntity()) {
			sqlChnlDoc = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
            sqlDoc = "UPDATE WCMDocument SET DocStatus=?,DocPubTime=null WHERE DocId=? and DocStatus=?";
            nParams = new int[] { newDocStatus, chnlDoc.getDocId(), 10 };
		} else {
			sqlChnlDoc = "UPDATE WCMChnlDoc SET DocStatus=?,DocPubTime=null WHERE RecId=? and DocStatus=?";
			nParams = new int[] {newDocStatus, chnlDoc.getId(), 10};
		}	
		// Both statements take the same parameters: new status, id, then 10.
		DBManager.getDBManager().sqlExecuteUpdate(new String[] {sqlChnlDoc,sqlDoc}, nParams);
	}
		
	/**
	 * 文档撤回稿件
	 * chnlDoc
	 * @throws WCMException
	 */
	@SuppressWarnings("unchecked")
	private void destroyChnlDoc(ChnlDoc chnlDoc) throws WCMException, Exception {
		// A negative channel id means there is no channel to withdraw from.
		if(chnlDoc.getChannelId()<0) {
			return;
		}
		// 根据栏目Id，检验数据的合法性
		Channel channel = chnlDoc.getChannel();
		if (channel == null || channel.isDeleted()) {
			return;
		}
		
		
		// A published folder must exist for the link's channel; if none is found, this throws and
		// the delete listener logs it.
		IPublishFolder folder = (IPublishFolder) PublishElementFactory.lookupElement(
				Channel.OBJ_TYPE, chnlDoc.getChannelId());
		if (folder == null) {
			throw new WCMException(
					I18NMessage.get(ChnlDocLCListnerForPublish.class,
							"ChnlDocLCListnerForPublish.label7",
							"没有找到文档[Id=")
							+ chnlDoc.getDocId()
							+ I18NMessage.get(ChnlDocLCListnerForPublish.class,
									"ChnlDocLCListnerForPublish.label8",
									"]指定的folder[Id=") + chnlDoc.getChannelId()
							+ "]!");
		}

		IPublishElements sourceContents = null;
		sourceContents = PublishElementFactory.lookupElements(Document.OBJ_TYPE, String.valueOf(chnlDoc.getDocId()));

		Channels relChannels = null;
		// For an entity document, the targets are its other links in positive channels with status
		// 10 or -10 and modal other than 1, plus the link's own channel.
		if (chnlDoc.isEntity()) {
			// 多引用删除实体稿件需要事先获取多引用栏目
			relChannels = new Channels(null);
			StringBuffer sbWhere = new StringBuffer(64);
			sbWhere.append("DocId=").append( chnlDoc.getDocId());
			sbWhere.append(" AND ChnlId>").append(0);
			sbWhere.append(" AND (DocStatus=").append(10);
			sbWhere.append(" OR DocStatus=-").append(10).append(")");
			sbWhere.append(" AND NOT MODAL=").append(1);
			relChannels.open(new WCMFilter(
					"WCMChnlDoc", sbWhere.toString(), "",
					"ChnlId AS ChannelId"));
			relChannels.addElement(channel);
		}

		IPublishElements targetContents = null;
		if (relChannels != null && !relChannels.isEmpty()) {
			targetContents = PublishElementFactory.makeElementsFrom(relChannels);
			// 在不考虑外面各个method调用结果对象是否相同的附带前提下,兼容性清除页码信息   
			IPublishContent sourceContent = (IPublishContent) sourceContents.get(0);
			for (int i = 0; i < targetContents.size(); i++) {
				sourceContent.setFolder((IPublishFolder) targetContents.get(i));
				// Pages are withdrawn only where the content's modal is 3 or -3, once for each
				// target folder.
				if (Math.abs(sourceContent.getModal()) == 3) {
					PageDestroyer.withdraw(sourceContent, null);
				}
			}
		}
		// targetContents stays null for non-entity links, so only the source folder and contents
		// are passed.
		m_oPublishServer.deleteContents(sourceContents, folder,targetContents, false);
	}

	public void notifyOnAddObj(BaseObj obj) throws WCMException {
		if(!isListening(obj)) {
			return;
		}
		ChnlDoc chnlDoc = (ChnlDoc)obj;
		
		// Only links that are added already at status 10 are rewritten.
		if(10!=chnlDoc.getStatusId()) {
			return;
		}

		Channel channel = chnlDoc.getChannel();
		
		if(channel==null) {
			return;
		}
		
		int siteId = channel.getSiteId();
		
		WCMPubStatusConfig config = WCMPubStatusConfig.findOf(WebSite.OBJ_TYPE, siteId);
		int newDocStatus = 2;
		
		if (config != null) {
			int statusId = config.getStatusIdAfterModify();
			if (statusId != 0) {
				newDocStatus = statusId;
			}
		}
		
		// 新增的已发布关联改为修改后的状态
		DBManager.getDBManager().sqlExecuteUpdate(new String[]{
		        "UPDATE WCMCHNLDOC SET DocStatus=" + newDocStatus + " WHERE RecId=" + chnlDoc.getId(),
		        "UPDATE WCMDOCUMENT SET DocStatus=" + newDocStatus + " WHERE DocId=" + chnlDoc.getDocId() + " AND DocStatus=" + 10 + " AND DocChannel=" + chnlDoc.getChannelId()
        });
	}

	private boolean isListening(BaseObj obj) {
		// A null object or any other type is not handled.
		return obj != null && (obj instanceof ChnlDoc);
	}
	
}
