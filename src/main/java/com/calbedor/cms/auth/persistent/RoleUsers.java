/*
 * RoleUsers is the list type for RoleUser rows. It points the generic CMSBaseObjs loading at the
 * WCMROLEUSER table, the ROLEUSERID key and the RoleUser element class. Its static helpers build a
 * list for a given user from an id string, from a filter, or empty.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class RoleUsers extends CMSBaseObjs
{
   /**
        * 自己的构造函数
    */
    public RoleUsers(User loginUser)
    {
        super(loginUser);

    }
    public RoleUsers(User loginUser, int iPageSize, int iCurrPage)
    {
    	super(loginUser,iPageSize, iCurrPage);
    }
    
    protected String getDbTableName()
    {
        return RoleUser.DB_TABLE_NAME ;
    }
    public String getIdFieldName()
    {
        return RoleUser.DB_ID_NAME ;
    }
    public Class getElementClass()
    {
        return RoleUser.class ;
    }
    public BaseObjs newInstance()
        throws Exception
    {
        // The new list keeps the current user of this one.
        RoleUsers rts = new RoleUsers( currUser );
        return (BaseObjs)rts;
    }
    public static final RoleUsers findByIds(User user, String ids)
        throws WCMException
    {
        // An empty id string fails with error 10 before any query.
        if(ids.length() <= 0)
           throw new WCMException(10,I18NMessage.get(RoleUsers.class,"RoleUsers.label1","\u6307\u5b9a\u5bf9\u8c61ID\u5e8f\u5217\u65e0\u6548\uff01"));
        return (RoleUsers)CMSBaseObjs.findWCMObjsByIds(user, RoleUsers.class,ids);
    }
    public static final RoleUsers openWCMObjs(User user,WCMFilter Filter)
        throws WCMException
    {
        return (RoleUsers)CMSBaseObjs.openWCMObjs(user,RoleUsers.class,Filter);
    }
    public static RoleUsers creatNewInstance(User loginUser)
        throws WCMException
    {
        return (RoleUsers)CMSBaseObjs.createInstance(loginUser,RoleUsers.class);
    }
}
