/*
 * Supplies the child XML elements for a Template when BaseObjToXmlConverter converts it, producing
 * one element from the template's TempApdRels.
 */
package com.calbedor.components.common.publish.persistent.template;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class TemplateXmlConverter extends BaseObjToXmlConverter{

	@Override
	protected Element[] getChildElement(BaseObj obj)
			throws WCMException {
		// Any BaseObj that is not a Template fails here with ClassCastException.
		Template template = (Template)obj;
		TempApdRels apdRels =  template.getApdRels(null);
		ObjToXmlConverter converter = new ObjToXmlConverter();
		// The relations are converted as a whole into one root element, so the returned array
		// always has length one.
		Element root  = converter.toXmlElement(apdRels,null);
		return new Element[]{root};
	}
	
	

}
