/*
 * Collection type for GroupRole rows of the WCMGRPROLE table, built on CMSBaseObjs. The static
 * helpers fetch by an id string or by a WCMFilter, or create an empty instance, each passing this
 * class to the base factory methods and casting the result.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupRoles extends CMSBaseObjs
{
    public GroupRoles(User user)
    {
        super(user);
    }

    public GroupRoles(User user, int baseTime, int baseSiteId)
    {
        super(user, baseTime, baseSiteId);
    }

    protected String getDbTableName()
    {
        return "WCMGRPROLE";
    }

    public String getIdFieldName()
    {
        return "GRPROLEID";
    }

    public Class getElementClass()
    {
        return com.calbedor.cms.auth.persistent.GroupRole.class;
    }

    public BaseObjs newInstance()
        throws Exception
    {
        // The copy is built with the one-argument constructor, so only the current user is passed
        // on to the new instance.
        return new GroupRoles(currUser);
    }

    public static final GroupRoles findByIds(User user, String strIDs)
        throws WCMException
    {
        // strIDs must be non-null, since length() is called on it; an empty string is rejected
        // with error code 10 rather than returning an empty collection.
        if(strIDs.length() <= 0)
            throw new WCMException(10, I18NMessage.get(com.calbedor.cms.auth.persistent.GroupRoles.class, "GroupRoles.label1", "\u6307\u5B9A\u5BF9\u8C61ID\u5E8F\u5217\u65E0\u6548\uff01"));
        else
            return (GroupRoles)CMSBaseObjs.findWCMObjsByIds(user, com.calbedor.cms.auth.persistent.GroupRoles.class, strIDs);
    }

    public static final GroupRoles openWCMObjs(User user, WCMFilter filter)
        throws WCMException
    {
        return (GroupRoles)CMSBaseObjs.openWCMObjs(user, com.calbedor.cms.auth.persistent.GroupRoles.class, filter);
    }

    public static GroupRoles creatNewInstance(User user)
        throws WCMException
    {
        return (GroupRoles)CMSBaseObjs.createInstance(user, com.calbedor.cms.auth.persistent.GroupRoles.class);
    }
}
