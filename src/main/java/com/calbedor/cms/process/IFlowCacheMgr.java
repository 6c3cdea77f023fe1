package com.calbedor.cms.process;

import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.infra.common.WCMException;

/**
 * <p>
 * Title: 工作流缓存服务类
 * </p>
 * <p>
 * Description: 工作流缓存服务类是工作流的缓存操作总入口，所有 关于工作流的缓存管理都交于它处理
 * </p>
 * 
 */
public interface IFlowCacheMgr {

	/**
     * 根据名称查找工作流的某个节点
     *
     * @param flowId 工作流ID
     * @param nodename 节点名称
     * @return 找到的节点
     * @throws WCMException
     */
    public FlowNode findFlowNodeByName(int flowId, String nodename)
            throws WCMException;
}
