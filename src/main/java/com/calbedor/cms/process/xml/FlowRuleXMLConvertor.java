/*
 * Turns one flow rule into two child elements, its conditions first and its actions second, both
 * rendered by a new ObjToXmlConverter.
 */
package com.calbedor.cms.process.xml;

import com.calbedor.cms.process.definition.FlowRule;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class FlowRuleXMLConvertor extends BaseObjToXmlConverter {

	@Override
	protected Element[] getChildElement(BaseObj obj) throws WCMException {
		FlowRule rule = (FlowRule) obj;
		Element[] elements = new Element[2];
		ObjToXmlConverter converter = new ObjToXmlConverter();

		// null is passed to getConditions and getActions, where the node converter passes a user
		// to its lookups.
		elements[0] = converter.toXmlElement(rule.getConditions(null), null);
		elements[1] = converter.toXmlElement(rule.getActions(null), null);
		return elements;
	}

}
