/*
 * Condition that tests a property of the flow's content against the rule's value. The property
 * named by the condition is read from the flow content. The hashCode of the upper-cased operator
 * then selects a text test, a numeric test delegated to ConditionHelper, or a length test. Missing
 * content, a missing property or an unrecognised operator all yield false.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.definition.FlowCondition;
import com.calbedor.cms.process.engine.ExecuteContext;
import com.calbedor.cms.process.engine.IConditionHandler;
import com.calbedor.infra.common.WCMException;

/**
 * @功能：<f1>文档属性条件判断</f1>
 */
public class ContentPropertyHandler implements IConditionHandler {
	public boolean isAccordWith(ExecuteContext pm_oExecuteContext,FlowCondition pm_oCondition) throws WCMException {
		String strPropertyName = pm_oCondition.getParamName();
		String strPropertyValue = pm_oCondition.getParamValue();
		IFlowContent oFlowContent = pm_oExecuteContext.getFlowContent();
		if(oFlowContent == null){
			return false;
		}//~if(oFlowContent == null)

		//根据条件的ParamName获取属性值
		String strCondValue = oFlowContent.getProperty(strPropertyName);
		if (strCondValue == null) {
			return false;
		}//~if (strCondValue == null)

		// 根据操作符逐一判断（按操作符大写后的hashCode）
		int iRelationOperator = pm_oCondition.getRelationOperator().toUpperCase().hashCode();
		boolean bResult = false;
		switch( iRelationOperator ){
			case 2336663: // "LIKE"
				// Substring match with the content value as the text searched: property "abcd"
				// with rule value "bc" passes LIKE and fails NOT LIKE.
				bResult = strCondValue.indexOf(strPropertyValue) >= 0;
				break;
			case -1964662556: // "NOT LIKE"
				bResult = strCondValue.indexOf(strPropertyValue) == -1;
				break;
			case 61: // "="
				bResult = strPropertyValue.equals(strCondValue);
				break;
			case 1084: // "!="
				bResult = !strPropertyValue.equals(strCondValue);
				break;
			case 62: // ">"
			case 1983: // ">="
			case 60: // "<"
			case 1921: // "<="
					// The content value is the left operand, so property "7" with rule value "10"
					// and ">" evaluates 7 > 10 and gives false. Non-numeric text also gives false.
					bResult = ConditionHelper.compare(strCondValue,strPropertyValue,iRelationOperator);
					break;
			case -2053034266: // "LENGTH"
				// Only the lengths are compared, so "abc" matches "xyz".
				bResult = (strCondValue.length() == strPropertyValue.length());
				break;
			default:
				bResult = false;
				break;
		}//~switch( iRelationOperator )

		return bResult;
	}

	public static void main(String[] args){
		String[] opers = new String[]{"like", "=", ">=", ">", "<", "<=", "length", "!=", "not like"};
		for(int i=0;i<opers.length;i++){
			String dataname = opers[i];
			System.out.println(dataname.toUpperCase());
			System.out.println(dataname.toUpperCase().hashCode());
		}
	}
}
