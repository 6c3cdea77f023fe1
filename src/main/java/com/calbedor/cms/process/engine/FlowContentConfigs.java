/*
 * Collection of FlowContentConfig records acting for a given user, bound to the same table and id
 * column as the element class. The static factories give an empty set, one filled from an id
 * string, or one opened with a filter.
 */
package com.calbedor.cms.process.engine;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 流程内容容器
 * 
 * <p/>
 * 描述了系统中有哪些内容将加入流程管理
 */
public class FlowContentConfigs extends CMSBaseObjs {
	/**
	 * 构造函数，使用制定用户进行构造对象容器
	 * 
	 * @param user 执行操作的用户
	 */
	public FlowContentConfigs(User user) {
		super(user);
	}

	/**
	 * 构造函数，使用指定用户构造对象容器
	 * 
	 * @param user 执行操作的用户
	 * @param index 开始位置
	 * @param count 每页数量
	 */
	public FlowContentConfigs(User user, int index, int count) {
		super(user, index, count);
	}

	protected String getDbTableName() {
		return FlowContentConfig.DB_TABLE_NAME;
	}

	public String getIdFieldName() {
		return FlowContentConfig.DB_ID_NAME;
	}

	public Class getElementClass() {
		return FlowContentConfig.class;
	}

	public static final FlowContentConfigs findByIds(User agent, String sIds) {
		FlowContentConfigs oObjs = createNewInstance(agent);
		// A null or empty id string yields an empty collection rather than an error; any other
		// string is passed whole to addElement.
		if (sIds == null || sIds.length() <= 0)
			return oObjs;
		oObjs.addElement(sIds);
		return oObjs;
	}

	public static final FlowContentConfigs openWCMObjs(User agent, WCMFilter filter) throws WCMException {
		FlowContentConfigs oObjs = createNewInstance(agent);
		oObjs.open(filter);
		return oObjs;
	}

	public static FlowContentConfigs createNewInstance(User agent) {
		return new FlowContentConfigs(agent);
	}

	public BaseObjs newInstance() throws Exception {
		// The new, empty collection acts for the same current user.
		return new FlowContentConfigs(currUser);
	}
}
