/*
 * Serves front-end method calls on widget parameters. It reads ids and values from a
 * MethodContext, checks per-object rights through SpecialAuthServer, and leaves persistence to the
 * IWidgetParameterMgr obtained in the constructor. save and changeOrder both end in
 * saveWidgetParameter, so each passes the manager's widget and duplicate-name checks and the
 * object's own order renumbering. query trims its result by removing objects the user lacks the
 * checked right for.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

/**
 * 资源参数接口提供者，为前台界面方法提供相应的方法实现
 */
public class WidgetParameterServiceProvider implements
		IWidgetParameterServiceProvider {

	private IWidgetParameterMgr m_oIWidgetParameterMgr = null;
	
	//使用相应的 Mgr 类为对应的方法提供接口(Mgr 类相当于 ServiceProvider 的服务引擎)
	public WidgetParameterServiceProvider() {
		// The manager implementation is resolved by the id IWidgetParameterMgr through
		// DreamFactory rather than constructed directly.
		m_oIWidgetParameterMgr = (IWidgetParameterMgr)DreamFactory.createObjectById("IWidgetParameterMgr");
	}
	
	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	
	public void delete(MethodContext mc) throws Exception {
		User loginUser = getLoginUser();
		String objectIds = mc.getObjectIds();
		WidgetParameters widgetParameters = WidgetParameters.findByIds(loginUser,objectIds);
		// An empty or absent id list is an error rather than a no-op.
		if (widgetParameters == null || widgetParameters.size() == 0) {
			throw new WCMException(200006, "没有要删除的资源变量.");
		}
		int nWpCount = widgetParameters.size();
		for (int i=0; i < nWpCount; i++) {
			WidgetParameter widgetParameter = (WidgetParameter)widgetParameters.getAt(i);
			if (widgetParameter != null) {
				// Rights are checked one object at a time, so a denied object aborts the loop
				// after earlier objects have already been deleted.
				if(!SpecialAuthServer.hasRight(loginUser, widgetParameter, 23))
				{
					throw new WCMException("您没有权限删除资源变量[" + widgetParameter.getWidgetParamDesc() + "]。");
				}
				m_oIWidgetParameterMgr.delete(loginUser, widgetParameter);
			}
		}
	}

	public Object findById(MethodContext mc) throws Throwable {
		return null;
	}

	public Object findByIds(MethodContext mc) throws Throwable {
		return null;
	}

	public Object query(MethodContext mc) throws Exception {
		Object result = null ;
		User loginUser = getLoginUser();
		//资源Id无效，则返回空的资源变量集合
		int nWidgetId = mc.getValue("WidgetId",0);
		// A missing or non-positive WidgetId yields an empty collection without running a query.
		if (nWidgetId <= 0) {
			result = WidgetParameters.createNewInstance(loginUser);
		} 
		else {
			WCMFilter filter = new WCMFilter(mc.getQueryFilter());
			//根据前台封装到MethodContext中的FilterCondition，转换为查询条件，进行资源变量的查询
			WidgetParameters widgetParameters = m_oIWidgetParameterMgr.query(loginUser, filter);
			//检查用户对该资源变量是否有查询的权限，如果没有则将该变量从列表集合中移除
			for (int i=widgetParameters.size()-1; i >= 0; i--) {
				WidgetParameter widgetParameter = (WidgetParameter)widgetParameters.getAt(i);
				if (widgetParameter != null && !SpecialAuthServer.hasRight(loginUser, widgetParameter, 24))
				{
					widgetParameters.remove(widgetParameter,false);
				}
			}
			result = widgetParameters;
		}
		return result;
	}

	/**
	 * 根据相应的方法过滤条件进行资源变量的创建和更新，然后保存资源变量
	 */
	public int save(MethodContext mc) throws Exception {
		User loginUser = getLoginUser();
		int nWidgetParameterId = mc.getObjectId();
		//资源对象
		WidgetParameter widgetParameter = null;
		WidgetParameter ngwidgetParameter = null;
		// A positive object id means editing the stored row; otherwise a new object is bound to
		// the WidgetId from the request.
		if (nWidgetParameterId > 0) {
			// 更新时从ID读取资源变量BaseObj
			widgetParameter = WidgetParameter.findById(nWidgetParameterId);
		} else {
			// 创建一个新的资源变量
			widgetParameter = new WidgetParameter();
			widgetParameter.setWidgetId(mc.getValue("WidgetId",0));
		}
		// Checks right 22 for an edit and 21 for a new object, matching the two error texts below.
		if(!SpecialAuthServer.hasRight(loginUser,widgetParameter,(nWidgetParameterId>0)?22:21))
			throw new WCMException("您没有权限"+((nWidgetParameterId>0)?"修改资源变量["+widgetParameter.getWidgetParamDesc()+"]。":"新建资源变量！"));
		//更新资源变量对象
		ngwidgetParameter = (WidgetParameter)WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, mc, widgetParameter, new String[]{"WidgetParameterId", "WidgetId"});
		//保存对象
		m_oIWidgetParameterMgr.saveWidgetParameter(loginUser, ngwidgetParameter);
		// Request values are copied onto the object except WidgetParameterId and WidgetId, which
		// keep the values set above. The id is read after saving, so a new object reports the id
		// it was given.
		return ngwidgetParameter.getId();
	}

	public boolean existsSimilarName(MethodContext mc) throws Exception {
		//构建查询条件
		String whereCause = "WIDGETID" + "=? AND " + "WIDGETPARAMNAME" + "=? and "+"WIDGETPARAMETERID"+"<>?";
		WCMFilter filter = new WCMFilter("XWCMWIDGETPARAMETER",whereCause, "","WIDGETPARAMETERID");
		String sName = CMyString.showNull(mc.getValue("widgetParamName"));
		filter.addSearchValues(mc.getValue("widgetId"));
		filter.addSearchValues(sName.toUpperCase());
		filter.addSearchValues(mc.getObjectId());
		return DBManager.getDBManager().sqlExecuteIntQuery(filter)>0;
	}
	
	
	/**
	 * 资源变量的拖动排序
	 */
	public void changeOrder(MethodContext mc) throws Exception{
		int srcObjectId = mc.getValue("srcObjectId", 0);
		WidgetParameter widgetParameter = WidgetParameter.findById(srcObjectId);
		if(widgetParameter==null){
			throw new WCMException("没有找到资源[id="+srcObjectId+"]的资源变量");
		}
		User loginUser=getLoginUser();
		// 用户对其拥有上级资源的 修改权限
		if(!SpecialAuthServer.hasRight(loginUser, Widget.findById(widgetParameter.getWidgetId()),22)){
			throw new WCMException("您没有权限修改资源变量["+widgetParameter.getWidgetParamDesc()+"]");
		}
		int targetId = mc.getValue("dstObjectId", 0);
		WidgetParameter targetObject = null;
		//没有目标对象时放到末位
		if(targetId > 0)
		{
			targetObject = WidgetParameter.findById(targetId);
		}
		// With no target found, the order is -1, which WidgetParameter.changeOrder treats as a
		// move to the end. Otherwise the target's order is requested, so dragging from 2 onto a
		// target at 5 ends at 4, just before it.
		widgetParameter.setOrder(targetObject == null?-1:targetObject.getOrder());
		m_oIWidgetParameterMgr.saveWidgetParameter(loginUser, widgetParameter);
	}

}
