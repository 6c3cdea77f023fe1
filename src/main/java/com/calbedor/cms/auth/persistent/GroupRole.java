/*
 * Represents one row of the WCMGRPROLE table, which ties a role id to a group id, on top of the
 * CMSObj persistence base. The table, id column and type code returned by the instance methods
 * repeat the static constants, and the static finders wrap BaseObj lookups with this class.
 * isValid and insert guard the add path: a new row must carry both ids, and the creator and
 * creation time are filled in just before the base insert.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class GroupRole extends CMSObj
{
    public static final int OBJ_TYPE = -1243208931;
    public static final String DB_TABLE_NAME = "WCMGRPROLE";
    public static final String DB_ID_NAME = "GRPROLEID";

    public GroupRole()
    {
    }

    public String getDbTableName()
    {
        return "WCMGRPROLE";
    }

    public String getIdFieldName()
    {
        return "GRPROLEID";
    }

    public int getWCMType()
    {
        return -1243208931;
    }

    public int getRoleId()
    {
        return getPropertyAsInt("ROLEID", 0);
    }

    public boolean setRoleId(int roleId)
        throws WCMException
    {
        return setProperty("ROLEID", roleId);
    }

    public int getGroupId()
    {
        return getPropertyAsInt("GROUPID", 0);
    }

    public boolean setGroupId(int groupId)
        throws WCMException
    {
        return setProperty("GROUPID", groupId);
    }

    public boolean isValid()
        throws WCMException
    {
        // A new row needs both ROLEID and GROUPID present in the property map; an existing row
        // passes only if some property was changed, and otherwise an exception is thrown.
        if(isAddMode())
        {
            if(getAllProperty().get("ROLEID") == null)
                throw new WCMException("\u5C5E\u6027RoleId\u6CA1\u6709\u8BBE\u7F6E");
            if(getAllProperty().get("GROUPID") == null)
                throw new WCMException("\u5C5E\u6027GroupId\u6CA1\u6709\u8BBE\u7F6E");
        } else
        if(!isModified())
            throw new WCMException("\u5BF9\u8C61\u5C5E\u6027\u6CA1\u6709\u66F4\u6539");
        return true;
    }

    public void insert(User user)
        throws WCMException
    {
        // Outside add mode, or with no property map, the call does nothing and raises no error.
        // CRUSER and CRTIME already set by the caller are kept.
        if(isAddMode() && getAllProperty() != null)
        {
            if(getAllProperty().get("CRUSER") == null)
                setCrUser(user);
            if(getAllProperty().get("CRTIME") == null)
                setCrTime();
            super.insert(user);
        }
    }

    public static final GroupRole findById(int mid)
        throws WCMException
    {
        // Ids of zero or below return null at once, without a lookup.
        if(mid <= 0)
            return null;
        else
            return (GroupRole)BaseObj.findById(com.calbedor.cms.auth.persistent.GroupRole.class, mid);
    }

    public static final GroupRole createNewInstance()
        throws WCMException
    {
        return (GroupRole)BaseObj.createNewInstance(com.calbedor.cms.auth.persistent.GroupRole.class);
    }

    public static final GroupRole findByKey(Object key)
        throws WCMException
    {
        return (GroupRole)BaseObj.findByKey(com.calbedor.cms.auth.persistent.GroupRole.class, key);
    }
}
