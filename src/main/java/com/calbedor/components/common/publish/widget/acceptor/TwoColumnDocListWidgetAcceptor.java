/*
 * Accepts a slot at least half the global 页面宽度 wide, or any slot whose channel description equals
 * the widget name.
 */
package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.infra.common.WCMException;

/**
 * 两列文档列表：资源宽度不小于页面宽度的一半时可用
 * 
 */
public class TwoColumnDocListWidgetAcceptor extends BaseWidgetAcceptor {

	public boolean accept(IWidgetAcceptorContext context) throws WCMException {
		if (findChannel(context).getDesc().equals(getWidgetName())) {
			return true;
		}
		float pageWidth = Float.parseFloat(getGlobalParam("页面宽度"));
		if (context.getWidth() < pageWidth / 2) {
			return false;
		}
		return true;
	}

}
