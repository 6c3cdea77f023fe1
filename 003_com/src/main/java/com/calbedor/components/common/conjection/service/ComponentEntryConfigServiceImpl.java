/*
 * Reads and saves EntryConfig records and wraps persistence failures in WCMException with the id
 * or type that was asked for. Records are fetched by id, by a TYPE filter that keeps only the
 * first match, or all at once; an empty listing comes back as null rather than as an empty
 * collection.
 */
package com.calbedor.components.common.conjection.service;

import com.calbedor.components.common.conjection.persistent.EntryConfig;
import com.calbedor.components.common.conjection.persistent.EntryConfigs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class ComponentEntryConfigServiceImpl implements IComponentEntryConfigService{

	@Override
	public EntryConfig getEntryConfig(int config_id) throws WCMException {
		
		EntryConfig config_entryConfig = null;
		try{
			config_entryConfig = EntryConfig.findById(config_id);
		} catch (Exception e) {
              throw new WCMException("Failed to get entry config with [ID="+config_id+"]", e);
		}
		return config_entryConfig;
	}

	@Override
	public void saveComponentConfigInfo(EntryConfig _entryConfig) throws WCMException {
		
		if(_entryConfig == null)
			throw new WCMException("The entry you wanna save is dimmy!");
		_entryConfig.save();
	}

	@Override
	public EntryConfig getTypedEntryConfig(int _type) throws WCMException {
		
		EntryConfig entryConfig = null;
		try{
			// The filter text is built from the type, so type 3 gives "TYPE=3"; when several rows
			// match, only the one at index 0 is returned, and null when none do.
			EntryConfigs configs = EntryConfigs.openWCMObjs(null, new WCMFilter(null, "TYPE=" + _type, null));
			if(configs.size() != 0 && configs.getAt(0) != null){
				
				entryConfig = (EntryConfig)configs.getAt(0);
			}
		} catch (Exception e) {
          throw new WCMException("Failed to get entry config with [Type="+_type+"]", e);
		}
		return entryConfig;
	}
	
	@SuppressWarnings("unchecked")
	public EntryConfigs getAllEntryConfigs() throws WCMException{
		
		EntryConfigs configs = EntryConfigs.openWCMObjs(null, new WCMFilter());
		// Callers must check for null, since both a null result and a result with zero rows give
		// null here.
		if(configs == null || configs.size() == 0){
			return null;
		}
		return configs;
	}
}
