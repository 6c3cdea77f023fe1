package com.calbedor.components.common.conjection.service;

import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.infra.common.WCMException;

/**
 * 生命周期扩展配置的服务类。
 */
public interface IComponentEntryConfigService {

	/**
	 * 根据相应得id，获取表相应的EntryConfig对象
	 * 
	 * @param id
	 * @throws WCMException
	 */
	public EntryConfig getEntryConfig(int id) throws WCMException;

	/**
	 * 保存相关组件的配置信息
	 * 
	 * @param configObj
	 * @throws WCMException
	 */
	public void saveComponentConfigInfo(EntryConfig configObj)
			throws WCMException;

	/**
	 * 依据组件的类型，获取某个组件的实体。
	 * 
	 * @param type
	 *            组件类型
	 * @return 组件实体
	 */
	public EntryConfig getTypedEntryConfig(int type) throws WCMException;

}
