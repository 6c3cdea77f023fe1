/*
 * A collection of Advisor rows read from XWCMADVISOR and keyed by ADVISORID. openWCMObjs creates
 * an instance for the given user and fills it from the filter. findByIds adds ids without running
 * a filter query.
 */
package com.calbedor.components.wcm.advisor;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class Advisors extends CMSBaseObjs {
	public Advisors(User login) {
		super(login);	
	}
	
	public Advisors(User login, int start,int count) {
		super(login, start, count);
	}
	
	protected String getDbTableName() 
	{
		return "XWCMADVISOR";
	}

	public String getIdFieldName() 
	{
		return "ADVISORID";
	}
 	
	public Class getElementClass() 
	{
		return Advisor.class;
	}

	public static final Advisors findByIds(User currUser,String ids){
		Advisors vtResult = createNewInstance(currUser);
        // A null or empty id string yields an empty collection without adding any elements.
        if((ids!=null) && (ids.length()>0)){
			vtResult.addElement(ids);
        }
		return vtResult;
	}
	
	public static final Advisors openWCMObjs(User login, WCMFilter filter)
    throws WCMException{
		Advisors result = createNewInstance(login);
        result.open(filter);
        return result;
    }	
	
	public static Advisors createNewInstance(User currUser){
		return new Advisors(currUser);
	}	

	/**
	 * Reuses the current instance's user, so the copies it makes stay bound to the same login.
	 */
	public BaseObjs newInstance() throws Exception {
		return new Advisors(currUser);
	}
}
