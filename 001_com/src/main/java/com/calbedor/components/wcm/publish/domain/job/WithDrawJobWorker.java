/*
 * Scheduled job that withdraws one element named by its job arguments and then deletes its own
 * schedule entry. A content element is deleted from its original home and from the channels that
 * quote it, found through a direct WCMCHNLDOC query. A folder is published with type 7 and then
 * deleted. analyzeParams must run first to set the sender fields and login user, which
 * getQuotedFolders also reads.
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

	// 缓存的撤回任务类型ID，用于清除对应的计划任务
	private static int m_nWorkerId = 0;

	private int m_nSenderType;

	private int m_nSenderId;

	private User m_oScheduleUser;

	protected boolean analyzeParams() {
		try {
			this.m_nSenderType = Integer.parseInt(getArgAsString("SenderType"));
			this.m_nSenderId = Integer.parseInt(getArgAsString("SenderId"));
			String userName = getArgAsString("CrUser");

			ContextHelper.initContext(User.getSystem());
			m_oScheduleUser = User.findByName(userName);

			// Unlike the publish job, the found user is used without a status or deleted check;
			// only a missing user falls back to the system user.
			if (m_oScheduleUser == null) {
				m_oScheduleUser = User.getSystem();
			}
			ContextHelper.setLoginUser(m_oScheduleUser);

			return true;
		} catch (Exception ex) {
			logger.error("excute schedule publish failed", ex);
		}

		return false;
	}

	@Override
	protected void execute() throws WCMException {
		if (!analyzeParams())
			throw new WCMException(1100,
					"analyze fail");
		ContextParameters.set(7, Boolean.TRUE);
		ContextHelper.setArg(LogServer.CONTEXT_INDEX_IP, "127.0.0.1");

		// 找到元素：内容则从原栏目及关联栏目撤回，栏目则发布后删除，最后清除对应的计划任务
		PublishServer server = PublishServer.getInstance();
		IPublishElement element = PublishElementFactory.lookupElement(
				this.m_nSenderType, this.m_nSenderId);
		if (element == null) {
			logger.error("publish failed,no element to publish!");
			return;
		}

		logger.info("auto withdraw[" + element.getInfo() + "] begin....");
		if (element instanceof IPublishContent) {
			try {
				IPublishContent content = (IPublishContent) element;
				// Looks up the same element again as a batch by passing its ID as a string,
				// because deleteContents takes a collection.
				IPublishElements contents = PublishElementFactory
						.lookupElements(this.m_nSenderType, String
								.valueOf(this.m_nSenderId));// 将取得的元素转成批处理
				IPublishFolder folder = content.getOriginalHome();

				// May be null when the document has no quoted channels or the lookup fails; the
				// null is passed straight on to deleteContents.
				IPublishElements elements = getQuotedFolders();
				server.deleteContents(contents, folder, elements);
			} catch (Exception e) {
				logger.error(
						"schedule publish[" + element.getInfo() + "] failed!",
						e);
				throw new WCMException(1100,
						"Failed to revoke on schedule", e);
			}
		} else if (element instanceof IPublishFolder) {
			IPublishFolder folder = (IPublishFolder) element;
			// A folder already deleted ends the job early, so its schedule entry is not cleared.
			if (folder.isDeleted()) {
				return;
			}
			try {
				server.publishFolder(folder, 7);
				server.deleteFolder(folder, true); // 删除栏目
			} catch (Exception e) {
				logger.error(
						"schedule publish[" + element.getInfo() + "] failed!",
						e);
				throw new WCMException(1100,
						"Failed to revoke on schedule", e);
			}
		} else {
			logger.error("schedule publish[" + element.getInfo()
					+ "] failed,not a valid element!");
		}
		logger.info("auto withdraw[" + element.getInfo() + "] end.");
		// Reached after the content and folder branches, and also after an invalid element is only
		// logged. It is not reached after an early return or a thrown exception.
		clearSchedule(element.getSubstance());

	}

	/**
	 * 取得文档已经关联的栏目，没有时返回null
	 */
	private IPublishElements getQuotedFolders() {
		// Rows with modal of 2 or more for the sender ID are taken as quoting channels.
		String sql = "select chnlid from wcmchnldoc where docid=? and modal>=2";
		StringBuffer buff = new StringBuffer(32);
		// The leading comma makes the empty case easy to test. Rows 5 and 9 give ",5,9,", and
		// substring(1) passes "5,9," on, while no rows leave just "," and return null.
		buff.append(',');
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		DBManager dbmanager = DBManager.getDBManager();
		try {
			conn = dbmanager.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, m_nSenderId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				buff.append(rs.getInt(1)).append(',');
			}
			if (buff.length() <= 1)
				return null;
			// Channels are looked up as the schedule user, so this method depends on analyzeParams
			// having set that field.
			Channels channels = Channels.findByIds(m_oScheduleUser, buff
					.substring(1));
			return PublishElementFactory.makeElementsFrom(channels);
		} catch (Exception ex) {
			logger.warn("get quoted folders fail.", ex);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					dbmanager.freeConnection(conn);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Resolves this worker's type ID once, then deletes the schedule for this worker and sender,
	 * if one exists. A missing type, a missing schedule or any exception leaves things as they are
	 * without reporting.
	 */
	private void clearSchedule(BaseObj sender) {
		try {
			if (sender == null) {
				return;
			}
			if (m_nWorkerId == 0) {
				JobWorkerType worker = JobWorkerType
						.findByClassName(WithDrawJobWorker.class.getName());
				if (worker == null) {
					return;
				}
				m_nWorkerId = worker.getId();
			}
			Schedule schedule = Schedule.findBySender(m_nWorkerId, sender);
			if (schedule != null) {
				schedule.delete();
			}
		} catch (Exception e) {
		}
	}
}
