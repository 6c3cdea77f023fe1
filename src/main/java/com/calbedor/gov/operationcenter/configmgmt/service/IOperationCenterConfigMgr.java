package com.calbedor.gov.operationcenter.configmgmt.service;

import com.calbedor.gov.operationcenter.configmgmt.persistent.OperationCenterConfig;
import com.calbedor.infra.common.WCMException;

/**
 * 运营中心配置的读取与修改（bean id "IOperationCenterConfigMgr"）
 */
public interface IOperationCenterConfigMgr {

	/**
	 * @return 该配置名的配置，没有时返回null
	 */
	public OperationCenterConfig findConfigByKey(String _sConfigKey) throws WCMException;

	/**
	 * @return 该配置名的值，没有该配置时返回null
	 */
	public String findValueByConfigKey(String _sConfigKey) throws WCMException;

	/**
	 * 保存修改过的配置
	 */
	public void updateConfig(OperationCenterConfig _oConfig) throws WCMException;
}
