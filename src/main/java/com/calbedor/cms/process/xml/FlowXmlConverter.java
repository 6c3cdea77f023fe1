/*
 * Renders a flow as two child elements: its node collection converted by FlowNodeXmlConverter,
 * then the flow-level rules converted by FlowRuleXMLConvertor.
 */
package com.calbedor.cms.process.xml;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.definition.Flow;
import com.calbedor.cms.process.definition.FlowNodes;
import com.calbedor.cms.process.definition.FlowRules;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;

import org.dom4j.Element;

public class FlowXmlConverter extends BaseObjToXmlConverter {
	@Override
	protected Element[] getChildElement(BaseObj obj) throws WCMException {
		Flow flow = (Flow) obj;
		Element[] elements = new Element[2];
		FlowNodes nodes = flow.getFlowNodes(User.getSystem());
		elements[0] = (new FlowNodeXmlConverter()).toXmlElement(nodes, null);
		// Rules are looked up for the flow itself here, while FlowNodeXmlConverter uses the same
		// finder with a node.
		FlowRules rules = FlowRules.findOf(User.getSystem(), flow);
		elements[1] = (new FlowRuleXMLConvertor()).toXmlElement(rules, null);
		return elements;
	}
}
