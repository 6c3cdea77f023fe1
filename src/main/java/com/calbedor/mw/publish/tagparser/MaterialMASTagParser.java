/*
 * Implements the tag parser contract with no behaviour of its own: clear and setTagItem do
 * nothing, while getBeanInfo, analyzeQuotes and parse each return null, so the tag has no
 * attribute description, no template quotes and no output strings.
 */
package com.calbedor.mw.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

public class MaterialMASTagParser implements ITagParser {

	@Override
	public void clear() {

	}

	@Override
	public TagBeanInfo getBeanInfo() {
		return null;
	}

	@Override
	public void setTagItem(TagItem _item) {

	}

	@Override
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) throws WCMException {
		return null;
	}

	@Override
	public String[] parse(PublishTagContext _context) throws WCMException {
		// Returns null rather than an empty array.
		return null;
	}

}
