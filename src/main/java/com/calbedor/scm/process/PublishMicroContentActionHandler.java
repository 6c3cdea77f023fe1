/*
 * Workflow action that sets the micro content behind the current flow document to status 30. It
 * stamps the review time, saves the content under an edit lock, and then notifies the publish task
 * cache of the state change.
 */
package com.calbedor.scm.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IActionHandler;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyDateTime;
import com.calbedor.scm.persistent.SCMMicroContent;
import com.calbedor.scm.publish.domain.SCMMCPublishTaskCacheMgr;

/**
 * 发布微博动作类
 * 
 */
public class PublishMicroContentActionHandler implements IActionHandler 
{
	/**
	 * 将流转中的微博置为待发布状态并通知发布任务缓存
	 * 
	 * @param _context
	 * @param _action
	 * @return boolean 内容不是微博时返回false
	 * @throws WCMException
	 */
	
	public boolean execute(ExecuteContext _context, FlowAction _action) throws WCMException 
	{
		// A null or non-micro-content object makes the action return false and change nothing.
		CMSObj content = _context.getFlowContent().getSubinstance();
		if( !(content instanceof SCMMicroContent) )
		{
			return false;
		}
		SCMMicroContent oSCMMicroContent = (SCMMicroContent)content;
		CMyDateTime dCurrTime = CMyDateTime.now();		
		// The lock is taken before the try, so a failed lock leaves nothing to unlock. Once it is
		// held, finally releases it even when save fails, and the cache is then not notified.
		oSCMMicroContent.validCanEditAndLock(ContextHelper.getLoginUser());
		try
		{		
			oSCMMicroContent.setStatus(30);
			oSCMMicroContent.setReviewTime(dCurrTime);
			oSCMMicroContent.save(ContextHelper.getLoginUser());
		}finally
		{
			oSCMMicroContent.unlock();
		}
		
		SCMMCPublishTaskCacheMgr.getInstance().notifyOnMCStateChange(oSCMMicroContent);
		return true;
	}

}
