/*
 * A placeholder parser: its methods do nothing or return null, so a tag mapped to it has no
 * metadata, no template references and null output.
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
	
	public void setTagItem(TagItem tagEntry){

	}
	
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException
	{
		return null;
	}

	public void clear(){
		
	}
	
	public String[] parse(PublishTagContext context) throws WCMException
	{
		return null;
	}
	
	
}
