/*
 * Collection type for Group rows of the WCMGROUP table on CMSBaseObjs; its static helpers build
 * instances directly with the constructor rather than through base factory methods.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Groups extends CMSBaseObjs
{

    public Groups(User user)
    {
        super(user);
    }

    public Groups(User user, int baseTime, int baseSiteId)
    {
        super(user, baseTime, baseSiteId);
    }

    protected String getDbTableName()
    {
        return "WCMGROUP";
    }

    public String getIdFieldName()
    {
        return "GROUPID";
    }

    public Class getElementClass()
    {
        return com.calbedor.cms.auth.persistent.Group.class;
    }

    public BaseObjs newInstance()
        throws Exception
    {
        return new Groups(currUser);
    }

    public static final Groups findByIds(User user, String ids)
    {
        Groups groups = createNewInstance(user);
        // Unlike findByIds in GroupRoles and GroupUsers, a null or empty id string gives an empty
        // collection rather than an exception; otherwise the whole string is passed to addElement
        // as one argument.
        if(ids == null || ids.length() <= 0)
        {
            return groups;
        } else
        {
            groups.addElement(ids);
            return groups;
        }
    }

    public static final Groups openWCMObjs(User user, WCMFilter filter)
        throws WCMException
    {
        Groups groups = createNewInstance(user);
        // The filter is handed straight to open, and each call creates a new Groups.
        groups.open(filter);
        return groups;
    }

    public static Groups createNewInstance(User user)
    {
        return new Groups(user);
    }
}
