/*
 * Outputs the replacement text for the TRS_REPLACE tag. parse resolves a channel from the upper
 * host, taking a document's folder when the host is a document. It passes the channel ID and the
 * trimmed VALUE attribute to Replace.replace, then runs the result through the helper's truncation
 * and formatting, both driven by the tag context.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Replace;
import com.calbedor.components.wcm.publish.element.PublishContentDocumentImpl;
import com.calbedor.components.wcm.publish.element.PublishFolderChannelImpl;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * WCM中系统置标TRS_REPLACE的ITagParser实现
 */
public class WCMTagParserReplace implements ITagParser {
	/**
	 * Set by setTagItem and cleared by clear; parse does not read it.
	 */
	private TagItem m_tagItem = null;
	
	/**
	 * Built on first call and shared by every instance.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	public TagBeanInfo getBeanInfo()
	{
		if( s_TagBeanInfo == null ) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_REPLACE");
			tbi.setDesc("TRS_REPLACE");
			// The tag body is ignored, and VALUE is its only attribute, marked as required.
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			tbai = new TagBeanAttrInfo();
			tbai.setName("VALUE");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(true);
			tbi.addAttrInfo(tbai);
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	public void clear() {
		if (m_tagItem != null)
			m_tagItem = null;
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		IPublishElement publishElement = _context.getUpperHost();
		// On a document page, the document's folder is used as the channel.
		if (publishElement instanceof PublishContentDocumentImpl) {
			publishElement = publishElement.getFolder();
		}
		// Any host that is not a channel, including a document whose folder is not a channel, is
		// rejected.
		if (!(publishElement instanceof PublishFolderChannelImpl)) {
			throw new WCMException(
					I18NMessage.get(WCMTagParserReplace.class,
							"WCMTagParserReplace.label1",
							"替换内容置标应用的场景不对!"));
		}
		PublishFolderChannelImpl aPublishFolderChannelIml = (PublishFolderChannelImpl)publishElement;
		String sReplaceContent = Replace.replace(aPublishFolderChannelIml.getId(), _context
						.getAttributeTrim("VALUE"));
		// A null replacement gives the tag no output.
		if (sReplaceContent == null)
			return null;
		// Truncation runs before formatting, so any formatting applies to the already shortened
		// text.
		sReplaceContent = TagParseHelper
				.truncateTextIfNeeded(_context, sReplaceContent);
		sReplaceContent = TagParseHelper.formatTextIfNeeded(_context,
				sReplaceContent);

		return new String[] { sReplaceContent };
	}
}
