/*
 * Converts a FilterOptionGroup to XML and nests all of its options as a single child element built
 * by FilterOptionXmlConverter. The export-file list passed in is handed on to that option
 * converter. Picture paths collected while converting options therefore end up in the caller's
 * list.
 */
package com.calbedor.components.wcm.filter;

import com.calbedor.DreamFactory;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import java.util.List;

import org.dom4j.Element;

/**
 * @see FilterOptionGroup To XML
 * 
 * @see FilterXmlConverter
 * 
 */
public class FilterOptionGroupXmlConverter extends BaseObjToXmlConverter {
	/**
	 * 记录与导出对象关联的需要导出的文件
	 */
	private List m_listExportFiles;

	public FilterOptionGroupXmlConverter(
			FilterXmlConverter oFilterXmlConveter, List listExportFiles) {
		m_oFilterXmlConveter = oFilterXmlConveter;
		m_listExportFiles = listExportFiles;
		// FilterMgr is obtained from DreamFactory by id and is used to load each group's options.
		m_oFilterMgr = (FilterMgr) DreamFactory
				.createObjectById("FilterMgr");
	}

	public FilterXmlConverter getFilterXmlConverter() {
		return m_oFilterXmlConveter;
	}

	public List getExportFiles() {
		return m_listExportFiles;
	}

	/**
	 * Loads the group's options through FilterMgr with a null second argument and converts the
	 * whole collection into one element, so the returned array always has length one.
	 */
	protected Element[] getChildElement(BaseObj eLeafObj) throws WCMException {
		// 将该节点下所有的叶子转换出来，然后一一加入到这个对象下。
		FilterOptions options = m_oFilterMgr
				.queryFilterOptionsByGroup((FilterOptionGroup) eLeafObj, null);
		FilterOptionXmlConverter oOptionXmlConverter = new FilterOptionXmlConverter(
				this, m_listExportFiles);

		Element[] childEle = new Element[1];
		childEle[0] = oOptionXmlConverter.toXmlElement(options, null);
		return childEle;
	}

	// ////////////Attribute///////////////
	private FilterXmlConverter m_oFilterXmlConveter = null;

	private FilterMgr m_oFilterMgr = null;
}
