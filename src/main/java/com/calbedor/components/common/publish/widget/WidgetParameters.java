/*
 * A collection of WidgetParameter objects loaded from XWCMWIDGETPARAMETER for a given user.
 * openWCMObjs creates an empty instance and opens it with a WCMFilter. The overridden table, id
 * and element-class methods tell the CMSBaseObjs base what to load.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 资源变量查询集合
 */
public class WidgetParameters extends CMSBaseObjs {

	//构造函数
	public WidgetParameters(User loginUser) {
		super(loginUser);
	}

	public WidgetParameters(User loginUser, int pos, int count) {
		super(loginUser, pos, count);
	}
	
	@Override
	protected String getDbTableName() {
		return "XWCMWIDGETPARAMETER";
	}

	@Override
	public String getIdFieldName() {
		return "WIDGETPARAMETERID";
	}

	@Override
	public Class getElementClass() {
		return WidgetParameter.class;
	}

	public static final WidgetParameters findByIds(User user, String ids) {
		WidgetParameters element = createNewInstance(user);
		// A null or empty id string returns the empty collection unchanged.
		if (ids != null && ids.length() > 0) {
			element.addElement(ids);
			return element;
		}
		return element;
	}

	public static final WidgetParameters openWCMObjs(User user, WCMFilter filter) throws WCMException {
		WidgetParameters widgetparameters = WidgetParameters.createNewInstance(user);
		widgetparameters.open(filter);
		return widgetparameters;
	}

	public static WidgetParameters createNewInstance(User user) {
		return new WidgetParameters(user);
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// New instances keep the current user of this one.
		return new WidgetParameters(currUser);
	}

}
