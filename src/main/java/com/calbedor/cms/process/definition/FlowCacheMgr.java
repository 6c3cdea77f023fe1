/*
 * Caches every flow node in memory under a key made of the flow id, a dot and the node name, so
 * findFlowNodeByName can answer without a query. The map is built lazily on first access from all
 * nodes opened as the system user. The notifyOn callbacks keep it in step as nodes are added,
 * deleted or renamed, and clear drops the map so the next access rebuilds it.
 */
package com.calbedor.cms.process.definition;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IFlowCacheMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.support.cache.ICacheMgr;

import java.util.HashMap;

/**
 * 工作流对象缓存定义类
 *
 */
public class FlowCacheMgr implements ICacheMgr,IFlowCacheMgr
{
    //初始化：读取节点名称缓存
    @Override
    public boolean init() throws WCMException
    {
    	initFlowNodeNameCache();
    	return true;
    }

    //重新初始化：先清除后读取
    @Override
    public boolean reinit() throws WCMException
    {
    	clear();
    	return init();
    }

    //清除节点名称缓存
    public void clear()
    {
    	clearFlowNodeNameCache();
    }

	public void notifyOnAddObj(BaseObj bo) throws WCMException
	{
		if(bo instanceof FlowNode)
		{
			FlowNode flowNode=(FlowNode)bo;
			//同步缓存信息
			putFlowNodeName(flowNode,getFlowNodeNameCache());
		}
	}

	public void notifyOnDelObj(BaseObj bo, int nEventType) throws WCMException
	{
		if(bo instanceof FlowNode)
		{
			FlowNode flowNode=(FlowNode)bo;
			
			removeFlowNodeName(flowNode);
		}
	}

	public void notifyOnModifyObj(BaseObj bo, int nEventType) throws WCMException
	{
		if(bo instanceof FlowNode)
		{
			FlowNode flowNode=(FlowNode)bo;
			if(bo.isChangeProperty("NODENAME"))
			{
				// The entry under the old name is removed and one under the new name is added.
				removeFlowNodeName(flowNode);
				// The new key uses getNewPropertyAsString, which is the value being saved, while
				// removeFlowNodeName above builds its key from getName.
				getFlowNodeNameCache().put(makeFlowNodeNameKey(flowNode.getFlowId(),flowNode.getNewPropertyAsString("NODENAME")),flowNode);
			}
		}
	}

	/**
	 * 在内存中创建flowNodeName和flowNode对象的对应关系
	 */
	private HashMap m_hmFlowNodeNameCache = null;
	/**
	 * 获取flowNodeName缓存的map
	 */
	protected HashMap getFlowNodeNameCache() throws WCMException 
	{
		// This is the lazy load: a cleared or never-built cache is rebuilt here, so callers never
		// get a null map back.
		if(m_hmFlowNodeNameCache==null)
			this.initFlowNodeNameCache();
		return m_hmFlowNodeNameCache;
	}
	//清除节点名称缓存
	private synchronized void clearFlowNodeNameCache()
	{
		if(m_hmFlowNodeNameCache==null)
			return;
		m_hmFlowNodeNameCache.clear();
		m_hmFlowNodeNameCache=null;
	}
	//初始化缓存
	private synchronized void initFlowNodeNameCache() throws WCMException 
	{
		// The map is checked again inside the synchronized method, so two threads racing through
		// getFlowNodeNameCache load the nodes only once.
		if(m_hmFlowNodeNameCache!=null)
			return;
		
		FlowNodes flowNodes=FlowNodes.openWCMObjs(com.calbedor.cms.auth.persistent.User.getSystem(),null);
		HashMap hmTemplateClass = new HashMap(flowNodes.size());
		FlowNode flowNode=null;
		for(int i=0;i<flowNodes.size();i++)
		{
			flowNode=(FlowNode)flowNodes.getAt(i);
			if(flowNode==null)
				continue;
			putFlowNodeName(flowNode,hmTemplateClass);
		}
		// The map is filled locally and assigned only when complete, so a reader never gets a
		// partly loaded cache.
		m_hmFlowNodeNameCache=hmTemplateClass;
	}
	private void putFlowNodeName(FlowNode flowNode,HashMap hmFlowNodeName)
	{
		hmFlowNodeName.put(makeFlowNodeNameKey(flowNode),flowNode);
	}
	private void removeFlowNodeName(FlowNode flowNode) throws WCMException
	{
		getFlowNodeNameCache().remove(makeFlowNodeNameKey(flowNode));
	}
	private String makeFlowNodeNameKey(FlowNode flowNode)
	{
		return makeFlowNodeNameKey(flowNode.getFlowId(),flowNode.getName());
	}
	private String makeFlowNodeNameKey(int flowId,String sNodeName)
	{
		// Example: flow 12 with a node named Start gives the key 12.Start.
		return ""+flowId+"."+sNodeName;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.cms.process.IFlowCacheMgr#findFlowNodeByName(int, java.lang.String)
	 */
	public FlowNode findFlowNodeByName(int flowId,String sNodeName) throws WCMException 
	{
		return (FlowNode)getFlowNodeNameCache().get(makeFlowNodeNameKey(flowId,sNodeName));
	}
}
