package com.calbedor.cms.process.engine;

import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.infra.common.WCMException;

/**
 * 流程动作处理器：流程节点配置的动作（FlowAction）由实现此接口的类执行。
 * <p>
 * 实现类需要有公共的无参构造函数，由动作配置（actionHandler的className）创建。
 */
public interface IActionHandler
{
	/**
	 * 执行指定的流程动作
	 * 
	 * @param _oContext
	 *            本次执行的上下文（当前流转的FlowDoc、节点、用户和内容）
	 * @param _oAction
	 *            要执行的动作，其参数由getParams取得
	 * @return 执行成功返回true，否则返回false
	 * @throws WCMException
	 */
	public boolean execute(ExecuteContext _oContext, FlowAction _oAction) throws WCMException;
}
