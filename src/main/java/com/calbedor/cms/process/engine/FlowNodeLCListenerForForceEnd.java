/*
 * Listens for the deletion of workflow nodes and force-ends the flow of each content item whose
 * top-level doc is still unworked at that node. Matching docs are loaded with the system user.
 * Each doc's content is passed to the flow server's forceEnd inside a FlowContext whose post user
 * and current user are both the logged-in user. The flow server is created on first use and kept
 * for the lifetime of the listener.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.IFlowServer;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.listener.IObjectLCListenerOnDel;

import org.apache.log4j.Logger;

public class FlowNodeLCListenerForForceEnd implements IObjectLCListenerOnDel
{
    /** LOG */
    private static Logger s_logger = Logger.getLogger(FlowNodeLCListenerForForceEnd.class);
    
    /**
     * 对象删除前触发的事件
     * 
     * @param obj
     *            准备在数据库中删除的触发对象
     * @throws WCMException
     */
    public void notifyOnDelObj(BaseObj obj, int nEventType) throws WCMException
    {
    	 //判断是否支持这个对象
        if(!(obj instanceof FlowNode)){
            // Objects other than FlowNode are logged and ignored rather than rejected with an
            // exception.
            s_logger.error("Listener[" + getClass() + I18NMessage.get(FlowNodeLCListenerForForceEnd.class, "FlowNodeLCListenerForForceEnd.label1"
            		, "]不能监听对象[") + obj.getClass() + I18NMessage.get(FlowNodeLCListenerForForceEnd.class, "FlowNodeLCListenerForForceEnd.label2"
            				, "]的修改！"));
            return;
        }
        //得到节点对象
        FlowNode node = (FlowNode)obj;
        //查找FlowDoc
        WCMFilter filter = new WCMFilter("","NODEID=? and Worked=0 and ParentId=0","","ObjType, ObjId");
        // Only unworked docs with ParentId 0 at the deleted node's ID are selected.
        filter.addSearchValues(node.getId());
        FlowDocs flowDocs = FlowDocs.openWCMObjs(User.getSystem(),filter);
        // With no matching doc there is nothing to end, so the method returns before reading the
        // login user.
        if(flowDocs == null || flowDocs.size() <= 0) return ;//说明没有找到任何的父FlowDoc
        //得到当前登录用户对象
        User currUser = ContextHelper.getLoginUser();
        //依次强制结束这些工单的流转
        for(int i=0;i<flowDocs.size();i++){
            // Each doc gets its own try block, so a failure on one is logged and the loop
            // continues with the rest.
            try{
                //得到工单
                FlowDoc fdoc = (FlowDoc)flowDocs.getAt(i);
                if(fdoc == null) continue;
                //得到内容
                IFlowContent flowContent = fdoc.getFlowContent();
                // Docs whose content cannot be resolved are skipped.
                if(flowContent == null) continue;
                //存参的FlowContext
                FlowContext context = new FlowContext();
                context.setFlowContent(flowContent);
                context.setPostUser(currUser);
                context.setCurrUser(currUser);
                //调用强制结束
                this.getFlowServer().forceEnd(context);
            }catch(Throwable e){
                s_logger.error(I18NMessage.get(FlowNodeLCListenerForForceEnd.class, "FlowNodeLCListenerForForceEnd.label3"
                		, "强制结束流转发生异常"), e);
            }
        }
    }
    
    private IFlowServer m_oFlowServer = null;
    
    private IFlowServer getFlowServer(){
        // Created through the factory on first use and reused for every later forceEnd call.
        if(m_oFlowServer == null){
            m_oFlowServer = (IFlowServer)DreamFactory.createObjectById("IFlowServer");
        }
        return m_oFlowServer;
    }
}
