/*
 * Implements TRS_ECHO, which outputs its required VALUE attribute as a single-string result and
 * ignores any tag body. It keeps no per-tag state and reports no template quotes, and setTagItem
 * and clear do nothing.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

public class TagParserEcho implements ITagParser {
	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		// The description is built once and cached in a static field shared by all instances.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tai = null;
			TagBeanInfo info = new TagBeanInfo();
			info.setName("TRS_ECHO");
			info.setDesc("TRS_ECHO");
			info.setType(TagBeanInfo.BodyType.IGNORE);

			tai = new TagBeanAttrInfo();
			tai.setName("VALUE");
			tai.setType(TagBeanAttrInfo.Type.STRING);
			tai.setRequired(true);
			tai.setDefaultValue("");
			info.addAttrInfo(tai);

			s_TagBeanInfo = info;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagItem) {
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder ownerFolder)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		String value = context.getAttribute("VALUE");
		// An absent VALUE gives a null result rather than an empty array.
		if (value == null) {
			return null;
		}
		return new String[] { value };
	}

	public void clear() {
	}

}
