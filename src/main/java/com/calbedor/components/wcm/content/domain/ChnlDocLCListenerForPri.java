/*
 * Keeps a scheduled job, managed through DocumentPriMgr, in step with the lifecycle of channel
 * documents, so that a topped document's top position is revoked at its invalid time. On add, a
 * schedule is created only for a topped document with a non-empty invalid time. On delete, any
 * schedule found for the document is removed. On modify, nothing happens unless INVALIDTIME or
 * DOCORDERPRI changed; otherwise the schedule is created, retimed or deleted, and every callback
 * ignores objects that are not ChnlDoc.
 */
package com.calbedor.components.wcm.content.domain;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.components.common.job.Schedule;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnAdd;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;
import com.calbedor.infra.util.CMyDateTime;

import org.apache.log4j.Logger;

/**
 * 目录文档监听类,在新增、删除、修改文档时维护撤消文档置顶的计划
 */

public class ChnlDocLCListenerForPri implements IObjectLCListenerOnAdd,
				IObjectLCListenerOnDel, IObjectLCListenerOnModify {
    
	/**
	 * 日志对象
	 */
	private static Logger logger = Logger.getLogger(ChnlDocLCListenerForPri.class);
	
	/**
	 * 优先级管理器
	 */
	private DocumentPriMgr m_oPriMgr = null;
	
	public ChnlDocLCListenerForPri() {
		// The manager is looked up once per listener instance through its factory id and reused by
		// every callback.
		m_oPriMgr = (DocumentPriMgr)DreamFactory.createObjectById("DocumentPriMgr");
	}

	/**
	 * 目录文档在增加时候加入时间对象
	 */
	public void notifyOnAddObj(BaseObj baseobj) throws WCMException {
        // A non-ChnlDoc is logged as an error and skipped rather than thrown, so the add itself
        // still goes through.
        if (!(baseobj instanceof ChnlDoc)) {
			logger.error((new StringBuilder("Listener[")).append(this.getClass()).append(I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label1","]不能监听对象[")).append(baseobj.getClass()).append(I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label2","]的新增！")).toString());
			return;
		}
		ChnlDoc OChnlDoc = (ChnlDoc) baseobj;
		//不置顶的文档不要置顶计划
		if(!OChnlDoc.isTopped()) return;
		//检查文档失效时间是否为空
		CMyDateTime dateTime = OChnlDoc.getInvalidTime();
		// Without a usable invalid time there is no moment at which to revoke topping, so no
		// schedule is made.
		if (dateTime == null || dateTime.isNull()){
			return;
		}
		m_oPriMgr.createSchedule(OChnlDoc,OChnlDoc.getInvalidTime());
	}

	/**
	 * 目录文档删除时删除其置顶计划
	 */
	public void notifyOnDelObj(BaseObj baseobj, int nEventType) throws WCMException {
		if (!(baseobj instanceof ChnlDoc)) {
			logger.error((new StringBuilder("Listener[")).append(this.getClass()).append(I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label1","]不能监听对象[")).append(baseobj.getClass()).append(I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label3","]的删除！")).toString());
			return;
		}
		ChnlDoc OChnlDoc = (ChnlDoc) baseobj;
		// Deletion runs as the current login user; a document with no schedule needs nothing.
		Schedule schedule = m_oPriMgr.findSchedule(OChnlDoc);
		if (schedule != null)
			schedule.delete(ContextHelper.getLoginUser());
	}

    /**
     * 重新设置置顶时间计划
     */
	public void notifyOnModifyObj(BaseObj baseobj, int nEventType) throws WCMException {
        if(baseobj == null || !(baseobj instanceof ChnlDoc)) return ;
		//如果修改了文档的失效时间或者修改了文档的位置,则需要重置计划
        ChnlDoc chnldoc = (ChnlDoc)baseobj;
        // Any other property change leaves the schedule as it is.
        if (!chnldoc.isChangeProperty("INVALIDTIME")&&!chnldoc.isChangeProperty("DOCORDERPRI")) return;
		
		//检查是否存在失效时间
		CMyDateTime newTopPriInvalidTime = getNewTopPriInvalidTime(chnldoc);  
		
		//查询
		Schedule schedule = m_oPriMgr.findSchedule(chnldoc);
		if (schedule==null) {  //不存在该schedule
			//增加置顶计划
			if(newTopPriInvalidTime!=null) m_oPriMgr.createSchedule(chnldoc,newTopPriInvalidTime);
		} else { //已经存在
			// getNewPropertyAsInt falls back to 1 when DOCORDERPRI has no new value. The schedule
			// is dropped when the new invalid time is empty or the new order marks the document as
			// no longer on top.
			if (newTopPriInvalidTime == null ||ChnlDoc.NOT_ON_TOP ==chnldoc.getNewPropertyAsInt("DOCORDERPRI",1)) {  //需要删除
				//删除计划
				schedule.delete();
			}
			else {
			    // A schedule locked by another user cannot be edited, so error 1013 names the
			    // locker and aborts the modify.
			    User user = ContextHelper.getLoginUser();
			    //判断计划是否能编辑
			    if(!schedule.canEdit(user))throw new WCMException(1013,
										I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label5","撤消文档置顶的计划已被")+schedule.getLockerUser()+
                                        I18NMessage.get(ChnlDocLCListenerForPri.class,"ChnlDocLCListenerForPri.label6","锁定,更改计划失败!"));
				// The execution time becomes the new invalid time; moving the invalid time to a
				// later day moves the revoke job to that day.
				schedule.setExeTime(newTopPriInvalidTime);
				schedule.save(user);
			}
		}
	}
 	
	/**
     * 获取文档新设置的置顶失效时间
     */
	private CMyDateTime getNewTopPriInvalidTime(ChnlDoc chnldoc){
		// Reads the pending value, not the stored one, so a cleared or null invalid time yields
		// null, which callers treat as no deadline.
		CMyDateTime dateTime = (CMyDateTime)chnldoc.getNewProperty("INVALIDTIME");
		if (dateTime!=null && !dateTime.isNull()) return dateTime;
		return null;
	}
	public static void main(String[] args) {
		try {
			// Instantiates the listener reflectively, which also runs the constructor's factory
			// lookup; any failure is only printed.
			IObjectLCListenerOnModify listener = (IObjectLCListenerOnModify)Class.forName("com.calbedor.components.wcm.content.domain.ChnlDocLCListenerForPri").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
