package com.calbedor.cms.process.engine;

import org.apache.log4j.Logger;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.FlowAction;
import com.calbedor.cms.process.definition.FlowActions;
import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.cms.process.definition.FlowConditions;
import com.calbedor.cms.process.definition.FlowRule;
import com.calbedor.cms.process.definition.FlowRules;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 执行流程规则：规则的条件（FlowCondition，由IConditionHandler判断，按各自的与/或运算依次合并）
 * 成立时，依次执行其动作（FlowAction，由IActionHandler执行）
 */
public class RuleExecuteHelper
{
	private static final Logger s_logger = Logger.getLogger(RuleExecuteHelper.class);

	public static void executeRules(ExecuteContext _oContext, FlowRules _oRules) throws WCMException
	{
		// A null rule set does nothing. Each rule is tested on its own, in collection order.
		if (_oRules == null)
			return;
		for (int i = 0, nSize = _oRules.size(); i < nSize; i++)
		{
			FlowRule oRule = (FlowRule) _oRules.getAt(i);
			if (oRule == null)
				continue;
			if (isAccordWith(_oContext, oRule))
				executeActions(_oContext, oRule);
		}
	}

	private static boolean isAccordWith(ExecuteContext _oContext, FlowRule _oRule) throws WCMException
	{
		FlowConditions oConditions = _oRule.getConditions(User.getSystem());
		// With no conditions the result stays true, so the rule's actions always run.
		boolean bResult = true;
		boolean bFirst = true;
		for (int i = 0, nSize = oConditions.size(); i < nSize; i++)
		{
			FlowCondition oCondition = (FlowCondition) oConditions.getAt(i);
			if (oCondition == null)
				continue;
			IConditionHandler oHandler = (IConditionHandler) createHandler(oCondition.getHandler());
			// Every handler is called even when the result is already settled, because it runs
			// before the && or ||.
			boolean bAccord = oHandler.isAccordWith(_oContext, oCondition);
			// Conditions fold left to right with no precedence, and the first condition's operator
			// is ignored. For example, A, or B, and C gives (A || B) && C.
			if (bFirst)
			{
				bResult = bAccord;
				bFirst = false;
			}
			else if (oCondition.isAndOperator())
				bResult = bResult && bAccord;
			else
				bResult = bResult || bAccord;
		}
		return bResult;
	}

	private static void executeActions(ExecuteContext _oContext, FlowRule _oRule) throws WCMException
	{
		FlowActions oActions = _oRule.getActions(User.getSystem());
		for (int i = 0, nSize = oActions.size(); i < nSize; i++)
		{
			FlowAction oAction = (FlowAction) oActions.getAt(i);
			if (oAction == null)
				continue;
			IActionHandler oHandler = (IActionHandler) createHandler(oAction.getHandler());
			if (s_logger.isDebugEnabled())
				s_logger.debug(I18NMessage.get(RuleExecuteHelper.class, "RuleExecuteHelper.label1", "执行规则动作：") + oAction.getHandler());
			// An exception here stops the remaining actions and rules and propagates to the
			// caller.
			oHandler.execute(_oContext, oAction);
		}
	}

	private static Object createHandler(String _sClassName) throws WCMException
	{
		if (CMyString.isEmpty(_sClassName))
			throw new WCMException(I18NMessage.get(RuleExecuteHelper.class, "RuleExecuteHelper.label2", "规则没有指定处理器！"));
		try
		{
			// A new handler is created for every condition and action. The class needs a public
			// no-argument constructor and must implement the interface the caller casts to.
			return Class.forName(_sClassName.trim()).newInstance();
		}
		catch (Exception e)
		{
			throw new WCMException(I18NMessage.get(RuleExecuteHelper.class, "RuleExecuteHelper.label3", "不能创建规则处理器：") + _sClassName, e);
		}
	}
}
