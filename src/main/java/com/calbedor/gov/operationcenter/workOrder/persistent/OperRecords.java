package com.calbedor.gov.operationcenter.workOrder.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * OperRecord 集合
 */
public class OperRecords extends CMSBaseObjs {

	public OperRecords() {
		super();
	}

	public OperRecords(User _currUser) {
		super(_currUser);
	}

	@Override
	protected String getDbTableName() {
		return OperRecord.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return OperRecord.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return OperRecord.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		return new OperRecords(currUser);
	}

	/**
	 * 按条件查询（立即执行）
	 */
	public static OperRecords openWCMObjs(WCMFilter _filter) throws WCMException {
		OperRecords objs = new OperRecords();
		objs.open(_filter);
		return objs;
	}

	/**
	 * 一个工单的全部操作记录，按操作时间先后
	 */
	public static OperRecords findByOrderId(int _nOrderId) throws WCMException {
		// Ties on OPERTIME are broken by OPERRECORDID, so records written at the same instant
		// still come back in a fixed order.
		WCMFilter filter = new WCMFilter("", "WORKORDERID=?", "OPERTIME ASC," + OperRecord.DB_ID_NAME + " ASC");
		filter.addSearchValues(_nOrderId);
		return openWCMObjs(filter);
	}
}
