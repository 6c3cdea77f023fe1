/*
 * Supplies the child elements written under a group's XML element: the group's users with their
 * UserId and UserName fields, and, when withChildren is set, its child groups converted by this
 * same converter. The GroupMgr used for the user lookup is obtained once from DreamFactory in the
 * constructor.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.auth.domain.GroupMgr;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.BaseObjToXmlConverter;
import com.calbedor.infra.persistent.ObjToXmlConverter;

import org.dom4j.Element;

public class GroupXmlConverter extends BaseObjToXmlConverter
{
    private boolean m_bWithChildren = false;
    private GroupMgr m_groupmgr;

    public GroupXmlConverter()
    {
        m_groupmgr = (GroupMgr)DreamFactory.createObjectById("GroupMgr");
    }

    protected Element[] getChildElement(BaseObj obj)
        throws WCMException
    {
        Group group = (Group)obj;
        Users users = m_groupmgr.getUsers(group, null);
        Element userRoot = (new ObjToXmlConverter()).toXmlElement(users, "UserId,UserName");
        if(isWithChildren())
        {
            // Child groups are read as the system user and passed to this converter's own
            // toXmlElement with null as the field list.
            Groups groups = group.getChildren(User.getSystem());
            Element groupRoot = toXmlElement(groups, null);
            // The users element always comes first in the array and the child groups element
            // second.
            return (new Element[] {
                userRoot, groupRoot
            });
        } else
        {
            return (new Element[] {
                userRoot
            });
        }
    }

    public boolean isWithChildren()
    {
        return m_bWithChildren;
    }

    public void setWithChildren(boolean bWithChildren)
    {
        m_bWithChildren = bWithChildren;
    }
}
