/*
 * Converts a filter object to XML for export, on top of the base special-property converter. The
 * CHANNELID field is registered as special and expanded into a channel id plus the channel's name.
 * Each filter also gets one child element holding its option groups, produced by
 * FilterOptionGroupXmlConverter. The file list given to the constructor is passed on to that child
 * converter, so files referenced during export end up in the caller's list.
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

/**
 * 条件过滤器的Xml格式转换器
 * 
 * <p>
 * <b>注:</b>对于<code>this.m_listExportFiles</code>的访问，注意线程间访问的同步问题
 * </p>
 * 
 */
public class FilterXmlConverter extends BaseObjToXmlConverterForSpecialProperty {
	/**
	 * CHANNELID is registered under this id, and getSpecialProperty switches on the same value, so
	 * the two must stay in step.
	 */
	private final static int CHANNEL_ID = 1;
	/**
	 * <p>
	 * 处理分类单元上关联的图片文件或者是其​​它文件
	 * </p>
	 */
	private List m_listExportFiles;
	private FilterMgr m_oFilterMgr = null;

	/**
	 * 构造器
	 * 
	 * @param listExportFiles
	 *            列举出所有的导出对象所引用的文件列表的Object容器
	 */
	public FilterXmlConverter(List listExportFiles) {
		m_listExportFiles = listExportFiles;
		// The manager comes from DreamFactory once per converter and is reused by getChildElement
		// for every exported filter.
		m_oFilterMgr = (FilterMgr) DreamFactory.createObjectById("FilterMgr");
	}

	/**
	 * <p>
	 * 处理分类单元上关联的图片文件或者是其​​它文件
	 * </p>
	 * 
	 * @return List 列举此分类学的导出对象所引用的文件列表的Object容器
	 */
	public List getExportFiles() {
		return m_listExportFiles;
	}

	/**
	 * 注册特殊处理的字段类型
	 */
	protected void registerHostSpecialProperties() {
		registerHostSpecialProperty("CHANNELID", CHANNEL_ID);
	}

	/**
	 * 处理对象的特殊属性
	 */
	protected String[][] getSpecialProperty(BaseObj obj, int propertyId,
			String propertyName, Object value) throws ConvertException {
		switch (propertyId) {
		case CHANNEL_ID:
			// The CHANNELID value is expected as a Long and is narrowed to int for the channel
			// lookup.
			int nChnlId = ((Long) value).intValue();
			try {
				Channel channel = Channel.findById(nChnlId);
				// The channel name is exported next to the id so an import can map it back by name
				// in the target site, as FilterXmlToObjConverter does with ChnlName.
				return new String[][] {
						{ "ChannelId", String.valueOf(nChnlId) },
						{ "ChnlName", channel.getName() } };
			} catch (WCMException e) {
				throw new ConvertException("处理栏目字段发生异常！", e);
			}
		default:
			// Any property id not registered above yields null.
			return (String[][]) null;
		}
	}
	
	protected Element[] getChildElement (BaseObj obj) throws WCMException {
		FilterOptionGroups groups = m_oFilterMgr.queryGroupsByFilter((Filter)obj, null);
		FilterOptionGroupXmlConverter optionGroupConverter = new FilterOptionGroupXmlConverter(this, m_listExportFiles);
		// All groups of the filter are wrapped into a single child element, sharing this converter
		// and the export file list.
		return new Element[] { optionGroupConverter.toXmlElement(groups, null) };
	}
}
