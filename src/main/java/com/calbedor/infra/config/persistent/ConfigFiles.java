/*
 * Keeps ConfigFile entries in insertion order in a raw list, read back by index from 0 to size()
 * minus 1.
 */
package com.calbedor.infra.config.persistent;

import java.util.ArrayList;

public class ConfigFiles
{
	private ArrayList files = null;
	
	public ConfigFiles()
	{
		files = new ArrayList();
	}

	public void add( ConfigFile _file )
	{
		files.add( _file );
	}

	public ConfigFile get( int i )
	{
		return (ConfigFile) files.get( i );
	}

	public int size()
	{
		return files.size();
	}
}
