/*
 * Extends the base property map with one description entry per DocumentShowFieldConfig that has a
 * field name. Each key is the last dot-separated part of the field name plus -Desc, uppercased,
 * and each value is the config's description. The entries are computed once and reused by every
 * later build.
 */
package com.calbedor.components.web.document;

import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.components.wcm.content.persistent.DocumentShowFieldConfig;
import com.calbedor.components.web.BasePropertiesBuilder;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.config.XMLConfigServer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentPropertiesBuilder extends BasePropertiesBuilder 
{
	public DocumentPropertiesBuilder(Document document) 
	{
		super(document);
	}
	/**
	 * Shared by all instances and filled on the first build, so configs loaded after that are not
	 * seen.
	 */
	private static Map xmlProperties = null;
	private static Map getXMLPropertis()throws WCMException
	{
		if(xmlProperties!=null)
			return xmlProperties;
		Map props = new HashMap();
		List configs = XMLConfigServer.getInstance().getConfigObjects(DocumentShowFieldConfig.class);
		String[] names = null;
		String name = null,display = null;
		for(Iterator iter = configs.iterator();iter.hasNext();)
		{
			DocumentShowFieldConfig config = (DocumentShowFieldConfig)iter.next();
			if (config.getFieldname() == null)
				continue;
			// Example: a field name a.b.title becomes TITLE-DESC; if two configs reduce to the
			// same key, the later one in the list wins.
			names = config.getFieldname().split("\\.");
			name = names[names.length-1];
			name+="-Desc";
			display = config.getDesc();
			props.put(name.toUpperCase(), display);
		}
		xmlProperties = props;
		return props;
	}
	public Map build() throws WCMException 
	{
		Map map = super.build();
		// Added after the base map, so these entries replace any base entries with the same key.
		map.putAll(getXMLPropertis());
		return map;
	}
}
