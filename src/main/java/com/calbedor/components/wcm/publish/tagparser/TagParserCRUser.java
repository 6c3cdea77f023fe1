/*
 * Outputs one property of the user who created the object behind the current upper host, for the
 * TRS_CRUSER tag. The property name comes from the required FIELD attribute.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.infra.common.WCMException;

public class TagParserCRUser implements ITagParser {

	private static TagBeanInfo s_tagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_tagBeanInfo == null) {
			TagBeanInfo tagBeanInfo = new TagBeanInfo();

			tagBeanInfo.setName("TRS_CRUSER");
			tagBeanInfo.setDesc("TRS_CRUSER");

			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setRequired(true);
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			tagBeanInfo.addAttrInfo(attrInfo);

			s_tagBeanInfo = tagBeanInfo;
		}
		return s_tagBeanInfo;
	}

	/**
	 * The tag item is ignored; parse works only from the context.
	 */
	public void setTagItem(TagItem tagitem) {

	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder folder)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext ctx) throws WCMException {
		IPublishElement host = ctx.getUpperHost();

		// A missing host, missing substance or missing creator makes the tag yield null rather
		// than a string.
		if (host == null) {
			return null;
		}
		CMSObj sub = host.getSubstance();

		if (sub == null) {
			return null;
		}
		User u = sub.getCrUser();
		if (u == null) {
			return null;
		}
		String field = ctx.getAttribute("FIELD");
		// Reads the property named by FIELD as a string, passing the empty string as the default.
		return new String[] { u.getPropertyAsString(field, "") };
	}

  public void clear(){}
}
