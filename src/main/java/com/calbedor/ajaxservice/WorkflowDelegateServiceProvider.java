/*
 * Handles Ajax requests for workflow delegates, passing reads and saves to a delegate manager that
 * DreamFactory supplies when the provider is built. Each operation that touches a stored delegate
 * first calls validRight, which admits administrators and the user the delegate belongs to. A save
 * either reuses the delegate found for the current user or loads one by ID, copies request values
 * onto it, checks rights again, and hands it to the manager. setEnableDelegate and
 * saveDelegateUsers both use this same save path.
 */
package com.calbedor.ajaxservice;

import com.calbedor.DreamFactory;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.cms.process.IWorkflowDelegateMgr;
import com.calbedor.cms.process.engine.WorkflowDelegate;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.util.CMyString;
import com.calbedor.webframework.context.MethodContext;

public class WorkflowDelegateServiceProvider implements
		IWorkflowDelegateServiceProvider {
	IWorkflowDelegateMgr m_oDelegateMgr = null;

	public WorkflowDelegateServiceProvider() {
		// The manager is looked up under the id "IWorkflowDelegateMgr", so the factory must have
		// that id registered before the provider is constructed.
		m_oDelegateMgr = (IWorkflowDelegateMgr) DreamFactory.createObjectById("IWorkflowDelegateMgr");
	}

	private User getLoginUser() {
		return ContextHelper.getLoginUser();
	}
	private void validRight(int iCurrUserId) throws WCMException {
		User loginUser =getLoginUser();
		User user = User.findById(iCurrUserId);
		// Passes for administrators, or when the given user ID belongs to the logged-in user;
		// anyone else gets a WCMException.
		if(loginUser.isAdministrator() || user.equals(loginUser))
			return;
		throw new WCMException("\u60a8\u6ca1\u6709\u4fdd\u5b58\u59d4\u6258\u4fe1\u606f\u7684\u6743\u9650\uff01");	
	}
	@Override
	public Object getDelegateUsers(MethodContext methodContext)
			throws Throwable {
		int nObjectId = methodContext.getObjectId();
		WorkflowDelegate delegate = WorkflowDelegate.findById(nObjectId);
		validRight(delegate.getCurrUserId());
			
		delegate.getDelegateUserIds();
		// The users are fetched from the manager for the delegate's owning user, not for the
		// caller.
		return m_oDelegateMgr.getDelegateUsers(User.findById(delegate.getCurrUserId()), true);
	}

	@Override
	public void delete(MethodContext methodContext) throws Throwable {
		
	}

	@Override
	public Object findByIds(MethodContext methodContext) throws Throwable {
		return null;
	}

	@Override
	public Object query(MethodContext methodContext) throws Throwable {
		return null;
	}

	@Override
	public int save(MethodContext methodContext) throws Throwable {
		return 0;
	}

	@Override
	public Object findById(MethodContext methodContext) throws Throwable {
		return null;
	}

	@Override
	public int setEnableDelegate(MethodContext methodContext) throws Throwable {
		return saveDelegate(methodContext);
	}

	@Override
	public int saveDelegateUsers(MethodContext methodContext) throws Throwable {
		return saveDelegate(methodContext);
	}

	@Override
	public int saveDelegate(MethodContext methodContext) throws Throwable {
		WorkflowDelegate oDelegate = null;
		int iId = methodContext.getObjectId();
		User loginUser = getLoginUser();
		
		// With no object ID, CurrUserId defaults to the logged-in user, and an existing delegate
		// for that user is reused instead of a second one being created.
		if(iId==0){
			String sCurrUserId = methodContext.getValue("CurrUserId");
			if(CMyString.isEmpty(sCurrUserId)){
				methodContext.setValue("CurrUserId",loginUser.getId());
			}
			WorkflowDelegate d = getDelegateByUser(methodContext);
			if(d!=null){
				oDelegate = d;
			}else{
				oDelegate = new WorkflowDelegate();
			}
		}else{
			oDelegate = WorkflowDelegate.findById(iId);
			if (oDelegate == null){
				throw new WCMException("\u6307\u5b9a\u7684\u59d4\u6258\u4e0d\u5b58\u5728,[ObjectID="+methodContext.getObjectId()+"]!");
			}
			// An existing delegate can be opened only by its owner or by an administrator.
			validRight(oDelegate.getCurrUserId());
		}
		// Request values are copied onto the delegate, skipping ObjectId so the loaded or new
		// object keeps its own ID.
		WCMAJAXServiceHelper.setWCMObjectProperties(loginUser, methodContext, oDelegate,new String[]{"ObjectId"});
		// The right check runs again after the copy, against whatever current user the delegate
		// then holds.
		validRight(oDelegate.getCurrUserId());
		m_oDelegateMgr.save(oDelegate);
		return oDelegate.getId();
		
	}
	@Override
	public WorkflowDelegate getDelegateByUser(MethodContext methodContext)
			throws Throwable {
		int iCurrUserId = methodContext.getValue("CurrUserId",0);
		User oCurrUser = User.findById(iCurrUserId);
		// A zero or unknown CurrUserId returns null before any right check, which makes
		// saveDelegate create a new delegate.
		if(oCurrUser==null)return null;
		validRight(iCurrUserId);
		return m_oDelegateMgr.getDelegateByUser(oCurrUser);
	}

}
