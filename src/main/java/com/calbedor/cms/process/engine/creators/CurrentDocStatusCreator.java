/*
 * Supplies the flow content's status description as an initial value, or an empty string when the
 * context has no flow content.
 */
package com.calbedor.cms.process.engine.creators;

import com.calbedor.cms.process.IFlowContent;
import com.calbedor.cms.process.engine.FlowContext;
import com.calbedor.cms.process.engine.IInitValueCreator;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

/**
 * 获得当前文稿状态的IInitValueCreator实现
 */

public class CurrentDocStatusCreator implements IInitValueCreator {

	@Override
	public String createInitValue(FlowContext context) throws WCMException {
		IFlowContent flowContent = context.getFlowContent();
		if (flowContent == null) // 如果获取不到流程内容
			return "";
		String statusDesc = flowContent.getStatusDesc();
		// Only the missing-content case returns an empty string directly; a present content's
		// description always goes through CMyString.showNull first.
		return CMyString.showNull(statusDesc);
	}

}
