/*
 * Maps one row of the XWCMSCMGROUPUSER table onto a CMSObj whose properties are read and written
 * by column name. Each row links a group id, a user id and an admin flag. Static finders load a
 * single row by id, by key, or by the group and user pair; the pair lookup goes through the
 * SCMGroupUsers collection with a parameterized filter. New rows are made with createNewInstance,
 * filled with the setters and saved with insert, which depends on the same add-mode and modified
 * flags that isValid checks.
 */
package com.calbedor.scm.persistent;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public class SCMGroupUser extends CMSObj{
	
    public static final int OBJ_TYPE = 1012912493;

    public static final String DB_TABLE_NAME = "XWCMSCMGROUPUSER";

    public static final String DB_ID_NAME = "SCMGROUPUSERID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

	/**
	 * An unset column reads as 0, so 0 cannot be told apart from a missing group id.
	 */
	public int getSCMGroupId() {
        return getPropertyAsInt("SCMGROUPID", 0);
    }

	 public boolean setSCMGroupId(int _nSCMGroupId) throws WCMException {
        return setProperty("SCMGROUPID", _nSCMGroupId);
    }

	public int getUserId() {
        return getPropertyAsInt("USERID", 0);
    }

	 public boolean setUserId(int _nUserId) throws WCMException {
        return setProperty("USERID", _nUserId);
    }

	/**
	 * The flag is stored as an int, not a boolean, and an unset column reads as 0.
	 */
	public int getAdmin() {
        return getPropertyAsInt("ISADMIN", 0);
    }

	 public boolean setAdmin(int _nIsAdmin) throws WCMException {
        return setProperty("ISADMIN", _nIsAdmin);
    }

	/**
	 * A new object must have both SCMGROUPID and USERID set, or error 1106 is thrown; ISADMIN is
	 * not checked. An existing object must have at least one changed property, or error 1107 is
	 * thrown.
	 */
	public boolean isValid() throws WCMException {
        if (isAddMode()) {			
			if (getProperty("SCMGROUPID") == null)
				throw new WCMException(1106, "属性SCMGroupId没有设置(SCMGroupUser.isValid)");
			if (getProperty("USERID") == null)
				throw new WCMException(1106, "属性UserId没有设置(SCMGroupUser.isValid)");
        } else if (!isModified()) {
            throw new WCMException(1107, "对象属性没有更改(SCMGroupUser.isValid)");
        }
        return true;
    }

	/**
	 * Does nothing, and raises no error, unless the object is new and has changed properties.
	 */
	public void insert(User _currUser) throws WCMException {
        if (isAddMode() && isModified()) {
            super.insert(_currUser);
        }
    }

	/**
	 * A zero or negative id returns null without any database lookup.
	 */
	public static final SCMGroupUser findById(int _nId) throws WCMException {
        if (_nId <= 0) {
            return null;
        } else {
            return (SCMGroupUser) BaseObj.findById(SCMGroupUser.class, _nId);
        }
    }
	
	/**根据组的id和用户的id来确定SCMGroupUser**/ 
	public static final SCMGroupUser findByGIdUId(User _currUser,User _setUser,int _nGroupId) throws WCMException {
        if (_nGroupId <= 0) {
            return null;
        }
        // The group id and then _setUser's id fill the two placeholders in that order, so _setUser
        // must be non-null. _currUser is only handed to the collection. When several rows match,
        // only the first is returned; when none match, the result is null.
        WCMFilter oFilter = new WCMFilter("","SCMGROUPID=? and USERID=?","");       
        oFilter.addSearchValues(_nGroupId);
        oFilter.addSearchValues(_setUser.getId());
        SCMGroupUsers oSCMGroupUsers = SCMGroupUsers.openWCMObjs(_currUser, oFilter);
        if(oSCMGroupUsers.size()>0&&oSCMGroupUsers.getAt(0)!=null){
            return (SCMGroupUser)oSCMGroupUsers.getAt(0);
        }
        return null;
		
	}

    public static final SCMGroupUser createNewInstance() throws WCMException {
        return (SCMGroupUser) BaseObj.createNewInstance(SCMGroupUser.class);
    }

    public static final SCMGroupUser findByKey(Object _oKey) throws WCMException {
        return (SCMGroupUser) BaseObj.findByKey(SCMGroupUser.class, _oKey);
    }
}
