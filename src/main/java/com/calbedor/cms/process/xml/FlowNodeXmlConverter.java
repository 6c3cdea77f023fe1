/*
 * Builds the XML child elements for one flow node: its operator users, operator groups, branches,
 * rules and fields, in that order. getChildElement stores the node and a new ObjToXmlConverter in
 * instance fields, and the private helpers read both, so they only work after that call has set
 * them. Users, groups and branches are looked up through the node with the static system user.
 * Rules and fields are found with FlowRules.findOf and FlowNodeFields.findOf, and rules are
 * converted by FlowRuleXMLConvertor.
 */
package com.calbedor.cms.process.xml;

import com.calbedor.cms.auth.persistent.Groups;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.definition.FlowNode;
import com.calbedor.cms.process.definition.FlowNodeBranchs;
import com.calbedor.cms.process.definition.FlowNodeFields;
import com.calbedor.cms.process.definition.FlowRules;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class FlowNodeXmlConverter extends BaseObjToXmlConverter {
	/**
	 * converter
	 */
	private ObjToXmlConverter m_converter;

	/**
	 * node
	 */
	private FlowNode m_currNode;

	public FlowNodeXmlConverter() {

	}

	/**
	 * Overwrites both fields on every call, so one instance holds the state of the last node
	 * passed in.
	 */
	protected Element[] getChildElement(BaseObj obj) throws WCMException {
		m_currNode = (FlowNode) obj;
		m_converter = new ObjToXmlConverter();
		return new Element[] { getUserElement(), getGroupElement(),
				getBranchElement(), getRuleElement(), getFieldsElement() };
	}

	/**
	 * 
	 * @return UsersXMLElement
	 * @throws WCMException
	 */
	private Element getUserElement() throws WCMException {
		Users users = m_currNode.getOperUsers(m_currUser);
		return m_converter.toXmlElement(users, "UserId,UserName");
	}

	/**
	 * 
	 * @return GroupsXMLElement
	 * @throws WCMException
	 */
	private Element getGroupElement() throws WCMException {
		Groups groups = m_currNode.getOperGroups(m_currUser);
		return m_converter.toXmlElement(groups, "GroupId");
	}

	/**
	 * 
	 * @return BranchXMLElement
	 * @throws WCMException
	 */
	private Element getBranchElement() throws WCMException {
		FlowNodeBranchs branchs = m_currNode.getBranchs(m_currUser);
		return m_converter.toXmlElement(branchs, null);
	}

	/**
	 * Rules go through FlowRuleXMLConvertor rather than m_converter, so each rule is rendered as
	 * its conditions and actions.
	 */
	private Element getRuleElement() throws WCMException {
		FlowRules rules = FlowRules.findOf(User.getSystem(), m_currNode);
		return new FlowRuleXMLConvertor().toXmlElement(rules, null);
	}

	/**
	 * 
	 * @return FieldsXMLElement
	 * @throws WCMException
	 */
	private Element getFieldsElement() throws WCMException {
		FlowNodeFields fields = FlowNodeFields.findOf(User.getSystem(),
				m_currNode);
		return m_converter.toXmlElement(fields, null);
	}

	/**
	 * Static and set once at class load to the system user, so all lookups here run as that user
	 * and not as any caller.
	 */
	private static User m_currUser = User.getSystem();
}
