package com.calbedor.cms.process.engine;

import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.infra.common.WCMException;

/**
 * 流程条件处理器：判断流程规则的条件（FlowCondition）在当前执行上下文中是否满足。
 * <p>
 * 实现类需要有公共的无参构造函数，由条件配置（conditionHandler的className）创建。
 */
public interface IConditionHandler
{
	/**
	 * 判断条件是否满足
	 * 
	 * @param _oContext
	 *            本次执行的上下文（当前流转的FlowDoc、节点、用户和内容）
	 * @param _oCondition
	 *            要判断的条件（参数名、关系运算符、参数值、单位）
	 * @return 满足条件返回true，否则返回false
	 * @throws WCMException
	 */
	public boolean isAccordWith(ExecuteContext _oContext, FlowCondition _oCondition) throws WCMException;
}
