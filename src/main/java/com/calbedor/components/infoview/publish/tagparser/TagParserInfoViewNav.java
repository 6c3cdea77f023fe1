/*
 * Renders one navigation entry for the view that the enclosing TRS_INFOVIEWNAVS tag is currently
 * iterating over. That tag stores the page URL, the InfoViewView and its 1-based index in the
 * context's extra attributes before rendering its children. This parser reads those values back
 * according to FIELD: URL, DISPLAYNAME or EXTRA. Outside that loop the extra attributes are absent
 * and parse throws.
 */
package com.calbedor.components.infoview.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.components.common.publish.domain.tagparser.ITagParser;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanAttrInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagBeanInfo;
import com.calbedor.components.common.publish.domain.tagparser.TagItem;
import com.calbedor.components.common.publish.persistent.element.IPublishFolder;
import com.calbedor.components.common.publish.persistent.template.TemplateQuote;
import com.calbedor.components.infoview.persistent.InfoViewView;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;

public class TagParserInfoViewNav implements ITagParser {
	/**
	 * Kept only so that a failure message can quote the tag; clear drops it again.
	 */
	private TagItem m_tagItem = null;

	private static TagBeanInfo s_TagBeanInfo = null;

	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {

			// 生成TagBeanInfo
			TagBeanInfo aInfo = null;
			aInfo = new TagBeanInfo();
			aInfo.setName("TRS_INFOVIEWNAV");
			aInfo.setDesc("TRS_INFOVIEWNAV");
			aInfo.setType(TagBeanInfo.BodyType.IGNORE);

			// 设置标签属性
			// FIELD
			TagBeanAttrInfo attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("FIELD");
			attrInfo.setDesc("FIELD");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// ACTIVEEXTRA
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("ACTIVEEXTRA");
			attrInfo.setDesc("ACTIVEEXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			// DEACTIVEEXTRA
			attrInfo = new TagBeanAttrInfo();
			attrInfo.setName("DEACTIVEEXTRA");
			attrInfo.setDesc("DEACTIVEEXTRA");
			attrInfo.setType(TagBeanAttrInfo.Type.STRING);
			attrInfo.setRequired(false);
			aInfo.addAttrInfo(attrInfo);

			s_TagBeanInfo = aInfo;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem tagItem) {
		m_tagItem = tagItem;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder rfolder)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext context) throws WCMException {
		// The enclosing navs tag creates this map when the context has none, so a null map means
		// the tag is not nested inside it.
		HashMap map = (HashMap) context.getExtraAttributes();
		if (map == null)
			throw new WCMException(
					I18NMessage
							.get(TagParserInfoViewNav.class,
									"TagParserInfoViewNav.label1",
									"TagParserInfoViewNav置标只能在TagParserInfoViewNavs中嵌套使用!"));

		InfoViewView infoView = (InfoViewView) map
				.get(TagParserInfoViewNavs.KEY_INFOVIEW_VIEW);
		Integer index = (Integer) map.get(TagParserInfoViewNavs.KEY_VIEW_INDEX);
		// The index stays 0 when no index is stored.
		int nIndex = 0;
		if (index != null)
			nIndex = index.intValue();
		try {
			// 1. 取FIELD属性，需要确定
			String field = CMyString.showNull(
					context.getAttribute("FIELD")).toUpperCase();

			// Any FIELD other than the three handled below returns this empty string.
			String value = ""; // 默认值

			// URL
			if ("URL".equals(field)) {
				// A per-view page name such as infoview_multi_2.htm, built by the navs tag.
				value = (String) map.get(TagParserInfoViewNavs.KEY_HTTP_URL);
				// DISPLAYNAME
			} else if ("DISPLAYNAME".equals(field)) {
				value = infoView.getName();
				// EXTRA
			} else if ("EXTRA".equals(field)) {
				// EXTRA yields attribute text to splice into an element: index 2 with
				// ACTIVEEXTRA="on" and DEACTIVEEXTRA="off" gives navIndex="2" activeExtra="on"
				// deactiveExtra="off" with a leading space.
				String activeExtra = CMyString.showNull(context
						.getAttribute("ACTIVEEXTRA"));
				String deactiveExtra = CMyString.showNull(context
						.getAttribute("DEACTIVEEXTRA"));
				// 组装活动脚本、非活动脚本
				value = " navIndex=\"" + nIndex + "\" activeExtra=\""
						+ activeExtra + "\" deactiveExtra=\"" + deactiveExtra
						+ "\"";
			}

			return new String[] { value };
		} catch (Exception ex) {
			// Any failure in the branches, such as no view being stored when DISPLAYNAME is
			// requested, is rethrown as a WCMException with code 234 that quotes the tag saved by
			// setTagItem.
			throw new WCMException(
					234, I18NMessage.get(TagParserInfoViewNav.class,
							"TagParserInfoViewNav.label2", "解析细览置标失败！置标内容为: ")
							+ m_tagItem.toString(), ex);
		}
	}
}
