/*
 * Listens for changes to channel-document links. When a linked entity's new DOCSTATUS is negative,
 * it passes the linked document to the flow content listener's delete notification; other object
 * types are logged and ignored.
 */
package com.calbedor.components.wcm.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.process.engine.FlowContentLCListener;
import com.calbedor.components.wcm.content.persistent.ChnlDoc;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 栏目文档关联监听器.
 *<br>在栏目文档关系发生变化时,对流程的列表信息进行更新.
 */
public class ChnlDocLCListenerForFlow implements IObjectLCListenerOnModify{	  
	private static Logger logger = Logger.getLogger(ChnlDocLCListenerForFlow.class);
	
	public void notifyOnModifyObj(BaseObj oModified,int nEventType) throws WCMException{
		
		if( !( oModified instanceof ChnlDoc ) ) {
			 logger.error("Listener["+ getClass()+
					   I18NMessage.get(ChnlDocLCListenerForFlow.class, "ChnlDocLCListenerForFlow.label1", "]不能监听对象[")+
				        oModified.getClass() + 
				    I18NMessage.get(ChnlDocLCListenerForFlow.class, "ChnlDocLCListenerForFlow.label2", "]的修改！"));
			return;
		}
		
		//只专注于处理ChnlDoc对象.
		ChnlDoc chnlDoc = (ChnlDoc)oModified;
		//获取文档修改后的状态
		int nDocStatus = chnlDoc.getNewPropertyAsInt("DOCSTATUS",  0);
		
		// Both conditions are required: a non-entity link or a status that is not negative,
		// including the fallback 0 when DOCSTATUS yields none, causes nothing.
		if (  chnlDoc.isEntity() && nDocStatus < 0){
			//当前文档状态被设置为删除(或删除标志)
			FlowContentLCListener flcl =  (FlowContentLCListener)DreamFactory.createObjectById("FlowContentLCListener");
			flcl.notifyOnDelObj( chnlDoc.getDocument(), 4);
		}	
	}	
}
