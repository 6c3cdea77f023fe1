/*
 * Outputs one system configuration value. The name comes from the tag's PropertyName attribute, or
 * from its Field attribute when PropertyName is empty.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.support.config.ConfigServer;
import com.calbedor.infra.util.CMyString;

public class TagParserSystemConfig implements ITagParser
{
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException
	{
		return null;
	}

	/**
	 * This tag declares no metadata.
	 */
	public TagBeanInfo getBeanInfo()
	{
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException
	{
		String sField = context.getAttribute("PropertyName");
		if (CMyString.isEmpty(sField))
		{
			sField = context.getAttribute("Field");
		}
		// Giving neither name raises an error instead of producing empty output.
		if (CMyString.isEmpty(sField))
		{
			throw new WCMException(I18NMessage.get(TagParserSystemConfig.class,
					"TagParserSystemConfig.label1",
					"没有指定要获取的属性[PropertyName/Field]"));
		}

		// A missing or empty Default becomes "", which is passed to the config server as the
		// fallback value.
		String sDefaultValue = context.getAttribute("Default");
		if(CMyString.isEmpty(sDefaultValue)){
			sDefaultValue = "";
		}

        return new String[]{ConfigServer.getServer().getSysConfigValue(sField, sDefaultValue)};
	}

	public void setTagItem(TagItem tagEntry){}
	public void clear(){}
}
