/*
 * Collection of Layout objects backed by the XWCMLAYOUT table and its LAYOUTID key, built on the
 * CMS object-list base class for a given user and optionally paged. The static helpers first
 * create an empty list for the user, then fill it either from an id string or by opening a filter
 * query.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Layouts extends CMSBaseObjs
{
    public Layouts(com.calbedor.cms.auth.persistent.User user)
    {
        super(user);
    }

    public Layouts(com.calbedor.cms.auth.persistent.User user, int pageIndex, int pageSize)
    {
        super(user, pageIndex, pageSize);
    }

    protected String getDbTableName()
    {
        return "XWCMLAYOUT";
    }

    public String getIdFieldName()
    {
        return "LAYOUTID";
    }

    public Class getElementClass()
    {
        return Layout.class;
    }

    public final static Layouts findByIds(com.calbedor.cms.auth.persistent.User user, String ids)
    {
        Layouts layouts = createNewInstance(user);
        // A null or empty id string yields an empty collection rather than an error; both branches
        // return the same instance.
        if (ids != null && ids.length() > 0)
        {
            layouts.addElement(ids);
            return layouts;
        }
        else
        {
            return layouts;
        }
    }
    public final static Layouts openWCMObjs(com.calbedor.cms.auth.persistent.User user,WCMFilter filter) throws WCMException
    {
    	Layouts zgroups = createNewInstance(user);
        // open runs the filter's query and loads the matching rows into the new collection before
        // it is returned.
        zgroups.open(filter);
        return zgroups;
    }
    public static Layouts createNewInstance(com.calbedor.cms.auth.persistent.User user)
    {
        return new Layouts(user);
    }

    /**
     * Creates a new, empty collection for the same currUser as this one.
     */
    public BaseObjs newInstance() throws Exception
    {
        return new Layouts(currUser);
    }
}
