/*
 * Collection type for GroupUser rows of the WCMGRPUSER table on CMSBaseObjs. Its static helpers
 * fetch by an id string or a WCMFilter, or create an empty instance, each passing this class to
 * the base factory and casting the result.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupUsers extends CMSBaseObjs
{
    public GroupUsers(User user)
    {
        super(user);
    }

    public GroupUsers(User user, int baseTime, int baseSiteId)
    {
        super(user, baseTime, baseSiteId);
    }

    protected String getDbTableName()
    {
        return "WCMGRPUSER";
    }

    public String getIdFieldName()
    {
        return "GRPUSERID";
    }

    public Class getElementClass()
    {
        return com.calbedor.cms.auth.persistent.GroupUser.class;
    }

    public BaseObjs newInstance()
        throws Exception
    {
        // Built with the one-argument constructor, so only the current user is carried over to the
        // new instance.
        return new GroupUsers(currUser);
    }

    public static final GroupUsers findByIds(User user, String strIDs)
        throws WCMException
    {
        // strIDs must not be null because length() is called on it; an empty string fails with
        // code 10 instead of yielding an empty collection.
        if(strIDs.length() <= 0)
            throw new WCMException(10, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupUsers.class, "GroupUsers.label1", "\u6307\u5B9A\u5BF9\u8C61ID\u5E8F\u5217\u65E0\u6548\uff01"));
        else
            return (GroupUsers)CMSBaseObjs.findWCMObjsByIds(user, com.calbedor.cms.auth.persistent.GroupUsers.class, strIDs);
    }

    public static final GroupUsers openWCMObjs(User user, WCMFilter filter)
        throws WCMException
    {
        return (GroupUsers)CMSBaseObjs.openWCMObjs(user, com.calbedor.cms.auth.persistent.GroupUsers.class, filter);
    }

    public static GroupUsers creatNewInstance(User user)
        throws WCMException
    {
        return (GroupUsers)CMSBaseObjs.createInstance(user, com.calbedor.cms.auth.persistent.GroupUsers.class);
    }
}
