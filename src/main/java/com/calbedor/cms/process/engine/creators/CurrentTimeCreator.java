/*
 * Supplies the current date and minute as a flow initial value without reading the context, so two
 * calls within the same minute give the same string.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 获得当前时间的IInitValueCreator实现。
 */

public class CurrentTimeCreator implements IInitValueCreator {

	/**
	 * 以如下格式：yyyy-MM-dd HH:mm 返回当前时间的字符串。
	 */
	@Override
	public String createInitValue(FlowContext context) {
		return CMyDateTime.now().toString("yyyy-MM-dd HH:mm");
	}

}
