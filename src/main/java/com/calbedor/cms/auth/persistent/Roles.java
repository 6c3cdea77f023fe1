/*
 * Roles is the list type for Role rows, binding CMSBaseObjs to the WCMROLE table, the ROLEID key
 * and the Role class. RoleUserCacheMgr keeps such lists as cache entries, and Role.changeOrder
 * reads one to find positions.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Roles extends com.calbedor.cms.content.CMSBaseObjs
{
	public Roles(User loginUser)
    {
        super(loginUser);

    }
    public Roles(User loginUser, int iPageSize, int iCurrPage)
    {
    	super(loginUser,iPageSize, iCurrPage);
    }

	@Override
    protected String getDbTableName()
    {
        return Role.DB_TABLE_NAME ;
    }

	@Override
    public String getIdFieldName()
    {
        return Role.DB_ID_NAME ;
    }

	@Override
    public Class getElementClass()
    {
        return Role.class ;
    }

	@Override
    public BaseObjs newInstance()
        throws Exception
    {
        Roles rts = new Roles( currUser );
        return (BaseObjs)rts;
    }

	public static final Roles findByIds(User user, String ids)
    {
        Roles r = createNewInstance(user);
        // A null or empty id string gives an empty list rather than an error; otherwise the whole
        // string is passed to addElement as is.
        if(ids == null || ids.length()<=0)
        	return r;
        r.addElement(ids);
        return r;
    }

	public static final Roles openWCMObjs(User user,WCMFilter Filter)
        throws WCMException
    {
    	Roles r = createNewInstance(user);
    	// open runs the filter query; its WCMException propagates to the caller.
    	r.open(Filter);
        return r;
    }

	public static Roles createNewInstance(User user)
    {
        return new Roles(user);
    }
}
