/*
 * Collection of Group objects over the WCMGROUP table, keyed by GROUPID. findByIds builds a
 * collection from a comma-separated id string, and openWCMObjs fills one from a filter. Both start
 * from createNewInstance, which binds the collection to the given user. GroupUserCacheMgr uses
 * both to turn cached or queried group ids into Group objects.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Groups extends CMSBaseObjs 
{
    public Groups(User _currUser){
        super(_currUser);
    }
    public Groups(User _currUser, int initialCapacity, int capacityIncrement){
        super(_currUser, initialCapacity, capacityIncrement);    
    }

    protected String getDbTableName(){
        return "WCMGROUP";
    }

    public String getIdFieldName(){
        return "GROUPID";
    }

    public Class getElementClass(){
        return Group.class;
    }

    public BaseObjs newInstance() throws Exception{
        return new Groups(currUser);
    }
    
    /**
     * Unlike GroupRoles.findByIds, a null or empty id string returns the new collection with
     * nothing added, instead of throwing.
     */
    public static final Groups findByIds(User _currUser,String _sIds){
    	Groups currGroups = createNewInstance(_currUser);
    	if(_sIds==null || _sIds.length() <= 0){
    		return currGroups;
    	}
    	// The whole comma-separated id string is handed to addElement in a single call.
    	currGroups.addElement(_sIds);
    	return currGroups;
    }
    
    public static final Groups openWCMObjs(User _currUser, WCMFilter _filter) throws WCMException {
    	Groups currGroups = createNewInstance(_currUser);
        currGroups.open(_filter);
		return currGroups;
    }
    
    public static Groups createNewInstance(User _currUser){		
		return new Groups(_currUser);
	}
}
