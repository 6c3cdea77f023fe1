/*
 * Holds a paged collection of User objects from the WCMUSER table, keyed by USERID and built
 * through the shared CMSBaseObjs helpers. The static factories open collections by filter or by an
 * id list. findAdministrators hands the work to an administrator cache manager looked up by id
 * from the object factory. getByName scans the loaded elements, and preparePageFilter reuses one
 * SELECT * filter for every page.
 */
package com.calbedor.cms.auth.persistent;

import com.calbedor.DreamFactory;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Users extends CMSBaseObjs {
    public Users(User currUser) {
        super(currUser);
    }


    public Users(User currUser, int pageIndex, int pageSize) {
        super(currUser, pageIndex, pageSize);
    }

    protected String getDbTableName() {
        return "WCMUSER";
    }

    public String getIdFieldName() {
        return "USERID";
    }


    public Class getElementClass() {
        return User.class;
    }


    public BaseObjs newInstance() throws Exception {
        return new Users(currUser);
    }


    /**
     * Linear scan of the elements already loaded, with no query, comparing names while ignoring
     * case; userName must not be null once a non-null element is reached. On a miss it also moves
     * currIndex before returning null.
     */
    public User getByName(String userName) {
        User user = null;
        int size = size();
        for (int i = 0; i < size; i++) {
        	user = (User)getAt(i);
            if (user != null && user.getName().compareToIgnoreCase(userName) == 0) {
                return user;
            }
            user = null;
        }
        currIndex = -3;
        return null;
    }

    
    public static final Users findByIds(User cu, String ids)
        throws WCMException {
    	// An empty id string gives an empty collection without calling the finder; a null string
    	// throws NullPointerException here.
    	if (ids.length() <= 0)
    		return new Users(cu);

        return (Users) CMSBaseObjs.findWCMObjsByIds(cu, Users.class, ids);
    }


    public static final Users openWCMObjs(User cu, WCMFilter filter)
        throws WCMException {
        return (Users) CMSBaseObjs.openWCMObjs(cu, Users.class, filter);
    }


    public static Users createNewInstance(User cu) throws WCMException {
        return (Users) CMSBaseObjs.createInstance(cu, Users.class);
    }
    
    
    public static Users findAdministrators()
	    throws WCMException {
		return getAdminCacheMgr().getAdminUsers();
	}
    
    private static IAdministratorCacheMgr getAdminCacheMgr(){
        return (IAdministratorCacheMgr) DreamFactory.createObjectById("IAdministratorCacheMgr");
    }
    
    
    protected WCMFilter preparePageFilter(int pageIndex) throws WCMException{
    
    	// Returns null when the page has no id list, so callers must handle a missing filter.
    	// Otherwise one filter selecting all columns from WCMUSER is built on first use and reused
    	// for later pages.
    	if(getIdListOfPage(pageIndex) == null) return null;

		if (pageFilterMum != null) {
			return pageFilterMum;
		}else{
			pageFilterMum = new WCMFilter();
			pageFilterMum.setSelect("*");
			pageFilterMum.setFrom(getDbTableName());
			return pageFilterMum;
		}
	}

}
