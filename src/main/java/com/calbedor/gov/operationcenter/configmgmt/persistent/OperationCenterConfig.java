package com.calbedor.gov.operationcenter.configmgmt.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.common.ExceptionNumber;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 运营中心的一项配置：系统配置表WCMCONFIG中的一行（由配置管理gov_config修改），配置名（CKEY，如逾期天数DELAYTIME、
 * 挂起天数SUSPENDTIME、自评报告栏目ZPBGCHANNELID）及其值（CVALUE）
 */
public class OperationCenterConfig extends CMSObj {

	/**
	 * Shared by OperationCenterConfigs and by the filter in OperationCenterConfigMgr, so all three
	 * must name the same table.
	 */
	public static final String DB_TABLE_NAME = "WCMCONFIG";

	public static final String DB_ID_NAME = "CONFIGID";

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
		// CKEY is required on every save. A null, empty or whitespace-only key throws
		// ERR_PARAM_INVALID instead of returning false.
		if (getConfigKey() == null || getConfigKey().trim().length() == 0) {
			throw new WCMException(ExceptionNumber.ERR_PARAM_INVALID, I18NMessage.get(OperationCenterConfig.class,
					"OperationCenterConfig.label1", "属性CKEY没有设置(OperationCenterConfig.isValid)"));
		}
		return true;
	}

	public String getConfigKey() {
		return getPropertyAsString("CKEY");
	}

	public String getConfigValue() {
		return getPropertyAsString("CVALUE");
	}

	public boolean setConfigValue(String _sConfigValue) throws WCMException {
		return setProperty("CVALUE", _sConfigValue);
	}
}
