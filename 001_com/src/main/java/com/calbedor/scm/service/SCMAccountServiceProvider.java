/*
 * Exposes account operations (delete, query, save, lookups by id, user, group or UId) to callers
 * that pass request values in a MethodContext. Each method reads the current login user from the
 * context and checks rights through SCMAuthServer before calling the account or group manager. The
 * two managers are created once in the constructor and shared by every call. Saving locks an
 * existing account before editing it and unlocks it afterwards, whether or not the save succeeds.
 */
package com.calbedor.scm.service;

import com.calbedor.DreamFactory;
import com.calbedor.ajaxservice.WCMAJAXServiceHelper;
import com.calbedor.cms.ContextHelper;
import com.calbedor.cms.auth.persistent.User;
import com.calbedor.infra.common.WCMException;
import com.calbedor.infra.persistent.WCMFilter;
import com.calbedor.scm.domain.ISCMAccountMgr;
import com.calbedor.scm.domain.ISCMGroupMgr;
import com.calbedor.scm.domain.SCMAuthServer;
import com.calbedor.scm.persistent.Account;
import com.calbedor.scm.persistent.Accounts;
import com.calbedor.scm.persistent.SCMGroup;
import com.calbedor.scm.persistent.SCMGroups;
import com.calbedor.webframework.context.MethodContext;
import com.calbedor.webframework.provider.IGlueServiceProvider;

public class SCMAccountServiceProvider implements IGlueServiceProvider {
	/**
	 * Account manager obtained from DreamFactory by the id "ISCMAccountMgr"; performs every find,
	 * query, save and delete on accounts.
	 */
	private ISCMAccountMgr m_oSCMAccountMgr = null;
	/**
	 * Group manager used to read an account's groups and to link a saved account to a group.
	 */
	private ISCMGroupMgr m_oSCMGroupMgr = null;
	
	public SCMAccountServiceProvider(){
		m_oSCMAccountMgr = (ISCMAccountMgr)DreamFactory.createObjectById("ISCMAccountMgr");
		m_oSCMGroupMgr = (ISCMGroupMgr)DreamFactory.createObjectById("ISCMGroupMgr");
	}

	/**
	 * Takes a comma-style id list from "ObjectIds" and deletes the accounts one at a time, so
	 * accounts earlier in the list are already deleted if a later one fails its rights check.
	 */
	public void delete(MethodContext _oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		String sAccountIds = _oContext.getValue("ObjectIds");
		Accounts oAccounts = Accounts.findByIds(oLoginUser, sAccountIds);
		// An id list that matches no accounts is an error rather than a silent no-op.
		if(oAccounts.size()<=0)
			throw new WCMException("找不到您要删除的账号！[IDS=" + sAccountIds + "]");		
		for(int i=0;i<oAccounts.size();i++){
			Account oAccount = (Account)oAccounts.getAt(i);
			if(oAccount == null) continue;
			SCMGroups oSCMGroups = m_oSCMGroupMgr.getGroups(oAccount);
			// Right index 3 is required in every group the account belongs to, not just one.
			if(!hasRightInGroups(oLoginUser, oSCMGroups, 3))
				throw new WCMException("您对帐号所属的所有分组没有全部管理权限，不能删除当前账号！");
			m_oSCMAccountMgr.delete(oAccount);	
		}
	}

	/**
	 * Returns true only if the user holds the given right in each non-null group; an empty group
	 * set yields true, so an account in no group passes.
	 */
	private boolean hasRightInGroups(User _oUser, SCMGroups _oSCMGroups, int _nRightIndex) throws Exception	{
		int nSize = _oSCMGroups.size();
		for(int i=0;i<nSize;i++){
			SCMGroup oSCMGroup = (SCMGroup)_oSCMGroups.getAt(i);
			if(oSCMGroup == null) continue;
			if(!SCMAuthServer.hasRight(_oUser, oSCMGroup, _nRightIndex))
				return false;
		}
		return true;
	}

	/**
	 * Passes the request's extra filter straight to the manager, with no rights check here.
	 */
	public Object query(MethodContext _oContext) throws Throwable {
		WCMFilter oFilter = _oContext.getExtraWCMFilter();
		return m_oSCMAccountMgr.query(oFilter);
	}

