package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.ContextHelper;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.WCMFilter;

import org.dom4j.Element;

/**
 * 页面风格XML转换器：页面风格的属性，以及它的风格项（StyleItem）作为子元素
 */
public class PageStyleXmlConverter extends BaseObjToXmlConverter
{
	protected Element[] getChildElement(BaseObj _oBaseObj) throws WCMException
	{
		// A null object is an error (code 10). Any other type simply has no child elements.
		if (_oBaseObj == null)
		{
			throw new WCMException(10, "无效的对象[null]!");
		}
		if (!(_oBaseObj instanceof PageStyle))
		{
			return null;
		}
		PageStyle oPageStyle = (PageStyle) _oBaseObj;
		// Selects the style items owned by this page style. The two placeholders are bound in
		// order: type at 0, id at 1.
		WCMFilter oFilter = new WCMFilter("", "StyleObjType=? and StyleObjId=?", "");
		oFilter.addSearchValues(0, oPageStyle.getWCMType());
		oFilter.addSearchValues(1, oPageStyle.getId());
		StyleItems oStyleItems = StyleItems.openWCMObjs(ContextHelper.getLoginUser(), oFilter);
		// The whole item collection becomes one child element.
		return new Element[] { toXmlElement(oStyleItems, null) };
	}
}
