/*
 * Resolves the MetaView for a metadata view tag from the enclosing host, returning null when the
 * host is neither a MetaView nor a Document.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagParserCMSObj;
import com.calbedor.components.metadata.definition.MetaView;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.common.WCMException;

/**
 * 元数据视图标签的处理器<br>
 */
public class WCMTagParserMetaView extends TagParserCMSObj {

	/**
	 * 查找当前解析器对应的MetaView，由上一层对象确定. <BR>
	 */
	protected CMSObj findHost(PublishTagContext tagParserContext)
			throws WCMException {
		// A host already held in m_host takes precedence over the upper host.
		if (m_host != null)
			return m_host;

		//通过upperHost上一层对象查找metaview
		CMSObj obj = tagParserContext.getUpperHost().getSubstance();
		//本身就是MetaView也是ok的
		if (obj instanceof  MetaView)
			return obj;

		if (obj instanceof  Document) {
			Document content = (Document) obj;
			// The Document's kind ID is used directly as the MetaView ID.
			int mvId = content.getKindId();
			return MetaView.findById(mvId);
		}
		return null;
	}
}
