/*
 * Shared numeric comparison for condition handlers. The string overload parses both values as long
 * and delegates to the long overload, which switches on the operator's hashCode and returns false
 * for any other operator.
 */
package com.calbedor.cms.process.engine.handlers;

import com.calbedor.infra.util.CMyDateTime;

/**
 * @功能：<f1>条件处理辅助类，可以实现公共的比较条件的操作</f1>
 */
public class ConditionHelper {
	/**
	 * @功能：<f1>比较两个数值字符串</f1>
	 * @参数：<ul>
	 *        <li>number1 计算比较的值</li>
	 *        <li>number2 规则中比较的值</li>
	 *        <li>pm_iRelationOperator 比较操作符号的hashCode</li>
	 *        </ul>
	 * @返回：比较结果，无法解析为整数时返回false
	 */
	public static boolean compare(String number1, String number2,int pm_iRelationOperator) {
		try {
			// If either string fails to parse as a long, including null or a decimal such as
			// "1.5", the result is false instead of an exception.
			long number = Long.parseLong(number2);
			return compare(Long.parseLong(number1), number, pm_iRelationOperator);
		} catch (Exception eParse) {
			return false;
		}
	}

	/**
	 * @功能：<f1>比较两个数值</f1>
	 * @参数：<ul>
	 *        <li>time1 计算比较的值</li>
	 *        <li>time2 规则中设置比较的值</li>
	 *        <li>pm_iRelationOperator 比较操作符号的hashCode</li>
	 *        </ul>
	 * @返回：比较结果
	 */
	public static boolean compare(long time1, long time2,int pm_iRelationOperator) {
		// The arguments keep their order, so compare(5, 10, 60) evaluates 5 < 10 and returns true.
		switch (pm_iRelationOperator) {
		case 60: // "<"
			return (time1 < time2);
		case 62: // ">"
			return (time1 > time2);
		case 1921: // "<="
			return (time1 <= time2);
		case 1983: // ">="
			return (time1 >= time2);
		default:
			break;
		}
		return false;
	}

	public static void main(String[] args) {
		String[] datans = new String[]{"WorkTime"};
		for(int i=0;i<datans.length;i++){
			String dataname = datans[i];
			System.out.println(dataname + ".hashCode : " + dataname.hashCode());
		}

		try {
			CMyDateTime oDtm1 = CMyDateTime.now();

			CMyDateTime oDtm2 = new CMyDateTime();
			oDtm2.setDateTimeWithString("2007-05-01");

			long dist = oDtm1.dateDiff(3,oDtm2);
			System.out.println(dist);
		} catch (Exception eee) {
		}
	}
}
