/*
 * Supplies the current date as a flow initial value. The passed context is not read, so the result
 * depends only on the clock at call time.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.infra.util.CMyDateTime;

/**
 * 获得当前日期的IInitValueCreator实现。
 */

public class CurrentDateCreator implements IInitValueCreator {

	/**
	 * 以如下格式：yyyy-MM-dd 返回当前日期的字符串。
	 */
	@Override
	public String createInitValue(FlowContext context) {
		return CMyDateTime.now().toString("yyyy-MM-dd");
	}

}
