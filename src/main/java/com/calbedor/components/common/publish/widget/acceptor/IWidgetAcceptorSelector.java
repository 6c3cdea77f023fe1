package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.infra.common.WCMException;

/**
 * 资源块智能选择：返回第一个接受上下文的选择器对应的资源块。
 * 由DreamFactory以"IWidgetAcceptorSelector"创建（实现类WidgetAcceptSelector）。
 */
public interface IWidgetAcceptorSelector
{
	/**
	 * @return 适合上下文的资源块，没有则返回null
	 */
	public Widget getWidget(IWidgetAcceptorContext _context) throws WCMException;
}
