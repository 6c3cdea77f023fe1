/*
 * Contract for looking up EntryConfig records by id or type, saving one, and listing all of them.
 */
package com.calbedor.components.common.conjection.service;

import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.components.common.conjection.persistent.EntryConfigs;
import com.calbedor.infra.common.WCMException;

public interface IComponentEntryConfigService {

	EntryConfig getEntryConfig(int _config_id)throws WCMException;
	
	EntryConfig getTypedEntryConfig(int _type)throws WCMException;
	
	void saveComponentConfigInfo(EntryConfig _entryConfig)throws WCMException;
	
	/**
	 * The shown implementation returns null, not an empty EntryConfigs, when there are no records.
	 */
	EntryConfigs getAllEntryConfigs()throws WCMException;
}
