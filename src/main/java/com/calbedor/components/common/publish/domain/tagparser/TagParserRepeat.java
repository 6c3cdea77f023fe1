/*
 * Repeats the nested template body of TRS_REPEAT up to NUM times inside a list tag and joins the
 * output into one string. Each round parses the child items against a context handed out by the
 * enclosing list parser. Repetition ends early once the list parser hands out no more contexts.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * TRS_REPEAT：在概览置标内按NUM重复解析子置标
 */
public class TagParserRepeat implements ITagParser
{
	private final static Logger s_logger = Logger.getLogger(TagParserRepeat.class);

	/**
	 * The default "0" declared for NUM is descriptive only, because parse reads NUM with a default
	 * of 1.
	 */
	private static TagBeanInfo s_TagBeanInfo;
	private static final String FIELD_NUM = "NUM";

	public TagBeanInfo getBeanInfo()
	{
		if(s_TagBeanInfo == null)
		{
			TagBeanInfo tagBeanInfo = null;
			tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_REPEAT");
			tagBeanInfo.setDesc("TRS_REPEAT");
			tagBeanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
			TagBeanAttrInfo attr = new TagBeanAttrInfo();
			attr.setName(FIELD_NUM);
			attr.setDesc(I18NMessage.get(TagParserRepeat.class,
					"TagParserRepeat.label1", "枚举值的实际值"));
			attr.setDefaultValue("0");
			attr.setType(TagBeanAttrInfo.Type.INTEGER);
			tagBeanInfo.addAttrInfo(attr);
			
			s_TagBeanInfo = tagBeanInfo;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagEntry){
	}
	
	public TemplateQuote[] analyzeQuotes(IPublishFolder parentFolder) throws WCMException
	{
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException
	{
		// Without an enclosing list parser, the tag logs an error and outputs null.
		ITagParser4List tp4lst = context.getTagParser4List();
		if(null == tp4lst){
			s_logger.error(I18NMessage.get(TagParserRepeat.class,
					"TagParserRepeat.label2", "置标应用场景错误：TRS_REPEAT只能嵌套在概览置标内"));
			return null;
		}

		int nNum = context.getAttribute(FIELD_NUM, 1);
		// A negative count falls back to 1, while 0 runs no rounds at all.
		if(nNum <0 ){
			nNum = 1;
		}
		String[] subElements = null;

		TagParseResults engine = new TagParseResults();
		List tplItems = context.getTagItem().getChildren();
		PublishTagContext ctx = null;

		for (int i=0; i<nNum; i++)
		{
			// Each round takes the next delegated context. Example: with NUM 3, if the third call
			// returns null, only two rounds are appended. Rounds whose children parse to null are
			// skipped but still count toward NUM.
			ctx = tp4lst.getDelegatedContext();
			if (ctx == null)
			{
				break;
			}
			subElements = TagParseHelper.parseItems(tplItems, ctx);
			if (subElements == null)
			{
				continue;
			}

			engine.append(subElements);
		}
		return new String[] { engine.get(0) };
	}

	public void clear(){}

}
