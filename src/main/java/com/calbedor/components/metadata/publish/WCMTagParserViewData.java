package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagParserContentBase;
import com.calbedor.components.metadata.center.MetaViewData;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

import org.apache.log4j.Logger;

/**
 * 视图数据置标：宿主为上层对象中的视图数据（MetaViewData）；上层对象为文档时，取该文档对应的视图数据
 * （视图数据ID即文档ID）。只输出普通属性（视图数据的字段），没有特殊属性。
 */
public class WCMTagParserViewData extends TagParserContentBase
{
	private static Logger logger = Logger.getLogger(WCMTagParserViewData.class);

	@Override
	protected CMSObj findHost(PublishTagContext context) throws WCMException
	{
		// A preset host takes precedence over anything found through the upper host.
		if (m_host != null)
			return m_host;
		CMSObj oUpperHost = context.getUpperHost().getSubstance();
		if (oUpperHost instanceof MetaViewData)
			return oUpperHost;
		if (oUpperHost instanceof Document)
		{
			Document oDocument = (Document) oUpperHost;
			// A document with kind 0 or below has no view data, so the lookup is skipped.
			if (oDocument.getKindId() <= 0)
				return null;
			// The view data ID is the document ID.
			MetaViewData oViewData = MetaViewData.findById(oDocument.getId());
			if (oViewData == null)
				logger.warn("No view data for document [ID=" + oDocument.getId() + "]");
			return oViewData;
		}
		// 其他上层对象没有宿主
		return null;
	}

	@Override
	protected String[] parseHostSpecialProperty(int iPropertyId,
			PublishTagContext context) throws WCMException
	{
		// There are no special properties, so there is nothing to parse.
		return null;
	}

	@Override
	protected void registerHostSpecialProperties()
	{
	}

	public TagBeanInfo getBeanInfo()
	{
		return null;
	}
}
