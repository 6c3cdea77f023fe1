/*
 * Tag parser that outputs nothing: parse, getBeanInfo and analyzeQuotes return null, and
 * setTagItem and clear do nothing, so it keeps no state between tags.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

public class TagParserUnimpl implements ITagParser
{

	public TagBeanInfo getBeanInfo()
	{
		return null;
	}

	public void setTagItem(TagItem _item)
	{
		;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
	    throws WCMException
	{
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException
	{
		;
		return null;
	}

	public void clear()
	{
		;
	}

}
