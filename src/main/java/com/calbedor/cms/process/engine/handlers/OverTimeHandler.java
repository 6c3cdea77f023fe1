/*
 * Condition that compares the time elapsed since a flow date against a threshold. The condition's
 * parameter name selects the date, and only WorkTime, the current flow document's post time, is
 * known. The unit value chooses the unit passed to CMyDateTime.dateDiff, and the parameter value
 * is the numeric threshold; ConditionHelper performs the comparison. An unparsable number, unknown
 * date field or unsupported operator yields false, and the first two are logged.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IConditionHandler;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.util.CMyDateTime;

import org.apache.log4j.Logger;

/**
 * @功能：<F1>工作时间判断</F1>
 */
public class OverTimeHandler implements IConditionHandler {
	private static Logger logger = Logger.getLogger(OverTimeHandler.class);

	// "WorkTime".toUpperCase().hashCode()
	private static final int DATE_FIELD_WORKTIME = 818420062;

	/**
	 * 判断工作时间是否满足条件
	 * 
	 * @param pm_oExecuteContext
	 *            ExecuteContext
	 * @param pm_oCondition
	 *            FlowCondition
	 * @return boolean
	 */
	public boolean isAccordWith(ExecuteContext pm_oExecuteContext,FlowCondition pm_oCondition) {

		int iCondParamName = pm_oCondition.getParamName().toUpperCase().hashCode();
		int iCondUnitValue = 0;
		try {
			// The unit is checked before the operator, so a bad unit fails even when the operator
			// would be rejected anyway.
			iCondUnitValue = Integer.parseInt(pm_oCondition.getUnitValue());
		} catch (NumberFormatException e) {
			logger.error(I18NMessage.get(OverTimeHandler.class,"OverTimeHandler.label1","指定比较时间单位有误，不是整型数！"),e);
			return false;
		}
		int iRelationOperator = pm_oCondition.getRelationOperator().toUpperCase().hashCode();
		// 分析是否超时
		CMyDateTime cmyNow = CMyDateTime.now();// 系统当前时间
		CMyDateTime currTime = getCompareDate(pm_oExecuteContext,iCondParamName);
		if(currTime == null || currTime.isNull()){
			logger.error(I18NMessage.get(OverTimeHandler.class,"OverTimeHandler.label2","没有获取到指定的时间，无法继续比较！"));
			return false;
		}

		long lTimePass = 0L;
		long lTime = 0L;
		switch (iRelationOperator) {
		case 60: // "<"
		case 62: // ">"
		case 1921: // "<="
		case 1983: // ">="
			try {
				lTime = Long.parseLong(pm_oCondition.getParamValue());
			} catch (NumberFormatException e) {
				logger.error(I18NMessage.get(OverTimeHandler.class,"OverTimeHandler.label3","指定比较的时间有误，不是整型数！"),e);
				return false;
			}
			try {
				// The elapsed time is the difference between now and the post time as dateDiff
				// computes it in the chosen unit. For example, if dateDiff returns 5 and the
				// condition is ">" with value 3, then 5 > 3 gives true.
				lTimePass = cmyNow.dateDiff(iCondUnitValue,currTime);
			} catch (Exception e) {
				logger.error(I18NMessage.get(OverTimeHandler.class,"OverTimeHandler.label4","比较的时间配置设置的可能有误，导致不能计算出时间差！"),e);
				return false;
			}
			return ConditionHelper.compare(lTimePass,lTime,iRelationOperator);
		default:
			return false;
		}// end switch
	}

	/**
	 * @功能 : 计算比较日期(即超时计算的日期)
	 * @param pm_oExecuteContext
	 * @param iFieldNameHash
	 * @return 比较日期，未知字段返回null
	 */
	private CMyDateTime getCompareDate(ExecuteContext pm_oExecuteContext,int iFieldNameHash) {
		CMyDateTime currTime = null;
		// Unknown field names return null, which isAccordWith logs as an error and answers with
		// false.
		switch (iFieldNameHash) {
		case DATE_FIELD_WORKTIME:
			currTime = pm_oExecuteContext.getCurrFlowDoc().getPostTime();
			break;
		default:
			break;
		}
		return currTime;
	}

	public static void main(String[] args) {
		System.out.println("WorkTime".hashCode());
		System.out.println("WorkTime".toUpperCase().hashCode());
		System.out.println(OverTimeHandler.DATE_FIELD_WORKTIME);
	}
}
