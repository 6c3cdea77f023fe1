/*
 * Collection of Master objects backed by XWCMMASTER and its MASTERID key, built for a given user
 * and optionally paged. The static helpers create an empty list and fill it either from an id
 * string or by opening a filter query. MasterReformTool and MasterServiceProvider use both
 * helpers.
 */
package com.calbedor.components.common.publish.widget;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Masters extends CMSBaseObjs
{
    public Masters(com.calbedor.cms.auth.persistent.User user)
    {
        super(user);
    }

    public Masters(com.calbedor.cms.auth.persistent.User user, int pageIndex, int pageSize)
    {
        super(user, pageIndex, pageSize);
    }

    protected String getDbTableName()
    {
        return "XWCMMASTER";
    }

    public String getIdFieldName()
    {
        return "MASTERID";
    }

    public Class getElementClass()
    {
        return Master.class;
    }

    public final static Masters findByIds(com.calbedor.cms.auth.persistent.User user, String ids)
    {
        Masters masters = createNewInstance(user);
        // A null or empty id string gives an empty collection, so a caller such as delete gets
        // nothing to act on instead of an error.
        if (ids != null && ids.length() > 0)
        {
            masters.addElement(ids);
            return masters;
        }
        else
        {
            return masters;
        }
    }
    public final static Masters openWCMObjs(com.calbedor.cms.auth.persistent.User user,WCMFilter filter) throws WCMException
    {
    	Masters zgroups = createNewInstance(user);
        // open runs the filter query and fills this new collection, so the returned list already
        // holds the matching masters.
        zgroups.open(filter);
        return zgroups;
    }
    public static Masters createNewInstance(com.calbedor.cms.auth.persistent.User user)
    {
        return new Masters(user);
    }

    /**
     * Returns a new, empty collection for the same currUser.
     */
    public BaseObjs newInstance() throws Exception
    {
        return new Masters(currUser);
    }
}
