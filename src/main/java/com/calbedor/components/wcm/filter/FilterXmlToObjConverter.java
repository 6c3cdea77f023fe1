/*
 * Rebuilds filter, option group and option objects from imported XML, mapping each table tag to
 * its class. The one special field, CHANNELID, is resolved against the channel the import targets
 * rather than copied. The exported channel name is looked up by name within the target channel's
 * site. When no name is given, or no channel has that name, the target channel's own id is used
 * instead.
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

public class FilterXmlToObjConverter extends AbstractXmlToObjConverter
{
    ChannelMgr m_oChannelMgr;
    private WebSite m_oSite;
    private Channel m_oChannel;
    
    /**
     * 构造器，主要根据当前所在栏目解析元素的id
     * @param id
     * @param channel
     * @throws WCMException
     */
    public FilterXmlToObjConverter(int id, Channel channel) throws WCMException
    {
        // The channel must be non-null, because its site is read here and both are kept for
        // resolving CHANNELID.
        super(id);
        m_oChannel = channel;
        m_oSite = channel.getSite();
        m_oChannelMgr = (ChannelMgr) DreamFactory.createObjectById("ChannelMgr");
              
        //筛选器
        registPersistentObj("XWCMFILTER", Filter.class);
        //筛选器选项组
        registPersistentObj("XWCMFILTEROPTIONGROUP", FilterOptionGroup.class);
        //筛选器选项
        registPersistentObj("XWCMFILTEROPTION", FilterOption.class);
    }

    @SuppressWarnings({"unchecked" })
    @Override
    protected Map processSpecialProperties(Element _oItemEle) throws WCMException
    {
        Map map = new HashMap(1);
        // 处理栏目字段
        Element channelElement = _oItemEle.element("CHANNELID");
        // With no CHANNELID element an empty map is returned, so no channel value is overridden.
        if(channelElement == null)
        {
            return map;
        }
        String channelName = channelElement.attributeValue("ChnlName");
        // With no exported name, the record is attached to the channel being imported into.
        if(CMyString.isEmpty(channelName))
        {
            map.put("CHANNELID", new Integer(m_oChannel.getId()));
            return map;
        }
        else
        {
            // Lookup is limited to the target site. For example, a ChnlName of "News" that matches
            // channel 42 in this site gives CHANNELID 42; with no match, the current channel's id
            // is used.
            Channel channel = m_oChannelMgr.getChannelByName(m_oSite.getId(), channelName);
            if (channel == null)
            {
                map.put("CHANNELID", new Integer(m_oChannel.getId()));
                return map;
            }
            else
            {
                map.put("CHANNELID", new Integer(channel.getId()));
                return map;
            }
        }
    }
}
