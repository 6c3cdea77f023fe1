/*
 * Runs a scheduled publish for one element named by the SenderType and SenderId job arguments,
 * acting as the job's CrUser. execute first calls analyzeParams to fill the fields and set the
 * context user, then looks the element up and passes it to publishContent or publishFolder.
 * Folders are published only when they have increased contents, are the root, or carry
 * FORCESCHEDULEPUB "1"; documents are published to their quoted channels and own channel, filtered
 * by the user's rights.
 */
package com.calbedor.components.wcm.publish.domain.job;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.domain.AuthServer;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.domain.DocumentMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.log.LogServer;

import org.apache.log4j.Logger;

public class PublishJobWorker extends BaseStatefulScheduleWorker {
	private final static Logger logger = Logger
			.getLogger(PublishJobWorker.class.getName());

	/**
	 * The three fields are filled by analyzeParams and read by execute and publishContent.
	 */
	private int m_nSenderType;
	private int m_nSenderId;
	private User m_oScheduleUser;

	/**
	 * 分析参数
	 * 
	 * @return boolean
	 */
	protected boolean analyzeParams() {
		// Any failure, such as a missing or non-numeric SenderType or SenderId, is logged and
		// reported as false.
		try {
			// 发送者类型
			this.m_nSenderType = Integer
					.parseInt(this.getArgAsString("SenderType"));
			// 发送者ID
			this.m_nSenderId = Integer
					.parseInt(this.getArgAsString("SenderId"));
			// 创建者
			String sUserName = this.getArgAsString("CrUser");

			// 设置执行计划的操作用户
			ContextHelper.initContext(User.getSystem());

			// The context is first set up with the system user; the login user is then replaced by
			// the resolved schedule user.
			this.m_oScheduleUser = User.findByName(sUserName);
			// A missing, deleted or non-status-30 user is replaced by the system user.
			if (this.m_oScheduleUser == null
					|| this.m_oScheduleUser.getStatus() != 30
					|| this.m_oScheduleUser.isDeleted()) {
				// 使用超级管理员
				this.m_oScheduleUser = User.getSystem();
			}
			ContextHelper.setLoginUser(this.m_oScheduleUser);

			return true;
		} catch (Exception ex) {
			logger.error("excute schedule publish failed", ex);
			return false;
		}
	}

	/**
	 * 计划任务调度，一般由继承类重载此方法提供处理业务。
	 * 
	 * @exception WCMException
	 *                发生错误时抛出
	 */
	@Override
	protected void execute() throws WCMException {

		// A false result from analyzeParams aborts the job with code 1100.
		if (!this.analyzeParams()) {
			throw new WCMException(1100, "分析计划发布的参数失败!");
		}
		
		ContextParameters.set(7, Boolean.TRUE);
		// The loopback address is stored as the IP argument that LogServer reads from the context.
		ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, "127.0.0.1");

		IPublishElement poElement = PublishElementFactory.lookupElement(
				this.m_nSenderType, this.m_nSenderId);

		// A missing element is logged and the job ends without an exception.
		if (poElement == null) {
			logger.error("publish failed,no element to publish!");
			return;
		}

		if(logger.isDebugEnabled()){
			logger.debug("schedule publish[" + poElement.getInfo() + "] begin....");
		}

