/*
 * Emits a single ${...} page-variable placeholder for the TRS_WMLIMAGE tag instead of real data,
 * choosing which placeholder by the FIELD attribute.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

/**
 * WML图片
 *  
 */
public class TagParserWmlImage implements ITagParser
{
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanInfo tagInfo = new TagBeanInfo();
			tagInfo.setName("TRS_WMLIMAGE");
			tagInfo.setDesc("TRS_WMLIMAGE");
			  
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			// FIELD is optional; without it, parse returns the image placeholder.
			attrInfo.setRequired(false);
			tagInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = tagInfo;
		}
		return s_TagBeanInfo;
	}

	public String[] parse(PublishTagContext context) throws WCMException
	{
		String strField = context.getAttribute("FIELD");
		// The comparison ignores case, so 'appdesc' also selects the description placeholder. Any
		// other value, or a missing FIELD, selects the image placeholder.
		if("APPDESC".equalsIgnoreCase(strField))
		{
			return new String[] { "${PAGVAR_WMIMGDESC}" };
		} else
		{
			return new String[] { "${PAGVAR_WMLIMG}" };
		}
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder oFolder)
			throws WCMException
	{
		// No template quotes are reported for this tag.
		return null;
	}

	public void setTagItem(TagItem oTagItem)
	{
	}

  public void clear(){}
}
