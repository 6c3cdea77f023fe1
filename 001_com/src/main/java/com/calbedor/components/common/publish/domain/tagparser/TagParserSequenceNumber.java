/*
 * Outputs the current row number held by the publish context for the TRS_ROWNO tag. getBeanInfo
 * describes the tag once and caches that description in a static field. parse returns the number
 * as one decimal string.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class TagParserSequenceNumber implements ITagParser
{

	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo()
	{
		if (s_TagBeanInfo == null)
		{
			TagBeanAttrInfo tbai = null;

			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_ROWNO");
			tbi.setDesc("TRS_ROWNO");
			tbi.setType(TagBeanInfo.BodyType.TAMPLATE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("TYPE");
			tbai.setDesc(I18NMessage.get(TagParserSequenceNumber.class, "TagParserSequenceNumber.label1", "序号的类型(TYPE)"));
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setDefaultValue("1");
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
	 * The number comes from the context alone and no tag attribute is read here; for example, a
	 * sequence number of 7 yields {"7"}.
	 */
	public String[] parse(PublishTagContext _context) throws WCMException
	{
		
		String[] saResult = new String[1];
		int iNumber = _context.getSequenceNumber();
		
		saResult[0] = String.valueOf(iNumber);
		
		return saResult;
		
	}

	public void clear()
	{
		;
	}

}
