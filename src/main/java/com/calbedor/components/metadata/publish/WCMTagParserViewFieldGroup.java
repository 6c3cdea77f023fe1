/*
 * Tag parser whose host is the enclosing field group: it reuses an already set host, otherwise
 * accepts the upper host only when that host is a MetaViewFieldGroup, and it registers no special
 * properties.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.metadata.definition.MetaViewFieldGroup;
import com.calbedor.infra.common.WCMException;

public class WCMTagParserViewFieldGroup extends TagParserContentBase{

	@Override
	protected CMSObj findHost(PublishTagContext context) throws WCMException {
		if (m_host != null)
			return m_host;
		CMSObj oUpperHost = context.getUpperHost().getSubstance();
		if(oUpperHost instanceof MetaViewFieldGroup)
			return oUpperHost;
		// Any other upper host gives a null host.
		return null;
	}

	@Override
	protected String[] parseHostSpecialProperty(int iPropertyId,
			PublishTagContext context) throws WCMException {
		// No special properties are registered, so every id yields null.
		return null;
	}

	@Override
	protected void registerHostSpecialProperties() {

	}

	public TagBeanInfo getBeanInfo() {
		return null;
	}

}
