/*
 * Collection of widget-instance records stored in table XWCMWIDGETINSTANCE, keyed by
 * WIDGETINSTANCEID, whose elements are WidgetInstance objects. Each static helper starts from
 * createNewInstance with the given user. openWCMObjs then loads the rows matching a filter.
 * findByIds adds the id string only when it is non-null and non-empty, and otherwise returns the
 * collection still empty.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class WidgetInstances extends CMSBaseObjs {
	
	public WidgetInstances(User loginuser) {
		super(loginuser);
	}
	public WidgetInstances(User loginuser,int pageIndex,int pageSize) {
		super(loginuser, pageIndex, pageSize);
	}
	@Override
	protected String getDbTableName() {
		return "XWCMWIDGETINSTANCE";
	}

	@Override
	public String getIdFieldName() {
		return "WIDGETINSTANCEID";
	}
	@Override
	public Class getElementClass() {
		return WidgetInstance.class;
	}
	public static final WidgetInstances findByIds(User user, String wcmids) {
		WidgetInstances widgetinstances = createNewInstance(user);
		if ((wcmids != null) && (wcmids.length() > 0)) {
			widgetinstances.addElement(wcmids);
			return widgetinstances;
		}	
		return (widgetinstances);
	}
	public static final WidgetInstances openWCMObjs(User loginUser, WCMFilter filter) throws WCMException {
		WidgetInstances widgetinstances = createNewInstance(loginUser);
		widgetinstances.open(filter);
		return widgetinstances;
	}
	public static WidgetInstances createNewInstance(User user) {
		return new WidgetInstances(user);
	}
	@Override
	public BaseObjs newInstance() throws Exception {
		return new WidgetInstances(this.currUser);
	}

}
