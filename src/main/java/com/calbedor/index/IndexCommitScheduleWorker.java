package com.calbedor.index;

import com.calbedor.components.common.job.BaseStatefulScheduleWorker;
import com.calbedor.index.domain.IndexTmpMgr;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 计划任务类，定时进行索引提交
 */
public class IndexCommitScheduleWorker extends BaseStatefulScheduleWorker {
	
	 private static Logger m_oLogger = Logger.getLogger(IndexCommitScheduleWorker.class);
	 
	@Override
	protected void execute() throws WCMException {
		// Commits and then force-merges the shared writer; the temporary index records are cleared
		// only after that call returns.
		LuceneContext context = LuceneContext.getInstance();
		context.commitIndex();		
		// 提交后清空临时索引记录
		IndexTmpMgr indexTmpMgr = new IndexTmpMgr();
		m_oLogger.info("LUCENE索引定时提交");
		// Not reached when the commit fails: commitIndex then throws and the records stay.
		indexTmpMgr.delAll();
	}

}
