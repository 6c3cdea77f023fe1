package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.components.common.publish.widget.Widget;
import com.calbedor.infra.common.WCMException;

/**
 * 资源块智能选择器：判断某个资源块（Widget）是否适合放在给定的位置上。
 * 由WidgetAcceptSelector按/WigetAcceptors.xml中的配置创建。
 */
public interface IWidgetAcceptor
{
	/**
	 * 设置选择器对应的资源块名称
	 */
	public void setWidgetName(String _sWidgetName);

	/**
	 * 设置选择器自身的配置参数（配置文件中WigetAcceptor元素的属性）
	 */
	public void setExtraParam(String _sName, String _sValue);

	/**
	 * 设置全局配置参数（配置文件根元素的属性）
	 */
	public void setGlobalParam(String _sName, String _sValue);

	/**
	 * 判断资源块是否适合放在上下文描述的位置
	 */
	public boolean accept(IWidgetAcceptorContext _context) throws WCMException;

	/**
	 * 获取选择器对应的资源块
	 */
	public Widget getWidget() throws WCMException;
}
