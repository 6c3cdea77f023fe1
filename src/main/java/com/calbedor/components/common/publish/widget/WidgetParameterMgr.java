/*
 * Manages widget parameters through WidgetParameter and WidgetParameters. Saving first checks that
 * the owning Widget exists and that no other parameter of that widget has the same name, then
 * hands off to the object's own save. Lookups build WCMFilter conditions on XWCMWIDGETPARAMETER
 * from WIDGETID and name values, then open them through WidgetParameters.openWCMObjs under the
 * context login user.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 资源参数管理实现类
 */
public class WidgetParameterMgr implements IWidgetParameterMgr {

	public WidgetParameter saveWidgetParameter(User loginUser, WidgetParameter widgetParameter) throws WCMException {
		
		//如果资源参数对象本身就为空，则抛出异常，表明没有需要保存的对象
		if (widgetParameter == null) {
			throw new WCMException(20, "无效的WidgetParameter对象，无法保存.");
		}
		Widget widget = Widget.findById(widgetParameter.getWidgetId());
		if (widget == null) {
			throw new WCMException(20, "没有找到资源变量所属的资源.");
		}
		// The final name value is read only for the duplicate-name error message.
		String sName = widgetParameter.getFinalPropertyAsString("WIDGETPARAMNAME");
		if (existWidgetParameter(widget, widgetParameter)) {
			throw new WCMException(1008, "已经存在名称为[" + sName + "]的资源变量.");
		}
		widgetParameter.save(loginUser);
		return widgetParameter;
	}

	public boolean delete(User loginUser,WidgetParameter widgetParameter)
			throws WCMException {
		//如果资源变量对象本身就为空，则抛出异常，表明没有需要删除的对象
		if (widgetParameter == null) {
			throw new WCMException(20, "无效的WidgetParameter对象，无法删除.");
		}
		// Reports success only when exactly one row is reported deleted.
		return widgetParameter.delete(loginUser) == 1;
	}

	public WidgetParameters query(User loginUser,WCMFilter filter) throws WCMException {
		return WidgetParameters.openWCMObjs(loginUser, filter);
	}

	/**
	 * 保存资源变量之前判断是否存在重名的情况
	 * @param widget 资源对象 
	 * @param parameter 资源变量对象
	 * @return boolean true-存在相同名称的资源变量 false-不存在相同名称的资源变量
	 * @throws WCMException
	 */
	public boolean existWidgetParameter(Widget widget,WidgetParameter parameter) throws WCMException {
		//保存当前资源变量参数对象是否处于添加模式
		boolean isAddMode = parameter.isAddMode();
		//保存资源变量的名称（用于设置参数时的名称）
		String sName = null;
		// A new object is checked by its current name, and an edit by its pending new name.
		if(isAddMode){
			sName = parameter.getPropertyAsString("WIDGETPARAMNAME");
		} else {
			sName = parameter.getNewPropertyAsString("WIDGETPARAMNAME");
		}
		// With no name to compare there can be no clash, so the check reports false.
		if (CMyString.isEmpty(sName)) {
			return false;
		}
		//构建查询条件
		String whereCause = "WIDGETID" + "=? AND " + "WIDGETPARAMNAME" + "=?";
		// On edit the object's own row is excluded, so keeping its own name is not reported as a
		// duplicate.
		if(!isAddMode) {
			whereCause += " AND " + "WIDGETPARAMETERID" + "<>?";
		}
		
		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER",whereCause, "","WIDGETPARAMETERID");
		filter.addSearchValues(widget.getId());
		// Upper-cased to match names as WidgetParameter.isValid stores them.
		filter.addSearchValues(sName.toUpperCase());
		if(!isAddMode) {
			filter.addSearchValues(parameter.getId());
		}
		WidgetParameters widgetParameters = WidgetParameters.openWCMObjs(ContextHelper.getLoginUser(),filter);
		return (widgetParameters.size() > 0);
	}

	public WidgetParameters query(Widget widget) throws WCMException {
		if (widget == null)
			throw new WCMException(20, "无效的widget对象.");
		int nWidgetId = widget.getId();
		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER",
				"WIDGETID" + "=?", "");
		filter.addSearchValues(nWidgetId);
		return WidgetParameters.openWCMObjs(ContextHelper.getLoginUser(),
				filter);
	}

	public WidgetParameter findParameterByName(Widget widget, String parameterName) throws WCMException {
		
		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER", 
				"WIDGETID" + "=? AND " + "WIDGETPARAMNAME" + "=?", "");
		filter.addSearchValues(widget.getId());
		// The name is matched as passed, without upper-casing, so a lower-case name does not match
		// a name stored in upper case.
		filter.addSearchValues(parameterName);
		WidgetParameters parameters = WidgetParameters.openWCMObjs(ContextHelper.getLoginUser(), filter);
		// Returns the first match, or null when there is none.
		return parameters.size()>0 ? (WidgetParameter) parameters.getAt(0) : null;
	}

	public WidgetParameter findParameter(WidgetInstParameter instParam) throws WCMException {
		// Resolves the instance's widget, then looks the parameter up by the instance parameter's
		// name.
		WidgetInstance widgetInst = WidgetInstance.findById(instParam.getWidgetInstId());
		Widget widget = widgetInst.getWidget();
		String paramName = instParam.getParamName();
		return findParameterByName(widget, paramName);
	}

}
