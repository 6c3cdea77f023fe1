/*
 * Reads and changes a user's delegation record, which is a WorkflowDelegate found by matching
 * CURRUSERID to the user's id and opened on behalf of the logged-in user. Each lookup uses only
 * the first matching record. The two getDelegateUsers methods work out who acts for a user: the
 * delegates named on an enabled record, or the user when there is none.
 */
package com.calbedor.cms.process;

import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.auth.persistent.Users;
import com.calbedor.cms.process.engine.WorkflowDelegate;
import com.calbedor.cms.process.engine.WorkflowDelegates;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.infra.util.CMyString;

/**
 * 委托操作类。
 * 
 */
public class WorkflowDelegateMgr implements IWorkflowDelegateMgr
{
	private User getLoginUser()
	{
		return ContextHelper.getLoginUser();
	}

	public void delete(User objUser) throws Throwable
	{
		if (objUser == null)
			throw new WCMException("您没有传入相关的用户参数！");
		int nUserId = objUser.getId();
		User objCurrUser = getLoginUser();
		
		WCMFilter filter = new WCMFilter("", "CURRUSERID=?", "", "");
		filter.addSearchValues(nUserId);
		WorkflowDelegates delegates = WorkflowDelegates.openWCMObjs(objCurrUser, filter );
		// No record means there is nothing to delete; when several match, only the first is
		// deleted.
		if( delegates.size() == 0 ) {
        	return;
        }
        WorkflowDelegate delegate = (WorkflowDelegate)delegates.getAt(0) ;
		delegate.delete(objCurrUser);
	}

	public Users getDelegateUsers(Users users, boolean autoAdd)
				throws Throwable
	{
		// An empty input is an error rather than an empty result, and null entries are skipped.
		if (users.size() == 0)
			throw new WCMException("您传入的参数集的长度为0！");
		Users objDelegateUsers = new Users(getLoginUser());
		int size = users.size();
		for (int i = 0; i < size; i++)
		{
			User user =(User) users.getAt(i);
			if(user!=null){
				Users tmpUser = getDelegateUsers(user, autoAdd);
				// A user whose single-user lookup comes back empty adds nobody.
				if (tmpUser.size() == 0)
					continue;
				objDelegateUsers.addElements(tmpUser);
			}
		}
		return objDelegateUsers;
	}

	public Users getDelegateUsers(User objUser, boolean bAutoAdd)
			throws Throwable
	{
		if (objUser == null)
			throw new WCMException("您没有传入相关的用户参数！");
		int nUserId = objUser.getId();
		User objCurrUser = getLoginUser();
        Users users = new Users(objCurrUser);//存放被委托人
        if (bAutoAdd)
        {
            users.addElement(objUser);
        }

        WCMFilter filter = new WCMFilter("", "CURRUSERID=?", "");
        filter.addSearchValues(nUserId);
        WorkflowDelegates delegates = WorkflowDelegates.openWCMObjs(objCurrUser, filter );
        
        if( delegates.size() <= 0 ) {
        	users.addElement(objUser);
        	return users;//此时users的长度必定大于０！
        }
        
        WorkflowDelegate delegate = (WorkflowDelegate)delegates.getAt(0) ;
        // A disabled record returns the list as built so far: empty when bAutoAdd is false,
        // otherwise only objUser.
        if( delegate.isIsEnable() )
        {
        	String userIds = delegate.getDelegateUserIds();
        	//被委托人
        	if(!CMyString.isEmpty(userIds)){
        		// Replaces the list, which drops an auto-added objUser: for an enabled record
        		// naming two users, the result is those two users even when bAutoAdd is true.
        		users = Users.findByIds(objCurrUser, userIds);
        	}
        	// An enabled record with no ids, or with ids matching no user, falls back to objUser
        	// when the list is still empty.
        	if(users.size() <= 0)
        	{
        		users.addElement(objUser);
        	}
        }        
        return users;
	}

	public WorkflowDelegate save(WorkflowDelegate delegate) throws Throwable {
		
		if (delegate == null)
		{
			throw new WCMException("委托对象为空，无法保存！");
		}
		delegate.save(getLoginUser());
		return delegate;
	}

	public WorkflowDelegate getDelegateByUser(User objUser) throws Throwable
	{
		if (objUser == null)
		{
			throw new WCMException("用户不存在！");
		}		
		int userId = objUser.getId();
		
	    WCMFilter filter = new WCMFilter("", "CurrUserId=?", "");
	    filter.addSearchValues(userId);
	    WorkflowDelegates delegates = WorkflowDelegates.openWCMObjs(getLoginUser(), filter );
        
        // Returns null rather than throwing when the user has no record.
        if( delegates.size() == 0 ) {
        	return null;
        }
        return (WorkflowDelegate)delegates.getAt(0) ;		
	}
}
