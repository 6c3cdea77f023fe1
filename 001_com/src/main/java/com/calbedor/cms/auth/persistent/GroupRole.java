/*
 * Maps one row of the WCMGRPROLE table, which links a role id to a group id, onto the CMSObj
 * property model. Properties are read and written by their upper-case column names. isValid checks
 * those properties before a save, and insert fills in the creator fields before handing off to the
 * parent. The static finders return typed instances through BaseObj.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class GroupRole extends CMSObj
{
    public final static int  OBJ_TYPE = -1243208931;

    public final static String DB_TABLE_NAME = "WCMGRPROLE";
    public final static String DB_ID_NAME = "GRPROLEID";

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
     * Returns 0 when ROLEID is unset, so a zero here cannot be told apart from a missing value;
     * isValid therefore checks the raw property map instead.
     */
    public int getRoleId(){
        return getPropertyAsInt("ROLEID", 0); 
    }
    public boolean setRoleId(int _nRoleId) throws WCMException
    {
        return setProperty("ROLEID", _nRoleId);
    }

    public int getGroupId(){
        return getPropertyAsInt("GROUPID", 0); 
    }

    public boolean setGroupId(int _nGroupId) throws WCMException
    {
        return setProperty("GROUPID", _nGroupId);
    }

    /**
     * In add mode both ROLEID and GROUPID must be present in the property map. An existing record
     * must have at least one changed property. Each failure throws an exception, so false is never
     * returned.
     */
    public boolean isValid() throws WCMException{
        if(isAddMode()){
            if(getAllProperty().get("ROLEID") == null){
                throw new WCMException("属性RoleId没有设置");
            }
            if(getAllProperty().get("GROUPID") == null){
                throw new WCMException("属性GroupId没有设置");
            }
        }else if(!isModified()){
                throw new WCMException("对象属性没有更改");
        }
        return true;
    }
    
    /**
     * Does nothing unless the object is new and has a property map. CRUSER and CRTIME are filled
     * only when the caller has not set them, so explicit values are kept.
     */
    public void insert(User _currUser) throws WCMException
    {
        if(isAddMode() && getAllProperty() != null)
        {
            if(getAllProperty().get("CRUSER")==null) {
                setCrUser(_currUser);
            }
            if(getAllProperty().get("CRTIME")==null) {
                setCrTime();
            }           
            super.insert(_currUser);
        }
    }

    public final static GroupRole findById(int _nId) throws WCMException
    {
        // Ids of zero or below return null without a lookup.
        if(_nId <= 0) return null;
        return (GroupRole) BaseObj.findById(GroupRole.class, _nId);
    }
    public final static GroupRole createNewInstance() throws WCMException{
        return (GroupRole)BaseObj.createNewInstance(GroupRole.class);
    }
    public static final GroupRole findByKey(Object _oKey)
            throws WCMException {
        return (GroupRole) BaseObj.findByKey(GroupRole.class, _oKey);
    }    
}
