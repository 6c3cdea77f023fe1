/*
 * Builds a map from tag name to a formatter object, loading it lazily from the publish server's
 * formatter configuration. Each formatter is created by reflection from its configured class name.
 * The first call to getInstance loads the map while holding a lock on the single instance. refresh
 * can also be called directly to clear and rebuild the map. standardize looks up the item's tag
 * name and does nothing when no formatter is registered for it.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.config.PublishServerConfigMapper;
import com.calbedor.components.common.publish.config.persistent.TagFormatterConfig;
import com.calbedor.infra.common.WCMException;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the tag formatters configured for the publish server, keyed by tag name.
 */
public class TagFormatHelper
{
	private static final Logger logger = Logger.getLogger(TagFormatHelper.class.getName());

	private HashMap m_formattersMap = new HashMap();
	private boolean m_bLoaded = false;
	private static TagFormatHelper s_instance = new TagFormatHelper();

	private TagFormatHelper()
	{
		m_formattersMap = new HashMap();
	}

	public static TagFormatHelper getInstance() throws WCMException
	{
		if (!s_instance.m_bLoaded)
			synchronized (s_instance)
			{
				if (!s_instance.m_bLoaded)
					s_instance.refresh();
			}
		return s_instance;
	}

	/**
	 * Reloads the formatters from the configuration.
	 */
	public void refresh() throws WCMException
	{
		try {
			if (logger.isDebugEnabled())
				logger.debug("to load the tag formatters config ...");

			if (this.m_formattersMap != null && !this.m_formattersMap.isEmpty())
				this.m_formattersMap.clear();

			List tagFormattersConfigs = PublishServerConfigMapper.getTagFormattersConfigs();
			// m_bLoaded stays false here, so each later getInstance call runs the load again.
			if (tagFormattersConfigs == null)
				return;

			for (int i = 0; i < tagFormattersConfigs.size(); i++) {
				TagFormatterConfig config = (TagFormatterConfig) tagFormattersConfigs.get(i);
				// The class needs an accessible no-argument constructor and must implement
				// ITagFormatter. A later entry with the same tag name replaces the earlier one.
				ITagFormatter formatter = (ITagFormatter) Class.forName(config.getClassName()).newInstance();
				m_formattersMap.put(config.getTagName(), formatter);
			}
			m_bLoaded = true;

			logger.debug("tag formatter config has been loaded successfully!");
		} catch (Exception e) {
			// Any failure, such as an unknown class name, is raised as error 1100 with the cause
			// attached.
			throw new WCMException(1100, "Failed to refresh the tag formatter helper!", e);
		}
	}

	public static ITagFormatter getFormatter(String name) throws WCMException
	{
		return (ITagFormatter) TagFormatHelper.getInstance().m_formattersMap.get(name);
	}

	/**
	 * Applies the formatter registered for the item's tag name, if any.
	 */
	public static void standardize(TagItem item) throws WCMException
	{
		ITagFormatter formatter = getFormatter(item.getName());
		if (formatter != null)
			formatter.standardize(item);
	}

}
