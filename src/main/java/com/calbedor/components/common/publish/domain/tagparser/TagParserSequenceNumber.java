/*
 * Outputs the sequence number of the current loop, read from the tag context, as one string. The
 * metadata declares a TYPE attribute with default "1", but parse never reads it, so every TYPE
 * value gives the same output.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * 当前循环输出的序号
 * TRS_ROWNO
 */
public class TagParserSequenceNumber implements ITagParser{

	/**
	 * Built on the first getBeanInfo call and shared across instances.
	 */
	private static TagBeanInfo s_TagBeanInfo;
	
	public TagBeanInfo getBeanInfo()
	{
		if(s_TagBeanInfo == null)
		{
			TagBeanInfo tagBeanInfo = null;
			tagBeanInfo = new TagBeanInfo();
			tagBeanInfo.setName("TRS_ROWNO");
			tagBeanInfo.setDesc("TRS_ROWNO");
			tagBeanInfo.setType(TagBeanInfo.BodyType.TAMPLATE);
			TagBeanAttrInfo attr = new TagBeanAttrInfo();
			attr.setName("TYPE");
			attr.setDesc(I18NMessage.get(TagParserSequenceNumber.class,
					"TagParserSequenceNumber.label1", "序号的类型(TYPE)"));

			attr.setType(TagBeanAttrInfo.Type.STRING);
			attr.setDefaultValue("1");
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
		// String.valueOf applies no padding or other formatting to the number.
		return new String[] { String.valueOf(context.getSequenceNumber()) };
	}

	public void clear(){
	}

}
