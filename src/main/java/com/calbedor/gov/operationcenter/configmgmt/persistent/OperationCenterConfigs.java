package com.calbedor.gov.operationcenter.configmgmt.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * OperationCenterConfig 集合
 */
public class OperationCenterConfigs extends CMSBaseObjs {

	public OperationCenterConfigs() {
		super();
	}

	public OperationCenterConfigs(User _currUser) {
		super(_currUser);
	}

	@Override
	protected String getDbTableName() {
		return OperationCenterConfig.DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return OperationCenterConfig.DB_ID_NAME;
	}

	@Override
	public Class getElementClass() {
		return OperationCenterConfig.class;
	}

	@Override
	public BaseObjs newInstance() throws Exception {
		// Carries the current user over when the framework asks for a fresh collection of the same
		// kind.
		return new OperationCenterConfigs(currUser);
	}

	/**
	 * 按条件查询（立即执行）
	 */
	public static OperationCenterConfigs openWCMObjs(WCMFilter _filter) throws WCMException {
		// Built with the no-user constructor. The filter runs before this returns, so the result
		// is already loaded.
		OperationCenterConfigs objs = new OperationCenterConfigs();
		objs.open(_filter);
		return objs;
	}
}
