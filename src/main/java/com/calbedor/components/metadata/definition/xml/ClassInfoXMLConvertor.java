/*
 * Serializes a classification node to XML, with the node's children placed beneath it as a nested
 * element.
 */
package com.calbedor.components.metadata.definition.xml;

import com.calbedor.components.metadata.definition.ClassInfo;
import com.calbedor.components.metadata.definition.ClassInfos;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import org.dom4j.Element;

public class ClassInfoXMLConvertor extends BaseObjToXmlConverter
{
	/* (non-Javadoc)
	 * @see com.calbedor.infra.persistent.BaseObjToXmlConverter#getChildElement(com.calbedor.infra.persistent.BaseObj)
	 */
	protected Element[] getChildElement(BaseObj obj) throws WCMException
	{
		// Rejects a null object or one that is not a ClassInfo with a localized exception.
		if(obj == null)
			throw new WCMException(I18NMessage.get(ClassInfoXMLConvertor.class,"ClassInfoXMLConvertor.label1","需要生成XML的对象为空！不能处理其子节点"));
		if(!(obj instanceof ClassInfo))
			throw new WCMException(I18NMessage.get(ClassInfoXMLConvertor.class,"ClassInfoXMLConvertor.label2","需要生成XML的对象不是 ClassInfo 对象！不能处理其子节点"));
		ClassInfo classInfo = (ClassInfo)obj; 
		ClassInfos classInfos = classInfo.getChildren();
		Element [] elems = new Element[1];
		// Always returns exactly one element: the children collection serialized by a new instance
		// of this converter.
		ClassInfoXMLConvertor convertor = new ClassInfoXMLConvertor();
		elems[0] = convertor.toXmlElement(classInfos, null);
		return elems;
	}

}
