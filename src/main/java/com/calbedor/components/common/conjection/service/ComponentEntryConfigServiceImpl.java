/*
 * Implements the entry-config service over EntryConfig and EntryConfigs. Lookup by id returns null
 * for a non-positive id. Lookup by type returns null when no row matches. Both wrap a lookup
 * failure in a WCMException that names the key. Saving rejects a null config and otherwise calls
 * save on it.
 */
package com.calbedor.components.common.conjection.service;

import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.components.common.conjection.persistent.EntryConfigs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

/**
 * 生命周期扩展配置的服务类。
 */
public class ComponentEntryConfigServiceImpl implements
		IComponentEntryConfigService {
	/**
	 * 根据相应得id，获取表相应的EntryConfig对象
	 */
	public EntryConfig getEntryConfig(int id) throws WCMException {
		EntryConfig entryConfig = null;
		try {
			entryConfig = EntryConfig.findById(id);
		} catch (Exception ex) {
			throw new WCMException("Failed to get entry config with [ID="
					+ id + "]", ex);
		}
		return entryConfig;
	}

	/**
	 * 保存相关组件的配置信息
	 */
	public void saveComponentConfigInfo(EntryConfig entryConfig)
			throws WCMException {
		if (entryConfig == null)
			throw new WCMException("The entry you wanna save is dimmy!");
		entryConfig.save();
	}

	/**
	 * 根据相应的type，获取表相应的EntryConfig对象
	 */
	public EntryConfig getTypedEntryConfig(int type) throws WCMException {
		EntryConfig entryConfig = null;
		EntryConfigs entryConfigs = null;
		try {
			// The type is concatenated into the condition. If several rows share a type, only the
			// first in the opened collection is returned.
			WCMFilter filter = new WCMFilter(null, "TYPE=" + type, null);
			entryConfigs = EntryConfigs.openWCMObjs(null, filter);
			if(entryConfigs.size()!=0 && (entryConfigs.getAt(0)!= null))
				entryConfig = (EntryConfig)entryConfigs.getAt(0);
			else 
				entryConfig = null;
		} catch (Exception ex) {
			throw new WCMException("Failed to get entry config with [Type="
					+ type + "]", ex);
		}

		return entryConfig;
	}

}
