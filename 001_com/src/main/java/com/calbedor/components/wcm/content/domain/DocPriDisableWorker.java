/*
 * Runs as a scheduled job that takes one channel-document link off the top of its channel and
 * republishes that channel. The link id comes from the job argument CHNLDOCID. execute runs every
 * job under one static lock, then loads the link, calls canEdit for the acting user, sets the top
 * order to NOT_ON_TOP and saves. The channel folder is republished only when no WCMException
 * occurred, and a publishing failure is only logged.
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
 * 定时取消置顶任务
 */
public class DocPriDisableWorker extends BaseScheduleWorker {
	private static Logger m_oLogger = Logger.getLogger(DocPriDisableWorker.class);

	protected int getChnlDocId() {
		// A missing or non-numeric argument throws NumberFormatException, which the WCMException
		// handler in execute0 does not catch.
		return Integer.parseInt(this.getArgAsString("CHNLDOCID"));
	}

	@Override
	protected void execute() {
		// 上锁 让程序顺序执行，这样就不会出现同时唤醒导致并发的问题。
		synchronized (m_oLogger) {
			this.execute0();
		}
	}

	/**
	 * 定时取消置顶 
	 * 
	 */
	private void execute0() {
		ChnlDoc currChnlDoc = null;
		boolean bOK = true;
		try {
			currChnlDoc = ChnlDoc.findById(this.getChnlDocId());
			if (currChnlDoc == null) {
				throw new WCMException(10,
					I18NMessage.get( DocPriDisableWorker.class, "DocPriDisableWorker.label1","无法找到需要撤销置顶的频道文档!"));
			}
			User user = User.getSystem();
			// If reading the login user throws, the system user set above is kept and installed as
			// the context user.
			try {
				user = ContextHelper.getLoginUser();
			} catch(Exception ex) {
				ContextHelper.initContext(user);
			}
			currChnlDoc.canEdit(user);
			currChnlDoc.setDocTopPriOrder(ChnlDoc.NOT_ON_TOP);
			currChnlDoc.save(user);
		}catch (WCMException ex) {
			m_oLogger.error("failed to set chnldoc not on top", ex);
			bOK = false;
		}
		if (bOK && currChnlDoc!=null) {
			try {
				this.refreshPage(currChnlDoc.getChannel());
			} catch (Exception ex) {
				m_oLogger.warn("failed to refresh outline page on undocpri.",ex);
			}
		}
	}
	
	private void refreshPage(Channel channel) throws WCMException {
		if (channel ==null){
			m_oLogger.warn("no channel to refresh.");
			return; 
		}
		IPublishFolder folder = (IPublishFolder) PublishElementFactory.makeElementFrom(channel);
		PublishServer.getInstance().publishFolder(folder,8);
	}
}
