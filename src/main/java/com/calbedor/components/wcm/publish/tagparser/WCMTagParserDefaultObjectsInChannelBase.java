/*
 * Resolves the channel that hosts the current tag, wraps it as the publish folder, and then hands
 * control to the inherited default-objects parsing. Subclasses supply the extra filter, the
 * database table and the id field for that parsing.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.TagParserDefaultObjects;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.element.PublishElementFactory;
import com.calbedor.components.wcm.content.persistent.BaseChannel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public abstract class WCMTagParserDefaultObjectsInChannelBase extends TagParserDefaultObjects  {

	protected BaseChannel m_oChannel = null;

	public String[] parse(PublishTagContext context) throws WCMException{
		// Both fields are assigned before super.parse is called. The inherited parsing therefore
		// sees this call's channel rather than one left on the instance by an earlier call.
		m_oChannel = WCMTagParserHelper.findFolderHost(context.getTagItem(), context,false);
		m_oCurrFolder =(IPublishFolder) PublishElementFactory.makeElementFrom(m_oChannel);
		return super.parse(context);
	}
	
	//得到默认的额外Filter
	protected abstract WCMFilter makeExtraFilter(PublishTagContext context) throws WCMException; 
	//获取默认对象所在的数据库表
	protected abstract String getDBTableName(PublishTagContext context) ;
	//获取默认对象数据库表的标识属性
	protected abstract String getIdFieldName(PublishTagContext context) ;

}
