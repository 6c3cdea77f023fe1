package com.calbedor.gov.operationcenter.configmgmt.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 运营中心的一项配置：配置名（CONFIGKEY，如逾期天数DELAYTIME、挂起天数SUSPENDTIME、自评报告栏目ZPBGCHANNELID）
 * 及其值（CONFIGVALUE）
 */
public class OperationCenterConfig extends CMSObj {

	public static final String DB_TABLE_NAME = "WCMOPERATIONCENTERCONFIG";

	public static final String DB_ID_NAME = "OPERATIONCENTERCONFIGID";

	@Override
	public int getWCMType() {
		return 0;
	}

	@Override
	public String getDbTableName() {
		return DB_TABLE_NAME;
	}

	@Override
	public String getIdFieldName() {
		return DB_ID_NAME;
	}

	@Override
	public boolean isValid() throws WCMException {
		if (getConfigKey() == null || getConfigKey().trim().length() == 0) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(OperationCenterConfig.class,
					"OperationCenterConfig.label1", "属性CONFIGKEY没有设置(OperationCenterConfig.isValid)"));
		}
		return true;
	}

	public String getConfigKey() {
		return getPropertyAsString("CONFIGKEY");
	}

	public String getConfigValue() {
		return getPropertyAsString("CONFIGVALUE");
	}

	public boolean setConfigValue(String _sConfigValue) throws WCMException {
		return setProperty("CONFIGVALUE", _sConfigValue);
	}
}
