package com.calbedor.gov.operationcenter.workOrder.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * WorkOrder 集合
 */
public class WorkOrders extends CMSBaseObjs {

	public WorkOrders() {
		super();
	}

	public WorkOrders(User _currUser) {
		super(_currUser);
	}

	@Override
	protected String getDbTableName() {
		return WorkOrder.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return WorkOrder.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return WorkOrder.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new WorkOrders(currUser);
	}

	/**
	 * 按条件查询（立即执行）
	 */
	public static WorkOrders openWCMObjs(WCMFilter _filter) throws WCMException {
		WorkOrders objs = new WorkOrders();
		objs.open(_filter);
		return objs;
	}

	/**
	 * 按逗号分隔的ID串构造集合（元素在取用时加载）
	 */
	public static WorkOrders findByIds(String _sIds) {
		// A null or blank string gives an empty collection. The string is handed to addElement as
		// it stands, with no trimming or splitting here.
		WorkOrders orders = new WorkOrders();
		if (_sIds != null && _sIds.trim().length() > 0) {
			orders.addElement(_sIds);
		}
		return orders;
	}
}
