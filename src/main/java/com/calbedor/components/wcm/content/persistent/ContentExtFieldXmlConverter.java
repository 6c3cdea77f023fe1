/*
 * Converts a ContentExtField to XML, giving it one child element that describes its linked
 * ExtendedField. The child is built by a nested converter, which looks up the definition by
 * EXTFIELDID for the current login user and adds a localized Description attribute. The nested
 * converter adds no children of its own.
 */
package com.calbedor.components.wcm.content.persistent;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.content.ExtendedFields;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import org.dom4j.Element;

/**
 * 用于将选定的扩展字段转换成XML表示 
 *
 */
public class ContentExtFieldXmlConverter extends BaseObjToXmlConverter {
	/**
	 * ChildConverter keeps no fields, so one static instance serves every conversion.
	 */
	private static ChildConverter m_childConverter = new ChildConverter();
	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjToXmlConverter#getChildElement(com.calbedor.infra.persistent.BaseObj)
	 */
	@Override
	protected Element[] getChildElement(BaseObj obj) throws WCMException {
		ContentExtField contentExtField = (ContentExtField)obj;
		Element phEl = getPhysicalInfoEl(contentExtField.getExtFieldId());
		return new Element[]{phEl};
	}
	
	private Element getPhysicalInfoEl(int extFieldId) throws WCMException {
		return m_childConverter.converte(extFieldId);
	}
	
	private static class ChildConverter extends BaseObjToXmlConverter{
		@Override
		protected Element[] getChildElement(BaseObj obj) {return null;}
		public Element converte(int extFieldId) throws WCMException{
			// The single id is turned into a string because findByIds takes a comma-separated id
			// list.
			ExtendedFields xfields = ExtendedFields.findByIds(ContextHelper.getLoginUser(),extFieldId+"");
			Element el = toXmlElement(xfields, null);
			el.addAttribute("Description", I18NMessage.get(ContentExtFieldXmlConverter.class,"ContentExtFieldXmlConverter.label1","扩展字段的具体信息"));
			return el;
		}
	}
}
