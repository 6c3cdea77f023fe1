/*
 * Schedule worker that takes one channel-document, named by the CHNLDOCID job argument, off the
 * top and then republishes its channel. execute wraps every run in a lock on the static logger, so
 * only one instance in the JVM runs execute0 at a time. A lookup, permission or save failure
 * (WCMException) is logged and skips the republish. A republish failure is only logged as a
 * warning.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseScheduleWorker;
import com.calbedor.components.common.publish.domain.PublishServer;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * <p>
 * 
 * 撤销频道文档置顶的任务执行过程,供调度模块调用.
 * <p>
 */
public class DocPriDisableWorker extends BaseScheduleWorker {

	private static Logger m_oLogger = org.apache.log4j.Logger.getLogger(DocPriDisableWorker.class);

	/**
	 * Parsed with Integer.parseInt, so a missing or non-numeric argument throws
	 * NumberFormatException. That is not a WCMException and passes through execute0.
	 */
	protected int getChnlDocId() {
		return Integer.parseInt(this.getArgAsString("CHNLDOCID"));
	}

	/**
	 * <p>
	 * 
	 * execute the worker
	 * <p>
	 * 
	 * Workers will execute one by one.
	 */
	@Override
	protected void execute() {
		synchronized (m_oLogger) {
			execute0();
		}
	}

	/** syncly执行. */
	private void execute0() {
		ChnlDoc doc = null;
		boolean flag = true;
		try {
			int chnlDocId = getChnlDocId();
			doc = ChnlDoc.findById(chnlDocId);
			if (doc == null) {
				throw new WCMException(10,
						I18NMessage.get(DocPriDisableWorker.class,
								"DocPriDisableWorker.label1",
								"无法找到需要撤销置顶的频道文档!"));
			}

			// Uses the login user from the current context if there is one. If getLoginUser
			// throws, the context is set up with the system user, which stays in use.
			User loginUser = User.getSystem();
			try {
				loginUser = ContextHelper.getLoginUser();
			} catch (Exception e) {
				ContextHelper.initContext(loginUser);
			}
			doc.canEdit(loginUser);
			doc.setDocTopPriOrder(ChnlDoc.NOT_ON_TOP);
			doc.save(loginUser);
		} catch (WCMException e) {
			m_oLogger.error("failed to set chnldoc not on top", e);
			flag = false;
		}

		// Republishing happens only after a successful save, so that the channel page no longer
		// shows the document as top.
		if (flag && doc != null) {
			try {
				// 刷新栏目页面以去掉置顶文档
				refreshPage(doc.getChannel());
			} catch (Exception ex) {
				m_oLogger.warn("failed to refresh outline page on undocpri.",
						ex);
			}
		}
	}

	/**
	 * 重新发布指定栏目,以反映最新的发布内容.
	 * 
	 * @param channel
	 * @throws WCMException
	 */
	private void refreshPage(Channel channel) throws WCMException {
		if (channel == null) {
			m_oLogger.warn("no channel to refresh.");
			return;
		}
		IPublishFolder folder = (IPublishFolder) PublishElementFactory
				.makeElementFrom(channel);
		PublishServer.getInstance().publishFolder(folder, 8);
	}
}
