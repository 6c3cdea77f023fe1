/*
 * Collection of Widget objects read from XWCMWIDGET with key WIDGETID and scoped to a user. It can
 * be filled from a comma-style id string or opened with a filter.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Widgets extends CMSBaseObjs {
	public Widgets(User user) {
		super(user);
	}

	public Widgets(User user, int startRow, int rowsPerPage) {
		super(user, startRow, rowsPerPage);
	}

	protected String getDbTableName() {
		return "XWCMWIDGET";
	}

	public String getIdFieldName() {
		return "WIDGETID";
	}

	public Class getElementClass() {
		return Widget.class;
	}

	/**
	 * 根据对象ID集合取得资源集合。
	 * 
	 * @param user
	 *            权限因子
	 * @param ids
	 *            对象id集合。
	 */
	public static final Widgets findByIds(User user, String ids) {
		// A null or empty id string returns an empty collection, never null, so callers can use
		// size() directly.
		Widgets widgets = Widgets.createNewInstance(user);
		if (ids == null || ids.length() <= 0) {
			return widgets;
		}
		widgets.addElement(ids);
		return widgets;
	}

	public static final Widgets openWCMObjs(User user, WCMFilter filter)
			throws WCMException {
		Widgets widgets = Widgets.createNewInstance(user);
		widgets.open(filter);
		return widgets;
	}

	public static Widgets createNewInstance(User user) {
		return new Widgets(user);
	}

	/**
	 * Copies carry the current user of this collection.
	 */
	public BaseObjs newInstance() throws Exception {
		return new Widgets(currUser);
	}
}
