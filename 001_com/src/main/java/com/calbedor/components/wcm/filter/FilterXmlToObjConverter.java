/*
 * Turns filter XML back into filter, option group and option objects on import. The constructor
 * maps the three table names to their classes and captures the target channel and its site.
 * processSpecialProperties then rewrites the exported CHANNELID into a channel id that is valid in
 * that site.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.domain.ChannelMgr;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.components.wcm.content.persistent.WebSite;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.AbstractXmlToObjConverter;
import com.calbedor.infra.util.CMyString;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 过滤器Xml转过滤器对象的字段转换器
 * 
 * 
 */
public class FilterXmlToObjConverter extends AbstractXmlToObjConverter {

	ChannelMgr m_oChannelMgr;

	private WebSite m_oSite;

	private Channel m_oChannel;

	public FilterXmlToObjConverter(int _nImportType, Channel oCurrChannel)
			throws WCMException {
		super(_nImportType);
		m_oChannel = oCurrChannel;
		// The site is taken from the given channel, so a null channel fails here at construction
		// time.
		this.m_oSite = oCurrChannel.getSite();
		m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
		registPersistentObj("XWCMFILTER", Filter.class);
		registPersistentObj("XWCMFILTEROPTIONGROUP", FilterOptionGroup.class);
		registPersistentObj("XWCMFILTEROPTION", FilterOption.class);
	}

	

	@Override
	protected Map processSpecialProperties(Element propertiesEl)
			throws WCMException {
		Map specialValue = new HashMap(1);
		Element element = propertiesEl.element("CHANNELID");
		// Without a CHANNELID element the returned map is empty, and no channel id is set.
		if (element == null)
			return specialValue;
		String sChnlName = element.attributeValue("ChnlName");
		// 空表示同级
		if (CMyString.isEmpty(sChnlName)) {
			specialValue.put("CHANNELID", new Integer(m_oChannel.getId()));
			return specialValue;
		}
		// The name is looked up only within the target site; an unknown name falls back to the
		// current channel. For example, ChnlName "News" found as channel 42 gives CHANNELID 42,
		// while a missing name gives the current channel's id.
		Channel channel = m_oChannelMgr.getChannelByName(m_oSite.getId(),
				sChnlName);
		if (channel == null) {
			specialValue.put("CHANNELID", new Integer(m_oChannel.getId()));
			return specialValue;
		}
		specialValue.put("CHANNELID", new Integer(channel.getId()));
		return specialValue;
	}
}
