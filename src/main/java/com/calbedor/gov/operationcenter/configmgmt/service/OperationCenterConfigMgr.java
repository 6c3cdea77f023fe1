package com.calbedor.gov.operationcenter.configmgmt.service;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.gov.operationcenter.configmgmt.persistent.OperationCenterConfig;
import com.calbedor.gov.operationcenter.configmgmt.persistent.OperationCenterConfigs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 运营中心配置存于系统配置表WCMCONFIG（配置管理gov_config列出并修改），每个配置名一行
 */
public class OperationCenterConfigMgr implements IOperationCenterConfigMgr {

	@Override
	public OperationCenterConfig findConfigByKey(String _sConfigKey) throws WCMException {
		// A null or blank key returns null without querying. Other keys are matched after
		// trimming.
		if (_sConfigKey == null || _sConfigKey.trim().length() == 0) {
			return null;
		}
		WCMFilter filter = new WCMFilter(OperationCenterConfig.DB_TABLE_NAME, "CKEY=?",
				OperationCenterConfig.DB_ID_NAME);
		filter.addSearchValues(_sConfigKey.trim());
		OperationCenterConfigs configs = OperationCenterConfigs.openWCMObjs(filter);
		// Results are ordered by CONFIGID. If several rows share a CKEY, the first non-null one in
		// that order is returned.
		for (int i = 0; i < configs.size(); i++) {
			OperationCenterConfig config = (OperationCenterConfig) configs.getAt(i);
			if (config != null) {
				return config;
			}
		}
		return null;
	}

	@Override
	public String findValueByConfigKey(String _sConfigKey) throws WCMException {
		OperationCenterConfig config = findConfigByKey(_sConfigKey);
		return config == null ? null : config.getConfigValue();
	}

	@Override
	public void updateConfig(OperationCenterConfig _oConfig) throws WCMException {
		if (_oConfig == null) {
			return;
		}
		// Saves as the login user when there is one. Otherwise the no-argument save is used.
		User loginUser = ContextHelper.getLoginUser();
		if (loginUser != null) {
			_oConfig.save(loginUser);
		} else {
			_oConfig.save();
		}
	}
}
