/*
 * Handles the TRS_ICON tag, which turns its required ICON attribute into an HTML img element when
 * the tag sits on a document. The bean info, with the tag body ignored, is built once and cached
 * in a static field. setTagItem stores the tag item, which parse uses only to describe the tag in
 * a warning, and clear drops it. When the upper host's substance is not a Document, parse adds a
 * warning and returns null.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

/**
 * 标题：WCMTagParserIcon 〈标签处理器: TRS_ICON〉
 */

public class WCMTagParserIcon implements ITagParser
{
	
	private TagItem m_tagItem = null;
	/**
	 * Shared by all instances and filled on the first getBeanInfo call.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public WCMTagParserIcon()
	{
	}

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanInfo beanInfo = null;
			TagBeanAttrInfo tmpAttr = null;
			beanInfo = new TagBeanInfo();
			beanInfo.setName("TRS_ICON");
			beanInfo.setDesc("TRS_ICON");
			// The tag body is ignored, so only the ICON attribute affects the output.
			beanInfo.setType(TagBeanInfo.BodyType.IGNORE);
			tmpAttr = new TagBeanAttrInfo();
			tmpAttr.setName("ICON");
			tmpAttr.setType(TagBeanAttrInfo.Type.STRING);
			tmpAttr.setRequired(true);
			beanInfo.addAttrInfo(tmpAttr);
			s_TagBeanInfo = beanInfo;
		}
		return s_TagBeanInfo;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#setTagItem(com.calbedor.components.common.publish.domain.tagparser.TagItem)
	 */
	public void setTagItem(TagItem tagItem) {
		m_tagItem = tagItem;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#clear()
	 */
	public void clear() {
		if(m_tagItem != null)
		{
			m_tagItem = null;
		}
	}

	/**
	 * This tag refers to no other templates, so no quotes are reported.
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder folder) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.components.common.publish.domain.tagparser.ITagParser#parse(com.calbedor.components.common.publish.domain.publisher.PublishTagContext)
	 */
	public String[] parse(PublishTagContext context) throws WCMException
	{
		IPublishElement upperHost = context.getUpperHost();
		if(!(upperHost.getSubstance() instanceof Document))
		{
			context.addWarning(com.calbedor.infra.I18NMessage.get(WCMTagParserIcon.class, "WCMTagParserIcon.label1", "TRS_ICON置标应用错误！置标信息为：") + m_tagItem);			
		}else
		{
			String iconValue = context.getAttribute("ICON");
			// The attribute is placed between the quotes unchanged; for example, ICON=a.gif yields
			// <img src="a.gif">.
			iconValue = "<img src=\"" + iconValue + "\">";
			return new String[]{iconValue};
		}
		// Reached only on the warning path.
		return null;
	}

}
