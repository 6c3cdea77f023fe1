/*
 * Maps one row of WCMGRPUSER, which records one user's membership in one group, with an
 * ISADMINISTRATOR flag, onto the CMSObj property model. isValid demands all three columns before a
 * first save and at least one change before an update. insert stamps the creator and time only
 * where the caller left them empty. GroupUserCacheMgr reacts to add and delete notifications for
 * this type by updating its per-user lists of group ids.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;

public class GroupUser extends CMSObj //对应数据库中的一条一记录
{
    public final static int  OBJ_TYPE = -1209578322;
    public final static String DB_TABLE_NAME = "WCMGRPUSER";
    public final static String DB_ID_NAME = "GRPUSERID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }

    public int getGroupId(){
        return getPropertyAsInt("GROUPID", 0); 
    }
    public boolean setGroupId(int _nGroupId) throws WCMException
    {
        return setProperty("GROUPID", _nGroupId);
    }

    public int getUserId(){
        return getPropertyAsInt("USERID", 0);        
    }

    public boolean setUserId(int _nUserId) throws WCMException
    {
        return setProperty("USERID", _nUserId);
    }

    /**
     * Boolean view of ISADMINISTRATOR, false when unset. getIsAdministrator gives the stored int
     * form, 0 when unset, and the setter takes that int form.
     */
    public boolean isAdministrator(){
        return getPropertyAsBoolean("ISADMINISTRATOR", false);
    }

    public int getIsAdministrator(){
        return getPropertyAsInt("ISADMINISTRATOR", 0);
    }

    public boolean setIsAdministrator(int _nIsAdministrator) throws WCMException
    {
        return setProperty("ISADMINISTRATOR", _nIsAdministrator);
    }

    /**
     * Error code 1106 marks a missing required column on a new record, and 1107 marks an existing
     * record with nothing changed. Each message is looked up through I18NMessage, with the Chinese
     * text as fallback. ISADMINISTRATOR gets no default here, so a new membership must set it
     * explicitly or validation fails.
     */
    public boolean isValid() throws WCMException{
        if(isAddMode()){
            if(getAllProperty().get("GROUPID") == null){
                throw new WCMException(1106, 
                        I18NMessage.get(GroupUser.class,"GroupUser.label1","属性GroupId没有设置(GroupUser.isValid)"));
            }
            if(getAllProperty().get("USERID") == null){
                throw new WCMException(1106, 
                        I18NMessage.get(GroupUser.class,"GroupUser.label2","属性UserId没有设置(GroupUser.isValid)"));
            }
            if(getAllProperty().get("ISADMINISTRATOR") == null){
                throw new WCMException(1106, 
                        I18NMessage.get(GroupUser.class,"GroupUser.label3","属性IsAdministrator没有设置(GroupUser.isValid)"));
            }
        }else if(!isModified()){
            throw new WCMException(1107, 
                    I18NMessage.get(GroupUser.class,"GroupUser.label4","对象属性没有更改(GroupUser.isValid)"));
        }
        return true;
    }
    
    /**
     * Skipped entirely when not in add mode or when the property map is null. The creator user and
     * creation time are filled only when absent, and then the parent insert runs.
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

    public final static GroupUser findById(int _nId) throws WCMException
    {
        // Non-positive ids short-circuit to null without a lookup.
        if(_nId <= 0) return null;
        return (GroupUser) BaseObj.findById(GroupUser.class, _nId);
    }
    public final static GroupUser createNewInstance() throws WCMException{
        return (GroupUser)BaseObj.createNewInstance(GroupUser.class);
    }
    public static final GroupUser findByKey(Object _oKey)
            throws WCMException {
        return (GroupUser) BaseObj.findByKey(GroupUser.class, _oKey);
    }    
}
