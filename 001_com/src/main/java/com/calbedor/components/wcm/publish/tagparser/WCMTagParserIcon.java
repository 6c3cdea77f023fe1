/*
 * Renders the TRS_ICON tag as an HTML img element whose src is the tag's ICON attribute, but only
 * when the upper host's substance is a Document; for any other host it adds a warning that quotes
 * the stored tag item and yields null. getBeanInfo declares ICON as a required string and the tag
 * body as ignored. setTagItem keeps the tag item only so that parse can name it in that warning,
 * and clear drops it.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.wcm.content.persistent.Document;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

/**
 * <p>Title: 置标解析器-TRS_ICON</p>
 * <p>Description: ICON解析</p>
 */
public class WCMTagParserIcon implements ITagParser {
	private TagItem m_tagItem = null;
	/**
	 * Shared by every instance: built on the first getBeanInfo call and returned unchanged after
	 * that.
	 */
	private static TagBeanInfo s_TagBeanInfo = null;
	
	public WCMTagParserIcon() {
	}
	
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			// 构建TagBeanInfo
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_ICON");
			tbi.setDesc("TRS_ICON");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);
			
			// ICON
			tbai = new TagBeanAttrInfo();
			tbai.setName("ICON");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(true);
			tbi.addAttrInfo(tbai);
			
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

	public String[] parse(PublishTagContext _context) throws WCMException {
		CMSObj host = _context.getUpperHost().getSubstance();
		
		// This also covers hosts that are not documents, such as folders; the warning text ends
		// with the tag item's string form.
		if (!(host instanceof Document)) {
			_context.addWarning(
					I18NMessage.get(WCMTagParserIcon.class, "WCMTagParserIcon.label1", "TRS_ICON置标应用错误！置标信息为：") + 
					m_tagItem);
			return null;
		}
		
		// The attribute value is inserted as-is, so ICON=a.gif gives <img src="a.gif">.
		String sResult = "<img src=\"" +
					_context.getAttribute("ICON") +
				"\">";
		
		return new String[]{sResult};
	}

}
