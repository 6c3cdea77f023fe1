/*
 * Repeats the child tags of a TRS_REPEAT tag for consecutive entries of the enclosing list tag and
 * returns their combined output as one string. It needs a list parser on the context. Each round
 * takes the next delegated context from that parser and parses the children against it.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

import org.apache.log4j.Logger;

public class TagParserRepeat implements ITagParser{


	private final static Logger s_logger = Logger
			.getLogger(TagParserRepeat.class);

	private static TagBeanInfo s_TagBeanInfo = null;
	
	public TagBeanInfo getBeanInfo()
	{
		if(s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;
			
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_REPEAT");
			tbi.setDesc("TRS_REPEAT");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);
			
			tbai = new TagBeanAttrInfo();
			tbai.setName("NUM");
			tbai.setDesc(I18NMessage.get(TagParserRepeat.class, "TagParserRepeat.label1", "枚举值的实际值"));
			tbai.setDefaultValue("0");
			tbai.setType(TagBeanAttrInfo.Type.INTEGER);
			tbi.addAttrInfo(tbai);
			
			s_TagBeanInfo = tbi;
		}
		
		return s_TagBeanInfo;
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

	/**
	 * Returns null and logs an error when the tag is not nested inside a list tag.
	 */
	public String[] parse(PublishTagContext _tagContext) throws WCMException
	{
		ITagParser4List tag4List = _tagContext.getTagParser4List();
		if(tag4List == null)
		{
			s_logger.error(I18NMessage.get(TagParserRepeat.class, "TagParserRepeat.label2", "置标应用场景错误：TRS_REPEAT只能嵌套在概览置标内"));
			return null;
		}
		
		// NUM defaults to 1, and a negative value becomes 1; a value of zero runs no rounds.
		int iLoopLimit = _tagContext.getAttribute("NUM",1);
		if(iLoopLimit < 0)
			iLoopLimit = 1;
		
		String[] results = null;
		PublishTagContext tagContext = null;
		TagParseResults parseResults = new TagParseResults();
		
		List tagChildren = _tagContext.getTagItem().getChildren();

		for(int nLoopCount = 0; nLoopCount < iLoopLimit; nLoopCount++)
		{
			// The loop ends early when the list has no more entries: NUM="5" over three remaining
			// entries parses the children three times.
			tagContext = tag4List.getDelegatedContext();
			if(tagContext == null)
				break;

			results = TagParseHelper.parseItems(tagChildren, tagContext);
			if(results != null)
				parseResults.append(results);
		}
		
		// The output of all rounds is returned as a single string.
		return new String[]{parseResults.get(0)};
	}

	public void clear()
	{
		;
	}

}
