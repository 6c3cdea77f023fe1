/*
 * Serializes metadata field definitions to XML and emits the ClassId property as a readable
 * classification path in place of its numeric id. The property is registered under a local id, and
 * the special-property hook turns the stored number into names joined from the top ancestor down.
 * Fields get no child elements.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty;
import com.calbedor.webframework.xmlserver.ConvertException;

import org.dom4j.Element;

public class MetaDBFieldXMLConvertor extends
		BaseObjToXmlConverterForSpecialProperty
{
	/**
	 * Local id under which the ClassId property is registered and recognized in the switch below.
	 */
	private final static int ClassId = 0x0001;

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty#getSpecialProperty(com.calbedor.infra.persistent.BaseObj, int, java.lang.String, java.lang.Object)
	 */
	protected String[][] getSpecialProperty(BaseObj host,
			int simplePropertyId, String sName, Object value)
			throws ConvertException
	{
		// A null result leaves the value to default handling: other property ids, non-numeric
		// values and unknown ids all return null.
		switch(simplePropertyId)
		{
		case ClassId:
			if(value != null && value instanceof Number)
			{
				try
				{
					ClassInfo info = ClassInfo.findById(((Number)value).intValue());
					if(info == null)
						return null;
					String sClassPath = info.getName();
					ClassInfo comClassInfo = info.getParent();
					while(comClassInfo != null)
					{
						// Ancestor names are put in front, so a node "Leaf" under "Sub" under
						// "Root" gives "Root\Sub\Leaf".
						sClassPath = comClassInfo.getName() + "\\" + sClassPath;
						comClassInfo = comClassInfo.getParent();
					}
					// The path comes back as a single row holding a single value.
					return new String[][]{{sClassPath}};					
				}
				catch(Exception e)
				{
					// Failures during the lookup are rethrown as a conversion exception carrying
					// the cause.
					throw new ConvertException(I18NMessage.get(MetaDBFieldXMLConvertor.class,"MetaDBFieldXMLConvertor.label1","处理分类法字段发生异常！"),e);
				}
			}
		break;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjToXmlConverterForSpecialProperty#registerHostSpecialProperties()
	 */
	protected void registerHostSpecialProperties()
	{
		registerHostSpecialProperty("ClassId", ClassId);

	}

	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjToXmlConverter#getChildElement(com.calbedor.infra.persistent.BaseObj)
	 */
	protected Element[] getChildElement(BaseObj obj) throws WCMException
	{
		// Null means no child elements are written for a field.
		return null;
	}

}
