/*
 * Adds to a role's XML a child element listing the role's users with their UserId and UserName.
 * The users come from the RoleMgr that the factory builds under the id "RoleMgr".
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.RoleMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class RoleXmlConverter extends BaseObjToXmlConverter
{
	private RoleMgr m_rolemgr = null;
	
	public RoleXmlConverter()
	{
		m_rolemgr = (RoleMgr)DreamFactory.createObjectById("RoleMgr");
	}
    protected Element[] getChildElement(BaseObj baseObj) throws WCMException 
    {
        // The object must be a Role; any other type fails the cast.
        Role role = (Role)baseObj;
        Users users = m_rolemgr.getUsers(role, null);		
        ObjToXmlConverter xmlConverter = new ObjToXmlConverter();
        return new Element[] {
        		xmlConverter.toXmlElement(users,"UserId,UserName")
        };
    }
}
