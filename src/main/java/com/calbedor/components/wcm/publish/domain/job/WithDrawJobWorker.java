/*
 * Runs a scheduled withdrawal of one element named by the SenderType and SenderId job arguments,
 * acting as the job's CrUser. execute calls analyzeParams, looks up the element, then for content
 * deletes its published pages from the original home and the folders found by getQuotedFolders,
 * and for a folder runs a mode 7 publish followed by deleteFolder. Afterwards clearSchedule
 * removes this worker's schedule for the element, caching the worker type id in a static field.
 */
package com.calbedor.components.wcm.publish.domain.job;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.components.common.job.JobWorkerType;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishContent;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishElements;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channels;
import com.calbedor.infra.common.ContextParameters;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.support.log.LogServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class WithDrawJobWorker extends BaseStatefulScheduleWorker {
	private final static Logger logger = Logger
			.getLogger(WithDrawJobWorker.class);

	/**
	 * Holds the JobWorkerType id for this class; 0 means not yet resolved, and the value is shared
	 * by all instances.
	 */
	private static int m_nWorkerId = 0;

	private int m_nSenderType;
	private int m_nSenderId;

	private User m_oScheduleUser;

	/**
	 * Unlike the publish worker, any user found by name is used regardless of status or deletion;
	 * only a missing user falls back to the system user.
	 */
	protected boolean analyzeParams() {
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

			this.m_oScheduleUser = User.findByName(sUserName);
			if (this.m_oScheduleUser == null) {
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

	@Override
	protected void execute() throws WCMException {
		if (!this.analyzeParams()) {
			throw new WCMException(1100, "analyze fail");
		}
		ContextParameters.set(7, Boolean.TRUE);
		ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, "127.0.0.1");

		PublishServer poServer = PublishServer.getInstance();

		IPublishElement poElement = PublishElementFactory.lookupElement(
				this.m_nSenderType, this.m_nSenderId);

		if (poElement == null) {
			logger.error("publish failed,no element to publish!");
			return;
		}

		logger.info("auto withdraw["
				+ poElement.getInfo() + "] begin....");

		if (poElement instanceof IPublishContent) {
			try {
				IPublishContent content = (IPublishContent) poElement;
				// Contents are looked up by sender type and the id as a string, then removed from
				// the original home and the quoted folders, which may be null.
				poServer.deleteContents(
						PublishElementFactory.lookupElements(this.m_nSenderType, String.valueOf(this.m_nSenderId)),
						content.getOriginalHome(), this.getQuotedFolders());
			} catch (Exception ex) {
				logger.error("schedule publish["
						+ poElement.getInfo() + "] failed!", ex);
				throw new WCMException(1100,
						"Failed to revoke on schedule", ex);
			}
		} else if (poElement instanceof IPublishFolder) {
			IPublishFolder poFolder = (IPublishFolder) poElement;

			// 检查目录是否被删除，如果被删除，则退出
			if (poFolder.isDeleted())
				return;
			try {
				// The folder gets a mode 7 publish before deleteFolder runs with true.
				poServer.publishFolder(poFolder, 7);
				
				poServer.deleteFolder(poFolder, true);
			} catch (Exception ex) {
				logger.error("schedule publish["
						+ poElement.getInfo() + "] failed!", ex);
				throw new WCMException(1100,
						"Failed to revoke on schedule", ex);
			}
		} else {
			logger.error("schedule publish["
					+ poElement.getInfo() + "] failed,not a valid element!");
		}
		logger.info("auto withdraw["
				+ poElement.getInfo() + "] end.");
		
		// Reached after the content branch, the folder branch or the invalid-element log, but not
		// after an early return or a thrown exception.
		clearSchedule(poElement.getSubstance());
	}
	
	/**
	 * 撤稿之后，需要把计划表中的对应对象所有计划都清除。
	 * @param obElement
	 */
	private void clearSchedule(BaseObj obElement) {
		// Every failure while clearing the schedule is swallowed, so the withdrawal itself still
		// counts as done.
		try {
			if (obElement == null)
				return;

			// When no worker type is found the id stays 0 and the lookup is repeated on the next
			// run.
			if (WithDrawJobWorker.m_nWorkerId == 0) {
				JobWorkerType poWorkerType = JobWorkerType.findByClassName(WithDrawJobWorker.class
						.getName());
				if (poWorkerType == null)
					return;
				WithDrawJobWorker.m_nWorkerId = poWorkerType.getId();
			}
			Schedule poSchedule = Schedule.findBySender(
					WithDrawJobWorker.m_nWorkerId, obElement);
			if (poSchedule != null)
				poSchedule.delete();
		} catch (Exception ex) {

		}
	}

	/**
	 * 获得内容的映射栏目
	 * 
	 * @return 内容的映射目录
	 */
	private IPublishElements getQuotedFolders() {
		// Rows with MODAL 2 or higher give the channels the document is quoted or mapped into; the
		// sender id is used as the doc id.
		String sSQL = "select chnlid from wcmchnldoc where docid=? and modal>=2";

		StringBuffer sbIds = new StringBuffer(32);
		// A leading comma lets a length of 1 below mean that no row matched.
		sbIds.append(',');

		PreparedStatement pstmExec = null;
		Connection connExec = null;
		ResultSet rsetExec = null;
		DBManager db = DBManager.getDBManager();
		try {
			// 获得数据库连接
			connExec = db.getConnection();
			pstmExec = connExec.prepareStatement(sSQL);
			pstmExec.setInt(1, this.m_nSenderId);
			rsetExec = pstmExec.executeQuery();
			while (rsetExec.next()) {
				sbIds.append(rsetExec.getInt(1)).append(',');
			}
			if (sbIds.length() <= 1) {
				return null;
			}

			// Rows 12 and 30 build ",12,30,", and substring(1) passes "12,30," to findByIds.
			Channels channels = Channels.findByIds(this.m_oScheduleUser, sbIds
					.substring(1));

			return PublishElementFactory.makeElementsFrom(channels);
		} catch (Exception ex) {
			// After the warning control reaches the final return, so errors give null like an
			// empty result.
			logger.warn("get quoted folders fail.", ex);
		} finally {
			if (rsetExec != null) {
				try {
					rsetExec.close();
				} catch (Exception ex) {
				}
			}
			if (pstmExec != null) {
				try {
					pstmExec.close();
				} catch (Exception ex) {
				}
			}
			if (connExec != null) {
				try {
					db.freeConnection(connExec);
					connExec = null;
				} catch (Exception ex) {
				}
			}
		}
		return null;
	}
}
