/*
 * Maps filter objects to XML during export. The base class consults the special properties
 * registered here; a CHANNELID value is written as the channel's id plus its name, looked up
 * through Channel.findById. getChildElement then asks FilterMgr for the filter's option groups and
 * has FilterOptionGroupXmlConverter turn them into a single nested element. The export file list
 * passed to the constructor is handed on to that nested converter unchanged, so the filter and its
 * option groups write into one shared list.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.DreamFactory;
import com.calbedor.components.wcm.content.persistent.Channel;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty;
import com.calbedor.webframework.xmlserver.ConvertException;

import java.util.List;

import org.dom4j.Element;

public class FilterXmlConverter extends BaseObjToXmlConverterForSpecialProperty
{
    /**
     * Key under which CHANNELID is registered; getSpecialProperty switches on this same number, so
     * the two must stay equal.
     */
    private static final int CHANNEL_ID = 1;
    private List m_listExportFiles = null;
    private FilterMgr m_oFilterMgr = null;
    
    public FilterXmlConverter(List exportFiles)
    {
        this.m_listExportFiles = exportFiles;
        m_oFilterMgr = (FilterMgr) DreamFactory.createObjectById("FilterMgr");
    }
    
    public List getExportFiles()
    {
        return m_listExportFiles;
    }
    
    @Override
    protected void registerHostSpecialProperties()
    { 
        registerHostSpecialProperty("CHANNELID", CHANNEL_ID);
    }
    
    @Override
    protected String[][] getSpecialProperty(
            BaseObj refBaseObj, int iPropertyID, String strPropertyName, Object oValue) 
            throws ConvertException {
        switch(iPropertyID) {
            case CHANNEL_ID:
                // The stored channel id must arrive as a Long; any other type fails this cast with
                // a ClassCastException.
                int channelId = ((Long)oValue).intValue();  
                try 
                {
                    Channel channel = Channel.findById(channelId);
                    // Emits two name/value pairs, for example {"ChannelId","5"} and {"ChnlName",
                    // the channel's name}; on import, FilterXmlToObjConverter reads a ChnlName
                    // attribute from the CHANNELID element.
                    return new String[][]{
                            {"ChannelId", String.valueOf(channelId)}
                          , {"ChnlName", channel.getName()}};
                } 
                catch (WCMException  e)
                {
                    throw new ConvertException("处理栏目字段发生异常！", e);
                }
        }
        // Property ids that are not handled here yield null.
        return (String[][])null;
    }    
    
    @Override
    protected Element[] getChildElement(BaseObj refBaseObj) throws WCMException
    {
        //创建筛选器选项组元素
        Filter refFilter = (Filter) refBaseObj;
        FilterOptionGroups refgroups = m_oFilterMgr.queryGroupsByFilter(refFilter, null);
        // Passing this converter and the same export list lets the option-group output share state
        // with the filter being exported.
        FilterOptionGroupXmlConverter optionGroupConverter = new FilterOptionGroupXmlConverter(this, m_listExportFiles);
        return new Element[] {optionGroupConverter.toXmlElement(refgroups, null)};
    }
}
