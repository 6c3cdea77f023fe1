/*
 * RoleUser is one row of WCMROLEUSER linking a role to a user under a site id, where -1 marks a
 * special role and 0 applies to all sites. isValid checks a new link before it is saved, and
 * insert fills in the creator and creation time. The static finders load rows through BaseObj, and
 * RoleUserCacheMgr updates its cached role lists when these rows are added or deleted.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;

public class RoleUser extends CMSObj  
{
	/**
	 * Type code returned by getWCMType.
	 */
	public static final int OBJ_TYPE = -1643208931;

	/**
	 * 特殊角色的SiteId
	 */
	public static final int SITEID_FOR_SPECIAL_ROLE = -1;
    /**
     * 普通角色应用到所有站点的SiteId
     */
    public static final int SITEID_FOR_ALL_SITES = 0;

	@Override
	public String getDbTableName() 
	{
		return DB_TABLE_NAME ;
	}
	
	@Override
	public String getIdFieldName() 
	{
		return DB_ID_NAME ;
	}
	
	@Override
	public int getWCMType() 
	{
		return OBJ_TYPE;
	}
		
	public static final String DB_TABLE_NAME = "WCMROLEUSER";
	public static final String DB_ID_NAME = "ROLEUSERID";


	public int getRoleId()
    {
        return getPropertyAsInt("ROLEID",0);
    }

	public boolean setRoleId(int roleId)
        throws WCMException
    {
        return setProperty("ROLEID",roleId);
    }

	public int getUserId()
    {
        return getPropertyAsInt("USERID",0);
    }

	public boolean setUserId(int userId)
        throws WCMException
    {
        return setProperty("USERID",userId);
    }

	public int getSiteId()
    {
        // Returns 0, the all-sites value, when SITEID is not set.
        return getPropertyAsInt("SITEID",0);
    }

	public boolean setSiteId(int siteId)
        throws WCMException
    {
        return setProperty("SITEID",siteId);
    }

    public boolean isValid()
        throws WCMException
    {
        if(isAddMode()) {
            // 新建对象时，检查属性是否赋值
            Object OType = getAllProperty().get("ROLEID");
            if(OType == null)
             throw new WCMException(1106,I18NMessage.get(RoleUser.class,"RoleUser.label1","\u5c5e\u6027RoleId\u6ca1\u6709\u8bbe\u7f6e(RoleUser.isValid)"));
            OType = getAllProperty().get("USERID");
            if(OType == null)
             throw new WCMException(1106,I18NMessage.get(RoleUser.class,"RoleUser.label2","\u5c5e\u6027UserId\u6ca1\u6709\u8bbe\u7f6e(RoleUser.isValid)"));
            
            int roleId = getRoleId();
            // The role must exist; an id of zero or below gets null from Role.findById and fails
            // here as well.
            Role role = Role.findById(roleId);
            if(role == null)
            	throw new WCMException("\u6307\u5b9a\u7684\u89d2\u8272RoleId["+roleId+"]\u4e0d\u5b58\u5728");
            // A role whose type is 0 is accepted only with SiteId -1, so it cannot be linked for a
            // single site or for all sites.
            if(role.getRoleType() == Role.TYPE_NORMAL && getSiteId() != RoleUser.SITEID_FOR_SPECIAL_ROLE)
            	throw new WCMException(10, "\u53c2\u6570\u4e0d\u517c\u5bb9\uff0c\u7279\u5b9a\u89d2\u8272\u7684SiteId\u5e94\u8be5\u4e3a-1");

        } else if (!isModified()){
            // Saving an existing link with no changed property fails with error 1107.
            throw new WCMException(1107,I18NMessage.get(RoleUser.class,"RoleUser.label3","\u5bf9\u8c61\u5c5e\u6027\u6ca1\u6709\u66f4\u6539(RoleUser.isValid)"));
        }

        return true;
    }
    
    /**
     * 添加对象，未设置时先设置CrUser、CrTime
     */
    public void insert(User owner) throws WCMException {
        // Outside add mode, or when there is no property map, the call does nothing and no row is
        // inserted.
        if (isAddMode() && getAllProperty() != null) {
            // CRUSER and CRTIME are filled only when absent, so values the caller already set are
            // kept.
            if (getAllProperty().get("CRUSER") == null)
                setCrUser(owner);
            if (getAllProperty().get("CRTIME") == null)
                setCrTime();
            super.insert(owner);
        }
    }

	public static final RoleUser findById(int roleuseId)
        throws WCMException
    {
    	// A non-positive id returns null without a lookup.
    	if(roleuseId <= 0) return null;
    	return (RoleUser)com.calbedor.infra.persistent.BaseObj.findById(RoleUser.class,roleuseId);
    }
    
	public static final RoleUser createNewInstance()
        throws WCMException
    {
        return (RoleUser)com.calbedor.infra.persistent.BaseObj.createNewInstance(RoleUser.class);
    }

	public static final RoleUser findByKey(Object key)
        throws WCMException
    {
        return (RoleUser)com.calbedor.infra.persistent.BaseObj.findByKey(RoleUser.class,key);
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\u89d2\u8272\u7528\u6237[RoleId=").append(getRoleId());
        buffer.append(", UserId=").append(getUserId());
        buffer.append(", Id=").append(getId()).append("]");
        return buffer.toString();
    }
}