		// An element that is neither content nor folder is only logged as an error.
		if (poElement instanceof IPublishContent) {
			this.publishContent((IPublishContent) poElement);
		} else if (poElement instanceof IPublishFolder) {
			this.publishFolder((IPublishFolder) poElement);
		} else {
			logger.error("schedule publish[" + poElement.getInfo()
							+ "] failed,not a valid element!");
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("schedule publish[" + poElement.getInfo() + "] end.");
		}
	}

	/**
	 * 按计划发布一个目录
	 * 
	 * @param poFolder
	 *            要发布的目录
	 * @exception WCMException
	 *                当调度发布失败时抛出
	 */
	private void publishFolder(IPublishFolder poFolder) throws WCMException {
		// 检查目录是否被删除，如果被删除，则退出
		if (poFolder.isDeleted()) {
			return;
		}

		// 检查目录中是否有增量内容，如果没有就退出
		int nPublishMode = 1;
		// Mode 1 applies unless the forced path below switches to mode 8.
		try {
			// 尝试获得增量内容
			IPublishElements poElements = poFolder.getIncreasedContents(null);
			// 增量内容为空(如果是根目录直接发布)
			if (!poFolder.isRoot()
					&& (poElements == null || poElements.isEmpty())) {
				String sForcePub = poFolder.getSubstance()
						.getAttributeValue("FORCESCHEDULEPUB");

				// Only the exact value "1" forces a publish of a non-root folder with no increased
				// contents; otherwise the job ends quietly.
				if ("1".equals(sForcePub)) {
					// 强制发布
					nPublishMode = 8;
				} else
					return;
			}
		} catch (Exception ex) {
			// A failure while reading the increased contents is logged and the folder is skipped
			// without throwing.
			logger.error("构造指定的["
					+ poFolder.getInfo() + "]增量发布内容失败！", ex);
			return;
		}

		// 直接调用发布获得执行计划实例的方法
		try {
			PublishServer poServer = PublishServer.getInstance();
			poServer.publishFolder(poFolder, nPublishMode);
		} catch (Exception ex) {
			logger.error("schedule publish["
					+ poFolder.getInfo() + "] failed!", ex);
			throw new WCMException(1100, "计划发布失败!", ex);
		}
	}

	/**
	 * 按计划发布一个内容
	 * 
	 * @param poContent
	 *            要发布的内容
	 * @exception WCMException
	 *                当调度发布失败时抛出
	 */
	private void publishContent(IPublishContent poContent) throws WCMException {
		try {
			PublishServer poServer = PublishServer.getInstance();
			
			// The content's folder is reset to its original home before publishing.
			poContent.setFolder(poContent.getOriginalHome());
			// 判断内容是否为文档，如果是文档则需要特别处理
			if (poContent.getType() == Document.OBJ_TYPE) {

				Document poDoc = (Document) poContent.getSubstance();

				if (poDoc == null || poDoc.isDeleted()) {
					return;
				}

				DocumentMgr docServer = (DocumentMgr) DreamFactory
						.createObjectById("DocumentMgr");

				// 获得文档的引用
				Channels channels = docServer.getQutoedChannels(poDoc,
						0, null);
				// 加入文档当前所在的栏目
				channels.addElement(poDoc.getChannelId());

				// Administrators and the user with id 0 skip the right check.
				boolean bCheckSpan = !this.m_oScheduleUser
						.isAdministrator()
						&& this.m_oScheduleUser.getId() != 0;

				// 移除没有发布内容按钮权限的栏目
				if (bCheckSpan) {
					int nRight = 39;

					// Iterating from the end keeps indexes of unvisited channels valid after
					// removeAt.
					for (int i = channels.size() - 1; i >= 0; i--) {
						Channel poChannel = (Channel) channels.getAt(i);

						if (poChannel != null
								&& !AuthServer.hasRight(
										this.m_oScheduleUser, poChannel, nRight)) {
							// Channels where the user lacks right 39 are dropped from the publish
							// targets.
							channels.removeAt(i, false);
						}
					}
				}

				// With no channel left the document is not published.
				if (channels.isEmpty()) {
					return;
				}

				poServer.publishContent(poContent,
						PublishElementFactory.makeElementsFrom(channels));
			} else {
				poServer.publishContent(poContent);
			}
		} catch (Exception ex) {
			logger.error("schedule publish["
					+ poContent.getInfo() + "] failed!", ex);
			// All failures, including those from the right checks, are rethrown as code 1100.
			throw new WCMException(1100, "计划发布失败!", ex);
		}
	}
}
