/*
 * Pairs a plugin FileStore with a mapping FileStore, set by the constructor or the setters, and
 * reports both paths as text.
 */
package com.calbedor.infra.config.persistent;

import com.calbedor.infra.util.store.FileStore;

public class ConfigFile
{
	private FileStore plugin = null;
	private FileStore mapping= null;
	
	public ConfigFile( FileStore _plugin , FileStore _mapping )
	{
		this.plugin = _plugin;
		this.mapping= _mapping;
	}

	public FileStore getMapping()
	{
		return mapping;
	}

	public void setMapping(FileStore mapping)
	{
		this.mapping = mapping;
	}

	public FileStore getPlugin()
	{
		return plugin;
	}

	public void setPlugin(FileStore plugin)
	{
		this.plugin = plugin;
	}
	
	@Override
	public String toString()
	{
		// Both stores must be non-null here, since getPath is called on each.
		return "plugin=" + this.plugin.getPath() + ", mapping=" + this.mapping.getPath();
	}
}
