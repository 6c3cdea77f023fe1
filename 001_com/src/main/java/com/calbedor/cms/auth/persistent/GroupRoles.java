/*
 * Typed collection of GroupRole records over the WCMGRPROLE table. It reuses GroupRole's table and
 * id-field constants, so both classes name the same table and key. The static helpers cast the
 * generic CMSBaseObjs loaders to GroupRoles. newInstance lets the base class create further
 * collections bound to the same current user.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.I18NMessage;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class GroupRoles extends CMSBaseObjs 
{
    public GroupRoles(User _currUser){
        super(_currUser);
    }
    public GroupRoles(User _currUser, int _initCapacity, int _incCapacity){
        super(_currUser,_initCapacity, _incCapacity);   
    }

    protected String getDbTableName(){
        return GroupRole.DB_TABLE_NAME;
    }

    public String getIdFieldName(){
        return GroupRole.DB_ID_NAME; 
    }

    public Class getElementClass(){
        return GroupRole.class;
    }

    public BaseObjs newInstance() throws Exception{
        return new GroupRoles(currUser);
    }
    
    /**
     * An empty id string is rejected with error code 10; a null string fails on length() before
     * that check is reached.
     */
    public static final GroupRoles findByIds(User _currUser,String _sIds) throws WCMException{
        if(_sIds.length() <= 0){
            throw new WCMException(10, I18NMessage.get(GroupRoles.class,"GroupRoles.label1","指定对象ID序列无效！"));
        }
        return (GroupRoles)CMSBaseObjs.findWCMObjsByIds(_currUser, GroupRoles.class, _sIds);
    }
    
    public static final GroupRoles openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
        return (GroupRoles)CMSBaseObjs.openWCMObjs(_currUser, GroupRoles.class, _filter);
    }

    public static GroupRoles creatNewInstance(User _currUser) throws WCMException {		
		return (GroupRoles)CMSBaseObjs.createInstance(_currUser, GroupRoles.class);
	}
}
