/*
 * Handles modification events for channels. When a channel's new STATUS marks it deleted, each
 * flow the channel employs is scanned, and flow documents whose content is a document in that
 * channel are removed through the flow server. Matching rows are then deleted from the flow
 * document and backup tables by direct SQL. Objects of any other type are logged as errors and
 * ignored.
 */
package com.calbedor.components.wcm.process;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.FlowServer;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowEmploy;
import com.calbedor.cms.process.definition.FlowEmployMgr;
import com.calbedor.cms.process.definition.FlowEmploys;
import com.calbedor.cms.process.engine.FlowDoc;
import com.calbedor.cms.process.engine.FlowDocs;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnModify;

import org.apache.log4j.Logger;

public class ChannelLCListenerForFlow implements IObjectLCListenerOnModify
{
	private static Logger s_logger = Logger.getLogger(ChannelLCListenerForFlow.class);
	
	public void notifyOnModifyObj(BaseObj oModified, int nEventType) throws WCMException
	{		
		if(!(oModified instanceof Channel) )
		{
			 s_logger.error("Listener["+ getClass()+
					   I18NMessage.get(ChannelLCListenerForFlow.class, "ChannelLCListenerForFlow.label1", "]不能监听对象[")+
				        oModified.getClass() + 
				    I18NMessage.get(ChannelLCListenerForFlow.class, "ChannelLCListenerForFlow.label2", "]的修改！"));
			
			return;
		}
			
		FlowEmploys employs = null;
		Channel channel = (Channel)oModified;
		
		// 栏目状态为 -1 或 -2 时视为删除
		int cur_status = channel.getNewPropertyAsInt("STATUS", 0);
		// Any status other than -1 or -2 leaves employs null, so ordinary edits to a channel do
		// nothing here.
		if ( cur_status == -1 || cur_status == -2)
		{
			// 101: 栏目作为流程使用者
			employs = getFlowEmployMgr().getEmploysOfEmployer(Channel.OBJ_TYPE, channel.getId() ); 
		}
		
		// The SQL cleanup runs only after the loop, and only when the channel employs at least one
		// flow; a deleted channel with no employs deletes nothing.
		if(employs != null && employs.size() > 0)
		{
			for(int i = 0; i < employs.size(); i++)
			{
				FlowEmploy employ = (FlowEmploy)employs.getAt(i);
				if(employ == null)
					continue;
				
				Flow flow = employ.getFlow();
				if(flow!=null){
					deleteFolwDocInFlow(flow, channel.getId());
				}
			}
			deleteFolwDocBak(channel.getId());
		}
	}
	
	/**
	 * 删除指定流程中所有流转文档中对应于指定栏目下的文档.
	 * @param flow 指定流程.
	 */
	private void deleteFolwDocInFlow(Flow flow,int nChannelID) throws WCMException
	{
		if(flow == null)
			return;
		//只查找当前流程所有文档的流转信息.
		String whereClause = "exists(select NodeId from WCMFlowNode where WCMFlowDoc.NodeId=NodeId and FlowId="+flow.getId()+")";		

		WCMFilter filter = new WCMFilter("",whereClause,"");
		FlowDocs docs = FlowDocs.openWCMObjs(User.getSystem(),filter);
		if(docs != null && docs.size() > 0)
		{
			for(int i = 0; i < docs.size(); i++)
			{
				FlowDoc doc = (FlowDoc)docs.getAt(i);
				if(doc == null)
					continue;
				
				deleteFolwDoc(doc, nChannelID);
			}
		}
	}
		
    private void deleteFolwDoc(FlowDoc doc,int nChannelID) throws WCMException
    {      	
       if(doc == null)
    	   return;
       
    	//获取当前的文档，与当前输入的对比
    	IFlowContent iflowcontent = doc.getFlowContent();
    	// Only contents of the document type are checked; anything else stays in the flow.
    	if(iflowcontent == null || iflowcontent.getContentType() != Document.OBJ_TYPE)
    		return;
    	
    	Document baseObj = (Document)iflowcontent.getSubinstance();
    	if(baseObj == null)
    		return;
    	// Documents in other channels are kept; only one whose channel id equals nChannelID is
    	// removed.
    	if(baseObj.getChannelId() != nChannelID)
    		return;
    	
    	getFlowServer().removeFlowDoc(doc.getContentType(), doc.getContentId());
    }
    
    private void deleteFolwDocBak(int nChannelID) throws WCMException
    {
    	// 删除备份表数据
         String delFlowDocBak ="DELETE FROM WCMFLOWDOCBAK where EXISTS(SELECT DOCID FROM WCMCHNLDOC WHERE WCMCHNLDOC.DOCID=WCMFLOWDOCBAK.OBJID and WCMCHNLDOC.CHNLID="+ (-nChannelID) +")";
         
         // 删除流转文档表数据
         String delFlowDoc = "DELETE FROM WCMFLOWDOC where EXISTS(SELECT DOCID FROM WCMCHNLDOC WHERE WCMCHNLDOC.DOCID=WCMFLOWDOC.OBJID and WCMCHNLDOC.CHNLID="+ (-nChannelID) +")";

	  	// Backup rows come first and flow document rows second, both passed together in one call.
	  	DBManager.getDBManager().sqlExecuteUpdate(new String[]{delFlowDocBak, delFlowDoc});
    }

	private FlowEmployMgr getFlowEmployMgr()
	{
		return (FlowEmployMgr)DreamFactory.createObjectById("FlowEmployMgr");
	}
	
	/**
	 * Cache for getFlowServer: null until the first call, then reused for the listener's lifetime,
	 * while the employ manager is looked up again on every call.
	 */
	private FlowServer m_oFlowServer = null;
	
	private FlowServer getFlowServer() throws WCMException
	{
		if(m_oFlowServer == null)
		{
			m_oFlowServer = FlowServer.getFlowServer();
		}
		return m_oFlowServer;
	}
}
