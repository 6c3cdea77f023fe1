package com.calbedor.service;

import com.calbedor.components.wcm.content.persistent.AutoBakConfig;
import com.calbedor.infra.common.WCMException;

/**
 * 内容自动保存服务类
 * 
 *
 */
public interface IAutoDocBakService {
	/**
	 * 保存自动保存配置信息
	 * 
	 * @param config
	 * @return 配置对象
	 * @throws WCMException
	 */
	AutoBakConfig save(AutoBakConfig config) throws WCMException;

	/**
	 * 删除自动保存配置信息
	 * 
	 * @param configId
	 * @throws WCMException
	 */
	void removeConfig(int configId) throws WCMException;

	/**
	 * 获取指定对象对应的自动保存配置对象
	 * 
	 * @param objectId
	 * @return
	 * @throws WCMException
	 */
	AutoBakConfig getAutoSaveConfig(int objectId) throws WCMException;
}
