package com.calbedor.ajaxservice.jsonconvertors;

import com.calbedor.infra.common.BaseContextHelper;

/**
 * 服务结果转为JSON（由WCMJsonUtil转换），及本次请求中转换的设置：
 * 选择的字段、是否带分页信息、特殊属性开关，保存在请求线程的上下文中
 */
public class WCMJSONHelper {
	/**
	 * 当前页对象ID(WCMJsonTemp)在上下文中的位置
	 */
	public static final int CONTEXT_INDEX_IDS = BaseContextHelper.getNextIndex();

	/**
	 * 是否带分页信息(Boolean)在上下文中的位置
	 */
	public static final int CONTAINS_PAGE_INFO = BaseContextHelper.getNextIndex();

	/**
	 * 选择的字段在上下文中的位置
	 */
	public static final int INDEX_SELECT_FIELDS = BaseContextHelper.getNextIndex();

	/**
	 * 特殊属性开关(Map)在上下文中的位置
	 */
	public static final int CONTAINS_JSON_SPECIAL = BaseContextHelper.getNextIndex();

	public static String toJSON(Object _oValue) {
		return WCMJsonUtil.toJSON(_oValue);
	}

	/**
	 * Must be called before toJSON to affect that conversion.
	 */
	public static void setSelectFields(String _sSelectFields) {
		WCMJsonUtil.setSelectFields(_sSelectFields);
	}

	public static void setJSONResultContainsPageInfo(boolean _bContains) {
		// Stored in the request thread's context, so it affects only JSON produced later in the
		// same request.
		BaseContextHelper.setArg(CONTAINS_PAGE_INFO, Boolean.valueOf(_bContains));
	}

	/**
	 * Like the other settings, it lasts for the current request and must be set before toJSON.
	 */
	public static void setJSONSpecial(String _sKey, Object _oValue) {
		WCMJsonUtil.setJSONSpecial(_sKey, _oValue);
	}

	public static Object getJSONSpecial(String _sKey) {
		return WCMJsonUtil.getJSONSpecial(_sKey);
	}
}
