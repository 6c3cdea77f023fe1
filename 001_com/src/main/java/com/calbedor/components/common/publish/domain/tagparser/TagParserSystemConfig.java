/*
 * Returns the value of a named entry from the server's system configuration. The name comes from
 * the PropertyName attribute, or from Field when PropertyName is empty.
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
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
	    throws WCMException
	{
		return null;
	}

	public String[] parse(PublishTagContext _context)
			throws WCMException
	{
		String sPropertyName = _context.getAttribute("PropertyName");
		if(CMyString.isEmpty(sPropertyName))
		{
			sPropertyName = _context.getAttribute("Field");
		}
		// Throws when neither attribute names an entry.
		if(CMyString.isEmpty(sPropertyName))
		{
			throw new WCMException(I18NMessage.get(TagParserSystemConfig.class, "TagParserSystemConfig.label1", "没有指定要获取的属性[PropertyName/Field]"));
		}
		
		// An empty or missing Default becomes "", and that value is passed as the fallback to the
		// configuration lookup.
		String sDefaultValue = _context.getAttribute("Default");
		if(CMyString.isEmpty(sDefaultValue))
			sDefaultValue = "";
		
		return new String[]{ConfigServer.getServer().getSysConfigValue(sPropertyName, sDefaultValue)};
	}

	public void clear()
	{
		;
	}

	/**
	 * Returns null, so this tag has no description.
	 */
	public TagBeanInfo getBeanInfo()
	{
		return null;
	}

	public void setTagItem(TagItem _item)
	{
		;
	}

}
