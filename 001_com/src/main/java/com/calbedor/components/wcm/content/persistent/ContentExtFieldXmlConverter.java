/*
 * Converts a ContentExtField to XML with one child element that describes its linked
 * ExtendedField. getChildElement reads the ExtFieldId and passes it to a shared nested converter.
 * That converter loads the definition by id as the login user from ContextHelper, turns it into an
 * element with toXmlElement, and tags it with a localized Description attribute.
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
 * 内容对象扩展字段的XMLConverter
 * 
 */
public class ContentExtFieldXmlConverter extends BaseObjToXmlConverter
{
	/**
	 * One static instance is shared by every converter of this class.
	 */
	private static ChildConverter m_childConverter = new ChildConverter();

    protected Element[] getChildElement( BaseObj _baseObj ) throws WCMException
    {
        ContentExtField extField = (ContentExtField) _baseObj;
		//Physical ID
		Element physical = getPhysicalInfoEl(extField.getExtFieldId());
		return new Element[]{physical};
    }

	//Physical ID
	private Element getPhysicalInfoEl (int _nPhysicalId)throws WCMException{
		return m_childConverter.converte(_nPhysicalId);
	}

	//扩展字段的子节点转换器
	private static class ChildConverter extends BaseObjToXmlConverter{
		protected Element[] getChildElement(BaseObj _baseObj){
			// The nested element contributes no child elements of its own.
			return null;
		}
		public Element converte(int _nId) throws WCMException{
			Element element = toXmlElement(
				ExtendedFields.findByIds(ContextHelper.getLoginUser(),
						""+_nId),null);
			element.addAttribute("Description",I18NMessage.get(ContentExtFieldXmlConverter.class, "ContentExtFieldXmlConverter.label1", "扩展字段的具体信息"));
			return element;
		}
	}
}
