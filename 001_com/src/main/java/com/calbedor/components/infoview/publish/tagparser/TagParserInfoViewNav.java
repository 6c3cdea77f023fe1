/*
 * Emits one value for the current item while TagParserInfoViewNavs loops over views. That loop
 * stores the view, its 1-based index and its URL in the context's extra attributes before parsing
 * its children. parse reads them back through the public keys of TagParserInfoViewNavs, and FIELD
 * picks URL, DISPLAYNAME or EXTRA. Unlike its sibling parsers, this one keeps the tag item from
 * setTagItem, which is used in the failure message.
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

/**
 * 该标签只能在TagParserInfoViewNavs中使用
 * 
 */
public class TagParserInfoViewNav implements ITagParser {
	private TagItem m_tagItem = null;

	private static TagBeanInfo s_TagBeanInfo = null;

	public TagParserInfoViewNav() {
	}

	/**
	 * Declares an ignored body and three optional string attributes; ACTIVEEXTRA and DEACTIVEEXTRA
	 * are read only when FIELD is EXTRA.
	 */
	public TagBeanInfo getBeanInfo() {
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tbai = null;
			TagBeanInfo tbi = new TagBeanInfo();
			tbi.setName("TRS_INFOVIEWNAV");
			tbi.setDesc("TRS_INFOVIEWNAV");
			tbi.setType(TagBeanInfo.BodyType.IGNORE);

			tbai = new TagBeanAttrInfo();
			tbai.setName("FIELD");
			tbai.setDesc("FIELD");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("ACTIVEEXTRA");
			tbai.setDesc("ACTIVEEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			tbai = new TagBeanAttrInfo();
			tbai.setName("DEACTIVEEXTRA");
			tbai.setDesc("DEACTIVEEXTRA");
			tbai.setType(TagBeanAttrInfo.Type.STRING);
			tbai.setRequired(false);
			tbi.addAttrInfo(tbai);

			s_TagBeanInfo = tbi;
		}
		return s_TagBeanInfo;
	}

	public void setTagItem(TagItem _item) {
		m_tagItem = _item;
	}

	public void clear() {
		if (m_tagItem != null) {
			m_tagItem = null;
		}
	}

	public TemplateQuote[] analyzeQuotes(IPublishFolder _root)
			throws WCMException {
		return null;
	}

	public String[] parse(PublishTagContext _context) throws WCMException {
		// Missing extra attributes means the tag sits outside the navs loop, so parse fails at
		// once with a localized message instead of returning a value.
		HashMap hsMap = (HashMap) _context.getExtraAttributes();
		if (hsMap == null)
			throw new WCMException(I18NMessage.get(
					TagParserInfoViewNav.class,
					"TagParserInfoViewNav.label1",
					"TagParserInfoViewNav\u7f6e\u6807\u53ea\u80fd\u5728TagParserInfoViewNavs\u4e2d\u5d4c\u5957\u4f7f\u7528!")); //$NON-NLS-1$

		InfoViewView oCurrView = (InfoViewView)hsMap.get(TagParserInfoViewNavs.KEY_INFOVIEW_VIEW);
		
		Integer oIndex = (Integer)hsMap.get(TagParserInfoViewNavs.KEY_VIEW_INDEX);
		// 未取到序号时默认为0
		int nIndex = 0;
		if (oIndex != null) {
			nIndex = oIndex.intValue();
		}

		try {
			// FIELD passes through CMyString.showNull before upper-casing. A name matching none of
			// the three branches leaves sValue as the empty string.
			String sFieldName = CMyString.showNull(_context
					.getAttribute("FIELD")); //$NON-NLS-1$
			sFieldName = sFieldName.toUpperCase();

			String sValue = ""; //$NON-NLS-1$
			// URL returns the file name stored by the loop, for example infoview_multi_2.htm for
			// the second view when no template is available.
			if ("URL".equals(sFieldName)) //$NON-NLS-1$
				sValue = (String) hsMap.get(TagParserInfoViewNavs.KEY_HTTP_URL);
			else if("DISPLAYNAME".equals(sFieldName)) { //$NON-NLS-1$
				sValue=oCurrView.getName();
			} else if ("EXTRA".equals(sFieldName)) { //$NON-NLS-1$
				String sActiveExtra = CMyString.showNull(_context
						.getAttribute("ACTIVEEXTRA")); //$NON-NLS-1$
				String sDeactiveExtra = CMyString.showNull(_context
						.getAttribute("DEACTIVEEXTRA")); //$NON-NLS-1$

				// Produces attribute text for the surrounding element. Example: index 2 with
				// ACTIVEEXTRA="a" and DEACTIVEEXTRA="b" gives navIndex="2" activeExtra="a"
				// deactiveExtra="b", each preceded by a space.
				sValue =
				" navIndex=\"" + nIndex + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
						" activeExtra=\"" + sActiveExtra + "\"" + //$NON-NLS-1$ //$NON-NLS-2$
						" deactiveExtra=\"" + sDeactiveExtra + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new String[] { sValue };
		} catch (Exception ex) {
			// Any exception in the lookup, such as a non-String value under the URL key, is
			// rethrown as a WCMException with code 234; its message appends the tag item's text.
			throw new WCMException(234, I18NMessage
					.get(
							TagParserInfoViewNav.class,
							"TagParserInfoViewNav.label2", //$NON-NLS-1$
							"\u89e3\u6790\u7ec6\u89c8\u7f6e\u6807\u5931\u8d25\uff01\u7f6e\u6807\u5185\u5bb9\u4e3a: ") //$NON-NLS-1$
							+ m_tagItem.toString(), ex);
		}
	}
}
