/*
 * Typed collection of GroupUser records over the WCMGRPUSER table. It reuses GroupUser's table and
 * id-field constants, so both classes agree on the table and key. The static helpers cast the
 * generic CMSBaseObjs loaders to GroupUsers. newInstance lets the base class create further
 * collections bound to the same current user.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupUsers extends CMSBaseObjs 
{
    public GroupUsers(User _currUser){
        super(_currUser);
    }
    public GroupUsers(User _currUser, int _initCapacity, int _incCapacity){
        super(_currUser,_initCapacity, _incCapacity);   
    }

    protected String getDbTableName(){
        return GroupUser.DB_TABLE_NAME;
    }

    public String getIdFieldName(){
        return GroupUser.DB_ID_NAME; 
    }

    public Class getElementClass(){
        return GroupUser.class;
    }

    public BaseObjs newInstance() throws Exception{
        return new GroupUsers(currUser);
    }
    
    /**
     * An empty id string is rejected with error code 10; a null string fails on length() before
     * that check is reached.
     */
    public static final GroupUsers findByIds(User _currUser,String _sIds) throws WCMException{
        if(_sIds.length() <= 0){
            throw new WCMException(10, I18NMessage.get(GroupUsers.class,"GroupUsers.label1","指定对象ID序列无效！"));
        }
        return (GroupUsers)CMSBaseObjs.findWCMObjsByIds(_currUser, GroupUsers.class, _sIds);
    }
    
    public static final GroupUsers openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        return (GroupUsers)CMSBaseObjs.openWCMObjs(_currUser, GroupUsers.class, _filter);
    }

    public static GroupUsers creatNewInstance(User _currUser) throws WCMException {		
		return (GroupUsers)CMSBaseObjs.createInstance(_currUser, GroupUsers.class);
	}
}
