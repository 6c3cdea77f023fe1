/*
 * Supplies the table name, id field and an extra channel filter to
 * WCMTagParserDefaultObjectsInChannelBase. makeExtraFilter requires the inherited m_oChannel to be
 * set and not a site, and otherwise throws a WCMException with a localized message. Only then does
 * it build a 'field=?' condition bound to the channel id.
 */
package com.calbedor.components.wcm.publish.tagparser;

import com.calbedor.components.common.publish.domain.publisher.PublishTagContext;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;

public class WCMTagParserDefaultObjectsInChannel extends
		WCMTagParserDefaultObjectsInChannelBase {
	protected WCMFilter makeExtraFilter(PublishTagContext context)
			throws WCMException {
		if (m_oChannel == null)
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserDefaultObjectsInChannel.class,
									"WCMTagParserDefaultObjectsInChannel.label1",
									"\u6ca1\u6709\u627e\u5230\u6307\u5b9a\u7684\u9891\u9053\uff01"));
		if (m_oChannel.isSite())
			throw new WCMException(
					I18NMessage
							.get(
									WCMTagParserDefaultObjectsInChannel.class,
									"WCMTagParserDefaultObjectsInChannel.label2",
									"\u6307\u5b9a\u7684\u5bf9\u8c61\u4e3a\u7ad9\u70b9\uff01"));

		String strFieldName = context.getAttribute("ChannelFieldName");
		// A missing or blank ChannelFieldName yields no extra filter rather than an error, but the
		// channel checks above still run first.
		if (strFieldName == null)
			return null;
		strFieldName = strFieldName.trim();
		if (strFieldName.length() == 0) {
			return null;
		}
		strFieldName = strFieldName + "=?";
		WCMFilter filter = new WCMFilter("", strFieldName, "");
		// The channel id fills the single placeholder, at index 0.
		filter.addSearchValues(0, m_oChannel.getId());

		return filter;
	}

	/**
	 * TABLENAME and IDFIELDNAME are returned as given, and may be null.
	 */
	protected String getDBTableName(PublishTagContext context) {
		return context.getAttribute("TABLENAME");
	}

	protected String getIdFieldName(PublishTagContext context) {
		return context.getAttribute("IDFIELDNAME");
	}

}
