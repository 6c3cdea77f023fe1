/*
 * Request-facing service for widget resources. Each call gets the logged-in user from the context,
 * checks a right code through SpecialAuthServer for each widget, and passes the actual work to the
 * IWidgetMgr obtained from DreamFactory. It covers delete, query, save, duplicate-name check,
 * import and export. findById and findByIds return null.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.webframework.context.MethodContext;

public class WidgetServiceProvider implements IWidgetServiceProvider
{

	private IWidgetMgr	m_oIWidgetMgr	= null;

	public WidgetServiceProvider()
	{
		m_oIWidgetMgr = (IWidgetMgr) DreamFactory.createObjectById("IWidgetMgr");
	}
	
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	/**
	 * Checks each widget for right 23 just before deleting it. A failure partway through throws
	 * after earlier widgets have already been deleted.
	 */
	public void delete(MethodContext oMethodContext) throws Exception
	{
		User loginUser = getLoginUser();
		Widgets widgets = Widgets.findByIds(loginUser, oMethodContext.getObjectIds());
		if (widgets == null || widgets.size() == 0)
		{
			throw new WCMException(200006, "没有要删除的资源.");
		}

		int iCount = widgets.size();
		for (int i = 0; i < iCount; i++)
		{
			Widget widget = (Widget) widgets.getAt(i);
			if (widget == null)
			{
				continue;
			}
			if (!SpecialAuthServer.hasRight(loginUser, widget, 23))
				throw new WCMException("您没有权限" + "删除资源[" + widget.getWname() + "]。");
			m_oIWidgetMgr.delete(loginUser, widget);
		}
	}

	public Object query(MethodContext oMethodContext) throws Exception
	{	
		User loginUser = getLoginUser();
		int iType = oMethodContext.getValue("WidgetType", 0);	
		
		WCMFilter	oFilter = new WCMFilter(oMethodContext.getQueryFilter());
		WCMFilter typeFilter = new WCMFilter();
		// With type 0 no type condition is added. Otherwise only widgets of that type or of type 0
		// are returned, e.g. WidgetType=3 gives WidgetType in (0,3).
		if(iType != 0) { // 带有筛选条件则只查询类型为 iType 或 0 的资源
			typeFilter.addSearchValues(iType);
			typeFilter.setWhere("WidgetType in (0,?)");
		}
		oFilter.mergeWith(typeFilter);
		Widgets widgets = m_oIWidgetMgr.query(loginUser, oFilter);
		// Walks backwards so that removing a widget does not shift the indices still to be
		// visited. Widgets lacking right 24 are silently dropped.
		for(int i = widgets.size() - 1; i >= 0; i--) {
			Widget widget = (Widget) widgets.getAt(i);
			if(widget == null) {
				continue;
			}
			if(!SpecialAuthServer.hasRight(loginUser, widget, 24)) {
				// 没有权限的资源则从中剔除
				widgets.remove(widget, false);
			}
		}
		return widgets;
	}

	public Object findById(MethodContext oMethodContext) throws Throwable
	{

		return null;
	}

	public Object findByIds(MethodContext oMethodContext) throws Throwable
	{

		return null;
	}

	public int save(MethodContext oMethodContext) throws Exception
	{
		User loginUser = getLoginUser();		
		int iWidgetId = oMethodContext.getObjectId();
		Widget oWidget = null;
		// A positive id edits an existing widget and needs right 22; anything else creates a new
		// one and needs right 21.
		if (iWidgetId > 0)
			oWidget = Widget.findById(iWidgetId);
		else
			oWidget = new Widget();

		if (!SpecialAuthServer.hasRight(loginUser, oWidget, (iWidgetId > 0) ? 22 : 21))
			throw new WCMException("您没有权限" + (iWidgetId > 0 ? "修改资源[" + oWidget.getWname() + "]。" : "新建资源。"));

		// Copies the request's properties onto the widget, leaving out WidgetId so the identity
		// cannot be overwritten.
		Widget widget = (Widget) WCMAJAXServiceHelper.setWCMObjectProperties(loginUser,
				oMethodContext, oWidget, new String[]{ "WidgetId" });
		m_oIWidgetMgr.saveWidget(loginUser, widget);
		return widget.getId();
	}

	/**
	 * 判断是否存在重复的资源名称
	 */
	public boolean existsSimilarName(MethodContext methodContext) throws Exception
	{
		String tableName = "XWCMWIDGET";
		// Counts rows with the same name and a different id, so a widget being renamed to its own
		// name is not reported.
		WCMFilter filter = new WCMFilter(tableName, "WNAME=? and WIDGETID<>?", "", "WIDGETID");
		filter.addSearchValues(methodContext.getValue("widgetName"));
		filter.addSearchValues(methodContext.getObjectId());
		return DBManager.getDBManager().sqlExecuteIntQuery(filter) > 0;
	}

	/**
	 * 导入资源数据包
	 */
	public String importWidgets(MethodContext methodContext) throws Exception {
		User loginUser = getLoginUser();
		
		String fileName = methodContext.getValue("ImportFile");
		int iImportMode = methodContext.getValue("ImportMode",
				1);

		// The file is validated before the create-right check. The import mode defaults to 1.
		WCMAJAXServiceHelper.validateFile(fileName);

		if (!SpecialAuthServer.hasRight(loginUser, Widget.createNewInstance(),
				21)) {
			throw new WCMException(1002, "您没有新建资源的权限，不能导入资源");
		}
		
		return m_oIWidgetMgr.importWidgets(fileName, iImportMode).toJSONXML();
	}

	public String export(MethodContext oMethodContext) throws Exception
	{
		User loginUser = getLoginUser();
			
		// 检查读权限
		Widgets widgets = Widgets.findByIds(loginUser, oMethodContext.getObjectIds());
		// Unlike query, a single widget without right 24 aborts the whole export.
		for(int i = widgets.size() - 1; i >= 0; i--) {
			Widget widget = (Widget) widgets.getAt(i);
			if(widget == null) {
				continue;
			}
			if(!SpecialAuthServer.hasRight(loginUser, widget, 24)) {
				// 没有权限的资源则报错
				throw new WCMException(1002,"您没有权限导出资源");
			}
		}
		return m_oIWidgetMgr.export(widgets);
	}
}
