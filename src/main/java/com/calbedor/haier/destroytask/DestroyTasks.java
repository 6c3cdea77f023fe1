/*
 * Collection type for destroy-task records. It plugs into CMSBaseObjs by naming the table, the id
 * column and the element class that the base uses to load and build rows. Static factories create
 * a collection for a user, then either add elements from an id string or open it with a filter.
 * newInstance keeps the current user, so any copy belongs to the same user.
 */
package com.calbedor.haier.destroytask;

import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.content.CMSBaseObjs;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.BaseObjs;
import com.calbedor.infra.persistent.WCMFilter;

public class DestroyTasks extends CMSBaseObjs{

	/**
	 * @param user
	 */
	public DestroyTasks(User user) {
		super(user);
	}

	/**
	 * @param user
	 * @param pageIndex
	 * @param pageSize
	 */
	public DestroyTasks(User user, int pageIndex, int pageSize) {
		super(user, pageIndex, pageSize);
	}
	
	@Override
	protected String getDbTableName() {
		return "XWCMDESTROYTASK";
	}
	
	@Override
    public String getIdFieldName() {
        return "DESTROYTASKID";
    }
	
    @Override
    public Class getElementClass() {
        return DestroyTask.class;
    }
    
    /**
     * @param login_user
     * @param sIds
     * @return objs
     */
    public final static DestroyTasks findByIds(User login_user, String sIds) {
        DestroyTasks dest = createNewInstance(login_user);
        // A null or empty id string yields an empty collection without calling addElement.
        if (sIds == null || sIds.length() <= 0)
            return dest;
        dest.addElement(sIds);
        return dest;
    }
    
    /**
     * @param login_user
     * @param filters
     * @return objs
     * @throws WCMException
     */
    public final static DestroyTasks openWCMObjs(User login_user,
            WCMFilter filters) throws WCMException {
        DestroyTasks dest = createNewInstance(login_user);
        // Any WCMException raised by the filtered load propagates to the caller instead of
        // returning a partial collection.
        dest.open(filters);
        return dest;
    }
    
    public static DestroyTasks createNewInstance(User loginUser)
    {
        return new DestroyTasks(loginUser);
    }
    
    @Override
    public BaseObjs newInstance() throws Exception
    {
        return (new DestroyTasks(currUser));
    }    
    
}
