/*
 * Resolves a field of a detail-page tag against the current host object, which must be a
 * DefaultObj. The requested field id selects either the page URL stored under _RECURL or the Title
 * property. These are the two properties TagParserDetailPages sets on each page entry. The
 * single-value result then goes through TagParseHelper for optional span styling. A host of any
 * other type adds a warning and yields null, and every failure inside is rethrown as a
 * WCMException naming the host and the FIELD attribute.
 */
package com.calbedor.components.common.publish.domain.tagparser;

import com.calbedor.cms.content.DefaultObj;
import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class TagParserDetailPage extends TagParserContentBase {
	private static TagBeanInfo s_TagBeanInfo = null;
	/**
	 * Ids that registerHostSpecialProperties binds to the names "_RECURL" and "Title";
	 * parseHostSpecialProperty switches on them.
	 */
	private static final int _RECURL = 1, Title = 2;

	protected String[] parseHostSpecialProperty(int spid,
			PublishTagContext context) throws WCMException {
		String[] props = null;
		try {
			if (!(m_host instanceof DefaultObj)) {
				StringBuffer buf = new StringBuffer(256);
				buf.append(m_tagItem.getDescWithPos()).append(
						I18NMessage.get(
								TagParserDetailPage.class,
								"WCMTagParserDocument.label3",
								"置标使用的场景不对,"));
				context.addWarning(buf.toString());
				return null;
			}
			DefaultObj dft = (DefaultObj) m_host;
			switch (spid) {

			case _RECURL:
				props = parseUrl(dft, context);
				break;
			case Title:
				props = parseTitle(dft, context);
				break;
			// An id with no case here raises an exception, which the catch below wraps with code
			// 1100 like any other failure.
			default:
				throw new Exception(I18NMessage.get(
						TagParserDetailPage.class,
						"WCMTagParserDocument.label5", "指定的属性")
						+ context.getAttribute("FIELD")
						+ I18NMessage.get(
								TagParserDetailPage.class,
								"WCMTagParserDocument.label6",
								"没有注册!"));
			}
			// A null from either helper is passed on as null without span styling.
			if (props == null) {
				return null;
			}
			return TagParseHelper.addSpanStyleIfNeeded(context, props);
		} catch (Exception ex) {
			throw new WCMException(1100, 
					I18NMessage.get(
							TagParserDetailPage.class,
							"WCMTagParserDocument.label7", "解析")
					+ m_host
					+I18NMessage.get(
							TagParserDetailPage.class,
							"WCMTagParserDocument.label8", "的[")
					+ context.getAttribute("FIELD")
					+ I18NMessage.get(
							TagParserDetailPage.class,
							"WCMTagParserDocument.label9", "]属性发生异常！"), ex);
		}
	}

	private String[] parseTitle(DefaultObj host, PublishTagContext context) {
		if (host == null)
			return null;
		return new String[] { host.getProperty("Title").toString() };
	}

	private String[] parseUrl(DefaultObj host, PublishTagContext context) {
		if (host == null)
			return null;
		// A missing _RECURL property yields an empty string rather than null.
		return new String[] { host.getPropertyAsString("_RECURL", "") };
	}

	@Override
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("_RECURL", _RECURL);
		registerHostSpecialProperty("Title", Title);
	}

	public TagBeanInfo getBeanInfo() {
		// The tag description is built once and cached in a static field shared by all instances;
		// the FIELD attribute defaults to Title.
		if (s_TagBeanInfo == null) {
			TagBeanAttrInfo tai = null;
			TagBeanInfo info = new TagBeanInfo();
			info.setName("TRS_DetailPage");
			info.setDesc("TRS_DetailPage");

			tai = new TagBeanAttrInfo();
			tai.setName("FIELD");
			tai.setType(TagBeanAttrInfo.Type.STRING);
			tai.setDefaultValue("Title");
			info.addAttrInfo(tai);

			s_TagBeanInfo = info;
		}
		return s_TagBeanInfo;
	}

}
