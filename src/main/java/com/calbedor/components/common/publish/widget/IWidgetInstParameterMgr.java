package com.calbedor.components.common.publish.widget;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

import java.util.Map;

/**
 * 组件实例参数（WidgetInstParameter）的管理器。
 * 由DreamFactory以"IWidgetInstParameterMgr"创建（实现类WidgetInstParameterMgr）。
 */
public interface IWidgetInstParameterMgr
{
	/**
	 * 获取组件实例的全部参数：参数名 -> 参数值
	 */
	public Map getParameters(WidgetInstance _oInst) throws WCMException;

	/**
	 * 获取组件实例的指定参数（参数名以逗号分隔）：参数名 -> 参数值
	 */
	public Map getParameters(WidgetInstance _oInst, String _sParamNames) throws WCMException;

	/**
	 * 按过滤条件获取组件实例的参数对象集合
	 */
	public WidgetInstParameters getWidgetInstParameters(WidgetInstance _oInst, WCMFilter _filter) throws WCMException;

	/**
	 * 保存组件实例的参数：已有的参数修改，没有的参数新增
	 */
	public WidgetInstParameters saveParameters(WidgetInstance _oInst, Map _hParams) throws WCMException;

	/**
	 * 为组件实例新增参数
	 */
	public WidgetInstParameters addParameters(WidgetInstance _oInst, Map _hParams) throws WCMException;

	/**
	 * 删除组件实例的全部参数
	 */
	public void delete(WidgetInstance _oInst) throws WCMException;
}
