/*
 * Reacts to a change in a flow employment's FLOWID by moving that employer's documents out of the
 * old flow. When the stored flow id is positive and differs from the pending one, it loads every
 * flow document whose node belongs to the old flow, as the system user. Each document whose
 * content is a Document in the channel matching the employer id is forced to end and, if the new
 * flow id is positive, started again through the flow server. Any other modified object is logged
 * and ignored.
 */
package com.calbedor.components.wcm.process;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowServer;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowEmploy;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

/**
 * 流转定义中关联信息变化时对文档处理的监听器
 * 
 */
public class FlowEmployLCListenerForChange implements IObjectLCListenerOnModify
{
	private static Logger s_logger = Logger.getLogger( FlowEmployLCListenerForChange.class );	
	public void notifyOnModifyObj( BaseObj oModified,int nEventType ) throws WCMException
	{
		if (!( oModified instanceof FlowEmploy ))
		{
			  s_logger.error("Listener["+ getClass()+
							   I18NMessage.get(FlowEmployLCListenerForChange.class, "FlowEmployLCListenerForChange.label1", "]不能监听对象[")+
						        oModified.getClass() + 
						    I18NMessage.get(FlowEmployLCListenerForChange.class, "FlowEmployLCListenerForChange.label2", "]的修改！"));
		
			return ;
		}
		
		FlowEmploy oEmploy = ( FlowEmploy ) oModified;
		// The employer id is used as a channel id in updateFolwDoc, so only documents of that
		// channel are restarted.
		int nEmployerId = oEmploy.getEmployerId();
		int oldflowId = oEmploy.getPropertyAsInt("FLOWID", 0);
		// The old id is the stored value and the new id is the pending one, both defaulting to 0;
		// for example, old 3 and new 0 ends the documents of flow 3 without restarting them.
		int newflowId = oEmploy.getNewPropertyAsInt("FLOWID", 0);
		
		//工作流发生变化时
		if ( oldflowId > 0 && oldflowId != newflowId )
		{
			//只查找当前流程所有文档的流转信息.
			String whereClause = "exists(select NodeId from WCMFlowNode where WCMFlowDoc.NodeId=NodeId and FlowId="+oldflowId+")";		

			WCMFilter filter = new WCMFilter("",whereClause,"");
			FlowDocs docs = FlowDocs.openWCMObjs(User.getSystem(),filter);
			if(docs != null && docs.size() > 0)
			{
				for(int i = 0; i < docs.size(); i++)
				{
					FlowDoc doc = (FlowDoc)docs.getAt(i);
					// Entries are not null-checked here; updateFolwDoc returns on null and on any
					// document outside the employer's channel.
					updateFolwDoc( doc,nEmployerId,newflowId );
				}
			}
			
		}
		
	}
	private void updateFolwDoc( FlowDoc doc,int nEmployerId,int newflowId ) throws WCMException
    {
           if(doc == null)
        	   return;
           
        	//获取当前的文档，与当前输入的对比
        	IFlowContent iflowcontent = doc.getFlowContent();
        	// Only content type 605 is handled, matching the Document cast that follows.
        	if(iflowcontent == null || iflowcontent.getContentType() != Document.OBJ_TYPE)
        		return;
        	
        	Document baseObj = (Document)iflowcontent.getSubinstance();
        	if(baseObj == null)
        		return;
        	if(baseObj.getChannelId() != nEmployerId)
        		return;
        	
        	//强制结束流转信息
        	try {
				// Any exception from ending the flow is wrapped in WCMException, which leaves this
				// method and the caller's loop, so later documents are not processed.
				getFlowServer().forceDocToEnd(iflowcontent, User.getSystem());
			} catch (Exception e) {
				throw new WCMException(I18NMessage.get(FlowEmployLCListenerForChange.class,"FlowEmployLCListenerForChange.label3", "强制结束流转发生异常"),e);
			}
        	// Restart runs only when there is a new flow to move into.
        	if(newflowId > 0 ){
        		//重新流转
        		String strReason = I18NMessage.get(FlowEmployLCListenerForChange.class,"FlowEmployLCListenerForChange.label4", "因工作流设置改变而重新流转");
        		// This call is not wrapped, so its exception propagates as thrown, after the
        		// content has already been forced to end.
        		getFlowServer().startContentInFlow(User.getSystem(), iflowcontent, strReason);
        	}
    }
	 private FlowServer m_oFlowServer = null;
		
		/**
		 * Looks the server up once per listener instance and reuses it for both the forced end and
		 * the restart; the field is not synchronized.
		 */
		private FlowServer getFlowServer() throws WCMException
		{
			if(m_oFlowServer == null)
			{
				m_oFlowServer = FlowServer.getFlowServer();
			}
			return m_oFlowServer;
		}
}
