/*
 * Runs the statistics job as a scheduled task. It binds the request context to the system user,
 * obtains the statistics manager from DreamFactory by the id "StatMgr", and calls autorunStat,
 * logging start and completion. A WCMException is logged as an error and not rethrown, so a failed
 * run does not propagate out of execute.
 */
package com.calbedor.components.wcm.stat;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.BaseScheduleWorker;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

public class StatAutoRunWorker extends BaseScheduleWorker{

	
	private static Logger m_oLogger = Logger.getLogger(StatAutoRunWorker.class);
	/**
	 * 执行数据统计任务
	 * 
	 */
	protected void execute() {
		try {
			m_oLogger.info(I18NMessage.get(StatAutoRunWorker.class,"StatAutoRunWorker.label1","开始进行数据统计任务......"));
			// The context is bound to the system user before the manager is created and run, so
			// the statistics work runs as that user.
			ContextHelper.initContext(User.getSystem());
			
			StatMgr statMgr = (StatMgr)DreamFactory.createObjectById("StatMgr");
			statMgr.autorunStat();
			
			m_oLogger.info(I18NMessage.get(StatAutoRunWorker.class,"StatAutoRunWorker.label2","数据统计任务完成!"));
		} catch (WCMException e) {
			m_oLogger.error(I18NMessage.get(StatAutoRunWorker.class,"StatAutoRunWorker.label3","自动统计数据到临时表时时失败！"),e);	
		}
	}
	
}
