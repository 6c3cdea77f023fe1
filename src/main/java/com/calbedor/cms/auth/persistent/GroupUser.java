/*
 * Represents one row of the WCMGRPUSER table, which records that a user belongs to a group and
 * whether that user administers it. Besides the id accessors, it exposes the ISADMINISTRATOR
 * column both as a boolean and as an int. The group cache managers cast incoming notifications to
 * this type. isValid and insert guard the add path, and the static finders wrap BaseObj lookups
 * with this class.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class GroupUser extends CMSObj
{
    public static final int OBJ_TYPE = -1209578322;
    public static final String DB_TABLE_NAME = "WCMGRPUSER";
    public static final String DB_ID_NAME = "GRPUSERID";

    public GroupUser()
    {
    }

    public String getDbTableName()
    {
        return "WCMGRPUSER";
    }

    public String getIdFieldName()
    {
        return "GRPUSERID";
    }

    public int getWCMType()
    {
        return -1209578322;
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

    public int getUserId()
    {
        return getPropertyAsInt("USERID", 0);
    }

    public boolean setUserId(int userId)
        throws WCMException
    {
        return setProperty("USERID", userId);
    }

    public boolean isAdministrator()
    {
        // Boolean view of the flag, read by GroupAdminsCacheMgr on add and delete; a missing value
        // counts as false.
        return getPropertyAsBoolean("ISADMINISTRATOR", false);
    }

    public int getIsAdministrator()
    {
        // Integer view of the same column, 0 when absent; the setter takes this int form, for
        // example 1 to mark an administrator.
        return getPropertyAsInt("ISADMINISTRATOR", 0);
    }

    public boolean setIsAdministrator(int isAdministra)
        throws WCMException
    {
        return setProperty("ISADMINISTRATOR", isAdministra);
    }

    public boolean isValid()
        throws WCMException
    {
        // A new row must have GROUPID, USERID and ISADMINISTRATOR all present, and each missing
        // one fails with code 1106; an existing row with no changed property fails with code 1107.
        if(isAddMode())
        {
            if(getAllProperty().get("GROUPID") == null)
                throw new WCMException(1106, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupUser.class, "GroupUser.label1", "\u5C5E\u6027GroupId\u6CA1\u6709\u8BBE\u7F6E(GroupUser.isValid)"));
            if(getAllProperty().get("USERID") == null)
                throw new WCMException(1106, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupUser.class, "GroupUser.label2", "\u5C5E\u6027UserId\u6CA1\u6709\u8BBE\u7F6E(GroupUser.isValid)"));
            if(getAllProperty().get("ISADMINISTRATOR") == null)
                throw new WCMException(1106, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupUser.class, "GroupUser.label3", "\u5C5E\u6027IsAdministrator\u6CA1\u6709\u8BBE\u7F6E(GroupUser.isValid)"));
        } else
        if(!isModified())
            throw new WCMException(1107, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupUser.class, "GroupUser.label4", "\u5BF9\u8C61\u5C5E\u6027\u6CA1\u6709\u66F4\u6539(GroupUser.isValid)"));
        return true;
    }

    public void insert(User user)
        throws WCMException
    {
        // Runs only in add mode with a property map: the creator and creation time are filled only
        // when absent, and then the base insert runs; otherwise the call is silently skipped.
        if(isAddMode() && getAllProperty() != null)
        {
            if(getAllProperty().get("CRUSER") == null)
                setCrUser(user);
            if(getAllProperty().get("CRTIME") == null)
                setCrTime();
            super.insert(user);
        }
    }

    public static final GroupUser findById(int mid)
        throws WCMException
    {
        // Ids of zero or below give null without a lookup.
        if(mid <= 0)
            return null;
        else
            return (GroupUser)BaseObj.findById(com.calbedor.cms.auth.persistent.GroupUser.class, mid);
    }

    public static final GroupUser createNewInstance()
        throws WCMException
    {
        return (GroupUser)BaseObj.createNewInstance(com.calbedor.cms.auth.persistent.GroupUser.class);
    }

    public static final GroupUser findByKey(Object key)
        throws WCMException
    {
        return (GroupUser)BaseObj.findByKey(com.calbedor.cms.auth.persistent.GroupUser.class, key);
    }
}
