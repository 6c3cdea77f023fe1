package com.calbedor.cms.process.definition;

import com.calbedor.infra.common.WCMException;

/**
 * 流程规则（FlowRule）的缓冲：按宿主对象（类型、ID）和规则类型取规则，由DreamFactory以Id"IFlowRuleCacheServer"创建
 */
public interface IFlowRuleCacheServer
{
	/**
	 * 流程节点上指定类型（事件）的规则
	 */
	public FlowRules getRules(FlowNode _oNode, int _nRuleType) throws WCMException;

	/**
	 * 宿主对象上指定类型的规则
	 * @param _nHostType 宿主对象类型（如流程节点403）
	 * @param _nHostId 宿主对象ID
	 * @param _nRuleType 规则类型
	 */
	public FlowRules getRules(int _nHostType, int _nHostId, int _nRuleType) throws WCMException;

	/**
	 * 节点的规则改变后，重新加载其规则
	 */
	public void reloadRuleCache(FlowNode _oNode) throws WCMException;
}
