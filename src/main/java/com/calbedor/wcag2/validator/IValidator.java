package com.calbedor.wcag2.validator;

import java.util.HashMap;

/**
 * 无障碍检测规则的接口。WCAG2Helper依次调用每个注册的规则的doValid方法：
 * 返回Boolean.TRUE或null表示通过；返回List（位置列表）、HashMap（error/warn两个List）
 * 或其他对象表示未通过。
 */
public interface IValidator {
	/**
	 * 检测HTML文本
	 * @param content 原始HTML文本
	 * @param known 在各规则之间共享的已知信息（如document.title）
	 * @return 检测结果
	 */
	public Object doValid(String content, HashMap known);

	/**
	 * 规则的类型描述
	 */
	public String getType();

	/**
	 * 根据检测结果（或error/warn等级）取得警告内容
	 */
	public String getWarning(Object oKey);

	/**
	 * 根据检测结果（或error/warn等级）取得修复例子
	 */
	public String getExample(Object oKey);

	/**
	 * 规则的警告内容对象：字符串，或者以等级为键的HashMap
	 */
	public Object getWarnObj();

	/**
	 * 规则的修复例子对象：字符串，或者以等级为键的HashMap
	 */
	public Object getExampleObj();
}