	/**
	 * "ObjectId" 0 (the default) creates a new account; any other value edits that account.
	 * "SCMGroupId" defaults to 1 and names the group the account is added to.
	 */
	public int save(MethodContext _oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		int nAccountId = _oContext.getValue("ObjectId", 0);
		int nSCMGroupId = _oContext.getValue("SCMGroupId", 1);
		SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
		if(oSCMGroup == null)
			throw new WCMException("指定的账号组不存在！[ID="+nSCMGroupId+"]");
		if (!SCMAuthServer.hasRight(oLoginUser, oSCMGroup, 4))
			throw new WCMException("您对该分组没有操作权限！[ID=" + nSCMGroupId
					+ "]");
		Account oAccount = Account.createNewInstance();
		if(nAccountId != 0){
			oAccount = m_oSCMAccountMgr.findById(nAccountId);
			if(oAccount == null)
				throw new WCMException("指定的帐号不存在！[ID="+nAccountId+"]");
			if (!SCMAuthServer.hasRight(oLoginUser, oAccount, 42))
				throw new WCMException("您对该账号无操作权限！[ID=" + nAccountId
						+ "]");
			// Locks the account for this user; the finally block below releases the lock.
			oAccount.validCanEditAndLock(oLoginUser);
		}
		try {
			// ObjectId is excluded so request values cannot overwrite the account's id.
			String[] pLogicFields = { "ObjectId" };
			oAccount = (Account) WCMAJAXServiceHelper.setWCMObjectProperties(
					oLoginUser, _oContext, oAccount, pLogicFields);
			// Appkey is set on its own after the generic property copy.
			oAccount.setPropertyWithString("Appkey", _oContext.getValue("Appkey"));
			oAccount = m_oSCMAccountMgr.save(oAccount);
			// Runs on every save, so editing an existing account also adds it to the given group.
			m_oSCMGroupMgr.addAccountToGroup(oAccount, oSCMGroup);
		}
		finally {
			// A new account is never locked, so only edited accounts are unlocked here.
			if (oAccount.isLocked())
			{
				try {
				oAccount.unlock();
				} catch (Exception e) {
					// An exception thrown here replaces any exception already leaving the try
					// block.
					throw new WCMException("解锁对象时出现异常" + nAccountId);
				}
			}
		}
		return oAccount.getId();
	}
	
	public Accounts findAccountsOfUser(MethodContext _oContext) throws Throwable{
		int nUserId = _oContext.getValue("UserId", 0);
		User oUser = User.findById(nUserId);
		if(oUser == null)
			throw new WCMException("指定的用户不存在！[ID="+nUserId+"]");
		// Users may always list their own accounts; listing another user's needs SCM right 23.
		if (oUser.getId() != getLoginUser().getId() && !SCMAuthServer.canManageSCMRights(getLoginUser(), 23))
			throw new WCMException("您没有查看该用户账号的权限！[ID=" + nUserId + "]");
		Accounts oAccounts = m_oSCMAccountMgr.findAccountsForUser(oUser);
		return oAccounts;
	}
	
	public Accounts findAccountsOfGroup(MethodContext _oContext) throws Throwable{
		User oLoginUser = getLoginUser();
		int nSCMGroupId = _oContext.getValue("SCMGroupId", 0);
		SCMGroup oSCMGroup = SCMGroup.findById(nSCMGroupId);
		if(oSCMGroup == null)
			throw new WCMException("指定的账号组不存在！[ID="+nSCMGroupId+"]");
		// Right index 5 on the group is required to list its accounts.
		if (!SCMAuthServer.hasRight(oLoginUser, oSCMGroup,
				5))
			throw new WCMException("您对该分组没有操作权限！[ID=" + nSCMGroupId
					+ "]");
		return m_oSCMAccountMgr.findAccountsByGroup(oSCMGroup);
	}
	public Object findById(MethodContext _oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		int nAccountId = _oContext.getValue("ObjectId", 0);
		Account oAccount = Account.findById(nAccountId);
		// Right index 44 on the account is required to return it.
		if (!SCMAuthServer.hasRight(oLoginUser, oAccount, 44))
			throw new WCMException("您对该账号没有操作权限！[ID=" + nAccountId	+ "]");
		return oAccount;
	}
	public Accounts findByUId(MethodContext _oContext) throws Throwable{
		User oLoginUser = getLoginUser();
		String nAccountId = _oContext.getValue("UId");
		Accounts oAccounts = new Accounts(oLoginUser);
		// Matches accounts whose MICROUID equals the request's "UId", bound as a query parameter.
		WCMFilter filter = new WCMFilter("","MICROUID=?","");
		filter.addSearchValues(0, nAccountId);
		oAccounts.open(filter);
		for(int i=0;i<oAccounts.size();i++){
			Account oAccount = (Account)oAccounts.getAt(i);
			// One account without right 44 makes the whole lookup fail instead of being filtered
			// out.
			if(oAccount != null && !SCMAuthServer.hasRight(oLoginUser, oAccount, 44))
				throw new Exception("您没有操作该账号集合的权限。[Account="+oAccount.getAccountName()+"]");
		}
		return oAccounts;
	}
	public Object findByIds(MethodContext _oContext) throws Throwable {
		User oLoginUser = getLoginUser();
		String sAccountIds = _oContext.getValue("ObjectIds");
		Accounts oAccounts = Accounts.findByIds(oLoginUser, sAccountIds);
		
		int nSize = oAccounts.size();
		for(int i=0;i<nSize;i++){
			Account oAccount = (Account)oAccounts.getAt(i);
			if(oAccount == null) continue;
			if(!SCMAuthServer.hasRight(oLoginUser, oAccount, 44))
				throw new Exception("您没有操作该账号集合的权限。[Account="+oAccount.getAccountName()+"]");
		}
		return oAccounts;
	}
	/**
	 * Each call reads the login user afresh from ContextHelper.
	 */
	private User getLoginUser() {
		return ContextHelper.getLoginUser();		
	}
	
}
