/*
 * Handles the TRS_PREV tag by returning the tag item's own string form unchanged, so that later
 * rendering can process the whole tag. setTagItem must run before parse, because parse calls
 * toString on the stored item. clear drops the item. The bean info declares only the tag name and
 * an ignored body.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;

/**
 * <p>Title: 置标解析器- TRS_PREV </p>
 * <p>Description: 只是用于返回整个标签，以便后续的渲染工作</p>
 */
public class WCMTagParserPrev implements ITagParser {
	private TagItem m_tagItem;
	
	public WCMTagParserPrev() {
	}
	
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			// 构建TagBeanInfo
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_PREV");
			tbi.setDesc("TRS_PREV");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			
			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	/**
	 * 用于在初始化阶段便预内存（无须每次生成的时候都分析一次）标签的模板片段引用信息
	 * @param _root
	 * @return
	 */
	public TemplateQuote[] analyzeQuotes(IPublishFolder _root) {
		return null;
	}
	
	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	public String[] parse(PublishTagContext _context){
		// Throws NullPointerException if no tag item was set, or if it was cleared before this
		// call.
		return new String[]{this.m_tagItem.toString()};
	}
	
	// 置标描述
	private static TagBeanInfo s_TagBeanInfo = null;
}
