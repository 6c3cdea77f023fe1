/*
 * Maps one row of XWCMOBJECTMEMBER, which ties a member, given by type and id, to an object, given
 * by type and id, with VISIBLE and DOOPERATION flags. setMember and setObj each set a pair of
 * columns in one call. isValid requires the four key columns on a new record and defaults both
 * flags to false. insert runs only for new records that have changes. findByMemberObj looks up a
 * single row by all four key values.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSObj;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObj;
import com.calbedor.infra.persistent.WCMFilter;

public class ObjectMember extends CMSObj //对应数据库中的一条一记录
{
    public final static int  OBJ_TYPE = 547868197;
    
    public final static String DB_TABLE_NAME = "XWCMOBJECTMEMBER";
    public final static String DB_ID_NAME = "OBJECTMEMBERID";

    public String getDbTableName() {
        return DB_TABLE_NAME;
    }

    public String getIdFieldName() {
        return DB_ID_NAME;
    }

    public int getWCMType() {
        return OBJ_TYPE;
    }
    
    public int getMemberType(){
        return getPropertyAsInt("MEMBERTYPE", 0); 
    }
    public boolean setMemberType(int _nMemberType) throws WCMException
    {
        return setProperty("MEMBERTYPE", _nMemberType);
    }

    public int getMemberId(){
        return getPropertyAsInt("MEMBERID", 0);
    }

    public boolean setMemberId(int _nMemberId) throws WCMException
    {
        return setProperty("MEMBERID", _nMemberId);
    }

    /**
     * Because of &&, setMemberId is not called when setMemberType returns false; the result is
     * true only when both setters succeed.
     */
    public boolean setMember(int _nMemberType, int _nMemberId) throws WCMException
    {
        return ((setMemberType(_nMemberType)) && (setMemberId(_nMemberId)));
    }
    
    public int getObjType(){
        return getPropertyAsInt("OBJTYPE", 0);
    }

    public boolean setObjType(int _nObjType) throws WCMException
    {
        return setProperty("OBJTYPE", _nObjType);
    }

    public int getObjId(){
        return getPropertyAsInt("OBJID", 0);
    }

    public boolean setObjId(int _nObjId) throws WCMException
    {
        return setProperty("OBJID", _nObjId);
    }

    public boolean setObj(int _nObjType, int _nObjId) throws WCMException
    {
        // Same short-circuit as setMember: when setObjType returns false, the object id is left
        // unset.
        return ((setObjType(_nObjType)) && (setObjId(_nObjId)));
    }

    public boolean isVisible(){
        // An unset VISIBLE reads as false, which matches the default that isValid writes.
        return (getPropertyAsBoolean("VISIBLE", false) == true);
    }

    public boolean setVisible(boolean _bVisible) throws WCMException
    {
        return setProperty("VISIBLE", _bVisible);
    }
    
    public boolean isDoOperation(){
        return (getPropertyAsBoolean("DOOPERATION", false) == true);
    }

    public boolean setDoOperation(boolean _bDoOperation) throws WCMException
    {
        return setProperty("DOOPERATION", _bDoOperation);
    }

    /**
     * Missing values are checked through getProperty, and the messages are fixed strings rather
     * than I18NMessage lookups. Code 1106 means a required key column is missing, and 1107 means
     * an existing record has no changes.
     */
    public boolean isValid() throws WCMException{
        if(isAddMode()){
            if(getProperty("MEMBERTYPE")==null){
                throw new WCMException(1106, "属性MemberType没有设置(ObjectMember.isValid)");
            }
            if(getProperty("MEMBERID")==null){
                throw new WCMException(1106, "属性MemberId没有设置(ObjectMember.isValid)");
            }
            if(getProperty("OBJTYPE")==null){
                throw new WCMException(1106, "属性ObjType没有设置(ObjectMember.isValid)");
            }
            if(getProperty("OBJID")==null){
                throw new WCMException(1106, "属性ObjId没有设置(ObjectMember.isValid)");
            }
            // The defaults are written during validation, so isValid changes a new record: one
            // arriving without VISIBLE or DOOPERATION leaves with both set to false.
            if(getProperty("VISIBLE")==null){
                setVisible(false);
            }
            if(getProperty("DOOPERATION")==null){
                setDoOperation(false);
            }
        }else if(!isModified()){
            throw new WCMException(1107, 
                    "对象属性没有更改(ObjectMember.isValid)");
        }
        return true;
    }
    
    public void insert(User _currUser) throws WCMException
    {
        // Unlike GroupUser.insert, the creator user and time are not filled here. A new record
        // with nothing modified is skipped without an error.
        if(isAddMode() && isModified())
        {
            super.insert(_currUser);
        }
    }

    public final static ObjectMember findById(int _nId) throws WCMException
    {
        // Non-positive ids return null without a lookup.
        if(_nId <= 0) return null;
        return (ObjectMember) BaseObj.findById(ObjectMember.class, _nId);
    }
    public final static ObjectMember createNewInstance() throws WCMException{
        return (ObjectMember)BaseObj.createNewInstance(ObjectMember.class);
    }
    public static final ObjectMember findByKey(Object _oKey)
            throws WCMException {
        return (ObjectMember) BaseObj.findByKey(ObjectMember.class, _oKey);
    }
    
    public final static ObjectMember findByMemberObj(int _nMemberType, int _nMemberId, int _nObjType, int _nObjId) throws WCMException
    {
        String _sQuery = "MemberType=? and MemberId=? and ObjType=? and ObjId=?";
        WCMFilter filter = new WCMFilter("",_sQuery,"");
        // setMaxRowNumber(1) caps the result at one row. The caller gets that row, or null when no
        // record matches all four values.
        filter.setMaxRowNumber(1);
        // Search values bind to the ? placeholders in order, so they must be added as member type,
        // member id, object type, then object id.
        filter.addSearchValues(_nMemberType);
        filter.addSearchValues(_nMemberId);
        filter.addSearchValues(_nObjType);
        filter.addSearchValues(_nObjId);
        ObjectMembers oaMembers = ObjectMembers.openWCMObjs(null, filter);
        if(oaMembers.isEmpty())
        {
            return null;
        }
        return (ObjectMember)oaMembers.getAt(0);
    }
}
