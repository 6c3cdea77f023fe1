/*
 * Renders its child tags only when the enclosing host is a category (ClassInfo) with a positive
 * document count. The count comes from a cache object kept in the task context under a fixed key,
 * created through DreamFactory on first use so that later tags in the same task reuse it. It
 * counts per channel when the page host is a Channel, otherwise per site root. analyzeQuotes,
 * getBeanInfo, setTagItem and clear do nothing.
 */
package com.calbedor.components.metadata.publish;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.domain.tagparser.TagParseHelper;
import com.calbedor.components.common.publish.persistent.element.IPublishElement;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;

import java.util.List;

/**
 * 分类目录下存在文档时才解析子标签的标签解析器
 */
public class WCMTagParserExistDataOfClassInfo implements ITagParser{

	public TemplateQuote[] analyzeQuotes(IPublishFolder publishElement)
			throws WCMException {
		return null;
	}

	public TagBeanInfo getBeanInfo() {
		return null;
	}

	public String[] parse(PublishTagContext tagParserContext)
			throws WCMException {
		//不是分类目录不进行解析
		if(!(tagParserContext.getUpperHost().getSubstance() instanceof ClassInfo)) return null;
		ClassInfo pInfo = (ClassInfo)tagParserContext.getUpperHost().getSubstance();
		// A zero or negative count, including the 0 returned on any failure, suppresses all child
		// output.
		int nCount = queryDataCount(pInfo,tagParserContext);
		if(nCount<=0){
			return null;
		}
		TagItem pRoot = tagParserContext.getTagItem();
		List<TagItem> pItems = pRoot.getChildren();
		// Children are parsed in a new context that keeps the same category host.
		PublishTagContext pChildContext = new PublishTagContext(tagParserContext, pRoot);
		pChildContext.setUpperHost(tagParserContext.getUpperHost());
		return TagParseHelper.parseItems(pItems, pChildContext);
	}

	public void setTagItem(TagItem childItem) {
	}

	public void clear() {
	}
	
	/**查询分类下文档的数量
	 * @param pInfo
	 * @param tagParserContext
	 * @return
	 */
	private int queryDataCount(ClassInfo pInfo,PublishTagContext tagParserContext){
		IPublishElement pPageElement = tagParserContext.getUpperHost();
		// Inside a category list the upper host is a category wrapper, so its own host is used to
		// find the page's channel.
		if(pPageElement instanceof PublishFolderClassImpl)
			pPageElement = ((PublishFolderClassImpl) pPageElement).getHost();
		CMSObj pls = pPageElement.getSubstance();
		// 0 marks a page host that is not a Channel and selects the site-wide count.
		int nChannelId = 0;
		if (pls instanceof  Channel) {
			nChannelId = ((Channel) pls).getId();
		}
		try {
			// The same key names both the task cache entry and the DreamFactory object ID.
			String sKey = "IClassInfoCountCacheForPublish";
			IClassInfoCountCacheForPublish cachObject = (IClassInfoCountCacheForPublish) tagParserContext.getPageContext().getTaskContext().getCachObject(sKey);
			if(cachObject==null){
				cachObject = (IClassInfoCountCacheForPublish) DreamFactory.createObjectById(sKey);
				tagParserContext.getPageContext().getTaskContext().putInCache(sKey, cachObject);
			}
			int nCount = 0;
			if(nChannelId == 0){
				//未指定发布到站点下的栏目
				nCount = cachObject.getClassInfoDataCountOfSite(tagParserContext.getRoot().getId(),
							pInfo.getId());
			}else{
				nCount = cachObject.getClassInfoDataCountOfChannel(nChannelId, pInfo.getId());
			}
			return nCount;
		} catch (Exception e) {
		}
		// Any exception while counting ends here, so the tag renders nothing.
		return 0;
	}
}
