package com.calbedor.components.common.publish.widget.acceptor;

import com.calbedor.cms.content.CMSObj;

import java.util.Map;

/**
 * 资源块智能选择的上下文：放置位置（宽度、顶部、左侧）、宿主对象（栏目），
 * 以及选择器为资源块产生的参数
 */
public interface IWidgetAcceptorContext
{
	/**
	 * The host is what acceptors read as the channel. Acceptors that count channel documents fail
	 * unless it is a Channel.
	 */
	public void setHost(CMSObj _oHost);

	public CMSObj getHost();

	public void setWidth(float _fWidth);

	public float getWidth();

	public void setTop(float _fTop);

	public float getTop();

	public void setLeft(float _fLeft);

	/**
	 * 清空选择器产生的资源块参数
	 */
	public void resetWidgetParameter();

	/**
	 * 设置资源块参数
	 */
	public void setWidgetParameter(String _sName, Object _oValue);

	/**
	 * 选择器产生的资源块参数
	 */
	public Map getWidgetParameters();
}
