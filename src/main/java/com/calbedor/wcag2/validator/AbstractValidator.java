package com.calbedor.wcag2.validator;

import java.util.Map;

/**
 * 无障碍检测规则的基类：由getWarnObj/getExampleObj取得的对象生成警告内容和修复例子，
 * 对象是Map时按等级（error/warn）取值。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class AbstractValidator implements IValidator {

	@Override
	public String getWarning(Object oKey) {
		return pick(getWarnObj(), oKey);
	}

	@Override
	public String getExample(Object oKey) {
		return pick(getExampleObj(), oKey);
	}

	/**
	 * 从字符串或以等级为键的Map中取出文字
	 */
	private String pick(Object oValue, Object oKey) {
		// Null, a null key or a missing level all give an empty string. Any other non-Map value is
		// returned as its toString.
		if (oValue == null) {
			return "";
		}
		if (oValue instanceof Map) {
			Object oPicked = (oKey == null) ? null : ((Map) oValue).get(oKey);
			return oPicked == null ? "" : oPicked.toString();
		}
		return oValue.toString();
	}
}
