/*
 * Imports advisor XML by registering the four table names against their persistent classes, so
 * each XML level is rebuilt as the right object. The CHANNELID element is resolved by channel name
 * within the site of the target channel.
 */
package com.calbedor.components.wcm.advisor;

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

public class AdvisorXmlToObjConverter extends AbstractXmlToObjConverter {
	ChannelMgr m_oChannelMgr;
	private WebSite m_oSite;
	private Channel m_oChannel;		//导入目标栏目
	public AdvisorXmlToObjConverter(int nFileType,Channel parentChannel)
	throws WCMException{
		super(nFileType);
		this.m_oChannel = parentChannel;
		// The site comes from the target channel, so name lookups only search that site; a null
		// parentChannel fails here.
		this.m_oSite = m_oChannel.getSite();
		m_oChannelMgr = (ChannelMgr)DreamFactory.createObjectById("ChannelMgr");
		//注册各个层次所映射的对象
		registPersistentObj("XWCMADVISOR",Advisor.class);
		registPersistentObj("XWCMSTEP", Step.class);
		registPersistentObj("XWCMOPTIONGROUP", OptionGroup.class);
		registPersistentObj("XWCMOPTION", Option.class);
	}

	/**
	 * 描述：处理顾问的特殊字段
	 * 方法：processSpecialProperties
	 * @param root
	 * @return Map
	 * @exception WCMException
	 */
	protected Map processSpecialProperties(Element root)
			throws WCMException {
		// Resolution example: with no CHANNELID element the map is empty; with an empty ChnlName
		// the target channel's id is used; with a name found in the site that channel's id is
		// used; with a name not found the target channel's id is used.
		HashMap specialValue = new HashMap(1);
		Element elementChannelId = root.element("CHANNELID");
		if(elementChannelId==null){
			return specialValue;
		}
		String attrValue = elementChannelId.attributeValue("ChnlName");
		if (CMyString.isEmpty(attrValue)){
			specialValue.put("CHANNELID",new Integer(m_oChannel.getId()));
			return specialValue;
		}
		Channel channel = m_oChannelMgr.getChannelByName(m_oSite.getId(),attrValue);
			if (channel == null){
				specialValue.put("CHANNELID", new Integer(m_oChannel.getId()));
			}else{
				specialValue.put("CHANNELID",new Integer(channel.getId()));
			}
			return specialValue;
	}
}
